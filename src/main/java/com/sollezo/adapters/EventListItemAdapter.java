/*
 * Binds events into list cells: each cell gets its Event as tag, then text for title, date range
 * and location, a past label when upcoming and past events share one grid, and a look matching the
 * content status. getView ends by calling updateViewAppearanceAccordingToEventContentStatus, which
 * reads the event back from the tag, so that method can also refresh an already shown cell without
 * knowing its position. The list passed to the ArrayAdapter superclass is also kept in a field and
 * returned by getEvents.
 */
package com.sollezo.adapters;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.EventsManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Cells of the events list: title, dates, location and the state of the event's content. Each cell
 * carries its Event as tag, so a status broadcast can find and update it.
 */
public class EventListItemAdapter extends ArrayAdapter<Event> {

    public Activity activity;
    public int layout;
    public ArrayList<Event> events;
    public boolean tabsEnabled;
    public boolean searchActive;

    public EventListItemAdapter(Activity activity, int layout, ArrayList<Event> events, boolean tabsEnabled, boolean searchActive) {
        super(activity, layout, events);
        this.activity = activity;
        this.layout = layout;
        this.events = events;
        this.tabsEnabled = tabsEnabled;
        this.searchActive = searchActive;
    }

    public List<Event> getEvents() {
        return events;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell still shows the previous event, so every text, visibility and alpha
        // below is set on each call. The tag is set before the status update because that method
        // finds the event only through the tag.
        View view = convertView != null ? convertView : View.inflate(activity, layout, null);
        Event event = getItem(position);
        view.setTag(event);

        ((TextView) view.findViewById(R.id.event_title)).setText(event.getEventTitle());

        String dates = event.getStartDate();
        // With start A and end B the cell shows "A - B"; with an empty end, or an end equal to A,
        // it shows only A.
        if (!TextUtils.isEmpty(event.getEndDate()) && !event.getEndDate().equals(dates)) {
            dates = dates + " - " + event.getEndDate();
        }
        ((TextView) view.findViewById(R.id.event_dates)).setText(dates);

        TextView location = view.findViewById(R.id.event_location);
        location.setText(event.getEventLocation());
        location.setVisibility(TextUtils.isEmpty(event.getEventLocation()) ? View.GONE : View.VISIBLE);

        // Without tabs, or in search results, upcoming and past events share one grid, so past
        // ones are labelled.
        TextView pastLabel = view.findViewById(R.id.event_past_label);
        // With tabs enabled and no search active, mixed is false and the label stays hidden even
        // for a past event.
        boolean mixed = !tabsEnabled || searchActive;
        // Membership uses List.contains, so it depends on how Event defines equals.
        boolean past = EventsManager.getInstance().getPastEvents().contains(event);
        pastLabel.setText(LocalizationManager.getString("past_events"));
        pastLabel.setVisibility(mixed && past ? View.VISIBLE : View.GONE);

        updateViewAppearanceAccordingToEventContentStatus(view);
        return view;
    }

    /**
     * Shows a progress bar while the event's content downloads or extracts, a hint while it is not
     * on the device, and nothing once it is.
     */
    public void updateViewAppearanceAccordingToEventContentStatus(View view) {
        Event event = (Event) view.getTag();
        // A view that getView never tagged has no event to show, so it is left as it is.
        if (event == null) {
            return;
        }
        TextView status = view.findViewById(R.id.event_status);
        ProgressBar progress = view.findViewById(R.id.event_progress);
        Event.EventContentStatus contentStatus = event.getContentStatus();

        // Both busy states show the progress bar and dim the cell to 0.6 alpha.
        if (contentStatus == Event.EventContentStatus.Downloading || contentStatus == Event.EventContentStatus.Extracting) {
            progress.setVisibility(View.VISIBLE);
            status.setVisibility(View.VISIBLE);
            status.setText(LocalizationManager.getString(contentStatus == Event.EventContentStatus.Downloading
                    ? "event_status_downloading" : "event_status_extracting"));
            view.setAlpha(0.6f);
        } else if (contentStatus == Event.EventContentStatus.ContentOnDevice) {
            progress.setVisibility(View.GONE);
            status.setVisibility(View.GONE);
            // Alpha is reset to 1 here and below because the view may be a recycled cell that was
            // dimmed.
            view.setAlpha(1f);
        } else {
            progress.setVisibility(View.GONE);
            status.setVisibility(View.VISIBLE);
            status.setText(LocalizationManager.getString("event_status_not_downloaded"));
            view.setAlpha(1f);
        }
    }
}
