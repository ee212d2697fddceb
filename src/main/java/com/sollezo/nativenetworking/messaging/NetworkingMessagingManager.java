/*
 * Keeps one XMPP connection for the logged-in attendee and sends locally stored outgoing chat
 * messages through it. It also turns incoming messages, archived copies and meeting updates into
 * stored records, notification tones and app broadcasts. Outgoing text is saved first by
 * sendConversation and then pushed by a single background send thread, which walks the
 * pending-conversation cursor and marks each row sent. Connecting runs on its own thread started
 * by connectIfNeeded; the result either schedules a retry on the main-thread handler after five
 * seconds or starts the send thread. Smack callbacks feed incoming stanzas into processMessage,
 * which parses the custom extensions and routes them to storeIncomingMessage or
 * handleMeetingMessage.
 */
package com.sollezo.nativenetworking.messaging;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.arasthel.asyncjob.AsyncJob;
import com.sollezo.ApplicationManager;
import com.sollezo.eventsmanager.AppConfigurationProvider;
import com.sollezo.eventsmanager.Event;
import com.sollezo.inbox.message.MessageManager;
import com.sollezo.logging.OnScreenLogging;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.nativenetworking.NetworkStateManager;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.nativenetworking.database.Attendee;
import com.sollezo.nativenetworking.database.AttendeeQueries;
import com.sollezo.nativenetworking.database.MeetingQueries;
import com.sollezo.nativenetworking.database.MessageQueries;
import com.sollezo.nativenetworking.meeting.Meeting;
import com.sollezo.nativenetworking.meeting.MeetingsManager;
import com.sollezo.user_database.UserDatabaseHelper;
import com.sollezo.utils.BroadcastUtils;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.ExceptionCallback;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.chat.ChatManagerListener;
import org.jivesoftware.smack.chat.ChatMessageListener;
import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.EmbeddedExtensionProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.forward.packet.Forwarded;
import org.jivesoftware.smackx.time.EntityTimeManager;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;
import org.jxmpp.stringprep.XmppStringprepException;

import unnamed.MessageArchiveQuery;

/**
 * Implements Smack's connection, chat-manager, chat-message, stanza and exception callbacks
 * itself, so the same object is registered on the connection and on the chats it creates.
 */
public class NetworkingMessagingManager implements ConnectionListener, ChatManagerListener, ChatMessageListener, StanzaListener, ExceptionCallback {

    //<message_info><date_sent>1101167883</date_sent><event_uuid>...</event_uuid></message_info>
    public static String NAMESPACE = "http://meg-xmpp-extensions";
    /**
     * Element names of the custom message info block; the date travels in whole seconds, converted
     * by createMessageExtension on the way out and parseDateSent on the way in.
     */
    public static String MESSAGE_INFO = "message_info";
    public static String EVENT_UUID = "event_uuid";
    public static String DATE_SENT = "date_sent";

    //<sender_attendee><first_name>xxx</first_name><last_name>xxx</last_name><uuid>xxxx</uuid></sender_attendee>
    public static String SENDER_ATTENDEE = "sender_attendee";
    /**
     * Child tags written by fillAttendeeElement and read back by parseAttendee for both the sender
     * and recipient blocks; the uuid tag also holds the meeting id inside a meeting block.
     */
    public static String RECIPIENT_ATTENDEE = "recipient_attendee";
    public static String ATTENDEE_UUID = "uuid";
    public static String URL = "url";
    public static String TITLE = "title";
    public static String FULL_NAME = "full_name";
    public static String FIRST_NAME = "first_name";
    public static String LAST_NAME = "last_name";
    public static String COMPANY = "company";
    public static String POSITION = "position";
    public static String TABLE_IMAGE_URL = "table_image_url";
    public static String TAGS = "tags";
    public static String OPTED_OUT = "opted_out";
    public static String HIDDEN_IN_APP = "hidden_in_app";

    /**
     * Meeting block tags read by handleMeetingMessage; start and end times arrive in seconds, and
     * any child whose name contains "location" is gathered into the location text.
     */
    public static String MEETING = "meeting";
    public static String END_TIME = "end_time";
    public static String START_TIME = "start_time";
    public static String INITIATOR_UUID = "initiator_uuid";
    public static String INVITEE_UUID = "invitee_uuid";
    public static String STATUS = "status";

    /**
     * Volatile so the unlocked check in getInstance sees a fully built object;
     * notifyListenersDisconnected resets it to null so the next getInstance builds a fresh
     * manager.
     */
    private static volatile NetworkingMessagingManager instance;

    /**
     * Chat cache keyed by the bare attendee id without the host part, guarded by its own monitor,
     * and emptied after each successful login because chats belong to the connection that made
     * them.
     */
    private HashMap<String, Chat> chats;

    private Context context;
    private String xmppHost;
    private int xmppPort;

    private Set<OnXMPPConnectionListener> connectionListeners;
    /**
     * Bound to the main looper, so reconnect attempts and listener callbacks run on the UI thread
     * while connecting and sending run on worker threads.
     */
    private Handler handler;
    /**
     * Created once by XmppConnectTask and reused for later connects; set back to null only when
     * connecting or login throws, so the next attempt builds a new one.
     */
    private AbstractXMPPConnection connection;
    /**
     * Clears any other queued copies of itself before trying, so repeated scheduling collapses
     * into one attempt.
     */
    private Runnable reconnectTask = new Runnable() {
        @Override
        public void run() {
            handler.removeCallbacks(this);
            connectIfNeeded();
        }
    };

    /**
     * Body of the single send thread. connectRequested is cleared before each pass, so a request
     * arriving mid-pass forces another pass. The exit check locks this Runnable, the same monitor
     * startConnectThread uses, so a request cannot slip in between the final check and clearing
     * connectThreadStarted.
     */
    private final Runnable connectTask = new Runnable() {
        @Override
        public void run() {

            // Repeats until a whole pass finishes with no new request.
            for (;;) {
                connectRequested = false;
                try {
                    sendPendingMessages();
                } catch (XmppStringprepException e) {
                    e.printStackTrace();
                }
                synchronized (this) {
                    if (!connectRequested) {
                        connectThreadStarted = false;
                        return;
                    }
                }
            }
        }
    };
    /**
     * True while a send thread is running; tested and set under the connectTask monitor.
     */
    private volatile boolean connectThreadStarted;
    /**
     * Set by each startConnectThread call and cleared at the start of each send pass, so calls
     * made during a pass are not lost.
     */
    private volatile boolean connectRequested;
    private ToneGenerator toneGenerator;

    /**
     * Set under the manager's monitor in connectIfNeeded and cleared by onConnectFinished; it
     * keeps a second connect thread from starting and makes performDisconnect wait.
     */
    private boolean loginInProgress;
    /**
     * Marks a send request and starts the send thread only when none is running; otherwise the
     * running thread sees connectRequested and makes another pass.
     */
    private void startConnectThread()
    {
        connectRequested = true;

        synchronized (connectTask)
        {
            if(connectThreadStarted == true)
                return;

            connectThreadStarted = true;
            Thread connectThread = new Thread(connectTask);
            connectThread.start();
        }
    }

    private NetworkingMessagingManager(Context context)
    {
        // Holds the application context rather than the caller's, so this long-lived singleton
        // does not keep the passed component alive.
        this.context = context != null ? context.getApplicationContext() : null;
        // Host and port are read once here; buildJid and the connection's host address use these
        // copies for the life of this instance.
        this.xmppHost = AppConfigurationProvider.getNetworkXmppHost();
        this.xmppPort = AppConfigurationProvider.getNetworkXmppPort();
        chats = new HashMap<>();
        connectionListeners = new HashSet<>();
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Double-checked lazy creation: the context only matters for the call that builds the
     * instance, and later calls may pass any context.
     */
    public static NetworkingMessagingManager getInstance(Context context)
    {
        if(instance != null)
            return instance;
        else
        {
            synchronized (NetworkingMessagingManager.class)
            {
                if(instance == null)
                {
                    instance = new NetworkingMessagingManager(context);
                }
            }
            return instance;
        }
    }

    /**
     * Skips null and empty values, so the receiver sees such a tag as absent rather than empty.
     */
    private static void setValueIfNotEmpty(DefaultExtensionElement extensionElement, String tag, String value)
    {
        if(TextUtils.isEmpty(value) == false)
            extensionElement.setValue(tag, value);
    }

    /**
     * Writes the attendee's profile fields as child tags. The two flags are always written as
     * "true" or "false", while empty text fields are left out.
     */
    private static DefaultExtensionElement fillAttendeeElement(DefaultExtensionElement element, Attendee attendee)
    {
        setValueIfNotEmpty(element, ATTENDEE_UUID, attendee.getUuid());
        setValueIfNotEmpty(element, URL, attendee.getUrl());
        setValueIfNotEmpty(element, TITLE, attendee.getTitle());
        setValueIfNotEmpty(element, FULL_NAME, attendee.getFullName());
        setValueIfNotEmpty(element, FIRST_NAME, attendee.getFirstName());
        setValueIfNotEmpty(element, LAST_NAME, attendee.getLastName());
        setValueIfNotEmpty(element, COMPANY, attendee.getCompany());
        setValueIfNotEmpty(element, TAGS, attendee.getTags());
        setValueIfNotEmpty(element, OPTED_OUT, attendee.isOptedOut() ? "true" : "false");
        setValueIfNotEmpty(element, HIDDEN_IN_APP, attendee.isHidden() == false ? "false" : "true");
        setValueIfNotEmpty(element, POSITION, attendee.getPosition());
        setValueIfNotEmpty(element, TABLE_IMAGE_URL, attendee.getTableImageUrl());

        return element;
    }

    private ExtensionElement createSenderExtension(Attendee me)
    {
        DefaultExtensionElement extensionElement = new DefaultExtensionElement(SENDER_ATTENDEE, NAMESPACE);
        fillAttendeeElement(extensionElement, me);
        return extensionElement;
    }

    /**
     * Saves an outgoing text message locally before any network work: not yet sent, outgoing,
     * already read, and type 1, the value used for chat text while meeting entries use 2. The send
     * thread then picks it up from the pending conversations, so a message written offline is sent
     * after the next successful login.
     */
    public void sendConversation(final Context context, final NetworkingMessage message)
    {
        message.setSent(false);
        message.setIncoming(false);
        message.setRead(true);
        message.setType(1);

        MessageManager.getInstance(context).storeMessage(message);

        startConnectThread();
    }

    /**
     * Removes a queued attempt before posting, so this call leads to one immediate connectIfNeeded
     * on the main thread rather than stacking attempts.
     */
    public void connectToMessagingServerImmediate()
    {
        handler.removeCallbacks(reconnectTask);
        handler.post(reconnectTask);
    }

    /**
     * Does nothing without a handler; otherwise the listener callbacks run on the main thread.
     */
    private void postNotifyListenersDisconnected() {

        if (handler == null) {
            return;
        }

        handler.post(this::notifyListenersDisconnected);
    }

    private void disconnectFromHandler(boolean postListenersDisconnected) {
        disconnect(postListenersDisconnected);
    }

    /**
     * Runs the disconnect work on a background job rather than on the caller's thread.
     */
    public void disconnect(boolean postListenersDisconnected) {
        new AsyncJob.AsyncJobBuilder<Boolean>()
                .doInBackground(() -> performDisconnect(postListenersDisconnected)).create().start();
    }

    /**
     * Tells each listener with a null cause, then drops the singleton and all listeners, so the
     * next getInstance starts over with no registrations.
     */
    private void notifyListenersDisconnected() {
        if (connectionListeners != null) {
            for (OnXMPPConnectionListener listener : connectionListeners) {
                listener.onXMPPDisconnected(null);
            }
        }
        instance = null;
        if (connectionListeners != null) {
            connectionListeners.clear();
        }
    }

    /**
     * Returns false only when there is no handler. An authenticated connection is closed directly.
     * While a login is running, the same disconnect is retried about every 100 ms through the main
     * thread until login finishes. A connection that is neither authenticated nor logging in is
     * left as it is.
     */
    private Boolean performDisconnect(boolean postListenersDisconnected) {

        if (postListenersDisconnected) {
            postNotifyListenersDisconnected();
        }

        if (handler == null) {
            return false;
        }

        // Cancels any pending retry first so a scheduled reconnect does not reopen the connection
        // being closed.
        handler.removeCallbacks(reconnectTask);
        if (isConnectedAndAuthenticated()) {
            if (connection != null) {
                connection.disconnect();
            }
        } else if (loginInProgress) {
            // We are currently trying to connect
            // XMPP connections aren't thread safe
            // Thus we need to wait for the login to finish before disconnecting
            handler.postDelayed(() -> disconnectFromHandler(postListenersDisconnected), 100);
        }

        return true;
    }

    /**
     * Listeners live in a HashSet, so adding the same listener twice keeps one entry.
     */
    public void registerXMPPConnectionListener(OnXMPPConnectionListener listener)
    {
        connectionListeners.add(listener);
    }

    public void unRegisterXMPPConnectionListener(OnXMPPConnectionListener listener)
    {
        connectionListeners.remove(listener);
    }

    ///////////////////
    /////////////////// Private helper functions
    ///////////////////

    private void connectIfNeeded()
    {
        // No logged-in attendee means no credentials, so nothing happens.
        final Attendee me = NetworkingManager.getInstance(context).getLoggedAttendee();

        if(me == null)
            return;

        // The unlocked checks are a fast path; they are repeated under the manager's monitor
        // because both the main thread and the send thread call this method.
        if(loginInProgress == true)
            return;

        if(connection != null && connection.isConnected() && connection.isAuthenticated())
            return;

        synchronized (this)
        {
            if(loginInProgress == true)
                return;

            if(connection != null && connection.isConnected() && connection.isAuthenticated())
                return;

            // Without network, this method returns without scheduling a retry; a later call has to
            // trigger the next attempt.
            if(NetworkStateManager.getInstance().isConnectedToNetwork(context) == false)
                return;

            // Set before the thread starts so a concurrent caller returns early; onConnectFinished
            // clears it.
            loginInProgress = true;

            // The session token serves as the XMPP password.
            XmppConnectTask connectRunnable = new XmppConnectTask(me.getJabberId(), NetworkingManager.getInstance(context).getSessionToken());

            new Thread(connectRunnable).start();
        }
    }

    /**
     * Five-second retry on the main thread; reconnectTask removes extra queued copies when it
     * runs.
     */
    private void scheduleReconnect()
    {
        handler.postDelayed(reconnectTask, 5*1000);
    }

    /**
     * Checked here and again in notifyConnected, since the state can change between posting and
     * running on the main thread.
     */
    private void postNotifyConnected()
    {
        if(isConnectedAndAuthenticated() == false)
            return;

        handler.post(this::notifyConnected);
    }
    private void notifyConnected()
    {
        if(connectionListeners != null && isConnectedAndAuthenticated() == true)
            for (OnXMPPConnectionListener connectionListener : connectionListeners) {
                connectionListener.onXMPPConnected();
            }
    }
    /**
     * Skipped if the connection is authenticated again, and rechecked when the posted task runs.
     */
    private void postNotifyDisconnected(Exception e)
    {
        if(isConnectedAndAuthenticated())
            return;

        handler.post(() -> notifyDisconnected(e));
    }
    private void notifyDisconnected(Exception e)
    {
        if(connectionListeners != null && isConnectedAndAuthenticated() == false)
            for (OnXMPPConnectionListener connectionListener : connectionListeners) {
                connectionListener.onXMPPDisconnected(e);
            }
    }

    /**
     * Any exception from the connection counts as not connected.
     */
    public boolean isConnected()
    {
        try {
            return connection != null && connection.isConnected();
        }
        catch(Exception e)
        {
            return false;
        }
    }

    public boolean isConnectedAndAuthenticated()
    {
        try {
            return connection != null && connection.isConnected() && connection.isAuthenticated();
        }
        catch(Exception e)
        {
            return false;
        }
    }

    /**
     * Returns the cached chat for the id, or creates one on the current connection with this
     * manager as message listener. It returns null when nothing is cached and there is no
     * connection. The cache key is the plain id, while the chat is built from the full address.
     */
    private Chat getOrCreateChat(String jabberId) throws XmppStringprepException {

        String chatUserId = buildJid(jabberId);

        Chat chat;
        synchronized (chats) {
        chat = chats.get(jabberId);

        if(chat == null && connection != null)
        {
            chat = ChatManager.getInstanceFor(connection).createChat(JidCreate.entityBareFrom(chatUserId), this);

            chats.put(jabberId, chat);
        }
        }

        return chat;
    }

    /**
     * Sends stored pending messages until none remain or the connection drops. The cursor is
     * requeried after each full pass because sending updates rows. The loop ends only when the
     * requeried cursor is empty, a connection check fails or a send returns false. Losing the
     * connection calls connectIfNeeded, whose successful login starts the send thread again.
     */
    private void sendPendingMessages() throws XmppStringprepException {

        Attendee me = NetworkingManager.getInstance(context).getLoggedAttendee();
        Attendee recipient;
        Cursor conversations = null;
        NetworkingMessage message;

        try {
        pending:
        for(;;) {

            if (!isConnectedAndAuthenticated()) {
                connectIfNeeded();
                break;
            }

            if (conversations != null) {
                conversations.requery();
            } else {
                conversations = MessageQueries.getInstance(context).getPendingConversations();
            }

            if (conversations == null || !conversations.moveToFirst()) {
                break;
            }

            // One message object is reused and refilled from each row.
            message = new NetworkingMessage();
            do {
                if (!isConnectedAndAuthenticated()) {
                    connectIfNeeded();
                    break pending;
                }
                message.initFromCursor(conversations);
                // The same remote participant uuid is used both to look up the recipient's profile
                // and as the chat's jabber id.
                String recipientJabberId = message.getRemoteParticipantUuid();
                recipient = AttendeeQueries.getInstance(context).getAttendeeFromUuid(recipientJabberId);
                Chat chat = getOrCreateChat(recipientJabberId);
                if (!sendMessageToChat(chat, me, recipient, message))
                    break pending; // sent again after the next connect
                // Only a successful send marks the row sent, so an unsent message stays pending
                // for the next pass or the next login.
                message.setSent(true);
                MessageQueries.getInstance(context).updateNetworkingMessage(message);
            } while (conversations.moveToNext());
        }
        } finally {
            // Closes the cursor on every exit, including the labelled breaks and exceptions.
            if(conversations != null && conversations.isClosed() == false)
                conversations.close();
        }
    }

    /**
     * Returns null when host or id is missing; otherwise id@host, so id a1 with host h gives a1@h.
     */
    private String buildJid(String jabberId) {
        if(xmppHost == null || jabberId == null) {
            return null;
        }
        return String.format("%s@%s", jabberId, xmppHost);
    }

    ///////////////////
    /////////////////// Packet processing separated in different functions
    ///////////////////

    private ExtensionElement createMessageExtension(long dateInMilliseconds, Event event)
    {
        DefaultExtensionElement extensionElement = new DefaultExtensionElement(MESSAGE_INFO, NAMESPACE);


        // Milliseconds are cut to whole seconds, so 1700500 ms is sent as "1700"; the event uuid
        // is added only when an event is attached.
        extensionElement.setValue(DATE_SENT, String.valueOf(dateInMilliseconds/1000));

        if(event != null)
            extensionElement.setValue(EVENT_UUID, event.getUuid());

        return extensionElement;
    }

    private ExtensionElement createRecipientExtension(Attendee recipient)
    {
        DefaultExtensionElement extensionElement = new DefaultExtensionElement(RECIPIENT_ATTENDEE, NAMESPACE);
        fillAttendeeElement(extensionElement, recipient);
        return extensionElement;
    }

    /**
     * Turns the seconds text back into milliseconds by appending three zeros, so "1700" becomes
     * 1700000; a missing or unparsable value gives 0.
     */
    private long parseDateSent(DefaultExtensionElement messageInfoExt)
    {
        String dateSentString = messageInfoExt.getValue(DATE_SENT);
        if(TextUtils.isEmpty(dateSentString) == false)
        {
            try
            {
                dateSentString = dateSentString+"000";
                return Long.parseLong(dateSentString);
            }
            catch(Exception e)
            {}
        }

        return 0;
    }

    /**
     * Missing text tags become null fields; each flag is true only for the text "true" in any
     * letter case, so a missing flag reads as false.
     */
    private Attendee parseAttendee(DefaultExtensionElement sender)
    {
        String uuid = sender.getValue(ATTENDEE_UUID);
        String url = sender.getValue(URL);
        String title = sender.getValue(TITLE);
        String fullName = sender.getValue(FULL_NAME);
        String firstName = sender.getValue(FIRST_NAME);
        String lastName = sender.getValue(LAST_NAME);
        String company = sender.getValue(COMPANY);
        String position = sender.getValue(POSITION);
        String tableImageUrl = sender.getValue(TABLE_IMAGE_URL);
        String tags = sender.getValue(TAGS);
        boolean optedOut = "true".equalsIgnoreCase(sender.getValue(OPTED_OUT));
        boolean hidden = "true".equalsIgnoreCase(sender.getValue(HIDDEN_IN_APP));

        Attendee attendee = new Attendee();

        attendee.setUuid(uuid);
        attendee.setTitle(title);
        attendee.setFullName(fullName);
        attendee.setFirstName(firstName);
        attendee.setLastName(lastName);
        attendee.setCompany(company);
        attendee.setPosition(position);
        attendee.setUrl(url);
        attendee.setTableImageUrl(tableImageUrl);
        attendee.setTags(tags);
        attendee.setOptedOut(optedOut);
        attendee.setHidden(hidden);

        return attendee;
    }

    /**
     * Creates the tone generator on first use, on the notification stream at volume 100;
     * synchronized so concurrent callers share one generator. Failures only print a stack trace.
     */
    private synchronized void playNotificationTone() {
        try {
            if (toneGenerator == null)
                toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
            toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores one chat message received live or through processStanza. A null chat marks the
     * processStanza path, and then no tone or broadcast is made.
     */
    private void storeIncomingMessage(Chat chat, Message message, long messageDateTime, Attendee sender, Attendee recipient, String eventUuid)
    {
        Attendee me = NetworkingManager.getInstance(context).getLoggedAttendee();
        boolean fromMe = false;
        // When the sender is the logged-in attendee, the message is stored as outgoing and the
        // recipient becomes the remote participant, so the conversation stays keyed by the other
        // party.
        if(me.getUuid().equalsIgnoreCase(sender.getUuid()))
        {
            fromMe = true;
            // swap
            sender = recipient;
        }

        // Caches a live chat under the remote uuid if none is cached yet, so replies reuse it.
        synchronized (chats) {
            if(chat != null && chats.containsKey(sender.getUuid()) == false)
                chats.put(sender.getUuid(), chat);
        }

        boolean hasEvent = TextUtils.isEmpty(eventUuid) == false;

        // create message instance
        NetworkingMessage storedMessage = new NetworkingMessage(message.getStanzaId());
        // The stored id is the stanza id, which sendMessageToChat sets to the message uuid on
        // outgoing copies.
        storedMessage.setDateTime(new Date(messageDateTime));
        storedMessage.setIncoming(!fromMe);
        storedMessage.setRead(false);
        storedMessage.setEventUuidAvailable(hasEvent);
        storedMessage.setEvent(NetworkingManager.getMessageOrMeetingEvent(eventUuid, null, hasEvent));
        storedMessage.setRemoteParticipantUuid(sender.getUuid());
        storedMessage.setSent(true);
        storedMessage.setText(message.getBody());
        storedMessage.setType(1);

        // see if this message is already in our database
        MessageQueries query = MessageQueries.getInstance(context);
        // Checked before storing, so conversation observers are notified only when this stanza id
        // was not stored before.
        Cursor messages = query.getMessageCursor(message.getStanzaId());

        boolean conversationExists = false;
        if(messages != null) {
            conversationExists = messages.getCount() > 0;
            messages.close();
        }

        MessageManager.getInstance(context).storeMessage(storedMessage);

        // notify new message
        if (chat != null) {
            playNotificationTone();

            Bundle bundle = new Bundle();
            bundle.putString("BROADCAST_PARAM", sender.getUuid());
            bundle.putString("BROADCAST_SECOND_PARAM", storedMessage.getEvent() != null
                    ? storedMessage.getEvent().getUuid() : null);
            BroadcastUtils.sendBroadcastWithBundle(BroadcastEvent.BroadcastEventAction.NETWORKING_MESSAGE_RECEIVED, bundle);
        }

        // notify conversation / message changed
        if(conversationExists == false) {
            // Conversation observers are keyed by the remote uuid followed by the word
            // conversation.
            String queryKey = sender.getUuid() + "conversation";
            UserDatabaseHelper.getInstance(context).notifyObserversOnUIThread(queryKey);
        }
    }

    /**
     * True when the stanza has no sender or comes from this account's bare address. The connection
     * is read once into a local so a concurrent reset cannot change it mid-check.
     */
    private boolean isFromOwnAccount(Stanza packet) {
        AbstractXMPPConnection current = connection;
        return packet.getFrom() == null
                || (current != null && current.getUser() != null
                    && packet.getFrom().toString().equals(current.getUser().asBareJid().toString()));
    }

    /**
     * Only forwarded messages are handled; they go through processMessage without a chat.
     */
    private void handleForwardedStanza(Stanza forwardedPacket) {
        if(forwardedPacket instanceof Message)
            processMessage(null, (Message)forwardedPacket);
    }

    /**
     * Builds a meeting record and a type 2 message entry from a meeting block. It stores both,
     * refreshes the meeting observers, plays the tone and broadcasts the meeting status.
     */
    private void handleMeetingMessage(Message message, long messageDateTime, String eventUuid)
    {
        // Meetings
        String namespace;
        if(message.hasExtension(NAMESPACE))
            namespace = NAMESPACE;
        else
            namespace = "jabber:client";

        //<meeting><uuid>dd</uuid><end_time>xx</end_time><start_time>xx</start_time><initiator_uuid>xx</initiator_uuid><invitee_uuid>xxx</invitee_uuid><status>xxx</status>...
        DefaultExtensionElement meetingExtension = (DefaultExtensionElement)message.getExtension("meeting", namespace);
        String uuid = meetingExtension.getValue(ATTENDEE_UUID);
        String endTime = meetingExtension.getValue(END_TIME);
        String initiatorUuid = meetingExtension.getValue(INITIATOR_UUID);
        String startTime = meetingExtension.getValue(START_TIME);
        String inviteeUuid = meetingExtension.getValue(INVITEE_UUID);
        String status = meetingExtension.getValue(STATUS);
        String location = null;

        boolean hasEvent = TextUtils.isEmpty(eventUuid) == false;

        // Each child whose name contains "location" adds TYPE:value followed by a space and a
        // comma, where TYPE is the part after the last underscore in upper case. Removing the last
        // character leaves a trailing space, so location_room A then location_phone 5 give "ROOM:A
        // ,PHONE:5 ", in the order getNames returns.
        StringBuilder locationBuilder = new StringBuilder();
        Collection<String> names = meetingExtension.getNames();
        // Iterate all the location entries
        for (String name : names) {
            if (name.contains("location")) {
                // Separate each location into type and data
                String type = name.substring(name.lastIndexOf("_") + 1).toUpperCase(Locale.getDefault());
                locationBuilder
                        .append(type)
                        .append(":")
                        .append(meetingExtension.getValue(name))
                        .append(" ,");
            }
        }
        if (locationBuilder.length() > 0) {
            // Remove last comma
            locationBuilder.deleteCharAt(locationBuilder.length() - 1);
        }
        location = locationBuilder.toString();

        Attendee me = NetworkingManager.getInstance(context).getLoggedAttendee();
        // When the logged-in attendee is the invitee, the meeting is marked as initiated by the
        // remote side and the initiator becomes the remote attendee; otherwise the invitee does.
        boolean isInitiator = me.getUuid().equals(inviteeUuid);


        Meeting meeting = new Meeting();

        meeting.setUuid(uuid);
        meeting.setEventUuid(eventUuid);
        // Start and end arrive in seconds and are stored in milliseconds.
        meeting.setEndDate(Long.parseLong(endTime)*1000);
        meeting.setStartDate(Long.parseLong(startTime)*1000);
        meeting.setInitiatedByRemoteAttendee(isInitiator);
        meeting.setRemoteAttendeeUuid(isInitiator ? initiatorUuid : inviteeUuid);
        meeting.setStatus(MeetingsManager.statusToInt(status));
        meeting.setLocation(location);

        NetworkingMessage storedMessage = new NetworkingMessage();
        storedMessage.setDateTime(new Date(messageDateTime));
        storedMessage.setEventUuidAvailable(hasEvent);
        storedMessage.setEvent(NetworkingManager.getMessageOrMeetingEvent(eventUuid, null, hasEvent));
        storedMessage.setIncoming(true);
        storedMessage.setRemoteParticipantUuid(meeting.getRemoteAttendeeUuid());
        storedMessage.setType(2);
        storedMessage.setMeetingUuid(uuid);
        storedMessage.setMeetingStatus(meeting.getStatus());

        UserDatabaseHelper helper = UserDatabaseHelper.getInstance(context);

        MeetingQueries.getInstance(context).insertOrUpdateMeeting(meeting.toContentValues());
        MessageManager.getInstance(context).storeMessage(storedMessage);

        helper.notifyObserversOnUIThread("allMeetings"); // refresh the meetings list

        helper.notifyObserversOnUIThread(meeting.getUuid()); // refrsh the meetings specific query

        playNotificationTone();

        Bundle bundle = new Bundle();
        bundle.putString("BROADCAST_PARAM", meeting.getUuid());
        bundle.putInt("BROADCAST_SECOND_PARAM", MeetingsManager.statusToInt(meeting.getStatusString()));
        bundle.putString("BROADCAST_THIRD_PARAM", storedMessage.getEvent() != null
                ? storedMessage.getEvent().getUuid() : null);
        BroadcastUtils.sendBroadcastWithBundle(BroadcastEvent.BroadcastEventAction.NETWORKING_MEETING_RECEIVED, bundle);

    }

    /**
     * Returns false without throwing when offline or when building or sending fails, which ends
     * the current send pass.
     */
    private boolean sendMessageToChat(Chat chat, Attendee sender, Attendee recipient, NetworkingMessage message)
    {
        if(isConnectedAndAuthenticated() == false)
            return false;

        try
        {
            Message msg = new Message();
            // The stanza id is the local message uuid, the key storeIncomingMessage uses to spot
            // an already stored copy.
            msg.setStanzaId(message.getUuid());
            msg.setType(Message.Type.chat);
            msg.setFrom(JidCreate.from(buildJid(sender.getJabberId())).toString());
            msg.setTo(JidCreate.from(buildJid(message.getRemoteParticipantUuid())).toString());
            msg.setBody(message.getText());

            // Each outgoing message carries the date, sender and recipient blocks that
            // processMessage on the receiving side requires.
            msg.addExtension(createMessageExtension(message.getDate(), message.getEvent()));

            msg.addExtension(createSenderExtension(sender));

            msg.addExtension(createRecipientExtension(recipient));

            chat.sendMessage(msg);
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    ///////////////////
    /////////////////// CallBacks
    ///////////////////

    @Override
    public void connected(XMPPConnection xmppConnection) {
        // connection established but not yet authenticated
        handler.removeCallbacks(reconnectTask);
    }

    /**
     * Listeners hear about the connection only after login, not on the bare connect.
     */
    @Override
    public void authenticated(XMPPConnection xmppConnection, boolean b) {

        postNotifyConnected();
    }

    /**
     * A clean close cancels pending retries, so no reconnect follows.
     */
    @Override
    public void connectionClosed() {
        // clean shutdown
        handler.removeCallbacks(reconnectTask);
        postNotifyDisconnected(null);
    }

    /**
     * An error close schedules a retry in five seconds and passes the cause to listeners.
     */
    @Override
    public void connectionClosedOnError(Exception e) {
        e.printStackTrace();
        scheduleReconnect();
        postNotifyDisconnected(e);
    }

    public void reconnectingIn(int i) {

    }

    /**
     * Smack's own reconnect succeeded, so the pending retry is dropped.
     */
    public void reconnectionSuccessful() {
        handler.removeCallbacks(reconnectTask);
    }

    /**
     * A failed Smack reconnect falls back to the five-second retry.
     */
    public void reconnectionFailed(Exception e) {
        scheduleReconnect();
    }

    /**
     * Locally created chats already got this listener in getOrCreateChat, so only chats started by
     * the remote side get it here.
     */
    @Override
    public void chatCreated(Chat chat, boolean createdLocally) {

        if(createdLocally)
            return;

        // listen for any incoming messages
        chat.addMessageListener(this);
    }

    /**
     * Parses one chat message; a message lacking the message info, sender or recipient block is
     * dropped silently. The custom namespace is used when the message has it; otherwise the blocks
     * are looked up under jabber:client.
     */
    @Override
    public void processMessage(Chat chat, Message message) {

        String namespace;
        if(message.hasExtension(NAMESPACE))
            namespace = NAMESPACE;
        else
            namespace = "jabber:client";

        DefaultExtensionElement conversationExtension = (DefaultExtensionElement)message.getExtension(MESSAGE_INFO, namespace);
        if(conversationExtension == null)
            return;

        long messageDateTime = parseDateSent(conversationExtension);
        // The event uuid is read only when the tag exists, so a message without an event passes a
        // null uuid.
        String eventUuid = conversationExtension.getNames().contains(EVENT_UUID) ? conversationExtension.getValue(EVENT_UUID) : null;


        //sender
        DefaultExtensionElement sender = (DefaultExtensionElement)message.getExtension(SENDER_ATTENDEE, namespace);
        if(sender == null)
            return;
        final Attendee senderAttendee = parseAttendee(sender);

        //recipient
        DefaultExtensionElement recipient = (DefaultExtensionElement)message.getExtension(RECIPIENT_ATTENDEE, namespace);
        if(recipient == null)
            return;
        Attendee recipientAttendee = parseAttendee(recipient);

        // Messages without a chat come from processStanza. Their sender and recipient profiles are
        // saved, and a failing save is ignored so the message is still handled.
        if(chat == null)
        {
            try {
                AttendeeQueries.getInstance(context).insertOrUpdateAttendee(senderAttendee);
            } catch (Exception e) {
            }
            try {
                AttendeeQueries.getInstance(context).insertOrUpdateAttendee(recipientAttendee);
            } catch (Exception e) {
            }
        }


        DefaultExtensionElement meetingExtension = (DefaultExtensionElement)message.getExtension(MEETING, namespace);
        if(meetingExtension != null) {
            // a meeting also reaches processStanza, which hands it on without a chat: handled there only
            if (chat == null)
                handleMeetingMessage(message, messageDateTime, eventUuid);
        }
        else
            storeIncomingMessage(chat, message, messageDateTime, senderAttendee, recipientAttendee, eventUuid);
    }

    /**
     * Receives every stanza on the connection. Forwarded messages are handled only when the outer
     * stanza is from this account or has no sender. A meeting element hands the whole message to
     * processMessage without a chat.
     */
    @Override
    public void processStanza(Stanza packet) {

        if(!(packet instanceof Message))
        {
            return;
        }

        List<ExtensionElement> extensions = packet.getExtensions();
        for (ExtensionElement element : extensions)
        {
            if (element instanceof Forwarded)
            {
                if (!isFromOwnAccount(packet))
                    continue;
                Forwarded forwarded = (Forwarded) element;
                Stanza forwardedPacket = forwarded.getForwardedPacket();
                handleForwardedStanza(forwardedPacket);
            }
            else if(element.getElementName().equals(MEETING))
            {
                Message messagePacket = (Message)packet;
                processMessage(null, messagePacket);
            }
        }
    }

    /**
     * Asks the server archive for messages since the last saved fetch time, 0 on the first run. It
     * then saves the server's time, or the device time when that cannot be read, as the start of
     * the next fetch. The new start is saved right after sending the query, without waiting for
     * results; any failure is only printed.
     */
    public void getOldMessages()
    {
        try {

            long lastTimeFetched = ApplicationManager.getInstance(context).getAppSharedPreferences().getLong("SHARED_PREFERENCE_XMPP_LAST_FETCH_TIME", 0);
            MessageArchiveQuery messageArchiveQuery = new MessageArchiveQuery(lastTimeFetched, context);
            connection.sendStanza(messageArchiveQuery);

            Date lastServerStamp = getServerTime();

            if(lastServerStamp == null)
                lastTimeFetched = System.currentTimeMillis();
            else
                lastTimeFetched = lastServerStamp.getTime();

            ApplicationManager.getInstance(context).getAppSharedPreferences()
                    .edit().putLong("SHARED_PREFERENCE_XMPP_LAST_FETCH_TIME", lastTimeFetched).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void processException(Exception e) {
        e.printStackTrace();
    }

    /**
     * Asks the server for its time through XMPP Entity Time; returns null without a connection or
     * on any failure.
     */
    public Date getServerTime()
    {
        if (connection == null) return null;

        EntityTimeManager stm = EntityTimeManager.getInstanceFor(connection);

        Date moment = null;

        try {
            moment = stm.getTime(connection.getXMPPServiceDomain()).getTime();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return moment;
    }

    ///////////////////
    /////////////////// connection helper threads
    ///////////////////

    public interface OnXMPPConnectionListener
    {
        /**
         * Posted to the main thread after login succeeds.
         */
        void onXMPPConnected();
        /**
         * Receives the error that closed the connection, or null for a clean close or an explicit
         * disconnect.
         */
        void onXMPPDisconnected(Exception e);
    }

    /**
     * Worker that builds the connection if needed, connects, logs in, fetches archived messages
     * and registers the chat listener, then always ends in onConnectFinished.
     */
    private class XmppConnectTask implements Runnable {

        private String jid;
        private String password;
        XmppConnectTask(String jid, String password) {
            this.jid = jid;
            this.password = password;
        }

        @Override
        public void run() {
            try {

                // A random resource id is made once and kept in preferences, so later logins reuse
                // the same resource.
                SharedPreferences sharedPreferences = ApplicationManager.getInstance(context).getAppSharedPreferences();
                String resourceId = sharedPreferences.getString("XMPPResourceId", null);
                if(TextUtils.isEmpty(resourceId)) {
                    resourceId = UUID.randomUUID().toString();
                    sharedPreferences.edit().putString("XMPPResourceId", resourceId).apply();
                }

                // Login with jid and password
                if (connection == null) {

                    // Only the first run builds a connection: TLS required, compression on,
                    // 10-second connect and reply timeouts, and this manager as connection
                    // listener and as stanza listener with no filter.
                    String serviceName = JidCreate.domainBareFrom(AppConfigurationProvider.getNetworkXmppHost()).toString();

                    XMPPTCPConnectionConfiguration configuration = XMPPTCPConnectionConfiguration.builder()
                            .setUsernameAndPassword(jid, password)
                            .setXmppDomain(serviceName)
                            .setHostAddressByNameOrIp(xmppHost)
                            .setPort(xmppPort)
                            .setCompressionEnabled(true)
                            .setConnectTimeout(10000)
                            .setResource(resourceId)
                            .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                            .build();
                    AbstractXMPPConnection connection = new XMPPTCPConnection(configuration);
                    connection.setReplyTimeout(10000);
                    connection.addConnectionListener(NetworkingMessagingManager.this);
                    connection.addAsyncStanzaListener(NetworkingMessagingManager.this, null);

                    NetworkingMessagingManager.this.connection = connection;
                    // Providers are registered only when a new connection is built.
                    registerExtensionProviders();
                }

                // Connect and login are skipped when already done, so a retry on a reused
                // connection resumes where the last attempt stopped.
                if (!connection.isConnected()) {
                    connection.connect();
                }

                if(!connection.isAuthenticated()) {
                    connection.login(jid, password, Resourcepart.from(resourceId));
                }

                // fetch archived messages; a failure here must not abort the connection
                try {
                    getOldMessages();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                ChatManager chatManager = ChatManager.getInstanceFor(connection);
                // Removing before adding keeps a single registration when this task runs again on
                // the same connection.
                chatManager.removeChatListener(NetworkingMessagingManager.this);
                chatManager.addChatListener(NetworkingMessagingManager.this);

            } catch (Exception e) {
                OnScreenLogging.logOnScreen("********** XMPP: Connection or authentication failed! **********");
                e.printStackTrace();

                // The field is closed and cleared so the next attempt builds a fresh connection.
                if(connection!=null)
                {
                    connection.disconnect();
                    connection = null;
                }
            }

            onConnectFinished();
        }

        /**
         * Each archive result element is replaced by its first parsed child, and the four custom
         * blocks in the app namespace are parsed by MegExtensionProvider.
         */
        private void registerExtensionProviders()
        {
            ProviderManager.addExtensionProvider("result", "urn:xmpp:mam:tmp", new EmbeddedExtensionProvider<ExtensionElement>() {
                @Override
                protected ExtensionElement createReturnExtension(String currentElement, String currentNamespace,
                                                                 Map<String, String> attributeMap, List<? extends ExtensionElement> content) {

                    return content.get(0);
                }
            });
            for (String element : new String[]{MESSAGE_INFO, SENDER_ATTENDEE, RECIPIENT_ATTENDEE, MEETING})
                ProviderManager.addExtensionProvider(element, NAMESPACE, new MegExtensionProvider());
        }

        /**
         * On failure, retries in five seconds. On success, drops cached chats from any earlier
         * connection and starts the send thread. loginInProgress is cleared last, after the
         * outcome is acted on.
         */
        public void onConnectFinished()
        {
            if(isConnectedAndAuthenticated() == false)
            {
                handler.postDelayed(reconnectTask, 5*1000);
            }
            else
            {
                synchronized (chats) {
                    chats.clear();
                }
                startConnectThread();
            }

            loginInProgress = false;
        }
    }
}
