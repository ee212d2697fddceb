package com.artifex.mupdf;

import android.content.Context;
import android.graphics.PointF;

/**
 * A page of an open core. When the page's own size arrives after the page was first shown with a
 * provisional one, the change reporter is told so that the reader can refresh its pages.
 */
public class MuPDFPageView extends PageView {

    private Runnable changeReporter;

    public MuPDFPageView(Context context, MEGMapsCoreInterface core) {
        super(context, core);
    }

    public void setChangeReporter(Runnable changeReporter) {
        this.changeReporter = changeReporter;
    }

    @Override
    protected boolean setPageSize(PointF size) {
        boolean hadSize = getPageSize() != null;
        boolean changed = super.setPageSize(size);
        if (changed && hadSize && changeReporter != null) {
            changeReporter.run();
        }
        return changed;
    }

    /**
     * Draws the page again from the core.
     */
    public void update() {
        redraw();
    }
}
