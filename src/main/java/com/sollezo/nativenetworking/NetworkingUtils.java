/*
 * Static helpers for the networking screens, with no state of their own. They check trimmed form
 * input and build pressed and disabled button backgrounds from rounded rectangles. They also read
 * the session token from a login answer and draw avatar bitmaps. An avatar is drawn at once as a
 * coloured disc with text. The URL variant then downloads the image on a new thread and posts it
 * back to the main thread, where the view's tag decides whether the image still belongs there.
 */
package com.sollezo.nativenetworking;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.ImageView;

import com.sollezo.R;
import com.sollezo.utils.ColorUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Input validation, button backgrounds and attendee avatars for the networking screens.
 */
public class NetworkingUtils {

    private static final int NAME_MAX_LENGTH = 50;
    /**
     * Checked only for non-login authentication types, and measured on the trimmed password.
     */
    private static final int PASSWORD_MIN_LENGTH = 6;
    /**
     * Edge in pixels of every generated avatar, and the fallback when a caller passes a size of
     * zero or less.
     */
    private static final int DEFAULT_AVATAR_SIZE = 128;
    /**
     * GradientDrawable takes this radius in pixels, so it is not scaled by screen density.
     */
    private static final float BUTTON_CORNER_RADIUS = 8f;

    public static boolean isEmailValid(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    public static boolean isFirstNameValid(String firstName) {
        return isNameValid(firstName);
    }

    public static boolean isLastNameValid(String lastName) {
        return isNameValid(lastName);
    }

    private static boolean isNameValid(String name) {
        // The length is measured after trimming: "  Ada " counts as 3 characters and passes, while
        // a blank name, or one longer than 50 characters once trimmed, fails.
        return name != null && !name.trim().isEmpty() && name.trim().length() <= NAME_MAX_LENGTH;
    }

    /**
     * A new password needs at least 6 characters; for logging in any non-blank password is
     * accepted.
     */
    public static boolean isPasswordValid(String password, NetworkingManager.NetworkingAuthenticationType authenticationType) {
        // Null and blank passwords fail for every authentication type, the login types included.
        if (password == null || password.trim().isEmpty()) {
            return false;
        }
        // The three login types accept any non-blank value. Every other type, a null type
        // included, falls through to the length rule.
        if (authenticationType == NetworkingManager.NetworkingAuthenticationType.LOGIN
                || authenticationType == NetworkingManager.NetworkingAuthenticationType.GLOBIT_LOGIN
                || authenticationType == NetworkingManager.NetworkingAuthenticationType.DYNAMIC_LOGIN) {
            return true;
        }
        return isPasswordValid(password);
    }

    public static boolean isPasswordValid(String password) {
        // Example: "  abc12 " trims to 5 characters and is rejected, while "abc123" passes.
        return password != null && !password.trim().isEmpty() && password.trim().length() >= PASSWORD_MIN_LENGTH;
    }

    /**
     * Rounded button background in the given color: half transparent while pressed, grey when
     * disabled.
     */
    public static Drawable getNetworkingButtonSelector(Context context, int color) {
        // The disabled grey comes from the app resources, not from the button color.
        return buildSelector(color, context.getResources().getColor(R.color.disabled_state_color));
    }

    /**
     * Rounded button background of a social network in its color; disabled it is faded.
     */
    public static Drawable getNetworkingSocialNetworkButtonSelector(int color) {
        // The color's red, green and blue are kept but alpha is set to 96 of 255, so the disabled
        // button shows a faded version of its own color.
        return buildSelector(color, Color.argb(96, Color.red(color), Color.green(color), Color.blue(color)));
    }

    private static Drawable buildSelector(int color, int disabledColor) {
        GradientDrawable pressed = roundedRectangle(color);
        // Alpha 128 of 255 makes the pressed state about half transparent.
        pressed.setAlpha(128);
        StateListDrawable states = new StateListDrawable();
        // StateListDrawable uses the first entry whose states match. Disabled therefore comes
        // first and wins even while the button is pressed, and the empty state set comes last as
        // the catch-all.
        states.addState(new int[]{-android.R.attr.state_enabled}, roundedRectangle(disabledColor));
        states.addState(new int[]{android.R.attr.state_pressed}, pressed);
        states.addState(new int[]{}, roundedRectangle(color));
        return states;
    }

    private static GradientDrawable roundedRectangle(int color) {
        // Each call makes a new drawable, so the alpha set on the pressed one leaves the other
        // states opaque.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(color);
        drawable.setCornerRadius(BUTTON_CORNER_RADIUS);
        return drawable;
    }

    /**
     * The session token of a login answer ("session_token"), or null.
     */
    public static String getSessionTokenFromJSONObject(JSONObject jsonObject) {
        // isNull covers both a missing key and a JSON null. Without it, org.json's optString would
        // turn a JSON null into the text "null".
        if (jsonObject == null || jsonObject.isNull("session_token")) {
            return null;
        }
        return jsonObject.optString("session_token", null);
    }

    /**
     * The neutral avatar of an attendee who is unknown or opted out: a grey figure on a light
     * grey disc.
     */
    public static Bitmap getLoggedOutAttendeeBitmap(Context context) {
        // At 128 px the light disc has radius 64 and is centred at (64, 64). The head has radius
        // about 23 and is centred at y ≈ 48.6. The body circle has radius about 46 and is centred
        // at y ≈ 121.6; its lower part falls off the bitmap, leaving shoulders.
        int size = DEFAULT_AVATAR_SIZE;
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.LTGRAY);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setColor(Color.GRAY);
        canvas.drawCircle(size / 2f, size * 0.38f, size * 0.18f, paint);
        canvas.drawCircle(size / 2f, size * 0.95f, size * 0.36f, paint);
        return bitmap;
    }

    /**
     * Shows the bitmap, or the initials on a disc in the primary color when there is none.
     */
    public static void setupItemImageBitmapWithPlaceHolder(Context context, Bitmap bitmap, ImageView imageView, String initials) {
        if (imageView == null) {
            return;
        }
        // Clearing the tag makes any download still running for this view from
        // setupItemImageUrlWithPlaceHolder fail its tag check, so it cannot replace this bitmap.
        imageView.setTag(null);
        imageView.setImageBitmap(bitmap != null ? bitmap : createPlaceholderBitmap(initials, DEFAULT_AVATAR_SIZE));
    }

    public static void setupItemImageUrlWithPlaceHolder(Context context, ImageView imageView, String text, String url) {
        setupItemImageUrlWithPlaceHolder(context, imageView, text, url, DEFAULT_AVATAR_SIZE);
    }

    /**
     * Shows the text (initials or a badge count) on a disc of the given size in pixels, then
     * replaces it with the image at url once that is downloaded.
     */
    public static void setupItemImageUrlWithPlaceHolder(Context context, final ImageView imageView, String text, final String url, int size) {
        if (imageView == null) {
            return;
        }
        // The placeholder goes up first, so the view drops its previous image while the download
        // runs and keeps the placeholder if the download fails.
        imageView.setImageBitmap(createPlaceholderBitmap(text, size > 0 ? size : DEFAULT_AVATAR_SIZE));
        // The tag records which URL this view currently wants. A later call for the same view,
        // such as a reused list row, overwrites it.
        imageView.setTag(url);
        // With a null or empty URL only the placeholder is shown and no thread is started.
        if (TextUtils.isEmpty(url)) {
            return;
        }

        final Handler mainHandler = new Handler(Looper.getMainLooper());
        // Every call starts its own thread and nothing is cached, so the same URL is downloaded
        // again on each call.
        new Thread(() -> {
            final Bitmap bitmap = downloadBitmap(url);
            // A failed or undecodable download leaves the placeholder in place.
            if (bitmap == null) {
                return;
            }
            mainHandler.post(() -> {
                // Views may only be touched on the main thread. The tag check drops the image if
                // the view was given another URL or cleared in the meantime.
                if (url.equals(imageView.getTag())) {
                    imageView.setImageBitmap(bitmap);
                }
            });
        }).start();
    }

    private static Bitmap downloadBitmap(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Ten seconds each for connecting and for reading; a timeout throws and ends in null.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // For HTTP error statuses getInputStream throws, so a 404 also returns null through
            // the catch.
            InputStream inputStream = connection.getInputStream();
            try {
                // decodeStream returns null when the data is not an image.
                return BitmapFactory.decodeStream(inputStream);
            } finally {
                inputStream.close();
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                // Runs on success and on failure alike.
                connection.disconnect();
            }
        }
    }

    private static Bitmap createPlaceholderBitmap(String text, int size) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(ColorUtils.getPrimaryColor());
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        // With null or "" text the result is a plain disc in the primary color.
        if (!TextUtils.isEmpty(text)) {
            paint.setColor(Color.WHITE);
            paint.setTextAlign(Paint.Align.CENTER);
            // The text height is 40% of the edge, which is 51.2 px at 128 px.
            paint.setTextSize(size * 0.4f);
            // Ascent is negative and descent positive, so their mean is the offset of the glyphs'
            // vertical middle from the baseline, and subtracting it centres them. With ascent -40
            // and descent 10 at size 128, the baseline is 64 + 15 = 79.
            float baseline = size / 2f - (paint.descent() + paint.ascent()) / 2f;
            canvas.drawText(text, size / 2f, baseline, paint);
        }
        return bitmap;
    }
}
