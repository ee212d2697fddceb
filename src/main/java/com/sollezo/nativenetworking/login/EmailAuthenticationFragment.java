/*
 * Shows the waiting screen after a verification e-mail has been sent, and polls the server until
 * the address is confirmed. While resumed, a Timer sends a MeRequest on the UI thread about 3 s
 * after resume and then every 10 s. A successful reply marks the attendee as e-mail-authenticated,
 * starts syncing, clears the back stack and opens profile editing. A 401 reply, or either outcome
 * of the cancel request, logs the user out and reopens the access-code screen. The cancel button
 * is enabled only while online.
 */
package com.sollezo.nativenetworking.login;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.VolleyError;
import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.eventsmanager.AppConfigurationProvider;
import com.sollezo.meglinks.Meglink;
import com.sollezo.nativenetworking.NetworkStateManager;
import com.sollezo.nativenetworking.NetworkingBaseFragment;
import com.sollezo.nativenetworking.NetworkingLogoutUtils;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.nativenetworking.communication.CancelEmailAuthenticationRequest;
import com.sollezo.nativenetworking.communication.MeRequest;
import com.sollezo.nativenetworking.list.AttendeesSyncManager;
import com.sollezo.utils.ColorUtils;
import com.sollezo.utils.FragmentUtils;
import com.sollezo.utils.NetworkingFragmentUtils;
import com.sollezo.widget.MegButton;
import com.sollezo.widget.MegProcessDialog;
import com.sollezo.widget.MegTextView;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * The Volley handlers below first call the base class's onResponse or onErrorResponse and then
 * apply this screen's logic.
 */
public class EmailAuthenticationFragment extends NetworkingBaseFragment {
	//region <- Elements ->
	public View rootView;
	/**
	 * Set only by newInstance and passed on to whichever screen is opened next.
	 */
	public Meglink meglink;

	// Views
	public MegTextView titleText;
	public MegTextView emailText;
	public MegTextView openLinkText;
	public MegTextView changeEmailLabel;
	public MegButton cancelButton;
	public MegProcessDialog loadingDialog;

	// Polling
	public Timer pollTimer;
	/**
	 * Replaced on each startPolling and set to null by stopPolling.
	 */
	public TimerTask pollTask;
	//endregion

	//region <- Constructors and Initializers ->
	public static EmailAuthenticationFragment newInstance(Meglink meglink) {
		EmailAuthenticationFragment fragment = new EmailAuthenticationFragment();
		fragment.meglink = meglink;
		return fragment;
	}
	//endregion

	//region <- Lifecycle Callbacks ->
	@Override
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState
	) {
		rootView = View.inflate(
				getActivity(),
				R.layout.nn_email_authentication_fragment,
				null
		);

		findViews();
		applyTextColors();
		populateTexts();

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Polling starts on each resume and stops on pause, so requests go out only while the
		// screen is in the foreground.
		startPolling();

		// No title is set when app-level login is enabled.
		if (!TextUtils.isEmpty(getTitle()) &&
				!AppConfigurationProvider.isAppLevelLoginEnabled()) {
			getActivity().setTitle(LocalizationManager.getString(getTitle()));
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Covers a pending cancel request when the screen is paused.
		if (loadingDialog.isLoadingDialogShowing()) {
			loadingDialog.dismissLoadingDialog();
		}
		stopPolling();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// stopPolling tolerates null fields, so calling it after onPause has already stopped
		// polling does nothing.
		stopPolling();
	}
	//endregion

	//region <- Volley Responses ->
	private void onCancelSuccess(Object response) {
		super.onResponse(response);
		// Success and failure of the cancel request both lead back to the access-code screen.
		returnToAccessCode();
	}

	private void onCancelError(VolleyError error) {
		super.onErrorResponse(error);
		returnToAccessCode();
	}

	private void onMeSuccess(JSONObject response) {
		super.onResponse(response);
		// Polling stops before navigating, so no further MeRequest is queued for this screen.
		stopPolling();
		onAuthenticated();
	}

	private void onMeError(VolleyError error) {
		super.onErrorResponse(error);
		// Only a 401 ends the flow. Other errors, including ones with no networkResponse, leave
		// polling running for the next tick.
		if (error.networkResponse != null && error.networkResponse.statusCode == 401) {
			returnToAccessCode();
		}
	}
	//endregion

	//region <- Headless Methods ->
	public final void onAuthenticated() {
		// The flag, the sync and the device registration all happen before the back stack is
		// cleared and profile editing opens.
		NetworkingManager.getInstance(getActivity()).setAttendeeEmailAuthenticatedSuccessfully(true);
		AttendeesSyncManager.getInstance(getActivity()).sync();
		NetworkingManager.getInstance(getActivity()).registerDeviceToNetworking();

		FragmentUtils.clearFragmentBackStack(getActivity());
		NetworkingFragmentUtils.openEditProfileScreen(getActivity(), meglink);
	}

	public final void findViews() {
		titleText = rootView.findViewById(R.id.txtVwEmailAuthenticationTitle);
		emailText = rootView.findViewById(R.id.txtVwEmailAuthenticationEmail);
		openLinkText = rootView.findViewById(R.id.txtVwEmailAuthenticationMessage);
		changeEmailLabel = rootView.findViewById(R.id.txtVwEmailAuthenticationChangeEmailLabel);
		cancelButton = rootView.findViewById(R.id.btnEmailAuthenticationCancel);
		loadingDialog = new MegProcessDialog(getActivity());
		loadingDialog.setLoadingDialogCancelable(false);
	}

	public final ColorStateList createButtonColorStates() {
		int primaryColor = ColorUtils.getPrimaryColor();

		// The first matching state set wins, and every entry maps to the primary color except the
		// disabled one. An enabled, unpressed button matches the second entry (primary). A
		// disabled, unpressed button matches the fourth (disabled_state_color). A disabled but
		// pressed button matches the first (primary).
		int[][] states = new int[][]{new int[]{android.R.attr.state_pressed}, new int[]{android.R.
				attr.state_enabled}, new int[]{android.R.attr.state_focused, android.R.attr.state_pressed}, new int[]{-android.
				R.attr.state_enabled}, new int[]{}};
		int[] colors = new int[]{primaryColor, primaryColor, primaryColor, getResources().getColor(R.color.
				disabled_state_color), primaryColor};
		return new ColorStateList(states, colors);
	}

	public final void returnToAccessCode() {
		stopPolling();

		// The full-authentication flag is cleared before logout and the switch to the access-code
		// screen.
		NetworkingManager.getInstance(getActivity()).setAttendeeFullyAuthenticatedSuccessful(false);
		NetworkingLogoutUtils.logoutUser(getActivity());
		NetworkingFragmentUtils.openAccessCodeScreen(getActivity(), meglink, false);
	}

	public final void sendCancelRequest() {
		CancelEmailAuthenticationRequest request = CancelEmailAuthenticationRequest.newRequest(
				getActivity(),
				this::onCancelSuccess,
				this::onCancelError
		);
		getVolleyNetworkQueue().sendJSONRequest(request);
	}

	public final void fetchMe() {
		MeRequest request = MeRequest.newRequest(
				getActivity(),
				false,
				this::onMeSuccess,
				this::onMeError
		);
		// If the queue is null this tick sends nothing, and the next tick tries again.
		if (getVolleyNetworkQueue() != null) {
			getVolleyNetworkQueue().sendJSONRequest(request);
		}
	}

	public final void applyTextColors() {
		titleText.setTextColor(getResources().getColor(R.color.
				networking_screens_text_color));
		emailText.setTextColor(getResources().getColor(R.color.
				networking_screens_text_color));
		openLinkText.setTextColor(getResources().getColor(R.color.
				networking_screens_text_color));
		changeEmailLabel.setTextColor(getResources().getColor(R.color.
				networking_screens_text_color));

		cancelButton.setTextColor(createButtonColorStates());
		cancelButton.setOnClickListener(this);
		NetworkStateManager.NetworkState state = NetworkStateManager.getInstance().getCurrentNetworkState();
		// Sets the initial state; handleNetworkStateChange keeps it in step after that.
		cancelButton.setEnabled(state == NetworkStateManager.NetworkState.Online);
	}

	public final void populateTexts() {
		titleText.setText(LocalizationManager.getString("email_verification_email_sent"));
		String authenticationEmail = NetworkingManager.getInstance(getActivity()).getLoggedAttendeeAuthenticationEmail();
		emailText.setText(authenticationEmail);
		openLinkText.setText(LocalizationManager.getString("email_verification_open_link"));
		changeEmailLabel.setText(LocalizationManager.getString("email_verification_change_email_label"));
		cancelButton.setText(LocalizationManager.getString("email_verification_change_email_button_text"));
	}

	// Periodically asks the server whether the e-mail address has been confirmed
	public final void startPolling() {
		pollTimer = new Timer();
		// run executes on the Timer's own thread. It skips the tick if the fragment has no
		// activity, and otherwise sends the request from the UI thread.
		pollTask = new TimerTask() {
			private void poll() {
				fetchMe();
			}

			@Override
			public void run() {
				if (getActivity() == null) {
					return;
				}
				getActivity().runOnUiThread(() -> poll());
			}
		};
		// A 3000 ms delay with a 10000 ms period polls at about 3 s, 13 s, 23 s and so on. At
		// fixed rate, delayed runs are made up in quick succession.
		pollTimer.scheduleAtFixedRate(pollTask, 3000, 10000);
	}

	public final void stopPolling() {
		if (pollTimer != null) {
			// Cancelling the Timer drops all scheduled runs and ends its thread; a Timer cannot be
			// reused afterwards, so startPolling always builds a new one.
			pollTimer.cancel();
		}
		if (pollTask != null) {
			pollTask.cancel();
		}
		pollTimer = null;
		pollTask = null;
	}
	//endregion

	//region <- Event Listeners ->
	@Override
	public void handleNetworkStateChange(
			boolean wasOnline,
			boolean isOnline
	) {
		super.handleNetworkStateChange(wasOnline, isOnline);
		// The cancel button follows connectivity, because cancelling needs a network request.
		cancelButton.setEnabled(isOnline);
	}
	//endregion

	//region <- On Click Listeners ->
	@Override
	public void onClick(View v) {
		if (v == cancelButton) {
			// The dialog cannot be cancelled by the user; onPause dismisses it if it is still
			// showing.
			loadingDialog.showLoadingDialog();
			sendCancelRequest();
		}
	}
	//endregion
}
