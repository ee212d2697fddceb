/*
 * Character span that swaps the paint's typeface for one loaded once from an asset path, both when
 * text is measured and when it is drawn.
 */
package com.sollezo.widget;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import com.sollezo.utils.FontUtils;

/**
 * Draws the spanned text in a font loaded from the assets (e.g. "fonts/normalOpenSans.ttf").
 */
public class TypefaceSpan extends MetricAffectingSpan {

    private final Typeface typeface;

    public TypefaceSpan(Context context, String assetPath) {
        this.typeface = FontUtils.getTypefaceFromAsset(context, assetPath);
    }

    @Override
    public void updateMeasureState(TextPaint textPaint) {
        apply(textPaint);
    }

    @Override
    public void updateDrawState(TextPaint textPaint) {
        apply(textPaint);
    }

    /**
     * Measure and draw share this step so measured widths match the drawn glyphs. If loading
     * failed and the typeface is null, the span leaves the paint unchanged.
     */
    private void apply(TextPaint textPaint) {
        if (typeface == null) {
            return;
        }
        textPaint.setTypeface(typeface);
        textPaint.setFlags(textPaint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }
}
