package com.sollezo.utils;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.sollezo.LocalizationManager;
import com.sollezo.database.DBQueriesProvider;
import com.sollezo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.sollezo.database.generated.EntityColumns;
import com.sollezo.dialogs.DialogUtils;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.fragments.ImageFragment;
import com.sollezo.main.FragmentLauncher;
import com.sollezo.meglinks.Meglink;
import com.sollezo.meglinks.MeglinkUtils;

import org.apache.commons.io.FilenameUtils;

import unnamed.ApiClientProvider;

import java.io.File;

/**
 * Documents: their local place under the event's assets folder, download, opening, sharing and
 * the event's documents password.
 */
public class DocumentUtils {

    public static final String PREFERENCE_DOCUMENTS_AUTHENTICATED = "DOCUMENTS_AUTHENTICATED";

    /**
     * Told when a floor map file is on the device.
     */
    public interface OnMapDownloadedListener {
        void onMapDownloaded(String mapFile, String documentPath, String zipPassword);
    }

    /**
     * The relative local path of a document URL or path: the URL's path without host, query or
     * leading slash ("https://host/docs/a%20b.pdf?x=1" gives "docs/a b.pdf"). A path that would
     * climb out of the folder keeps only its file name.
     */
    public static String getFinalFilePath(String urlOrPath) {
        if (urlOrPath == null) {
            return null;
        }
        String path = urlOrPath;
        int cut = path.indexOf('?');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        cut = path.indexOf('#');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        int schemeEnd = path.indexOf("://");
        if (schemeEnd >= 0) {
            int pathStart = path.indexOf('/', schemeEnd + 3);
            path = pathStart >= 0 ? path.substring(pathStart) : "";
        }
        path = Uri.decode(path);
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        String normalized = FilenameUtils.normalizeNoEndSeparator(path, true);
        return normalized != null ? normalized : FilenameUtils.getName(path);
    }

    public static File getLocalFile(String urlOrPath) {
        return new File(StorageUtils.getInstance().getEventAssetsStoragePath(), getFinalFilePath(urlOrPath));
    }

    // ----- documents password

    /**
     * True when the event protects its documents with a password that was not entered yet.
     */
    public static boolean documentsLocked(Context context, Meglink meglink) {
        return !TextUtils.isEmpty(CurrentEventConfigurationProvider.getDocumentsPasswordValue())
                && !EventsManager.getEventSharedPreferences(context).getBoolean(PREFERENCE_DOCUMENTS_AUTHENTICATED, false);
    }

    public static void setDocumentAuthenticated(Context context, boolean authenticated) {
        EventsManager.getEventSharedPreferences(context).edit().putBoolean(PREFERENCE_DOCUMENTS_AUTHENTICATED, authenticated).apply();
    }

    /** The document's "share" flag. */
    public static boolean canShareDocument(Context context, String uuid) {
        if (uuid == null) {
            return false;
        }
        ContentValues values = DBQueriesProvider.getDocumentFirstRowQuery(context, uuid).toContentValues(context);
        if (values == null) {
            return false;
        }
        String share = values.getAsString(EntityColumns.SHARE);
        return share != null && (share.equals("1") || share.equalsIgnoreCase("true"));
    }

    // ----- opening documents

    /**
     * Opens the document with this uuid: from the device when it was downloaded before, else
     * after downloading it.
     */
    public static void downloadDocumentFromUuid(Activity activity, boolean fullScreen, Meglink meglink, String uuid, String title) {
        ContentValues values = DBQueriesProvider.getDocumentFirstRowQuery(activity, uuid).toContentValues(activity);
        if (values == null) {
            return;
        }
        String url = values.getAsString(EntityColumns.FILE_FULL_URL);
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // A link that does not name the document (a detail's document row hands one carrying only
        // the uuid) gives way to the document's own link, on which the viewers offer their actions.
        Meglink documentMeglink = MeglinkUtils.canShowActions(meglink) ? meglink
                : new Meglink(MeglinkUtils.getDetailViewMeglink(DatabaseEntityAliases.DOCUMENT, uuid));
        downloadAndOpenDocument(activity, fullScreen, documentMeglink, uuid, url, title != null ? title : values.getAsString(EntityColumns.TITLE));
    }

    public static void downloadAndOpenDocument(final Activity activity, final boolean fullScreen, final Meglink meglink,
                                               final String uuid, final String url, final String title) {
        final File localFile = getLocalFile(url);
        if (localFile.exists()) {
            openDocument(activity, fullScreen, meglink, uuid, localFile.getAbsolutePath(), url, title);
            return;
        }
        downloadFile(activity, url, localFile, () -> openDocument(activity, fullScreen, meglink, uuid, localFile.getAbsolutePath(), url, title));
    }

    /**
     * Shows a document on the device: images in the image screen, PDFs in the PDF viewer (full
     * screen or as a fragment), other files in an app that opens them.
     */
    public static void openDocument(Activity activity, boolean fullScreen, Meglink meglink, String uuid, String localPath, String url, String title) {
        String extension = FilenameUtils.getExtension(localPath).toLowerCase();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (mimeType != null && mimeType.startsWith("image/")) {
            Meglink link = meglink != null ? meglink : new Meglink(MeglinkUtils.getDetailViewMeglink(DatabaseEntityAliases.DOCUMENT, uuid));
            FragmentLauncher.addFragmentToBackStack(activity, ImageFragment.newInstance(link, title, localPath, getDownloadAddress(url), uuid), link, true);
        } else if (!extension.isEmpty() && !"pdf".equals(extension)) {
            Uri uri = FileUtils.getUriFromFile(activity, new File(localPath));
            if (uri == null) {
                return;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, mimeType != null ? mimeType : "*/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                activity.startActivity(intent);
            } catch (android.content.ActivityNotFoundException e) {
                DialogUtils.showToast(activity, LocalizationManager.getString("compatible_application_not_found"), Toast.LENGTH_SHORT);
            }
        } else if (fullScreen) {
            // Opens on the page saved under the file's path when it was last closed
            FragmentUtils.startPDFActivity(activity, meglink, localPath, uuid, url,
                    EventsManager.getEventSharedPreferences(activity).getInt(localPath, 0), true);
        } else {
            FragmentUtils.openPdfFragment(activity, meglink, localPath, uuid, url, title, FragmentUtils.isMultiPaneEnabled(activity));
        }
    }

    /**
     * Downloads in the background behind a progress dialog, then runs onDownloaded on the main
     * thread. Failures show a toast.
     */
    public static void downloadFile(final Activity activity, final String url, final File target, final Runnable onDownloaded) {
        if (!NetworkUtils.isInternetActivated(activity)) {
            DialogUtils.showToast(activity, LocalizationManager.getString("no_internet_connection"), Toast.LENGTH_SHORT);
            return;
        }
        final ProgressDialog progressDialog = new ProgressDialog(StylesAndThemesUtils.getProgressDialogTheme(activity));
        progressDialog.setMessage(LocalizationManager.getString("downloading"));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
        final Context appContext = activity.getApplicationContext();
        new Thread(() -> {
            final boolean success = FileUtils.downloadToFile(appContext, getDownloadAddress(url), target);
            new Handler(Looper.getMainLooper()).post(() -> {
                if (progressDialog.isShowing() && !activity.isFinishing()) {
                    progressDialog.dismiss();
                }
                if (activity.isFinishing()) {
                    return;
                }
                if (success) {
                    onDownloaded.run();
                } else {
                    DialogUtils.showToast(activity, LocalizationManager.getString("document_download_error"), Toast.LENGTH_SHORT);
                }
            });
        }).start();
    }

    /**
     * Fetches a floor map file that is not on the device. Its address is the floor's top-level
     * document path when that is an http(s) address, followed by the map file's relative path;
     * otherwise the map file's path on the event's content server. The file goes to the event's
     * assets folder.
     */
    public static void downloadMap(Activity activity, boolean showInFragment, final String topLevelDocumentPath,
                                   final String mapFile, final OnMapDownloadedListener listener) {
        if (TextUtils.isEmpty(mapFile)) {
            DialogUtils.showToast(activity, LocalizationManager.getString("map_not_available"), Toast.LENGTH_SHORT);
            return;
        }
        String relative = mapFile.startsWith("/") ? mapFile.substring(1) : mapFile;
        String url = relative;
        if (topLevelDocumentPath != null && (topLevelDocumentPath.startsWith("http://") || topLevelDocumentPath.startsWith("https://"))) {
            url = (topLevelDocumentPath.endsWith("/") ? topLevelDocumentPath : topLevelDocumentPath + "/") + relative;
        }
        downloadFile(activity, url, getLocalFile(mapFile),
                () -> listener.onMapDownloaded(mapFile, topLevelDocumentPath, null));
    }

    /**
     * A document's address: as given when it has a scheme, else a path in the current event's
     * folder on the content server ("content_base_url" + "events/<identifier>/").
     */
    private static String getDownloadAddress(String url) {
        Event event = EventsManager.getInstance().getCurrentEvent();
        if (Uri.parse(url).getScheme() != null || event == null) {
            return url;
        }
        return ApiClientProvider.getContentBaseUrl() + "events/" + event.getIdentifier() + "/" + (url.startsWith("/") ? url.substring(1) : url);
    }

    /**
     * Called for a finished system download (a DownloadManager row): opens the file, or tells
     * that the download failed.
     */
    public static void checkDocumentDownloadStatus(Context context, Cursor cursor) {
        int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
        if (status == DownloadManager.STATUS_SUCCESSFUL) {
            String localUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
            String mimeType = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
            if (localUri == null) {
                return;
            }
            Uri uri = Uri.parse(localUri);
            if ("file".equals(uri.getScheme())) {
                Uri contentUri = FileUtils.getUriFromFile(context, new File(uri.getPath()));
                if (contentUri != null) {
                    uri = contentUri;
                }
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, mimeType);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            try {
                context.startActivity(intent);
            } catch (android.content.ActivityNotFoundException e) {
                DialogUtils.showToast(context, LocalizationManager.getString("compatible_application_not_found"), Toast.LENGTH_SHORT);
            }
        } else if (status == DownloadManager.STATUS_FAILED) {
            DialogUtils.showToast(context, LocalizationManager.getString("document_download_error"), Toast.LENGTH_SHORT);
        }
    }
}
