package com.sollezo.scan;

import android.content.Context;

import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.favorites.sync.SyncManager;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.scan.database.Scan;
import com.sollezo.scan.database.ScansQueries;
import com.sollezo.utils.BroadcastUtils;

import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Scans of the current event: the user's category and deletion changes, which are synced with
 * the networking server (timestamps in seconds there, milliseconds here), and the flags telling
 * that such changes wait for upload.
 */
public class ScansManager {

    public static final String TIMESTAMP_KEY = SyncManager.TIMESTAMP_KEY;
    public static final String VALUE_KEY = SyncManager.VALUE_KEY;
    public static final String DELETED_KEY = SyncManager.DELETED_KEY;

    public static final String SCANS_CATEGORY_MODIFIED_KEY = "SCANS_CATEGORY_MODIFIED";
    public static final String SCANS_DELETION_MODIFIED_KEY = "SCANS_DELETION_MODIFIED";

    public static ScansManager instance;

    public final Context context;

    public ScansManager(Context context) {
        this.context = context;
    }

    public static synchronized ScansManager getInstance(Context context) {
        if (instance == null) {
            instance = new ScansManager(context.getApplicationContext());
        }
        return instance;
    }

    public void performSync(boolean triggeredByUser) {
        SyncManager.getInstance(context).startSync(triggeredByUser);
    }

    /**
     * Stores a new scan of this device (scanned now), unless the uuid is known already.
     */
    public void addScanIfMissing(String uuid) {
        if (ScansQueries.getInstance(context).getScanFromUuid(uuid) != null) {
            return;
        }

        Scan scan = new Scan();
        scan.setUuid(uuid);
        scan.setScanTimestamp(System.currentTimeMillis());
        ScansQueries.getInstance(context).insertOrUpdateScan(scan);
    }

    /**
     * Sets the category of the scans chosen by the user; it is uploaded with the next sync.
     */
    public void updateScansCategory(List<Scan> scans, String category) {
        long now = System.currentTimeMillis();
        for (Scan scan : scans) {
            scan.setCategory(category);
            scan.setSyncCategoryTimestamp(now);
            ScansQueries.getInstance(context).insertOrUpdateScan(scan);
        }
        setScansCategoryModified(true);
        scansChanged();
    }

    /**
     * Deletes the scans chosen by the user; the rows stay marked deleted so the deletion is
     * uploaded with the next sync.
     */
    public void deleteScans(List<Scan> scans) {
        long now = System.currentTimeMillis();
        for (Scan scan : scans) {
            scan.setDeleted(true);
            scan.setSyncDeletionTimestamp(now);
            ScansQueries.getInstance(context).insertOrUpdateScan(scan);
        }
        setScansDeletionModified(true);
        scansChanged();
    }

    public final void scansChanged() {
        BroadcastUtils.sendBroadcastEvent(BroadcastEvent.BroadcastEventAction.ITEM_FAVORITED_STATE_CHANGED);
        performSync(false);
    }

    /**
     * Category changes of all scans for the upload: {uuid: {timestamp, value}}.
     */
    public JSONObject getCategoriesSyncJSON() {
        JSONObject json = new JSONObject();
        try {
            for (Scan scan : ScansQueries.getInstance(context).getScans(ScansQueries.COLUMN_SYNC_CATEGORY_TIMESTAMP + " > 0", null)) {
                json.put(scan.getUuid(), scan.toCategoryJSONObject());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Deleted scans for the upload: {uuid: {timestamp, deleted}}.
     */
    public JSONObject getDeletionsSyncJSON() {
        JSONObject json = new JSONObject();
        try {
            for (Scan scan : ScansQueries.getInstance(context).getScans(ScansQueries.COLUMN_DELETED + " = 1", null)) {
                json.put(scan.getUuid(), scan.toDeletionJSONObject());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Applies the merged categories {uuid: {timestamp, value}}; a local change that is newer
     * is kept.
     */
    public boolean updateCategoriesAfterSync(JSONObject categoriesJSON) {
        try {
            Iterator<String> keys = categoriesJSON.keys();
            while (keys.hasNext()) {
                String uuid = keys.next();
                JSONObject item = categoriesJSON.getJSONObject(uuid);
                long timestamp = item.optLong(TIMESTAMP_KEY, 0L) * 1000;

                Scan scan = getOrCreateScan(uuid);
                if (timestamp < scan.getSyncCategoryTimestamp()) {
                    continue;
                }

                scan.setCategory(item.isNull(VALUE_KEY) ? null : item.optString(VALUE_KEY, null));
                scan.setSyncCategoryTimestamp(timestamp);
                ScansQueries.getInstance(context).insertOrUpdateScan(scan);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Applies the merged deletions {uuid: {timestamp, deleted}}; a local change that is newer is
     * kept.
     */
    public boolean updateDeletionsAfterSync(JSONObject deletionJSON) {
        try {
            Iterator<String> keys = deletionJSON.keys();
            while (keys.hasNext()) {
                String uuid = keys.next();
                JSONObject item = deletionJSON.getJSONObject(uuid);
                long timestamp = item.optLong(TIMESTAMP_KEY, 0L) * 1000;

                Scan scan = ScansQueries.getInstance(context).getScanFromUuid(uuid);
                if (scan == null || timestamp < scan.getSyncDeletionTimestamp()) {
                    continue;
                }

                scan.setDeleted(item.optBoolean(DELETED_KEY, false));
                scan.setSyncDeletionTimestamp(timestamp);
                ScansQueries.getInstance(context).insertOrUpdateScan(scan);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * A category can arrive for a scan made on another device: it is kept with its uuid until
     * the details are fetched.
     */
    public final Scan getOrCreateScan(String uuid) {
        Scan scan = ScansQueries.getInstance(context).getScanFromUuid(uuid);
        if (scan == null) {
            scan = new Scan();
            scan.setUuid(uuid);
        }
        return scan;
    }

    public boolean isScansCategoryModified() {
        return EventsManager.getEventSharedPreferences(context).getBoolean(SCANS_CATEGORY_MODIFIED_KEY, false);
    }

    public void setScansCategoryModified(boolean modified) {
        EventsManager.getEventSharedPreferences(context).edit().putBoolean(SCANS_CATEGORY_MODIFIED_KEY, modified).apply();
    }

    public boolean isScansDeletionModified() {
        return EventsManager.getEventSharedPreferences(context).getBoolean(SCANS_DELETION_MODIFIED_KEY, false);
    }

    public void setScansDeletionModified(boolean modified) {
        EventsManager.getEventSharedPreferences(context).edit().putBoolean(SCANS_DELETION_MODIFIED_KEY, modified).apply();
    }
}
