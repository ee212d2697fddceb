/*
 * Unpacks gzip and tar archives, copies and deletes files and folders, formats sizes, and
 * downloads files over HTTP with the asset authorization header. The tar reader goes one 512-byte
 * block at a time: it reads a header, then copies or skips the entry's data plus its padding, so
 * the stream always sits on a block boundary. A GNU long-name or pax header only sets the name of
 * the entry that follows it. Downloads go to a ".part" file first and are renamed once complete;
 * DocumentUtils uses this to fetch documents and then open them.
 */
package com.sollezo.utils;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.sollezo.provider.CachedFileProvider;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.zip.GZIPInputStream;

/**
 * File helpers: archives (gzip, tar), copying and deleting, downloads and content URIs.
 */
public class FileUtils {

    /**
     * Tar headers and entry data both take whole blocks of this size. Data is padded with zeros up
     * to the next multiple.
     */
    private static final int TAR_BLOCK = 512;

    /**
     * Gunzips "name.gz" into the directory as "name". Returns true on success.
     */
    public static boolean unGzip(File gzFile, File extractRootDirectory) {
        // "app.tar.gz" gives "app.tar". A name without ".gz", such as "data", gives "data.out", so
        // the output never takes the input's own name.
        String name = gzFile.getName().endsWith(".gz")
                ? gzFile.getName().substring(0, gzFile.getName().length() - 3) : gzFile.getName() + ".out";
        File target = new File(extractRootDirectory, name);
        if (!extractRootDirectory.exists() && !extractRootDirectory.mkdirs()) {
            return false;
        }
        try (InputStream in = new GZIPInputStream(new BufferedInputStream(new FileInputStream(gzFile)));
             OutputStream out = new FileOutputStream(target)) {
            IOUtils.copy(in, out);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            // Removes the half-written output, so a failed gunzip leaves no partial file behind.
            target.delete();
            return false;
        }
    }

    /**
     * Unpacks a tar archive (ustar, with GNU long names and pax paths) into the directory.
     * Entries that would land outside it are refused.
     */
    public static boolean unTar(File tarFile, File extractRootDirectory) {
        try (InputStream in = new BufferedInputStream(new FileInputStream(tarFile))) {
            // The trailing separator makes the containment check reject siblings that share the
            // prefix, such as "/x/out2" against "/x/out/".
            String rootPath = extractRootDirectory.getCanonicalPath() + File.separator;
            byte[] header = new byte[TAR_BLOCK];
            String longName = null;
            while (true) {
                // The archive ends cleanly either at end of stream on a block boundary or at the
                // first all-zero block.
                if (!readFully(in, header)) {
                    return true;
                }
                if (isZeroBlock(header)) {
                    return true;
                }
                // A name from a preceding 'L' or 'x' entry replaces the 100-byte header name for
                // this entry only, and is cleared at once.
                String name = longName != null ? longName : tarString(header, 0, 100);
                longName = null;
                String prefix = tarString(header, 345, 155);
                // The 155-byte prefix is used only when the magic field at offset 257 says
                // "ustar"; otherwise those bytes are not a path prefix.
                if (!prefix.isEmpty() && tarString(header, 257, 6).startsWith("ustar")) {
                    name = prefix + "/" + name;
                }
                long size = tarNumber(header, 124, 12);
                char type = (char) header[156];

                // 'L' (GNU long name) and 'x' (pax extended header) entries are consumed as
                // metadata and never written to disk. When a pax header has no path record,
                // paxPath gives null, and the next entry keeps its own header name.
                if (type == 'L' || type == 'x') {
                    byte[] data = readEntry(in, size);
                    if (type == 'L') {
                        longName = new String(data, StandardCharsets.UTF_8).replace("\0", "");
                    } else {
                        longName = paxPath(data);
                    }
                    continue;
                }

                File target = new File(extractRootDirectory, name);
                // Checks canonical paths, so "../" segments and absolute names are caught. An
                // entry that resolves to the root itself, such as "./", is allowed. Throwing
                // aborts the whole extraction, and the catch below turns it into false.
                if (!target.getCanonicalPath().startsWith(rootPath) && !target.getCanonicalPath().equals(extractRootDirectory.getCanonicalPath())) {
                    throw new IOException("Tar entry outside the target directory: " + name);
                }

                // Type '5' is a directory. Its size is normally 0, but any data it claims is still
                // skipped to keep block alignment.
                if (type == '5') {
                    target.mkdirs();
                    skipPadded(in, size);
                } else if (type == '0' || type == '\0' || type == '7') {
                    File parent = target.getParentFile();
                    if (parent != null && !parent.exists()) {
                        parent.mkdirs();
                    }
                    try (OutputStream out = new FileOutputStream(target)) {
                        // Copies exactly size bytes from the archive stream. The padding is
                        // skipped separately just after.
                        IOUtils.copyLarge(in, out, 0, size);
                    }
                    skipFully(in, padding(size));
                } else {
                    skipPadded(in, size);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static String paxPath(byte[] data) {
        String records = new String(data, StandardCharsets.UTF_8);
        for (String record : records.split("\n")) {
            int space = record.indexOf(' ');
            // Pax records have the form "<length> <key>=<value>". For "30 path=very/long/name.txt"
            // the result is "very/long/name.txt".
            if (space > 0 && record.startsWith("path=", space + 1)) {
                return record.substring(space + 1 + "path=".length());
            }
        }
        return null;
    }

    private static boolean readFully(InputStream in, byte[] buffer) throws IOException {
        int read = IOUtils.read(in, buffer);
        // IOUtils.read returns 0 only at end of stream. Between 1 and 511 bytes means the last
        // block was cut short.
        if (read == 0) {
            return false;
        }
        if (read < buffer.length) {
            throw new IOException("Truncated tar archive");
        }
        return true;
    }

    private static byte[] readEntry(InputStream in, long size) throws IOException {
        // Only used for 'L' and 'x' metadata entries, which are read whole into memory.
        byte[] data = new byte[(int) size];
        IOUtils.readFully(in, data);
        skipFully(in, padding(size));
        return data;
    }

    private static void skipPadded(InputStream in, long size) throws IOException {
        skipFully(in, size + padding(size));
    }

    private static void skipFully(InputStream in, long count) throws IOException {
        IOUtils.skipFully(in, count);
    }

    private static long padding(long size) {
        // For size 1000, 1000 % 512 = 488, so 24 bytes of padding follow. A size of 1024 needs
        // none.
        long rest = size % TAR_BLOCK;
        return rest == 0 ? 0 : TAR_BLOCK - rest;
    }

    private static boolean isZeroBlock(byte[] block) {
        for (byte b : block) {
            if (b != 0) {
                return false;
            }
        }
        return true;
    }

    private static String tarString(byte[] header, int offset, int length) {
        int end = offset;
        while (end < offset + length && header[end] != 0) {
            end++;
        }
        return new String(header, offset, end - offset, StandardCharsets.UTF_8);
    }

    private static long tarNumber(byte[] header, int offset, int length) {
        // A high bit on the first byte marks a base-256 number held in the remaining bytes, which
        // tar uses for sizes too big for octal.
        if ((header[offset] & 0x80) != 0) {
            long value = 0;
            for (int i = offset + 1; i < offset + length; i++) {
                value = (value << 8) | (header[i] & 0xFF);
            }
            return value;
        }
        String text = tarString(header, offset, length).trim();
        // Octal text, NUL- or space-terminated: "00000001750" gives 1000. An empty field counts as
        // 0.
        return text.isEmpty() ? 0 : Long.parseLong(text, 8);
    }

    public static boolean deleteFile(File file) {
        // A file that is already absent counts as deleted. A null file returns false.
        return file != null && (!file.exists() || file.delete());
    }

    /**
     * Deletes a file, or a directory with everything in it. True when nothing is left.
     */
    public static boolean deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory == null || !fileOrDirectory.exists()) {
            return true;
        }
        File[] children = fileOrDirectory.listFiles();
        // Children are deleted first, because a directory must be empty before delete() succeeds.
        // Their own results are not checked; the final delete() reports whether anything is left.
        if (fileOrDirectory.isDirectory() && children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        return fileOrDirectory.delete();
    }

    /**
     * Copies the folder's content into the destination (created when missing).
     */
    public static boolean copyFolder(File source, File destination) {
        try {
            if (source.isDirectory()) {
                org.apache.commons.io.FileUtils.copyDirectory(source, destination);
            } else {
                // When the source is a file, the destination is the target file itself, not a
                // folder to put it in.
                org.apache.commons.io.FileUtils.copyFile(source, destination);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** A size for people, e.g. "532 KB" or "1.4 MB". */
    public static String getFileSize(long size) {
        if (size <= 0) {
            return "0 B";
        }
        final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
        // The unit comes from the power of 1024, capped at TB. For example, 544768 lies between
        // 1024^1 and 1024^2, giving 532 KB, and 1468006 gives 1.4 MB.
        int group = Math.min(units.length - 1, (int) (Math.log10(size) / Math.log10(1024)));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, group)) + " " + units[group];
    }

    /**
     * A content URI of the app's file provider for a file in the app's files or cache folder;
     * null otherwise or without the provider.
     */
    public static Uri getUriFromFile(Context context, File file) {
        return CachedFileProvider.getUriForFile(context, file);
    }

    /**
     * Downloads the file at the URL (with the asset authorization header) to the target file.
     * Runs on the calling thread.
     */
    public static boolean downloadToFile(Context context, String url, File target) {
        // Spaces are encoded before the request. The fetcher's other encoding rules are not
        // applied here.
        CustomHttpUrlFetcher fetcher = new CustomHttpUrlFetcher(UrlUtils.getUrlWithHeaders(context, url.replaceAll(" ", "%20")));
        File parent = target.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        // Writing to "<target>.part" keeps a half-downloaded file from ever appearing under the
        // target name. DocumentUtils.downloadAndOpenDocument treats an existing target as already
        // downloaded.
        File partial = new File(target.getPath() + ".part");
        try (InputStream in = fetcher.loadData().getInputStream(); OutputStream out = new FileOutputStream(partial)) {
            IOUtils.copy(in, out);
        } catch (IOException e) {
            e.printStackTrace();
            partial.delete();
            return false;
        } finally {
            // Releases the connection on success and on failure alike.
            fetcher.cleanup();
        }
        // Removes any older copy first, so the rename does not meet an existing file. The rename's
        // result is what the caller receives as success.
        target.delete();
        return partial.renameTo(target);
    }

    /**
     * Downloads an app content package to the app content folder, named after the URL's file
     * (e.g. "app_general.tar.gz"). Runs on the calling thread.
     */
    public static boolean downloadAppPackage(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String fileName = FilenameUtils.getName(Uri.parse(url).getPath());
        if (TextUtils.isEmpty(fileName)) {
            return false;
        }
        File target = new File(StorageUtils.getInstance().getAppContentStoragePath(), fileName);
        return downloadToFile(context, url, target);
    }

    /**
     * Shows a PDF enclosure of a news item: downloads it once into the event's assets, then opens
     * it full screen or in the viewer fragment.
     */
    public static void downloadPdfFile(Activity activity, boolean fullScreen, String pdfUrl, String newsEventUuid) {
        if (activity == null || TextUtils.isEmpty(pdfUrl)) {
            return;
        }
        // The null link and title make openDocument fall back to the document's detail link and to
        // no title.
        DocumentUtils.downloadAndOpenDocument(activity, fullScreen, null, newsEventUuid, pdfUrl, null);
    }
}
