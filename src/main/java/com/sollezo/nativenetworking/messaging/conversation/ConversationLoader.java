/*
 * Loads the stored conversation with one remote attendee through MessageQueries. The base loader
 * receives two strings, the second built from the attendee uuid; for example, "abc" gives
 * "abcconversation".
 */
package com.sollezo.nativenetworking.messaging.conversation;

import android.content.Context;
import android.database.Cursor;

import com.sollezo.nativenetworking.database.MessageQueries;
import com.sollezo.nativenetworking.database.UserDatabaseCursorLoader;

/**
 * The conversation with one remote attendee, reloaded when messages are stored.
 */
public class ConversationLoader extends UserDatabaseCursorLoader {

    private final String remoteAttendeeUuid;

    public ConversationLoader(Context context, String remoteAttendeeUuid) {
        super(context, "allConversations", remoteAttendeeUuid + "conversation");
        this.remoteAttendeeUuid = remoteAttendeeUuid;
    }

    @Override
    protected Cursor query() {
        // Each loader is bound to the attendee given at construction.
        return MessageQueries.getInstance(getContext()).getConversationCursor(remoteAttendeeUuid);
    }
}
