/*
 * Lists a detail screen's primary action buttons from a list of DetailViewButton items rather than
 * from cursor rows, and routes taps by each button's section string. getView reuses or inflates a
 * row, tags it with its button and position, and attaches the click listener only while connected.
 * bindButton then draws the icon, localized title, colour and bottom margin. onClick reads the tag
 * back and dispatches to a dialog, a screen, the networking manager, the meeting listener or the
 * action listener manager. The favorite action redraws the tapped row in place and then has
 * MainUtils notify this adapter.
 */
package com.sollezo.detailview.sections;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.adapters.MegCursorAdapter;
import com.sollezo.detailview.DetailViewActionListenerManager;
import com.sollezo.detailview.DetailViewSectionManager;
import com.sollezo.dialogs.MegDialogManager;
import com.sollezo.interfaces.OnMeetingRequestListener;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.utils.ColorUtils;
import com.sollezo.utils.MainUtils;
import com.sollezo.utils.NetworkingFragmentUtils;
import com.sollezo.widget.MegTextView;

import java.util.ArrayList;
import java.util.Collections;

public class PrimaryActionsAdapter extends MegCursorAdapter implements View.OnClickListener {

    /**
     * Backing list. Its size is the row count, and its last index gets the larger bottom margin.
     */
    public ArrayList<DetailViewButton> detailViewButtons = new ArrayList<>();
    public DetailViewActionListenerManager actionListenerManager;
    public OnMeetingRequestListener meetingRequestListener;
    public boolean showAsSubFragment;
    /**
     * Decides both the colours (disabled colour or primary colour) and whether rows respond to
     * taps, so set it before the list is drawn.
     */
    public boolean isConnected;
    public Context context;

    public PrimaryActionsAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);

        this.context = context;
    }

    /**
     * The icon is hidden first so a recycled row does not keep a previous button's image; it is
     * shown again only for a non-zero resource. Icon tint and title share one colour: the
     * disabled-button colour when offline and the primary colour when connected.
     */
    public final void bindButton(View view, DetailViewButton button, int position) {
        view.setVisibility(View.VISIBLE);

        ImageView icon = view.findViewById(R.id.button_icon);
        icon.setVisibility(View.GONE);

        int color;

        if (!isConnected) {
            color = context.getResources().getColor(R.color.detail_view_disable_button_color);
        } else {
            color = ColorUtils.getPrimaryColor();
        }

        int imageRes = button.getIcon();
        String title = button.getTitle();

        if (imageRes != 0) {
            icon.setVisibility(View.VISIBLE);
            icon.setImageResource(imageRes);
            icon.setColorFilter(color);
        }

        MegTextView field = view.findViewById(R.id.button_text);
        // The stored title is a localization key, not display text.
        field.setText(LocalizationManager.getString(title));
        field.setTextColor(color);

        applyButtonMargins(view, position);
    }

    public final boolean isShowAsSubFragment() {
        return showAsSubFragment;
    }

    /**
     * Every row first gets the standard bottom margin, and then the row at index size minus one
     * gets the top/bottom detail margin instead; with 3 buttons, position 2 is that row. The reset
     * comes first because a recycled view may have held the last position.
     */
    public final void applyButtonMargins(View convertView, int position) {
        View buttonLayout = convertView.findViewById(R.id.button_layout);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)buttonLayout.getLayoutParams();

        if (params != null) {
            params.setMargins(0, 0, 0, (int) context.getResources().getDimension(R.dimen.detail_view_button_margin_bottom));
            buttonLayout.setLayoutParams(params);
        }

        if ((detailViewButtons.size() - 1) == position) {
            // Finds the same button_layout view again, so this overrides the margin just set.
            View lastButtonLayout = convertView.findViewById(R.id.button_layout);
            ViewGroup.MarginLayoutParams lastParams = (ViewGroup.MarginLayoutParams)lastButtonLayout.getLayoutParams();

            if (lastParams != null) {
                lastParams.setMargins(0, 0, 0, (int) context.getResources().getDimension(R.dimen.detail_view_margin_top_bottom));
                lastButtonLayout.setLayoutParams(lastParams);
            }
        }
    }

    @Override
    public int getCount() {
        return detailViewButtons.size();
    }

    @Override
    public Object getItem(int i) {
        return detailViewButtons.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the item id.
        return i;
    }

    public OnMeetingRequestListener getMeetingRequestListener() {
        return meetingRequestListener;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int i, View convertView, ViewGroup parent) {

        // Reuses the recycled row when one is given, since bindButton resets the visible state it
        // touches.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.primary_action_button_layout, null);
        }

        DetailViewButton button = detailViewButtons.get(i);
        // Button and position are stored as tags so onClick can recover both from the clicked view
        // alone.
        convertView.setTag(button);
        convertView.setTag(R.id.position, i);

        if (isConnected) {
            convertView.setOnClickListener(this);
        } else {
            // Offline rows are shown pressed and lose their listener, so a recycled row that was
            // clickable stops responding.
            convertView.setPressed(true);
            convertView.setOnClickListener(null);
        }

        bindButton(convertView, button, i);

        return convertView;
    }

    @Override
    public void onClick(View view) {

        // Taps without a button tag or a section are ignored, and unknown sections reach the no-op
        // default.
        if (view == null) {
            return;
        }

        DetailViewButton button = (DetailViewButton)view.getTag();

        if (button == null) {
            return;
        }

        String section = button.getSection();

        if (section == null) {
            return;
        }

        MegDialogManager dialogManager = new MegDialogManager(context);

        switch (section) {
            case "delete":
                dialogManager.showDeleteUserDialog();
                break;
            case "change_password":
                // Cases that open screens cast the context to Activity, so they need an adapter
                // built from an Activity.
                NetworkingFragmentUtils.openChangePasswordScreen((Activity)context);
                break;
            case "availability":
                NetworkingFragmentUtils.openAvailabilityScreen((Activity)context, null);
                break;
            case "edit":
                NetworkingFragmentUtils.openEditProfileScreen((Activity)context, null);
                break;
            case "download":
                NetworkingManager.getInstance(context).downloadAttendeeDataTask();
                break;
            case "logout":
                dialogManager.showLogoutDialog();
                break;
            case "message":
                NetworkingFragmentUtils.openConversationScreen((Activity)context, attendee, isShowAsSubFragment());
                break;
            case "meeting":
                // Listener-based actions are dropped without notice when their listener has not
                // been set.
                if (getMeetingRequestListener() != null) {
                    getMeetingRequestListener().onMeetingRequest(attendee);
                }

                break;
            case "add_to_contacts":
                if (actionListenerManager != null) {
                    actionListenerManager.onAddToContactsClickListener();
                }
                break;
            case "add_to_calendar":
                if (actionListenerManager != null) {
                    actionListenerManager.onAddToCalendarClickListener(entity);
                }
                break;
            case "locate_in_map":
                if (actionListenerManager != null) {
                    // The map action receives the current cursor together with the entity.
                    actionListenerManager.onAnnotationClickListener(getCursor(), getEntity());
                }
                break;
            case "favorite":
                if (actionListenerManager != null) {
                    actionListenerManager.onFavoritesClickListener();
                }

                // Redraw the button with the updated favorite state
                bindButton(view, DetailViewSectionManager.getFavoriteDetailViewButton(context, uuid, button), (Integer)view.getTag(R.id.position));
                // Only this adapter is passed, so only it is refreshed after the redraw.
                MainUtils.notifyAdapters(context, Collections.singletonList(this));

                break;
            case "link":
                if (actionListenerManager != null) {
                    actionListenerManager.onNewsEventLinkClickListener();
                }
                break;
            // These four section types share one handler, which receives the section name to tell
            // them apart.
            case "question":
            case "rating":
            case "survey":
            case "voting":
                if (actionListenerManager != null) {
                    actionListenerManager.onSurveyListener(section);
                }
                break;
            case "share":
                if (actionListenerManager != null) {
                    actionListenerManager.onShareClickListener();
                }
                break;
            case "recurring":
                if (actionListenerManager != null) {
                    actionListenerManager.onRecurringSessionClickListener();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Keeps the caller's list itself, so later changes to it appear on the next redraw.
     */
    public void setDetailViewButtons(ArrayList<DetailViewButton> detailViewButtons) {
        this.detailViewButtons = detailViewButtons;
    }

    public void setIsConnected(boolean isConnected) {
        this.isConnected = isConnected;
    }

    public void setMeetingRequestListener(OnMeetingRequestListener meetingRequestListener) {
        this.meetingRequestListener = meetingRequestListener;
    }

    @Override
    public void setOnClickListenersManager(DetailViewActionListenerManager actionListenerManager) {
        this.actionListenerManager = actionListenerManager;
    }

    public void setShowAsSubFragment(boolean showAsSubFragment) {
        this.showAsSubFragment = showAsSubFragment;
    }
}
