/*
 * Checkbox preference that recolors its row on every bind: the checkbox highlight takes the
 * primary color, and the title and summary take color resources. Each view is found by the
 * framework's standard ids and skipped when the bound layout lacks it.
 */
package com.sollezo.settings;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.sollezo.R;
import com.sollezo.utils.ColorUtils;

public class CustomCheckBoxPreference extends CheckBoxPreference {

	public Context context;

    public CustomCheckBoxPreference(Context context) {
        super(context);

        // Kept for the resource lookups in onBindView.
        this.context = context;
    }

    @Override
    public void onBindView(View view) {
        // Runs super first so the row is fully bound before its colors are overridden.
        super.onBindView(view);

        // configure checked box's highlight color
        CheckBox checkBox = ((CheckBox) view.findViewById(android.R.id.checkbox));
        if (checkBox != null) {
            checkBox.setHighlightColor(ColorUtils.getPrimaryColor());
        }

        // configure title's color
        TextView titleUIElement = ((TextView) view.findViewById(android.R.id.title));
        if (titleUIElement != null) {
            titleUIElement.setTextColor(context.getResources().getColor(R.color.secondary_font_color));
        }

        // configure summary's color
        TextView summaryUIElement = ((TextView) view.findViewById(android.R.id.summary));
        if (summaryUIElement != null) {
            summaryUIElement.setTextColor(context.getResources().getColor(R.color.hint_color));
        }
    }

}
