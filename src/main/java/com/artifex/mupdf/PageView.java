/*
 * Draws one page of a core into two image layers. renderEntire fills a bitmap of the size the page
 * is laid out with, once per page size. addHq draws only the part inside the parent, at the
 * current size, once the view has grown past that bitmap. All drawing runs on one shared
 * single-thread executor; each result is posted back to the main thread and applied only if the
 * view still shows the same page and is still waiting for that very job. releaseResources, called
 * on a page or size change, cancels jobs and drops both images, and the next layout starts a new
 * whole-page draw.
 */
package com.artifex.mupdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * One page of a document. The whole page is drawn once at the size it is first laid out with
 * (the fit size); while the reader is zoomed in and at rest, the visible part is drawn again at
 * full resolution on top ("HQ"). Drawing runs on a background thread. Other views added with
 * addOverlay (map layers) cover the whole page and scale with it.
 */
public class PageView extends ViewGroup {

    /**
     * One daemon thread shared by all page views, so draws run one at a time in submission order
     * and do not keep the process alive.
     */
    private static final ExecutorService RENDERER = Executors.newSingleThreadExecutor(work -> {
        Thread thread = new Thread(work, "PageRenderer");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Queued and running jobs with their owning views. Every access synchronizes on the list
     * itself, because the renderer thread removes entries as jobs end.
     */
    private static final List<RenderJob> JOBS = new ArrayList<>();
    /**
     * Largest HQ patch, in pixels.
     */
    private static final int MAX_HQ_PIXELS = 2048 * 2048;

    protected final MEGMapsCoreInterface core;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ImageView entireView;
    private final ImageView hqView;
    private final List<View> overlays = new ArrayList<>();

    /**
     * -1 means no page yet; layout and addHq draw nothing until setPage is called.
     */
    private int page = -1;
    private PointF pageSize;
    private Bitmap entireBitmap;
    private Future<?> entireTask;
    private Future<?> hqTask;
    private Rect hqArea;
    private Runnable onPageShownListener;

    private static final class RenderJob {
        final PageView view;
        /**
         * Volatile because the future is assigned after the job is already listed, and
         * cancelPendingRenders reads it on another thread.
         */
        volatile Future<?> future;

        RenderJob(PageView view) {
            this.view = view;
        }
    }

    public PageView(Context context, MEGMapsCoreInterface core) {
        super(context);
        this.core = core;
        setBackgroundColor(Color.WHITE);
        entireView = new ImageView(context);
        entireView.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(entireView);
        hqView = new ImageView(context);
        hqView.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(hqView);
    }

    /**
     * Cancels the drawing still queued for pages that are no longer shown.
     */
    public static void cancelPendingRenders() {
        synchronized (JOBS) {
            Iterator<RenderJob> iterator = JOBS.iterator();
            while (iterator.hasNext()) {
                RenderJob job = iterator.next();
                // A listed job whose future is still null is being submitted right now, so it is
                // left alone.
                if (job.future == null) {
                    continue;
                }
                if (job.future.isDone()) {
                    iterator.remove();
                } else if (!job.view.isAttachedToWindow() && job.future.cancel(false)) {
                    iterator.remove();
                    job.view.mainHandler.post(job.view::releaseResources);
                }
            }
        }
    }

    /**
     * Queues drawing work; finished and cancelled jobs leave the list.
     */
    private Future<?> submit(final Runnable work) {
        final RenderJob job = new RenderJob(this);
        synchronized (JOBS) {
            Iterator<RenderJob> iterator = JOBS.iterator();
            while (iterator.hasNext()) {
                Future<?> future = iterator.next().future;
                if (future != null && future.isDone()) {
                    iterator.remove();
                }
            }
            JOBS.add(job);
        }
        // The job unlists itself in a finally block, so a draw that throws still leaves the list.
        job.future = RENDERER.submit(() -> {
            try {
                work.run();
            } finally {
                synchronized (JOBS) {
                    JOBS.remove(job);
                }
            }
        });
        return job.future;
    }

    public void setOnPageShownListener(Runnable onPageShownListener) {
        this.onPageShownListener = onPageShownListener;
    }

    public int getPage() {
        return page;
    }

    public PointF getPageSize() {
        return pageSize;
    }

    /**
     * Shows the given page, whose size is in the document's units.
     */
    public void setPage(int page, PointF size) {
        if (this.page != page) {
            releaseResources();
        }
        this.page = page;
        setPageSize(size);
    }

    /**
     * Returns whether the size changed; a new size means the page is drawn again.
     */
    protected boolean setPageSize(PointF size) {
        // Re-setting the same size returns false and keeps the images already drawn.
        if (pageSize != null && pageSize.equals(size.x, size.y)) {
            return false;
        }
        pageSize = new PointF(size.x, size.y);
        // A new size makes both images wrong. The layout request leads to onLayout, which starts a
        // whole-page draw at the new size.
        releaseResources();
        requestLayout();
        return true;
    }

    public void addOverlay(View overlay) {
        // A view can have only one parent, so an overlay is detached first; this lets a layer move
        // from an older page view to this one.
        if (overlay.getParent() instanceof ViewGroup) {
            ((ViewGroup) overlay.getParent()).removeView(overlay);
        }
        overlays.remove(overlay);
        overlays.add(overlay);
        addView(overlay, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void removeOverlays() {
        for (View overlay : overlays) {
            removeView(overlay);
        }
        overlays.clear();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // The HQ layer is measured to its own area; every other child, overlays included,
            // fills the whole page.
            if (child != hqView) {
                child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            }
        }
        if (hqArea != null) {
            hqView.measure(MeasureSpec.makeMeasureSpec(hqArea.width(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(hqArea.height(), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != hqView) {
                child.layout(0, 0, width, height);
            }
        }
        if (hqArea != null) {
            hqView.layout(hqArea.left, hqArea.top, hqArea.right, hqArea.bottom);
        }
        // Starts a whole-page draw only when no image exists and none is pending. The size of the
        // first layout after a release therefore fixes the bitmap's size, and later zoomed layouts
        // do not repeat it.
        if (entireBitmap == null && entireTask == null && page >= 0 && width > 0 && height > 0) {
            renderEntire(width, height);
        }
    }

    private void renderEntire(final int width, final int height) {
        final int renderedPage = page;
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The one-element array lets the posted check compare against its own future, which exists
        // only after submit returns.
        final Future<?>[] self = new Future<?>[1];
        entireTask = self[0] = submit(() -> {
            core.drawPage(bitmap, renderedPage, width, height, 0, 0, width, height);
            mainHandler.post(() -> {
                // Drops a stale result: the page changed, or the task was replaced or cleared by
                // releaseResources or redraw.
                if (page != renderedPage || entireTask != self[0]) {
                    return;
                }
                entireTask = null;
                entireBitmap = bitmap;
                entireView.setImageBitmap(bitmap);
                // The listener runs after every finished whole-page draw, not only the first.
                if (onPageShownListener != null) {
                    onPageShownListener.run();
                }
            });
        });
    }

    /**
     * Draws the visible part of the page at the size it is shown with, when that is larger than
     * the whole-page image. With update false, an HQ image of the same area is kept.
     */
    public void addHq(boolean update) {
        if (!(getParent() instanceof View) || page < 0 || entireBitmap == null) {
            return;
        }
        final int width = getWidth();
        final int height = getHeight();
        // When the view is no larger than the whole-page bitmap, that image is already sharp
        // enough. A 1080x1500 bitmap shown at 2160x3000 needs HQ; shown at 1080x1500 it does not.
        if (width <= entireBitmap.getWidth() && height <= entireBitmap.getHeight()) {
            removeHq();
            return;
        }
        View parent = (View) getParent();
        // Visible area: the parent's bounds intersected with this view's frame, then shifted into
        // this view's coordinates. With the view at (-500,-200) sized 2160x3000 in a 1080x1920
        // parent, the area becomes (500,200)-(1580,2120).
        final Rect area = new Rect(0, 0, parent.getWidth(), parent.getHeight());
        if (!area.intersect(getLeft(), getTop(), getRight(), getBottom())) {
            return;
        }
        area.offset(-getLeft(), -getTop());
        // Unless forced, an area equal to the HQ image already shown is not drawn again.
        if (!update && area.equals(hqArea)) {
            return;
        }
        // Areas over 2048x2048 pixels are skipped and the stretched whole-page image stays. The
        // long cast keeps the product from overflowing.
        if ((long) area.width() * area.height() > MAX_HQ_PIXELS) {
            return;
        }
        if (hqTask != null) {
            hqTask.cancel(false);
        }
        final int renderedPage = page;
        final Bitmap bitmap = Bitmap.createBitmap(area.width(), area.height(), Bitmap.Config.ARGB_8888);
        final Future<?>[] self = new Future<?>[1];
        hqTask = self[0] = submit(() -> {
            // The page is drawn at the view's current size, and only the visible area is kept in
            // the patch bitmap.
            core.drawPage(bitmap, renderedPage, width, height, area.left, area.top, area.width(), area.height());
            mainHandler.post(() -> {
                // The result is also dropped if the view was resized while drawing, since the
                // patch would no longer line up.
                if (page != renderedPage || hqTask != self[0] || getWidth() != width || getHeight() != height) {
                    return;
                }
                hqTask = null;
                hqArea = area;
                hqView.setImageBitmap(bitmap);
                hqView.setVisibility(View.VISIBLE);
                // Relayout places the HQ layer at its area through onMeasure and onLayout.
                requestLayout();
            });
        });
    }

    public void removeHq() {
        if (hqTask != null) {
            hqTask.cancel(false);
            hqTask = null;
        }
        hqArea = null;
        hqView.setImageBitmap(null);
        hqView.setVisibility(View.GONE);
    }

    /**
     * Draws the whole page and the HQ part again.
     */
    public void redraw() {
        if (entireTask != null) {
            entireTask.cancel(false);
        }
        entireTask = null;
        if (getWidth() > 0 && getHeight() > 0 && page >= 0) {
            // Keeps the existing bitmap's size so a redraw stays at the fit resolution rather than
            // the zoomed size. The old image stays visible until the new one arrives.
            int width = entireBitmap != null ? entireBitmap.getWidth() : getWidth();
            int height = entireBitmap != null ? entireBitmap.getHeight() : getHeight();
            renderEntire(width, height);
        }
        // Forced, so the HQ part is drawn again even for an unchanged area.
        addHq(true);
    }

    /**
     * Drops the page images and any drawing still queued; the page is drawn again on its next
     * layout.
     */
    public void releaseResources() {
        if (entireTask != null) {
            entireTask.cancel(false);
            entireTask = null;
        }
        removeHq();
        // With no bitmap and no task left, the next onLayout starts a new whole-page draw.
        entireBitmap = null;
        entireView.setImageBitmap(null);
    }
}
