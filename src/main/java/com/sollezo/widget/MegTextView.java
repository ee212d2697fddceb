/*
 * Text view that takes the app font in every constructor and can tell one listener each time it
 * has been laid out, for callers that need its final size or line layout.
 */
package com.sollezo.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.sollezo.utils.FontUtils;

/**
 * A TextView in the app font that can report its layout passes.
 */
public class MegTextView extends AppCompatTextView {

    public interface OnLayoutListener {
        void onLayout(MegTextView textView);
    }

    /**
     * Only one listener is held: setting another replaces it, and null stops the callbacks.
     */
    private OnLayoutListener onLayoutListener;

    public MegTextView(Context context) {
        super(context);
        FontUtils.applyAppTypeface(this);
    }

    public MegTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        FontUtils.applyAppTypeface(this);
    }

    public MegTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        FontUtils.applyAppTypeface(this);
    }

    public void setOnLayoutListener(OnLayoutListener onLayoutListener) {
        this.onLayoutListener = onLayoutListener;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (onLayoutListener != null) {
            // Called after the superclass has laid out, so the listener sees the final bounds and
            // text layout.
            onLayoutListener.onLayout(this);
        }
    }
}
