/*
 * Reads a JSON configuration asset into public fields that the getters return, then starts loading
 * a native library whose outcome is kept in a one-element flag array. getInstance builds one
 * shared object under a class lock and returns that same object on later calls. The context is
 * held only weakly, so every context-dependent method needs setContext to have supplied a live
 * reference. The environment string drives both mode checks, and the start-screen lookup picks its
 * drawable name from whether an app background exists and from those modes.
 */
package com.sollezo;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.sollezo.utils.FontUtils;
import com.sollezo.utils.ImageUtils;
import com.getkeepsafe.relinker.ReLinker;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class ApplicationManager {

    public interface ApplicationEnvironment {
        String PRODUCTION = "production";
        String DEBUG = "debug";
        String STAGING = "staging";
    }

    /**
     * Written only by the load listener callbacks below; array elements default to false, so it
     * reads false until success runs.
     */
    public final boolean[] pdfLibraryLoaded = new boolean[1];
    public WeakReference<Context> contextRef;
    public String apiKey, appIdentifier, fontStyle, amazonSnsAppArn, amazonSnsTopicArn, assetsAuthorizationToken;
    public String versionName;
    public String applicationBranch;
    public String environment;
    public int startScreenBackgroundColor;
    public boolean externalStorageEnabled;

    public static volatile ApplicationManager instance;

    /**
     * If the asset reader returns null, construction stops with all configuration fields at their
     * defaults and no library load. Any exception is printed and swallowed. That includes a
     * missing api_key or a bad color. Fields assigned before the failure keep their values, and
     * the later ones stay at defaults.
     */
    public ApplicationManager(Context context) {

        contextRef = new WeakReference<>(context);
        try {

            final String jsonString = getApplicationConfigJsonFromAssets("app_config.json");
            if (jsonString == null) {
                return;
            }

            final JSONObject jsonObject = new JSONObject(jsonString);
            // Read without a has check, so a missing api_key throws here and ends parsing with
            // only contextRef set.
            apiKey = jsonObject.getString("api_key");

            if (jsonObject.has("app_identifier")) {
                appIdentifier = jsonObject.getString("app_identifier");
            }

            fontStyle = "Default";
            if (jsonObject.has("font_style")) {
                fontStyle = jsonObject.getString("font_style");
            }

            environment = ApplicationEnvironment.PRODUCTION;
            if (jsonObject.has("environment")) {
                environment = jsonObject.getString("environment");
            }

            applicationBranch = "v0.0.0";
            if (jsonObject.has("branch")) {
                applicationBranch = jsonObject.getString("branch");
            }

            versionName = "";
            if (jsonObject.has("version_name")) {
                // Trimmed so a padded value such as " 2.1 " is stored as "2.1" before
                // isVersionNameCustom inspects it.
                versionName = jsonObject.getString("version_name").trim();
            }

            // isNull is true for an absent key as well as for JSON null, so both leave these
            // fields null.
            amazonSnsAppArn = jsonObject.isNull("amazon_sns_app_arn") ? null : jsonObject.getString("amazon_sns_app_arn");
            amazonSnsTopicArn = jsonObject.isNull("amazon_sns_topic_arn") ? null : jsonObject.getString("amazon_sns_topic_arn");
            assetsAuthorizationToken = jsonObject.isNull("secret_asset_service_auth_token") ? null : jsonObject.getString("secret_asset_service_auth_token");

            startScreenBackgroundColor = Color.WHITE;

            if (jsonObject.has("loading_screen_background")) {

                // A JSON null comes back from getString as the text "null", which keeps the white
                // default. Any other text must be a color Color.parseColor accepts, such as
                // "#FF0000", or the throw ends parsing.
                if (jsonObject.getString("loading_screen_background") != null && !jsonObject.getString("loading_screen_background").equalsIgnoreCase("null")) {
                    startScreenBackgroundColor = Color.parseColor(jsonObject.getString("loading_screen_background"));
                }
            }

            externalStorageEnabled = false;
            // The outer getBoolean lets only a true value through, so a false or missing key keeps
            // the false default.
            if (jsonObject.has("external_storage_enabled") && jsonObject.getBoolean("external_storage_enabled")) {

                if (!jsonObject.getString("external_storage_enabled").equalsIgnoreCase("null")) {
                    externalStorageEnabled = jsonObject.getBoolean("external_storage_enabled");
                }
            }

            // Reached only when every step above succeeded.
            loadPdfLibrary();

        } catch (Exception ex) {

            ex.printStackTrace();
        }
    }

    /**
     * Double-checked locking on the volatile field. Only the first caller's context reaches the
     * constructor, and contexts passed later are ignored.
     */
    public static ApplicationManager getInstance(Context context) {

        if (instance == null) {

            synchronized (ApplicationManager.class) {

                if (instance == null) {

                    instance = new ApplicationManager(context);
                }
            }
        }
        return instance;
    }

    public final String getAppIdentifier() {
        return appIdentifier;
    }

    public final boolean hasAppBackground() {
        // getIdentifier returns 0 when no drawable of that name exists in the package.
        int identifier = getContext().getResources().getIdentifier("app_background", "drawable", getContext().getPackageName());
        return identifier != 0;
    }

    public boolean canLoadPdfLibrary() {
        return pdfLibraryLoaded == null ? false : pdfLibraryLoaded[0];
    }

    public final void loadPdfLibrary() {

        // ReLinker reports through the listener, so canLoadPdfLibrary stays false until success
        // has been called.
        ReLinker.loadLibrary(contextRef.get(), "mupdf", new ReLinker.LoadListener() {

            @Override
            public void success() {

                System.out.print("success");
                pdfLibraryLoaded[0] = true;
            }

            @Override
            public void failure(Throwable t) {

                System.out.print("failure");
                pdfLibraryLoaded[0] = false;
            }
        });
    }


    public String getAmazonSnsArn() {
        return amazonSnsAppArn;
    }

    public String getAmazonSnsTopicArn() {
        return amazonSnsTopicArn;
    }

    public String getApiKey() {
        return apiKey;
    }

    public SharedPreferences getAppSharedPreferences() {

        if (getContext() == null) {
            return null;
        }

        return getContext().getSharedPreferences("appPreferences", Context.MODE_PRIVATE);
    }

    public String getApplicationBranch() {
        return applicationBranch;
    }

    /**
     * Sizes the buffer from available(), reads once, and decodes the bytes with the platform
     * default charset.
     */
    public String getApplicationConfigJsonFromAssets(String path) throws IOException {

        AssetManager assetManager = contextRef.get().getAssets();
        if (assetManager == null) {
            return null;
        }

        // Load the JSON string.
        InputStream jsonStringInputStream = assetManager.open(path);
        int size = jsonStringInputStream.available();
        byte[] buffer = new byte[size];
        jsonStringInputStream.read(buffer);
        jsonStringInputStream.close();
        return new String(buffer);
    }

    public Drawable getApplicationIcon() {
        return getContext().getResources().getDrawable(R.mipmap.icon);
    }

    public String getApplicationIdentifier() {

        String appIdentifier = getAppIdentifier();
        // Falls back to the last segment of the package name; for example, "com.example.app" gives
        // "app".
        if (TextUtils.isEmpty(appIdentifier)) {

            String applicationPackage = MultiEventsApplication.getInstance().getApplicationPackage();
            appIdentifier = applicationPackage.substring(applicationPackage.lastIndexOf('.') + 1);
        }

        return appIdentifier;
    }

    public Drawable getApplicationRoundIcon() {
        return getContext().getResources().getDrawable(R.mipmap.round_icon);
    }

    public String getApplicationScheme() {
        final String eventManagerScheme = "meg";
        // For an identifier "app" this yields "meg-app".
        return String.format("%s-%s", eventManagerScheme, getApplicationIdentifier());
    }

    public String getAssetsAuthorizationToken() {
        return assetsAuthorizationToken;
    }

    public Context getContext() {
        return contextRef.get();
    }

    public String getEnvironment() {
        return environment;
    }

    public String getFontStyle() {

        // An unsupported configured style is replaced by "Default" on every call, while the stored
        // field is left unchanged.
        if (FontUtils.isFontSupported(contextRef.get(), fontStyle)) {
            return fontStyle;
        }

        return "Default";
    }

    public int getStartScreenBackgroundColor() {
        return startScreenBackgroundColor;
    }

    public Drawable getStartScreenImage(boolean landscape) {

        // An app_background drawable takes priority. Otherwise debug or staging selects the debug_
        // images, and any other environment selects the plain loading ones. For example, with no
        // app_background, "staging" and portrait, the result is debug_loading_background.
        int identifier;

        if (hasAppBackground()) {

            if (landscape) {
                // The landscape name is looked up separately; if only the portrait image exists,
                // identifier is 0 and null is returned.
                identifier = getContext().getResources().getIdentifier("app_background_landscape", "drawable", contextRef.get().getPackageName());
            } else {
                identifier = getContext().getResources().getIdentifier("app_background", "drawable", contextRef.get().getPackageName());
            }

        } else {
            // Reads the modes of the shared instance, which may differ from this object when it
            // was built directly through the constructor.
            if (getInstance(getContext()).isInDebugMode() || getInstance(getContext()).isInTestingMode()) {

                // The application is not in production.
                if (landscape) {
                    identifier = getContext().getResources().getIdentifier("debug_loading_background_landscape", "drawable", getContext().getPackageName());
                } else {
                    identifier = getContext().getResources().getIdentifier("debug_loading_background", "drawable", getContext().getPackageName());
                }

            } else {

                if (landscape) {
                    identifier = getContext().getResources().getIdentifier("loading_background_landscape", "drawable", getContext().getPackageName());
                } else {
                    identifier = getContext().getResources().getIdentifier("loading_background", "drawable", getContext().getPackageName());
                }
            }
        }

        if (identifier == 0) {
            return null;
        }

        Bitmap bitmap = ImageUtils.getDecodedBitmapFromResources(getContext(), identifier);

        return new BitmapDrawable(getContext().getResources(), bitmap);

    }

    public boolean isExternalStorageEnabled() {
        return externalStorageEnabled;
    }

    /**
     * Check if the current environment is the debug one.
     *
     * @return <true> if the current environment is the debug one, <false> otherwise.
     */
    public boolean isInDebugMode() {

        // Case-insensitive, so "DEBUG" matches. A null environment, left when parsing stopped
        // before it was set, reports false.
        boolean isDebugging = environment != null;
        if (isDebugging) {
            isDebugging = environment.equalsIgnoreCase(ApplicationEnvironment.DEBUG);
        }
        return isDebugging;
    }

    public boolean isInTestingMode() {

        boolean isTesting = environment != null;
        if (isTesting) {
            // True for debug as well as staging, so every debug build also counts as testing.
            isTesting = environment.equalsIgnoreCase(ApplicationEnvironment.DEBUG) || environment.equalsIgnoreCase(ApplicationEnvironment.STAGING);
        }

        return isTesting;
    }

    public boolean isVersionNameCustom() {

        // Empty, the exact text "null" and "0" all count as not custom; "NULL" differs from "null"
        // under this check and counts as custom.
        if (versionName == null || versionName.length() == 0 || versionName.equals("null") || versionName.equalsIgnoreCase("0")) {
            return false;
        }

        return true;
    }

    public void setContext(Context context) {
        // Replaces the weak reference, for example after the earlier context has been collected
        // and getContext would return null.
        contextRef = new WeakReference<Context>(context);
    }

    public void setEnvironment(String environment) {
        this.environment = environment;
    }
}
