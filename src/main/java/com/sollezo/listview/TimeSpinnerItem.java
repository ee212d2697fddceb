/*
 * Holds one entry of a time spinner, either a time in millis or a localization key, and renders it
 * through toString for display.
 */
package com.sollezo.listview;

import android.content.Context;

import com.sollezo.LocalizationManager;
import com.sollezo.utils.DateTimeUtils;

import org.jetbrains.annotations.NotNull;

/**
 * A time spinner entry: either a start time in millis, or a text label (a localization key)
 * whose millis stay -1.
 */
public class TimeSpinnerItem {

    /**
     * Stays -1 for text entries; toString and equals both depend on that.
     */
    public long millis = -1;
    public String text;
    public Context context;

    public TimeSpinnerItem(Context context, String text) {
        this.context = context;
        this.text = text;
    }

    public TimeSpinnerItem(Context context, long millis) {
        this.context = context;
        this.millis = millis;
    }

    public long getMillis() {
        return millis;
    }

    public String getText() {
        return text;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Only millis is compared, so every text entry equals every other text entry, and two time
        // entries with the same millis are equal.
        return millis == ((TimeSpinnerItem) o).millis;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit millis the way Long.hashCode does, matching equals.
        return (int) (millis ^ (millis >>> 32));
    }

    @NotNull
    @Override
    public String toString() {
        return millis == -1 ? LocalizationManager.getString(text) : DateTimeUtils.getFormattedTime(context, millis);
    }
}
