/*
 * Supplies images for HTML text. Each getDrawable call returns an empty placeholder at once and
 * starts a new thread that downloads the bitmap. Back on the main thread the bitmap is scaled to
 * the text view's width and placed in the placeholder, and the text is set again so the view picks
 * up the new size. The view is held weakly, so a view that is gone by then gets no update.
 */
package com.sollezo.widget.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.widget.TextView;

import com.sollezo.utils.ImageUtils;

import java.lang.ref.WeakReference;

/**
 * Html.ImageGetter for text views: returns an empty drawable at once, loads the image in the
 * background, then puts it in and lays the text out again.
 */
public class URLImageParser implements Html.ImageGetter {

    private final Context context;
    private final WeakReference<TextView> textViewRef;

    public URLImageParser(Context context, TextView textView) {
        this.context = context.getApplicationContext();
        this.textViewRef = new WeakReference<>(textView);
    }

    @Override
    public Drawable getDrawable(final String source) {
        final URLDrawable urlDrawable = new URLDrawable();
        new Thread(() -> {
            final Bitmap bitmap = ImageUtils.getBitmapFromUrl(context, source);
            if (bitmap == null) {
                // On a failed download the placeholder stays empty, with its initial empty bounds.
                return;
            }
            // Views may only be touched on the main thread, so the result is posted there.
            new Handler(Looper.getMainLooper()).post(() -> onImageLoaded(urlDrawable, bitmap));
        }).start();
        return urlDrawable;
    }

    private void onImageLoaded(URLDrawable urlDrawable, Bitmap bitmap) {
        TextView textView = textViewRef.get();
        if (textView == null) {
            return;
        }
        BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        int maxWidth = textView.getWidth() - textView.getPaddingLeft() - textView.getPaddingRight();
        if (maxWidth > 0 && width > maxWidth) {
            // Scales wide images keeping the aspect ratio: 1200 × 800 in a 600 px text area
            // becomes 600 × 400. Before the view has a width, maxWidth is not positive and the
            // intrinsic size stays.
            height = height * maxWidth / width;
            width = maxWidth;
        }
        drawable.setBounds(0, 0, width, height);
        urlDrawable.setBounds(0, 0, width, height);
        urlDrawable.drawable = drawable;
        // Setting the same text again makes the view lay out with the placeholder's new bounds.
        textView.setText(textView.getText());
    }

    /**
     * Placeholder that draws the loaded image once it is there.
     */
    public static class URLDrawable extends BitmapDrawable {

        public Drawable drawable;

        @Override
        public void draw(Canvas canvas) {
            if (drawable != null) {
                drawable.draw(canvas);
            }
        }
    }
}
