/*
 * Single shared manager for stored inbox messages; it fetches the message queries and user
 * database helper lazily from a weakly held application context. Each write (mark deleted,
 * displayed or read, store, store-or-update) changes the database, notifies "allConversations"
 * observers on the UI thread and broadcasts updates for the shortcuts adapter and menu. Marking
 * deleted or read also sets the messagesModified flag, which callers read and reset through its
 * accessors. It also turns message cursors into filtered Inboxable lists, maps meglinks to type
 * numbers and formats unread badge text.
 */
package com.sollezo.inbox.message;

import android.content.Context;
import android.database.Cursor;

import com.sollezo.interfaces.Inboxable;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.meglinks.Meglink;
import com.sollezo.nativenetworking.database.MessageQueries;
import com.sollezo.nativenetworking.messaging.NetworkingMessage;
import com.sollezo.user_database.UserDatabaseHelper;
import com.sollezo.utils.BroadcastUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"PMD.TooManyMethods", "PMD.ExcessivePublicCount"})
public class MessageManager {

    // Weak, so the manager does not keep the context alive; the lazy getters pass contextRef.get()
    // on, which is null once the context has been collected.
    public final WeakReference<Context> contextRef;
    // Volatile, so the double-checked locking in getInstance never hands another thread a partly
    // built instance.
    public static volatile MessageManager instance;

    public UserDatabaseHelper userDatabaseHelper;
    public MessageQueries messageQueries;
    public boolean messagesModified = false;

    // The context is used only on the first call, and its application context is stored; later
    // calls ignore the argument.
    public static MessageManager getInstance(Context context) {
        if(instance == null) {
            synchronized (MessageManager.class) {
                if (instance == null) {
                    instance = new MessageManager(context.getApplicationContext());
                }
            }
        }

        return instance;
    }

    // Stores whatever context it is given, without converting it to the application context.
    public MessageManager(Context context) {
        contextRef = new WeakReference<>(context);
    }

    //-----------------------------------------------------------------------------------

    /**
     * Mark a message as deleted
     *
     * @param messageUuid String - Uuid of message
     */
    public void markMessageAsDeleted(String messageUuid) {
        getMessageQueries().markMessageAsDeleted(messageUuid);
        getUserDatabaseHelper().notifyObserversOnUIThread("allConversations");
        BroadcastUtils.sendBroadcastEvent(BroadcastEvent.BroadcastEventAction.UPDATE_SHORTCUTS_ADAPTER);
        BroadcastUtils.sendBroadcastEvent(BroadcastEvent.BroadcastEventAction.UPDATE_MENU);

        // Lets callers see that the message list changed; markMessageAsDisplayed does not set this
        // flag.
        setMessagesModified(true);
    }

    /**
     * Mark a message as displayed
     *
     * @param messageUuid String - Uuid of message
     */
    public void markMessageAsDisplayed(String messageUuid) {
        getMessageQueries().markMessageAsDisplayed(messageUuid);
        getUserDatabaseHelper().notifyObserversOnUIThread("allConversations");
        BroadcastUtils.sendBroadcastEvent(BroadcastEvent.BroadcastEventAction.UPDATE_SHORTCUTS_ADAPTER);
        BroadcastUtils.sendBroadcastEvent(BroadcastEvent.BroadcastEventAction.UPDATE_MENU);
    }

    /**
     * Mark a message as read
     *
     * @param messageUuid String messageUuid - Uuid of message
     */
    public void markMessageAsRead(String messageUuid) {
        getMessageQueries().markMessageAsRead(messageUuid);
        getUserDatabaseHelper().notifyObserversOnUIThread("allConversations");
        BroadcastUtils.sendBroadcastEvent(BroadcastEvent.BroadcastEventAction.UPDATE_SHORTCUTS_ADAPTER);
        BroadcastUtils.sendBroadcastEvent(BroadcastEvent.BroadcastEventAction.UPDATE_MENU);

        setMessagesModified(true);
    }

    /**
     * Mark a message as read by a given meglink
     * @param meglink String - given Meglink
     */
    public void markMessageAsReadByMeglink(String meglink) {
        Meglink meglinkObj = new Meglink(meglink);
        String messageUuid = meglinkObj.getUuid();
        // markMessageAsRead already updates the database, notifies observers, sends both
        // broadcasts and sets the flag, so the lines below send each broadcast a second time.
        this.markMessageAsRead(messageUuid);

        BroadcastUtils.sendBroadcastEvent(BroadcastEvent.BroadcastEventAction.UPDATE_SHORTCUTS_ADAPTER);
        BroadcastUtils.sendBroadcastEvent(BroadcastEvent.BroadcastEventAction.UPDATE_MENU);
    }

    /**
     * Store or update message
     *
     * @param message Inboxable message
     */
    public void storeOrUpdateMessage(Inboxable message, boolean notifyObservers) {
        getMessageQueries().storeOrUpdateMessage(message);
        getUserDatabaseHelper().notifyObserversOnUIThread("allConversations");
        // The flag controls only the two broadcasts; the "allConversations" observers are notified
        // either way.
        if(notifyObservers) {
            BroadcastUtils.sendBroadcastEvent(BroadcastEvent.BroadcastEventAction.UPDATE_SHORTCUTS_ADAPTER);
            BroadcastUtils.sendBroadcastEvent(BroadcastEvent.BroadcastEventAction.UPDATE_MENU);
        }
    }

    /**
     * Store message
     *
     * @param message Inboxable message
     */
    public void storeMessage(Inboxable message) {
        getMessageQueries().storeMessage(message);
        getUserDatabaseHelper().notifyObserversOnUIThread("allConversations");
        BroadcastUtils.sendBroadcastEvent(BroadcastEvent.BroadcastEventAction.UPDATE_SHORTCUTS_ADAPTER);
        BroadcastUtils.sendBroadcastEvent(BroadcastEvent.BroadcastEventAction.UPDATE_MENU);
    }

    /**
     * Converts a Cursor of messages to a list of Inboxable items and closes the cursor
     *
     * @param cursor cursor over the stored messages, may be null
     * @param loadMode 0 for all messages, 7 for read, 6 for unread, otherwise a message type to match
     * @param inboxMessageType message type to filter read/unread messages by, 0 for none
     * @return the matching items
     */
    public List<Inboxable> messageCursorToItems(Cursor cursor, int loadMode, int inboxMessageType) {
        List<Inboxable> items = new ArrayList<>();

        // A null or empty cursor gives an empty list, and a non-null cursor is still closed
        // afterwards.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                Inboxable item = null;

                // Each row's TYPE column drives both the type filters and the choice of Inboxable
                // class in createInboxable.
                int messageType = cursor.getInt(cursor.getColumnIndex("TYPE"));

                if (loadMode == 0) {
                    item = this.createInboxable(cursor, messageType);

                } else if (loadMode == 7) {
                    // read messages only
                    int readIndex = cursor.getColumnIndex("READ");

                    // With a type given, a row must also match it: for loadMode 7 and
                    // inboxMessageType 3, a row with READ 1 and TYPE 3 is kept, while READ 1 and
                    // TYPE 1 is skipped.
                    if (inboxMessageType != 0) {
                        if (cursor.getInt(readIndex) == 1 && inboxMessageType == messageType) {
                            item = this.createInboxable(cursor, messageType);
                        }
                    } else if (cursor.getInt(readIndex) == 1) {
                        item = createInboxable(cursor, messageType);
                    }

                } else if (loadMode == 6) {
                    // unread messages only
                    int readIndex = cursor.getColumnIndex("READ");

                    if (inboxMessageType != 0) {
                        if (cursor.getInt(readIndex) == 0 && inboxMessageType == messageType) {
                            item = this.createInboxable(cursor, messageType);
                        }
                    } else if (cursor.getInt(readIndex) == 0) {
                        item = this.createInboxable(cursor, messageType);
                    }

                } else if (loadMode == messageType) {
                    item = this.createInboxable(cursor, messageType);

                }

                if (item != null) {
                    items.add(item);
                }
            } while (cursor.moveToNext());
        }

        if (cursor != null) {
            cursor.close();
        }

        return items;
    }

    /**
     * Get badge text for inbox message types
     *
     * @param inboxType int
     * @return the badge text
     */
    public String getInboxBadgeText(int inboxType) {
        // The count maps as follows: 0 gives null (no badge), 42 gives "42", and 100 or more gives
        // "99+".
        String badgeText = null;
        int count = MessageQueries.getInstance(contextRef.get()).getUnreadMessagesCounter(inboxType);
        if (count > 0) {
            if (count < 100) {
                badgeText = Integer.toString(count);
            } else {
                badgeText = "99+";
            }

        }
        return badgeText;
    }

    //-----------------------------------------------------------------------------------

    public static int parseMeglinkToInboxMessageType(String meglink) {
        if (meglink == null) {
            return 0;
        } else if (meglink.length() < 1) {
            return 0;
        }

        if (meglink.contains("conversation")) {
            return 1;
        } else if (meglink.contains("meeting")) {
            return 2;
        } else if (meglink.contains("reminder")){
            return 5;
        } else if (meglink.contains("push")) {
            return 3;
        }

        return 0;
    }

    public final Inboxable createInboxable(Cursor cursor, int messageType) {
        Inboxable item;

        // meetings (2) and conversations (1) are networking messages
        if (messageType == 2 || messageType == 1) {
            item = new NetworkingMessage(cursor);
        } else {
            item = new Message(cursor);
        }

        return item;
    }

    // Fetched on first use and cached; it is fetched again only while the cached value is null.
    public final UserDatabaseHelper getUserDatabaseHelper() {
        if(userDatabaseHelper == null) {
            userDatabaseHelper = UserDatabaseHelper.getInstance(contextRef.get());
        }

        return userDatabaseHelper;
    }

    // Cached the same way as the user database helper, and used by every write method.
    public MessageQueries getMessageQueries() {
        if(messageQueries == null) {
            messageQueries = MessageQueries.getInstance(contextRef.get());
        }

        return messageQueries;
    }

    //-------------------------------------------------------------------------------------

    public boolean isMessagesModified() {
        return messagesModified;
    }

    // Nothing in this class resets the flag, so callers clear it once they have handled the
    // change.
    public void setMessagesModified(boolean messagesModified) {
        this.messagesModified = messagesModified;
    }

}
