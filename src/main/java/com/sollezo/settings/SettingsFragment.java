/*
 * Builds the settings screen in code. onCreate fills one PreferenceScreen with rows for content
 * sync, analytics, email notifications, system settings, support and, if already switched on,
 * developer options; the sync and email rows appear only when their conditions hold. Click
 * handlers flip the stored flags in EventsManager or SyncManager, or open other screens. Email
 * opt-out goes through NetworkingCall, which reports failure back through onEmailOptOutFailed.
 * While registered on the default EventBus, network-state broadcasts enable or disable the email
 * row. A GestureDetector fed from the list's touch events counts taps so that three of them toggle
 * the developer options row.
 */
package com.sollezo.settings;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.sollezo.LocalizationManager;
import com.sollezo.dialogs.DialogUtils;
import com.sollezo.eventsmanager.AppConfigurationProvider;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.favorites.sync.SyncManager;
import com.sollezo.interfaces.SettingsPreferenceListener;
import com.sollezo.logging.LoggingUtils;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.nativenetworking.NetworkStateManager;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.retrofit.NetworkingCall;
import com.sollezo.utils.FragmentUtils;
import com.sollezo.utils.MainUtils;
import com.sollezo.utils.NetworkUtils;
import com.sollezo.utils.OrientationUtils;
import com.sollezo.utils.StylesAndThemesUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import unnamed.CustomPreference;

public class SettingsFragment extends BasePreferenceFragment implements SettingsPreferenceListener, View.OnTouchListener {

    /**
     * Passed to the support screen when it opens, so setIsAppLevel must run before the support row
     * is tapped for the value to take effect.
     */
    public boolean appLevel = false;
    /**
     * Stays null unless the logged attendee may opt out; onEmailOptOutFailed and
     * updateEmailPreferenceEnabled return early in that case.
     */
    public CustomCheckBoxPreference emailNotificationPreference;

    /**
     * Kept as a field so the tap gesture can add or remove the developer row after onCreate has
     * finished.
     */
    public PreferenceScreen preferenceScreen;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // This is the list a PreferenceFragment renders its rows into. If it is missing, no touch
        // listener is attached and the developer-options gesture can never fire.
        View listView = view.findViewById(android.R.id.list);

        if (listView == null) {
            return;
        }

        listView.setOnTouchListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferenceScreen = getPreferenceManager().createPreferenceScreen(getActivity());

        // Created in onCreate, which runs before onViewCreated attaches onTouch, so the detector
        // exists by the time any touch arrives.
        gestureDetector = new GestureDetector(getActivity(), new DeveloperOptionsGestureListener());

        // The sync row is only offered when networking attendee management is enabled in the app
        // configuration.
        if (AppConfigurationProvider.isNetworkingAttendeeManagementEnabled()) {

            CheckBoxPreference syncPreference = createSyncPreference();
            String text = LocalizationManager.getString("setting_content_sync_footer");
            // A footer is shown only when the localized text is non-empty; otherwise the row has
            // no summary line.
            if (!TextUtils.isEmpty(text)) {
                syncPreference.setSummary(text);
            }
            // The handler does not read the checkbox. It flips the stored flag from its current
            // value, so the stored flag and the checkbox stay paired only while both start equal.
            syncPreference.setOnPreferenceClickListener(this::onSyncClicked);

            preferenceScreen.addPreference(syncPreference);
        }

        CheckBoxPreference analyticsCheckBoxPreference = createAnalyticsPreference();
        String text = LocalizationManager.getString("setting_analytics_footer");
        if (!TextUtils.isEmpty(text)) {
            analyticsCheckBoxPreference.setSummary(text);
        }
        analyticsCheckBoxPreference.setOnPreferenceClickListener(this::onAnalyticsClicked);

        preferenceScreen.addPreference(analyticsCheckBoxPreference);

        if (NetworkingManager.getInstance(getActivity()).canLoggedAttendeeEmailOptOut()) {

            emailNotificationPreference = createEmailNotificationsPreference();
            text = LocalizationManager.getString("setting_email_notifications_footer");
            if (!TextUtils.isEmpty(text)) {
                emailNotificationPreference.setSummary(text);
            }

            // The row starts enabled only when internet is active. Later network-state broadcasts
            // can change this through updateEmailPreferenceEnabled.
            boolean enabled = true;

            emailNotificationPreference.setEnabled(enabled);

            if (!NetworkUtils.isInternetActivated(getActivity())) {
                emailNotificationPreference.setEnabled(false);
            }

            emailNotificationPreference.setOnPreferenceClickListener(this::onEmailOptOutClicked);
            preferenceScreen.addPreference(emailNotificationPreference);
        }

        Preference systemSettingsPreference = createSystemSettingsPreference();
        systemSettingsPreference.setOnPreferenceClickListener(this::onSystemSettingsClicked);
        preferenceScreen.addPreference(systemSettingsPreference);

        Preference supportPreference = createSelectablePreference(LocalizationManager.getString("setting_support_information"));
        text = LocalizationManager.getString("setting_support_footer");
        if (!TextUtils.isEmpty(text)) {
            supportPreference.setSummary(text);
        }
        preferenceScreen.addPreference(supportPreference);
        supportPreference.setOnPreferenceClickListener(this::onSupportClicked);

        // When the flag is already on, the developer row is added here. Otherwise it only appears
        // through the tap gesture.
        if (EventsManager.getInstance().isDeveloperOptionsEnabled()) {
            preferenceScreen.addPreference(createDeveloperOptionsPreference());
        }

        // Nothing is shown until the built screen is installed; each row's position follows the
        // order of the addPreference calls above.
        setPreferenceScreen(preferenceScreen);
    }

    @Override
    public void onEmailOptOutFailed(String message) {

        // Called back by NetworkingCall with this fragment as listener. After showing the message,
        // the checkbox is reset to the stored opt-in flag, so a failed request does not leave the
        // row showing the state the click toggled it to.
        DialogUtils.showToast(getActivity(), message, Toast.LENGTH_SHORT);

        if (emailNotificationPreference == null) {
            return;
        }

        boolean isOptedIn = EventsManager.getInstance().isEmailNotificationsEnabled();
        emailNotificationPreference.setChecked(isOptedIn);
    }

    @Override
    public void onResume() {
        setTitle(LocalizationManager.getString("settings"));

        super.onResume();

        // The title is set on the fragment before super.onResume and on the activity after it.
        getActivity().setTitle(LocalizationManager.getString("settings"));

        OrientationUtils.INSTANCE.configureApplicationOrientation(getActivity());

        // EventBus throws if the same subscriber registers twice, so the check keeps repeated
        // resumes without an onStop in between harmless.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        StylesAndThemesUtils.configureDrawerIndicatorVisibility(getActivity(), false);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Registration ends in onStop, so network-state broadcasts sent while the fragment is
        // stopped are missed; the email row keeps its last enabled state until the next change.
        EventBus.getDefault().unregister(this);
    }

    private boolean onSupportClicked(Preference preference) {
        FragmentUtils.openSupportFragment(getActivity(), appLevel, true);
        return true;
    }

    private boolean onSystemSettingsClicked(Preference preference) {
        MainUtils.openSystemSettings(getActivity());
        return true;
    }

    private boolean onEmailOptOutClicked(Preference preference) {

        // Sends the current stored opt-in value, not the checkbox state. Failures come back
        // through onEmailOptOutFailed because this fragment is passed as the listener.
        boolean isOptedIn = EventsManager.getInstance().isEmailNotificationsEnabled();

        NetworkingCall.emailOptOut(getActivity(), isOptedIn, this);

        return true;
    }

    private boolean onAnalyticsClicked(Preference preference) {

        // Example: if analytics is on, it is stored as off and the event is logged as
        // "opt_out_analytics". Logging happens after the new value is saved.
        boolean analyticsEnabled = EventsManager.getInstance().isAnalyticsEnabled();
        analyticsEnabled = !analyticsEnabled;

        EventsManager.getInstance().setAnalyticsEnabled(analyticsEnabled);

        LoggingUtils.logEvent(getActivity(), null, "settings", analyticsEnabled ? "opt_in_analytics" : "opt_out_analytics", null);

        return true;
    }

    private boolean onSyncClicked(Preference preference) {

        // Same flip as analytics, but for content sync and without logging.
        boolean syncEnabled = SyncManager.getInstance(getActivity()).isSyncEnabled();
        syncEnabled = !syncEnabled;
        SyncManager.getInstance(getActivity()).setSyncEnabled(syncEnabled);

        return true;
    }

    public final CustomCheckBoxPreference createAnalyticsPreference() {
        CustomCheckBoxPreference analyticsPreference = new CustomCheckBoxPreference(getActivity());
        analyticsPreference.setTitle(LocalizationManager.getString("setting_analytics_enabled"));

        analyticsPreference.setKey("PREFERENCE_ANALYTICS_ENABLED");

        // The initial checked state comes from EventsManager, the same source the click handler
        // flips.
        analyticsPreference.setChecked(EventsManager.getInstance().isAnalyticsEnabled());

        return analyticsPreference;
    }

    public final CustomCheckBoxPreference createSyncPreference() {
        CustomCheckBoxPreference syncPreference = new CustomCheckBoxPreference(getActivity());
        syncPreference.setTitle(LocalizationManager.getString("setting_content_sync_enabled"));

        // The key comes from SyncManager's own constant rather than a local string.
        syncPreference.setKey(SyncManager.SYNC_ENABLED_PREFERENCE);

        syncPreference.setChecked(SyncManager.getInstance(getActivity()).isSyncEnabled());

        return syncPreference;
    }

    public final CustomCheckBoxPreference createEmailNotificationsPreference() {
        CustomCheckBoxPreference emailPreference = new CustomCheckBoxPreference(getActivity());
        String text = LocalizationManager.getString("setting_email_notifications_enabled");
        emailPreference.setTitle(text);

        emailPreference.setKey("PREFERENCE_EMAIL_NOTIFICATIONS_ENABLED");

        // Checked from the stored opt-in flag, which onEmailOptOutFailed also uses to restore the
        // row.
        emailPreference.setChecked(EventsManager.getInstance().isEmailNotificationsEnabled());

        return emailPreference;
    }

    public final CustomPreference createSystemSettingsPreference() {

        CustomPreference systemSettingsPreference = new CustomPreference(getActivity());

        String systemSettingsText = LocalizationManager.getString("setting_system_settings");
        systemSettingsPreference.setTitle(systemSettingsText);
        String systemSettingsFooter = LocalizationManager.getString("setting_system_settings_footer");
        if (!TextUtils.isEmpty(systemSettingsFooter)) {
            systemSettingsPreference.setSummary(systemSettingsFooter);
        }
        systemSettingsPreference.setSelectable(true);

        return systemSettingsPreference;
    }

    /**
     * The summary starts empty; the support row's caller replaces it only when a localized footer
     * exists.
     */
    public final CustomPreference createSelectablePreference(String title) {
        CustomPreference newPreference = new CustomPreference(getActivity());
        newPreference.setTitle(title);

        newPreference.setSummary("");

        newPreference.setSelectable(true);

        return newPreference;
    }

    public void setIsAppLevel(boolean appLevel) {
        this.appLevel = appLevel;
    }

    /**
     * Delivered on the main thread, so the preference can be changed directly. Null events, null
     * actions and every action other than a network-state change are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleBroadcastEvent(BroadcastEvent event) {

        if (event == null) {
            return;
        }
        BroadcastEvent.BroadcastEventAction broadcastEventAction = event.getBroadcastEventAction();
        if (broadcastEventAction == null) {
            return;
        }
        if (broadcastEventAction == BroadcastEvent.BroadcastEventAction.NETWORK_STATE_CHANGED) {
            updateEmailPreferenceEnabled();
        }
    }

    public final void updateEmailPreferenceEnabled() {

        if (emailNotificationPreference == null) {
            return;
        }

        // Only Online and Offline change the row; any other state leaves its enabled flag as it
        // was.
        NetworkStateManager.NetworkState state = NetworkStateManager.getInstance().getCurrentNetworkState();

        if (state == NetworkStateManager.NetworkState.Online) {
            emailNotificationPreference.setEnabled(true);
        } else {
            if (state == NetworkStateManager.NetworkState.Offline) {
                emailNotificationPreference.setEnabled(false);
            }
        }
    }

    /**
     * A lastTapTime of 0 means no tap has been counted yet, so registerTap starts a new series.
     */
    public int tapCount = 0;
    public long lastTapTime = 0;
    public CustomPreference developerOptionsPreference;

    public GestureDetector gestureDetector;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The detector only watches; the list still gets every event, so row taps keep working.
        gestureDetector.onTouchEvent(event);
        // Returning false lets the list handle the event as well.
        return false;
    }

    /**
     * An inner class, so it reads and writes the fragment's tap fields and preferenceScreen
     * directly.
     */
    public class DeveloperOptionsGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return true; // Required for double-tap detection
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // A double tap and a long press each count as one tap toward the three.
            registerTap();
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
            registerTap();
        }

        // Three taps within 10 seconds toggle the developer options
        public final void registerTap() {
            // lastTapTime is only updated when a series starts, so the ten seconds run from the
            // first tap. Example: taps at 0, 4000 and 9000 ms reach a count of 3. Taps at 0, 8000
            // and 12000 ms restart the count on the third tap, because 12000 minus 0 is more than
            // 10000.
            long currentTime = System.currentTimeMillis();
            if (lastTapTime == 0 || currentTime - lastTapTime > 10000) {
                // First tap or time since last tap is too long
                lastTapTime = currentTime;
                tapCount = 1;
            } else {
                tapCount++;
            }

            if (tapCount == 3) {
                // Turning the options off removes this screen's row and recreates the activity,
                // but only when both the screen and the row exist.
                if (EventsManager.getInstance().isDeveloperOptionsEnabled()) {
                    EventsManager.getInstance().setDeveloperOptionsEnabled(false);

                    if (preferenceScreen != null && developerOptionsPreference != null) {
                        preferenceScreen.removePreference(developerOptionsPreference);
                        getActivity().recreate();
                    }

                } else {
                    EventsManager.getInstance().setDeveloperOptionsEnabled(true);
                    if (preferenceScreen != null) {
                        // Turning the options on appends a fresh row at the end of the screen.
                        preferenceScreen.addPreference(createDeveloperOptionsPreference());
                    }
                }
                // The count goes back to 0 but lastTapTime is kept, so further taps within the
                // same window build a new count from 1.
                tapCount = 0;
            }
        }
    }

    private boolean onDeveloperOptionsClicked(Preference preference) {
        FragmentUtils.openDeveloperOptionsFragment(getActivity(), true);
        return true;
    }

    public final CustomPreference createDeveloperOptionsPreference() {

        // Stored in the field so the gesture can later remove this exact row.
        developerOptionsPreference = new CustomPreference(getActivity());
        developerOptionsPreference.setTitle(LocalizationManager.getString("Developer options"));

        developerOptionsPreference.setSummary("");

        developerOptionsPreference.setSelectable(true);

        developerOptionsPreference.setOnPreferenceClickListener(this::onDeveloperOptionsClicked);
        return developerOptionsPreference;
    }
}
