/*
 * Lets the logged-in attendee choose one of five bundled header background images and save that
 * choice to the server. Creating the fragment starts a profile fetch. Creating the view builds the
 * image list and starts an action mode with a Save item. A successful user-initiated fetch
 * rebuilds the list and keeps any choice already made. Save sends an attendee update whose result
 * comes back as a broadcast event. That event refreshes the profile, shows a toast and, on success
 * or an invalid session, ends the action mode. Ending the action mode always leaves the screen and
 * may follow the meglink. The online flag, set on resume and on network changes, decides whether
 * saving is attempted.
 */
package com.sollezo.nativenetworking.profile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.constants.NetworkingConstants;
import com.sollezo.detailview.sections.ProfileImage;
import com.sollezo.dialogs.DialogUtils;
import com.sollezo.main.FragmentLauncher;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.meglinks.Meglink;
import com.sollezo.nativenetworking.NetworkStateManager;
import com.sollezo.nativenetworking.NetworkingBaseFragment;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.nativenetworking.communication.MeRequest;
import com.sollezo.nativenetworking.database.Attendee;
import com.sollezo.utils.ActionBarUtils;
import com.sollezo.utils.FragmentUtils;
import com.sollezo.utils.MainUtils;
import com.sollezo.utils.StylesAndThemesUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

public class EditProfileHeaderBackgroundFragment extends NetworkingBaseFragment implements ActionMode.Callback {

    /**
     * Read at construction and reread after each user-initiated fetch; a null value there skips
     * rebuilding the list.
     */
    public Attendee loggedAttendee;

    /**
     * Held from startActionMode until onDestroyActionMode clears it, so finishActionMode does
     * nothing once the mode has ended.
     */
    public ActionMode actionMode;
    /**
     * The initial list is replaced by loadDefaultImages on every setupRecyclerView; click
     * positions index into whichever list the adapter was built on.
     */
    public List<ProfileImage> profileImages = new ArrayList<>();
    public ProfileImageAdapter adapter;
    public Meglink meglink;
    public ProgressBar progressBar;
    public View fragmentView;
    /**
     * Written only in onResume and handledNetworkStateChange, so it stays false until the first
     * resume.
     */
    public boolean online;
    public LinearLayout notConnectedLayout;
    /**
     * Applied only when the adapter being replaced had no selection of its own.
     */
    public ProfileImage preSelectedProfileImage;
    private RecyclerItemClickListener itemClickListener;

    public static EditProfileHeaderBackgroundFragment newInstance(Context context, Meglink meglink) {
        EditProfileHeaderBackgroundFragment fragment = new EditProfileHeaderBackgroundFragment();
        fragment.loggedAttendee = NetworkingManager.getInstance(context).getLoggedAttendee();
        fragment.meglink = meglink;
        return fragment;
    }

    @Override
    public void updateFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept and reused; a view that still has a parent cannot be attached
        // to a new container, so it is detached from the old one first.
        if (fragmentView == null)
            fragmentView = View.inflate(getActivity(), R.layout.profile_header_background_layout, null);
        else if (fragmentView.getParent() != null) ((ViewGroup) fragmentView.getParent()).removeView(fragmentView);
        // Runs on every view creation; the framework calls onCreateActionMode right away, which
        // adds the Save item.
        actionMode = getActivity().startActionMode(this);
        notConnectedLayout = (LinearLayout) fragmentView.findViewById(R.id.layout_not_connected);
        ((TextView) notConnectedLayout.findViewById(R.id.txt_not_connected)).setText(LocalizationManager.getString("no_internet_connection"));
        progressBar = (ProgressBar) fragmentView.findViewById(R.id.progress_bar);
        setupRecyclerView();

        return fragmentView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fetch starts before onCreateView, so a fast response may find progressBar unset,
        // which is why the handlers check it for null.
        startFetchingProfile();
    }

    @Override
    public void onResume() {
        super.onResume();
        hideNavigationUI();
        setMarginsToFragmentContainer(false);
        ActionBarUtils.setActionBarBackgroundColor(getActivity());
        if (getProgressDialog() != null) {
            getProgressDialog().setLoadingDialogCancelable(false);
        }
        // Only Offline shows the banner here; any other state counts as online.
        // handledNetworkStateChange, by contrast, reacts only to Online and Offline and leaves the
        // flag alone for other states.
        if (NetworkStateManager.getInstance().getCurrentNetworkState() == NetworkStateManager.NetworkState.Offline) {
            notConnectedLayout.setVisibility(View.VISIBLE);
            online = false;
        } else {
            notConnectedLayout.setVisibility(View.GONE);
            online = true;
        }
    }

    @Override
    public void handledNetworkStateChange() {
        super.handledNetworkStateChange();
        NetworkStateManager.NetworkState currentNetworkState = NetworkStateManager.getInstance().getCurrentNetworkState();
        if (currentNetworkState == NetworkStateManager.NetworkState.Online) {
            notConnectedLayout.setVisibility(View.GONE);
            online = true;
        } else if (currentNetworkState == NetworkStateManager.NetworkState.Offline) {
            notConnectedLayout.setVisibility(View.VISIBLE);
            online = false;
        }
    }

    /**
     * Reached from onDestroyActionMode, so every end of the action mode removes this screen. A
     * redirect follows only when the meglink has a non-empty link, and it is passed under both
     * bundle keys.
     */
    public final void redirectToMeglink() {
        if (getActivity() == null) {
            return;
        }
        FragmentUtils.removeLastFragmentFromStack(getActivity());
        if (meglink != null && !TextUtils.isEmpty(meglink.getLink())) {
            Bundle redirectBundle = new Bundle();
            redirectBundle.putParcelable("MEGLINK_BUNDLE", meglink);
            redirectBundle.putParcelable("REDIRECT_MEGLINK", meglink);
            FragmentLauncher.handleMeglink(getActivity(), redirectBundle);
        }
    }

    public final void startFetchingProfile() {
        DialogUtils.showToast(getActivity(), LocalizationManager.getString("edit_profile_status_message_fetching"), Toast.LENGTH_SHORT);
        sendMeRequest(true);
    }

    /**
     * Called from onCreateView and after each successful user-initiated fetch, on the same reused
     * view. Without removing the old listener, listeners would pile up and each tap would run
     * onItemClick once per setup.
     */
    public final void setupRecyclerView() {
        RecyclerView recyclerView = fragmentView.findViewById(R.id.profile_header_recycler_view);
        if (itemClickListener != null) {
            recyclerView.removeOnItemTouchListener(itemClickListener);
        }
        itemClickListener = new RecyclerItemClickListener(getActivity(),
                recyclerView,
                new RecyclerItemClickListener.OnItemClickCallback() {
                    @Override
                    public void onItemClick(View view, int position) {
                        if (profileImages == null)
                            return;
                        // NO_POSITION is -1 and would throw in profileImages.get.
                        if (position == RecyclerView.NO_POSITION)
                            return;
                        ProfileImage profileImage = profileImages.get(position);
                        // The selection lives in the adapter; notifyDataSetChanged redraws every
                        // row so the highlight moves.
                        adapter.setSelectedImage(profileImage);
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onItemLongPress(View view, int position) {

                    }
                });
        recyclerView.addOnItemTouchListener(itemClickListener);

        // Read before the adapter is replaced, because the new adapter is the one that receives
        // the carried-over choice.
        ProfileImage currentSelection = adapter != null ? adapter.getSelectedImage() : null;
        // profileImages is replaced with a fresh list of five entries before the adapter is built
        // on it.
        loadDefaultImages();
        adapter = new ProfileImageAdapter(getActivity(), profileImages);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        // A selection already made is kept on every setup, including the one that follows a
        // profile fetch; otherwise the preselected image is applied.
        if (currentSelection != null) {
            adapter.setSelectedImage(currentSelection);
        } else if (preSelectedProfileImage != null) {
            adapter.setSelectedImage(preSelectedProfileImage);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Returning true still starts the action mode even when no Save item could be added.
        if (getActivity() == null) {
            return true;
        }
        if (menu == null) {
            return true;
        }

        // Uses R.id.done, the id onActionItemClicked checks to trigger a save.
        menu.add(0, R.id.done, 0, LocalizationManager.getString("save"))
                .setTitle(LocalizationManager.getString("save"))
                .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS |
                        MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Any finishActionMode call leads to onDestroyActionMode and from there to
        // redirectToMeglink.
        if (item.getItemId() == R.id.cancel) {
            finishActionMode();
        }
        // True means the update was sent, and the mode stays open until the broadcast result
        // arrives. False, meaning no selection, offline, or no attendee, ends the mode at once.
        if (item.getItemId() == R.id.done) {
            if (!saveSelectedImage()) {
                finishActionMode();
            }
        }
        return true;
    }

    public final void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Cleared before redirecting so later finishActionMode calls, such as the alert's OK
        // button, do nothing.
        actionMode = null;
        redirectToMeglink();
    }

    /**
     * The userInitiated flag is captured in both callbacks; when it is false, a response only
     * hides the progress bar. No request is sent when the queue is null.
     */
    public final void sendMeRequest(final boolean userInitiated) {
        MeRequest meRequest = MeRequest.newRequest(getActivity(), userInitiated,
                response -> handleFetchResponse(userInitiated, response),
                error -> handleFetchError(userInitiated, error));
        if (getVolleyNetworkQueue() != null) {
            getVolleyNetworkQueue().sendJSONRequest(meRequest);
        }
    }

    private void handleFetchResponse(final boolean userInitiated, final JSONObject response) {
        // The base handler runs first for both paths, before any flag checks.
        super.onResponse(response);
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        if (!userInitiated) {
            return;
        }
        // The attendee is reread from NetworkingManager rather than parsed from the response JSON.
        loggedAttendee = NetworkingManager.getInstance(getActivity()).getLoggedAttendee();
        if (loggedAttendee != null) {
            setupRecyclerView();
        }
    }

    private void handleFetchError(final boolean userInitiated, final VolleyError error) {
        super.onErrorResponse(error);
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        if (!userInitiated) {
            return;
        }
        if (getActivity() == null) {
            return;
        }
        // The toast is shown only on the main thread; an error delivered on another thread shows
        // nothing.
        if (MainUtils.inMainThread()) {
            DialogUtils.showToast(getActivity(),
                    LocalizationManager.getString("edit_profile_error_message_fetch_failed"),
                    Toast.LENGTH_SHORT);
        }
    }

    /**
     * Returns true only once an update request has been sent. The checks run in order: adapter,
     * selection, online flag, list, attendee. Offline also shows a toast and the unsaved-changes
     * dialog.
     */
    public final boolean saveSelectedImage() {
        if (adapter == null) {
            return false;
        }
        ProfileImage profileImage = adapter.getSelectedImage();
        if (profileImage == null) {
            return false;
        }

        if (!online) {
            DialogUtils.showToast(getActivity(),
                    LocalizationManager.getString("attendee_update_failed"),
                    Toast.LENGTH_SHORT);
            showUnsavedChangesDialog();
            return false;
        }
        if (profileImages == null) {
            return false;
        }
        Attendee attendee = NetworkingManager.getInstance(getActivity()).getLoggedAttendee();
        if (attendee == null) {
            return false;
        }
        // The image name is stored, not the drawable id; for example, the third row saves
        // "profile_header_background_3".
        attendee.setHeaderBackground(profileImage.getName());
        // The outcome arrives later as an ATTENDEE_DETAILS_UPDATE_FINISHED broadcast handled in
        // handleBroadcastEvent.
        sendAttendeeDetailsUpdateToServer(attendee, null, false, false);
        return true;
    }

    public final void showUnsavedChangesDialog() {
        if (getActivity() == null) {
            return;
        }

        // The title reuses the no-internet string, since offline is the only path that reaches
        // this dialog.
        AlertDialog alertDialog = new AlertDialog.Builder(StylesAndThemesUtils.getAlertDialogTheme(getActivity()))
                .setTitle(LocalizationManager.getString("no_internet_connection"))
                .setMessage(LocalizationManager.getString("profile_changes_not_saved"))
                .setPositiveButton(LocalizationManager.getString("ok"),
                        (dialog, which) -> onAlertButtonClicked(dialog, which)).create();

        // The dialog is freshly created, so isShowing is false; in practice only a finishing
        // activity stops it from showing.
        if (alertDialog != null && !alertDialog.isShowing() && !getActivity().isFinishing()) {
            alertDialog.show();
        }
    }

    /**
     * OK ends the action mode, which leaves the screen through redirectToMeglink.
     */
    private void onAlertButtonClicked(DialogInterface dialog, int which) {
        finishActionMode();
    }

    /**
     * The order sets adapter positions 0 to 4, and each name matches its drawable resource name.
     */
    public final void loadDefaultImages() {
        profileImages = new ArrayList<ProfileImage>();
        profileImages.add(new ProfileImage("profile_header_background_1", R.drawable.profile_header_background_1));
        profileImages.add(new ProfileImage("profile_header_background_2", R.drawable.profile_header_background_2));
        profileImages.add(new ProfileImage("profile_header_background_3", R.drawable.profile_header_background_3));
        profileImages.add(new ProfileImage("profile_header_background_4", R.drawable.profile_header_background_4));
        profileImages.add(new ProfileImage("profile_header_background_5", R.drawable.profile_header_background_5));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void handleBroadcastEvent(BroadcastEvent broadcastEvent) {

        // The progress bar is hidden for every event, including null and unrelated ones.
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }

        if (broadcastEvent == null) {
            return;
        }
        BroadcastEvent.BroadcastEventAction action = broadcastEvent.getBroadcastEventAction();
        if (action == null) {
            return;
        }

        if (action == BroadcastEvent.BroadcastEventAction.ATTENDEE_DETAILS_UPDATE_FINISHED) {
            dismissProgressDialog();
            // The refresh runs whatever the result; its response rebuilds the list and keeps the
            // current selection.
            sendMeRequest(true); //Refresh attendee
            Bundle bundle = broadcastEvent.getBundle();
            if (bundle == null) {
                return;
            }
            NetworkingConstants.NetworkResult networkResult =
                    (NetworkingConstants.NetworkResult) bundle.getSerializable("BROADCAST_PARAM");
            if (networkResult == null) {
                return;
            }

            // Invalid clears the session token and leaves. RequestFailed keeps the mode open so
            // Save can be retried. Succeeded leaves. Any other result only dismisses the dialog
            // and refreshes.
            switch (networkResult) {
                case Invalid:
                    DialogUtils.showToast(getActivity(),
                            LocalizationManager.getString("edit_profile_error_message_send_failed"),
                            Toast.LENGTH_SHORT);
                    NetworkingManager.getInstance(getActivity()).setSessionToken(null);
                    finishActionMode();
                    break;
                case RequestFailed:
                    DialogUtils.showToast(getActivity(),
                            LocalizationManager.getString("edit_profile_error_message_send_failed"),
                            Toast.LENGTH_SHORT);
                    break;
                case Succeeded:
                    DialogUtils.showToast(getActivity(),
                            LocalizationManager.getString("edit_profile_status_message_success"),
                            Toast.LENGTH_SHORT);
                    finishActionMode();
                    break;
            }
        }
        // The early returns above, for a null event, action, bundle or result, also skip this base
        // handler.
        super.handleBroadcastEvent(broadcastEvent);
    }

    public void setPreSelectedProfileImage(ProfileImage preSelectedProfileImage) {
        this.preSelectedProfileImage = preSelectedProfileImage;
    }

    /**
     * Turns touches on the list into item callbacks through a GestureDetector, without consuming
     * them, so child views and scrolling still get every event.
     */
    public static class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {
        public OnItemClickCallback listener;
        public GestureDetector gestureDetector;

        public interface OnItemClickCallback {
            void onItemClick(View view, int position);

            void onItemLongPress(View view, int position);
        }

        public RecyclerItemClickListener(Context context, final RecyclerView recyclerView, OnItemClickCallback listener) {
            this.listener = listener;
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    // A long press arrives through the detector callback instead of
                    // onInterceptTouchEvent, and its position can be NO_POSITION.
                    View childView = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (childView != null && listener != null)
                        listener.onItemLongPress(childView, recyclerView.getChildPosition(childView));
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
            View childView = view.findChildViewUnder(e.getX(), e.getY());
            // Because of short-circuiting, the detector sees only events over a child while a
            // listener is set; touches on empty space never reach it.
            if (childView != null && listener != null && gestureDetector.onTouchEvent(e))
                listener.onItemClick(childView, view.getChildPosition(childView));
            // Returning false never claims the gesture, so onTouchEvent below is not called for
            // these events.
            return false;
        }

        @Override
        public void onTouchEvent(@NotNull RecyclerView recyclerView, @NotNull MotionEvent motionEvent) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean b) {
        }
    }
}
