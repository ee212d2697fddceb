package com.sollezo.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.sollezo.ApplicationManager;
import com.sollezo.R;
import com.sollezo.main.MainActivity;
import com.sollezo.widget.TypefaceSpan;

/**
 * Themes for dialogs and the app, and the colouring of status bar, toolbar and its title.
 */
public class StylesAndThemesUtils {

    /** A context whose theme styles the (framework) alert dialogs built on it. */
    public static Context getAlertDialogTheme(Context context) {
        return new ContextThemeWrapper(context, R.style.MegAlertDialogTheme);
    }

    /** A context whose theme styles the (framework) progress dialogs built on it. */
    public static Context getProgressDialogTheme(Context context) {
        return new ContextThemeWrapper(context, R.style.MegProgressDialogTheme);
    }

    /**
     * The app theme: its screens are light in either mode (BaseActivity always asks for false), so
     * the lists' dark text stays readable on their white background.
     */
    public static int getApplicationStyle(boolean daylightMode) {
        return R.style.AppTheme;
    }

    /**
     * Colours the status bar and the toolbar in the primary colours.
     */
    public static void configureStatusBar(Activity activity, Toolbar toolbar) {
        configureStatusBarColor(activity);
        if (toolbar != null) {
            toolbar.setBackgroundColor(ColorUtils.getPrimaryColor());
            toolbar.setTitleTextColor(ColorUtils.getPrimaryForegroundColor());
            toolbar.setSubtitleTextColor(ColorUtils.getPrimaryForegroundColor());
        }
    }

    /**
     * The status bar in a darker shade of the primary colour, with dark icons on a light one.
     */
    public static void configureStatusBarColor(Activity activity) {
        Window window = activity.getWindow();
        int primary = ColorUtils.getPrimaryColor();
        float[] hsv = new float[3];
        Color.colorToHSV(primary, hsv);
        hsv[2] *= 0.8f;
        window.setStatusBarColor(Color.HSVToColor(hsv));
        View decorView = window.getDecorView();
        int flags = decorView.getSystemUiVisibility();
        if (ColorUtils.isLightColor(Color.HSVToColor(hsv))) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decorView.setSystemUiVisibility(flags);
    }

    /**
     * Shows the drawer (hamburger) indicator, or the back arrow in its place.
     */
    public static void configureDrawerIndicatorVisibility(Activity activity, boolean visible) {
        if (activity instanceof MainActivity) {
            ActionBarDrawerToggle drawerToggle = ((MainActivity) activity).getDrawerToggle();
            if (drawerToggle != null) {
                drawerToggle.setDrawerIndicatorEnabled(visible);
                drawerToggle.syncState();
            }
        }
        if (activity instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    /**
     * The toolbar title in the app font and the primary foreground colour.
     */
    public static SpannableString getEventToolBarTitle(Context context, CharSequence title) {
        SpannableString spannable = new SpannableString(title != null ? title : "");
        spannable.setSpan(new ForegroundColorSpan(ColorUtils.getPrimaryForegroundColor()), 0, spannable.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        String fontStyle = ApplicationManager.getInstance(context).getFontStyle();
        if (fontStyle != null && !fontStyle.equalsIgnoreCase(FontUtils.DEFAULT_FONT_STYLE)) {
            spannable.setSpan(new TypefaceSpan(context, FontUtils.getFontAssetPath(fontStyle, false)), 0, spannable.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }
}
