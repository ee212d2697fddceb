package com.sollezo.interfaces;

/**
 * Told when list scrolling should hide or show the shortcuts bar.
 */
public interface ShortcutsScrollListener {

    void onShortcutsHide();

    void onShortcutsShow();
}
