/*
 * Lets the user ask for an access code or a password to be sent again, depending on the
 * ResendCredentialsType given to newInstance. The email field is checked on each edit. Submit is
 * enabled only for a non-empty, valid email while the device reports internet access, and network
 * changes and onResume toggle a not-connected banner. Submit shows a loading dialog and calls
 * NetworkingCall with the trimmed text. The answer arrives as a broadcast event that dismisses the
 * dialog and shows a field error, a failure toast, or a success toast before closing the screen
 * one second later.
 */
package com.sollezo.nativenetworking.login;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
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
import com.sollezo.eventsmanager.AppConfigurationProvider;
import com.sollezo.main.BaseFragment;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.nativenetworking.NetworkStateManager;
import com.sollezo.nativenetworking.NetworkingUtils;
import com.sollezo.retrofit.NetworkingCall;
import com.sollezo.utils.ColorUtils;
import com.sollezo.utils.FragmentUtils;
import com.sollezo.utils.NetworkUtils;
import com.sollezo.widget.MegButton;
import com.sollezo.widget.MegEditText;
import com.sollezo.widget.MegProcessDialog;
import com.sollezo.widget.MegTextInputLayout;
import com.sollezo.widget.MegTextView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ResendCredentialsFragment extends BaseFragment implements TextWatcher
{
    public View rootView;
    public MegTextView promptTxt;
    public MegEditText emailOrUsername;
    public MegButton submitBtn;
    public MegProcessDialog progressDialog;
    public MegTextInputLayout emailLayout;
    public TextView notConnectedTxt;
    /**
     * Set by the factory and also read back from the arguments in onCreateView. styleViews and
     * setLabels call equals on it, so it must be non-null before they run.
     */
    public ResendCredentialsType type;
    public LinearLayout notConnectedLayout;

    private static final String ARG_TYPE = "type";
    /**
     * Runs the delayed close on the main thread. onDestroyView clears its queue, so a pending
     * close never runs after the view is gone.
     */
    private final Handler closeHandler = new Handler(Looper.getMainLooper());

    /**
     * The type is stored both in the field and in the arguments bundle, so a fragment recreated
     * from saved state can still recover it.
     */
    public static ResendCredentialsFragment newInstance(ResendCredentialsType type) {
        ResendCredentialsFragment fragment = new ResendCredentialsFragment();
        fragment.type = type;
        Bundle args = new Bundle();
        args.putSerializable(ARG_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Removes whatever fragment is last on the activity's stack, not this instance by reference.
     */
    private void closeScreen(){
        FragmentUtils.removeLastFragmentFromStack(getActivity());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {

    }

    /**
     * The order of the checks decides the outcome. For example, "ab" shows the invalid-email error
     * and disables submit, while a valid address with no internet clears the error but keeps
     * submit disabled.
     */
    @Override
    public void afterTextChanged(Editable s)
    {
        if (emailOrUsername == null) {
            return;
        }

        if (emailOrUsername.getText() == null) {
            return;
        }

        // Clearing the field removes the error and disables the submit button.
        if (emailOrUsername.getText().toString().length() == 0) {
            clearError();
            disableSubmit();
            return;
        }

        // Only an email check is applied, even though the field name mentions a username.
        if (!NetworkingUtils.isEmailValid(emailOrUsername.getText().toString())) {
            showInvalidEmailError();
            disableSubmit();
            return;
        }

        if (!NetworkUtils.isInternetActivated(getActivity())) {
            clearError();
            disableSubmit();
            return;
        }

        // Reached only for a non-empty, valid email with internet available.
        enableSubmit();
        clearError();
    }

    public final void enableSubmit()
    {
        submitBtn.setEnabled(true);
    }

    public final void clearError()
    {
        emailLayout.setErrorEnabled(false);
    }

    public final void disableSubmit()
    {
        submitBtn.setEnabled(false);
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleBroadcastEvent(BroadcastEvent broadcastEvent)
    {
        // The base handler runs first for every event, before the null checks below.
        super.handleBroadcastEvent(broadcastEvent);

        if (broadcastEvent == null) {
            return;
        }

        BroadcastEvent.BroadcastEventAction action = broadcastEvent.getBroadcastEventAction();
        if (action == null) {
            return;
        }

        // Built for every event but posted only on a Succeeded result.
        Runnable closeFragment = this::closeScreen;

        // Dismissing the dialog before reading the bundle means it closes even when the bundle or
        // result is missing.
        if (action == BroadcastEvent.BroadcastEventAction.ACCESS_CODE_RESEND_FINISHED) {
            if (progressDialog != null) {
                progressDialog.dismissLoadingDialog();
            }

            Bundle data = broadcastEvent.getBundle();
            if (data == null) {
                return;
            }

            NetworkingConstants.NetworkResult result =
                    (NetworkingConstants.NetworkResult) data.getSerializable("BROADCAST_PARAM");
            if (result == null) {
                return;
            }

            // Results other than these three leave the screen as it is, with the dialog already
            // dismissed.
            switch (result) {
                case Succeeded:
                    DialogUtils.showToast(getActivity(), LocalizationManager.getString("request_access_code_success"), Toast.LENGTH_SHORT);

                    // The close is posted one second later rather than done at once. If the view
                    // is destroyed first, onDestroyView cancels it.
                    closeHandler.postDelayed(closeFragment, 1000L);
                    break;
                // A not-found email reuses the same field error that the input validation shows.
                case EmailNotFound:
                    showInvalidEmailError();
                    break;
                case RequestFailed:
                    showRequestFailed();
                    break;
            }
        } else if (action == BroadcastEvent.BroadcastEventAction.PASSWORD_RESEND_FINISHED) {
            if (progressDialog != null) {
                progressDialog.dismissLoadingDialog();
            }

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
                    DialogUtils.showToast(getActivity(), LocalizationManager.getString("request_password_success"), Toast.LENGTH_SHORT);

                    closeHandler.postDelayed(closeFragment, 1000L);
                    break;
                case EmailNotFound:
                    showInvalidEmailError();
                    break;
                case RequestFailed:
                    showRequestFailed();
                    break;
            }
        }

    }

    public final void showRequestFailed()
    {
        String msg = LocalizationManager.getString("error_message_request_failed");
        DialogUtils.showToast(getActivity(), msg, Toast.LENGTH_SHORT);
    }

    public final void showInvalidEmailError()
    {
        emailLayout.setError(LocalizationManager.getString("validation_message_invalid_email"));
    }

    @Override
    public void handledNetworkStateChange()
    {
        super.handledNetworkStateChange();

        NetworkStateManager.NetworkState networkState = NetworkStateManager.getInstance().getCurrentNetworkState();

        // When back online, submit is enabled again only if the current text passes the email
        // check, matching afterTextChanged. States other than Online and Offline change nothing
        // here.
        if (networkState == NetworkStateManager.NetworkState.Online) {
            notConnectedLayout.setVisibility(View.GONE);

            if (NetworkingUtils.isEmailValid(emailOrUsername.getText().toString())) {
                enableSubmit();
            }
            else {
                disableSubmit();
            }
        } else if (networkState == NetworkStateManager.NetworkState.Offline) {
            notConnectedLayout.setVisibility(View.VISIBLE);
            disableSubmit();
        }
    }

    @Override
    public void onClick(View v)
    {
        // The keyboard is hidden for any click, before the view is checked.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm != null && emailOrUsername != null){
            imm.hideSoftInputFromWindow(emailOrUsername.getWindowToken(), 0);
        }

        if (v == submitBtn) {
            // start progress dialog
            progressDialog.showLoadingDialog();

            clearError();

            // Leading and trailing whitespace is trimmed only here. afterTextChanged validated the
            // untrimmed text.
            if (type.equals(ResendCredentialsType.ACCESS_CODE)) {
                NetworkingCall.requestAccessCode(emailOrUsername.getText().toString().trim());
            } else if (type.equals(ResendCredentialsType.PASSWORD)) {
                NetworkingCall.requestPassword(emailOrUsername.getText().toString().trim());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = View.inflate(getActivity(), R.layout.nn_resend_credentials_fragment, null);

        // Restores the type when the field is empty, for example after recreation, before the
        // steps below use it.
        if (type == null && getArguments() != null) {
            type = (ResendCredentialsType) getArguments().getSerializable(ARG_TYPE);
        }

        bindViews();
        styleViews();
        setLabels();

        return rootView;
    }

    @Override
    public void onPause()
    {
        // The keyboard is hidden before the base pause runs, using the field's window token.
        hideKeyBoard(emailOrUsername.getWindowToken());
        super.onPause();
    }

    @Override
    public void onDestroyView()
    {
        // Passing null removes every pending callback, including the delayed close.
        closeHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        configureDrawerIndicatorVisibility(false);

        if (!TextUtils.isEmpty(getTitle()) && !AppConfigurationProvider.isAppLevelLoginEnabled())
        {
            getActivity().setTitle(LocalizationManager.getString(getTitle()));
        }

        NetworkStateManager.NetworkState networkState = NetworkStateManager.getInstance().getCurrentNetworkState();
        // Only Offline shows the banner here. Every other state hides it.
        if (networkState == NetworkStateManager.NetworkState.Offline) {
            notConnectedLayout.setVisibility(View.VISIBLE);
        }
        else {
            notConnectedLayout.setVisibility(View.GONE);
        }
    }

    public final void bindViews()
    {
        promptTxt = (MegTextView) rootView.findViewById(R.id.txtVwEnterEmailPrompt);
        emailOrUsername = (MegEditText) rootView.findViewById(R.id.edtTxtEmailOrUsername);
        emailLayout = (MegTextInputLayout) rootView.findViewById(R.id.edtTxtEmailOrUsernameLayout);
        submitBtn = (MegButton) rootView.findViewById(R.id.btnResendCredentials);

        // not connected section
        notConnectedLayout = (LinearLayout) rootView.findViewById(R.id.layout_not_connected);
        // Looked up inside the banner layout rather than from the root.
        notConnectedTxt = (TextView) notConnectedLayout.findViewById(R.id.txt_not_connected);

        // Marked not cancelable. In this class it is dismissed only when a resend-finished event
        // arrives.
        progressDialog = new MegProcessDialog(getActivity());
        progressDialog.setLoadingDialogCancelable(false);
    }

    public final void styleViews()
    {
        // Both branches apply the same color.
        if (type.equals(ResendCredentialsType.ACCESS_CODE)) {
            promptTxt.setTextColor(getResources().getColor(R.color.networking_screens_text_color));
        } else if (type.equals(ResendCredentialsType.PASSWORD)) {
            promptTxt.setTextColor(getResources().getColor(R.color.networking_screens_text_color));
        }
        emailOrUsername.setTextColor(getResources().getColor(R.color.networking_screens_text_color));
        // Caps input at 50 characters. The watcher attached next calls afterTextChanged after
        // every edit.
        emailOrUsername.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
        emailOrUsername.addTextChangedListener(this);
        emailOrUsername.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        submitBtn.setTextColor(getResources().getColor(R.color.primary_foreground_color));

        // Submit starts disabled until afterTextChanged or a network change enables it.
        disableSubmit();

        submitBtn.setOnClickListener(this);
        submitBtn.setBackgroundDrawable(NetworkingUtils.getNetworkingButtonSelector(getActivity(),
                ColorUtils.getPrimaryColor()));
    }

    public final void setLabels()
    {
        // The prompt and button text depend on the type. The hint and the banner text are shared
        // by both types.
        if (type.equals(ResendCredentialsType.ACCESS_CODE)) {
            promptTxt.setText(LocalizationManager.getString("label_enter_access_code_resend"));
            submitBtn.setText(LocalizationManager.getString("button_label_submit_access_code_resend"));
        } else if (type.equals(ResendCredentialsType.PASSWORD)) {
            promptTxt.setText(LocalizationManager.getString("label_enter_password_resend"));
            submitBtn.setText(LocalizationManager.getString("button_label_submit_password_resend"));
        }

        emailLayout.setHint(LocalizationManager.getString("input_field_hint_email"));

        notConnectedTxt.setText(LocalizationManager.getString("no_internet_connection"));
    }

    /**
     * Chooses which request onClick sends and which labels setLabels shows.
     */
    public enum ResendCredentialsType {
        ACCESS_CODE,
        PASSWORD
    }
}
