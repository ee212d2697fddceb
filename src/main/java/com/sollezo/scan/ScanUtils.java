package com.sollezo.scan;

import android.app.Activity;
import android.content.Intent;

import com.sollezo.scan.list.ScanCategory;
import com.sollezo.scanner.ScannerActivity;

/**
 * Scanner start and scan category helpers.
 */
public class ScanUtils {

    /**
     * Request code of the scanner activity. On success it answers with the result code
     * {@link ScannerActivity#RESULT_SCANNED} and the scanned meglink in the extra
     * {@link ScannerActivity#SCANNER_RESULT_KEY}, which MainActivity opens.
     */
    public static final int SCANNER_REQUEST_CODE = 123;

    /**
     * Opens the badge scanner; the caller holds the camera permission.
     */
    public static void startScanner(Activity activity) {
        activity.startActivityForResult(new Intent(activity, ScannerActivity.class), SCANNER_REQUEST_CODE);
    }

    /**
     * The category type of a stored category value, ignoring case; unknown values are "other".
     */
    public static ScanCategory.CategoryType toCategoryType(String category) {
        for (ScanCategory.CategoryType type : ScanCategory.CategoryType.values()) {
            if (type.name().equalsIgnoreCase(category)) {
                return type;
            }
        }
        return ScanCategory.CategoryType.other;
    }
}
