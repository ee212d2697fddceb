package com.sollezo.interfaces;

/**
 * Told when the e-mail notification opt-out request failed.
 */
public interface SettingsPreferenceListener {

    void onEmailOptOutFailed(String message);
}
