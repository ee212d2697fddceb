/*
 * loadMessages queries the user database for messages that are not deleted, and MessageManager
 * turns the cursor into items. Those items refill the list that InboxAdapter draws. A content
 * observer is registered on resume and removed on pause; it reloads the list whenever the
 * conversations URI reports a change, so deletions and read marks show up without an explicit
 * reload. The edit flag and the selected uuids are shared by the menu, the tap handler and the
 * adapter. Switching mode always clears the selection and rebuilds the menu.
 */
package com.sollezo.inbox;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.inbox.message.Message;
import com.sollezo.inbox.message.MessageManager;
import com.sollezo.interfaces.Inboxable;
import com.sollezo.main.BaseFragment;
import com.sollezo.main.FragmentLauncher;
import com.sollezo.meglinks.Meglink;
import com.sollezo.meglinks.MeglinkUtils;
import com.sollezo.nativenetworking.database.MessageQueries;
import com.sollezo.nativenetworking.messaging.NetworkingMessage;
import com.sollezo.nativenetworking.messaging.conversation.ConversationFragment;
import com.sollezo.user_database.UserDatabaseHelper;
import com.sollezo.utils.ColorUtils;
import com.sollezo.utils.FragmentUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The inbox: stored messages of the type its meglink names (all types for the plain inbox),
 * newest first, unread ones in bold. A tap opens the message; in edit mode taps select messages,
 * which the delete action removes. The list reloads whenever the messages change.
 */
public class InboxFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    /**
     * Menu item ids: Edit appears outside edit mode, Delete and Done inside it.
     */
    private static final int MENU_EDIT = 1;
    private static final int MENU_DELETE = 2;
    private static final int MENU_DONE = 3;

    /**
     * The adapter is backed by this same list instance, so it is cleared and refilled in place and
     * never replaced.
     */
    private final List<Inboxable> items = new ArrayList<>();
    /**
     * The selection is keyed by uuid rather than by position, so it stays valid when a reload
     * shifts rows.
     */
    private final Set<String> selectedUuids = new HashSet<>();
    private InboxAdapter adapter;
    private TextView emptyView;
    private boolean inEditMode = false;

    /**
     * The handler runs on the main looper, so onChange, and loadMessages with it, run on the UI
     * thread.
     */
    private final ContentObserver messagesObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            loadMessages();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // A title given by the caller is kept; only a missing title gets the localized default.
        if (TextUtils.isEmpty(getTitle())) {
            setTitle(LocalizationManager.getString("inbox"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.inbox_fragment, container, false);
        ListView listView = view.findViewById(R.id.inbox_list);
        emptyView = view.findViewById(R.id.inbox_empty);
        emptyView.setText(LocalizationManager.getString("inbox_empty"));
        adapter = new InboxAdapter(getActivity());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        configureDrawerIndicatorVisibility(false);
        // The observer is registered only while the screen is resumed. Changes made while it was
        // paused are picked up by the loadMessages call that follows.
        getActivity().getContentResolver().registerContentObserver(
                UserDatabaseHelper.getInstance(getActivity()).getNotificationUri("allConversations"), false, messagesObserver);
        loadMessages();
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().getContentResolver().unregisterContentObserver(messagesObserver);
    }

    public boolean isInEditMode() {
        return inEditMode;
    }

    /**
     * The message type this inbox shows (0: all), taken from its meglink.
     */
    public final int getInboxType() {
        return getMegLink() != null ? MessageManager.parseMeglinkToInboxMessageType(getMegLink().getLink()) : 0;
    }

    public final void loadMessages() {
        // Returns early before the view is built or after the fragment is detached.
        if (getActivity() == null || adapter == null) {
            return;
        }
        int inboxType = getInboxType();
        items.clear();
        items.addAll(MessageManager.getInstance(getActivity()).messageCursorToItems(queryMessages(inboxType), inboxType, inboxType));
        adapter.notifyDataSetChanged();
        // The empty text is shown whenever a reload yields no items.
        emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * The messages of one type (0: all types) that are not deleted, newest first.
     */
    private Cursor queryMessages(int type) {
        SQLiteDatabase database = UserDatabaseHelper.getInstance(getActivity()).getReadableDatabase();
        // Deleted messages stay in the table with the DELETED flag set and are filtered out here.
        String sql = "SELECT * FROM " + MessageQueries.TABLE + " WHERE " + MessageQueries.DELETED + " = 0";
        String order = " ORDER BY " + MessageQueries.DATE + " DESC";
        if (type == 0) {
            return database.rawQuery(sql + order, null);
        }
        // The type is bound as a parameter: type 3 adds "AND TYPE = ?" with the argument "3"
        // before the date ordering.
        return database.rawQuery(sql + " AND " + MessageQueries.TYPE + " = ?" + order, new String[]{String.valueOf(type)});
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // setEditMode rebuilds the menu. Edit is offered only when there are items to edit.
        if (inEditMode) {
            menu.add(Menu.NONE, MENU_DELETE, Menu.NONE, LocalizationManager.getString("delete"))
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            menu.add(Menu.NONE, MENU_DONE, Menu.NONE, LocalizationManager.getString("done"))
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        } else if (!items.isEmpty()) {
            menu.add(Menu.NONE, MENU_EDIT, Menu.NONE, LocalizationManager.getString("edit"))
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_EDIT:
                setEditMode(true);
                return true;
            case MENU_DELETE:
                // The delete must come before setEditMode(false), because that call clears
                // selectedUuids. The observer then reloads the list.
                deleteSelectedMessages();
                setEditMode(false);
                return true;
            case MENU_DONE:
                setEditMode(false);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public final void setEditMode(boolean editMode) {
        inEditMode = editMode;
        // The selection is cleared both when entering and when leaving edit mode.
        selectedUuids.clear();
        adapter.notifyDataSetChanged();
        getActivity().invalidateOptionsMenu();
    }

    public final void deleteSelectedMessages() {
        MessageManager messageManager = MessageManager.getInstance(getActivity());
        for (String uuid : selectedUuids) {
            // Messages are only marked as deleted; queryMessages leaves them out from then on. An
            // empty selection does nothing.
            messageManager.markMessageAsDeleted(uuid);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Inboxable item = items.get(position);
        String uuid = getUuid(item);

        if (inEditMode) {
            // Toggles the selection: remove returns false when the uuid was not selected, and it
            // is then added.
            if (!selectedUuids.remove(uuid)) {
                selectedUuids.add(uuid);
            }
            adapter.notifyDataSetChanged();
            return;
        }

        // The message is marked read before it opens, whichever branch follows.
        MessageManager.getInstance(getActivity()).markMessageAsRead(uuid);
        if (item instanceof Message) {
            Meglink meglink = new Meglink(((Message) item).getDetailViewMeglink());
            // The message opens full screen unless this inbox is shown as a sub-fragment.
            meglink.setShowAsFullScreen(!isShowSubFragment());
            FragmentLauncher.handleMeglink(getActivity(), meglink);
        } else {
            NetworkingMessage networkingMessage = (NetworkingMessage) item;
            // Type 1 opens the conversation with the remote participant; any other type opens that
            // participant's attendee detail view.
            if (networkingMessage.getType() == 1) {
                ConversationFragment conversationFragment = ConversationFragment.newInstance();
                conversationFragment.setRemoteAttendeeUuid(networkingMessage.getRemoteParticipantUuid());
                FragmentUtils.pushFragmentToBackStack(getActivity(), conversationFragment, null, true);
            } else {
                FragmentLauncher.handleMeglink(getActivity(), new Meglink(MeglinkUtils.getDetailViewMeglink(
                        DatabaseEntityHelper.DatabaseEntityAliases.ATTENDEES, networkingMessage.getRemoteParticipantUuid())));
            }
        }
    }

    private static String getUuid(Inboxable item) {
        // Any item that is not a Message is cast to NetworkingMessage.
        return item instanceof Message ? ((Message) item).getUuid() : ((NetworkingMessage) item).getUuid();
    }

    private class InboxAdapter extends ArrayAdapter<Inboxable> {

        InboxAdapter(Context context) {
            // The adapter is backed by the fragment's items, so notifyDataSetChanged shows each
            // refill.
            super(context, R.layout.inbox_list_item, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, and every view in the row is set below, so no value from
            // an earlier item is left behind.
            View row = convertView != null ? convertView
                    : LayoutInflater.from(getContext()).inflate(R.layout.inbox_list_item, parent, false);
            Inboxable item = getItem(position);

            String title;
            String text;
            long date;
            boolean read;
            int icon;
            if (item instanceof Message) {
                Message message = (Message) item;
                title = message.getTitle();
                text = message.getText();
                date = message.getDate();
                read = message.isRead();
                icon = message.getIconLayoutId();
            } else {
                NetworkingMessage message = (NetworkingMessage) item;
                // Networking messages carry no title: type 1 shows the new-message label and other
                // types show the meetings label.
                title = LocalizationManager.getString(message.getType() == 1 ? "new_message" : "menu_section_networking_meetings");
                text = message.getText();
                date = message.getDate();
                read = message.isRead();
                icon = message.getType() == 1 ? R.drawable.menu_icons_q_and_a_normal : R.drawable.menu_icons_meetings_normal;
            }

            ImageView iconView = row.findViewById(R.id.inbox_item_icon);
            iconView.setImageResource(icon);
            iconView.setColorFilter(ColorUtils.getPrimaryColor(), PorterDuff.Mode.SRC_IN);

            TextView titleView = row.findViewById(R.id.inbox_item_title);
            titleView.setText(title);
            // Unread messages are shown in bold.
            titleView.setTypeface(null, read ? Typeface.NORMAL : Typeface.BOLD);
            ((TextView) row.findViewById(R.id.inbox_item_text)).setText(text);
            ((TextView) row.findViewById(R.id.inbox_item_date)).setText(DateUtils.formatDateTime(getContext(), date,
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));

            CheckBox checkBox = row.findViewById(R.id.inbox_item_checkbox);
            checkBox.setVisibility(inEditMode ? View.VISIBLE : View.GONE);
            // The checkbox state is recomputed from selectedUuids on every bind, so a recycled row
            // shows its own item's selection.
            checkBox.setChecked(selectedUuids.contains(getUuid(item)));
            return row;
        }
    }
}
