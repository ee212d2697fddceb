/*
 * Base for settings preference screens. It holds a title that is applied to the host activity on
 * resume, hides the ads title bar when hosted by MainActivity, paints the primary background and
 * can rebuild itself by detaching and reattaching. Subclasses set the title before calling
 * super.onResume, so the title is in place when it is applied.
 */
package com.sollezo.settings;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.View;

import com.sollezo.R;
import com.sollezo.main.MainActivity;
import com.sollezo.utils.FragmentUtils;

public class BasePreferenceFragment extends PreferenceFragment {

	public String title = null;

	void setTitle2(String title) {
		this.title = title;
	}

	public void setTitle(String title) { this.title = title; }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// On a switch to portrait, the sub container is removed and the views are updated through
		// FragmentUtils.
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			FragmentUtils.removeSubContainerAndUpdateViews(this.getActivity());
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// The title may still be null here; unlike updateTitle, this call passes it through
		// without a check.
		getActivity().setTitle(title);
		if (!(getActivity() instanceof MainActivity)) {
			// The ads title bar is only hidden within MainActivity
			return;
		}

		((MainActivity)getActivity()).hideAdsTitleBar();

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		view.setBackgroundColor(getResources().getColor(R.color.primary_background_color));
	}

	/**
	 * Method that updates the fragment
	 */
	public void updateFragment() {
		try {
			// Detaching and reattaching the same fragment rebuilds its views.
			// commitAllowingStateLoss lets this run even after state has been saved, and any
			// failure is only printed.
			getActivity().getFragmentManager().beginTransaction().detach(this).attach(this).commitAllowingStateLoss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Update the activity title.
	 */
	public void updateTitle() {
		try {
			// Does nothing while the fragment is detached from an activity.
			if (getActivity() == null) {
				return;
			}

			if (title != null) {
				getActivity().setTitle(title);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
