package unnamed;

import android.content.Context;
import android.preference.Preference;

/**
 * Builds the plain rows of the settings screens.
 */
public class PreferenceFactory {

    /**
     * @param summary may be null for a row without one
     * @param selectable whether the row reacts to taps
     */
    public static Preference createPreference(Context context, String title, String summary, boolean selectable) {
        CustomPreference preference = new CustomPreference(context);
        preference.setTitle(title);
        if (summary != null) {
            preference.setSummary(summary);
        }
        preference.setSelectable(selectable);
        return preference;
    }
}
