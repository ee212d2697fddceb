/*
 * Builds a read-only diagnostic screen. onCreate gathers device, app, push, networking, sync,
 * locale and time-zone values, and lists them under an application category. It then lists package
 * versions under a second category and a send action under a third. Event package rows are added
 * only when appLevel is false and a current event exists, so setAppLevel must be called before
 * onCreate for it to change what is listed. Tapping the send row hands off to
 * LoggingUtils.sendLogcatMail.
 */
package com.sollezo.settings;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import com.sollezo.ApplicationManager;
import com.sollezo.Installation;
import com.sollezo.LocalizationManager;
import com.sollezo.database.DatabaseUtils;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.favorites.sync.SyncManager;
import com.sollezo.logging.LoggingUtils;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.push.amazon.AWSConfiguration;
import com.sollezo.utils.MainUtils;
import com.sollezo.utils.OrientationUtils;

import java.util.TimeZone;

import unnamed.PreferenceUtils;

public class SupportFragment extends BasePreferenceFragment {

    /**
     * Read only through isAppLevel while the package rows are built in onCreate.
     */
    public boolean appLevel = false;

    /**
     * Gains the current event's identifier when an event exists. For example, identifier "42"
     * gives "event_42_".
     */
    public String eventPrefix = "event_";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (EventsManager.getInstance().getCurrentEvent() != null) {
            eventPrefix = eventPrefix.concat(EventsManager.getInstance().getCurrentEvent().getIdentifier()).concat("_");
        }

        String deviceName = MainUtils.getDeviceName();
        String applicationIdentifier = ApplicationManager.getInstance(getActivity()).getApplicationIdentifier();
        String appVersion = MainUtils.getApplicationVersionName(getActivity());
        String codeVersion = Integer.toString(MainUtils.currentVersionCode(getActivity()));
        String environment = ApplicationManager.getInstance(getActivity()).getEnvironment();
        String branch = ApplicationManager.getInstance(getActivity()).getApplicationBranch();
        String databaseVersion = DatabaseUtils.getDatabaseVersion(getActivity());
        // Reads fall back to null when the device token was never stored.
        String deviceToken = ApplicationManager.getInstance(getActivity()).getAppSharedPreferences().getString(AWSConfiguration.SHARED_PREFS_DEVICE_TOKEN, null);
        String installationId = Installation.id(getActivity());
        // Shown as the text "true" or "false". It is "false" when the flag was never stored.
        String registered = String.valueOf(ApplicationManager.getInstance(getActivity()).getAppSharedPreferences().getBoolean(AWSConfiguration.SHARED_PREFS_DEVICE_TOKEN_REGISTERED, false));
        String sessionToken = NetworkingManager.getInstance(getActivity()).getSessionToken();
        String accessToken = NetworkingManager.getInstance(getActivity()).getSollezoAccessToken();
        String arn = ApplicationManager.getInstance(getActivity()).getAppSharedPreferences().getString(AWSConfiguration.SHARED_PREFS_KEY_ENDPOINT_ARN, null);
        // Stays null without a current event, and is passed as null to its row.
        String eventArn = null;
        if (EventsManager.getInstance().getCurrentEvent() != null) {
            eventArn = CurrentEventConfigurationProvider.getSnsTopic();
        }
        String deviceId = SyncManager.getInstance(getActivity()).getSyncDevice();
        String deviceLanguage = LocalizationManager.getDeviceLanguage();
        String currentLocale = LocalizationManager.getCurrentLocale(getActivity()).toString();
        // Uses the device's default zone. The display name is the short standard-time form, and
        // the ID is the full zone identifier.
        TimeZone timeZone = TimeZone.getDefault();
        String timeZoneDisplayName = timeZone.getDisplayName(false, TimeZone.SHORT);
        String timeZoneId = timeZone.getID();

        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(getActivity());

        PreferenceCategory applicationInfoCategory = new CustomPreferenceCategory(getActivity());
        applicationInfoCategory.setTitle("Application Information");
        root.addPreference(applicationInfoCategory);

        applicationInfoCategory.addPreference(PreferenceUtils.createPreference(getActivity(), "Device name", deviceName, false));
        applicationInfoCategory.addPreference(PreferenceUtils.createPreference(getActivity(), "App Identifier", applicationIdentifier, false));
        applicationInfoCategory.addPreference(PreferenceUtils.createPreference(getActivity(), "App Version", appVersion, false));
        applicationInfoCategory.addPreference(PreferenceUtils.createPreference(getActivity(), "Code Version", codeVersion, false));
        applicationInfoCategory.addPreference(PreferenceUtils.createPreference(getActivity(), "Environment", environment, false));
        applicationInfoCategory.addPreference(PreferenceUtils.createPreference(getActivity(), "Branch", branch, false));
        applicationInfoCategory.addPreference(PreferenceUtils.createPreference(getActivity(), "Content Version", databaseVersion, false));
        applicationInfoCategory.addPreference(PreferenceUtils.createPreference(getActivity(), "Device Token", deviceToken, true));
        applicationInfoCategory.addPreference(PreferenceUtils.createPreference(getActivity(), "Installation ID", installationId, true));
        applicationInfoCategory.addPreference(PreferenceUtils.createPreference(getActivity(), "Networking registration enabled", registered, false));
        applicationInfoCategory.addPreference(PreferenceUtils.createPreference(getActivity(), "Session token", sessionToken, true));
        applicationInfoCategory.addPreference(PreferenceUtils.createPreference(getActivity(), "Examplecorp access token", accessToken, true));
        applicationInfoCategory.addPreference(PreferenceUtils.createPreference(getActivity(), "Arn", arn, true));
        applicationInfoCategory.addPreference(PreferenceUtils.createPreference(getActivity(), "Event Arn", eventArn, true));
        applicationInfoCategory.addPreference(PreferenceUtils.createPreference(getActivity(), "Device ID", deviceId, false));
        applicationInfoCategory.addPreference(PreferenceUtils.createPreference(getActivity(), "Device Language", deviceLanguage, false));
        applicationInfoCategory.addPreference(PreferenceUtils.createPreference(getActivity(), "Current Locale", currentLocale, false));
        applicationInfoCategory.addPreference(PreferenceUtils.createPreference(getActivity(), "Default Timezone", timeZoneDisplayName, false));
        applicationInfoCategory.addPreference(PreferenceUtils.createPreference(getActivity(), "Timezone ID", timeZoneId, false));

        PreferenceCategory packageInfoCategory = new CustomPreferenceCategory(getActivity());
        packageInfoCategory.setTitle("Packages Information");
        root.addPreference(packageInfoCategory);

        // One row per app-level package name, showing the version from EventsManager's
        // configuration for that name.
        for (String app_package_name : EventsManager.appPackageNames) {
            int packageVersion = EventsManager.getInstance().getConfiguration(app_package_name).getPackageVersion();
            packageInfoCategory.addPreference(PreferenceUtils.createPreference(getActivity(), app_package_name, Integer.toString(packageVersion), false));
        }

        if (!isAppLevel()) {

            if (EventsManager.getInstance().getCurrentEvent() != null) {

                // Each event package still gets a row when its configuration is missing, with the
                // version shown as "0".
                for (String packagename : Event.packageNames) {
                    int packageVersion = 0;
                    if (EventsManager.getInstance().getCurrentEvent() != null) {
                        if (EventsManager.getInstance().getCurrentEvent().getConfiguration(packagename) != null) {
                            packageVersion = EventsManager.getInstance().getCurrentEvent().getConfiguration(packagename).getPackageVersion();
                        }
                    }
                    packageInfoCategory.addPreference(PreferenceUtils.createPreference(getActivity(), packagename, Integer.toString(packageVersion), false));
                }
            }
        }

        PreferenceCategory shareCategory = new CustomPreferenceCategory(getActivity());
        shareCategory.setTitle("Share");
        root.addPreference(shareCategory);

        // The row has an empty summary; tapping it starts the send handler below.
        Preference clickable = PreferenceUtils.createPreference(getActivity(), "Send application information", "", true);
        clickable.setOnPreferenceClickListener(this::onSendLogsClicked);
        shareCategory.addPreference(clickable);

        // Rows appear in the order they were added: application info, then packages, then share.
        setPreferenceScreen(root);
    }

    @Override
    public void onResume() {
        // The title is set before super.onResume, and the orientation is configured after it.
        setTitle(LocalizationManager.getString("Information"));

        super.onResume();

        OrientationUtils.INSTANCE.configureApplicationOrientation(getActivity());
    }

    private boolean onSendLogsClicked(Preference preference) {
        LoggingUtils.sendLogcatMail(getActivity());
        return true;
    }

    public final boolean isAppLevel() {
        return appLevel;
    }

    public void setAppLevel(boolean appLevel) {
        this.appLevel = appLevel;
    }
}
