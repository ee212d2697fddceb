package com.sollezo.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * A SwipeRefreshLayout that its fragment can release when it goes away: setAcceptEvents stops the
 * refresh and the pull gesture so that touches reach the views below again.
 */
public class CustomSwipeRefreshLayout extends SwipeRefreshLayout {

    public CustomSwipeRefreshLayout(Context context) {
        super(context);
    }

    public CustomSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAcceptEvents() {
        setRefreshing(false);
        setEnabled(false);
        destroyDrawingCache();
        clearAnimation();
    }
}
