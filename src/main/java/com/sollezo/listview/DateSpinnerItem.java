package com.sollezo.listview;

import android.content.Context;

import com.sollezo.LocalizationManager;
import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.utils.DateTimeUtils;

import java.util.ArrayList;
import java.util.TimeZone;

import org.jetbrains.annotations.NotNull;

/**
 * A spinner entry that is either a date in millis with its time items, or a text label whose
 * millis stay -1.
 */
public class DateSpinnerItem {

    /**
     * -1 marks a label item. For it, getDate() returns null and toString() treats text as a
     * localization key.
     */
    public long millis = -1;
    public String text;
    public ArrayList<TimeSpinnerItem> timeItems = null;
    public Context context;

    /**
     * Creates new DateSpinnerItem with the given text.
     *
     * @param text A localization key for the spinner item's text.
     */
    public DateSpinnerItem(Context context, String text) {
        this.context = context;
        this.text = text;
    }

    /**
     * Creates new DateSpinnerItem with the given date and list of time items.
     *
     * @param date A date as number of millis.
     * @param timeItems A list of time items.
     */
    public DateSpinnerItem(Context context, long date, ArrayList<TimeSpinnerItem> timeItems) {
        this.context = context;
        millis = date;
        this.timeItems = timeItems;
    }

    public ArrayList<TimeSpinnerItem> getTimeItems() {
        return timeItems;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DateSpinnerItem that = (DateSpinnerItem) o;

        // Equality uses millis only, so all label items (millis -1) are equal to each other.
        return millis == that.millis;

    }

    public String getDate() {
        if (millis != -1) {
            Event currentEvent = EventsManager.getInstance().getCurrentEvent();
            if (currentEvent != null) {
                // The date is formatted in the current event's time zone when there is one,
                // otherwise in the device default.
                return DateTimeUtils.getFormattedDate(context, millis, currentEvent.getTimeZone());
            }
            return DateTimeUtils.getFormattedDate(context, millis, TimeZone.getDefault());
        } else {
            return null;
        }
    }

    public long getMillis() {
        return millis;
    }

    public String getText() {
        return text;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit millis into an int, matching Long.hashCode. For -1 this gives
        // 0xFFFFFFFF00000000, which casts to 0, so every label item hashes to 0.
        return (int) (millis ^ (millis >>> 32));
    }

    @NotNull
    @Override
    public String toString() {
        String date = getDate();
        return date == null ? LocalizationManager.getString(getText()) : date;
    }
}
