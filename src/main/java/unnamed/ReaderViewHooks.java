package unnamed;

import com.artifex.mupdf.PageView;

/**
 * Work done whenever a document reader moves to another page.
 */
public class ReaderViewHooks {

    /**
     * Drawing still queued for pages that are no longer shown is dropped, so the new page is
     * drawn first.
     */
    public static void onPageMoved() {
        PageView.cancelPendingRenders();
    }
}
