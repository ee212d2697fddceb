/*
 * Hosts one page view at a time and positions it itself. onLayout sizes the child as page size x
 * fit x scale and places it at the clamped childLeft and childTop. Touches pass through
 * dispatchTouchEvent to a pinch detector (zoomBy) and a gesture detector (onScroll, onFling, and
 * the tap and long-press hooks); each changes the offsets, scale or page and requests a layout. A
 * fling animates by reposting run until the Scroller stops. The end of a touch or fling calls
 * settle, which lets the page draw its HQ part and tells the touch-finished listener.
 */
package com.artifex.mupdf;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Scroller;

import com.sollezo.interfaces.OnPageChangeListener;
import com.sollezo.map.MapViewFragment;

import unnamed.ReaderViewHooks;

/**
 * Shows the adapter's current page view, at first scaled to fit, and lets the user pan it by
 * dragging and flinging and zoom it by pinching. A fling past the page's edge in the scroll
 * direction, or a tap on the page's outer eighth, moves to the next or previous page. Subclasses
 * hook into taps, long presses and the page life cycle (set up, settled, unsettled, not in use).
 */
public class ReaderView extends AdapterView<Adapter> implements Runnable {

    public enum ScrollType {
        VERTICAL,
        HORIZONTAL
    }

    public interface ViewMapper {
        void applyToView(View view);
    }

    /**
     * Scale multiplies the fitted size: 1 is the whole page fitted to the view, 5 is five times
     * that.
     */
    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 5f;
    /**
     * Speed in pixels per second, along the scroll direction, that a fling needs to turn the page.
     */
    private static final int MIN_PAGE_FLING_VELOCITY = 1500;
    /**
     * With a 1080-pixel-wide view, taps left of 135 or right of 945 turn the page.
     */
    private static final float PAGE_TAP_MARGIN = 1f / 8f;

    private final MapViewFragment.OnReaderViewOnTouchFinished touchFinishedListener;
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleGestureDetector;
    private final Scroller scroller;
    private final int touchSlop;

    private Adapter adapter;
    private View child;
    /**
     * Index of the page shown; a new adapter resets it to 0.
     */
    private int current;
    private ScrollType scrollType = ScrollType.HORIZONTAL;
    private OnPageChangeListener onPageChangeListener;

    private float scale = MIN_SCALE;
    /**
     * Offset of the page's top-left corner in this view's coordinates. It may be set freely and is
     * clamped at each layout.
     */
    private int childLeft;
    private int childTop;
    /**
     * Set when a new page view is added, so the settle hook runs once after its first layout.
     */
    private boolean newChild;
    /**
     * Kept until the next layout, which needs the view's size and the page's size to turn it into
     * a scale and offsets.
     */
    private RectF pendingFocusRect;

    /**
     * While a pinch is in progress, drags, flings and long presses are ignored so that zooming
     * does not also pan.
     */
    private boolean scaling;
    /**
     * True only when the down event reached this view's own onTouchEvent, which means no child of
     * the page took it. Taps and long presses are handled only then.
     */
    private boolean touchOnSelf;
    private float downX;
    private float downY;
    private int lastScrollX;
    private int lastScrollY;

    public ReaderView(Context context, MapViewFragment.OnReaderViewOnTouchFinished touchFinishedListener) {
        super(context);
        this.touchFinishedListener = touchFinishedListener;
        this.scroller = new Scroller(context);
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        this.gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event makes the detector follow the rest of the gesture.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Taps consumed by children of the page, such as map markers, are not treated as
                // taps on the page.
                return touchOnSelf && ReaderView.this.onSingleTapUp(e);
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (touchOnSelf && !scaling) {
                    ReaderView.this.onLongPress(e);
                }
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return !scaling && ReaderView.this.onScroll(e1, e2, distanceX, distanceY);
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return !scaling && ReaderView.this.onFling(velocityX, velocityY);
            }
        });
        this.scaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                scaling = true;
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The factor is relative to the previous pinch event, so zoomBy compounds it onto
                // the current scale.
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                scaling = false;
            }
        });
    }

    // ----- Adapter and pages

    @Override
    public Adapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // The old page view releases its images and queued drawing before it is dropped.
        if (child != null) {
            onNotInUse(child);
            removeViewInLayout(child);
            child = null;
        }
        this.adapter = adapter;
        // A new adapter starts at its first page; the page view itself is created on the next
        // layout.
        this.current = 0;
        resetZoom();
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        return child;
    }

    /**
     * Shows the page at the given position, fitted to the view.
     */
    @Override
    public void setSelection(int position) {
        if (adapter == null || position < 0 || position >= adapter.getCount()) {
            return;
        }
        // Re-selecting the page already shown keeps the current zoom.
        if (position != current || child == null) {
            moveToPage(position);
        }
    }

    public int getmCurrent() {
        return current;
    }

    public void setScrollType(ScrollType scrollType) {
        this.scrollType = scrollType;
    }

    public void setOnPageChangeListener(OnPageChangeListener onPageChangeListener) {
        this.onPageChangeListener = onPageChangeListener;
    }

    public void applyToChildren(ViewMapper mapper) {
        for (int i = 0; i < getChildCount(); i++) {
            mapper.applyToView(getChildAt(i));
        }
    }

    private void moveToPage(int position) {
        // Stops any fling still running so it does not move the new page.
        scroller.forceFinished(true);
        current = position;
        onMoveToChild(position);
        if (child != null) {
            onNotInUse(child);
            removeViewInLayout(child);
        }
        // The old page view is offered for reuse, so the adapter may return the same object set up
        // for the new page.
        View convertView = child;
        child = adapter.getView(position, convertView, this);
        // Added without requesting a layout, because this can run from inside onLayout.
        addViewInLayout(child, 0, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT), true);
        onChildSetup(position, child);
        // Tells onLayout to call the settle hook once this page has been laid out.
        newChild = true;
        resetZoom();
        if (onPageChangeListener != null) {
            onPageChangeListener.onPageChanged(position);
        }
        requestLayout();
    }

    private void resetZoom() {
        scale = MIN_SCALE;
        childLeft = 0;
        childTop = 0;
    }

    // ----- Hooks

    /**
     * A page view was taken from the adapter for the given page.
     */
    public void onChildSetup(int i, View v) {
        // When a page's real size arrives after a provisional one, every page view in the reader
        // draws again.
        if (v instanceof MuPDFPageView) {
            ((MuPDFPageView) v).setChangeReporter(() -> applyToChildren(view -> {
                if (view instanceof MuPDFPageView) {
                    ((MuPDFPageView) view).update();
                }
            }));
        }
    }

    /**
     * The reader moved to the given page.
     */
    public void onMoveToChild(int i) {
        ReaderViewHooks.onPageMoved();
    }

    /**
     * A page view left the reader.
     */
    public void onNotInUse(View v) {
        if (v instanceof PageView) {
            ((PageView) v).releaseResources();
        }
    }

    /**
     * The page came to rest (after a touch, a fling or a new layout).
     */
    public void onSettle(View v) {
        if (v instanceof PageView) {
            ((PageView) v).addHq(false);
        }
    }

    /**
     * The page starts to move.
     */
    public void onUnsettle(View v) {
        if (v instanceof PageView) {
            ((PageView) v).removeHq();
        }
    }

    /**
     * A long press on the page itself returns to the fitted view.
     */
    public void onLongPress(MotionEvent e) {
        // A long press returns to the fitted view.
        resetZoom();
        requestLayout();
    }

    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // The detector's distance is the previous position minus the current one, so it is
        // subtracted: a drag to the right gives a negative distance and moves the page right.
        childLeft -= Math.round(distanceX);
        childTop -= Math.round(distanceY);
        requestLayout();
        return true;
    }

    /**
     * A tap on the outer eighth of the view, across the scroll direction, turns the page.
     */
    public boolean onSingleTapUp(MotionEvent e) {
        if (adapter == null) {
            return false;
        }
        // The tap position as a fraction of the view along the scroll direction. A tap at x 100 in
        // a 1080-wide view gives 0.093, below 0.125, so the previous page opens if there is one.
        float position = scrollType == ScrollType.VERTICAL ? e.getY() / getHeight() : e.getX() / getWidth();
        if (position < PAGE_TAP_MARGIN && current > 0) {
            moveToPage(current - 1);
            return true;
        }
        if (position > 1 - PAGE_TAP_MARGIN && current < adapter.getCount() - 1) {
            moveToPage(current + 1);
            return true;
        }
        return false;
    }

    // ----- Touch

    private boolean onFling(float velocityX, float velocityY) {
        if (child == null) {
            return false;
        }
        boolean vertical = scrollType == ScrollType.VERTICAL;
        float along = vertical ? velocityY : velocityX;
        float across = vertical ? velocityX : velocityY;
        // A fling turns the page only when it is faster than the threshold and mostly along the
        // scroll direction. velocityX -2000 with velocityY 300 qualifies when scrolling
        // horizontally.
        if (Math.abs(along) > MIN_PAGE_FLING_VELOCITY && Math.abs(along) > Math.abs(across)) {
            boolean atStart = vertical ? childTop >= 0 : childLeft >= 0;
            boolean atEnd = vertical ? childTop + child.getHeight() <= getHeight() : childLeft + child.getWidth() <= getWidth();
            // A negative velocity means the finger moved left or up, toward the next page. It
            // turns only once the page's far edge is already inside the view.
            if (along < 0 && atEnd && current < adapter.getCount() - 1) {
                moveToPage(current + 1);
                return true;
            }
            if (along > 0 && atStart && current > 0) {
                moveToPage(current - 1);
                return true;
            }
        }
        lastScrollX = 0;
        lastScrollY = 0;
        // The fling is run from origin 0,0, and run adds the change in position to the page
        // offsets. The limits of four view sizes each way only bound the animation, because
        // onLayout clamps the offsets anyway.
        scroller.fling(0, 0, (int) velocityX, (int) velocityY, -getWidth() * 4, getWidth() * 4, -getHeight() * 4, getHeight() * 4);
        post(this);
        return true;
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        // The scale is clamped to 1..5, and applied is the ratio actually used after clamping.
        float newScale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * factor));
        float applied = newScale / scale;
        // Keeps the page point under the focus fixed. With focus 500, childLeft -100 and applied
        // 1.5, the new left is 500 - 600 x 1.5 = -400.
        childLeft = Math.round(focusX - (focusX - childLeft) * applied);
        childTop = Math.round(focusY - (focusY - childTop) * applied);
        scale = newScale;
        requestLayout();
    }

    /**
     * Fling animation step.
     */
    @Override
    public void run() {
        if (scroller.computeScrollOffset()) {
            // Adds only the Scroller's movement since the previous step.
            childLeft += scroller.getCurrX() - lastScrollX;
            childTop += scroller.getCurrY() - lastScrollY;
            lastScrollX = scroller.getCurrX();
            lastScrollY = scroller.getCurrY();
            requestLayout();
            post(this);
        } else {
            // When the Scroller has finished, the fling ends in a settle, exactly as a touch
            // without a fling does.
            settle();
        }
    }

    private void settle() {
        if (child != null) {
            onSettle(child);
        }
        if (touchFinishedListener != null) {
            touchFinishedListener.readerViewOnTouchFinished();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // Reset on every new touch; onTouchEvent sets it again only if no child takes the down
            // event.
            touchOnSelf = false;
            downX = event.getX();
            downY = event.getY();
            // Touching stops a running fling, and unsettling hides the HQ image while the page
            // moves.
            scroller.forceFinished(true);
            if (child != null) {
                onUnsettle(child);
            }
        }
        // Both detectors see every event before any child does, so pinches and drags are
        // recognised even over markers.
        scaleGestureDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // The children's result is ignored; returning true keeps the whole event stream coming to
        // this view.
        super.dispatchTouchEvent(event);
        // When a fling has just started, the Scroller is not finished, so the settle happens later
        // in run instead.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && scroller.isFinished()) {
            settle();
        }
        return true;
    }

    /**
     * Page views' own children (map markers) get taps; drags and pinches belong to the reader.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Any multi-finger event is taken from the children so that the pinch belongs to the
        // reader.
        if (event.getPointerCount() > 1) {
            return true;
        }
        // A single finger is taken only once it has moved past the touch slop from where it went
        // down, so taps still reach the children.
        return event.getActionMasked() == MotionEvent.ACTION_MOVE
                && Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Reached only when no child of the page consumed the down event.
            touchOnSelf = true;
        }
        return true;
    }

    // ----- Layout

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The reader always takes all the space it is given.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (adapter == null || adapter.getCount() == 0) {
            return;
        }
        if (child == null) {
            // The page view is created lazily at the first layout after an adapter is set; min
            // keeps the index within the page count.
            moveToPage(Math.min(current, adapter.getCount() - 1));
        }
        int width = right - left;
        int height = bottom - top;
        if (width <= 0 || height <= 0) {
            return;
        }

        PointF pageSize = child instanceof PageView ? ((PageView) child).getPageSize() : null;
        if (pageSize == null) {
            // With no page size yet, the child's own unconstrained size is used. The floor of 1
            // prevents a division by zero in fit.
            child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            pageSize = new PointF(Math.max(1, child.getMeasuredWidth()), Math.max(1, child.getMeasuredHeight()));
        }
        // Fit scale for the whole page. A 612x792 page in a 1080x1920 view gives min(1.765, 2.424)
        // = 1.765, so the fitted page is 1080x1398.
        float fit = Math.min(width / pageSize.x, height / pageSize.y);

        if (pendingFocusRect != null) {
            RectF rect = pendingFocusRect;
            pendingFocusRect = null;
            // The scale at which the focus rectangle fills the view; the 0.001 floor avoids a
            // division by zero. For a rectangle a third of the page, with the page fitted to
            // 1080x1398 in 1080x1920, this is min(3, 4.12) = 3.
            float rectScale = Math.min(width / (pageSize.x * fit * Math.max(rect.width(), 0.001f)),
                    height / (pageSize.y * fit * Math.max(rect.height(), 0.001f)));
            scale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, rectScale));
            // Puts the rectangle's centre at the view's centre. A centre at 0.5 on a 1080-wide
            // fitted page at scale 3 gives 540 - 0.5 x 3240 = -1080.
            childLeft = Math.round(width / 2f - rect.centerX() * pageSize.x * fit * scale);
            childTop = Math.round(height / 2f - rect.centerY() * pageSize.y * fit * scale);
        }

        int childWidth = Math.round(pageSize.x * fit * scale);
        int childHeight = Math.round(pageSize.y * fit * scale);
        // Clamping happens after every change, so drags, flings, zooms and focus requests all end
        // up within the allowed range.
        childLeft = clamp(childLeft, width, childWidth);
        childTop = clamp(childTop, height, childHeight);

        child.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));
        child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);

        if (newChild) {
            newChild = false;
            // Runs the settle hook once for a newly added page view, after its first layout.
            onSettle(child);
        }
    }

    /**
     * A page smaller than the view is centred; a larger one may not leave a gap at either side.
     */
    private static int clamp(int offset, int viewSize, int childSize) {
        if (childSize <= viewSize) {
            // A 1080-wide page in a 1440-wide view is placed at 180.
            return (viewSize - childSize) / 2;
        }
        // Restricts the offset to viewSize - childSize .. 0. A 3240-wide page in a 1080-wide view
        // may sit from -2160 to 0.
        return Math.max(viewSize - childSize, Math.min(0, offset));
    }

    /**
     * The part of the current page that is visible, in fractions (0..1) of the page, or null
     * before the page is laid out.
     */
    public RectF getCurrentFocusingRect() {
        if (child == null || child.getWidth() == 0 || child.getHeight() == 0) {
            return null;
        }
        // The view's edges converted to page fractions. A 3240-wide page at left -1080 in a
        // 1080-wide view gives 0.333 to 0.667.
        RectF rect = new RectF((float) -child.getLeft() / child.getWidth(), (float) -child.getTop() / child.getHeight(),
                (float) (getWidth() - child.getLeft()) / child.getWidth(), (float) (getHeight() - child.getTop()) / child.getHeight());
        // Clipped to the page, so an offset or centred page never yields fractions outside 0..1.
        rect.intersect(0f, 0f, 1f, 1f);
        return rect;
    }

    /**
     * Zooms so that the given part of the page (fractions 0..1) fills the view, centred on it.
     */
    public void setCenterAndFocusRect(RectF focusRect) {
        pendingFocusRect = new RectF(focusRect);
        requestLayout();
    }

    /**
     * Converts a point of this view to a point of the current page, in fractions (0..1) of the
     * page; null when the point is not on the page.
     */
    public PointF toPagePoint(float x, float y) {
        if (child == null || child.getWidth() == 0 || child.getHeight() == 0) {
            return null;
        }
        // A point at x 600 on a page placed at left 60 and 1080 wide gives (600 - 60) / 1080 =
        // 0.5.
        float pageX = (x - child.getLeft()) / child.getWidth();
        float pageY = (y - child.getTop()) / child.getHeight();
        if (pageX < 0 || pageX > 1 || pageY < 0 || pageY > 1) {
            return null;
        }
        return new PointF(pageX, pageY);
    }

    public float getScale() {
        return scale;
    }
}
