/*
 * Shows an opt-in message with one button that, when pressed, clears the logged attendee's
 * opted-out flag and passes the attendee to sendAttendeeDetailsUpdateToServer. The result comes
 * back as a broadcast event on the main thread. On success the fragment requests the attendee's
 * details again, runs the opt-in handling, pops itself from the stack and opens the meglink it was
 * created with. onCreateView calls bindViews, styleViews and setLabels in that order, because the
 * last two use the fields bindViews fills.
 */
package com.sollezo.nativenetworking.login;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.VolleyError;
import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.constants.NetworkingConstants;
import com.sollezo.eventsmanager.AppConfigurationProvider;
import com.sollezo.main.FragmentLauncher;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.meglinks.Meglink;
import com.sollezo.nativenetworking.NetworkStateManager;
import com.sollezo.nativenetworking.NetworkingBaseFragment;
import com.sollezo.nativenetworking.NetworkingLogoutUtils;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.nativenetworking.NetworkingUtils;
import com.sollezo.nativenetworking.communication.MeRequest;
import com.sollezo.nativenetworking.database.Attendee;
import com.sollezo.utils.ColorUtils;
import com.sollezo.utils.FragmentUtils;
import com.sollezo.widget.MegButton;
import com.sollezo.widget.MegTextView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class OptInFragment extends NetworkingBaseFragment
{
    public View rootView;
    public MegTextView tutorialTxt;
    public MegButton cancelBtn;
    public Meglink meglink;

    /**
     * Adapters with the Volley listener shapes, so method references can route the MeRequest
     * callbacks to the base class handlers.
     */
    private void onVolleyResponse(Object volleyResponse)
    {
        super.onResponse(volleyResponse);
    }

    private void onVolleyErrorResponse(VolleyError error)
    {
        super.onErrorResponse(error);
    }

    /**
     * The meglink is kept only in a field and not in the arguments bundle, so it is not restored
     * if the fragment is recreated from saved state.
     */
    public static OptInFragment newInstance(Meglink meglink)
    {
        OptInFragment fragment = new OptInFragment();
        fragment.meglink = meglink;
        return fragment;
    }

    public final void bindViews()
    {
        tutorialTxt = (MegTextView) rootView.findViewById(R.id.txtVwOptInMessage);
        cancelBtn = (MegButton) rootView.findViewById(R.id.btnEmailAuthenticationCancel);
    }

    /**
     * The flag is passed straight into the request. If there is no network queue, the request is
     * built but never sent and no callback fires.
     */
    public final void requestMeDetails(boolean waitForManyAttendees)
    {
        MeRequest meRequest = MeRequest.newRequest(getActivity(), waitForManyAttendees, this::onVolleyResponse, this::onVolleyErrorResponse);

        if (getVolleyNetworkQueue() != null)
        {
            getVolleyNetworkQueue().sendJSONRequest(meRequest);
        }
    }

    public final void styleViews()
    {
        tutorialTxt.setTextColor(getResources().getColor(R.color.networking_screens_text_color));

        cancelBtn.setTextColor(getResources().getColor(R.color.primary_foreground_color));
        cancelBtn.setOnClickListener(this);

        // Disable the opt-in button when there's no network connection
        NetworkStateManager.NetworkState networkState = NetworkStateManager.getInstance().getCurrentNetworkState();
        // Any state other than Online disables the button, not only Offline.
        cancelBtn.setEnabled(networkState == NetworkStateManager.NetworkState.Online);
        cancelBtn.setBackgroundDrawable(NetworkingUtils.getNetworkingButtonSelector(getActivity(),
                ColorUtils.getPrimaryColor()));
    }

    public final void setLabels()
    {
        tutorialTxt.setText(LocalizationManager.getString("opt_in_info_label"));

        cancelBtn.setText(LocalizationManager.getString("opt_in_button_text"));
    }

    /**
     * Does nothing without a logged attendee. Otherwise it changes the attendee object returned by
     * NetworkingManager in place, before the request is sent.
     */
    public final void optInAttendee()
    {
        Attendee attendee = NetworkingManager.getInstance(getActivity()).getLoggedAttendee();
        if(attendee == null) return;

        attendee.setOptedOut(false);

        sendAttendeeDetailsUpdateToServer(attendee, null, false, true);
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleBroadcastEvent(BroadcastEvent broadcastEvent)
    {
        // Runs for every event, including ones ignored below and ones arriving while the fragment
        // is hidden.
        dismissProgressDialog();

        if(!isVisible()) {
            return;
        }

        if (broadcastEvent == null) {
            return;
        }

        BroadcastEvent.BroadcastEventAction action = broadcastEvent.getBroadcastEventAction();
        if (action == null) {
            return;
        }

        // Only a Succeeded result of this action is acted on. Other actions, and other results, go
        // straight to the base handler at the end.
        if (action == BroadcastEvent.BroadcastEventAction.ATTENDEE_DETAILS_UPDATE_FINISHED) {
            Bundle data = broadcastEvent.getBundle();
            if (data == null) {
                return;
            }

            NetworkingConstants.NetworkResult result =
                    (NetworkingConstants.NetworkResult) data.getSerializable("BROADCAST_PARAM");
            if (result == null) {
                return;
            }

            switch (result) {
                case Succeeded:
                    // refresh the logged attendee's details
                    requestMeDetails(true);
                    NetworkingLogoutUtils.handleNetworkingOptIn(getActivity());
                    // pop the current fragment
                    FragmentUtils.removeLastFragmentFromStack(getActivity());

                    // The same meglink goes under both keys. It is null if the fragment was not
                    // made through newInstance.
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("MEGLINK_BUNDLE",meglink);
                    bundle.putParcelable("REDIRECT_MEGLINK",meglink);
                    FragmentLauncher.handleMeglink(getActivity(), bundle);
                    break;
            }
        }

        // Reached for every event that passes the visibility and null checks, including after the
        // success path has popped this fragment.
        super.handleBroadcastEvent(broadcastEvent);
    }

    @Override
    public void handleNetworkStateChange(boolean wasOffline, boolean isOffline)
    {
        super.handleNetworkStateChange(wasOffline, isOffline);

        cancelBtn.setEnabled(isOffline);
    }

    @Override
    public void onClick(View v)
    {
        if(v == cancelBtn){
            optInAttendee();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated with no parent, so the container's layout parameters are not applied to the
        // root.
        rootView = View.inflate(getActivity(), R.layout.nn_opt_in_fragment, null);

        bindViews();
        styleViews();
        setLabels();

        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        Attendee loggedAttendee = NetworkingManager.getInstance(getActivity()).getLoggedAttendee();
        if(loggedAttendee == null) {
            // no logged attendee: reset the full authentication flag
            NetworkingManager.getInstance(getActivity()).setAttendeeFullyAuthenticatedSuccessful(false);
            return;
        }

        boolean isOptedOut = loggedAttendee.isOptedOut();
        // An attendee who is not opted out gets the update sent straight away. If it succeeds,
        // this screen closes and the meglink opens without a button press.
        if (!isOptedOut) {
            optInAttendee();
        }
        else if (!TextUtils.isEmpty(getTitle()) && !AppConfigurationProvider.isAppLevelLoginEnabled()) {
            getActivity().setTitle(LocalizationManager.getString(getTitle()));
        }
    }
}
