/*
 * Placeholder screen that shows localized "coming soon" text. onCreateView inflates the layout and
 * keeps the text view. onResume uses the fragment's title, or a localized fallback when that title
 * is empty, and then fills in the text.
 */
package com.sollezo.listview;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.main.BaseFragment;

public class ComingSoonFragment extends BaseFragment {

    public TextView comingSoonText;

    public static ComingSoonFragment newInstance() {
        return new ComingSoonFragment();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentLayout = View.inflate(getActivity(), R.layout.coming_soon_fragment, null);
        setHasOptionsMenu(true);

        comingSoonText = fragmentLayout.findViewById(R.id.coming_soon_text);

        return fragmentLayout;
    }

    @Override
    public void onResume() {
        super.onResume();
        String title = !TextUtils.isEmpty(getTitle()) ? getTitle() : LocalizationManager.getString("coming_soon_title");
        setTitle(title);
        updateTitle();
        updateComingSoonText();
    }

    public final void updateComingSoonText() {
        // The guard covers a call made before onCreateView has found the text view.
        if (comingSoonText == null) {
            return;
        }
        comingSoonText.setVisibility(View.VISIBLE);
        comingSoonText.setText(LocalizationManager.getString("coming_soon_text"));
    }
}
