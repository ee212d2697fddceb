package com.artifex.mupdf;

import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.sollezo.R;
import com.sollezo.map.HotSpot;
import com.sollezo.map.MapUtils;
import com.sollezo.map.MapViewFragment;
import com.sollezo.utils.DocumentUtils;
import com.sollezo.utils.StorageUtils;

import org.apache.commons.io.FilenameUtils;

import java.io.File;
import java.util.Vector;

/**
 * The document viewer used by the map screen and the full-screen PDF screen (not an Activity):
 * it opens a PDF or image file in a core and shows it in a {@link ReaderView}. In map mode taps
 * and long presses on the page report the hotspots under them. Once the first page of a newly
 * opened document has been drawn, the "pdf_loaded" broadcast is sent within the app; the
 * screen that waits for it marks the viewer loaded.
 */
public class MuPDFActivity {

    public static final String PDF_LOADED_ACTION = "pdf_loaded";

    /**
     * Zoom used to centre on a point: a third of the page fills the view.
     */
    private static final float CENTER_ZOOM = 3f;

    private final Context context;
    private final MapViewFragment.OnReaderViewOnTouchFinished touchFinishedListener;
    private final Vector<HotSpot> hotSpots = new Vector<>();
    private OnClickHotspots hotspotClickListener;
    private boolean map = true;
    private boolean pdfLoaded;
    private boolean loadedBroadcastSent;
    private String openPath;
    private MEGMapsCoreInterface core;
    private MuPDFPageAdapter adapter;
    private ReaderView readerView;

    public MuPDFActivity(Context context, MapViewFragment.OnReaderViewOnTouchFinished touchFinishedListener) {
        this.context = context;
        this.touchFinishedListener = touchFinishedListener;
    }

    /**
     * In map mode (the default) taps report hotspots; otherwise taps on the page edges turn pages.
     */
    public void setMap(boolean map) {
        this.map = map;
    }

    public void setHotspotClickListener(OnClickHotspots hotspotClickListener) {
        this.hotspotClickListener = hotspotClickListener;
    }

    /**
     * The reader showing the file: an absolute path, or a path relative to the event's assets
     * folder. The file already open gives the same reader again. Null when the file is missing,
     * empty or cannot be opened.
     */
    public View getView(String path) {
        if (path == null) {
            return null;
        }
        File file = new File(path);
        if (!file.isAbsolute()) {
            file = new File(StorageUtils.getInstance().getEventAssetsStoragePath(), DocumentUtils.getFinalFilePath(path));
        }
        if (!file.isFile() || file.length() == 0) {
            return null;
        }
        String absolutePath = file.getAbsolutePath();
        if (readerView != null && absolutePath.equals(openPath)) {
            return readerView;
        }

        MEGMapsCoreInterface newCore;
        try {
            if ("pdf".equalsIgnoreCase(FilenameUtils.getExtension(absolutePath))) {
                newCore = new MuPDFCore(absolutePath);
            } else {
                newCore = new MEGMapImageCore(absolutePath);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        closeDocument();
        core = newCore;
        openPath = absolutePath;
        OutlineActivityData.set(null);
        adapter = new MuPDFPageAdapter(context, core);
        adapter.setOnPageShownListener(this::onPageShown);
        readerView = createReaderView();
        readerView.setBackground(MapUtils.getLayoutBackgroundColor(context.getResources().getColor(R.color.primary_background_color)));
        readerView.setAdapter(adapter);
        return readerView;
    }

    private ReaderView createReaderView() {
        return new ReaderView(context, touchFinishedListener) {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (!map) {
                    return super.onSingleTapUp(e);
                }
                PointF point = toPagePoint(e.getX(), e.getY());
                if (point == null || hotspotClickListener == null) {
                    return false;
                }
                hotspotClickListener.onClickHotSpots(getHotSpotsAt(point));
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (!map) {
                    super.onLongPress(e);
                    return;
                }
                PointF point = toPagePoint(e.getX(), e.getY());
                if (point != null && hotspotClickListener != null) {
                    hotspotClickListener.onLongPressHotSpots(getHotSpotsAt(point));
                }
            }
        };
    }

    private Vector<HotSpot> getHotSpotsAt(PointF point) {
        Vector<HotSpot> found = new Vector<>();
        for (HotSpot hotSpot : hotSpots) {
            if (hotSpot.contains(point.x, point.y)) {
                found.add(hotSpot);
            }
        }
        return found;
    }

    private void onPageShown() {
        if (loadedBroadcastSent) {
            return;
        }
        loadedBroadcastSent = true;
        Intent intent = new Intent(PDF_LOADED_ACTION);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    public ReaderView getReaderView() {
        return readerView;
    }

    public ReaderView getPdfReaderView() {
        return readerView;
    }

    public MuPDFPageAdapter getAdapter() {
        return adapter;
    }

    public boolean isPDFLoaded() {
        return pdfLoaded;
    }

    public void setPDFLoaded(boolean pdfLoaded) {
        this.pdfLoaded = pdfLoaded;
    }

    public void clearAllHotSpots() {
        hotSpots.clear();
    }

    public void addHotSpot(HotSpot hotSpot) {
        hotSpots.add(hotSpot);
    }

    /**
     * Zooms in on a point of the page given in fractions (0..1) of the page.
     */
    public void setCenterAndScale(PointF center) {
        if (readerView == null) {
            return;
        }
        float half = 1f / (2f * CENTER_ZOOM);
        readerView.setCenterAndFocusRect(new RectF(center.x - half, center.y - half, center.x + half, center.y + half));
    }

    /**
     * Closes the document; the viewer can open another one afterwards.
     */
    public void onDestroyPdfViewer() {
        closeDocument();
        hotSpots.clear();
    }

    private void closeDocument() {
        if (readerView != null) {
            readerView.setAdapter(null);
            readerView = null;
        }
        if (core != null) {
            core.stopAlerts();
            core.onDestroy();
            core = null;
        }
        adapter = null;
        openPath = null;
        pdfLoaded = false;
        loadedBroadcastSent = false;
    }
}
