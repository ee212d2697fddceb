package com.sollezo.detailview;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.sollezo.adapters.MegCursorAdapter;
import com.sollezo.database.DBQueriesProvider;
import com.sollezo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.sollezo.database.generated.EntityColumns;
import com.sollezo.listview.ListQueryProvider;
import com.sollezo.meglinks.Meglink;

/**
 * Builds the query that loads each detail view section. Related lists use the query of their
 * section adapter, narrowed to the rows linked to the entity; every other section loads the
 * entity's own row.
 */
public class DetailViewSectionQueryFactory {

    public static ListQueryProvider getSectionQueryProvider(Context context, String section, Meglink meglink) {
        DatabaseEntityAliases entity = meglink.getEntity();
        String uuid = meglink.getUuid();

        MegCursorAdapter adapter = DetailViewSectionAdapterFactory.getRelatedSection(context, section, meglink, null);
        ListQueryProvider provider = adapter != null ? adapter.getQueryProvider() : null;

        if (section.equalsIgnoreCase("related_documents") && provider != null) {
            provider.query = getUuidListQuery(DatabaseEntityAliases.DOCUMENT, getLinkedUuids(context, entity, uuid, EntityColumns.DOCUMENTS));
            return provider;
        }
        if (section.equalsIgnoreCase("related_brands") && provider != null) {
            provider.query = getUuidListQuery(DatabaseEntityAliases.BRAND, getLinkedUuids(context, entity, uuid, EntityColumns.BRANDS));
            return provider;
        }
        if (section.equalsIgnoreCase("related_products") && provider != null) {
            provider.query = DatabaseEntityAliases.PRODUCT + "." + EntityColumns.PRODUCT.BOOTH + " = " + android.database.DatabaseUtils.sqlEscapeString(String.valueOf(uuid));
            return provider;
        }
        if (section.equalsIgnoreCase("news_enclosures") && provider != null) {
            provider.query = EntityColumns.EVENT_NEWS_ENCLOSURES.EVENT_NEWS_UUID + " = " + android.database.DatabaseUtils.sqlEscapeString(String.valueOf(uuid));
            return provider;
        }
        if (provider != null) {
            return provider;
        }

        ListQueryProvider ownRow = new ListQueryProvider();
        ownRow.dbEntity = entity;
        ownRow.alias = entity;
        ownRow.query = entity + "." + EntityColumns.UUID + " = " + android.database.DatabaseUtils.sqlEscapeString(String.valueOf(uuid));
        return ownRow;
    }

    /**
     * The uuids that the entity's row lists in the given column (separated by spaces or commas),
     * or an empty array.
     */
    public static String[] getLinkedUuids(Context context, DatabaseEntityAliases entity, String uuid, String column) {
        ContentValues row = DBQueriesProvider.getFirstRowQueryForEntity(context, entity, EntityColumns.UUID, uuid, true).toContentValues(context);
        String value = row == null ? null : row.getAsString(column);
        return TextUtils.isEmpty(value) ? new String[0] : value.trim().split("[\\s,]+");
    }

    /**
     * For example DOCUMENT with {"a", "b"} gives "DOCUMENT.uuid in ('a','b')"; no uuids give a
     * condition that matches nothing.
     */
    public static String getUuidListQuery(DatabaseEntityAliases entity, String[] uuids) {
        StringBuilder list = new StringBuilder();
        for (String uuid : uuids) {
            if (list.length() > 0) {
                list.append(",");
            }
            list.append(android.database.DatabaseUtils.sqlEscapeString(uuid));
        }
        return entity + "." + EntityColumns.UUID + " in (" + list + ")";
    }

    /**
     * The extra condition of a related sessions list, starting with " and ": preview or regular
     * sessions, and unless all are wanted, only top-level sessions or only sub sessions.
     */
    public static String getRelatedSessionQuery(boolean allRelated, boolean preview, boolean isSubSession) {
        String session = DatabaseEntityAliases.SESSION + ".";
        String query = preview
                ? " and (" + session + EntityColumns.PREVIEW_SESSION + " = 1)"
                : " and (" + session + EntityColumns.PREVIEW_SESSION + " = 0 or " + session + EntityColumns.PREVIEW_SESSION + " is null)";
        if (allRelated) {
            return query;
        }
        if (isSubSession) {
            return query + " and (" + session + EntityColumns.PARENT + " is not null and " + session + EntityColumns.PARENT + " is not '')";
        }
        return query + " and (" + session + EntityColumns.PARENT + " is null or " + session + EntityColumns.PARENT + " is '')";
    }
}
