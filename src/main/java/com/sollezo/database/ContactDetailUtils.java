package com.sollezo.database;

import com.sollezo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.sollezo.database.generated.EntityColumns;

/**
 * Conditions appended to the contact-details queries of {@link DBQueriesProvider}: a row is
 * returned only when at least one of the section's columns is filled. Contact data lives in the
 * CONTACT_DETAIL table (joined to the entry), except for attendees, whose own table holds it.
 */
public class ContactDetailUtils {

    public static final String[] CONTACT_COLUMNS = {
            EntityColumns.EMAIL, EntityColumns.PHONE, EntityColumns.FAX, EntityColumns.WEBSITE
    };

    public static final String[] SOCIAL_NETWORK_COLUMNS = {
            EntityColumns.FACEBOOK, EntityColumns.TWITTER, EntityColumns.LINKEDIN,
            EntityColumns.XING, EntityColumns.YOUTUBE, EntityColumns.INSTAGRAM
    };

    public static final String[] ADDRESS_COLUMNS = {
            EntityColumns.STREET, EntityColumns.ZIP, EntityColumns.CITY, EntityColumns.COUNTRY
    };

    public static String getContactDetailsSubQuery(DatabaseEntityAliases entity) {
        return anyFilled(tableFor(entity), CONTACT_COLUMNS);
    }

    public static String getSocialNetworksSubQuery(DatabaseEntityAliases entity) {
        return anyFilled(tableFor(entity), SOCIAL_NETWORK_COLUMNS);
    }

    public static String getAddressSubQuery() {
        return anyFilled(EntityColumns.Entities.CONTACT_DETAIL.name(), ADDRESS_COLUMNS);
    }

    /**
     * Any contact, social network or address column filled.
     */
    public static String getAllContactDetailsSubQuery() {
        String table = EntityColumns.Entities.CONTACT_DETAIL.name();
        return "(" + anyFilled(table, CONTACT_COLUMNS) + " or " + anyFilled(table, SOCIAL_NETWORK_COLUMNS)
                + " or " + anyFilled(table, ADDRESS_COLUMNS) + ")";
    }

    private static String tableFor(DatabaseEntityAliases entity) {
        return DatabaseUtils.isAttendeeEntity(entity) ? EntityColumns.Entities.ATTENDEES.name()
                : EntityColumns.Entities.CONTACT_DETAIL.name();
    }

    private static String anyFilled(String table, String[] columns) {
        StringBuilder builder = new StringBuilder("(");
        for (int i = 0; i < columns.length; i++) {
            if (i > 0) {
                builder.append(" or ");
            }
            builder.append("length(").append(table).append(".").append(columns[i]).append(") > 0");
        }
        return builder.append(")").toString();
    }
}
