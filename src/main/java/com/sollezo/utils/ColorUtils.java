package com.sollezo.utils;

import android.content.Context;
import android.graphics.Color;

import com.sollezo.MultiEventsApplication;
import com.sollezo.R;
import com.sollezo.eventsmanager.AppConfigurationProvider;

/**
 * The app's theme colours (from the colour resources) and colour helpers.
 */
public class ColorUtils {

    private static int getColor(int colorRes) {
        Context context = MultiEventsApplication.getInstance();
        return context.getResources().getColor(colorRes);
    }

    public static int getPrimaryColor() {
        return getColor(R.color.primary_color);
    }

    public static int getPrimaryForegroundColor() {
        return getColor(R.color.primary_foreground_color);
    }

    public static int getSecondaryColor() {
        return getColor(R.color.secondary_background_color);
    }

    /**
     * @param appLevel true on the app-level screens (events list), whose secondary colour is the
     *                 events-list background
     */
    public static int getSecondaryColor(boolean appLevel) {
        return appLevel ? AppConfigurationProvider.getEventsListBackgroundColor() : getSecondaryColor();
    }

    public static int getSecondaryForegroundColor() {
        return getColor(R.color.secondary_foreground_color);
    }

    /**
     * The primary colour for titles on the light background, or the dark text colour when the
     * primary colour is too light to read there.
     */
    public static int getPrimaryTitleColor() {
        int primary = getPrimaryColor();
        return isLightColor(primary) ? getColor(R.color.networking_screens_text_color) : primary;
    }

    public static int getNotificationBackgroundColor() {
        return getPrimaryColor();
    }

    public static int getNotificationTextColor() {
        return getPrimaryForegroundColor();
    }

    public static int getNotificationActionColor() {
        return getPrimaryForegroundColor();
    }

    /**
     * Black or white, whichever reads better on the given "#RRGGBB" colour.
     */
    public static int getMatchingForegroundColorForBackgroundColor(String backgroundColor) {
        return getMatchingForegroundColorForBackgroundColor(Color.parseColor(backgroundColor));
    }

    public static int getMatchingForegroundColorForBackgroundColor(int backgroundColor) {
        return isLightColor(backgroundColor) ? Color.BLACK : Color.WHITE;
    }

    /**
     * The colour with the given opacity. Up to 1 the value is the opacity itself (0.5 = half);
     * above 1 its fractional part is (1.65 = 65 %, 1.08 = 8 %), as the shortcut bar passes it.
     */
    public static int getColorWithAlpha(int color, float alpha) {
        float opacity = alpha > 1f ? alpha - (float) Math.floor(alpha) : alpha;
        int a = Math.round(Math.max(0f, Math.min(1f, opacity)) * 255);
        return Color.argb(a, Color.red(color), Color.green(color), Color.blue(color));
    }

    /** Perceived brightness (ITU-R BT.601) above one half. */
    public static boolean isLightColor(int color) {
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5;
    }
}
