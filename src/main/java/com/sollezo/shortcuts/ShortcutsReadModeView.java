/*
 * Slides the shortcut bar off the bottom edge and back on when scrolling triggers it.
 * attachToListView registers the view with a scroll detector, whose hide and show callbacks set
 * translationY to the view's height plus its bottom margin, or back to zero, animated over 200 ms.
 * If the view has no height yet, the change waits for the next pre-draw pass and is then applied
 * with forceUpdate.
 */
package com.sollezo.shortcuts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;

import androidx.core.view.ViewCompat;

import com.sollezo.interfaces.ShortcutsScrollListener;
import com.sollezo.widget.scrollview.ListViewScrollDetectorImpl;

public class ShortcutsReadModeView extends LinearLayout implements ShortcutsScrollListener {

    public final Interpolator interpolator = new AccelerateDecelerateInterpolator();

    /**
     * The requested state; it flips as soon as a change is requested, before any animation ends.
     */
    public boolean visible = true;

    public ShortcutsReadModeView(Context context) {
        super(context);
    }

    public ShortcutsReadModeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShortcutsReadModeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Gives 0 unless the layout params carry margins; the margin is added so that hiding moves the
     * bar fully past it.
     */
    private int getMarginBottom() {
        int marginBottom = 0;
        final ViewGroup.LayoutParams layoutParams = getLayoutParams();
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            marginBottom = ((ViewGroup.MarginLayoutParams) layoutParams).bottomMargin;
        }
        return marginBottom;
    }

    public void attachToListView(ListViewScrollDetectorImpl scrollDetector) {
        if (scrollDetector != null) {
            scrollDetector.setOnShortcutsScrollListener(this);
        }
    }

    public final void hide() {
        updateVisibility(false, true, false);
    }

    public final boolean isVisible() {
        return visible;
    }

    public final void updateVisibility(final boolean visible, final boolean animate, boolean forceUpdate) {
        // Does nothing when the bar is already in the requested state, unless forced.
        if (isVisible() != visible || forceUpdate) {
            this.visible = visible;

            int height = getHeight();
            // A height of zero means the view has not been laid out yet, so the translation would
            // be wrong; the change is deferred to the pre-draw pass.
            if (height == 0 && !forceUpdate) {
                final ViewTreeObserver observer = getViewTreeObserver();
                if (observer.isAlive()) {
                    observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            final ViewTreeObserver currentObserver = getViewTreeObserver();
                            if (currentObserver.isAlive()) {
                                // Removed first so the deferred update runs only once; it is
                                // forced because visible was already flipped.
                                currentObserver.removeOnPreDrawListener(this);
                            }

                            updateVisibility(visible, animate, true);

                            // Allow the drawing pass to proceed.
                            return true;
                        }
                    });
                    return;
                }
            }
            // For example, a height of 56 with a bottom margin of 8 hides the bar by moving it
            // down 64 pixels.
            final int translationY = visible ? 0 : height + getMarginBottom();
            if (animate) {
                ViewCompat.animate(this)
                        .setInterpolator(interpolator)
                        .setDuration(200)
                        .translationY(translationY);
            } else {
                setTranslationY(translationY);
            }
        }
    }

    @Override
    public void onShortcutsHide() {
        hide();
    }

    @Override
    public void onShortcutsShow() {
        show();
    }

    public void show() {
        updateVisibility(true, true, false);
    }

}
