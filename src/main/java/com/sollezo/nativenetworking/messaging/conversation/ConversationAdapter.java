/*
 * Turns a message cursor into list rows: it builds a NetworkingMessage from the row at each
 * position and styles the row by direction. Incoming rows take the remote attendee's name and the
 * fixed conversation colours; outgoing rows take the logged attendee's name and the secondary
 * theme colours. Neither setCursor nor clear notifies the list, so the caller must call
 * notifyDataSetChanged after either.
 */
package com.sollezo.nativenetworking.messaging.conversation;

import android.app.Activity;
import android.database.Cursor;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.nativenetworking.database.Attendee;
import com.sollezo.nativenetworking.messaging.NetworkingMessage;
import com.sollezo.utils.ColorUtils;

/**
 * Rows of a conversation: the remote attendee's messages on the left, the logged attendee's on
 * the right in the secondary color; a message not yet sent is shown faded with "sending".
 */
public class ConversationAdapter extends BaseAdapter {

    private final Activity activity;
    private final Attendee loggedAttendee;
    private final Attendee remoteAttendee;
    private Cursor cursor;

    public ConversationAdapter(Activity activity, Attendee loggedAttendee, Attendee remoteAttendee) {
        this.activity = activity;
        this.loggedAttendee = loggedAttendee;
        this.remoteAttendee = remoteAttendee;
    }

    /**
     * Shows the rows of the cursor; the loader that delivered it keeps ownership.
     */
    public void setCursor(Cursor cursor) {
        this.cursor = cursor;
    }

    /**
     * Drops the rows.
     */
    public void clear() {
        cursor = null;
    }

    @Override
    public int getCount() {
        // A closed cursor counts as empty, so a cursor closed elsewhere while still held here
        // yields no rows instead of an exception.
        return cursor == null || cursor.isClosed() ? 0 : cursor.getCount();
    }

    @Override
    public NetworkingMessage getItem(int position) {
        // This moves the shared cursor and does not check the result. The position must be below
        // getCount, and the method must not be called while no cursor is set.
        cursor.moveToPosition(position);
        return new NetworkingMessage(cursor);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the row id, so ids are not stable across reloads.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // When a row view is reused, every property set below is set on both branches of each
        // choice, so no styling leaks from the row it showed before.
        View view = convertView != null ? convertView
                : activity.getLayoutInflater().inflate(R.layout.conversation_message_item, parent, false);
        NetworkingMessage message = getItem(position);

        LinearLayout container = view.findViewById(R.id.message_container);
        TextView senderText = view.findViewById(R.id.txtMessageSender);
        TextView messageText = view.findViewById(R.id.txtMessageText);
        TextView dateText = view.findViewById(R.id.txtMessageDate);

        // Either attendee may be null, in which case the sender line is left empty.
        Attendee sender = message.isIncoming() ? remoteAttendee : loggedAttendee;
        senderText.setText(sender != null ? sender.getAttendeeFullName() : "");
        messageText.setText(message.getText());

        String date = DateUtils.formatDateTime(activity, message.getDate(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
        // Incoming messages always show their date. Outgoing ones show the localized
        // "message_sending" text until sent becomes true.
        dateText.setText(message.isIncoming() || message.isSent() ? date : LocalizationManager.getString("message_sending"));

        ((LinearLayout) view).setGravity(message.isIncoming() ? Gravity.START : Gravity.END);
        container.setBackgroundColor(message.isIncoming()
                ? activity.getResources().getColor(R.color.conversation_send_message_background_color)
                : ColorUtils.getSecondaryColor());
        int textColor = message.isIncoming()
                ? activity.getResources().getColor(R.color.conversation_send_message_foreground_color)
                : ColorUtils.getSecondaryForegroundColor();
        messageText.setTextColor(textColor);
        senderText.setTextColor(textColor);
        dateText.setTextColor(textColor);
        // Only outgoing messages not yet sent are faded, to 60 percent opacity.
        container.setAlpha(message.isIncoming() || message.isSent() ? 1f : 0.6f);
        return view;
    }
}
