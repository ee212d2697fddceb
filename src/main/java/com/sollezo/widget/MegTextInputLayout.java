/*
 * Gives a Material text input layout the app typeface so its hint and error texts match the other
 * screens. Each constructor runs the same step after the superclass is set up.
 */
package com.sollezo.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.textfield.TextInputLayout;
import com.sollezo.utils.FontUtils;

/**
 * A TextInputLayout whose hint and error texts use the app font.
 */
public class MegTextInputLayout extends TextInputLayout {

    public MegTextInputLayout(Context context) {
        super(context);
        applyTypeface();
    }

    public MegTextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTypeface();
    }

    public MegTextInputLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyTypeface();
    }

    private void applyTypeface() {
        // Skips the font lookup in the layout editor preview. When no typeface comes back, the
        // default font stays.
        if (isInEditMode()) {
            return;
        }
        android.graphics.Typeface typeface = FontUtils.getAppTypeface(getContext(), false);
        if (typeface != null) {
            setTypeface(typeface);
        }
    }
}
