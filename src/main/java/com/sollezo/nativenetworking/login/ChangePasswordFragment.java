/*
 * Runs the change-password screen. The user enters the old and new passwords, and one text watcher
 * on both fields decides after every edit whether submit may be enabled. Clicking submit shows a
 * blocking loading dialog and starts NetworkingCall.changePassword. The result comes back later as
 * a CHANGE_PASSWORD_FINISHED BroadcastEvent, delivered on the main thread, which shows a toast and
 * pops this fragment. An offline banner and the submit button also follow network-state changes.
 */
package com.sollezo.nativenetworking.login;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.constants.NetworkingConstants;
import com.sollezo.dialogs.DialogUtils;
import com.sollezo.main.BaseFragment;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.nativenetworking.NetworkStateManager;
import com.sollezo.nativenetworking.NetworkingUtils;
import com.sollezo.retrofit.NetworkingCall;
import com.sollezo.utils.ColorUtils;
import com.sollezo.utils.FragmentUtils;
import com.sollezo.utils.NetworkUtils;
import com.sollezo.utils.NetworkingFragmentUtils;
import com.sollezo.widget.MegButton;
import com.sollezo.widget.MegEditText;
import com.sollezo.widget.MegProcessDialog;
import com.sollezo.widget.MegTextInputLayout;
import com.sollezo.widget.MegTextView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The same instance is registered as the TextWatcher of both password fields, so afterTextChanged
 * re-checks the whole form whichever field changed. It is also passed to setOnClickListener for
 * both buttons, which onClick tells apart by reference.
 */
public class ChangePasswordFragment extends BaseFragment implements TextWatcher {

	public MegButton forgotPasswordButton;
	public View rootView;
	public MegTextView promptText;
	public MegEditText newPasswordEdit;
	public MegEditText oldPasswordEdit;
	public MegTextInputLayout oldPasswordLayout;
	public MegTextInputLayout newPasswordLayout;
	public MegButton changePasswordButton;
	public LinearLayout offlineLayout;
	public TextView notConnectedText;
	/**
	 * The dialog is made non-cancelable in findViews, so it stays up until handleBroadcastEvent
	 * dismisses it.
	 */
	public MegProcessDialog loadingDialog;

	/**
	 * Use this factory method to create a new instance of this fragment.
	 *
	 * @return A new instance of ChangePasswordFragment.
	 */
	public static ChangePasswordFragment newInstance() {
		return new ChangePasswordFragment();
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState
	) {
		// The inflater and container arguments are not used; with a null parent the view is
		// inflated but not attached to anything.
		rootView = View.inflate(getActivity(), R.layout.nn_change_password_fragment, null);
		// findViews must run first, because configureViews and setTexts dereference the fields it
		// fills.
		findViews();
		configureViews();
		setTexts();
		return rootView;
	}

	public final void findViews() {
		promptText = rootView.findViewById(R.id.txtVwChangePasswordPrompt);
		oldPasswordEdit = rootView.findViewById(R.id.edtTxtOldPassword);
		oldPasswordLayout = rootView.findViewById(R.id.edtTxtOldPasswordLayout);
		newPasswordEdit = rootView.findViewById(R.id.edtTxtNewPassword);
		newPasswordLayout = rootView.findViewById(R.id.edtTxtNewPasswordLayout);
		changePasswordButton = rootView.findViewById(R.id.btnChangePassword);
		offlineLayout = rootView.findViewById(R.id.layout_not_connected);
		notConnectedText = offlineLayout.findViewById(R.id.txt_not_connected);
		loadingDialog = new MegProcessDialog(getActivity());
		loadingDialog.setLoadingDialogCancelable(false);
		forgotPasswordButton = rootView.findViewById(R.id.btnForgotPassword);
	}

	public final void configureViews() {
		promptText.setTextColor(getResources().getColor(R.color.networking_screens_text_color));
		oldPasswordEdit.setTextColor(getResources().getColor(R.color.networking_screens_text_color));
		// setFilters replaces the whole filter array, leaving only a 50-character cap on the
		// field.
		oldPasswordEdit.setFilters(new InputFilter[] {new InputFilter.LengthFilter(50)});
		oldPasswordEdit.addTextChangedListener(this);
		newPasswordEdit.setTextColor(getResources().getColor(R.color.networking_screens_text_color));
		newPasswordEdit.setFilters(new InputFilter[] {new InputFilter.LengthFilter(50)});
		newPasswordEdit.addTextChangedListener(this);

		changePasswordButton.setTextColor(getResources().getColor(R.color.primary_foreground_color));
		// Submit starts disabled and is enabled only by afterTextChanged or
		// handledNetworkStateChange.
		disableSubmitButton();
		changePasswordButton.setOnClickListener(this);
		changePasswordButton.setBackgroundDrawable(NetworkingUtils.getNetworkingButtonSelector(getActivity(), ColorUtils.getPrimaryColor()));
		forgotPasswordButton.setOnClickListener(this);
	}

	public final void setTexts() {
		forgotPasswordButton.setText(LocalizationManager.getString("button_label_forgot_old_password"));
		promptText.setText(LocalizationManager.getString("label_change_password"));
		changePasswordButton.setText(LocalizationManager.getString("button_label_submit_change_password"));
		oldPasswordLayout.setHint(LocalizationManager.getString("input_field_hint_old_password"));
		newPasswordLayout.setHint(LocalizationManager.getString("input_field_hint_new_password"));
		notConnectedText.setText(LocalizationManager.getString("no_internet_connection"));
	}

	@Override
	public void onResume() {
		super.onResume();
		configureDrawerIndicatorVisibility(false);
		// getTitle returns a localization key, which is translated before it is set.
		if (!TextUtils.isEmpty(getTitle())) {
			getActivity().setTitle(LocalizationManager.getString(getTitle()));
		}

		// Only the Offline state shows the banner; any other state hides it.
		if (NetworkStateManager.getInstance().getCurrentNetworkState() == NetworkStateManager.NetworkState.Offline) {
			offlineLayout.setVisibility(View.VISIBLE);
		} else {
			offlineLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onPause() {
		// getView is null when no view exists, so the keyboard is hidden only when there is a
		// window token to use.
		if (getView() != null) {
			hideKeyBoard(getView().getWindowToken());
		}
		super.onPause();
	}

	@Override
	public void handledNetworkStateChange() {
		super.handledNetworkStateChange();
		NetworkStateManager.NetworkState currentNetworkState = NetworkStateManager.getInstance().getCurrentNetworkState();
		// States other than Online and Offline leave both the banner and the button as they are.
		if (currentNetworkState == NetworkStateManager.NetworkState.Online) {
			offlineLayout.setVisibility(View.GONE);
			// On reconnect, as in afterTextChanged, only the new password must pass isPasswordValid
			// and the old one must be non-empty.
			if (oldPasswordEdit != null && oldPasswordEdit.getText() != null && newPasswordEdit != null && newPasswordEdit.
					getText() != null && oldPasswordEdit.getText().length() > 0 && NetworkingUtils.isPasswordValid(newPasswordEdit.getText().toString())
			) {
				enableSubmitButton();
			} else {
				disableSubmitButton();
			}
		} else if (currentNetworkState == NetworkStateManager.NetworkState.Offline) {
			offlineLayout.setVisibility(View.VISIBLE);
			disableSubmitButton();
		}
	}

	@Override
	public void onClick(View v) {
		// The keyboard is hidden for either button. The old-password field's window token serves
		// for the whole fragment window.
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null && oldPasswordEdit != null) {
			imm.hideSoftInputFromWindow(oldPasswordEdit.getWindowToken(), 0);
		}
		if (v == changePasswordButton) {
			loadingDialog.showLoadingDialog();
			// Stale field errors are cleared before the request goes out.
			clearOldPasswordError();
			clearNewPasswordError();
			if (oldPasswordEdit == null) {
				return;
			}
			if (oldPasswordEdit.getText() == null) {
				return;
			}
			if (newPasswordEdit == null) {
				return;
			}
			if (newPasswordEdit.getText() == null) {
				return;
			}
			// Both values are trimmed before sending, so " abc " is sent as "abc". The validity
			// check in afterTextChanged runs on the untrimmed text.
			NetworkingCall.changePassword(getActivity(), oldPasswordEdit.getText().toString().trim(), newPasswordEdit.getText().
					toString().trim());
		} else if (v == forgotPasswordButton) {
			NetworkingFragmentUtils.openPasswordResendScreen(getActivity(), null);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}

	@Override
	public void afterTextChanged(Editable s) {
		// Disabling first means every early return below leaves submit disabled; only the fully
		// valid branch enables it again.
		disableSubmitButton();
		// Emptying a field removes any error shown on it.
		if (oldPasswordEdit == null || oldPasswordEdit.getText() == null || oldPasswordEdit.getText().length() == 0) {
			clearOldPasswordError();
		}
		if (newPasswordEdit == null || newPasswordEdit.getText() == null || newPasswordEdit.getText().length() == 0) {
			clearNewPasswordError();
		}
		if (oldPasswordEdit == null || oldPasswordEdit.getText() == null || oldPasswordEdit.getText().length() <= 0) {
			return;
		}
		if (newPasswordEdit == null || newPasswordEdit.getText() == null || newPasswordEdit.getText().length() <= 0) {
			return;
		}
		// With a non-empty old password: a valid new password while online enables submit and
		// clears both errors; a valid one while offline leaves submit disabled with no error; an
		// invalid one shows the error whatever the connectivity.
		if (NetworkingUtils.isPasswordValid(newPasswordEdit.getText().toString()) && NetworkUtils.isInternetActivated(getActivity())) {
			enableSubmitButton();
			clearOldPasswordError();
			clearNewPasswordError();
		} else if (!NetworkingUtils.isPasswordValid(newPasswordEdit.getText().toString())) {
			showInvalidPasswordError();
		}
	}

	public final void disableSubmitButton() {
		changePasswordButton.setEnabled(false);
	}

	public final void enableSubmitButton() {
		changePasswordButton.setEnabled(true);
	}

	public final void clearOldPasswordError() {
		oldPasswordLayout.setErrorEnabled(false);
	}

	public final void clearNewPasswordError() {
		newPasswordLayout.setErrorEnabled(false);
	}

	/**
	 * Only the new-password layout ever gets error text in this class.
	 */
	public final void showInvalidPasswordError() {
		newPasswordLayout.setError(LocalizationManager.getString("validation_message_invalid_password"));
	}

	@Override
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void handleBroadcastEvent(BroadcastEvent broadcastEvent) {
		// The dialog is dismissed for every event, including unrelated actions, before the action
		// is checked.
		if (loadingDialog != null) {
			loadingDialog.dismissLoadingDialog();
		}
		if (broadcastEvent == null) {
			return;
		}
		BroadcastEvent.BroadcastEventAction broadcastEventAction = broadcastEvent.getBroadcastEventAction();
		if (broadcastEventAction == null) {
			return;
		}
		// A finished change pops this fragment whatever the result, including values other than
		// Succeeded and RequestFailed. A missing bundle or result returns early instead.
		if (broadcastEventAction == BroadcastEvent.BroadcastEventAction.CHANGE_PASSWORD_FINISHED) {
			Bundle bundle = broadcastEvent.getBundle();
			if (bundle == null) {
				return;
			}
			// The outcome is read as a Serializable under the "BROADCAST_PARAM" key and cast to
			// NetworkResult.
			NetworkingConstants.NetworkResult networkingResult = (NetworkingConstants.NetworkResult)bundle.getSerializable("BROADCAST_PARAM");
			if (networkingResult == null) {
				return;
			}
			switch (networkingResult) {
				case Succeeded:
					showChangeSuccessToast();
					break;
				case RequestFailed:
					showRequestFailedToast();
					break;
				default:
					break;
			}
			FragmentUtils.removeLastFragmentFromStack(getActivity());
		}
		// Reached for unrelated actions and for finished events that were handled. A null event, a
		// null action, or a missing bundle or result returns before this call.
		super.handleBroadcastEvent(broadcastEvent);
	}

	public final void showChangeSuccessToast() {
		DialogUtils.showToast(getActivity(), LocalizationManager.getString("request_change_password_success"), Toast.LENGTH_SHORT);
	}

	public final void showRequestFailedToast() {
		DialogUtils.showToast(getActivity(), LocalizationManager.getString("error_message_request_failed"), Toast.LENGTH_SHORT);
	}
}
