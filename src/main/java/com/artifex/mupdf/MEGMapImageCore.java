/*
 * Presents one image file as a one-page document. The constructor reads only the image's bounds to
 * fix the page size, then decodes a bitmap. drawPage scales that bitmap onto whatever patch is
 * asked for, and stopAlerts or onDestroy recycle it. The bitmap is the only mutable state, and the
 * object's lock guards it, so a draw that follows a stop decodes the file again first.
 */
package com.artifex.mupdf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.IOException;

/**
 * A map floor (or document) that is a single image file, shown as one page. Large images are
 * decoded down-sampled; the page keeps the image's own pixel size. The decoded image is dropped
 * while the screen is stopped and decoded again when a page is drawn.
 */
public class MEGMapImageCore implements MEGMapsCoreInterface {

    /**
     * Cap on the longer side of the decoded bitmap, in pixels, reached by halving; the page size
     * is not affected.
     */
    private static final int MAX_DECODED_SIZE = 4096;

    private final String path;
    private final PointF pageSize;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Bitmap image;

    public MEGMapImageCore(String path) throws IOException {
        this.path = path;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        // A bounds-only decode returns no bitmap and only fills outWidth and outHeight; a file
        // that cannot be read as an image leaves them non-positive, so the constructor fails
        // before any pixels are decoded.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("Not an image file: " + path);
        }
        // The page keeps the full pixel size even when the decode is down-sampled, so the reader's
        // layout and patch coordinates refer to the original image.
        pageSize = new PointF(bounds.outWidth, bounds.outHeight);
        image = decode();
    }

    private Bitmap decode() throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Doubles the sample size until the longer side fits the cap. For 10000x6000: 1 gives
        // 10000, 2 gives 5000, 4 gives 2500, so the bitmap is about 2500x1500.
        while (Math.max(pageSize.x, pageSize.y) / options.inSampleSize > MAX_DECODED_SIZE) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            throw new IOException("Cannot decode " + path);
        }
        return bitmap;
    }

    @Override
    public int countPages() {
        return 1;
    }

    @Override
    public PointF getPageSize(int page) {
        return new PointF(pageSize.x, pageSize.y);
    }

    @Override
    public synchronized void drawPage(Bitmap bitmap, int page, int pageW, int pageH, int patchX, int patchY, int patchW, int patchH) {
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        try {
            if (image == null) {
                image = decode();
            }
        } catch (IOException e) {
            // If decoding fails, the caller's bitmap is left plain white.
            e.printStackTrace();
            return;
        }
        // Places the whole page, scaled to pageW x pageH, shifted by the patch origin so only the
        // patch lands in the bitmap. For pageW 2000 and patchX 500, the target spans -500 to 1500.
        // The source is the whole decoded bitmap, so down-sampling only lowers sharpness.
        RectF target = new RectF(-patchX, -patchY, pageW - patchX, pageH - patchY);
        canvas.drawBitmap(image, new Rect(0, 0, image.getWidth(), image.getHeight()), target, paint);
    }

    @Override
    public synchronized void stopAlerts() {
        if (image != null) {
            // Recycling frees the pixels at once; clearing the field makes the next drawPage
            // decode again.
            image.recycle();
            image = null;
        }
    }

    @Override
    public synchronized void onDestroy() {
        stopAlerts();
    }
}
