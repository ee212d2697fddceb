/*
 * Scroll listener for a list view that compares each scroll callback with the previous one. It
 * tells up to two listeners, the shortcuts bar and a floating button or menu, to hide or show.
 * Direction comes from the first visible position when that changed, otherwise from the first
 * child's top offset.
 */
package com.sollezo.widget.scrollview;

import android.view.View;
import android.widget.AbsListView;

import com.sollezo.interfaces.ShortcutsScrollListener;

/**
 * Works out the scroll direction of a list and tells the shortcuts bar and the floating buttons
 * to hide while the user scrolls down and to come back when they scroll up.
 */
public class ListViewScrollDetectorImpl implements AbsListView.OnScrollListener {

    private static final int SCROLL_THRESHOLD = 4;

    private ShortcutsScrollListener shortcutsScrollListener;
    private ShortcutsScrollListener floatingButtonScrollListener;
    private AbsListView listView;
    private int lastScrollY;
    private int previousFirstVisibleItem;

    public void setOnShortcutsScrollListener(ShortcutsScrollListener listener) {
        this.shortcutsScrollListener = listener;
    }

    public void setOnFloatingButtonScrollListener(ShortcutsScrollListener listener) {
        this.floatingButtonScrollListener = listener;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (totalItemCount == 0) {
            return;
        }
        // The first callback for a new list only records a baseline and reports nothing.
        if (view != listView) {
            listView = view;
            previousFirstVisibleItem = firstVisibleItem;
            lastScrollY = getTopItemScrollY(view);
            return;
        }
        if (firstVisibleItem == previousFirstVisibleItem) {
            int newScrollY = getTopItemScrollY(view);
            // Moves of 4 px or less are ignored, but the offset is still stored, so the threshold
            // applies per callback.
            if (Math.abs(lastScrollY - newScrollY) > SCROLL_THRESHOLD) {
                // A smaller top means the content moved up: a change from -10 to -20 is a 10 px
                // move up and hides the bars.
                if (lastScrollY > newScrollY) {
                    onScrollUp();
                } else {
                    onScrollDown();
                }
            }
            lastScrollY = newScrollY;
        } else {
            // A larger first visible position means the list moved on to later items, which counts
            // as moving up.
            if (firstVisibleItem > previousFirstVisibleItem) {
                onScrollUp();
            } else {
                onScrollDown();
            }
            lastScrollY = getTopItemScrollY(view);
            previousFirstVisibleItem = firstVisibleItem;
        }
    }

    /** The content moves up: the user reads on, so the bars make room. */
    private void onScrollUp() {
        if (shortcutsScrollListener != null) {
            shortcutsScrollListener.onShortcutsHide();
        }
        if (floatingButtonScrollListener != null) {
            floatingButtonScrollListener.onShortcutsHide();
        }
    }

    /**
     * The content moves back toward the start of the list, so the bars return.
     */
    private void onScrollDown() {
        if (shortcutsScrollListener != null) {
            shortcutsScrollListener.onShortcutsShow();
        }
        if (floatingButtonScrollListener != null) {
            floatingButtonScrollListener.onShortcutsShow();
        }
    }

    private static int getTopItemScrollY(AbsListView view) {
        View topChild = view.getChildAt(0);
        // Top offset of the first visible child, negative once it is partly scrolled off; 0 when
        // there is no child.
        return topChild == null ? 0 : topChild.getTop();
    }
}
