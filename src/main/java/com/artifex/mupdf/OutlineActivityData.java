package com.artifex.mupdf;

/**
 * Outline (table of contents) state of the open document: the outline entry shown last. Reset
 * whenever a new document is opened.
 */
public class OutlineActivityData {

    public int position;

    private static OutlineActivityData singleton;

    public static void set(OutlineActivityData data) {
        singleton = data;
    }

    public static OutlineActivityData get() {
        if (singleton == null) {
            singleton = new OutlineActivityData();
        }
        return singleton;
    }
}
