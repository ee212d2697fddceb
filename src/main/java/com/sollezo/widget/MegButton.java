/*
 * A Button that applies the app typeface in each of its constructors, right after the superclass
 * has set up the view.
 */
package com.sollezo.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.sollezo.utils.FontUtils;

/**
 * A Button in the app font.
 */
public class MegButton extends AppCompatButton {

    public MegButton(Context context) {
        super(context);
        // The typeface is applied the same way however the button is built or inflated.
        FontUtils.applyAppTypeface(this);
    }

    public MegButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        FontUtils.applyAppTypeface(this);
    }

    public MegButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        FontUtils.applyAppTypeface(this);
    }
}
