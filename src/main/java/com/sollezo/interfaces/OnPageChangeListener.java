package com.sollezo.interfaces;

/**
 * Told when a document viewer shows another page.
 */
public interface OnPageChangeListener {

    void onPageChanged(int page);
}
