/*
 * Shows a one-to-one message thread with a remote attendee: a loader feeds stored messages into
 * ConversationAdapter, a header shows the attendee, and an input field with a send button posts
 * new messages. onCreate resolves both attendees and starts the loader. Each finished load marks
 * the thread read, sends broadcasts and asks the server for the attendee's details, whose reply or
 * 404 rewrites the attendee state and refreshes header and input. Input, header click and the
 * not-connected banner follow network state, messaging connection, event configuration and opt-out
 * flags. The connection listener is registered in onResume and removed in onPause.
 */
package com.sollezo.nativenetworking.messaging.conversation;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.favorites.FavoritesManager;
import com.sollezo.interfaces.EditTextImeBackListener;
import com.sollezo.main.FragmentLauncher;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.meglinks.Meglink;
import com.sollezo.meglinks.MeglinkUtils;
import com.sollezo.nativenetworking.NetworkStateManager;
import com.sollezo.nativenetworking.NetworkingBaseFragment;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.nativenetworking.NetworkingUtils;
import com.sollezo.nativenetworking.database.Attendee;
import com.sollezo.nativenetworking.database.AttendeeQueries;
import com.sollezo.nativenetworking.database.MessageQueries;
import com.sollezo.nativenetworking.detail_view.AttendeeDetailsRequest;
import com.sollezo.nativenetworking.messaging.NetworkingMessage;
import com.sollezo.nativenetworking.messaging.NetworkingMessagingManager;
import com.sollezo.shortcuts.ShortcutsManager;
import com.sollezo.utils.BroadcastUtils;
import com.sollezo.utils.ColorUtils;
import com.sollezo.utils.ImageUtils;
import com.sollezo.utils.MainUtils;
import com.sollezo.utils.OrientationUtils;
import com.sollezo.utils.Utils;
import com.sollezo.widget.MegEditText;

import java.util.Collections;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

public class ConversationFragment extends NetworkingBaseFragment implements View.OnTouchListener,
        EditTextImeBackListener, TextWatcher, LoaderManager.LoaderCallbacks<Cursor>,
        NetworkingMessagingManager.OnXMPPConnectionListener {

    /**
     * One loader id is used by every restartLoader call and by destroyLoader, so each restart
     * replaces the running conversation load rather than adding a second one.
     */
    private static final int CONVERSATION_LOADER_ID = 1;
    /**
     * Stroke width in dp, converted to pixels by Utils.dpToPx in applyInputBackground.
     */
    private static final int STROKE_WIDTH = 1;
    public ListView listView;
    public TextView emptyText;
    public MegEditText messageEditText;
    public View sendButton;
    public ImageView sendIcon;
    public ConversationAdapter adapter;
    public ImageView remoteAttendeeImage;
    public TextView titleText;
    public TextView positionText;
    public TextView companyText;
    /**
     * Set in onCreate; updateConnectionState dereferences it with no null check, so it must be
     * available before that method runs.
     */
    public Attendee loggedAttendee;
    public Attendee remoteAttendee;
    /**
     * Must be set through setRemoteAttendeeUuid before onCreate, because loadRemoteAttendee,
     * onCreateLoader and the detail meglink all read it.
     */
    public String remoteAttendeeUuid;
    public TextView notConnectedText;
    public View rootView;
    // Request pending
    public boolean requestPending;
    // Networking data
    public boolean remoteAttendeeOptedOut;
    public boolean remoteAttendeeHidden;

    /**
     * Sets no arguments or uuid; the caller supplies the remote attendee through
     * setRemoteAttendeeUuid before the fragment is created.
     */
    public static ConversationFragment newInstance() {
        return new ConversationFragment();
    }


    @Override
    public void handleNetworkStateChange(boolean networkAvailable, boolean serverAvailable) {
        super.handleNetworkStateChange(networkAvailable, serverAvailable);
        // Re-evaluates the banner and the input state whenever the base class reports a network
        // change.
        updateConnectionState();
    }

    /**
     * Combines five conditions. Example: online, authenticated and neither attendee opted out
     * enables input and hides the banner. Offline shows the banner with the no-internet text and
     * disables input. Online with a remote attendee who has opted out but no authenticated session
     * also hides the banner, because nothing could be sent anyway.
     */
    public final void updateConnectionState() {
        boolean isOnline = NetworkStateManager.getInstance()
                .getCurrentNetworkState() == NetworkStateManager.NetworkState.Online;
        boolean isConnected = NetworkingMessagingManager.getInstance(getActivity())
                .isConnected();
        boolean isConnectedAndAuthenticated = NetworkingMessagingManager.getInstance(getActivity())
                .isConnectedAndAuthenticated();

        boolean networkingMessagesEnabled = CurrentEventConfigurationProvider
                .isNetworkingMessagesEnabled();
        // A null remote attendee counts as opted out, so input stays disabled until
        // loadRemoteAttendee has run.
        boolean sendingDisabled =
                loggedAttendee.isOptedOut() || remoteAttendee == null || remoteAttendee
                        .isOptedOut();
        boolean updateSendingButtonStatus = isOnline && networkingMessagesEnabled &&
                isConnectedAndAuthenticated && !sendingDisabled;

        int visibility = View.GONE;
        // Banner is hidden when online and authenticated, or when online, unauthenticated and
        // sending is disabled; every other case shows it.
        boolean disableMeetingStatus =
                (isOnline && isConnectedAndAuthenticated) || (sendingDisabled && isOnline &&
                        !isConnectedAndAuthenticated);

        if (disableMeetingStatus) {
            visibility = View.GONE;
        } else {
            visibility = View.VISIBLE;
        }

        // Only this lookup is guarded. rootView and notConnectedText are used directly below, so
        // the method needs onCreateView to have run.
        if (getView() != null) {
            getView().findViewById(R.id.layout_not_connected).setVisibility(visibility);
        }

        // Removing the header listener stops the attendee detail view from opening while sending
        // is disabled; the else branch restores it.
        if (sendingDisabled) {
            rootView.findViewById(R.id.layoutRemoteAttendee).setOnClickListener(null);
        } else {
            rootView.findViewById(R.id.layoutRemoteAttendee)
                    .setOnClickListener(ConversationFragment.this);
        }


        // These null checks matter because onDestroyView clears the view fields while connection
        // callbacks may still arrive.
        if (messageEditText != null) {
            messageEditText.setEnabled(updateSendingButtonStatus);

        }

        if (sendButton != null) {
            sendButton.setEnabled(updateSendingButtonStatus);
        }

        if (sendIcon != null) {
            sendIcon.setEnabled(updateSendingButtonStatus);
        }

        // Both server cases use the same text. When online, connected and authenticated, no text
        // is set, but the banner is already GONE in that case.
        notConnectedText.setVisibility(visibility);
        if (!isOnline) {
            notConnectedText.setText(LocalizationManager.getString("no_internet_connection"));
        } else if (!isConnected) {
            notConnectedText.setText(
                    LocalizationManager.getString("no_connection_to_message_server_bar_title"));
        } else if (!isConnectedAndAuthenticated) {
            notConnectedText.setText(
                    LocalizationManager.getString("no_connection_to_message_server_bar_title"));
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter already exists because onCreate runs before onActivityCreated.
        listView.setAdapter(adapter);
    }

    @Override
    public void onClick(View view) {
        // sendMessage reads the field's text, so clearing it must come after the call. Empty or
        // whitespace-only text is ignored there but still cleared here.
        if (view == sendButton) {

            sendMessage();
            // Clear text field
            messageEditText.setText("");

        } else if (view.getId() == R.id.layoutRemoteAttendee) {
            // Attendee detail view
            String detailViewMeglink = MeglinkUtils
                    .getDetailViewMeglink(DatabaseEntityHelper.DatabaseEntityAliases.ATTENDEES,
                            remoteAttendeeUuid);
            // The same meglink is stored under both bundle keys for FragmentLauncher.
            Meglink meglink = new Meglink(detailViewMeglink);

            Bundle bundle = new Bundle();
            bundle.putParcelable("MEGLINK_BUNDLE", meglink);
            bundle.putParcelable("REDIRECT_MEGLINK", meglink);

            FragmentLauncher.handleMeglink(getActivity(), bundle);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Order matters: the adapter needs both attendees, and loadRemoteAttendee may build a
        // placeholder from the uuid and flags set before onCreate.
        loggedAttendee = NetworkingManager.getInstance(getActivity()).getLoggedAttendee();
        loadRemoteAttendee(remoteAttendeeUuid);
        adapter = new ConversationAdapter(getActivity(), loggedAttendee, getRemoteAttendee());
        getLoaderManager().restartLoader(CONVERSATION_LOADER_ID, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The loader is bound to the uuid held when it is created; any bundle passed to
        // restartLoader is ignored here.
        return new ConversationLoader(getActivity(), remoteAttendeeUuid);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.conversation_fragment, container, false);

        listView = (ListView) rootView.findViewById(R.id.lstVwMessages);

        emptyText = (TextView) rootView.findViewById(R.id.txtVwNoMessages);
        emptyText.setText(LocalizationManager.getString("no_messages"));

        messageEditText = (MegEditText) rootView.findViewById(R.id.edtTxtMessageToBeSent);
        // Registered as TextWatcher so that onTextChanged can hide the attendee header while the
        // user types.
        messageEditText.addTextChangedListener(ConversationFragment.this);

        final Activity activity = getActivity();
        messageEditText.setTextColor(
                activity.getResources().getColor(R.color.conversation_send_message_foreground_color));

        messageEditText.setOnEditTextImeBackListener(ConversationFragment.this);
        messageEditText.setOnTouchListener(ConversationFragment.this);
        messageEditText.setLines(1);


        applyInputBackground();

        messageEditText.setOnKeyListener(ConversationFragment.this);
        messageEditText.setHint(LocalizationManager.getString("conversation_message_textbox_hint"));
        messageEditText.setHintTextColor(activity.getResources()
                .getColor(R.color.conversation_send_message_hint_foreground_color));
        // Editor actions go to handleEditorAction, which consumes all of them.
        messageEditText
                .setOnEditorActionListener((v, actionId, event) -> handleEditorAction(v, actionId,
                        event));

        sendButton = rootView.findViewById(R.id.btnSendMessage);
        // Define states
        // Pressed
        final GradientDrawable backgroundPressed = new GradientDrawable();
        backgroundPressed.setColor(ColorUtils.getSecondaryColor());
        backgroundPressed.setShape(GradientDrawable.RECTANGLE);
        backgroundPressed.setCornerRadius(
                (int) getActivity().getResources().getDimension(R.dimen.card_view_corner_radius));
        // Alpha 128 of 255 gives the pressed state about half opacity over the same secondary
        // color.
        backgroundPressed.setAlpha(128);
        // Normal
        final GradientDrawable backgroundNormal = new GradientDrawable();
        backgroundNormal.setColor(ColorUtils.getSecondaryColor());
        backgroundNormal.setShape(GradientDrawable.RECTANGLE);
        backgroundNormal.setCornerRadius(
                (int) getActivity().getResources().getDimension(R.dimen.card_view_corner_radius));
        // Enabled
        final StateListDrawable states = new StateListDrawable();
        // StateListDrawable uses the first matching entry, so pressed wins, then not-enabled (the
        // negative attribute) also gets the faded drawable, and the empty set is the fallback.
        states.addState(new int[]{android.R.attr.state_pressed}, backgroundPressed);
        states.addState(new int[]{-android.R.attr.state_enabled}, backgroundPressed);
        states.addState(new int[]{android.R.attr.state_enabled}, backgroundNormal);
        states.addState(new int[]{}, backgroundNormal);
        sendButton.setBackground(states);

        sendButton.setOnClickListener(ConversationFragment.this);

        // The icon is tinted with the secondary foreground color so it contrasts with the
        // secondary-colored button.
        sendIcon = (ImageView) rootView.findViewById(R.id.imgSendMessage);
        // Set drawable with the send button color
        sendIcon.setImageDrawable(ImageUtils
                .getVectorDrawableWithColor(getResources(), R.drawable.send_message,
                        ColorUtils.getSecondaryForegroundColor()));

        // The list shows emptyText automatically while the adapter has no rows.
        listView.setEmptyView(emptyText);
        remoteAttendeeImage = (ImageView) rootView.findViewById(R.id.image);
        titleText = (TextView) rootView.findViewById(R.id.txtTitle);
        positionText = (TextView) rootView.findViewById(R.id.txtRemoteAttendeePosition);
        companyText = (TextView) rootView.findViewById(R.id.txtRemoteAttendeeCompany);

        // Enabled by default; updateConnectionState later removes this listener when sending is
        // disabled.
        rootView.findViewById(R.id.layoutRemoteAttendee)
                .setOnClickListener(ConversationFragment.this);
        rootView.findViewById(R.id.layoutRemoteAttendee).setVisibility(View.VISIBLE);

        notConnectedText = (TextView) rootView.findViewById(R.id.txt_not_connected);

        return rootView;
    }

    @Override
    public void onDestroyView() {

        // View references are dropped here; methods that may still run afterwards check several of
        // them for null.
        titleText = null;
        positionText = null;
        companyText = null;
        listView = null;
        emptyText = null;
        messageEditText = null;
        sendButton = null;
        remoteAttendeeImage = null;

        // Stopping the loader before super keeps it from delivering a cursor to a destroyed view.
        getLoaderManager().destroyLoader(CONVERSATION_LOADER_ID);

        super.onDestroyView();

        // The adapter outlives the view because it is created in onCreate, so it is cleared and
        // notified rather than recreated.
        adapter.clear();
        MainUtils.notifyAdapters(getActivity(), Collections.singletonList(adapter));
    }

    @Override
    public void onDrawerOpened(@NotNull View view) {
        if (getActivity() != null) {
            getActivity().setTitle(CurrentEventConfigurationProvider.getEventDisplayName());
        }
        // The header is shown again whenever the keyboard is hidden, undoing the hide done on
        // typing or touch.
        hideKeyBoard(messageEditText.getWindowToken());
        rootView.findViewById(R.id.layoutRemoteAttendee).setVisibility(View.VISIBLE);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
        // Refreshes the list after the base class has handled the error.
        MainUtils.notifyAdapters(getActivity(), Collections.singletonList(adapter));
    }

    @Override
    public void onImeBack(MegEditText megEditText, String value) {

        // Triggered by the back key while the keyboard is up; both lookups are guarded because the
        // view may be gone.
        if (getView() != null) {
            hideKeyBoard(getView().getWindowToken());
        }
        if (rootView != null) {
            rootView.findViewById(R.id.layoutRemoteAttendee).setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onPause() {
        super.onPause();

        // Hide keyboard
        hideKeyBoard(messageEditText.getWindowToken());
        rootView.findViewById(R.id.layoutRemoteAttendee).setVisibility(View.VISIBLE);
        // Paired with the registration in onResume, so connection callbacks only arrive while the
        // fragment is resumed.
        NetworkingMessagingManager.getInstance(getActivity()).unRegisterXMPPConnectionListener(this);
    }


    @Override
    public void onResponse(Object response) {
        // Let the base class handle the response, then refresh the adapter
        super.onResponse(response);
        MainUtils.notifyAdapters(getActivity(), Collections.singletonList(adapter));
    }

    @Override
    public void onResume() {
        super.onResume();

        configureDrawerIndicatorVisibility(false);

        // The shortcuts bar is hidden on phones only; tablets keep it.
        if (!OrientationUtils.INSTANCE.isTablet(getActivity())) {
            ShortcutsManager.getInstance(getActivity()).hideShortcutsBar();
        }

        setMarginsToFragmentContainer(false);

        // Put the proper title
        getActivity().setTitle(LocalizationManager.getString("screen_title_conversation"));
        // Header views are refreshed before updateConnectionState, and the listener is registered
        // last, after the initial state is drawn.
        updateRemoteAttendeeViews();
        updateConnectionState();
        rootView.findViewById(R.id.layoutRemoteAttendee).setVisibility(View.VISIBLE);
        NetworkingMessagingManager.getInstance(getActivity()).registerXMPPConnectionListener(this);
    }


    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Any edit hides the header. IME back, the DONE action, drawer opening, pause and resume
        // show it again.
        rootView.findViewById(R.id.layoutRemoteAttendee).setVisibility(View.GONE);

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only the finger-up event hides the header, but the keyboard is requested on every touch
        // event. Returning false lets the EditText still handle the touch normally.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            rootView.findViewById(R.id.layoutRemoteAttendee).setVisibility(View.GONE);
        }
        showKeyBoard(rootView);
        return false;
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Clearing first and restarting with a fresh bundle forces a new load each time the view
        // is rebuilt; onCreateLoader does not read the "time" value.
        adapter.clear();

        Bundle args = new Bundle();
        args.putLong("time", System.currentTimeMillis());
        getLoaderManager().restartLoader(CONVERSATION_LOADER_ID, args, this);
    }

    @Override
    public void onXMPPConnected() {
        // Refreshes the banner and input enablement once the messaging session is up.
        updateConnectionState();
        // Messages missed while disconnected are fetched by the messaging manager after each login.
    }

    @Override
    public void onXMPPDisconnected(Exception e) {
        // The exception is not used; only the visible state is refreshed.
        updateConnectionState();
    }

    /**
     * Calls super.onResponse directly, so the adapter notify in this class's onResponse is
     * skipped. A null or empty JSON object only clears the pending flag.
     */
    private void handleAttendeeResponse(Object response) {
        super.onResponse(response);
        setRequestPending(false);
        if (response == null) {
            return;
        }

        try {
            JSONObject jsonObject = (JSONObject) response;
            if (jsonObject.length() == 0) {
                return;
            }

            Attendee attendee = Attendee.attendeeFromJSON(getActivity(), jsonObject);
            if (attendee != null) {

                // The server's favorite flag is written to local favorites storage before the
                // attendee is reloaded.
                FavoritesManager.getInstance(getActivity())
                        .updateFavoriteState(DatabaseEntityHelper.DatabaseEntityAliases.ATTENDEES,
                                attendee.getUuid(), 0L, attendee.isFavorited());

                // The uuid and flags from the server replace the stored ones before the local row
                // is reloaded. If no row exists, the placeholder takes this response's flags.
                setRemoteAttendeeUuid(attendee.getUuid());
                // These flags must be set before loadRemoteAttendee, since createEmptyAttendee
                // reads them when no local row exists.
                setRemoteAttendeeOptedOut(attendee.isOptedOut());
                setRemoteAttendeeHidden(attendee.isHidden());
                loadRemoteAttendee(attendee.getUuid());
            }

            // Runs even when parsing gave no attendee, redrawing from whatever remoteAttendee
            // already holds.
            updateRemoteAttendeeViews();
            updateConnectionState();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Any error clears the pending flag; only a 404 changes attendee state, and other statuses
     * leave it untouched.
     */
    private void handleAttendeeError(VolleyError error) {
        super.onErrorResponse(error);
        setRequestPending(false);
        NetworkResponse networkResponse = error.networkResponse;
        if (networkResponse != null && networkResponse.statusCode == 404) { // Opted out
            setRemoteAttendeeOptedOut(true);
            setRemoteAttendeeHidden(true);
            // The placeholder keeps the current uuid and takes the flags just set, so it is opted
            // out and hidden, which disables sending.
            remoteAttendee = createEmptyAttendee();

            if (rootView != null && rootView.findViewById(R.id.layoutRemoteAttendee) != null) {
                rootView.findViewById(R.id.layoutRemoteAttendee).setVisibility(View.VISIBLE);
            }

            if (messageEditText != null) {
                // Hide keyboard
                hideKeyBoard(messageEditText.getWindowToken());
            }

            // Incoming messages from this uuid are marked deleted in local storage.
            MessageQueries.getInstance(getActivity())
                    .markAllIncomingConversationsAsDeleted(remoteAttendee.getUuid());

            updateRemoteAttendeeViews();
            updateConnectionState();
        }
    }

    /**
     * Masking with IME_MASK_ACTION strips option flags before comparing with DONE. The method
     * returns true for every action, so no action reaches the default handling.
     */
    private boolean handleEditorAction(TextView v, int actionId, KeyEvent event) {
        // Hide keyboard only on the DONE action
        if ((actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_DONE) {
            if (messageEditText != null) {
                // Hide keyboard
                hideKeyBoard(messageEditText.getWindowToken());
            }
            if (getView() != null) {
                getView().findViewById(R.id.layoutRemoteAttendee).setVisibility(View.VISIBLE);
            }

        }
        return true;
    }

    public void setRemoteAttendeeHidden(boolean hidden) {
        this.remoteAttendeeHidden = hidden;
    }

    public void setRemoteAttendeeOptedOut(boolean optedOut) {
        this.remoteAttendeeOptedOut = optedOut;
    }

    public void setRemoteAttendeeUuid(String remoteAttendeeUuid) {
        this.remoteAttendeeUuid = remoteAttendeeUuid;
    }


    /**
     * Runs after every finished load, so each reload asks the server again unless a request is
     * already pending. getRemoteAttendee() must be non-null here because its uuid is read without
     * a check.
     */
    public final void requestRemoteAttendeeDetails() {

        if (requestPending) {
            return;
        }

        setRequestPending(true);

        // The stored etag goes with the request; it is null when there is no remote attendee.
        String etag = getRemoteAttendee() != null ? getRemoteAttendee().getEtag() : null;

        AttendeeDetailsRequest request = AttendeeDetailsRequest
                .newRequest(getActivity(), getRemoteAttendee().getUuid(), etag,
                        ConversationFragment.this::handleAttendeeResponse,
                        ConversationFragment.this::handleAttendeeError);

        getVolleyNetworkQueue().sendJSONRequest(request);
    }

    public final Attendee createEmptyAttendee() {

        Attendee emptyAttendee = new Attendee();
        emptyAttendee.setUuid(remoteAttendeeUuid);
        emptyAttendee.setOptedOut(remoteAttendeeOptedOut);
        emptyAttendee.setHidden(remoteAttendeeHidden);

        return emptyAttendee;
    }

    /**
     * The activity is captured before the thread starts, so the database call does not depend on
     * getActivity() while the thread runs. The uuid field is read when the thread runs.
     */
    public final void markConversationAsRead() {
        final Activity activity = getActivity();
        if (activity != null && remoteAttendeeUuid != null) {
            new Thread() {
                @Override
                public void run() {
                    MessageQueries.getInstance(activity)
                            .markAllConversationsAsRead(remoteAttendeeUuid);
                }
            }.start();
        }
    }

    /**
     * A null or opted-out attendee gets the opted-out header; the hidden flag is not checked here.
     * Text fields are only overwritten with non-empty values, so an empty name, position or
     * company leaves the previous text.
     */
    public final void updateRemoteAttendeeViews() {
        Attendee attendee = getRemoteAttendee();

        if (attendee == null) {
            showOptedOutAttendee();
            return;
        }

        if (attendee.isOptedOut()) {
            showOptedOutAttendee();
            return;
        }

        String tableAttendeeImageUrl = attendee.getTableImageUrl();
        NetworkingUtils.setupItemImageUrlWithPlaceHolder(getActivity(), remoteAttendeeImage,
                attendee.getInitials(), tableAttendeeImageUrl);

        if (titleText != null && !TextUtils.isEmpty(attendee.getFullName())) {
            titleText.setText(attendee.getFullName());
        }

        if (positionText != null && !TextUtils.isEmpty(attendee.getPosition())) {
            positionText.setText(attendee.getPosition());
        }

        if (companyText != null && !TextUtils.isEmpty(attendee.getCompany())) {
            companyText.setText(attendee.getCompany());
        }
    }

    /**
     * Image background and bitmap are cleared before the logged-out avatar is set, with an empty
     * initials string for the placeholder.
     */
    public final void showOptedOutAttendee() {

        // Clean previous backgrounds
        if (remoteAttendeeImage != null) {
            remoteAttendeeImage.setBackground(null);
            remoteAttendeeImage.setImageBitmap(null);
            remoteAttendeeImage.setBackground(null);
        }

        Bitmap loggedOutAvatar = NetworkingUtils.getLoggedOutAttendeeBitmap(getActivity());

        NetworkingUtils.setupItemImageBitmapWithPlaceHolder(getActivity(), loggedOutAvatar,
                remoteAttendeeImage, "");

        if (titleText != null) {
            titleText.setText(LocalizationManager.getString("opted_out_attendee_message"));
        }
        if (positionText != null) {
            positionText.setText("");
        }

        if (companyText != null) {
            companyText.setText("");
        }
    }

    public final void sendMessage() {

        // Surrounding whitespace is trimmed, so "  " counts as empty and nothing is sent.
        String messageString = messageEditText.getText().toString().trim();

        if (TextUtils.isEmpty(messageString)) {
            return;
        }

        // Server time is preferred for the message timestamp; the device clock is used only when
        // the manager has none.
        Date dateTime = NetworkingMessagingManager.getInstance(getActivity()).getServerTime();

        if (dateTime == null) {
            dateTime = new Date(System.currentTimeMillis());
        }

        Event event = EventsManager.getInstance().getCurrentEvent();

        boolean isEventAvailable = false;

        if (event != null) {
            isEventAvailable = true;
        }

        // The outgoing message starts unsent and already read, and is handed to the messaging
        // manager for delivery.
        NetworkingMessage message = new NetworkingMessage();
        message.setText(messageString);
        message.setRemoteParticipantUuid(remoteAttendeeUuid);
        message.setDateTime(dateTime);
        message.setIncoming(false);
        message.setEventUuidAvailable(isEventAvailable);


        // An event is attached only when a current event exists; otherwise the message has none
        // and the availability flag stays false.
        if (event != null) {
            message.setEvent(
                    NetworkingManager.getMessageOrMeetingEvent(event.getUuid(), null, isEventAvailable));
        }

        message.setSent(false);
        message.setRead(true);

        NetworkingMessagingManager.getInstance(getActivity()).sendConversation(getActivity(), message);

        // Restarting the loader reloads the thread so that the new message appears in the list.
        getLoaderManager().restartLoader(CONVERSATION_LOADER_ID, null, this);
    }

    public final void setRequestPending(boolean requestPending) {
        this.requestPending = requestPending;
    }


    /**
     * Rounded, stroked background for the input, with the same corner radius as the send button.
     */
    public final void applyInputBackground() {

        int strokeWidth = Utils.dpToPx(STROKE_WIDTH, getActivity());

        int color = getActivity().getResources()
                .getColor(R.color.conversation_edit_text_stroke_color);

        int cornerRadious =
                (int) getActivity().getResources().getDimension(R.dimen.card_view_corner_radius);

        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(getActivity().getResources()
                .getColor(R.color.conversation_send_message_background_color));
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setStroke(strokeWidth, color);
        drawable.setCornerRadius(cornerRadious);

        messageEditText.setBackground(drawable);
    }


    /**
     * The parameter is used only for the database lookup. The fallback placeholder reads the uuid
     * field, so callers keep the two in sync, as handleAttendeeResponse does by setting the field
     * first.
     */
    public final void loadRemoteAttendee(String remoteAttendeeUuid) {
        Attendee localAttendee =
                AttendeeQueries.getInstance(getActivity()).getAttendeeFromUuid(remoteAttendeeUuid);
        if (localAttendee == null) {
            remoteAttendee = createEmptyAttendee();
        } else {
            remoteAttendee = localAttendee;
        }
    }

    public Attendee getRemoteAttendee() {
        return remoteAttendee;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Each delivered cursor replaces the adapter's data, then triggers marking read, the
        // shortcut and menu broadcasts, and a detail request for the attendee.
        adapter.setCursor(cursor);

        MainUtils.notifyAdapters(getActivity(), Collections.singletonList(adapter));

        // Mark as read
        markConversationAsRead();

        // Update shortcuts
        BroadcastUtils.sendBroadcastEvent(BroadcastEvent.BroadcastEventAction.UPDATE_SHORTCUTS_ADAPTER);
        BroadcastUtils.sendBroadcastEvent(BroadcastEvent.BroadcastEventAction.UPDATE_MENU);

        requestRemoteAttendeeDetails();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }
}
