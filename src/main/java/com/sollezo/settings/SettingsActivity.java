/*
 * Hosts the settings screens. onCreate inflates the layout, applies the orientation setting,
 * styles the toolbar and places a SettingsFragment in the fragment container, or in the content
 * view when the layout has no container. setTitle mirrors each title onto the custom toolbar, and
 * configureActionBar takes the title from the sub fragment first, then from the main fragment, and
 * falls back to the app title. Back pops the fragment back stack while it has entries; otherwise
 * the activity finishes with result code 1234.
 */
package com.sollezo.settings;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.main.BaseActivity;
import com.sollezo.main.BaseFragment;
import com.sollezo.utils.ColorUtils;
import com.sollezo.utils.FragmentUtils;
import com.sollezo.utils.ImageUtils;
import com.sollezo.utils.MainUtils;
import com.sollezo.utils.OrientationUtils;
import com.sollezo.utils.StylesAndThemesUtils;

public class SettingsActivity extends BaseActivity {

	public Toolbar toolbar;

	@Override
	public void configureActionBar() {
		// Without a support action bar, no title is chosen at all.
		if (getSupportActionBar() == null) {
			return;
		}

		// setTitle for support
		Fragment mainFragment = null;
		Fragment subFragment = getFragmentManager().findFragmentById(R.id.sub_fragment_container);
		// A sub fragment title is used only when the fragment is a BaseFragment with a non-empty
		// title; otherwise the app title is set.
		if (subFragment instanceof BaseFragment && !TextUtils.isEmpty(((BaseFragment) subFragment).getTitle())) {
			setTitle(((BaseFragment) subFragment).getTitle());
		} else {
			setTitle(MainUtils.getAppTitle());
		}

		// if the subFragment is not null (present), then we don't care about mainFragment
		if (subFragment != null) {
			// A present sub fragment wins even without a title, so the main fragment is never
			// consulted and the app title set above stays.
			return;
		}

		mainFragment = getFragmentManager().findFragmentById(R.id.fragment_container);
		if (mainFragment instanceof BaseFragment && !TextUtils.isEmpty(((BaseFragment) mainFragment).getTitle())) {
			setTitle(((BaseFragment) mainFragment).getTitle());
		} else {
			setTitle(MainUtils.getAppTitle());
		}
	}

	public Toolbar getToolbar() {
		return toolbar;
	}

	public final void configureSettingsToolbar() {
		// Null when the layout has no base_toolbar. Styling is then skipped, and setTitle only
		// sets the window title.
		toolbar = (Toolbar) findViewById(R.id.base_toolbar);
		if (toolbar == null) {
			return;
		}

		StylesAndThemesUtils.configureStatusBar(this, toolbar);

		toolbar.setBackgroundColor(ColorUtils.getPrimaryColor());

		// The back arrow is tinted with the primary foreground color when the vector is loaded,
		// and again through a SRC_ATOP color filter.
		Drawable drawable = ImageUtils.getVectorDrawableWithColor(getResources(), R.drawable.abc_ic_ab_back_mtrl_am_alpha, ColorUtils.getPrimaryForegroundColor());
		drawable.setColorFilter(ColorUtils.getPrimaryForegroundColor(), PorterDuff.Mode.SRC_ATOP);
		toolbar.setNavigationIcon(drawable);
		toolbar.setNavigationOnClickListener(view -> onBackNavigationClicked(view));
	}

	private void onBackNavigationClicked(View view) {
		onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, so the flag is already true when the base class's onCreate
		// runs.
		returnFromAnotherActivity = true;
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_settings);
		OrientationUtils.INSTANCE.configureApplicationOrientation(this);
		// The toolbar is configured before any title is set, because setTitle updates the toolbar
		// only once this field has been assigned.
		configureSettingsToolbar();

		SettingsFragment fragment = new SettingsFragment();
		// Tells the fragment whether the activity was started with the app-level settings action.
		fragment.setIsAppLevel(isOpenedFromAppLevelIntent());

		if (findViewById(R.id.fragment_container) != null) {
			getFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commitAllowingStateLoss();
		} else {
			// Falls back to the window's content view when the layout has no fragment_container.
			getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitAllowingStateLoss();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		OrientationUtils.INSTANCE.configureApplicationOrientation(this);
		// Resets the title to the localized settings title on each resume.
		setTitle(LocalizationManager.getString("settings"));
	}

	@Override
	public void setTitle(CharSequence title) {
		// The window title is always set; the toolbar gets the styled version only when the
		// toolbar exists and the styled text is non-empty.
		super.setTitle(title);

		SpannableString ss = StylesAndThemesUtils.getEventToolBarTitle(this, title);
		if (toolbar != null && !TextUtils.isEmpty(ss)) {
			toolbar.setTitle(ss);
		}
	}

	@Override
	public void updateActivity() {
		super.updateActivity();

		FragmentUtils.updateLastFragment(this);
	}

	public final boolean isOpenedFromAppLevelIntent() {
		Intent intent = getIntent();
		if (intent == null) {
			return false;
		}

		String intentAction = getIntent().getAction();
		// Only this exact action string counts; a null action or any other action gives false.
		if (intentAction != null && intentAction.equals("OPEN_EVENTS_SETTINGS_FROM_APP_LEVEL_INTENT_ACTION")) {
			return true;
		}

		return false;
	}

	@Override
	public void onBackPressed() {
		// super pops the top back stack entry. The last fragment is then refreshed, and the sub
		// container is removed if it exists but now has no children.
		if (getFragmentManager().getBackStackEntryCount() > 0) {
			super.onBackPressed();
			FragmentUtils.updateLastFragment(this);
			if (findViewById(R.id.sub_fragment_container) != null && ((ViewGroup) findViewById(R.id.sub_fragment_container)).getChildCount() == 0) {
				FragmentUtils.removeSubContainerAndUpdateViews(this);
			}
		} else {
			Intent data = new Intent();
			// With nothing left to pop, the activity finishes and returns result code 1234 with an
			// empty Intent to a caller that started it for a result.
			setResult(1234, data);
			finish();
		}
	}

}
