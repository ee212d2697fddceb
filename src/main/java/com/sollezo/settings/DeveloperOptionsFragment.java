/*
 * Developer settings screen built in code. It has a checkbox that toggles the display of
 * localization keys through EventsManager, and a delete-all-data entry that asks for confirmation
 * before logging the user out and clearing app data. The title is set before super.onResume, so
 * the base class applies it to the activity.
 */
package com.sollezo.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.sollezo.LocalizationManager;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.nativenetworking.NetworkingLogoutUtils;
import com.sollezo.utils.MainUtils;
import com.sollezo.utils.OrientationUtils;
import com.sollezo.utils.StylesAndThemesUtils;

import unnamed.PreferenceFactory;

public class DeveloperOptionsFragment extends BasePreferenceFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		PreferenceScreen rootScreen = getPreferenceManager().createPreferenceScreen(getActivity());

		CheckBoxPreference cbLocalizationKeys = new CustomCheckBoxPreference(getActivity());
		cbLocalizationKeys.setTitle(LocalizationManager.getString("Show localization keys"));
		cbLocalizationKeys.setKey("PREFERENCE_KEY_LOCALIZATIONS_KEYS");
		// The initial state comes from EventsManager, which the click handler also updates.
		cbLocalizationKeys.setChecked(EventsManager.getInstance().isLocalizationKeysEnabled());
		cbLocalizationKeys.setOnPreferenceClickListener(preference -> toggleLocalizationKeys(preference));
		rootScreen.addPreference(cbLocalizationKeys);

		Preference deleteData = PreferenceFactory.createPreference(getActivity(), LocalizationManager.getString("Delete all data"), null, true);
		deleteData.setOnPreferenceClickListener(preference -> onDeleteAllDataClicked(preference));
		rootScreen.addPreference(deleteData);

		setPreferenceScreen(rootScreen);
	}

	@Override
	public void onResume() {
		setTitle2(LocalizationManager.getString("Developer options"));
		super.onResume();

		OrientationUtils.INSTANCE.configureApplicationOrientation(getActivity());
	}

	/**
	 * Flips the flag by reading the current value from EventsManager and writing its inverse,
	 * without using the preference passed in; returning true marks the click as handled.
	 */
	public static boolean toggleLocalizationKeys(Preference preference) {
		boolean enabled = EventsManager.getInstance().isLocalizationKeysEnabled();
		EventsManager.getInstance().setLocalizationKeysEnabled(!enabled);
		return true;
	}

	private boolean onDeleteAllDataClicked(Preference preference) {
		showDeleteAllDataDialog();
		return true;
	}

	/**
	 * Returns quietly when detached. The activity is captured in a local so the confirm handler
	 * still has it after the dialog closes.
	 */
	public final void showDeleteAllDataDialog() {
		if (getActivity() == null) {
			return;
		}

		final Activity activity = getActivity();
		AlertDialog dialog = new AlertDialog.Builder(
				StylesAndThemesUtils.getAlertDialogTheme(getActivity()))
				.setTitle("Delete all data")
				.setCancelable(true)
				.setMessage("This action will delete all saved data. The app will be forced closed. Reopening the app will behave as opened for the first time.")
				.setPositiveButton(LocalizationManager.getString("continue"), (dialogInterface, which) -> onDeleteConfirmed(activity, dialogInterface, which))
				.setNegativeButton(LocalizationManager.getString("cancel"), (dialogInterface, which) -> onDeleteCancelled(dialogInterface, which))
				.create();

		// Shows the dialog only while the activity is not finishing, because showing a dialog over
		// a finishing activity can fail with a window error.
		if (dialog != null && !dialog.isShowing() && !getActivity().isFinishing()) {
			dialog.show();
		}
	}

	/**
	 * Logs the user out first, then clears app data through MainUtils; both calls use the activity
	 * captured when the dialog was built.
	 */
	public static void onDeleteConfirmed(Activity activity, DialogInterface dialogInterface, int which) {
		NetworkingLogoutUtils.logoutUser(activity);
		MainUtils.clearAppData(activity);
	}

	public static void onDeleteCancelled(DialogInterface dialogInterface, int which) {
		// Cancelling only dismisses the dialog and leaves all data in place.
		dialogInterface.dismiss();
	}
}
