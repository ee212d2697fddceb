package com.artifex.mupdf;

import android.graphics.Bitmap;
import android.graphics.PointF;

/**
 * A renderer of one open document (a PDF file or a map image) whose pages the viewer shows.
 */
public interface MEGMapsCoreInterface {

    int countPages();

    /**
     * Size of the page in the document's own units (points for a PDF, pixels for an image).
     */
    PointF getPageSize(int page);

    /**
     * Draws the part (patchX, patchY, patchW, patchH) of the page scaled to pageW x pageH into
     * the bitmap, which is patchW x patchH.
     */
    void drawPage(Bitmap bitmap, int page, int pageW, int pageH, int patchX, int patchY, int patchW, int patchH);

    /**
     * Stops work on behalf of a screen that is no longer visible.
     */
    void stopAlerts();

    /**
     * Releases the document; the core is unusable afterwards.
     */
    void onDestroy();
}
