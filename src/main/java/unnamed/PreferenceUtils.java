package unnamed;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.preference.Preference;
import android.widget.Toast;

import com.sollezo.LocalizationManager;
import com.sollezo.dialogs.DialogUtils;

/**
 * Builds the information rows of the support screen.
 */
public class PreferenceUtils {

    /**
     * @param copyable true makes the row selectable, and a tap copies its value (the summary) to
     *                 the clipboard unless the caller sets its own click listener
     */
    public static Preference createPreference(Context context, String title, String summary, boolean copyable) {
        Preference preference = PreferenceFactory.createPreference(context, title, summary, copyable);
        if (copyable) {
            preference.setOnPreferenceClickListener(clicked -> copySummary(context, clicked));
        }
        return preference;
    }

    private static boolean copySummary(Context context, Preference preference) {
        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        CharSequence value = preference.getSummary() != null ? preference.getSummary() : "";
        clipboardManager.setPrimaryClip(ClipData.newPlainText(preference.getTitle(), value));
        DialogUtils.showToast(context, LocalizationManager.getString("copied_to_clipboard"), Toast.LENGTH_SHORT);
        return true;
    }
}
