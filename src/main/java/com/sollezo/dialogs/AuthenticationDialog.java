/*
 * The content view is built once in the constructor. The eventAuthentication flag picks the title
 * and message keys, and both buttons use this dialog as their click listener. onClick sends Cancel
 * to cancel() and Verify to the event check; for other uses Verify does nothing here, so an
 * overriding onClick supplies the check and reports failures through setErrorMessage. A passed
 * event check writes the preference and dismisses, so callers can tell success from giving up by
 * dismiss versus cancel and by the stored flag.
 */
package com.sollezo.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.utils.StylesAndThemesUtils;

/**
 * Password prompt. For the event (eventAuthentication true) it checks the event's password,
 * stores the success in the event preferences (EVENT_AUTHENTICATED) and dismisses; Cancel
 * cancels the dialog, which the host treats as leaving the event. Other uses (documents)
 * override onClick and read getEnteredPassword.
 */
public class AuthenticationDialog extends AlertDialog implements View.OnClickListener {

    /**
     * This is the key of the boolean stored in the event's shared preferences once the password
     * has been accepted.
     */
    public static final String EVENT_AUTHENTICATED_PREFERENCE = "EVENT_AUTHENTICATED";

    private final boolean eventAuthentication;
    private final EditText passwordEditText;
    private final TextView errorTextView;

    public AuthenticationDialog(Context context, boolean eventAuthentication) {
        // The themed context becomes the dialog's context, and the layout is inflated from
        // getContext() so its views pick up the same theme.
        super(StylesAndThemesUtils.getAlertDialogTheme(context));
        this.eventAuthentication = eventAuthentication;

        View view = LayoutInflater.from(getContext()).inflate(R.layout.authentication_dialog, null, false);
        ((TextView) view.findViewById(R.id.txtAuthenticationDialogTitle)).setText(LocalizationManager.getString(
                eventAuthentication ? "event_authentication_title" : "documents_authentication_title"));
        ((TextView) view.findViewById(R.id.txtAuthenticationDialogMessage)).setText(LocalizationManager.getString(
                eventAuthentication ? "event_authentication_message" : "documents_authentication_message"));

        passwordEditText = view.findViewById(R.id.edtAuthenticationDialogPassword);
        passwordEditText.setHint(LocalizationManager.getString("password"));
        errorTextView = view.findViewById(R.id.txtAuthenticationDialogError);
        // The error line starts hidden until a failed check or a call to setErrorMessage shows it.
        errorTextView.setVisibility(View.GONE);

        Button verifyButton = view.findViewById(R.id.btnAuthenticationDialogVerify);
        verifyButton.setText(LocalizationManager.getString("verify"));
        verifyButton.setOnClickListener(this);
        Button cancelButton = view.findViewById(R.id.btnAuthenticationDialogCancel);
        cancelButton.setText(LocalizationManager.getString("cancel"));
        cancelButton.setOnClickListener(this);

        setView(view);
    }

    public String getEnteredPassword() {
        return passwordEditText.getText().toString();
    }

    /**
     * Shown under the password field; an empty message hides it and clears the field.
     */
    public void setErrorMessage(String message) {
        errorTextView.setText(message);
        errorTextView.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
        if (TextUtils.isEmpty(message)) {
            passwordEditText.setText("");
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnAuthenticationDialogCancel) {
            cancel();
        } else if (view.getId() == R.id.btnAuthenticationDialogVerify && eventAuthentication) {
            verifyEventPassword();
        }
    }

    private void verifyEventPassword() {
        String password = CurrentEventConfigurationProvider.getEventPasswordValue();
        String enteredPassword = getEnteredPassword();
        // When no password is configured, no entry can pass. Without case sensitivity, for example
        // "Expo" matches "expo".
        boolean valid = password != null && (CurrentEventConfigurationProvider.isEventPasswordCaseSensitiveEnabled()
                ? enteredPassword.equals(password) : enteredPassword.equalsIgnoreCase(password));
        if (!valid) {
            // The field is cleared here as well, because setErrorMessage clears it only when given
            // an empty message.
            passwordEditText.setText("");
            setErrorMessage(LocalizationManager.getString("invalid_password_message"));
            return;
        }

        SharedPreferences eventPreferences = EventsManager.getEventSharedPreferences(getContext());
        // apply() writes asynchronously: the flag is set in memory at once but may reach disk
        // after the dialog has closed.
        eventPreferences.edit().putBoolean(EVENT_AUTHENTICATED_PREFERENCE, true).apply();
        dismiss();
    }
}
