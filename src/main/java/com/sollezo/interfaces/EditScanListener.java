package com.sollezo.interfaces;

/**
 * Told when scans were deleted from the scans list in edit mode.
 */
public interface EditScanListener {

    void onScanDeleted();
}
