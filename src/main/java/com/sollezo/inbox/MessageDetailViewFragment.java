/*
 * Shows one stored inbox message, found by the last path segment of a meglink kept in the fragment
 * arguments. onCreateView loads the message from the message database through a cursor, marks it
 * read, and fills the icon, time, title, body and link button. If no message is found, it returns
 * the layout without marking or binding anything. onResume asks the sync manager for fresh
 * details, and when the sync reports back the message is reloaded and only the icon and body are
 * rebound. Tapping the button opens the message URL as a new meglink.
 */
package com.sollezo.inbox;

import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.inbox.message.Message;
import com.sollezo.inbox.message.MessageManager;
import com.sollezo.interfaces.AsyncResponse;
import com.sollezo.main.BaseFragment;
import com.sollezo.main.FragmentLauncher;
import com.sollezo.meglinks.Meglink;
import com.sollezo.nativenetworking.database.MessageQueries;
import com.sollezo.push.sync.SyncMessagesManager;
import com.sollezo.utils.ColorUtils;
import com.sollezo.utils.HtmlUtils;
import com.sollezo.utils.ImageUtils;

import me.saket.bettermovementmethod.BetterLinkMovementMethod;

public class MessageDetailViewFragment extends BaseFragment implements AsyncResponse {

    /**
     * Taken from the meglink argument in onCreateView and reused by onAsyncResponseProcessFinish
     * to reload the same row; it stays null when there is no meglink argument.
     */
    public String messageUuid;
    /**
     * Null until loaded, and also when no stored row matches the uuid; onCreateView, onResume and
     * onClick check it before using it.
     */
    public Message message;

    /**
     * Keeps the Meglink object on the fragment and also stores its link string under
     * "BUNDLE_MEGLINK", adding to any existing arguments bundle; onCreateView reads the uuid back
     * from that string.
     */
    public static MessageDetailViewFragment newInstance(Meglink meglink) {
        MessageDetailViewFragment fragment = new MessageDetailViewFragment();
        fragment.setMeglink(meglink);

        Bundle args = fragment.getArguments();
        if (args == null) {
            args = new Bundle();
        }

        args.putString("BUNDLE_MEGLINK", meglink.getLink());
        fragment.setArguments(args);

        return fragment;
    }

    //------------------------------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.message_detail_view_fragment, container, false);

        Bundle bundle = getArguments();
        if (bundle != null) {
            String meglink = bundle.getString("BUNDLE_MEGLINK");
            if(meglink != null) {
                // the message uuid is the last path segment of the meglink
                String[] meglinkSplit = meglink.split("/");
                // String.split drops trailing empty strings, so both "a/push/abc" and
                // "a/push/abc/" yield "abc".
                messageUuid = meglinkSplit[meglinkSplit.length - 1];
                message = loadMessage(messageUuid);
            }
        }

        // Returning early keeps an unknown uuid from being marked read and keeps the bind methods
        // from reading a null message.
        if(message == null) {
            return view;
        }
        // Shown is read, however the message was opened (inbox, in-app notice, notification tap).
        MessageManager.getInstance(getActivity()).markMessageAsRead(messageUuid);

        bindTypeIcon(view);
        bindTime(view);
        bindTitle(view);
        bindBody(view);
        bindUrlButton(view);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs before the null check because updateTitle does its own check and simply leaves the
        // title alone when there is no message.
        updateTitle();
        configureDrawerIndicatorVisibility(false);
        if(message == null) {
            return;
        }

        // Passes this fragment as the callback, so onAsyncResponseProcessFinish runs once the
        // detail sync completes.
        SyncMessagesManager.getInstance(getActivity()).syncPushMessageDetails(message.getUuid(), this);
    }

    @Override
    public void onAsyncResponseProcessFinish() {
        // The view can be gone if the fragment was torn down before the sync finished, so nothing
        // is rebound then.
        View currentView = getView();
        if(currentView == null) {
            return;
        }

        // Reads the row again because the sync may have changed it; only the icon and body are
        // rebound, so the title, time and button keep their first values.
        message = loadMessage(messageUuid);

        bindTypeIcon(currentView);
        bindBody(currentView);
    }

    @Override
    public void processAsyncResponseFinish(String uuid, String manageMeetingText) {
        // do nothing
    }

    /**
     * Registered only by bindUrlButton, and only when the message has a non-null URL.
     */
    @Override
    public void onClick(View v) {
        if(message == null) {
            return;
        }

        Meglink meglink = new Meglink(message.getUrl());
        // The target opens full screen unless this fragment is itself shown as a sub-fragment.
        meglink.setShowAsFullScreen(! isShowSubFragment());

        FragmentLauncher.handleMeglink(getActivity(), meglink);
    }

    //------------------------------------------------------------------------

    public final void bindTypeIcon(View view) {
        ImageView image = view.findViewById(R.id.messageTypeIcon);

        if(message == null) {
            return;
        }

        // push messages show their image, with the tinted type icon as placeholder
        if(message.getType() == 3) {
            // The type icon is tinted with the primary colour and serves as the placeholder while
            // the image loads.
            Drawable tmpDrawable = getActivity().getResources().getDrawable(message.getIconLayoutId());
            final PorterDuffColorFilter mColorFilter = new PorterDuffColorFilter(ColorUtils.getPrimaryColor(), PorterDuff.Mode.SRC_IN);
            tmpDrawable.setColorFilter(mColorFilter);

            String imageUrl = message.getDetailImage();

            // Falls back to the table image when the detail image is null, empty, or the literal
            // text "null".
            if (imageUrl == null || imageUrl.equals("") || imageUrl.equals("null")) {
                imageUrl = message.getTableImage();
            }

            ImageUtils.loadImage(getActivity(), imageUrl, tmpDrawable, image);
        } else {
            // Other message types show only their type icon, tinted the same way.
            image.setImageResource(message.getIconLayoutId());
            image.setColorFilter(ColorUtils.getPrimaryColor(), PorterDuff.Mode.SRC_IN);
        }
    }

    public final void bindTitle(View view) {
        TextView title = view.findViewById(R.id.messageTitle);
        // The title view is hidden when the title is null, empty or "null".
        setTextOrHide(title, message.getTitle());
    }

    public final void bindTime(View view) {
        TextView time = view.findViewById(R.id.messageTime);

        if(message == null) {
            return;
        }

        time.setText(message.getFormattedDate(getActivity()));
    }

    public final void bindBody(View view) {
        TextView body = view.findViewById(R.id.messageBody);

        body.setMovementMethod(BetterLinkMovementMethod.newInstance());
        body.setLinksClickable(true);

        // Uses the short text when the long text is null, empty or "null"; if both are like that,
        // setTextOrHide hides the body.
        String longtext = message.getLongText();
        if (longtext == null || longtext.equals("") || longtext.equals("null")) {
            longtext = message.getText();
        }

        setTextOrHide(body, longtext);
        // HtmlUtils gets the same chosen string after setTextOrHide has run.
        HtmlUtils.bindHtmlToTextView(getActivity(), longtext, body);
    }

    public final void bindUrlButton(View view) {
        // This drawable is registered for the pressed state, so the pressed look is the primary
        // colour at alpha 128 of 255, about half transparent.
        GradientDrawable defaultState = new GradientDrawable();
        defaultState.setColor(ColorUtils.getPrimaryColor());
        defaultState.setShape(GradientDrawable.RECTANGLE);
        int radius = (int) getActivity().getResources().getDimension(R.dimen.card_view_corner_radius);
        defaultState.setCornerRadius(radius);
        defaultState.setAlpha(128);

        GradientDrawable activeState = new GradientDrawable();
        activeState.setColor(ColorUtils.getPrimaryColor());
        activeState.setShape(GradientDrawable.RECTANGLE);
        activeState.setCornerRadius((int) getActivity().getResources().getDimension(R.dimen.card_view_corner_radius));

        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, defaultState);
        // An empty state set matches every state, and StateListDrawable uses the first match, so
        // this fallback must be added after the pressed entry.
        stateListDrawable.addState(new int[]{}, activeState);

        Button messageUrlButton = view.findViewById(R.id.messageUrlButton);
        messageUrlButton.setBackground(stateListDrawable);
        messageUrlButton.setTextColor(ColorUtils.getPrimaryForegroundColor());
        messageUrlButton.setText(LocalizationManager.getString("view"));

        // Only a null URL hides the button; an empty string still shows it and makes it clickable.
        if(message.getUrl() == null) {
            messageUrlButton.setVisibility(View.GONE);
        } else {
            messageUrlButton.setOnClickListener(this);
        }
    }

    @Override
    public void updateTitle() {
        if(getActivity() == null || message == null) {
            return;
        }

        getActivity().setTitle(LocalizationManager.getString("detail_view_title_push_message"));
    }

    //------------------------------------------------------------------------

    public final Message loadMessage(String uuid) {
        // Returns null for a null uuid, a null cursor, or a cursor with no rows, and builds the
        // Message from the first row only.
        if(uuid == null) {
            return null;
        }

        Cursor cursor = MessageQueries.getInstance(getActivity()).getMessageCursor(uuid);
        if(cursor == null) {
            return null;
        }

        // An unknown uuid gives an empty cursor and so no message.
        Message loadedMessage = cursor.moveToFirst() ? new Message(cursor) : null;

        // The cursor is closed whether or not a row was found.
        cursor.close();

        return loadedMessage;
    }

    /**
     * Only ever sets the view to GONE and never back to VISIBLE, so a view hidden once stays
     * hidden even if later text is valid.
     */
    public final void setTextOrHide(TextView textView, String text) {
        if(textView == null) {
            return;
        }

        if(text == null || text.equals("") || text.equals("null")) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setText(text);
        }
    }
}
