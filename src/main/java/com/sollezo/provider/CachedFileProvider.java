/*
 * Maps files under the app's files and cache directories to content URIs and back, and hands them
 * to other apps for reading. getUriForFile turns a file into a path relative to one of the two
 * roots, with cache files prefixed by the cache segment, and getFileForUri reverses that mapping.
 * openFile and query both resolve the URI through getFileForUri, so a URI either yields a
 * read-only descriptor and a name/size row, or fails in both. The insert, update and delete calls
 * throw.
 */
package com.sollezo.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Serves the app's own files (downloaded documents, exports in the cache) read-only to other
 * apps, for example as e-mail attachments. A file is addressed as
 * {@code content://<authority>/<path below the app's files directory>} or
 * {@code content://<authority>/cache/<path below the cache directory>}. Registered in the
 * manifest with the authority {@code <package>.cachedfileprovider} and grantUriPermissions.
 */
public class CachedFileProvider extends ContentProvider {

    private static final String AUTHORITY_SUFFIX = ".cachedfileprovider";
    private static final String CACHE_SEGMENT = "cache";

    /**
     * The provider's authority, or null when the provider is not registered.
     */
    public static String getAuthority(Context context) {
        String authority = context.getPackageName() + AUTHORITY_SUFFIX;
        // resolveContentProvider returns null when no provider with this authority is installed,
        // so callers get null instead of a URI no app could open.
        ProviderInfo info = context.getPackageManager().resolveContentProvider(authority, 0);
        return info != null ? authority : null;
    }

    /**
     * The content URI of a file inside the app's files or cache directory, else null.
     */
    public static Uri getUriForFile(Context context, File file) {
        String authority = getAuthority(context);
        if (authority == null || file == null) {
            return null;
        }
        try {
            // Canonical paths resolve symbolic links and ".." segments, so the file and both roots
            // are compared by their real locations.
            String path = file.getCanonicalPath();
            String cacheRoot = context.getCacheDir().getCanonicalPath();
            String filesRoot = context.getFilesDir().getCanonicalPath();
            String relative;
            // The separator is appended so that a sibling directory whose name only begins with
            // the root's name does not match. Example: root /data/p/cache and file
            // /data/p/cache/exports/a.pdf give the relative path "cache/exports/a.pdf".
            if (path.startsWith(cacheRoot + File.separator)) {
                relative = CACHE_SEGMENT + "/" + path.substring(cacheRoot.length() + 1);
            } else if (path.startsWith(filesRoot + File.separator)) {
                relative = path.substring(filesRoot.length() + 1);
            } else {
                return null;
            }
            // Encoding with "/" allowed keeps the separators but escapes other characters, so "my
            // file.pdf" becomes "my%20file.pdf"; uri.getPath in getFileForUri decodes it again.
            return new Uri.Builder().scheme("content").authority(authority).encodedPath("/" + Uri.encode(relative, "/")).build();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The file a URI points at; paths leaving the two directories are refused.
     */
    public File getFileForUri(Uri uri) throws FileNotFoundException {
        String path = uri.getPath();
        if (path == null || getContext() == null) {
            throw new FileNotFoundException(String.valueOf(uri));
        }
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        File root = getContext().getFilesDir();
        // Only a first segment of exactly "cache/" switches to the cache directory; every other
        // path is resolved under the files directory.
        if (path.startsWith(CACHE_SEGMENT + "/")) {
            root = getContext().getCacheDir();
            path = path.substring(CACHE_SEGMENT.length() + 1);
        }
        try {
            // Canonicalising after the join collapses "..", so a path like "cache/../files/x"
            // resolves outside the cache root and fails the prefix check. isFile also rejects
            // directories and missing files.
            File file = new File(root, path).getCanonicalFile();
            if (!file.getPath().startsWith(root.getCanonicalPath() + File.separator) || !file.isFile()) {
                throw new FileNotFoundException(String.valueOf(uri));
            }
            return file;
        } catch (IOException e) {
            // Any I/O failure is reported as FileNotFoundException, the only checked exception
            // openFile may throw.
            throw new FileNotFoundException(String.valueOf(uri));
        }
    }

    @Override
    public boolean onCreate() {
        // There is nothing to prepare here, because each call reads the roots from the context.
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The requested mode is not used, so every caller gets a read-only descriptor.
        return ParcelFileDescriptor.open(getFileForUri(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file;
        try {
            file = getFileForUri(uri);
        } catch (FileNotFoundException e) {
            // An unknown or refused URI gives a null cursor here, while openFile throws for the
            // same URI.
            return null;
        }
        // Without a projection, the two OpenableColumns come back. Requested columns other than
        // these two stay null in the single row.
        String[] columns = projection != null ? projection : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor cursor = new MatrixCursor(columns, 1);
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) {
                row[i] = file.getName();
            } else if (OpenableColumns.SIZE.equals(columns[i])) {
                row[i] = file.length();
            }
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        String path = uri.getEncodedPath();
        String extension = path == null ? null : MimeTypeMap.getFileExtensionFromUrl(path);
        // The extension is lower-cased, so "A.PDF" still maps to the PDF type. A missing or
        // unknown extension falls back to the generic binary type.
        String type = extension == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(java.util.Locale.US));
        return type != null ? type : "application/octet-stream";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Read-only provider");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only provider");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only provider");
    }
}
