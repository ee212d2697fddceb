/*
 * Plain settings row that recolours the standard title and summary text views each time Android
 * binds the row's view.
 */
package unnamed;

import android.content.Context;
import android.preference.Preference;
import android.view.View;
import android.widget.TextView;

import com.sollezo.R;

/**
 * A plain settings row with the app's title and summary colors.
 */
public class CustomPreference extends Preference {

    public CustomPreference(Context context) {
        super(context);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        TextView titleUIElement = view.findViewById(android.R.id.title);
        // A layout without a title or summary view leaves that one uncoloured rather than failing.
        if (titleUIElement != null) {
            titleUIElement.setTextColor(getContext().getResources().getColor(R.color.secondary_font_color));
        }

        TextView summaryUIElement = view.findViewById(android.R.id.summary);
        if (summaryUIElement != null) {
            summaryUIElement.setTextColor(getContext().getResources().getColor(R.color.hint_color));
        }
    }
}
