/*
 * Static helpers that read the action bar and status bar heights in pixels and recolor an
 * activity's action-mode bar; each height method returns 0 when its value can't be resolved.
 */
package com.sollezo.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;

import androidx.appcompat.widget.ActionBarContextView;

import com.sollezo.R;

public class ActionBarUtils {

    public static int getActionBarHeight(Context context) {
        int result = 0;
        TypedValue tv = new TypedValue();
        // Only when the theme resolves the attribute is its complex dimension converted to pixels
        // with the current display metrics.
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            result = TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
        }
        return result;
    }

    public static int getStatusBarHeight(Context context) {
        int result = 0;
        // From API 30 on, 0 is returned without any lookup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return result;
        }

        // Identifier 0 means the platform dimen was not found, so the result stays 0.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0)
            result = context.getResources().getDimensionPixelSize(resourceId);

        return result;
    }

    public static void setActionBarBackgroundColor(Context activity){

        if(activity == null){
            return;
        }

        // A non-Activity context or a missing action-mode bar throws here; it is caught and only
        // printed.
        try {
            StylesAndThemesUtils.configureStatusBarColor((Activity) activity);

            View v = ((Activity) activity).getWindow().getDecorView();
            int resId = R.id.action_mode_bar;
            ActionBarContextView contextBar = v.findViewById(resId);
            contextBar.setBackgroundColor(ColorUtils.getSecondaryColor());

        }catch (Exception e){
            e.printStackTrace();
        }


    }
}
