/*
 * Builds the login form from configuration flags and starts the chosen login through the
 * networking layer, whose results come back as broadcast events. onCreateView shows or hides the
 * email fields, service buttons and the access-code block; onResume and network-state changes
 * enable the request buttons only while online; onClick routes each button to its handler. Email
 * login and access-code submission check input locally, show a progress dialog and call
 * NetworkingCall, and handleBroadcastEvent closes the dialog for access-code results, then moves
 * to the sign-up form or shows a message. Every message goes through
 * displayLoginFailedValidationMessage.
 */
package com.sollezo.nativenetworking.login;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.constants.NetworkingConstants;
import com.sollezo.eventsmanager.AppConfigurationProvider;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.meglinks.Meglink;
import com.sollezo.nativenetworking.NetworkStateManager;
import com.sollezo.nativenetworking.NetworkingBaseFragment;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.nativenetworking.NetworkingUtils;
import com.sollezo.retrofit.NetworkingCall;
import com.sollezo.utils.ColorUtils;
import com.sollezo.utils.FragmentUtils;
import com.sollezo.utils.NetworkingFragmentUtils;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Login screen: e-mail and password, or one of the enabled accounts (LinkedIn, Facebook,
 * sollezo). "Forgot password" opens the password resend screen. With closed registration an
 * access code is asked first: a valid code leads to the sign-up form, a code already used to
 * the login form.
 */
public class LoginFragment extends NetworkingBaseFragment {

    private EditText emailField;
    private EditText passwordField;
    private Button loginButton;
    private Button forgotPasswordButton;
    private View linkedinButton;
    private View facebookButton;
    private View sollezoButton;
    /**
     * Hidden until a message is shown, and hidden again before each email or service login
     * attempt.
     */
    private TextView validationMessageText;
    /**
     * A banner visible only while offline.
     */
    private View notConnectedLayout;
    /**
     * Shown only with closed registration until the access code has been accepted, and hidden once
     * a code is reported already activated.
     */
    private View accessCodeLayout;
    private EditText accessCodeField;
    private Button accessCodeButton;
    private Button resendAccessCodeButton;

    public static LoginFragment newInstance(Meglink redirectMeglink) {
        LoginFragment fragment = new LoginFragment();
        fragment.setRedirectMeglink(redirectMeglink);
        return fragment;
    }

    /**
     * One type shared by password validation, email login and service login, so the local check
     * and the requests use the same type.
     */
    private NetworkingManager.NetworkingAuthenticationType getLoginType() {
        return AppConfigurationProvider.isGlobitApp() ? NetworkingManager.NetworkingAuthenticationType.GLOBIT_LOGIN
                : NetworkingManager.NetworkingAuthenticationType.LOGIN;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.nn_login_fragment, container, false);
        emailField = rootView.findViewById(R.id.edtTxtEmailOrUsername);
        passwordField = rootView.findViewById(R.id.edtTxtPassword);
        loginButton = rootView.findViewById(R.id.btnLogin);
        forgotPasswordButton = rootView.findViewById(R.id.btnForgotPassword);
        linkedinButton = rootView.findViewById(R.id.btnWithLinkedin);
        facebookButton = rootView.findViewById(R.id.btnWithFacebook);
        sollezoButton = rootView.findViewById(R.id.btnWithSollezo);
        validationMessageText = rootView.findViewById(R.id.txtVwValidationMessage);
        notConnectedLayout = rootView.findViewById(R.id.layout_not_connected);
        accessCodeLayout = rootView.findViewById(R.id.layout_access_code);
        accessCodeField = rootView.findViewById(R.id.edtTxtAccessCode);
        accessCodeButton = rootView.findViewById(R.id.btnAccessCode);
        resendAccessCodeButton = rootView.findViewById(R.id.btnResendAccessCode);

        // Texts come from LocalizationManager keys rather than string resources.
        emailField.setHint(LocalizationManager.getString("input_field_hint_email"));
        passwordField.setHint(LocalizationManager.getString("input_field_hint_password"));
        loginButton.setText(LocalizationManager.getString("button_label_login"));
        forgotPasswordButton.setText(LocalizationManager.getString("button_label_forgot_password"));
        ((TextView) rootView.findViewById(R.id.btnWithLinkedinText)).setText(LocalizationManager.getString("button_label_login_with_linkedin"));
        ((TextView) rootView.findViewById(R.id.btnWithFacebookText)).setText(LocalizationManager.getString("button_label_login_with_facebook"));
        ((TextView) rootView.findViewById(R.id.btnWithSollezoText)).setText(LocalizationManager.getString("button_label_login_with_sollezo"));
        ((TextView) rootView.findViewById(R.id.txt_not_connected)).setText(LocalizationManager.getString("no_internet_connection"));

        // Only the login and access-code buttons use the primary-colour selector; service buttons
        // get their own colours in setupServiceButton.
        loginButton.setBackground(NetworkingUtils.getNetworkingButtonSelector(getActivity(), ColorUtils.getPrimaryColor()));
        setupServiceButton(linkedinButton, AppConfigurationProvider.isNetworkingLinkedinEnabled(), R.color.linkedin_color);
        setupServiceButton(facebookButton, AppConfigurationProvider.isNetworkingFacebookEnabled(), R.color.facebook_color);
        setupServiceButton(sollezoButton, AppConfigurationProvider.isNetworkingSollezoEnabled(), R.color.sollezo_color);
        // One flag drives four views, so with email login disabled "forgot password" is hidden as
        // well.
        boolean emailEnabled = AppConfigurationProvider.isNetworkingEmailEnabled();
        emailField.setVisibility(emailEnabled ? View.VISIBLE : View.GONE);
        passwordField.setVisibility(emailEnabled ? View.VISIBLE : View.GONE);
        loginButton.setVisibility(emailEnabled ? View.VISIBLE : View.GONE);
        forgotPasswordButton.setVisibility(emailEnabled ? View.VISIBLE : View.GONE);

        loginButton.setOnClickListener(this);
        forgotPasswordButton.setOnClickListener(this);
        // Starts hidden even if a message was shown before the view was recreated.
        validationMessageText.setVisibility(View.GONE);

        accessCodeField.setHint(LocalizationManager.getString("input_field_hint_access_code"));
        accessCodeButton.setText(LocalizationManager.getString("button_label_submit_access_code"));
        resendAccessCodeButton.setText(LocalizationManager.getString("button_label_resend_access_code"));
        accessCodeButton.setBackground(NetworkingUtils.getNetworkingButtonSelector(getActivity(), ColorUtils.getPrimaryColor()));
        accessCodeButton.setOnClickListener(this);
        resendAccessCodeButton.setOnClickListener(this);
        // E.g. with closed registration and no accepted code the block is visible; once
        // isAccessCodeAuthenticationSuccessful returns true it stays hidden on later visits.
        accessCodeLayout.setVisibility(AppConfigurationProvider.isNetworkingRegistrationClosed()
                && !NetworkingManager.getInstance(getActivity()).isAccessCodeAuthenticationSuccessful() ? View.VISIBLE : View.GONE);
        return rootView;
    }

    /**
     * Disabled services still get a background and listener; only the visibility hides them.
     */
    private void setupServiceButton(View button, boolean enabled, int colorResource) {
        button.setVisibility(enabled ? View.VISIBLE : View.GONE);
        button.setBackground(NetworkingUtils.getNetworkingSocialNetworkButtonSelector(getResources().getColor(colorResource)));
        button.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // With app-level login, or an empty title, the activity title is left as it is.
        if (!TextUtils.isEmpty(getTitle()) && !AppConfigurationProvider.isAppLevelLoginEnabled()) {
            getActivity().setTitle(LocalizationManager.getString(getTitle()));
        }
        // Any state other than Offline counts as online.
        updateConnectionState(NetworkStateManager.getInstance().getCurrentNetworkState() != NetworkStateManager.NetworkState.Offline);
    }

    @Override
    public void handleNetworkStateChange(boolean wasOnline, boolean isOnline) {
        super.handleNetworkStateChange(wasOnline, isOnline);
        updateConnectionState(isOnline);
    }

    /**
     * The forgot-password and resend-code buttons stay enabled offline because they only open
     * other screens.
     */
    private void updateConnectionState(boolean online) {
        notConnectedLayout.setVisibility(online ? View.GONE : View.VISIBLE);
        loginButton.setEnabled(online);
        accessCodeButton.setEnabled(online);
        linkedinButton.setEnabled(online);
        facebookButton.setEnabled(online);
        sollezoButton.setEnabled(online);
    }

    @Override
    public void onClick(View view) {
        // Compared by identity with the stored views, so clicks from any other view do nothing.
        if (view == loginButton) {
            loginWithEmail();
        } else if (view == forgotPasswordButton) {
            NetworkingFragmentUtils.openPasswordResendScreen(getActivity(), getRedirectMeglink());
        } else if (view == accessCodeButton) {
            submitAccessCode();
        } else if (view == resendAccessCodeButton) {
            // Opens the resend screen for the access code, carrying the same redirect meglink.
            FragmentUtils.pushFragmentToBackStack(getActivity(),
                    ResendCredentialsFragment.newInstance(ResendCredentialsFragment.ResendCredentialsType.ACCESS_CODE), getRedirectMeglink(), true);
        } else if (view == linkedinButton) {
            // Each service is paired with its own preference key, passed along with the service to
            // loginToSocialNetwork.
            loginWithAccount("SHARED_PREFERENCE_LINKEDIN_AUTHORIZATION_IN_PROGRESS", NetworkingManager.NetworkingAuthenticationService.LINKEDIN);
        } else if (view == facebookButton) {
            loginWithAccount("SHARED_PREFERENCE_FACEBOOK_AUTHORIZATION_IN_PROGRESS", NetworkingManager.NetworkingAuthenticationService.FACEBOOK);
        } else if (view == sollezoButton) {
            loginWithAccount("SHARED_PREFERENCE_SOLLEZO_AUTHORIZATION_IN_PROGRESS", NetworkingManager.NetworkingAuthenticationService.SOLLEZO);
        }
    }

    private void loginWithEmail() {
        // The email is trimmed but the password is not, so spaces in a password are kept.
        String email = emailField.getText().toString().trim();
        String password = passwordField.getText().toString();
        // The email is checked first, so with both fields invalid only the email message shows.
        if (!NetworkingUtils.isEmailValid(email)) {
            displayLoginFailedValidationMessage(LocalizationManager.getString("validation_message_invalid_email"), null);
            return;
        }
        if (!NetworkingUtils.isPasswordValid(password, getLoginType())) {
            displayLoginFailedValidationMessage(LocalizationManager.getString("validation_message_invalid_password"), null);
            return;
        }
        // An earlier message is cleared only after both checks pass.
        validationMessageText.setVisibility(View.GONE);
        hideKeyBoard(passwordField.getWindowToken());
        // Recorded on the manager before the request is sent.
        NetworkingManager.getInstance(getActivity()).setLoggedAttendeeAuthenticationEmail(email);

        // The keys "EMAIL_OR_USERNAME" and "password" are passed as is to signupAndLogin.
        Bundle data = new Bundle();
        data.putString("EMAIL_OR_USERNAME", email);
        data.putString("password", password);
        showProgressDialog();
        NetworkingCall.signupAndLogin(getActivity(), data, NetworkingManager.NetworkingAuthenticationService.EMAIL, getLoginType());
    }

    /**
     * With a session the code is added to the attendee's account, otherwise it logs in.
     */
    private void submitAccessCode() {
        String accessCode = accessCodeField.getText().toString().trim();
        // A code that is blank after trimming, e.g. "   ", fails here without a request.
        if (accessCode.isEmpty()) {
            displayLoginFailedValidationMessage(LocalizationManager.getString("validation_message_invalid_access_code"), null);
            return;
        }
        hideKeyBoard(accessCodeField.getWindowToken());
        showProgressDialog();
        // E.g. a stored token "abc" gives true, while a null or empty token gives false, and the
        // flag is passed to accessCodeAuthorization.
        boolean closedNetworking = !TextUtils.isEmpty(NetworkingManager.getInstance(getActivity()).getSessionToken());
        NetworkingCall.accessCodeAuthorization(getActivity(), accessCode, closedNetworking);
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleBroadcastEvent(BroadcastEvent broadcastEvent) {
        // The base handling runs for every event, including those this method then ignores.
        super.handleBroadcastEvent(broadcastEvent);
        // Events arriving while detached, without a bundle or with any other action are left to
        // the base handling alone.
        if (broadcastEvent == null || !isAdded() || broadcastEvent.getBundle() == null
                || (broadcastEvent.getBroadcastEventAction() != BroadcastEvent.BroadcastEventAction.ACCESS_CODE_AUTHENTICATION_FINISHED
                && broadcastEvent.getBroadcastEventAction() != BroadcastEvent.BroadcastEventAction.ACCESS_CODE_CLOSED_NETWORKING_AUTHENTICATION_FINISHED)) {
            return;
        }
        // The dialog is closed for both access-code actions before the result is read.
        dismissProgressDialog();
        // Compared by identity with the NetworkResult constants; any other value, null included,
        // ends in the generic request-failed message.
        Object result = broadcastEvent.getBundle().getSerializable("BROADCAST_PARAM");
        if (result == NetworkingConstants.NetworkResult.Succeeded && getParentFragment() instanceof SignUpLoginParentFragment) {
            // the login tab of the sign-up screen: its sign-up tab takes over
            ((SignUpLoginParentFragment) getParentFragment()).showForm(false);
        } else if (result == NetworkingConstants.NetworkResult.Succeeded) {
            // Outside the combined screen this login screen leaves the back stack before sign-up
            // is pushed, so going back does not return to the access-code form.
            FragmentUtils.removeLastFragmentFromStack(getActivity());
            FragmentUtils.pushFragmentToBackStack(getActivity(), SignupFragment.newInstance(getRedirectMeglink()), getRedirectMeglink(), true);
        } else if (result == NetworkingConstants.NetworkResult.AlreadyActivated) {
            // The code block is hidden, leaving the other login options, and the already-activated
            // message is shown.
            accessCodeLayout.setVisibility(View.GONE);
            displayLoginFailedValidationMessage(LocalizationManager.getString("access_code_already_activated"), null);
        } else if (result == NetworkingConstants.NetworkResult.Failed) {
            displayLoginFailedValidationMessage(LocalizationManager.getString("validation_message_invalid_access_code"), null);
        } else {
            displayLoginFailedValidationMessage(LocalizationManager.getString("error_message_request_failed"), null);
        }
    }

    /**
     * Any social authorization marked in progress is reset first, then the chosen service's login
     * starts with its key, the login type and the redirect meglink.
     */
    private void loginWithAccount(String preferenceKey, NetworkingManager.NetworkingAuthenticationService service) {
        validationMessageText.setVisibility(View.GONE);
        NetworkingManager networkingManager = NetworkingManager.getInstance(getActivity());
        networkingManager.resetAllSocialAuthorizationInProgress(getActivity());
        networkingManager.loginToSocialNetwork(getActivity(), preferenceKey, service, getLoginType(), getRedirectMeglink());
    }

    /**
     * Shows the text under the form.
     */
    @Override
    public String displayLoginFailedValidationMessage(String message, NetworkingManager.NetworkingAuthenticationService service) {
        // The base class builds the text from the message and service; this override shows it and
        // returns it unchanged, and the null check skips the display when no view exists yet.
        String text = super.displayLoginFailedValidationMessage(message, service);
        if (validationMessageText != null) {
            validationMessageText.setText(text);
            validationMessageText.setTextColor(getResources().getColor(R.color.red_color));
            validationMessageText.setVisibility(View.VISIBLE);
        }
        return text;
    }
}
