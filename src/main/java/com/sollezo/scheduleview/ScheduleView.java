/*
 * Renders a scrollable schedule grid on a SurfaceView: time slots run left to right as header
 * cells, locations stack top to bottom with labels in a left column, and each event is a box
 * spanning its start and end minutes inside its location's band. Callers set the events, locations
 * and times, then call initialize() to scale sizes and create the paints, detectors and
 * per-location lane counts. Every onDraw clamps scrollOffset in updateLayout, rebuilds the slot
 * and band rectangles from it, and draws events under the headers. Gestures change scrollOffset or
 * pendingRowHeight. The EventRect left on each event serves tap hit-testing.
 */
package com.sollezo.scheduleview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.NinePatchDrawable;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.LongSparseArray;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceView;
import android.view.ViewConfiguration;
import android.widget.OverScroller;

import androidx.core.view.GestureDetectorCompat;
import androidx.core.view.ViewCompat;
import androidx.interpolator.view.animation.FastOutLinearInInterpolator;

import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.scheduleview.interfaces.DateTimeLocationInterpreter;
import com.sollezo.scheduleview.interfaces.ScheduleViewEventClickListener;
import com.sollezo.utils.ColorUtils;
import com.sollezo.utils.DateTimeUtils;
import com.sollezo.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/**
 * All configuration and layout state sits in public fields; the build methods rewrite rowRects and
 * columnRects on every draw and the draw methods read them, so those maps only describe the frame
 * being drawn.
 */
public class ScheduleView extends SurfaceView {

    /**
     * Every event to show; while it is null, onDraw draws nothing beyond the background. The
     * layout pass stores an EventRect on each event, which the tap handler later reads.
     */
    public List<ScheduleViewEvent> scheduleViewEvents;
    /**
     * List order sets the top-to-bottom order of location bands; each location's uuid keys
     * columnRects, eventsByLocation and eventCountByLocation, and its label is the drawn text.
     */
    public List<Location> locationsList;
    /**
     * One entry per time slot, left to right. With displayAllDays each value is read as epoch
     * millis; otherwise it is cast to int and used as an hour of the day on the date in
     * dateMillis.
     */
    public List<Long> timesList;
    public Context context;
    /**
     * Replaced by the size of locationsList in initialize(); it bounds the vertical scroll range,
     * the grid rows and the label width measurement.
     */
    public int locationCount = 10;
    /**
     * Replaced by the size of timesList in initialize() when that list is set; it limits
     * visibleDays and the horizontal scroll range.
     */
    public int timeSlotCount = 24;
    /**
     * Pixel width of the coloured bar at an event's left edge; an event box never gives the bar
     * more than half its width.
     */
    public float trackBarWidth = 15.0f;
    public boolean showZoomIcon = true;
    /**
     * One-shot flags set during drawing; once either is true, computeScroll returns before it
     * reads the scroller.
     */
    public boolean scrolledToNow = false;
    public boolean initialScrollDone = false;
    /**
     * Read through isShowNowLine(); the line is drawn only inside the current hour's slot and only
     * right of the label column.
     */
    public boolean showNowLine = false;
    /**
     * When set, the first drawNowLine call that finds the current hour's slot scrolls toward the
     * slot an hour earlier; this happens at most once because scrolledToNow stays set.
     */
    public boolean scrollToNowEnabled = false;
    public boolean headerRowTextMiddle = false;
    public boolean displayAllDays = false;
    /**
     * Picks the sign convention of scrollOffset.x: when true, slots shift the same way as the
     * offset's sign, so a negative offset moves them left; when false the shift is reversed.
     * updateLayout, buildRowRects, drawHorizontalGrid and scrollToPosition all branch on it.
     */
    public boolean revertScrollEnabled = true;
    /**
     * When true, a location that needs more than three lanes draws at most three: every event from
     * the third lane on is replaced by one shared box whose text is a plus sign and the localized
     * 'more' string.
     */
    public boolean mergeOverlappingEvents = false;
    /**
     * Selects the favourite icon corner: bottom-right when true, top-left inside the padding when
     * false.
     */
    public boolean showFavoriteRight = true;
    public boolean drawEventWithShadow = true;
    /**
     * When true, a separate date row at the top holds per-day dates; when false the date row has
     * zero height and a single date is drawn in the header corner.
     */
    public boolean displayDateInSeparateRow = true;
    /**
     * Read only by initialize(), when the label paint and the label-column background paint are
     * built.
     */
    public boolean mainColorInHeaderColumnEnabled = true;
    /**
     * Controls the alternating shaded slot stripes drawn when displayAllDays is on.
     */
    public boolean drawHourSeparatorEnabled = true;

    public enum ScrollDirection {
        NONE, LEFT, RIGHT, VERTICAL
    }

    /**
     * Locked by the first onScroll of a gesture and reset to NONE by snapBack, scrollToPosition
     * and a finger lift without a fling.
     */
    public ScrollDirection scrollDirection = ScrollDirection.NONE;
    /**
     * Copied from scrollDirection when a fling starts; while it is not NONE, computeScroll snaps
     * back instead of stepping the fling, and a finger lift skips its own snap-back.
     */
    public ScrollDirection flingDirection = ScrollDirection.NONE;
    /**
     * Scaled touch slop from ViewConfiguration; a horizontal drag must move this far the other way
     * in one step to switch between LEFT and RIGHT.
     */
    public int touchSlop = 0;
    /**
     * Multiplier for horizontal drag distance and horizontal fling velocity; vertical movement is
     * not scaled. A 10 px horizontal drag moves scrollOffset.x by 50 px.
     */
    public float flingScale = 5.0f;
    /**
     * Drives snap-back, scrollToPosition and fling animations; it stays null until initialize()
     * runs.
     */
    public OverScroller scroller;
    public GestureDetectorCompat gestureDetector;
    public ScaleGestureDetector scaleDetector;
    /**
     * Animation length in milliseconds for snapBack and scrollToPosition.
     */
    public int scrollDuration = 500;
    /**
     * True between onScaleBegin and onScaleEnd; while set, drags and flings are ignored, a finger
     * lift does not snap back and the zoom icon is hidden.
     */
    public boolean scaling;
    /**
     * Current scroll: x moves time slots sideways, with the sign rule of revertScrollEnabled; y
     * moves location bands and is kept by updateLayout between the negative overflow height and 0.
     */
    public PointF scrollOffset = new PointF(0, 0);

    /**
     * Lower bound for pinch zoom; initialize() sets it after rowHeight has been raised to at least
     * minRowHeight, so it ends up equal to minRowHeight.
     */
    public int minZoomRowHeight = 0;
    /**
     * Pixel height of each location band; set in initialize() from the screen height and replaced
     * by zoom results in updateLayout.
     */
    public int rowHeight = 180;
    public int minRowHeight = 180;
    /**
     * Row height requested by a pinch, applied and reset to -1 by updateLayout; any value of 0 or
     * below means no pending change.
     */
    public int pendingRowHeight = -1;

    /**
     * Horizontal gap between time slots, converted from dp to px in initialize().
     */
    public int dayGap = 3;

    /**
     * Base date: supplies the day for hour-only slots, the header date when displayAllDays is off,
     * and the day that scrollToInitialTime looks for.
     */
    public long dateMillis;
    public int labelTextSize = 12;
    public int horizontalPadding = 10;
    public float labelTextWidth;
    public float labelTextHeight;
    /**
     * Number of time slots that share the width right of the label column; initialize() caps it at
     * timeSlotCount.
     */
    public int visibleDays = 6;
    public int verticalPadding = 10;
    public int lineWidth = 1;

    /**
     * Overwritten by updateLayout with the slot width, so each hour separator is a stroke as wide
     * as a slot.
     */
    public int hourLineStrokeWidth = 5;
    public int dayLineWidth = 3;
    /**
     * Set by updateLayout to the label text width plus horizontal padding on both sides; every
     * slot and event is placed right of it.
     */
    public float labelColumnWidth;
    /**
     * Zero when displayDateInSeparateRow is false; otherwise the time text height plus twice
     * horizontalPadding.
     */
    public float dateRowHeight;
    public float headerRowHeight;

    /**
     * Width of one time slot step without the gap, from updateLayout; an hour's minutes map onto
     * it at one sixtieth per minute.
     */
    public float dayColumnWidth;

    /**
     * Measured height of a sample time text, used for the header row height and label baselines.
     */
    public float timeTextHeight;

    public Paint gridPaint;

    public Paint labelPaint, columnBackgroundPaint;
    public Paint headerCornerPaint;

    public Paint eventFillPaint;
    public Paint dayDividerPaint, hourLinePaint;
    public Paint columnDividerPaint;

    public Paint dayHeaderPaint;
    public Paint nowLinePaint;

    public int eventTextSize = 12;
    /**
     * Regular text for lone events, smaller text for events that overlap another, and small
     * primary-coloured text for the merged 'more' box.
     */
    public TextPaint eventTextPaint, compactEventTextPaint, highlightedEventTextPaint;
    public Paint timePaint;

    /**
     * Turns location labels and slot values into text and calendars; a default is created on first
     * use when none is set.
     */
    public DateTimeLocationInterpreter mDateTimeInterpreter;

    /**
     * Converted from sp to px in initialize() and used by the compact and highlighted event text
     * paints.
     */
    public int smallTextSize = 9;
    /**
     * Inner padding of event text, converted from dp to px in initialize(); the text area loses
     * twice this on each axis.
     */
    public int eventPadding = 2;


    /**
     * Receives the events under a confirmed single tap; taps are not consumed while it is null.
     */
    public ScheduleViewEventClickListener mScheduleViewEventClickListener;


    /**
     * This stores a row ID, and a row rect, which includes all the coordinates for that time
     */
    public LongSparseArray<RowRect> rowRects;

    /**
     * This stores a location ID, and a column rect, which holds the label and bounds of that location
     */
    public HashMap<String, ColumnRect> columnRects;

    /**
     * This stores the scheduleViewEvents per location
     */
    public HashMap<String, List<ScheduleViewEvent>> eventsByLocation;

    /**
     * Stores the number of lanes needed for overlapping events, for every location
     */
    public HashMap<String, Integer> eventCountByLocation;


    /**
     * None of the constructors build paints, detectors or maps; initialize() must run before the
     * view draws events or handles touches.
     */
    public ScheduleView(Context context) {
        this(context, null);
        this.context = context;
    }

    public ScheduleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        this.context = context;
    }

    public ScheduleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    /**
     * Get the date, in milliseconds that the calendar is currently displaying
     */
    private long getDateMillis() {
        return dateMillis;
    }

    /**
     * Formats the date shown in the header corner and used for the label width. With
     * displayAllDays it takes the first slot whose left edge lies right of labelColumnWidth minus
     * two day gaps, which is the first slot not hidden behind the label column; otherwise, or when
     * no slot qualifies, it uses dateMillis. The pattern gives weekday, month and day, upper-cased
     * in the app locale.
     */
    private String getDateText() {
        Calendar startOfDay = DateTimeUtils.parseDatabaseTimeToCalendar(getDateMillis());
        if (displayAllDays) {
            // LongSparseArray keeps its keys sorted ascending, so index order is time order.
            for (int i = 0; i < rowRects.size(); i++) {
                RowRect rowRect = rowRects.get(rowRects.keyAt(i));
                if (rowRect.left > labelColumnWidth - dayGap * 2) {
                    long x = rowRects.keyAt(i);
                    startOfDay = DateTimeUtils.parseDatabaseTimeToCalendar(x);
                    break;
                }
            }
        }

        // A null calendar yields an empty string, which then adds nothing to the measured label
        // width.
        if (startOfDay == null) return "";
        return new SimpleDateFormat("EEEE, MMM d", LocalizationManager.getLocale(context)).format(startOfDay.getTime()).toUpperCase(LocalizationManager.getLocale(context));
    }

    /**
     * Returns the set DateTimeInterpreter, and creates a new one as default if not available
     */
    private DateTimeLocationInterpreter getDateTimeInterpreter() {
        // The default upper-cases location labels in the default locale and returns an empty
        // string if that throws, for example on a null label; slot values become calendars with
        // minutes zeroed, and buildRowRects then passes them through DateTimeUtils.getStartOfTime.
        if (mDateTimeInterpreter == null) {
            mDateTimeInterpreter = new DateTimeLocationInterpreter() {
                @Override
                public String interpretLocation(String label) {
                    try {
                        return label.toUpperCase(Locale.getDefault());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return "";
                }

                @Override
                public Calendar interpretTime(long millis) {
                    Calendar time = DateTimeUtils.parseDatabaseTimeToCalendar(millis);
                    time.set(Calendar.MINUTE, 0);
                    return time;
                }

                @Override
                public Calendar interpretTime(int hour, long startTimeMillis) {
                    // Keeps the day of startTimeMillis and replaces only the hour, so an hour
                    // value of 14 becomes 14:00 on that date.
                    Calendar startTime = DateTimeUtils.parseDatabaseTimeToCalendar(startTimeMillis);
                    startTime.set(Calendar.HOUR_OF_DAY, hour);
                    startTime.set(Calendar.MINUTE, 0);
                    return startTime;
                }
            };
        }
        return mDateTimeInterpreter;
    }

    /**
     * Covers the top-left area, as wide as the label column and as tall as both header rows with
     * padding; it is drawn after the row and column labels so scrolled content never shows through
     * it.
     */
    public final void drawHeaderCorner(Canvas canvas) {
        float width = labelTextWidth + horizontalPadding * 2;
        float height = dateRowHeight + headerRowHeight + verticalPadding * 2;
        float x = 0;
        float y = 0;
        canvas.drawRect(x, y, width, height, headerCornerPaint);

        //Draw date in left header when it is not drawn in a separate row
        if (!displayDateInSeparateRow) {
            // Centres the date over the label text area, relying on timePaint's centre alignment.
            canvas.drawText(getDateText(), x + labelTextWidth / 2 + horizontalPadding, y + timeTextHeight + verticalPadding, timePaint);
        }
    }

    /**
     * Fills the label column below the header, then draws each visible location label at the point
     * buildColumnRects computed; labelPaint is right-aligned, so that point marks the text's right
     * end.
     */
    public final void drawColumnLabels(Canvas canvas) {
        float startX = 0;
        float startY = dateRowHeight + headerRowHeight + verticalPadding * 2;
        float stopX = labelColumnWidth;
        float stopY = getHeight();

        RectF rect = new RectF(startX, startY, stopX, stopY);
        canvas.drawRect(rect, columnBackgroundPaint);
        for (ColumnRect columnRect : columnRects.values()) {
            ColumnLabel columnLabel = columnRect.getLabel();
            String label = columnLabel.getName();
            PointF pos = columnLabel.getPosition();

            canvas.drawText(label, pos.x, pos.y, labelPaint);

            // Separators are skipped for bands whose bottom edge plus padding reaches the view
            // bottom.
            if (columnRect.bottom + verticalPadding < getHeight()) {
                drawColumnSeparator(canvas, columnRect);
            }
        }

        // Vertical divider between the label column and the time slots, starting below the header
        // rows.
        canvas.drawLine(labelColumnWidth, dateRowHeight + headerRowHeight + verticalPadding * 2, labelColumnWidth, getHeight(), columnDividerPaint);
    }

    public final void drawColumnSeparator(Canvas canvas, ColumnRect columnRect) {
        // The line sits lineWidth below the band's bottom and stops dayGap short of the label
        // column edge.
        canvas.drawLine(0, columnRect.bottom + lineWidth, labelColumnWidth - dayGap, columnRect.bottom + lineWidth, gridPaint);
    }

    /**
     * Draws the date row: the first slot's date, then a new date wherever two consecutive slot
     * keys fall on different days. Example: keys for 23:00 Monday and 00:00 Tuesday put Tuesday's
     * date half a slot plus padding right of the 23:00 slot's right edge.
     */
    public final void drawDateHeaders(Canvas canvas) {

        float startX = labelColumnWidth;
        float startY = 0;
        float stopX = getWidth();
        float stopY = dateRowHeight;
        RectF rect = new RectF(startX, startY, stopX, stopY);

        canvas.drawRect(rect, dayHeaderPaint);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEEE, MMM d", LocalizationManager.getLocale(context));
        // Key of the previous slot; 0 stands for no previous slot yet.
        long x = 0;
        int count = 0;
        for (int i = 0; i < rowRects.size(); i++) {

            long startOfDay = rowRects.keyAt(i);

            if (count == 0) {
                RowRect rowRect = rowRects.get(startOfDay);
                float startDayX = rowRect.bounds.left + dayColumnWidth / 2 + horizontalPadding * 2;
                // Upper-cased with the default locale, while the formatter itself uses the app
                // locale from LocalizationManager.
                String date = simpleDateFormat.format(DateTimeUtils.parseDatabaseTimeToCalendar(startOfDay).getTime()).toUpperCase(Locale.getDefault());

                canvas.drawText(date
                        , startDayX, dateRowHeight - verticalPadding, timePaint);
            }

            if (x != 0 && DateTimeUtils.getStartOfDay(startOfDay).compareTo(DateTimeUtils.getStartOfDay(x)) != 0) //Next day
            {
                RowRect rowRect = rowRects.get(x);
                float startDayX = rowRect.bounds.right + dayColumnWidth / 2 + horizontalPadding * 2;
                String date = simpleDateFormat.format(DateTimeUtils.parseDatabaseTimeToCalendar(startOfDay).getTime()).toUpperCase(Locale.getDefault());
                canvas.drawText(date
                        , startDayX, dateRowHeight - verticalPadding, timePaint);
            }
            x = startOfDay;
            count++;
        }
    }

    /**
     * Fills the header band below the date row and draws each slot's time text at the point
     * buildRowRects stored, centred by timePaint.
     */
    public final void drawRowLabels(Canvas canvas) {
        float startX = labelColumnWidth;
        float startY = dateRowHeight;
        float stopX = getWidth();
        float stopY = dateRowHeight + headerRowHeight + verticalPadding * 2;

        RectF rect = new RectF(startX, startY, stopX, stopY);
        canvas.drawRect(rect, dayHeaderPaint);

        for (int i = 0; i < rowRects.size(); i++) {
            long key = rowRects.keyAt(i);

            RowRect rowRect = rowRects.get(key);
            RowLabel rowLabel = rowRect.getLabel();

            String label = rowLabel.getName();
            PointF pos = rowLabel.getPosition();

            canvas.drawText(label, pos.x, pos.y, timePaint);
        }
    }

    /**
     * Draws a line through the centre of every even-indexed slot; because updateLayout sets the
     * stroke width to the slot width, each line shades a whole slot, giving stripes on slots 0, 2,
     * 4 and so on.
     */
    public final void drawHourSeparators(Canvas canvas) {
        int count = 0;
        for (int i = 0; i < rowRects.size(); i++) {

            long startOfDay = rowRects.keyAt(i);

            RowRect rr = rowRects.get(startOfDay);

            float x = rr.bounds.right - dayColumnWidth / 2;
            float y = getHeight();

            if (count % 2 == 0) {
                canvas.drawLine(x, 0, x, y, hourLinePaint);
            }

            count++;
        }
    }

    /**
     * Draws a day divider just right of the last slot of each day, found by comparing the day of
     * each key with the previous key; nothing is drawn before the first change.
     */
    public final void drawDaySeparators(Canvas canvas) {
        long x = 0;
        for (int i = 0; i < rowRects.size(); i++) {
            long currentDay = rowRects.keyAt(i);

            if (x != 0 && DateTimeUtils.getStartOfDay(currentDay).compareTo(DateTimeUtils.getStartOfDay(x)) != 0) //Next day
            {
                RowRect rowRect = rowRects.get(x);
                float startDayX = rowRect.bounds.right + dayLineWidth;
                canvas.drawLine(startDayX, 0, startDayX, getHeight(), dayDividerPaint);
            }

            x = currentDay;
        }
    }

    /**
     * Places the now line inside the slot keyed by the current hour and, once, scrolls toward the
     * hour before it. If no slot matches the current hour, nothing is drawn and no scroll is
     * attempted.
     */
    public final void drawNowLine(Canvas canvas) {
        //Current time line
        {
            Calendar now = DateTimeUtils.parseDatabaseTimeToCalendar(System.currentTimeMillis());
            Calendar startOfNow = DateTimeUtils.getStartOfTime(now.getTimeInMillis());
            long key = startOfNow.getTimeInMillis();
            RowRect rowRect = rowRects.get(key);
            if (rowRect == null)
                return;

            // Each minute is one sixtieth of a slot: with a 120 px slot at 15:45, columnXSize is 2
            // and the line sits 90 px right of the slot's left edge.
            float columnXSize = dayColumnWidth / 60;
            int minutes = now.get(Calendar.MINUTE);

            float x = rowRect.bounds.left + columnXSize * minutes;

            float startX = x;
            float startY = dateRowHeight + headerRowHeight + verticalPadding * 2;
            float stopX = startX;
            float stopY = getHeight();

            // Not drawn while the current slot has scrolled under the label column.
            if (isShowNowLine() && labelColumnWidth < startX)
                canvas.drawLine(startX, startY, stopX, stopY, nowLinePaint);

            if (isScrollToNowEnabled() && !scrolledToNow) {
                // Set before the lookup, so a missing earlier slot ends the attempt for good.
                scrolledToNow = true;
                key = startOfNow.get(Calendar.HOUR_OF_DAY) - 1;
                // At midnight this sets hour -1, which a lenient Calendar turns into 23:00 of the
                // previous day.
                startOfNow.set(Calendar.HOUR_OF_DAY, (int)key);
                rowRect = rowRects.get(startOfNow.getTimeInMillis());
                if (rowRect == null) return;
                scrollToPosition(rowRect.bounds.left);
            }
        }
    }

    /**
     * Lays out and draws events per location when some events overlap. Each event's horizontal
     * extent comes from the slots of its start and end hours; its vertical extent is either the
     * whole location band or one lane of it, with lane counts from buildEventsByLocation.
     * Positions are written into each event's EventRect before drawing, so the tap handler sees
     * the same boxes.
     */
    public final void drawEvents(Canvas canvas) {

        float columnXSize = dayColumnWidth / 60;

        // Draw events.
        for (int i = 0; i < locationsList.size(); i++) {
            String locationId = locationsList.get(i).getUuid();

            List<ScheduleViewEvent> scheduleViewEvents = null;

            if (eventsByLocation != null) {
                scheduleViewEvents = eventsByLocation.get(locationId);
            } else {
                scheduleViewEvents = new ArrayList<>();
            }

            int eventCount = 0;

            if (eventCountByLocation != null) {
                // Lane count from buildEventsByLocation, which runs in initialize() and records at
                // least 1 for every location it processed.
                eventCount = eventCountByLocation.get(locationId);
            }

            ColumnRect columnRect = columnRects.get(locationId);

            // Locations whose band starts below the view are not in columnRects and are skipped
            // entirely.
            if (columnRect == null) continue;

            float columnHeight = columnRect.rect.bottom - columnRect.rect.top;

            //Groups of events, each group is drawn in its own lane
            HashMap<Integer, ArrayList<ScheduleViewEvent>> groups = new LinkedHashMap<Integer, ArrayList<ScheduleViewEvent>>();
            //Initialize empty groups
            for (int groupCount = 0; groupCount < eventCount; groupCount++)
                groups.put(groupCount, new ArrayList<ScheduleViewEvent>());

            //Sort events
            ScheduleViewUtil.sortEvents(scheduleViewEvents);

            // The cap applies after the groups were created for the full count, so groups.size()
            // still holds the uncapped lane count that the merge step checks.
            if (mergeOverlappingEvents && eventCount > 3) {
                eventCount = 3;
            }

            // The band height split into lanes: a 180 px band with 3 lanes gives 60 px lanes.
            float laneHeight = columnHeight / eventCount;

            //Lay out each event per column
            for (ScheduleViewEvent scheduleViewEvent : scheduleViewEvents) {
                final Calendar startTime = scheduleViewEvent.getStartTimeCalendar();
                final Calendar endTime = scheduleViewEvent.getEndTimeCalendar();

                // Skip events that do not end after they start.
                if (startTime.compareTo(endTime) >= 0) continue;

                EventRect eventRect = new EventRect(scheduleViewEvent, null);

                Calendar startOfStartTime = DateTimeUtils.getStartOfTime(startTime.getTimeInMillis());
                Calendar startOfEndTime = DateTimeUtils.getStartOfTime(endTime.getTimeInMillis());

                // Both the start hour and the end hour need slots; an event ending exactly on an
                // hour therefore needs that hour's slot too, or it is not laid out this frame.
                RowRect rowRect = rowRects.get(startOfStartTime.getTimeInMillis());

                if (rowRect == null) continue;

                rowRect = rowRects.get(startOfEndTime.getTimeInMillis());
                if (rowRect == null) continue;

                eventRect.left = rowRects.get(startOfStartTime.getTimeInMillis()).bounds.left;
                eventRect.right = rowRects.get(startOfEndTime.getTimeInMillis()).bounds.right;

                int startMinutes = scheduleViewEvent.getStartTimeCalendar().get(Calendar.MINUTE);
                int endMinutes = scheduleViewEvent.getEndTimeCalendar().get(Calendar.MINUTE);

                // Minutes shift the edges inside their slots. Example: 120 px slots and an event
                // from 10:15 to 11:30 give left = 10:00 slot left + 30 and right = 11:00 slot
                // right - 60.
                eventRect.left = rowRects.get(startOfStartTime.getTimeInMillis()).bounds.left + startMinutes * columnXSize;
                eventRect.right = rowRects.get(startOfEndTime.getTimeInMillis()).bounds.right - (60 - endMinutes) * columnXSize;

                scheduleViewEvent.setEventRect(eventRect);

                //Events overlap?
                if (!ScheduleViewUtil.overlapsAny(scheduleViewEvent, scheduleViewEvents)) {
                    // An event that overlaps nothing in its location takes the full band height.
                    eventRect.top = columnRect.rect.top;
                    eventRect.bottom = columnRect.rect.bottom;
                } else {
                    //.. algorithm to fit overlapping events nicely in the column so that they do not overlap...
                    int groupCount = ScheduleViewUtil.addToNonOverlappingGroup(scheduleViewEvent, groups);

                    // Lane g spans from g lane heights below the band top to g + 1 lane heights,
                    // minus 3 px spacing; with 60 px lanes, lane 1 covers top + 60 to top + 117.
                    eventRect.top = columnRect.rect.top + (groupCount * laneHeight);
                    float spacing = groupCount == eventCount ? 0 : 3;   //Add small spacing between lanes
                    eventRect.bottom = columnRect.rect.bottom - (columnHeight - (groupCount + 1) * laneHeight) - spacing;
                }

                float trackBar = 0;

                // A track colour of -1 means no bar. Otherwise the bounds start after the bar so
                // the bar stays visible beside the background; in a box narrower than two bars
                // (a short session in narrow slots) the bar takes half, so the bounds never invert.
                if (scheduleViewEvent.getTrackColor() != -1) {
                    trackBar = Math.min(trackBarWidth, (eventRect.right - eventRect.left) / 2);
                }

                eventRect.bounds = new RectF(eventRect.left + trackBar, eventRect.top, eventRect.right, eventRect.bottom);
                scheduleViewEvent.setEventRect(eventRect);
            } //end for all events for this location


            // Runs only when more than three lanes were needed: every event in lanes from index 2
            // on is moved into one box on the third lane, spanning from the leftmost to the
            // rightmost of their bounds. They all share those bounds, so a tap there reports every
            // merged event.
            ArrayList<ScheduleViewEvent> moreEvents = new ArrayList<>();
            if (mergeOverlappingEvents && groups.size() > 3) {
                for (int g = 2; g < groups.size(); g++) {
                    ArrayList<ScheduleViewEvent> group = groups.get(g);
                    if (group != null) {
                        moreEvents.addAll(group);
                    }
                }

                float groupHeight = columnHeight / 3;

                // Starting values that any real bound replaces.
                float left = 1000000000;
                float right = 0;
                float top = columnRect.rect.top + (2 * groupHeight);
                float bottom = columnRect.rect.bottom - (columnHeight - (3) * groupHeight) - 3;

                for (ScheduleViewEvent moreEvent : moreEvents) {
                    if (moreEvent.getEventRect().bounds.left <= left)
                        left = moreEvent.getEventRect().bounds.left;

                    if (moreEvent.getEventRect().bounds.right >= right)
                        right = moreEvent.getEventRect().bounds.right;
                }

                for (ScheduleViewEvent moreEvent : moreEvents) {
                    EventRect selectedEventRect = moreEvent.getEventRect();
                    selectedEventRect.left = left;
                    selectedEventRect.right = right;
                    selectedEventRect.top = top;
                    selectedEventRect.bottom = bottom;
                    selectedEventRect.bounds = new RectF(selectedEventRect.left, selectedEventRect.top, selectedEventRect.right, selectedEventRect.bottom);
                    moreEvent.setEventRect(selectedEventRect);
                }

                // The shared box is drawn once, through a placeholder event carrying the plus sign
                // and localized 'more' text, with the highlighted text paint.
                if (moreEvents.size() > 0) {
                    EventRect selectedEventRect = moreEvents.get(0).getEventRect();
                    ScheduleViewEvent newEvent = new ScheduleViewEvent(("+ " + LocalizationManager.getString("more")), null);
                    drawEventBackground(canvas, selectedEventRect);
                    drawEventText(newEvent, selectedEventRect, canvas, true, true, 0);
                }
            }

            for (ScheduleViewEvent scheduleViewEvent : scheduleViewEvents) {

                // Merged events are drawn only through the shared box.
                if (moreEvents.contains(scheduleViewEvent)) continue;

                EventRect selectedEventRect = scheduleViewEvent.getEventRect();
                if (selectedEventRect == null) continue;

                drawEventBackground(canvas, selectedEventRect);
                // The bar width is recovered as the gap between the raw left edge and the bounds,
                // which equals the trackBar computed during layout.
                drawEventTrackBar(scheduleViewEvent.getTrackColor(), selectedEventRect.bounds.left - selectedEventRect.left, selectedEventRect, canvas);

                // Overlapping events get the smaller compact text.
                boolean moreIcon = ScheduleViewUtil.overlapsAny(scheduleViewEvent, scheduleViewEvents);
                float offsetLeft = 0;

                if (scheduleViewEvent.isFavorited()) {
                    float favoriteIconOffset = drawFavoriteIcon(selectedEventRect, canvas);
                    // Text starts after the icon size plus half the padding, whichever corner the
                    // icon is drawn in.
                    offsetLeft = eventPadding / 2.0f + favoriteIconOffset;
                }

                drawEventText(scheduleViewEvent, selectedEventRect, canvas, moreIcon, false, offsetLeft);
            }
        }
    }

    /**
     * Draws the favourite icon tinted with the configured highlight colour and returns its size,
     * which callers use to shift the event text. The icon is 30 px square, or as wide as the event
     * when narrower; nothing is drawn and 0 is returned when bounds are missing or inverted.
     */
    public final float drawFavoriteIcon(EventRect eventRect, Canvas canvas) {

        RectF bounds = eventRect.bounds;
        if (bounds == null)
            return 0.0f;

        float width = bounds.right - bounds.left;
        if (width < 0)
            return 0.0f;

        float height = bounds.bottom - bounds.top;
        if (height < 0)
            return 0.0f;


        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        // The bitmap is decoded from resources on every call.
        Bitmap image = BitmapFactory.decodeResource(getResources(), R.drawable.action_myplan_on, options);

        float iconSize = 30.0f;

        if (width < 30)
            iconSize = width;


        final RectF from;
        if (showFavoriteRight) {
            from = new RectF(
                    bounds.right - iconSize
                    , bounds.bottom - iconSize
                    , bounds.right
                    , bounds.bottom
            );
        } else {
            from = new RectF(
                    bounds.left + eventPadding / 2.0f
                    , bounds.top + eventPadding
                    , bounds.left + iconSize + eventPadding / 2.0f
                    , bounds.top + iconSize + eventPadding
            );
        }

        Paint paint = new Paint();
        // SRC_IN keeps the icon's alpha and replaces its colour with the tint.
        paint.setColorFilter(new PorterDuffColorFilter(CurrentEventConfigurationProvider.getFavoriteHighlightColor(), PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(image, null, from, paint);

        return iconSize;
    }

    /**
     * Draws, for each slot across the visible range, a horizontal segment at the top of each
     * location band, starting no further left than the label column.
     */
    public final void drawHorizontalGrid(Canvas canvas, boolean revertScrollEnabled) {
        float height = getHeight() - dateRowHeight - headerRowHeight - verticalPadding * 2;
        int rowsOnScreen = (int) (height / rowHeight);

        float[] grid = new float[
                (rowsOnScreen + 1) * (visibleDays + 1) * 4
            ]; //X and Y of start and end for each line


        // Index of the slot at the current horizontal offset; floor keeps negative offsets on the
        // lower slot.
        int startIndex = (int) (Math.floor(scrollOffset.x / (dayColumnWidth + dayGap)));
        float startOfRow = scrollOffset.x;

        if (!revertScrollEnabled)
            startOfRow += startIndex * (dayColumnWidth + dayGap) + labelColumnWidth;

        float endIndex = revertScrollEnabled ? -startIndex : startIndex;

        for (int x = startIndex + 1; x <= visibleDays + endIndex + 1.0f; x++) {
            float stopOfRow = startOfRow + dayColumnWidth;
            float startX = startOfRow;
            if (startX < labelColumnWidth)
                startX = labelColumnWidth;
            int rowCount = 0;
            for (int i = 0; i < locationCount + 1; i++) {
                float startY = dateRowHeight + headerRowHeight + verticalPadding * 2 + scrollOffset.y + rowHeight * i;

                // A segment is kept only when it lies below the header plus half the label height
                // minus lineWidth, above the view bottom, and its slot still has width after
                // clipping. With the header ending at 100, 180 px bands and scrollOffset.y of
                // -100, band 0 at y 0 is skipped and band 1 at y 180 is drawn.
                boolean visibleInScreen = startY > dateRowHeight + headerRowHeight + verticalPadding * 2 + labelTextHeight / 2 - lineWidth && startY < getHeight() && stopOfRow - startX > 0;
                if (!visibleInScreen)
                    continue;

                //Lines
                grid[rowCount * 4 + 0] = startX;
                grid[rowCount * 4 + 1] = startY;
                grid[rowCount * 4 + 2] = startOfRow + dayColumnWidth;
                grid[rowCount * 4 + 3] = startY;

                rowCount++;
            }
            canvas.drawLines(grid, gridPaint);

            startOfRow = startOfRow + dayColumnWidth + dayGap;
        }
    }

    /**
     * One-shot scroll to the slot just before the first slot on dateMillis's day. It remembers the
     * last key from another day and, on reaching the first matching key, scrolls to that
     * remembered slot's left edge; when the very first slot already matches, or no slot matches,
     * it does not scroll. The flag is set first, so it is never retried.
     */
    public final void scrollToInitialTime() {

        if(initialScrollDone)
            return;

        initialScrollDone = true;
        long x = 0;
        for (int i = 0; i < rowRects.size(); i++) {
            long currentDay = rowRects.keyAt(i);

            if (DateTimeUtils.getStartOfDay(currentDay).compareTo(DateTimeUtils.getStartOfDay(getDateMillis())) != 0) {
                x = currentDay;
                continue;
            }

            if (x != 0) {
                scrollToPosition(rowRects.get(x).bounds.left);
            }
            break;
        }
    }

    /**
     * Stretches the nine-patch background over the bounds, truncated to whole pixels, when shadows
     * are on; otherwise fills the bounds with the background colour. The drawable is loaded from
     * resources on every call.
     */
    public final void drawEventBackground(Canvas canvas, EventRect selectedEventRect) {
        NinePatchDrawable drawable = (NinePatchDrawable) getResources().getDrawable(R.drawable.km_detail_section_body_background);
        if (drawable != null && drawEventWithShadow) {
            final RectF bounds = selectedEventRect.bounds;
            drawable.setBounds(new Rect((int) bounds.left, (int) bounds.top, (int) bounds.right, (int) bounds.bottom));
            drawable.draw(canvas);
        } else {
            canvas.drawRect(selectedEventRect.bounds, eventFillPaint);
        }
    }

    /**
     * Draws the event name in bold, fitted to the box: it stops if the box cannot hold one line,
     * then ellipsizes to the width of the number of lines that fit and, while the wrapped layout
     * is still too tall, retries with one line fewer.
     */
    public final void drawEventText(ScheduleViewEvent scheduleViewEvent, EventRect selectedEventRect, Canvas canvas, boolean addMoreIcon, boolean overrideColor, float offsetLeft) {

        TextPaint paint;

        if(addMoreIcon) {
            paint = compactEventTextPaint;
        } else {
            paint = eventTextPaint;
        }

        if(overrideColor) {
            paint = highlightedEventTextPaint;
        }


        final RectF bounds = selectedEventRect.bounds;

        if (bounds == null) return;

        // The usable width loses padding on both sides and the room taken by a favourite icon.
        float width = bounds.right - bounds.left - eventPadding * 2 - offsetLeft;

        if (width < 0)
            return;

        float height = bounds.bottom - bounds.top - eventPadding * 2;

        if (height < 0) return;

        SpannableStringBuilder sb = new SpannableStringBuilder();

        if (scheduleViewEvent.getName() != null) {
            String name = scheduleViewEvent.getName();
            sb.append(name);
            sb.setSpan(new StyleSpan(Typeface.BOLD), 0, sb.length(), 0);
            sb.append(' ');
        }

        float stopY = bounds.bottom - bounds.top;

        //check if height is enough to draw at least one line
        int availableHight = (int)(stopY - eventPadding * 2);
        int availableWidth = (int) (bounds.right - bounds.left - eventPadding * 2 - offsetLeft);
        StaticLayout sl = new StaticLayout(sb, paint, availableWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        // Line height is averaged from a trial layout of the full text at the usable width.
        int lineheight = sl.getHeight()/sl.getLineCount();
        if (availableHight < lineheight) return; //not heigh enough

        // Example: 50 px of usable height and 16 px lines allow 3 lines, so the first attempt
        // ellipsizes to three times the usable width; if word wrapping still needs 4 lines (64
        // px), the next attempt allows 2.
        int maxLines = (availableHight / lineheight);

        do {

            CharSequence ellipsizeString = TextUtils.ellipsize(
                    sb,
                    paint,
                    (availableWidth * maxLines),
                    TextUtils.TruncateAt.END);

            sl = new StaticLayout(ellipsizeString, paint, (int) (bounds.right - bounds.left - eventPadding * 2 - offsetLeft), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

            maxLines--;

        } while (sl.getHeight() > availableHight);

        canvas.save();

        // Moves the origin to the padded top-left, past any favourite icon, so the layout draws
        // from 0,0.
        canvas.translate(bounds.left + eventPadding + offsetLeft, bounds.top + eventPadding);
        sl.draw(canvas);
        canvas.restore();
    }

    /**
     * Fills a bar of the given width from the event's raw left edge over the event's height; with
     * shadows on, the bar ends 5 px higher. A track colour of -1 draws nothing.
     */
    public final void drawEventTrackBar(int trackColor, float trackBarWidth, EventRect selectedEventRect, Canvas canvas) {

        if (trackColor == -1) return;

        float stopY = selectedEventRect.bottom;

        float startX = selectedEventRect.left;
        float startY = selectedEventRect.top;
        float stopX = selectedEventRect.left + trackBarWidth;

        if (drawEventWithShadow) {
            stopY -= 5;
        }

        RectF trackRect = new RectF(startX, startY, stopX, stopY);

        Paint paint = new Paint();
        paint.setColor(trackColor);

        canvas.drawRect(trackRect, paint);
    }

    /**
     * Lays out and draws events when none overlap: each event takes its location's full band
     * height and is placed horizontally by its start and end hours and minutes, as in drawEvents.
     * It works from scheduleViewEvents directly, so it does not read the per-location maps.
     */
    public final void drawEventsInSimpleLayout(Canvas canvas) {

        // Draw events.

        //First create eventrects (This does not fill the fields yet!)

        ArrayList<EventRect> eventRects = new ArrayList<>();

        // The first pass gives every valid event a fresh EventRect, replacing the one from the
        // previous frame before any position is filled.
        for (ScheduleViewEvent scheduleViewEvent : scheduleViewEvents) {
            final Calendar startTime = scheduleViewEvent.getStartTimeCalendar();
            final Calendar endTime = scheduleViewEvent.getEndTimeCalendar();

            // Skip events that do not end after they start.
            if (startTime.compareTo(endTime) >= 0) continue;

            EventRect eventRect = new EventRect(scheduleViewEvent, null);
            scheduleViewEvent.setEventRect(eventRect);
            eventRects.add(eventRect);
        }

        float columnXSize = dayColumnWidth / 60;

        for (EventRect eventRect : eventRects) {
            ScheduleViewEvent scheduleViewEvent = eventRect.event;

            // Events are matched to bands by location uuid; a location whose band starts below the
            // view has no ColumnRect, so its events are not drawn.
            String locationId = scheduleViewEvent.getLocation().getUuid();
            ColumnRect columnRect = columnRects.get(locationId);

            if (columnRect == null) continue;


            eventRect.top = columnRect.rect.top;
            eventRect.bottom = columnRect.rect.bottom;

            Calendar startOfStartTime = DateTimeUtils.getStartOfTime(scheduleViewEvent.getStartTimeCalendar().getTimeInMillis());
            Calendar startOfEndTime = DateTimeUtils.getStartOfTime(scheduleViewEvent.getEndTimeCalendar().getTimeInMillis());

            // The start and end hours both need slots, as in drawEvents.
            RowRect rowRect = rowRects.get(startOfStartTime.getTimeInMillis());
            if (rowRect == null) continue;
            rowRect = rowRects.get(startOfEndTime.getTimeInMillis());

            if (rowRect == null) continue;

            eventRect.left = rowRects.get(startOfStartTime.getTimeInMillis()).bounds.left;
            eventRect.right = rowRects.get(startOfEndTime.getTimeInMillis()).bounds.right;

            int startMinutes = scheduleViewEvent.getStartTimeCalendar().get(Calendar.MINUTE);
            int endMinutes = scheduleViewEvent.getEndTimeCalendar().get(Calendar.MINUTE);

            eventRect.left = rowRects.get(startOfStartTime.getTimeInMillis()).bounds.left + startMinutes * columnXSize;
            eventRect.right = rowRects.get(startOfEndTime.getTimeInMillis()).bounds.right - (60 - endMinutes) * columnXSize;

            //Draw the event
            float trackBar = 0;
            if (scheduleViewEvent.getTrackColor() != -1) {
                trackBar = Math.min(trackBarWidth, (eventRect.right - eventRect.left) / 2);
            }

            eventRect.bounds = new RectF(eventRect.left + trackBar, eventRect.top, eventRect.right, eventRect.bottom);

            drawEventBackground(canvas, eventRect);
            // Here the bar width is the clamped trackBar itself.
            drawEventTrackBar(scheduleViewEvent.getTrackColor(), trackBar, eventRect, canvas);

            float fOffsetLeft = 0;

            if (scheduleViewEvent.isFavorited()) {
                float favoriteIconOffset = drawFavoriteIcon(eventRect, canvas);
                fOffsetLeft = eventPadding / 2.0f + favoriteIconOffset;
            }

            drawEventText(scheduleViewEvent, eventRect, canvas, false, false, fOffsetLeft);

            scheduleViewEvent.setEventRect(eventRect);
        }
    }

    /**
     * Draws the zoom hint, 20 dp square and 10 dp in from the bottom-right corner, tinted with the
     * primary colour.
     */
    public final void drawZoomIcon(Canvas canvas) {

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        Bitmap image = BitmapFactory.decodeResource(getResources(), R.drawable.action_zoom, options);

        float iconSize = Utils.dpToPx(20, context);
        float spacing = Utils.dpToPx(10, context);
        final RectF from = new RectF(
                getWidth() - iconSize - spacing
                , getHeight() - iconSize - spacing
                , getWidth() - spacing
                , getHeight() - spacing
        );

        Paint paint = new Paint();
        paint.setColorFilter(new PorterDuffColorFilter(ColorUtils.getPrimaryColor(), PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(image, null, from, paint);
    }

    /**
     * Steps the scroller into scrollOffset on each animation frame. It returns early once
     * scrolledToNow or initialScrollDone is true, or before initialize() created the scroller. A
     * recorded fling is turned into a snap-back whether or not the scroller has finished;
     * otherwise each computed position is copied into scrollOffset and another frame is requested.
     */
    @Override
    public void computeScroll() {
        super.computeScroll();

        if (scrolledToNow)
            return;

        if (initialScrollDone)
            return;

        if (scroller == null)
            return;

        if (scroller.isFinished()) {
            if (flingDirection != ScrollDirection.NONE) {
                // Snap back
                snapBack();
            }
        } else {
            if (flingDirection != ScrollDirection.NONE) {
                // Snap back
                snapBack();
            } else {
                if (scroller.computeScrollOffset()) {
                    scrollOffset.y = scroller.getCurrY();
                    scrollOffset.x = scroller.getCurrX();
                    ViewCompat.postInvalidateOnAnimation(ScheduleView.this);
                }
            }
        }
    }

    /**
     * Prepares the view for drawing; it must run after the events, locations and times are set and
     * before the first draw with events. It scales the dp and sp fields in place, so those fields
     * must still hold unscaled values, then creates the maps, paints, scroller and gesture
     * detectors and derives rowHeight and the lane counts, which are computed only here.
     */
    public void initialize() {
        setBackgroundColor(context.getResources().getColor(R.color.background_color));

        labelTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                labelTextSize, context.getResources().getDisplayMetrics());

        eventTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                eventTextSize, context.getResources().getDisplayMetrics());

        smallTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                smallTextSize, context.getResources().getDisplayMetrics());

        eventPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                eventPadding, context.getResources().getDisplayMetrics());

        dayGap = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dayGap, context.getResources().getDisplayMetrics());

        horizontalPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                horizontalPadding, context.getResources().getDisplayMetrics());

        verticalPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                verticalPadding, context.getResources().getDisplayMetrics());

        // Prepare the location rects.
        columnRects = new HashMap<>();

        // Prepare the row rects.
        rowRects = new LongSparseArray<>();

        // Prepare events by location
        eventsByLocation = new HashMap<>();
        eventCountByLocation = new HashMap<>();

        //Prepare placeholder columns
        locationCount = locationsList != null ? locationsList.size() : 0;

        // Uses the display height rather than the view's own height; the header fields still hold
        // whatever updateLayout last set, 0 before the first draw.
        int height = this.getContext().getResources().getDisplayMetrics().heightPixels;

        if (locationCount > 2) {
            // Bands share the display height, split at least in half when there are two or fewer
            // locations. Example: 1920 px, a verticalPadding of 30 px and 8 locations give 1860 /
            // 8 = 232 in integer division.
            rowHeight = (int) (height - dateRowHeight - headerRowHeight - verticalPadding * 2) / locationCount;
        } else {
            rowHeight = (int) (height - dateRowHeight - headerRowHeight - verticalPadding * 2) / 2;
        }

        if (rowHeight < minRowHeight) {
            rowHeight = minRowHeight;
        }

        // rowHeight is at least minRowHeight here, so this always yields minRowHeight.
        minZoomRowHeight = rowHeight < minRowHeight ? rowHeight : minRowHeight;

        timeSlotCount = timesList != null ? timesList.size() : timeSlotCount;

        // Keeps the slot count used for sizing no larger than the number of slots: with 4 times
        // and visibleDays 6, slots are sized for 4.
        if (visibleDays > timeSlotCount) {
            visibleDays = timeSlotCount;
        }

        // Lane maps are filled only when some events overlap; otherwise onDraw uses the simple
        // layout, which does not read them.
        if (ScheduleViewUtil.hasOverlappingEvents(scheduleViewEvents)) {
            buildEventsByLocation();
        }

        // Scrolling initialization.
        gestureDetector = new GestureDetectorCompat(context, gestureListener);
        scroller = new OverScroller(context, new FastOutLinearInInterpolator());

        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();

        labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        labelPaint.setTextAlign(Paint.Align.RIGHT);
        labelPaint.setTextSize(labelTextSize);

        if (mainColorInHeaderColumnEnabled) {
            labelPaint.setColor(ColorUtils.getPrimaryForegroundColor());
        } else {
            labelPaint.setColor(context.getResources().getColor(R.color.secondary_foreground_color));
        }

        labelPaint.setTypeface(Typeface.DEFAULT_BOLD);
        Rect rect = new Rect();
        // Sample text used only to measure the label height.
        labelPaint.getTextBounds("Location", 0, "Location".length(), rect);
        labelTextHeight = rect.height();
        measureLabelWidth();

        timePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        timePaint.setColor(ColorUtils.getMatchingForegroundColorForBackgroundColor(ColorUtils.getPrimaryColor()));
        timePaint.setTextAlign(Paint.Align.CENTER);
        timePaint.setTextSize(labelTextSize);
        // Height is measured before the bold typeface is applied.
        String exampleTimeText = "00:00 PM";
        timePaint.getTextBounds(exampleTimeText, 0, exampleTimeText.length(), rect);
        timeTextHeight = rect.height();
        timePaint.setTypeface(Typeface.DEFAULT_BOLD);

        headerCornerPaint = new Paint();
        headerCornerPaint.setColor(ColorUtils.getPrimaryColor());
        // Alpha is taken from ScheduleViewUtil.defaultEventWidth.
        headerCornerPaint.setAlpha(ScheduleViewUtil.defaultEventWidth);

        dayHeaderPaint = new Paint();
        dayHeaderPaint.setColor(ColorUtils.getPrimaryColor());
        dayHeaderPaint.setAlpha(ScheduleViewUtil.defaultEventWidth);

        gridPaint = new Paint();
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(lineWidth);
        gridPaint.setColor(getResources().getColor(R.color.secondary_foreground_color));

        nowLinePaint = new Paint();
        nowLinePaint.setStyle(Paint.Style.STROKE);
        nowLinePaint.setStrokeWidth(3);
        nowLinePaint.setColor(context.getResources().getColor(R.color.green_color));

        hourLinePaint = new Paint();
        hourLinePaint.setStyle(Paint.Style.STROKE);
        hourLinePaint.setStrokeWidth(hourLineStrokeWidth);
        hourLinePaint.setColor(context.getResources().getColor(R.color.secondary_foreground_color));

        dayDividerPaint = new Paint();
        dayDividerPaint.setStyle(Paint.Style.STROKE);
        dayDividerPaint.setStrokeWidth(dayLineWidth);
        dayDividerPaint.setColor(ColorUtils.getPrimaryColor());

        columnDividerPaint = new Paint();
        columnDividerPaint.setStyle(Paint.Style.STROKE);
        columnDividerPaint.setStrokeWidth(2);
        columnDividerPaint.setColor(context.getResources().getColor(R.color.secondary_foreground_color));

        eventFillPaint = new Paint();
        eventFillPaint.setColor(getResources().getColor(R.color.background_color));

        columnBackgroundPaint = new Paint();
        if (mainColorInHeaderColumnEnabled) {
            columnBackgroundPaint.setColor(ColorUtils.getPrimaryColor());
            columnBackgroundPaint.setAlpha(ScheduleViewUtil.defaultEventWidth);
        } else {
            columnBackgroundPaint.setColor(context.getResources().getColor(R.color.background_color));
        }

        eventTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        eventTextPaint.setStyle(Paint.Style.FILL);
        eventTextPaint.setColor(context.getResources().getColor(R.color.secondary_foreground_color));
        eventTextPaint.setTextSize(eventTextSize);

        compactEventTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        compactEventTextPaint.setStyle(Paint.Style.FILL);
        compactEventTextPaint.setColor(context.getResources().getColor(R.color.secondary_foreground_color));
        compactEventTextPaint.setTextSize(smallTextSize);

        highlightedEventTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        highlightedEventTextPaint.setStyle(Paint.Style.FILL);
        highlightedEventTextPaint.setColor(ColorUtils.getPrimaryColor());
        highlightedEventTextPaint.setTextSize(smallTextSize);

        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.OnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The scale factor is applied to the committed rowHeight; rowHeight itself changes
                // only when updateLayout applies the pending value on the next draw.
                pendingRowHeight = Math.round((float) rowHeight * detector.getScaleFactor());
                invalidate();
                showZoomIcon = false;
                return true;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                scaling = true;
                showZoomIcon = false;
                // Starts returning the horizontal offset to 0 as a pinch begins.
                snapBack();

                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                scaling = false;
                showZoomIcon = true;
            }
        });

        invalidate();
    }

    /**
     * Each frame recomputes sizes and clamps offsets, rebuilds slot and band rectangles from
     * scrollOffset, then draws in layers: separators, events, header rows, labels, the header
     * corner, grid lines, and finally the now line and zoom icon. The one-shot initial scroll and
     * scroll-to-now run from inside drawing and show on later frames.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if(scheduleViewEvents == null) return;

        updateLayout();
        buildRowRects();
        buildColumnRects();

        if(displayAllDays) {
            if(drawHourSeparatorEnabled)
                drawHourSeparators(canvas);

            drawDaySeparators(canvas);
        }

        // Overlap is re-tested every frame to pick the lane layout or the one-band-per-event
        // layout.
        if (ScheduleViewUtil.hasOverlappingEvents(scheduleViewEvents)) {
            drawEvents(canvas);
        } else {
            drawEventsInSimpleLayout(canvas);
        }

        if (displayDateInSeparateRow) {
            drawDateHeaders(canvas);
        }

        drawRowLabels(canvas);
        drawColumnLabels(canvas);
        drawHeaderCorner(canvas);
        drawHorizontalGrid(canvas, revertScrollEnabled);
        scrollToInitialTime();
        drawNowLine(canvas);

        if (showZoomIcon && !scaling) {
            drawZoomIcon(canvas);
        }
    }

    /**
     * Feeds every event to both detectors and returns the gesture detector's result; onDown
     * returns true, so the view keeps receiving the rest of each gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (event == null) return false;

        boolean val = false;
        if (scaleDetector != null) {
            scaleDetector.onTouchEvent(event);
        }
        if (gestureDetector != null) {
            val = gestureDetector.onTouchEvent(event);
        }

        //*** Trigger snapback end of single scroll swipe ends

        // Check after call of gestureDetector, so flingDirection and scrollDirection are
        // already appropriately set /

        if (event.getAction() == MotionEvent.ACTION_UP && !scaling) {
            // A horizontal drag lifted without a fling starts a snap-back, while a vertical drag
            // keeps its offset; either way the scroll direction is cleared for the next gesture.
            if (flingDirection == ScrollDirection.NONE) {
                if (scrollDirection == ScrollDirection.RIGHT || scrollDirection == ScrollDirection.LEFT) {
                    snapBack();
                }
                scrollDirection = ScrollDirection.NONE;
            }
        }

        return val;
    }

    /**
     * Takes effect on the next draw; scrollToInitialTime reads it only on its single run.
     */
    public void setDateMillis(long dateMillis) {
        this.dateMillis = dateMillis;
    }

    public void setDisplayAllDays(boolean displayAllDays) {
        this.displayAllDays = displayAllDays;
    }

    public void setDisplayDateInSeparateRow(boolean displayDateInSeparateRow) {
        this.displayDateInSeparateRow = displayDateInSeparateRow;
    }

    public void setDrawEventWithShadow(boolean drawEventWithShadow) {
        this.drawEventWithShadow = drawEventWithShadow;
    }

    public void setDrawHourSeparatorEnabled(boolean drawHourSeparatorEnabled) {
        this.drawHourSeparatorEnabled = drawHourSeparatorEnabled;
    }

    public void setHeaderRowTextMiddle(boolean headerRowTextMiddle) {
        this.headerRowTextMiddle = headerRowTextMiddle;
    }

    /**
     * locationCount and the label width follow this list only when initialize() runs; drawing
     * reads the list directly.
     */
    public void setLocationsList(List<Location> locationsList) {
        this.locationsList = locationsList;
    }

    public void setMainColorInHeaderColumnEnabled(boolean mainColorInHeaderColumnEnabled) {
        this.mainColorInHeaderColumnEnabled = mainColorInHeaderColumnEnabled;
    }

    public void setMergeOverlappingEvents(boolean mergeOverlappingEvents) {
        this.mergeOverlappingEvents = mergeOverlappingEvents;
    }

    public void setOnEventClickListener(ScheduleViewEventClickListener eventClickListener) {
        mScheduleViewEventClickListener = eventClickListener;
    }

    /**
     * Read on every draw and scroll, so switching it also flips how the current scrollOffset.x is
     * interpreted.
     */
    public void setRevertScrollEnabled(boolean revertScrollEnabled) {
        this.revertScrollEnabled = revertScrollEnabled;
    }

    /**
     * Drawing reads this list directly, but the per-location lane counts come from initialize().
     */
    public void setScheduleViewEvents(List<ScheduleViewEvent> scheduleViewEvents) {
        this.scheduleViewEvents = scheduleViewEvents;
    }

    /**
     * Has effect only until the first scroll-to-now attempt, which sets scrolledToNow.
     */
    public void setScrollingToNow(boolean enabled) {
        this.scrollToNowEnabled = enabled;
    }

    public void setShowFavoriteRight(boolean showRight) {
        this.showFavoriteRight = showRight;
    }

    public void setShowNowLine(boolean showNowLine) {
        this.showNowLine = showNowLine;
    }

    /**
     * timeSlotCount follows this list only in initialize(); buildRowRects reads the list on every
     * draw.
     */
    public void setTimesList(List<Long> timesList) {
        this.timesList = timesList;
    }


    /**
     * Turns drags into scrollOffset changes, confirmed taps into listener calls and flings into
     * scroller animations.
     */
    public final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onDown(MotionEvent arg0) {
            // Any touch starts a snap-back of the horizontal offset.
            snapBack();
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            // A pinch owns the gesture; returning true still consumes the scroll.
            if (scaling) return true;

            // Check scroll direction, and fix it to that direction
            switch (scrollDirection) {
                // The first move picks horizontal or vertical by its larger component; distanceX
                // is positive when the finger moves left, which gives LEFT.
                case NONE:
                    if (Math.abs(distanceX) > Math.abs(distanceY)) {
                        if (distanceX > 0f) {
                            scrollDirection = ScrollDirection.LEFT;
                        } else {
                            scrollDirection = ScrollDirection.RIGHT;
                        }
                    } else {
                        scrollDirection = ScrollDirection.VERTICAL;
                    }

                    break;
                case LEFT:
                    // A horizontal reversal larger than touchSlop flips between LEFT and RIGHT;
                    // VERTICAL stays locked until reset.
                    if (Math.abs(distanceX) > Math.abs(distanceY) && distanceX < -touchSlop) {
                        scrollDirection = ScrollDirection.RIGHT;
                    }
                    break;
                case RIGHT:
                    if (Math.abs(distanceX) > Math.abs(distanceY) && distanceX > touchSlop) {
                        scrollDirection = ScrollDirection.LEFT;
                    }
                    break;
            }

            switch (scrollDirection) {
                case LEFT:
                case RIGHT:
                    // With flingScale 5, a 4 px horizontal step changes scrollOffset.x by 20 px.
                    scrollOffset.x -= distanceX * flingScale;
                    ViewCompat.postInvalidateOnAnimation(ScheduleView.this);
                    break;
                case VERTICAL:
                    scrollOffset.y -= distanceY;
                    ViewCompat.postInvalidateOnAnimation(ScheduleView.this);
                    break;
            }
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Without a listener the tap is not consumed.
            if(mScheduleViewEventClickListener == null) return false;

            if(scheduleViewEvents == null) return false;

            final ArrayList<ScheduleViewEvent> scheduleViewEventList = new ArrayList<>();

            for (ScheduleViewEvent event : scheduleViewEvents) {
                if(event == null) continue;

                EventRect eventRect = event.getEventRect();
                if (eventRect == null) continue;
                if(eventRect.bounds == null) continue;

                // Strict comparisons mean a tap exactly on an edge misses. Merged events share one
                // box, so a tap can report several events, and the listener is called even when
                // the list is empty.
                if (e.getX() > eventRect.bounds.left && e.getX() < eventRect.bounds.right && e.getY() > eventRect.bounds.top && e.getY() < eventRect.bounds.bottom) {
                    scheduleViewEventList.add(eventRect.event);
                }
            }

            mScheduleViewEventClickListener.onScheduleViewEventClick(scheduleViewEventList);


            return super.onSingleTapConfirmed(e);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (scaling) return true;

            // Attempted fling. Set flingDirection same as scrollDirection, such that no swipe
            // events are triggered.
            switch (flingDirection) {
                case LEFT:

                    break;
                case RIGHT:

                    break;
                case VERTICAL:

                    break;
            }

            // Cancels any running animation before the new fling.
            scroller.forceFinished(true);

            flingDirection = scrollDirection;
            // A fling with no locked direction starts no animation but still records NONE.
            switch (flingDirection) {
                case LEFT:
                case RIGHT:
                    // Vertical limits run from minus the content's overflow past the view up to 0.
                    // Example: 10 bands of 200 px, 100 px of headers and padding and a 1000 px
                    // view give a minimum of -1100, before half the label height is added.
                    scroller.fling((int) scrollOffset.x, (int) scrollOffset.y, (int) (velocityX * flingScale), 0,
                            Integer.MIN_VALUE, Integer.MAX_VALUE, (int) -(rowHeight * locationCount + dateRowHeight + headerRowHeight + verticalPadding * 2 + labelTextHeight / 2 - getHeight()), 0);
                    break;
                case VERTICAL:
                    scroller.fling((int) scrollOffset.x, (int) scrollOffset.y, 0, (int) velocityY,
                            Integer.MIN_VALUE, Integer.MAX_VALUE, (int) -(rowHeight * locationCount + dateRowHeight + headerRowHeight + verticalPadding * 2 + labelTextHeight / 2 - getHeight()), 0);
                    break;
            }

            ViewCompat.postInvalidateOnAnimation(ScheduleView.this);
            return true;
        }
    };

    /**
     * Groups events by location uuid, ignoring case, and records for each location how many lanes
     * its overlapping events need. The count is one more than the largest number of later events,
     * in list order, that overlap a single event: if the first event overlaps the next two, three
     * lanes are recorded. Events whose location is not in locationsList are left out.
     */
    public final void buildEventsByLocation() {
        eventsByLocation.clear();
        eventCountByLocation.clear();

        for (int i = 0; i < locationsList.size(); i++) {
            String locationId = locationsList.get(i).getUuid();
            eventsByLocation.put(locationId, new ArrayList<ScheduleViewEvent>());
            // Every location starts with one lane, even without events.
            eventCountByLocation.put(locationId, 1);

            for (ScheduleViewEvent scheduleViewEvent : scheduleViewEvents) {
                String scheduleViewEventLocationId = scheduleViewEvent.getLocation().getUuid();
                if (scheduleViewEventLocationId.equalsIgnoreCase(locationId)) {

                    if (eventsByLocation != null && eventsByLocation.get(locationId) != null) {
                        eventsByLocation.get(locationId).add(scheduleViewEvent);
                    }
                }
            }

            List<ScheduleViewEvent> scheduleViewEvents = eventsByLocation.get(locationId);

            if (scheduleViewEvents == null) return;

            int maxOverlap = 0;
            int overlapCount = 0;

            for (int j = 0; j < scheduleViewEvents.size(); j++) {
                // Takes the previous event's count; the final event's count needs no check because
                // no events follow it.
                maxOverlap = Math.max(maxOverlap, overlapCount);

                overlapCount = 0;
                for (int k = j; k < scheduleViewEvents.size(); k++) {
                    if (j != k && ScheduleViewUtil.overlaps(scheduleViewEvents.get(j), scheduleViewEvents.get(k))) {
                        overlapCount++;
                    }
                }
            }

            maxOverlap += 1;

            eventCountByLocation.put(locationId, maxOverlap);
        }
    }

    /**
     * Measure the Labels to get the maximum width, and set the offset
     */
    public final void measureLabelWidth() {
        // Keeps the widest of all interpreted location labels and the date text at labelPaint's
        // size; rowRects is still empty when initialize() calls this, so the date text then comes
        // from dateMillis.
        labelTextWidth = 0;

        for (int i = 0; i < locationCount; i++) {
            // Measure location label and get max width.
            String time = getDateTimeInterpreter().interpretLocation(locationsList.get(i).getLabel());
            // A null label aborts with an exception, stopping initialize().
            if (time == null)
                throw new IllegalStateException("A DateTimeInterpreter must not return null time");

            labelTextWidth = Math.max(labelTextWidth, labelPaint.measureText(time));
        }

        labelTextWidth = Math.max(labelTextWidth, labelPaint.measureText(getDateText()));
    }

    /**
     * Scrolls horizontally to the given position
     *
     * @param newOffsetX the new horizontal offset
     */
    public final void scrollToPosition(float newOffsetX) {
        // Sets the offset immediately, negated when revertScrollEnabled and truncated to whole
        // pixels, then starts a scroller animation from there after cancelling any running one.
        scroller.forceFinished(true);
        scrollOffset.x = (int) (revertScrollEnabled ? -newOffsetX : newOffsetX);
        scroller.startScroll((int) scrollOffset.x, (int) scrollOffset.y, revertScrollEnabled ? (int) scrollOffset.x : (int) (-scrollOffset.x), 0, scrollDuration);

        ViewCompat.postInvalidateOnAnimation(this);

        // Reset scroll and fling direction.
        scrollDirection = ScrollDirection.NONE;
        flingDirection = ScrollDirection.NONE;
    }

    public final boolean isHeaderRowTextMiddle() {
        return this.headerRowTextMiddle;
    }

    public final boolean isScrollToNowEnabled() {
        return this.scrollToNowEnabled;
    }

    public final boolean isShowNowLine() {
        return this.showNowLine;
    }

    /**
     * Scrolls the viewport horizontally back to its origin.
     */
    public final void snapBack() {
        // Animates x from its current value to 0 while keeping y, after cancelling any running
        // animation; does nothing before initialize().
        if (scroller == null) return;

        scroller.forceFinished(true);
        // Scroll horizontally back to the origin.
        scroller.startScroll((int) scrollOffset.x, (int) scrollOffset.y, -(int)scrollOffset.x, 0, scrollDuration);
        ViewCompat.postInvalidateOnAnimation(this);


        flingDirection = scrollDirection = ScrollDirection.NONE;
    }

    public final void updateLayout() {

        // Slot width comes from the view width: (width - labelColumnWidth - dayGap * (visibleDays
        // - 1)) / visibleDays. Example: 1080 px, a 200 px label column, 9 px gaps and 6 visible
        // slots give (880 - 45) / 6, about 139 px.
        labelColumnWidth = labelTextWidth + horizontalPadding * 2;
        dayColumnWidth = (getWidth() - labelColumnWidth) - (dayGap * (visibleDays - 1));
        dayColumnWidth /= visibleDays;

        // Hour separators are stroked as wide as a slot.
        hourLineStrokeWidth = (int) dayColumnWidth;
        hourLinePaint.setStrokeWidth(hourLineStrokeWidth);

        // The date row uses horizontalPadding for its vertical padding.
        dateRowHeight = displayDateInSeparateRow ? timeTextHeight + horizontalPadding * 2 : 0;
        headerRowHeight = timeTextHeight;

        // Applies a pinch: clamps the request to minZoomRowHeight through 600 px, then scales
        // scrollOffset.y by the same ratio so the same band stays in view. Example: rowHeight 200
        // going to 300 with an offset of -400 gives a new offset of -600.
        if (pendingRowHeight > 0) {
            if (pendingRowHeight < minZoomRowHeight)
                pendingRowHeight = minZoomRowHeight;
            else if (pendingRowHeight > 600)
                pendingRowHeight = 600;
            float dayVisibilityRatio = scrollOffset.y / (float) rowHeight;
            scrollOffset.y = pendingRowHeight * dayVisibilityRatio;
            rowHeight = pendingRowHeight;
            pendingRowHeight = -1;
        }

        //Bottom boundary, scrolling available
        if (scrollOffset.y < (getHeight() - (rowHeight * locationCount) - dateRowHeight - headerRowHeight - verticalPadding * 2 - labelTextHeight / 2)) {
            // Lowest offset is the view height minus all bands, headers, padding and half the
            // label height; the top clamp runs after this one, so content shorter than the view
            // ends at offset 0.
            scrollOffset.y = getHeight() - rowHeight * locationCount - dateRowHeight - headerRowHeight - verticalPadding * 2 - labelTextHeight / 2;
        }

        //Top boundary, scrolling available
        if (scrollOffset.y > 0) {
            scrollOffset.y = 0;
        }

        // Without reversal x runs from 0 to the width of the slots beyond the visible ones plus
        // one gap per slot; with reversal it runs from minus that amount up to labelColumnWidth
        // minus one gap per slot. Example: 139 px slots, 9 px gaps, 24 slots and 6 visible give a
        // non-reversed maximum of 2502 + 216 = 2718.
        if (!revertScrollEnabled) {
            //Left boundary, scrolling available
            if (scrollOffset.x < 0) {
                scrollOffset.x = 0;
            }

            //Right boundary, scrolling available
            if (scrollOffset.x > (dayColumnWidth * (timeSlotCount - visibleDays)) + dayGap * timeSlotCount) {
                scrollOffset.x = (dayColumnWidth * (timeSlotCount - visibleDays)) + dayGap * timeSlotCount;
            }
        } else {
            //Left boundary, scrolling available
            if (scrollOffset.x > labelColumnWidth - dayGap * timeSlotCount) {
                scrollOffset.x = labelColumnWidth - dayGap * timeSlotCount;
            }

            //Right boundary, scrolling available
            if (scrollOffset.x < -(dayColumnWidth * (timeSlotCount - visibleDays)) - dayGap * timeSlotCount) {
                scrollOffset.x = -(dayColumnWidth * (timeSlotCount - visibleDays)) - dayGap * timeSlotCount;
            }
        }
    }

    /**
     * Builds columnRects for the locations that start above the bottom of the view, and lays
     * them out ready for drawing
     */
    public final void buildColumnRects() {

        String locationId;
        float x;
        float y;

        // Cleared every frame so only bands for the current scroll remain.
        columnRects.clear();

        for (int index = 0; index < locationsList.size(); index++) {
            String location = locationsList.get(index).getLabel();
            locationId = locationsList.get(index).getUuid();
            x = 0; //Current X position of column
            // Band top: the vertical offset plus one rowHeight per earlier location, below the
            // header rows.
            y = scrollOffset.y + (rowHeight * index) + dateRowHeight + headerRowHeight + verticalPadding * 2;

            String stringLocation = getDateTimeInterpreter().interpretLocation(location);

            // A null label stops the build, leaving later locations without bands this frame.
            if (stringLocation == null)
                return;

            // Bands above the view top are kept; only those starting at or below the view bottom
            // are dropped.
            if (y < getHeight()) {
                float offsetY = (headerRowHeight + labelTextHeight + verticalPadding * 2) / 2;
                // The label is anchored at the right end of the label text area, because
                // labelPaint is right-aligned, and lowered by half the header-plus-label height.
                PointF labelPoint = new PointF(x + labelTextWidth + horizontalPadding, y + labelTextHeight + offsetY);
                ColumnLabel label = new ColumnLabel(locationId, stringLocation, labelPoint);

                // Inset by lineWidth at top and bottom; drawEvents uses this inset rectangle as
                // the event band.
                RectF rect = new RectF(x, y + lineWidth, labelColumnWidth, y + rowHeight - lineWidth);

                ColumnRect colRect = new ColumnRect(label, rect);
                columnRects.put(locationId, colRect);
            }
        }
    }

    /**
     * Builds rowRects for all time slots, and lays them out ready for drawing
     */
    public final void buildRowRects() {
        long startOfDay;
        String stringTime;
        // Slot positions move in whole slot steps: the offset is divided by the slot pitch and
        // rounded up. Example: a pitch of 100 and scrollOffset.x of -250 with reversal give index
        // -2, so the first slot starts 200 px left of the label column edge.
        int startIndex = (int) (revertScrollEnabled ? Math.ceil(scrollOffset.x / (dayColumnWidth + dayGap)) : -Math.ceil(scrollOffset.x / (dayColumnWidth + dayGap)));

        float x = labelColumnWidth + (dayColumnWidth + dayGap) * startIndex; //Current X position of row. Reserve column for labels

        // Every time gets a slot, even off screen, so events can find their start and end slots
        // wherever the view is scrolled.
        rowRects.clear();

        for (long time : timesList) {

            if (displayAllDays) {
                startOfDay = getDateTimeInterpreter().interpretTime(time).getTimeInMillis();
            } else {
                startOfDay = getDateTimeInterpreter().interpretTime((int) time, getDateMillis()).getTimeInMillis();
            }

            // Keys go through DateTimeUtils.getStartOfTime, the same call drawEvents applies to
            // event times, so both sides look up identical keys.
            Calendar startTime = DateTimeUtils.getStartOfTime(startOfDay);
            startOfDay = startTime.getTimeInMillis();

            stringTime = DateTimeUtils.getFormattedTime(context, startOfDay);
            // In 12-hour format the labels shift 40 px further right.
            int rightShift = DateTimeUtils.is12HoursFormat(context) ? 40 : 0;   //Right shift drawing to fit inside row
            float offsetX = x + horizontalPadding + dayGap * 2 + rightShift; //Shift row label to the right of the row start
            // timePaint is centre-aligned, so this centres the label over the slot.
            if (isHeaderRowTextMiddle()) {
                offsetX = x + dayColumnWidth / 2;
            }
            PointF labelPoint = new PointF(offsetX, dateRowHeight + timeTextHeight + verticalPadding); //Draw on second row in header
            RowLabel label = new RowLabel(startOfDay, stringTime, labelPoint);

            float y = dateRowHeight;
            // The rectangle is dayGap narrower than the slot step, leaving the gap between slots.
            RectF rect = new RectF(x, y, x + dayColumnWidth - dayGap, y + headerRowHeight + verticalPadding * 2);

            RowRect rowRect = new RowRect(label, rect);
            // append keeps keys sorted; a repeated hour replaces the earlier slot while x still
            // advances, leaving its space empty.
            rowRects.append(startOfDay, rowRect);


            x = x + dayColumnWidth + dayGap;
        }
    }
}
