/*
 * Runs a sign-up screen offering an email form and several social sign-up services, and starts the
 * chosen sign-up. onCreateView inflates the layout and reads the redirect link from the arguments.
 * It then calls bindViews, configureViews and setLocalizedTexts in that order, because the later
 * two use the fields the first assigns. Whether a button is enabled depends on the agree switch,
 * device connectivity and per-service configuration flags; text changes, switch toggles and
 * network state changes all re-run that check. A service click shows a disclaimer dialog, and
 * agreeing calls loginWithService, which shows a blocking loading dialog and hands off to
 * NetworkingManager or NetworkingCall. That dialog and the shared "authentication in progress"
 * preference are cleared when a broadcast event arrives or the fragment pauses.
 */
package com.sollezo.nativenetworking.login;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.sollezo.ApplicationManager;
import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.eventsmanager.AppConfigurationProvider;
import com.sollezo.main.EventsListActivity;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.meglinks.Meglink;
import com.sollezo.nativenetworking.NetworkStateManager;
import com.sollezo.nativenetworking.NetworkingBaseFragment;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.nativenetworking.NetworkingUtils;
import com.sollezo.retrofit.NetworkingCall;
import com.sollezo.utils.ColorUtils;
import com.sollezo.utils.HtmlUtils;
import com.sollezo.utils.NetworkUtils;
import com.sollezo.utils.StylesAndThemesUtils;
import com.sollezo.widget.MegButton;
import com.sollezo.widget.MegEditText;
import com.sollezo.widget.MegProcessDialog;
import com.sollezo.widget.MegTextInputLayout;
import com.sollezo.widget.MegTextView;

import me.saket.bettermovementmethod.BetterLinkMovementMethod;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Sign-up screen offering email/password registration and LinkedIn, Facebook and sollezo sign-up.
 * Every action button stays disabled until the agree switch is checked and the device has
 * internet.
 */
public class SignupFragment extends NetworkingBaseFragment
        implements CompoundButton.OnCheckedChangeListener, TextWatcher, View.OnFocusChangeListener {
    /**
     * Root of the inflated layout, assigned in onCreateView. Every lookup in bindViews goes
     * through it, so it must be set before bindViews runs.
     */
    public View rootView;
    public MegTextView orSeparatorText;
    public MegTextView registerText;
    public MegTextInputLayout emailLayout;
    public MegTextInputLayout passwordLayout;
    public MegTextInputLayout firstNameLayout;
    public MegTextInputLayout lastNameLayout;
    public MegTextView emailPasswordLabel;
    public MegEditText emailField;
    public MegEditText passwordField;
    public MegEditText firstNameField;
    public MegEditText lastNameField;
    /**
     * validationMessageText is the inline message under the email form, filled by
     * showFormValidationError and the failed-validation overrides. validationMessageView is only
     * hidden and recolored in this class.
     */
    public MegTextView validationMessageText;
    public MegTextView validationMessageView;
    public MegButton signupButton;
    public Switch agreeSwitch;
    public TextView agreeText;
    /**
     * Created as non-cancelable in bindViews. loginWithService shows it, and it is dismissed on a
     * broadcast event, on pause, or when a sign-up call throws.
     */
    public MegProcessDialog processDialog;
    public LinearLayout notConnectedLayout;
    public TextView notConnectedText;
    public TextView disclaimerText;
    /**
     * Read from the arguments in onCreateView and passed on to every social sign-up call. The
     * email path does not use it.
     */
    public Meglink redirectMeglink;
    /**
     * The three service buttons are plain Views wired to this fragment's onClick, which tells them
     * apart by reference comparison.
     */
    public View linkedinButton;
    public View sollezoButton;
    public View facebookButton;

    public TextView linkedinButtonText;
    public TextView facebookButtonText;
    public TextView sollezoButtonText;
    public View orLayout;

    /**
     * The fragment should be built through this factory, because onCreateView reads
     * REDIRECT_MEGLINK from getArguments() without a null check, so a fragment without arguments
     * would throw there.
     */
    public static SignupFragment newInstance(Meglink redirectMeglink) {
        Bundle arguments = new Bundle();
        arguments.putParcelable(REDIRECT_MEGLINK, redirectMeglink);
        SignupFragment fragment = new SignupFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Overridden with an empty body, so the inherited session check does nothing on this screen.
     */
    @Override
    public void checkSessionTokenExists() {
    }

    /**
     * Each button ends up enabled only if enabled is true, the switch is checked and internet is
     * active. For example, enabled=true with the switch unchecked disables all four. Unlike the
     * per-service updaters, it ignores the per-service configuration flags; this class calls it
     * only with false.
     */
    public final void setAllButtonsEnabled(boolean enabled) {
        boolean agreeTermsChecked = agreeSwitch != null && agreeSwitch.isChecked() && NetworkUtils.isInternetActivated(getActivity());
        signupButton.setEnabled(enabled && agreeTermsChecked);
        linkedinButton.setEnabled(enabled && agreeTermsChecked);
        facebookButton.setEnabled(enabled && agreeTermsChecked);
        sollezoButton.setEnabled(enabled && agreeTermsChecked);
    }

    /**
     * Callers pass either isFormValid() or false, so the switch and connectivity checks here
     * repeat part of what isFormValid already tested.
     */
    public final void updateSignupButtonEnabled(boolean enabled) {
        boolean agreeTermsChecked = agreeSwitch != null && agreeSwitch.isChecked() && NetworkUtils.isInternetActivated(getActivity());
        signupButton.setEnabled(enabled && agreeTermsChecked);
    }

    /**
     * Adds the service's configuration flag to the shared switch-and-internet condition.
     * configureViews passes the current internet state and handledNetworkStateChange passes true.
     * The same pattern holds for the Facebook and LinkedIn updaters below.
     */
    public final void updateSollezoButtonEnabled(boolean enabled) {
        boolean agreeTermsChecked = agreeSwitch != null && agreeSwitch.isChecked() && NetworkUtils.isInternetActivated(getActivity()) && AppConfigurationProvider.isNetworkingSollezoEnabled();
        sollezoButton.setEnabled(enabled && agreeTermsChecked);
    }

    public final void updateFacebookButtonEnabled(boolean enabled) {
        boolean agreeTermsChecked = agreeSwitch != null && agreeSwitch.isChecked() && NetworkUtils.isInternetActivated(getActivity()) && AppConfigurationProvider.isNetworkingFacebookEnabled();
        facebookButton.setEnabled(enabled && agreeTermsChecked);
    }

    public final void updateLinkedinButtonEnabled(boolean enabled) {
        boolean agreeTermsChecked = agreeSwitch != null && agreeSwitch.isChecked() && NetworkUtils.isInternetActivated(getActivity()) && AppConfigurationProvider.isNetworkingLinkedinEnabled();
        linkedinButton.setEnabled(enabled && agreeTermsChecked);
    }

    /**
     * Drives the sign-up button on every keystroke. All of the following must hold: switch
     * checked, internet available, and the fields accepted by NetworkingUtils (the names only
     * with open registration). The password rule depends on the registration type from
     * getRegistrationType().
     */
    public final boolean isFormValid() {
        // Short-circuit order means the text fields are read only once the switch and connectivity
        // checks pass. With closed registration the name checks are skipped entirely, so empty
        // names still give a valid form.
        boolean isFormValid = agreeSwitch != null &&
                agreeSwitch.isChecked() &&
                NetworkUtils.isInternetActivated(getActivity()) &&
                (AppConfigurationProvider.isNetworkingRegistrationClosed() || (NetworkingUtils.isFirstNameValid(firstNameField.getText().toString()) &&
                NetworkingUtils.isLastNameValid(lastNameField.getText().toString()))) &&
                NetworkingUtils.isEmailValid(emailField.getText().toString()) &&
                NetworkingUtils.isPasswordValid(passwordField.getText().toString(),
                        getRegistrationType());
        return isFormValid;
    }

    /**
     * Clears both message views and the error state of all four input layouts. It runs before each
     * service attempt so that stale errors do not stay on screen.
     */
    public final void hideValidationMessages() {
        validationMessageView.setVisibility(View.GONE);
        validationMessageText.setVisibility(View.GONE);
        emailLayout.setErrorEnabled(false);
        passwordLayout.setErrorEnabled(false);
        lastNameLayout.setErrorEnabled(false);
        firstNameLayout.setErrorEnabled(false);
    }

    /**
     * Checked gives a primary-colored thumb and a dark gray track; unchecked gives a light gray
     * thumb and a primary-colored track. MULTIPLY blends these with the drawables' own colors, so
     * the result also depends on the theme's switch drawables.
     */
    public final void updateAgreeSwitchColors(boolean agreeTermsChecked) {
        if (agreeSwitch == null) {
            return;
        }

        if (agreeSwitch.getThumbDrawable() != null) {
            agreeSwitch.getThumbDrawable().setColorFilter(agreeTermsChecked ? ColorUtils.getPrimaryColor() : Color.LTGRAY, PorterDuff.Mode.MULTIPLY);
        }

        if (agreeSwitch.getTrackDrawable() != null) {
            agreeSwitch.getTrackDrawable().setColorFilter(agreeTermsChecked ? Color.DKGRAY : ColorUtils.getPrimaryColor(), PorterDuff.Mode.MULTIPLY);
        }

        // The switch is recolored before this early return, so a missing label still leaves the
        // switch colors updated.
        if (agreeText == null) {
            return;
        }

        agreeText.setTextColor(agreeTermsChecked ? ColorUtils.getPrimaryColor() : Color.DKGRAY);
    }

    /**
     * Only the first failing rule is shown, in the order password, email, last name, first name.
     * onClick calls this only when its combined check fails. Under closed registration that check
     * fails only on email or password, and both are tested before the names, so no name message
     * appears in that mode.
     */
    public final void showFormValidationError() {
        String newErrorMessage = "";
        if (!NetworkingUtils.isPasswordValid(passwordField.getText().toString(),
                getRegistrationType())) {
            newErrorMessage = LocalizationManager
                    .getString("validation_message_invalid_password");
        } else if (!NetworkingUtils.isEmailValid(emailField.getText().toString())) {
            newErrorMessage = LocalizationManager
                    .getString("validation_message_invalid_email");
        } else if (!NetworkingUtils.isLastNameValid(lastNameField.getText().toString())) {
            newErrorMessage = LocalizationManager
                    .getString("validation_message_invalid_last_name");
        } else if (!NetworkingUtils.isFirstNameValid(firstNameField.getText().toString())) {
            newErrorMessage = LocalizationManager
                    .getString("validation_message_invalid_first_name");
        }

        // If every rule passes, the message stays the empty string set above and the view is still
        // made visible.
        validationMessageText.setText(newErrorMessage);
        validationMessageText.setVisibility(View.VISIBLE);
    }

    /**
     * OPEN_SIGNUP when open registration is configured, otherwise CLOSED_SIGNUP. The same value
     * goes to password validation and to every sign-up call, so the password rule and the sign-up
     * flow follow one flag.
     */
    public final NetworkingManager.NetworkingAuthenticationType getRegistrationType() {
        NetworkingManager.NetworkingAuthenticationType registrationType = NetworkingManager.NetworkingAuthenticationType.CLOSED_SIGNUP;
        return AppConfigurationProvider.isNetworkingRegistrationOpen()
                ? NetworkingManager.NetworkingAuthenticationType.OPEN_SIGNUP
                : registrationType;
    }

    public final void bindViews() {
        linkedinButton = rootView.findViewById(R.id.btnWithLinkedin);
        linkedinButtonText = rootView.findViewById(R.id.btnWithLinkedinText);
        facebookButton = rootView.findViewById(R.id.btnWithFacebook);
        facebookButtonText = rootView.findViewById(R.id.btnWithFacebookText);
        sollezoButton = rootView.findViewById(R.id.btnWithSollezo);
        sollezoButtonText = rootView.findViewById(R.id.btnWithSollezoText);
        validationMessageView = rootView.findViewById(R.id.txtVwValidationMessage);
        orLayout = rootView.findViewById(R.id.nn_or_layout);
        orSeparatorText = rootView.findViewById(R.id.txtVwOr);
        registerText = rootView.findViewById(R.id.txtVwRegister);
        emailPasswordLabel = rootView.findViewById(R.id.txtVwSignUpWithEmailPasswordLabel);
        emailField = rootView.findViewById(R.id.edtTxtEmailOrUsername);
        emailLayout = rootView.findViewById(R.id.edtTxtEmailOrUsernameLayout);
        firstNameField = rootView.findViewById(R.id.edtTxtFirstName);
        firstNameLayout = rootView.findViewById(R.id.edtTxtFirstNameLayout);
        lastNameField = rootView.findViewById(R.id.edtTxtLastName);
        lastNameLayout = rootView.findViewById(R.id.edtTxtLastNameLayout);
        passwordField = rootView.findViewById(R.id.edtTxtPassword);
        passwordLayout = rootView.findViewById(R.id.edtTxtPasswordLayout);
        validationMessageText = rootView.findViewById(R.id.txtVwSignUpWithEmailPasswordValidationMessage);
        signupButton = rootView.findViewById(R.id.btnSignupWithEmailAndPassword);
        notConnectedLayout = rootView.findViewById(R.id.layout_not_connected);
        // Looked up inside notConnectedLayout rather than the root, so that layout must be found
        // first.
        notConnectedText = notConnectedLayout.findViewById(R.id.txt_not_connected);
        disclaimerText = rootView.findViewById(R.id.disclaimer_info);
        agreeText = rootView.findViewById(R.id.agree_text);
        agreeSwitch = rootView.findViewById(R.id.agree_switch);

        // Non-cancelable so the user cannot dismiss the loading dialog while a sign-up request is
        // running.
        processDialog = new MegProcessDialog(getActivity());
        processDialog.setLoadingDialogCancelable(false);
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleBroadcastEvent(BroadcastEvent broadcastEvent) {
        // Any broadcast event received here clears the in-progress flag before the base class
        // handles the event, whatever kind of event it is.
        ApplicationManager.getInstance(getActivity()).getAppSharedPreferences().edit()
                .putBoolean("SHARED_PREFERENCE_AUTHENTICATION_IN_PROGRESS", false)
                .apply();

        // Dismissed only if it is showing, because events can arrive when no sign-up is running.
        if (processDialog != null && processDialog.isLoadingDialogShowing()) {
            processDialog.dismissLoadingDialog();
        }

        super.handleBroadcastEvent(broadcastEvent);
    }

    /**
     * A null service returns before the loading dialog is shown, so nothing changes on screen.
     */
    public final void loginWithService(NetworkingManager.NetworkingAuthenticationService socialNetworkService) {
        if (socialNetworkService == null) {
            return;
        }
        // Shown before the switch so every branch starts with it visible. The social branches
        // leave it open, so it closes later on a broadcast event or on pause. The email branch
        // closes it only if signupWithEmail throws.
        processDialog.showLoadingDialog();
        try {
            // Runs before any branch, including email, every time a service is started.
            NetworkingManager.getInstance(getActivity()).resetAllSocialAuthorizationInProgress(getActivity());

            switch (socialNetworkService) {
                case LINKEDIN:
                    // Each social branch passes its own preference key together with the service,
                    // the registration type from getRegistrationType() and the redirect link.
                    NetworkingManager.getInstance(getActivity()).loginToSocialNetwork(
                            getActivity(),
                            "SHARED_PREFERENCE_LINKEDIN_AUTHORIZATION_IN_PROGRESS",
                            NetworkingManager.NetworkingAuthenticationService.LINKEDIN, getRegistrationType(), redirectMeglink);
                    break;
                case FACEBOOK:
                    NetworkingManager.getInstance(getActivity()).loginToSocialNetwork(
                            getActivity(),
                            "SHARED_PREFERENCE_FACEBOOK_AUTHORIZATION_IN_PROGRESS",
                            NetworkingManager.NetworkingAuthenticationService.FACEBOOK, getRegistrationType(), redirectMeglink);
                    break;
                case EMAIL:
                    // Old validation messages are cleared before the email request so that they do
                    // not sit beside the loading dialog.
                    hideValidationMessages();
                    signupWithEmail();
                    break;
                case SOLLEZO:
                    NetworkingManager.getInstance(getActivity()).loginToSocialNetwork(
                            getActivity(),
                            "SHARED_PREFERENCE_SOLLEZO_AUTHORIZATION_IN_PROGRESS",
                            NetworkingManager.NetworkingAuthenticationService.SOLLEZO, getRegistrationType(), redirectMeglink);
            }
        } catch (Exception e) {
            // An exception is logged and the loading dialog is dismissed.
            e.printStackTrace();
            // Only exceptions thrown synchronously inside this try reach here; the dialog is
            // closed so the screen is not left blocked.
            processDialog.dismissLoadingDialog();
        }
    }

    public final void configureViews() {
        // Link movement methods make the HTML links in the disclaimer and agree texts tappable
        // after bindHtmlToTextView fills them.
        disclaimerText.setMovementMethod(BetterLinkMovementMethod.newInstance());
        disclaimerText.setLinksClickable(true);
        HtmlUtils.bindHtmlToTextView(getActivity(), LocalizationManager.getString("disclaimer_info"), disclaimerText);
        agreeText.setMovementMethod(BetterLinkMovementMethod.newInstance());
        agreeText.setLinksClickable(true);
        HtmlUtils.bindHtmlToTextView(getActivity(), LocalizationManager.getString("agree_to_disclaimer"), agreeText);

        // The switch is forced unchecked, so every action button starts disabled whatever the
        // connectivity. The listener is attached only afterwards, so this initial setChecked does
        // not trigger onCheckedChanged.
        agreeSwitch.setChecked(false);
        updateAgreeSwitchColors(false);
        agreeSwitch.setOnCheckedChangeListener(this);

        // A service button is shown, styled and wired only when its configuration flag is set.
        // Otherwise it keeps the visibility it has in the layout and has no click listener.
        if (AppConfigurationProvider.isNetworkingLinkedinEnabled()) {
            linkedinButton.setVisibility(View.VISIBLE);
            linkedinButton.setBackgroundDrawable(NetworkingUtils.getNetworkingSocialNetworkButtonSelector(getActivity().getResources().getColor(R.color.linkedin_color)));
            linkedinButton.setOnClickListener(this);
            linkedinButtonText.setTextColor(getResources().getColor(R.color.primary_foreground_color));
            updateLinkedinButtonEnabled(NetworkUtils.isInternetActivated(getActivity()));
        }

        if (AppConfigurationProvider.isNetworkingFacebookEnabled()) {
            facebookButton.setVisibility(View.VISIBLE);
            facebookButton.setBackgroundDrawable(NetworkingUtils.getNetworkingSocialNetworkButtonSelector(getActivity().getResources().getColor(R.color.facebook_color)));
            facebookButton.setOnClickListener(this);
            facebookButtonText.setTextColor(getResources().getColor(R.color.primary_foreground_color));
            updateFacebookButtonEnabled(NetworkUtils.isInternetActivated(getActivity()));
        }

        if (AppConfigurationProvider.isNetworkingSollezoEnabled()) {
            sollezoButton.setVisibility(View.VISIBLE);
            sollezoButton.setBackgroundDrawable(NetworkingUtils.getNetworkingSocialNetworkButtonSelector(getActivity().getResources().getColor(R.color.sollezo_color)));
            sollezoButton.setOnClickListener(this);
            sollezoButtonText.setTextColor(getResources().getColor(R.color.primary_foreground_color));
            updateSollezoButtonEnabled(NetworkUtils.isInternetActivated(getActivity()));
        }

        validationMessageView.setTextColor(getResources().getColor(R.color.red_color));
        validationMessageView.setVisibility(View.GONE);

        // The "or" separator shows when at least one social service is enabled.
        if (AppConfigurationProvider.isNetworkingLinkedinEnabled() || AppConfigurationProvider.isNetworkingSollezoEnabled() || AppConfigurationProvider.isNetworkingFacebookEnabled()) {
            orLayout.setVisibility(View.VISIBLE);
        }

        orSeparatorText.setTextColor(getResources().getColor(R.color.in_view_separator_color));
        registerText.setTextColor(getResources().getColor(R.color.in_view_separator_color));

        // With email sign-up disabled, the whole email form is hidden and the method returns
        // early. No text watchers or focus listeners are attached and the sign-up button is never
        // wired. orLayout is also hidden, even if it was made visible just above.
        if (!AppConfigurationProvider.isNetworkingEmailEnabled()) {
            orLayout.setVisibility(View.GONE);
            orSeparatorText.setVisibility(View.GONE);
            emailPasswordLabel.setVisibility(View.GONE);
            emailField.setVisibility(View.GONE);
            firstNameField.setVisibility(View.GONE);
            firstNameLayout.setVisibility(View.GONE);
            lastNameField.setVisibility(View.GONE);
            lastNameLayout.setVisibility(View.GONE);
            passwordField.setVisibility(View.GONE);
            passwordLayout.setVisibility(View.GONE);
            validationMessageText.setVisibility(View.GONE);
            signupButton.setVisibility(View.GONE);
            return;
        }

        // The email/password label appears only when the email form is the sole option, meaning no
        // social service is enabled.
        if (!AppConfigurationProvider.isNetworkingLinkedinEnabled() && !AppConfigurationProvider.isNetworkingSollezoEnabled() && !AppConfigurationProvider.isNetworkingFacebookEnabled()) {
            emailPasswordLabel.setVisibility(View.VISIBLE);
            emailPasswordLabel.setTextColor(getResources().getColor(R.color.networking_screens_text_color));
        }
        emailField.setTextColor(getResources().getColor(R.color.networking_screens_text_color));
        // setFilters replaces any existing filters, leaving a 50-character cap on each field it is
        // applied to.
        emailField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
        emailField.addTextChangedListener(this);
        emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailField.setOnFocusChangeListener(this);

        // Under closed registration the name fields are hidden and get no listeners; isFormValid
        // skips the names in this mode as well.
        if (AppConfigurationProvider.isNetworkingRegistrationClosed()) {
            firstNameField.setVisibility(View.GONE);
            firstNameLayout.setVisibility(View.GONE);
            lastNameField.setVisibility(View.GONE);
            lastNameLayout.setVisibility(View.GONE);
        } else {
            firstNameLayout.setVisibility(View.VISIBLE);
            firstNameField.setVisibility(View.VISIBLE);
            firstNameField.setTextColor(getResources().getColor(R.color.networking_screens_text_color));
            firstNameField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
            firstNameField.addTextChangedListener(this);
            firstNameField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
            firstNameField.setOnFocusChangeListener(this);

            lastNameLayout.setVisibility(View.VISIBLE);
            lastNameField.setVisibility(View.VISIBLE);
            lastNameField.setTextColor(getResources().getColor(R.color.networking_screens_text_color));
            lastNameField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
            lastNameField.addTextChangedListener(this);
            lastNameField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
            lastNameField.setOnFocusChangeListener(this);
        }
        passwordField.setTextColor(getResources().getColor(R.color.networking_screens_text_color));
        passwordField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
        passwordField.addTextChangedListener(this);
        passwordField.setOnFocusChangeListener(this);

        validationMessageText.setTextColor(getResources().getColor(R.color.red_color));
        validationMessageText.setVisibility(View.GONE);
        signupButton.setTextColor(getResources().getColor(R.color.primary_foreground_color));
        // Starts disabled; afterTextChanged or a network state change enables it once the form is
        // valid.
        updateSignupButtonEnabled(false);
        signupButton.setOnClickListener(this);
        signupButton.setBackgroundDrawable(NetworkingUtils.getNetworkingButtonSelector(getActivity(), ColorUtils.getPrimaryColor()));
    }

    /**
     * Sets labels on every button, including hidden ones. It runs after configureViews and changes
     * only text, not visibility or state.
     */
    public final void setLocalizedTexts() {
        linkedinButtonText.setText(LocalizationManager.getString("button_label_sign_up_with_linkedin"));
        sollezoButtonText.setText(LocalizationManager.getString("button_label_sign_up_with_sollezo"));
        facebookButtonText.setText(LocalizationManager.getString("button_label_sign_up_with_facebook"));
        orSeparatorText.setText(LocalizationManager.getString("option_separator_title"));
        registerText.setText(LocalizationManager.getString("signup_separator_text"));
        emailPasswordLabel.setText(LocalizationManager.getString("signup_screen_info_label"));
        emailLayout.setHint(LocalizationManager.getString("input_field_hint_email"));
        firstNameLayout.setHint(LocalizationManager.getString("input_field_hint_first_name"));
        lastNameLayout.setHint(LocalizationManager.getString("input_field_hint_last_name"));
        passwordLayout.setHint(LocalizationManager.getString("input_field_hint_create_password"));
        signupButton.setText(LocalizationManager.getString("button_label_submit_signup"));
        notConnectedText.setText(LocalizationManager.getString("no_internet_connection"));
    }

    /**
     * A null service shows no dialog. Agreeing goes to onAgreeDisclaimer, which starts the
     * sign-up; disagreeing only dismisses.
     */
    public final void showDisclaimerDialog(NetworkingManager.NetworkingAuthenticationService socialNetworkService) {
        if (socialNetworkService == null) {
            return;
        }

        String alertTitle = "";
        String alertMessage = "";
        switch (socialNetworkService) {
            case LINKEDIN:
                alertTitle = LocalizationManager.getString("linkedin_disclaimer_alert_title");
                alertMessage = LocalizationManager.getString("linkedin_disclaimer_alert_message");
                break;
            case FACEBOOK:
                alertTitle = LocalizationManager.getString("facebook_disclaimer_alert_title");
                alertMessage = LocalizationManager.getString("facebook_disclaimer_alert_message");
                break;
            case EMAIL:
                alertTitle = LocalizationManager.getString("email_disclaimer_alert_title");
                alertMessage = LocalizationManager.getString("email_disclaimer_alert_message");
                break;
            case SOLLEZO:
                alertTitle = LocalizationManager.getString("sollezo_disclaimer_alert_title");
                alertMessage = LocalizationManager.getString("sollezo_disclaimer_alert_message");
                break;
        }

        // The dialog is built with a themed context from StylesAndThemesUtils so its look matches
        // the app theme.
        AlertDialog.Builder builder = new AlertDialog.Builder(StylesAndThemesUtils.getAlertDialogTheme(getActivity()));
        builder.setTitle(alertTitle);
        builder.setMessage(alertMessage);
        builder.setPositiveButton(LocalizationManager.getString("signup_disclaimer_alert_agree"), (dialog, id) -> onAgreeDisclaimer(socialNetworkService, dialog, id));
        builder.setNegativeButton(LocalizationManager.getString("signup_disclaimer_alert_disagree"), (dialog, id) -> onDisagreeDisclaimer(dialog, id));

        AlertDialog alertDialog = builder.create();
        // Cancelable, so back or an outside tap closes it without starting any sign-up.
        alertDialog.setCancelable(true);

        // The finishing check keeps the dialog from being shown on an activity that is being torn
        // down.
        if (!alertDialog.isShowing() && !getActivity().isFinishing()) {
            alertDialog.show();
        }
    }

    /**
     * The dialog and id parameters are unused. Agreeing simply starts the chosen service through
     * loginWithService.
     */
    private void onAgreeDisclaimer(NetworkingManager.NetworkingAuthenticationService socialNetworkService, DialogInterface dialog, int id) {
        loginWithService(socialNetworkService);
    }

    /**
     * Static because it only dismisses the dialog it receives and uses no fragment state.
     */
    public static void onDisagreeDisclaimer(DialogInterface dialog, int id) {
        dialog.dismiss();
    }

    public final void signupWithEmail() {
        try {
            // The trimmed email is stored on NetworkingManager before the request is made.
            NetworkingManager.getInstance(getActivity()).setLoggedAttendeeAuthenticationEmail(emailField.getText().toString().trim());

            // All four values are trimmed, so "  abc " is sent as "abc". Under closed registration
            // the names come from hidden fields that had no listeners attached.
            Bundle data = new Bundle();
            data.putString("first_name", firstNameField.getText().toString().trim());
            data.putString("last_name", lastNameField.getText().toString().trim());
            data.putString("EMAIL_OR_USERNAME", emailField.getText().toString().trim());
            data.putString("password", passwordField.getText().toString().trim());

            // The request goes out with the EMAIL service and the current registration type.
            NetworkingCall.signupAndLogin(getActivity(), data, NetworkingManager.NetworkingAuthenticationService.EMAIL, getRegistrationType());
        } catch (Exception e) {
            e.printStackTrace();
            // Guarded, because this method can be reached while the dialog is not showing.
            if (processDialog != null && processDialog.isLoadingDialogShowing()) {
                processDialog.dismissLoadingDialog();
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Shared by every field this fragment watches. Any edit re-validates the whole form, so typing
     * the last character of a valid password enables the button if everything else already passes.
     */
    @Override
    public void afterTextChanged(Editable s) {
        updateSignupButtonEnabled(isFormValid());
    }

    @Override
    public String displaySignupWithAccountFailedValidationMessage(String message) {
        // The base class produces the message to show; it is written into validationMessageText
        // and made visible. This override always returns null. The email/password variant below
        // works the same way.
        String finalMessage = super.displaySignupWithAccountFailedValidationMessage(message);

        if (TextUtils.isEmpty(finalMessage)) {
            validationMessageText.setVisibility(View.GONE);
        }
        validationMessageText.setText(finalMessage);
        validationMessageText.setVisibility(View.VISIBLE);

        return null;
    }

    @Override
    public String displaySignupWithEmailPasswordFailedValidationMessage(String message) {
        String finalMessage = super.displaySignupWithEmailPasswordFailedValidationMessage(message);

        if (TextUtils.isEmpty(finalMessage)) {
            validationMessageText.setVisibility(View.GONE);
        }
        validationMessageText.setText(finalMessage);
        validationMessageText.setVisibility(View.VISIBLE);

        return null;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Recolors for the new state, then re-runs the network-state handling, which re-evaluates
        // every button. For example, unchecking while online leaves every button disabled, because
        // each updater requires the switch to be checked.
        updateAgreeSwitchColors(isChecked);
        agreeSwitch.setChecked(isChecked);
        handledNetworkStateChange();
    }

    @Override
    public void onClick(View v) {
        // The keyboard is hidden for all four fields' windows before dispatch, so no dialog or
        // message opens behind the keyboard.
        InputMethodManager inputManager = ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE));
        if (inputManager != null) {
            inputManager.hideSoftInputFromWindow(firstNameField.getWindowToken(), 0);
            inputManager.hideSoftInputFromWindow(lastNameField.getWindowToken(), 0);
            inputManager.hideSoftInputFromWindow(emailField.getWindowToken(), 0);
            inputManager.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
        }

        // Each social button opens its disclaimer only if both the consumer key and secret for
        // that service are non-empty. Otherwise the click only clears the messages.
        if (v == linkedinButton) {
            hideValidationMessages();
            if (!TextUtils.isEmpty(AppConfigurationProvider.getLinkedinConsumerKey()) && !TextUtils.isEmpty(AppConfigurationProvider.getLinkedinConsumerSecretKey())) {
                showDisclaimerDialog(NetworkingManager.NetworkingAuthenticationService.LINKEDIN);
            }
        } else if (v == facebookButton) {
            hideValidationMessages();
            if (!TextUtils.isEmpty(AppConfigurationProvider.getFacebookConsumerKey()) && !TextUtils.isEmpty(AppConfigurationProvider.getFacebookConsumerSecretKey())) {
                showDisclaimerDialog(NetworkingManager.NetworkingAuthenticationService.FACEBOOK);
            }
        } else if (v == sollezoButton) {
            hideValidationMessages();
            if (!TextUtils.isEmpty(AppConfigurationProvider.getSollezoConsumerKey()) && !TextUtils.isEmpty(AppConfigurationProvider.getSollezoConsumerSecretKey())) {
                showDisclaimerDialog(NetworkingManager.NetworkingAuthenticationService.SOLLEZO);
            }
        } else if (v == signupButton) {
            // Repeats the field part of isFormValid without the switch and connectivity checks,
            // which the button's enabled state already requires.
            boolean userAndPasswordValid = (AppConfigurationProvider.isNetworkingRegistrationClosed() || (NetworkingUtils.isFirstNameValid(firstNameField.getText().toString()) && NetworkingUtils.isLastNameValid(lastNameField.getText().toString()))) && NetworkingUtils.isEmailValid(emailField.getText().toString()) && NetworkingUtils.isPasswordValid(passwordField.getText().toString(), getRegistrationType());

            if (userAndPasswordValid) {
                showDisclaimerDialog(NetworkingManager.NetworkingAuthenticationService.EMAIL);
            }else {
                showFormValidationError();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent view; the resulting root is what the fragment returns.
        rootView = View.inflate(getActivity(), R.layout.nn_signup_fragment, null);

        // Read before bindViews and configureViews so the link is set before any click can use it.
        redirectMeglink = getArguments().getParcelable(REDIRECT_MEGLINK);

        bindViews();
        configureViews();
        setLocalizedTexts();
        return rootView;
    }

    /**
     * Each field's error is cleared on any focus change. It is set again only when the field loses
     * focus with non-empty invalid text, so empty fields are never flagged. The name checks run
     * only under open registration.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (v.getId() == R.id.edtTxtEmailOrUsername) {
            emailLayout.setErrorEnabled(false);
            if (!hasFocus && emailField != null && emailField.getText() != null && emailField.getText().toString().length() > 0 && !NetworkingUtils.isEmailValid(emailField.getText().toString())) {
                if (emailLayout != null) {
                    emailLayout.setError(LocalizationManager.getString("validation_message_invalid_email"));
                }
            }
        }

        if (v.getId() == R.id.edtTxtFirstName) {
            firstNameLayout.setErrorEnabled(false);
            if (!hasFocus && AppConfigurationProvider.isNetworkingRegistrationOpen() && firstNameField != null && firstNameField.getText() != null && firstNameField.getText().toString().length() > 0 && !NetworkingUtils.isFirstNameValid(firstNameField.getText().toString())) {
                if (firstNameLayout != null) {
                    firstNameLayout.setError(LocalizationManager.getString("validation_message_invalid_first_name"));
                }
            }
        }

        if (v.getId() == R.id.edtTxtLastName) {
            lastNameLayout.setErrorEnabled(false);
            if (!hasFocus && AppConfigurationProvider.isNetworkingRegistrationOpen() && lastNameField != null && lastNameField.getText() != null && lastNameField.getText().toString().length() > 0 && !NetworkingUtils.isLastNameValid(lastNameField.getText().toString())) {
                if (lastNameLayout != null) {
                    lastNameLayout.setError(LocalizationManager.getString("validation_message_invalid_last_name"));
                }
            }
        }

        if (v.getId() == R.id.edtTxtPassword) {
            passwordLayout.setErrorEnabled(false);
            if (!hasFocus && passwordField != null && passwordField.getText() != null && passwordField.getText().toString().length() > 0 && !NetworkingUtils.isPasswordValid(passwordField.getText().toString(), getRegistrationType())) {
                if (passwordLayout != null) {
                    passwordLayout.setError(LocalizationManager.getString("validation_message_invalid_password"));
                }
            }
        }
    }

    @Override
    public void onPause() {
        // If a sign-up was in progress, the preference flag is cleared and the loading dialog
        // dismissed, so the user does not come back to a blocking dialog.
        if (processDialog.isLoadingDialogShowing()) {
            ApplicationManager.getInstance(getActivity()).getAppSharedPreferences().edit()
                    .putBoolean("SHARED_PREFERENCE_AUTHENTICATION_IN_PROGRESS", false)
                    .apply();
            processDialog.dismissLoadingDialog();
        }

        if (getView() != null) {
            // Keyboard hiding needs the view's window token, so it is skipped when there is no
            // view.
            hideKeyBoard(getView().getWindowToken());
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The drawer indicator is hidden only when the host is EventsListActivity and app-level
        // login is off.
        configureDrawerIndicatorVisibility(!(getActivity() instanceof EventsListActivity) || AppConfigurationProvider.isAppLevelLoginEnabled());

        // The title is replaced by its localized string only when one is set and app-level login
        // is off.
        if (!TextUtils.isEmpty(getTitle()) && !AppConfigurationProvider.isAppLevelLoginEnabled()) {
            getActivity().setTitle(LocalizationManager.getString(getTitle()));
        }

        // The offline banner is set from the state when the fragment resumes, since changes while
        // paused may not have been applied.
        if (NetworkStateManager.getInstance().getCurrentNetworkState() == NetworkStateManager.NetworkState.Offline) {
            notConnectedLayout.setVisibility(View.VISIBLE);
        } else {
            notConnectedLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void handledNetworkStateChange() {
        // Online hides the banner and re-evaluates each button; the social buttons get true but
        // still depend on the switch, connectivity and their configuration flags. Offline shows
        // the banner and disables everything. Any other state leaves the screen unchanged.
        super.handledNetworkStateChange();

        final NetworkStateManager.NetworkState currentState = NetworkStateManager.getInstance().getCurrentNetworkState();
        if (currentState == NetworkStateManager.NetworkState.Online) {
            notConnectedLayout.setVisibility(View.GONE);

            updateLinkedinButtonEnabled(true);
            updateFacebookButtonEnabled(true);
            updateSollezoButtonEnabled(true);
            updateSignupButtonEnabled(isFormValid());
        } else if (currentState == NetworkStateManager.NetworkState.Offline) {
            notConnectedLayout.setVisibility(View.VISIBLE);
            setAllButtonsEnabled(false);
        }
    }
}
