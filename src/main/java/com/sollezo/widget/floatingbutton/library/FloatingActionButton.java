/*
 * Image button drawn as a filled circle whose colour changes while pressed, sized 56 dp or 40 dp
 * whatever the parent allows, with the icon inset by padding. Each colour setter rebuilds the
 * background, and a size change resets the padding and requests layout. It also carries a title
 * and a label text view for a menu; once a label is set, setTitle updates its text.
 */
package com.sollezo.widget.floatingbutton.library;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * A round floating button: a filled circle (normal and pressed colour) with an icon in its middle,
 * and an optional title that a floating actions menu shows as its label.
 */
public class FloatingActionButton extends ImageButton {

    public static final int SIZE_NORMAL = 0;
    public static final int SIZE_MINI = 1;

    private int colorNormal = Color.WHITE;
    private int colorPressed = Color.LTGRAY;
    private int size = SIZE_NORMAL;
    private String title;
    /**
     * Set by the menu that owns the button; null until then.
     */
    private TextView labelView;

    public FloatingActionButton(Context context) {
        super(context);
        init();
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // The background is built here first, with the default white and light grey.
        setElevation(dp(6));
        updateBackground();
    }

    public void setSize(int size) {
        if (this.size != size) {
            this.size = size;
            updatePadding();
            requestLayout();
        }
    }

    public int getSize() {
        return size;
    }

    public void setColorNormal(int color) {
        colorNormal = color;
        updateBackground();
    }

    public int getColorNormal() {
        return colorNormal;
    }

    public void setColorPressed(int color) {
        colorPressed = color;
        updateBackground();
    }

    public int getColorPressed() {
        return colorPressed;
    }

    public void setIconDrawable(Drawable iconDrawable) {
        setImageDrawable(iconDrawable);
    }

    public void setTitle(String title) {
        this.title = title;
        if (labelView != null) {
            // Only the text is updated; showing or hiding the label is left to the menu.
            labelView.setText(title);
        }
    }

    public String getTitle() {
        return title;
    }

    /** The label a floating actions menu shows for this button, kept in step with the title. */
    public void setLabelView(TextView labelView) {
        // Does not copy the title into the label; the caller sets the label text itself.
        this.labelView = labelView;
    }

    public TextView getLabelView() {
        return labelView;
    }

    /** Diameter in pixels: 56 dp, or 40 dp for the mini size. */
    public int getCircleSize() {
        return dp(size == SIZE_MINI ? 40 : 56);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int circleSize = getCircleSize();
        // Ignores the parent's measure specs, so the button is always a square of the circle size.
        setMeasuredDimension(circleSize, circleSize);
    }

    private void updatePadding() {
        // Leaves 24 dp for the icon in both sizes: 56 − 2 × 16 and 40 − 2 × 8.
        int padding = dp(size == SIZE_MINI ? 8 : 16);
        setPadding(padding, padding, padding, padding);
    }

    private void updateBackground() {
        StateListDrawable background = new StateListDrawable();
        // The pressed state must be added first, because the empty state set matches any state and
        // StateListDrawable uses the first match.
        background.addState(new int[]{android.R.attr.state_pressed}, createCircle(colorPressed));
        background.addState(new int[]{}, createCircle(colorNormal));
        setBackground(background);
        // Padding is set again after the background changes so the icon inset matches the current
        // size.
        updatePadding();
    }

    private static Drawable createCircle(int color) {
        ShapeDrawable circle = new ShapeDrawable(new OvalShape());
        circle.getPaint().setColor(color);
        return circle;
    }

    protected int dp(float value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()));
    }
}
