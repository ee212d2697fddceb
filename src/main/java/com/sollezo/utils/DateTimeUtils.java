package com.sollezo.utils;

import android.content.Context;
import android.content.Intent;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.sollezo.LocalizationManager;
import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.EventsManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Database times are epoch milliseconds; they are shown in the current event's time zone (the
 * device's when there is no current event).
 */
public class DateTimeUtils {

    public static TimeZone getEventTimeZone() {
        Event event = EventsManager.getInstance().getCurrentEvent();
        if (event != null && event.getTimeZone() != null) {
            return event.getTimeZone();
        }
        return TimeZone.getDefault();
    }

    public static Calendar parseDatabaseTimeToCalendar(long millis) {
        Calendar calendar = Calendar.getInstance(getEventTimeZone());
        calendar.setTimeInMillis(millis);
        return calendar;
    }

    /**
     * The stored text of an epoch-millisecond column; null when the text is empty.
     */
    public static Calendar parseDatabaseTimeToCalendar(String millis) {
        if (TextUtils.isEmpty(millis)) {
            return null;
        }
        return parseDatabaseTimeToCalendar(Long.parseLong(millis.trim()));
    }

    public static Calendar getStartOfDay(long millis) {
        Calendar calendar = parseDatabaseTimeToCalendar(millis);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /** The last millisecond of the day holding the given time. */
    public static long getEndOfDay(long millis) {
        Calendar calendar = getStartOfDay(millis);
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTimeInMillis() - 1;
    }

    /** The start of the hour holding the given time. */
    public static Calendar getStartOfTime(long millis) {
        Calendar calendar = parseDatabaseTimeToCalendar(millis);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    public static boolean is12HoursFormat(Context context) {
        return !DateFormat.is24HourFormat(context);
    }

    public static String getFormattedTime(Context context, long millis) {
        return getFormattedTime(context, parseDatabaseTimeToCalendar(millis), false);
    }

    /**
     * The time of day in the device's 12/24-hour format, e.g. "14:30" or "2:30 PM"; with
     * showTimeZone the zone's short name follows ("14:30 CET").
     */
    public static String getFormattedTime(Context context, Calendar calendar, boolean showTimeZone) {
        String pattern = is12HoursFormat(context) ? "h:mm a" : "HH:mm";
        if (showTimeZone) {
            pattern += " z";
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern, LocalizationManager.getLocale(context));
        format.setTimeZone(calendar.getTimeZone());
        return format.format(calendar.getTime());
    }

    /** A medium date, e.g. "Dec 15, 2026", in the given time zone. */
    public static String getFormattedDate(Context context, long millis, TimeZone timeZone) {
        java.text.DateFormat format = java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM, LocalizationManager.getLocale(context));
        format.setTimeZone(timeZone);
        return format.format(new Date(millis));
    }

    /** The weekday and medium date, e.g. "Tuesday, Dec 15, 2026", in the event's time zone. */
    public static String getWeekdayAndMediumFormattedDate(Context context, long millis) {
        Locale locale = LocalizationManager.getLocale(context);
        SimpleDateFormat weekday = new SimpleDateFormat("EEEE", locale);
        weekday.setTimeZone(getEventTimeZone());
        return weekday.format(new Date(millis)) + ", " + getFormattedDate(context, millis, getEventTimeZone());
    }

    /**
     * Opens the calendar app with a new entry filled in.
     */
    public static void addToCalendar(Context context, Calendar startTime, Calendar endTime, String title, String location, String notes) {
        Intent intent = new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI);
        if (startTime != null) {
            intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startTime.getTimeInMillis());
            intent.putExtra(CalendarContract.Events.EVENT_TIMEZONE, startTime.getTimeZone().getID());
        }
        if (endTime != null) {
            intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime.getTimeInMillis());
        }
        intent.putExtra(CalendarContract.Events.TITLE, title);
        intent.putExtra(CalendarContract.Events.EVENT_LOCATION, location);
        intent.putExtra(CalendarContract.Events.DESCRIPTION, notes);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
            com.sollezo.dialogs.DialogUtils.showToast(context, LocalizationManager.getString("compatible_application_not_found"), android.widget.Toast.LENGTH_SHORT);
        }
    }
}
