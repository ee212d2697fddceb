/*
 * Floating button that slides below its own spot when a list scroll detector reports a hide and
 * slides back on show. attachToListView registers it as the detector's floating-button listener,
 * replacing any earlier one, and a single flag holds the hidden or shown state.
 */
package com.sollezo.widget.floatingbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.sollezo.interfaces.ShortcutsScrollListener;
import com.sollezo.widget.floatingbutton.library.FloatingActionButton;
import com.sollezo.widget.scrollview.ListViewScrollDetectorImpl;

/**
 * The single floating button of the screens; it moves out of sight while a list is scrolled down.
 */
public class CustomFloatingActionButton extends FloatingActionButton {

    private boolean scrolledAway;

    public CustomFloatingActionButton(Context context) {
        super(context);
    }

    public CustomFloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomFloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void attachToListView(ListViewScrollDetectorImpl scrollDetector) {
        scrollDetector.setOnFloatingButtonScrollListener(new ShortcutsScrollListener() {
            @Override
            public void onShortcutsHide() {
                setScrolledAway(true);
            }

            @Override
            public void onShortcutsShow() {
                setScrolledAway(false);
            }
        });
    }

    public void setScrolledAway(boolean away) {
        // Repeated hide or show events from successive scroll callbacks are ignored here, so the
        // translation is set only on a change.
        if (scrolledAway == away) {
            return;
        }
        scrolledAway = away;
        int bottomMargin = getLayoutParams() instanceof ViewGroup.MarginLayoutParams
                ? ((ViewGroup.MarginLayoutParams) getLayoutParams()).bottomMargin : 0;
        // Moving down by height plus bottom margin takes the button fully off its place: a 112 px
        // button with a 32 px margin moves 144 px. Layout params without margins count as 0.
        setTranslationY(away ? getHeight() + bottomMargin : 0);
    }
}
