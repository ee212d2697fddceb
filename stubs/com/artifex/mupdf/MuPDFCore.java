/*
 * Stand-in for MuPDF's native renderer (com.artifex.mupdf.MuPDFCore with libmupdf), which cannot
 * be had here. It opens the PDF file and counts its pages from the file's page objects, gives
 * every page a fixed A4 size and draws each page as a plain white page with a thin border and
 * its page number. Everything else in the viewer (hotspots, layers, centring) runs through it.
 */
package com.artifex.mupdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MuPDFCore implements MEGMapsCoreInterface {

    /**
     * A4 in PDF points.
     */
    private static final PointF PAGE_SIZE = new PointF(595f, 842f);

    private static final Pattern PAGE_OBJECT = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private static final Pattern PAGE_COUNT = Pattern.compile("/Count\\s+(\\d+)");

    private int pageCount;

    public MuPDFCore(String path) throws IOException {
        byte[] data = Files.readAllBytes(new File(path).toPath());
        String text = new String(data, StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF")) {
            throw new IOException("Not a PDF file: " + path);
        }
        Matcher pages = PAGE_OBJECT.matcher(text);
        while (pages.find()) {
            pageCount++;
        }
        // Page objects inside compressed object streams are not visible as text; the page tree's
        // largest /Count (its root) then gives the number.
        if (pageCount == 0) {
            Matcher counts = PAGE_COUNT.matcher(text);
            while (counts.find()) {
                pageCount = Math.max(pageCount, Integer.parseInt(counts.group(1)));
            }
        }
        if (pageCount == 0) {
            throw new IOException("No pages in " + path);
        }
    }

    @Override
    public synchronized int countPages() {
        return pageCount;
    }

    @Override
    public PointF getPageSize(int page) {
        return new PointF(PAGE_SIZE.x, PAGE_SIZE.y);
    }

    @Override
    public synchronized void drawPage(Bitmap bitmap, int page, int pageW, int pageH, int patchX, int patchY, int patchW, int patchH) {
        Paint borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.GRAY);
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.translate(-patchX, -patchY);
        canvas.drawRect(0.5f, 0.5f, pageW - 1.5f, pageH - 1.5f, borderPaint);
        textPaint.setTextSize(pageH / 20f);
        canvas.drawText(Integer.toString(page + 1), pageW / 2f, pageH / 2f, textPaint);
    }

    @Override
    public void stopAlerts() {
        // The stand-in raises no document alerts (form and JavaScript dialogs) that could be stopped.
    }

    @Override
    public synchronized void onDestroy() {
        pageCount = 0;
    }
}
