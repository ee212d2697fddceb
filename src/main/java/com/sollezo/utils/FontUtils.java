package com.sollezo.utils;

import android.content.Context;
import android.graphics.Typeface;

import com.sollezo.ApplicationManager;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * App fonts live in the assets as "fonts/normal&lt;style&gt;.ttf" and "fonts/bold&lt;style&gt;.ttf"; the style
 * "Default" means the system font.
 */
public class FontUtils {

    public static final String DEFAULT_FONT_STYLE = "Default";

    private static final Map<String, Typeface> typefaces = new HashMap<>();

    public static String getFontAssetPath(String fontStyle, boolean bold) {
        return "fonts/" + (bold ? "bold" : "normal") + fontStyle + ".ttf";
    }

    public static boolean isFontSupported(Context context, String fontStyle) {
        if (context == null || fontStyle == null || fontStyle.equalsIgnoreCase(DEFAULT_FONT_STYLE)) {
            return false;
        }
        try {
            String[] fonts = context.getAssets().list("fonts");
            return fonts != null && Arrays.asList(fonts).contains("normal" + fontStyle + ".ttf");
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The typeface of an asset font, loaded once; null when the asset cannot be read.
     */
    public static synchronized Typeface getTypefaceFromAsset(Context context, String assetPath) {
        Typeface typeface = typefaces.get(assetPath);
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
                typefaces.put(assetPath, typeface);
            } catch (RuntimeException e) {
                return null;
            }
        }
        return typeface;
    }

    /**
     * The app font for the given text style (bold or not), or null when the app uses the system font.
     */
    public static Typeface getAppTypeface(Context context, boolean bold) {
        String fontStyle = ApplicationManager.getInstance(context.getApplicationContext()).getFontStyle();
        if (fontStyle == null || fontStyle.equalsIgnoreCase(DEFAULT_FONT_STYLE)) {
            return null;
        }
        Typeface typeface = getTypefaceFromAsset(context, getFontAssetPath(fontStyle, bold));
        if (typeface == null && bold) {
            typeface = getTypefaceFromAsset(context, getFontAssetPath(fontStyle, false));
        }
        return typeface;
    }

    /**
     * Gives the text view the app font, keeping its bold style.
     */
    public static void applyAppTypeface(android.widget.TextView textView) {
        if (textView.isInEditMode()) {
            return;
        }
        Typeface current = textView.getTypeface();
        boolean bold = current != null && current.isBold();
        Typeface typeface = getAppTypeface(textView.getContext(), bold);
        if (typeface != null) {
            textView.setTypeface(typeface);
        }
    }
}
