/*
 * Legal settings screen built in code. A category holds entries for the data policy, email notice
 * and terms of service, and each is added only when LegalManager returns non-empty text for its
 * key. A licenses entry follows and is always present. Tapping a legal entry packs a Meglink and a
 * localized title into a Bundle for FragmentLauncher, while tapping licenses opens the licenses
 * fragment.
 */
package com.sollezo.settings;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.TextUtils;

import com.sollezo.LegalManager;
import com.sollezo.LocalizationManager;
import com.sollezo.main.FragmentLauncher;
import com.sollezo.meglinks.Meglink;
import com.sollezo.meglinks.MeglinkUtils;
import com.sollezo.utils.FragmentUtils;
import com.sollezo.utils.StylesAndThemesUtils;

import unnamed.PreferenceFactory;

public class LegalFragment extends BasePreferenceFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		PreferenceScreen rootScreen = getPreferenceManager().createPreferenceScreen(getActivity());

		// The category is attached to the screen before any entries are added to it, because a
		// preference group needs the preference manager it gets on attachment when children are
		// added.
		PreferenceCategory categoryLegals = new CustomPreferenceCategory(getActivity());
		rootScreen.addPreference(categoryLegals);

		// ================= DATA POLICY =================
		if (!TextUtils.isEmpty(LegalManager.getLegal(getActivity(), "data_policy"))) {
			// Built only when the policy text is non-empty, so a missing legal text leaves no
			// entry that leads nowhere.
			Preference dataPolicy = PreferenceFactory.createPreference(getActivity(), LocalizationManager.getString("data_policy"), null, true);
			dataPolicy.setOnPreferenceClickListener(preference -> openDataPolicy(preference));
			categoryLegals.addPreference(dataPolicy);
		}

		// ================= EMAIL NOTICE =================
		if (!TextUtils.isEmpty(LegalManager.getLegal(getActivity(), "email_notice"))) {
			Preference emailNotice = PreferenceFactory.createPreference(getActivity(), LocalizationManager.getString("email_notice"), null, true);
			emailNotice.setOnPreferenceClickListener(preference -> openEmailNotice(preference));
			categoryLegals.addPreference(emailNotice);
		}

		// ================= TERMS OF SERVICE =================
		if (!TextUtils.isEmpty(LegalManager.getLegal(getActivity(), "terms_of_service"))) {
			Preference termsOfService = PreferenceFactory.createPreference(getActivity(), LocalizationManager.getString("terms_of_service"), null, true);
			termsOfService.setOnPreferenceClickListener(preference -> openTermsOfService(preference));
			categoryLegals.addPreference(termsOfService);
		}

		// ================= LICENSES =================
		Preference licenses = PreferenceFactory.createPreference(getActivity(), LocalizationManager.getString("licenses"), null, true);
		// Licenses sit directly on the root screen, outside the category, and appear whether or
		// not any legal text exists.
		rootScreen.addPreference(licenses);
		licenses.setOnPreferenceClickListener(preference -> openLicenses(preference));

		setPreferenceScreen(rootScreen);
	}

	@Override
	public void onResume() {
		// Set before super.onResume, because the base class applies the title to the activity
		// there.
		setTitle2(LocalizationManager.getString("legal"));
		super.onResume();

		// Hides the drawer indicator while this screen is shown.
		StylesAndThemesUtils.configureDrawerIndicatorVisibility(getActivity(), false);
	}

	private boolean openDataPolicy(Preference preference) {
		// The link and its title travel under the keys MEGLINK_BUNDLE and TITLE_BUNDLE, and the
		// title reuses the entry's own localization key.
		Meglink meglink = new Meglink(MeglinkUtils.MEGLINK_LEGAL_DATA_POLICY);
		meglink.setShowAsFullScreen(false);
		Bundle bundles = new Bundle();
		bundles.putParcelable("MEGLINK_BUNDLE", meglink);
		bundles.putString("TITLE_BUNDLE", LocalizationManager.getString("data_policy"));
		FragmentLauncher.handleMeglink(getActivity(), bundles);
		return true;
	}

	private boolean openEmailNotice(Preference preference) {
		// Follows the same bundle pattern as openDataPolicy, with the email notice link and title.
		Meglink meglink = new Meglink(MeglinkUtils.MEGLINK_LEGAL_EMAIL_NOTICE);
		meglink.setShowAsFullScreen(false);
		Bundle bundles = new Bundle();
		bundles.putParcelable("MEGLINK_BUNDLE", meglink);
		bundles.putString("TITLE_BUNDLE", LocalizationManager.getString("email_notice"));
		FragmentLauncher.handleMeglink(getActivity(), bundles);
		return true;
	}

	private boolean openTermsOfService(Preference preference) {
		// Follows the same bundle pattern as openDataPolicy, with the terms of service link and
		// title.
		Meglink meglink = new Meglink(MeglinkUtils.MEGLINK_LEGAL_TERMS_OF_SERVICE);
		meglink.setShowAsFullScreen(false);
		Bundle bundles = new Bundle();
		bundles.putParcelable("MEGLINK_BUNDLE", meglink);
		bundles.putString("TITLE_BUNDLE", LocalizationManager.getString("terms_of_service"));
		FragmentLauncher.handleMeglink(getActivity(), bundles);
		return true;
	}

	private boolean openLicenses(Preference preference) {
		FragmentUtils.openLicensesFragment(getActivity(), true);
		return true;
	}
}
