package com.sollezo.favorites;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sollezo.LocalizationManager;
import com.sollezo.database.DBQueriesProvider;
import com.sollezo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.sollezo.database.generated.EntityColumns;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.favorites.sync.SyncManager;
import com.sollezo.logging.LoggingUtils;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.meglinks.MeglinkUtils;
import com.sollezo.receiver.SessionNotificationReceiver;
import com.sollezo.user_database.UserDatabaseHelper;
import com.sollezo.utils.BroadcastUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Favorites of the current event, kept in the user database table {@code favorites}
 * (uuid, entity, event, timestamp, favorited). An unfavorited item keeps its row with
 * favorited = 0, so the removal and its time reach the sync server. The favorited items of the
 * current event are cached in memory (uuid -> entity name).
 */
public class FavoritesManager {

    public static final String TABLE = "favorites";
    public static final String COLUMN_UUID = "uuid";
    public static final String COLUMN_ENTITY = "entity";
    public static final String COLUMN_EVENT = "event";
    public static final String COLUMN_TIMESTAMP = "timestamp";
    public static final String COLUMN_FAVORITED = "favorited";

    public static final String FAVORITES_MODIFIED_KEY = "FAVORITES_MODIFIED";

    /** How long before its start a favorite session's reminder comes. */
    public static final int SESSION_REMINDER_LEAD_MINUTES = 15;

    public static FavoritesManager instance;

    public final Context context;
    public final Map<String, String> favorites = new LinkedHashMap<>();
    public String loadedEventIdentifier;

    public FavoritesManager(Context context) {
        this.context = context;
    }

    public static synchronized FavoritesManager getInstance(Context context) {
        if (instance == null) {
            instance = new FavoritesManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Toggles the favorite state of an item on a user's tap, logs it, tells the screens and
     * starts a sync of the change.
     */
    public static void handleOnClickFavorite(Context context, DatabaseEntityAliases alias, String uuid) {
        FavoritesManager manager = getInstance(context);
        boolean favorited = !manager.isFavorited(uuid);

        manager.setFavorite(alias, uuid, favorited, System.currentTimeMillis(), true);

        LoggingUtils.logEvent(context, null, "my_plan", favorited ? "add_favorite" : "remove_favorite",
                MeglinkUtils.getDetailViewMeglink(alias, uuid));

        BroadcastUtils.sendBroadcastEvent(BroadcastEvent.BroadcastEventAction.ITEM_FAVORITED_STATE_CHANGED);

        SyncManager.getInstance(context).startSync(false);
    }

    /**
     * Current event identifier, "" when no event is open.
     */
    public static String getCurrentEventIdentifier() {
        return EventsManager.getInstance().getCurrentEvent() != null
                ? EventsManager.getInstance().getCurrentEvent().getIdentifier() : "";
    }

    public SQLiteDatabase getDatabase() {
        return UserDatabaseHelper.getInstance(context).getWritableDatabase();
    }

    /**
     * Reloads the favorites and notes of the event that is now current.
     */
    public void loadCurrentEventFavoritesAndNotes() {
        loadFavorites();
        NotesManager.getInstance(context).loadNotes();
    }

    public final synchronized void loadFavorites() {
        favorites.clear();
        loadedEventIdentifier = getCurrentEventIdentifier();

        Cursor cursor = getDatabase().query(TABLE, new String[]{COLUMN_UUID, COLUMN_ENTITY},
                COLUMN_EVENT + " = ? AND " + COLUMN_FAVORITED + " = 1", new String[]{loadedEventIdentifier},
                null, null, COLUMN_TIMESTAMP + " ASC");
        try {
            while (cursor.moveToNext()) {
                favorites.put(cursor.getString(0), cursor.getString(1));
            }
        } finally {
            cursor.close();
        }
    }

    public final synchronized Map<String, String> getCurrentFavorites() {
        if (loadedEventIdentifier == null || !loadedEventIdentifier.equals(getCurrentEventIdentifier())) {
            loadFavorites();
        }
        return new LinkedHashMap<>(favorites);
    }

    public boolean isFavorited(String uuid) {
        return uuid != null && getCurrentFavorites().containsKey(uuid);
    }

    /**
     * Entity types that the app lets the user favorite, unless the event hides them.
     */
    public boolean entityCanBeAddedToFavorites(DatabaseEntityAliases alias) {
        if (alias == null) {
            return false;
        }

        switch (FavoritesUtils.toFavoriteEntity(alias)) {
            case SESSION:
            case DOCUMENT:
            case PRODUCT:
            case BOOTH:
            case PERSON:
            case BRAND:
            case SCAN:
            case ATTENDEES:
                break;
            default:
                return false;
        }

        List<DatabaseEntityAliases> hidden = CurrentEventConfigurationProvider.getHiddenEntityTypesList();
        return hidden == null || !hidden.contains(FavoritesUtils.toFavoriteEntity(alias));
    }

    /**
     * Favorite booths are highlighted on the maps when booths can be favorited.
     */
    public boolean isMapFavoritesEnabled() {
        return entityCanBeAddedToFavorites(DatabaseEntityAliases.BOOTH);
    }

    /**
     * Records a favorite state that another source (the networking server) reports. It is not
     * marked as a local change; a timestamp of 0 keeps the stored time.
     */
    public void updateFavoriteState(DatabaseEntityAliases alias, String uuid, long timestamp, boolean favorited) {
        if (uuid == null || isFavorited(uuid) == favorited) {
            return;
        }
        setFavorite(alias, uuid, favorited, Math.max(timestamp, getStoredTimestamp(uuid)), false);
    }

    /**
     * Writes one favorite state for the current event. A user change marks the favorites as
     * modified, so the next sync uploads them.
     */
    public final synchronized void setFavorite(DatabaseEntityAliases alias, String uuid, boolean favorited, long timestamp, boolean byUser) {
        String entity = FavoritesUtils.getEntityName(alias);
        String event = getCurrentEventIdentifier();

        writeFavorite(getDatabase(), event, uuid, entity, favorited, timestamp);
        updateSessionReminder(entity, uuid, favorited);

        getCurrentFavorites();
        Map<String, String> current = favorites;
        if (favorited) {
            current.put(uuid, entity);
        } else {
            current.remove(uuid);
        }

        if (byUser) {
            setFavoritesModified(true);
        }
    }

    /**
     * Sets the reminder of a session marked favorite, an alarm for SessionNotificationReceiver
     * due SESSION_REMINDER_LEAD_MINUTES before its start (none once it has started), or removes it
     * when the session is unmarked. Other entities have no reminder.
     */
    public void updateSessionReminder(String entity, String uuid, boolean favorited) {
        if (!FavoritesUtils.getEntityName(DatabaseEntityAliases.SESSION).equals(entity)) {
            return;
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, SessionNotificationReceiver.class);
        if (!favorited) {
            alarmManager.cancel(PendingIntent.getBroadcast(context, uuid.hashCode(), intent, PendingIntent.FLAG_IMMUTABLE));
            return;
        }
        ContentValues session = DBQueriesProvider.getFirstRowQueryForEntity(context, DatabaseEntityAliases.SESSION,
                EntityColumns.UUID, uuid, true).toContentValues(context);
        Long start = session == null ? null : session.getAsLong(EntityColumns.START_TIME_EPOCH);
        if (start == null || start <= System.currentTimeMillis()) {
            return;
        }
        Event event = EventsManager.getInstance().getCurrentEvent();
        intent.putExtra("NOTIFICATION_SESSION_ID", uuid.hashCode())
                .putExtra("NOTIFICATION_SESSION_UUID", uuid)
                .putExtra(Intent.EXTRA_TEXT, String.format(LocalizationManager.getString("session_reminder_message"),
                        session.getAsString(EntityColumns.TITLE), SESSION_REMINDER_LEAD_MINUTES))
                .putExtra("NOTIFICATION_SESSION_EVENT_IDENTIFIER", event.getIdentifier())
                .putExtra("NOTIFICATION_SESSION_EVENT_NAME", event.getEventTitle());
        alarmManager.set(AlarmManager.RTC_WAKEUP, start - SESSION_REMINDER_LEAD_MINUTES * 60_000L, PendingIntent.getBroadcast(
                context, uuid.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }

    public static void writeFavorite(SQLiteDatabase db, String event, String uuid, String entity, boolean favorited, long timestamp) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_UUID, uuid);
        values.put(COLUMN_ENTITY, entity);
        values.put(COLUMN_EVENT, event);
        values.put(COLUMN_TIMESTAMP, timestamp);
        values.put(COLUMN_FAVORITED, favorited ? 1 : 0);

        int updated = db.update(TABLE, values, COLUMN_EVENT + " = ? AND " + COLUMN_UUID + " = ?", new String[]{event, uuid});
        if (updated == 0) {
            db.insert(TABLE, null, values);
        }
    }

    public final long getStoredTimestamp(String uuid) {
        Cursor cursor = getDatabase().query(TABLE, new String[]{COLUMN_TIMESTAMP},
                COLUMN_EVENT + " = ? AND " + COLUMN_UUID + " = ?", new String[]{getCurrentEventIdentifier(), uuid},
                null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0L;
        } finally {
            cursor.close();
        }
    }

    /**
     * Entity names (as stored, e.g. "session") that have at least one favorite.
     */
    public String[] getFavoriteEntityNames() {
        return new LinkedHashSet<>(getCurrentFavorites().values()).toArray(new String[0]);
    }

    public List<String> getFavoriteUuidList(DatabaseEntityAliases alias) {
        String entity = FavoritesUtils.getEntityName(alias);
        List<String> uuids = new ArrayList<>();

        for (Map.Entry<String, String> entry : getCurrentFavorites().entrySet()) {
            if (entry.getValue().equals(entity)) {
                uuids.add(entry.getKey());
            }
        }
        return uuids;
    }

    public int getFavoritesCount(DatabaseEntityAliases alias) {
        return getFavoriteUuidList(alias).size();
    }

    /**
     * Favorite uuids of one entity as a comma-separated list, e.g. "a,b".
     */
    public String getFavoriteUuidsForEntity(DatabaseEntityAliases alias) {
        return android.text.TextUtils.join(",", getFavoriteUuidList(alias));
    }

    /**
     * WHERE clause matching the favorite rows of an entity, e.g. {@code BOOTH.uuid IN ('a','b')}.
     */
    public String getFavoriteUuidsQueryForEntity(DatabaseEntityAliases alias) {
        return FavoritesUtils.getUuidInQuery(alias, getFavoriteUuidList(alias));
    }

    public ArrayList<String> getFavoriteUuids() {
        return new ArrayList<>(getCurrentFavorites().keySet());
    }

    public boolean isFavoritesModified() {
        return EventsManager.getEventSharedPreferences(context).getBoolean(FAVORITES_MODIFIED_KEY, false);
    }

    public void setFavoritesModified(boolean modified) {
        EventsManager.getEventSharedPreferences(context).edit().putBoolean(FAVORITES_MODIFIED_KEY, modified).apply();
    }

    /**
     * All favorite states of the current event (removals included) for the sync upload:
     * {uuid: {timestamp (s), value (favorited), type (entity)}}.
     */
    public JSONObject getFavoritesSyncJSON() {
        JSONObject json = new JSONObject();
        Cursor cursor = getDatabase().query(TABLE, new String[]{COLUMN_UUID, COLUMN_ENTITY, COLUMN_TIMESTAMP, COLUMN_FAVORITED},
                COLUMN_EVENT + " = ?", new String[]{getCurrentEventIdentifier()}, null, null, null);
        try {
            while (cursor.moveToNext()) {
                JSONObject item = new JSONObject();
                item.put(SyncManager.TIMESTAMP_KEY, cursor.getLong(2) / 1000);
                item.put(SyncManager.VALUE_KEY, cursor.getInt(3) == 1);
                item.put(SyncManager.TYPE_KEY, cursor.getString(1));
                json.put(cursor.getString(0), item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }
        return json;
    }

    /**
     * Applies the merged favorites from the sync server. An entry replaces the local one unless
     * the local change is newer.
     */
    public boolean updateFavoritesAfterSync(JSONObject favoritesJSON) {
        SQLiteDatabase db = getDatabase();
        String event = getCurrentEventIdentifier();

        db.beginTransaction();
        try {
            Iterator<String> keys = favoritesJSON.keys();
            while (keys.hasNext()) {
                String uuid = keys.next();
                JSONObject item = favoritesJSON.getJSONObject(uuid);
                long timestamp = item.optLong(SyncManager.TIMESTAMP_KEY, 0L) * 1000;

                if (timestamp < getStoredTimestamp(uuid)) {
                    continue;
                }

                String entity = item.optString(SyncManager.TYPE_KEY, null);
                if (entity == null) {
                    entity = getStoredEntity(uuid);
                }
                if (entity == null) {
                    continue;
                }

                writeFavorite(db, event, uuid, FavoritesUtils.getEntityName(entity), item.optBoolean(SyncManager.VALUE_KEY, false), timestamp);
                updateSessionReminder(FavoritesUtils.getEntityName(entity), uuid, item.optBoolean(SyncManager.VALUE_KEY, false));
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            db.endTransaction();
            loadFavorites();
        }
        return true;
    }

    public final String getStoredEntity(String uuid) {
        Cursor cursor = getDatabase().query(TABLE, new String[]{COLUMN_ENTITY},
                COLUMN_EVENT + " = ? AND " + COLUMN_UUID + " = ?", new String[]{getCurrentEventIdentifier(), uuid},
                null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
