/*
 * Tints icons, picks an icon per content kind, and loads bitmaps from local files or from the
 * network. One LruCache keyed by the address string is shared by loadImage and getBitmapFromUrl,
 * so an image fetched by either is found by both. loadImage runs on the main thread: it answers
 * from the cache at once, or starts a thread that calls getBitmapFromUrl and posts the result back
 * through the main looper. A view tag is checked before posting, so that a late bitmap never
 * replaces a newer request on the same view.
 */
package com.sollezo.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.widget.ImageView;

import androidx.core.content.res.ResourcesCompat;

import com.sollezo.R;
import com.sollezo.database.DatabaseEntityHelper.DatabaseEntityAliases;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Tinted icons, entity icons and image loading (from the network with the asset authorization
 * header, or from a local file).
 */
public class ImageUtils {

    /**
     * Bounded at 8 MiB of bitmap pixel data, each entry weighed by its byte count rather than
     * counted as one.
     */
    private static final LruCache<String, Bitmap> bitmapCache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    /**
     * The drawable resource, as its own copy, tinted with the colour.
     */
    public static Drawable getVectorDrawableWithColor(Resources resources, int drawableRes, int color) {
        Drawable drawable = ResourcesCompat.getDrawable(resources, drawableRes, null);
        if (drawable == null) {
            return null;
        }
        // mutate() gives this drawable its own state. Without it, the colour filter could also
        // tint other drawables loaded from the same resource.
        drawable = drawable.mutate();
        // SRC_IN keeps the icon's alpha shape and replaces every visible pixel with the colour.
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return drawable;
    }

    /**
     * The icon of a kind of content, or 0 when it has none.
     */
    public static int getIconIdForAlias(DatabaseEntityAliases alias) {
        if (alias == null) {
            return 0;
        }
        // Related aliases share one icon, such as every person-like kind getting the people icon.
        // Kinds not listed fall to 0.
        switch (alias) {
            case SESSION:
            case SESSIONS:
            case TRACK:
                return R.drawable.menu_icons_sessions_normal;
            case BOOTH:
            case BOOTHS:
            case PRODUCT:
            case PRODUCTS:
            case PRODUCT_SPECIAL:
            case PRODUCT_CATEGORY:
            case BRAND:
            case BRANDS:
            case TOP_SPONSOR:
                return R.drawable.menu_icons_exhibitors_normal;
            case PERSON:
            case PEOPLE:
            case SPEAKER:
            case MODERATOR:
            case RELATED_MODERATORS:
            case ATTENDEES:
            case SCAN:
            case SCANS:
                return R.drawable.list_icon_people;
            case EVENT_NEWS:
            case EVENT_NEWS_ENCLOSURES:
                return R.drawable.menu_icons_eventnews_normal;
            case Inbox:
            case Message:
            case Conversation:
                return R.drawable.menu_icons_inbox_normal;
            case Meeting:
                return R.drawable.menu_icons_meetings_normal;
            case MAP:
            case LOCATION:
            case LOCATIONS:
            case BOOTH_LOCATION:
            case SESSION_LOCATION:
                return R.drawable.action_location;
            case FAVORITES:
            case FAVORITES_ONLY:
            case FAVORITES_AND_NOTES:
                return R.drawable.action_myplan_on;
            case NOTES:
            case NOTES_ONLY:
                return R.drawable.action_edit;
            case DOCUMENT:
            case DOCUMENTS:
                return R.drawable.action_download;
            default:
                return 0;
        }
    }

    /**
     * Shows the placeholder at once, then the image at the address (when there is one) as soon as
     * it is loaded.
     */
    public static void loadImage(Context context, final String url, Drawable placeholder, final ImageView imageView) {
        if (imageView == null) {
            return;
        }
        // The tag is set before the early returns, so even a view given an empty address drops a
        // still-running load for its previous address, because the check on the main thread will
        // no longer match.
        imageView.setTag(R.id.image_url, url);
        if (placeholder != null) {
            imageView.setImageDrawable(placeholder);
        }
        // The literal text "null" is treated like a missing address.
        if (TextUtils.isEmpty(url) || url.equals("null")) {
            return;
        }
        final Context appContext = context.getApplicationContext();
        Bitmap cached = bitmapCache.get(url);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        // Each uncached request starts its own thread. On failure nothing is posted, and the
        // placeholder stays.
        new Thread(() -> {
            final Bitmap bitmap = getBitmapFromUrl(appContext, url);
            if (bitmap == null) {
                return;
            }
            new Handler(Looper.getMainLooper()).post(() -> {
                // Recycled views may have been given a new address since this load began. Only a
                // bitmap for the current tag is shown.
                if (url.equals(imageView.getTag(R.id.image_url))) {
                    imageView.setImageBitmap(bitmap);
                }
            });
        }).start();
    }

    /**
     * Loads the image at the address or local path; blocks, so call it off the main thread.
     * Null when there is no address or the image cannot be loaded.
     */
    public static Bitmap getBitmapFromUrl(Context context, String url) {
        if (TextUtils.isEmpty(url) || url.equals("null")) {
            return null;
        }
        Bitmap cached = bitmapCache.get(url);
        if (cached != null) {
            return cached;
        }
        Bitmap bitmap = null;
        // Absolute paths and "file:" URIs are read from disk, and only when the file exists.
        // Anything else is fetched over HTTP with the authorization header.
        if (url.startsWith("/") || url.startsWith("file:")) {
            String path = url.startsWith("file:") ? android.net.Uri.parse(url).getPath() : url;
            if (path != null && new File(path).exists()) {
                bitmap = BitmapFactory.decodeFile(path);
            }
        } else {
            CustomHttpUrlFetcher fetcher = new CustomHttpUrlFetcher(UrlUtils.getUrlWithHeaders(context, url.replaceAll(" ", "%20")));
            try {
                InputStream inputStream = fetcher.loadData().getInputStream();
                bitmap = BitmapFactory.decodeStream(inputStream);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                fetcher.cleanup();
            }
        }
        // Failed loads are not cached, so a later call tries again.
        if (bitmap != null) {
            bitmapCache.put(url, bitmap);
        }
        return bitmap;
    }

    /**
     * Decodes a drawable resource no larger than the screen needs.
     */
    public static Bitmap getDecodedBitmapFromResources(Context context, int resourceId) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass reads only the image's width and height, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, resourceId, options);
        int maxWidth = Math.max(metrics.widthPixels, metrics.heightPixels);
        int sampleSize = 1;
        // The longer screen side is the limit, and the sample size doubles while both halved
        // dimensions still reach it. With a 1080x1920 screen, an 8000x6000 image gets 2
        // (4000x3000), while a 4000x3000 image stays at 1 because 3000/2 < 1920.
        while (options.outWidth / (sampleSize * 2) >= maxWidth && options.outHeight / (sampleSize * 2) >= maxWidth) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeResource(resources, resourceId, options);
    }
}
