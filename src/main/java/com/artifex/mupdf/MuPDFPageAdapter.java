/*
 * Turns a core into page views for the reader. getView reuses or creates a MuPDFPageView, gives it
 * its page and a size, and attaches the map overlays only to the view showing page 0. Sizes are
 * cached per page. Page 0's size is read in the constructor and serves as the provisional size of
 * any other page while a background thread fetches the real one and posts it to the main thread.
 * firstPageView follows the view currently holding page 0, so overlays added later reach it
 * directly.
 */
package com.artifex.mupdf;

import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.sollezo.map.MapBoothTitlesLayer;
import com.sollezo.map.MapFavoriteView;
import com.sollezo.map.MapMarkerLayer;
import com.sollezo.map.logos.MapBoothLogosLayer;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages of a core as page views. A page's size is read from the core in the background; until
 * it is known the page is shown at the first page's size. Map layers given to the adapter cover
 * the first page (a map floor), in the order they were added.
 */
public class MuPDFPageAdapter extends BaseAdapter {

    private final Context context;
    private final MEGMapsCoreInterface core;
    /**
     * Page index to page size. After construction it is changed only in tasks posted to the main
     * thread.
     */
    private final SparseArray<PointF> pageSizes = new SparseArray<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<View> overlays = new ArrayList<>();
    private PageView firstPageView;
    private Runnable onPageShownListener;

    public MuPDFPageAdapter(Context context, MEGMapsCoreInterface core) {
        this.context = context;
        this.core = core;
        // Page 0's size is read once here because it is the fallback for every page whose size is
        // not yet cached.
        if (core.countPages() > 0) {
            pageSizes.put(0, core.getPageSize(0));
        }
    }

    /**
     * Run each time a page view has drawn its page.
     */
    public void setOnPageShownListener(Runnable onPageShownListener) {
        this.onPageShownListener = onPageShownListener;
    }

    @Override
    public int getCount() {
        return core.countPages();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final MuPDFPageView pageView = convertView instanceof MuPDFPageView ? (MuPDFPageView) convertView
                : new MuPDFPageView(context, core);
        pageView.setOnPageShownListener(onPageShownListener);

        PointF size = pageSizes.get(position);
        if (size != null) {
            pageView.setPage(position, size);
        } else {
            // valueAt(0) is the entry with the lowest key, here page 0's size cached in the
            // constructor.
            pageView.setPage(position, pageSizes.valueAt(0));
            new Thread(() -> {
                final PointF pageSize = core.getPageSize(position);
                // The result is applied on the main thread so the cache and the view are not
                // touched from the worker. The page check matters because the reader may have
                // reused this view for another page meanwhile. The size is then cached but not
                // applied.
                mainHandler.post(() -> {
                    pageSizes.put(position, pageSize);
                    if (pageView.getPage() == position) {
                        pageView.setPageSize(pageSize);
                    }
                });
            }).start();
        }

        // Overlays follow page 0 only. A view that is reused for another page drops them, and
        // stops being tracked as the first page's view.
        if (position == 0) {
            firstPageView = pageView;
            for (View overlay : overlays) {
                pageView.addOverlay(overlay);
            }
        } else {
            if (firstPageView == pageView) {
                firstPageView = null;
            }
            pageView.removeOverlays();
        }
        return pageView;
    }

    private void addOverlay(View overlay) {
        // Removing before adding keeps one entry per overlay and moves a re-added overlay to the
        // end. Since PageView.addOverlay also re-adds it as its last child, the layer added last
        // is drawn on top.
        overlays.remove(overlay);
        overlays.add(overlay);
        if (firstPageView != null) {
            firstPageView.addOverlay(overlay);
        }
    }

    public void addBoothLogosToGroupView(MapBoothLogosLayer layer) {
        addOverlay(layer);
    }

    public void addBoothTitlesToGroupView(MapBoothTitlesLayer layer) {
        addOverlay(layer);
    }

    public void addFavoriteBoothsToGroupView(MapFavoriteView view) {
        addOverlay(view);
    }

    public void addMarkerLayerToGroupView(MapMarkerLayer layer) {
        addOverlay(layer);
    }
}
