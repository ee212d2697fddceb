/*
 * Recolors a settings section header: once the platform binds the header view, its title text
 * takes the app's primary color.
 */
package com.sollezo.settings;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.view.View;
import android.widget.TextView;

import com.sollezo.utils.ColorUtils;

/**
 * A settings section whose header is drawn in the app's primary color.
 */
public class CustomPreferenceCategory extends PreferenceCategory {

    public CustomPreferenceCategory(Context context) {
        super(context);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        TextView titleUIElement = view.findViewById(android.R.id.title);
        // The bound view may have no title view, so the color is set only when one is found.
        if (titleUIElement != null) {
            titleUIElement.setTextColor(ColorUtils.getPrimaryColor());
        }
    }
}
