/*
 * Builds one set of contact strings from the first row of a contact-details cursor. Each column is
 * looked up by name, ignoring case, and a missing column or SQL NULL reads as null. The name falls
 * back from full name to title to a joined first and last name. For booth entities the company is
 * taken from the title. fillEmptyFrom merges a second detail into the gaps left here, and
 * getAddress formats the postal lines from the stored parts.
 */
package com.sollezo.database;

import android.database.Cursor;
import android.text.TextUtils;

import com.sollezo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.sollezo.database.generated.EntityColumns;

/**
 * The contact data of one entry (booth, person, product's booth, session organizer, attendee,
 * scan, more-tab page), read from a contact-details query row. Column names are matched ignoring
 * case, since attendee columns are upper case.
 */
public class ContactDetail {

    public String name;
    public String company;
    public String position;
    public String email;
    public String phone;
    public String fax;
    public String website;
    public String street;
    public String zip;
    public String city;
    public String country;
    public String facebook;
    public String twitter;
    public String linkedin;
    public String xing;
    public String youtube;
    public String instagram;

    /**
     * Reads the first row of the cursor. Null for a null or empty cursor.
     */
    public static ContactDetail getContactDetailsForEntityFromCursor(Cursor cursor, DatabaseEntityAliases entity) {
        // moveToFirst moves the caller's cursor to its first row, and returns false for an empty
        // cursor.
        if (cursor == null || !cursor.moveToFirst()) {
            return null;
        }
        ContactDetail detail = new ContactDetail();
        // FULL_NAME wins when it is non-empty; otherwise TITLE is used, e.g. an empty full name
        // with title "Main Booth" gives "Main Booth".
        detail.name = firstOf(cursor, EntityColumns.FULL_NAME, EntityColumns.TITLE);
        if (TextUtils.isEmpty(detail.name)) {
            String first = value(cursor, EntityColumns.FIRST_NAME);
            String last = value(cursor, EntityColumns.LAST_NAME);
            // Missing parts become "" so that the text "null" never appears, and trim removes the
            // gap: first "A" with a null last name gives "A " and then "A". When both parts are
            // missing the name is "", not null.
            detail.name = TextUtils.join(" ", new String[]{first != null ? first : "", last != null ? last : ""}).trim();
        }
        // For booths the TITLE column is the booth's own name and serves as the company. Other
        // entities take COMPANY, then the column company_1 when COMPANY is empty or absent.
        detail.company = DatabaseUtils.isBoothEntity(entity) ? value(cursor, EntityColumns.TITLE)
                : firstOf(cursor, EntityColumns.COMPANY, "company_1");
        detail.position = value(cursor, EntityColumns.POSITION);
        detail.email = value(cursor, EntityColumns.EMAIL);
        detail.phone = value(cursor, EntityColumns.PHONE);
        detail.fax = value(cursor, EntityColumns.FAX);
        detail.website = value(cursor, EntityColumns.WEBSITE);
        detail.street = value(cursor, EntityColumns.STREET);
        detail.zip = value(cursor, EntityColumns.ZIP);
        detail.city = value(cursor, EntityColumns.CITY);
        detail.country = value(cursor, EntityColumns.COUNTRY);
        detail.facebook = value(cursor, EntityColumns.FACEBOOK);
        detail.twitter = value(cursor, EntityColumns.TWITTER);
        detail.linkedin = value(cursor, EntityColumns.LINKEDIN);
        detail.xing = value(cursor, EntityColumns.XING);
        detail.youtube = value(cursor, EntityColumns.YOUTUBE);
        detail.instagram = value(cursor, EntityColumns.INSTAGRAM);
        return detail;
    }

    /**
     * Fills the fields left empty here with the other detail's values; a null detail changes nothing.
     */
    public void fillEmptyFrom(ContactDetail other) {
        if (other == null) {
            return;
        }
        // Values read here always win; a field is replaced only when it is null or "". If both
        // sides are empty, the result is the other detail's value, which may be null.
        name = firstNonEmpty(name, other.name);
        company = firstNonEmpty(company, other.company);
        position = firstNonEmpty(position, other.position);
        email = firstNonEmpty(email, other.email);
        phone = firstNonEmpty(phone, other.phone);
        fax = firstNonEmpty(fax, other.fax);
        website = firstNonEmpty(website, other.website);
        street = firstNonEmpty(street, other.street);
        zip = firstNonEmpty(zip, other.zip);
        city = firstNonEmpty(city, other.city);
        country = firstNonEmpty(country, other.country);
        facebook = firstNonEmpty(facebook, other.facebook);
        twitter = firstNonEmpty(twitter, other.twitter);
        linkedin = firstNonEmpty(linkedin, other.linkedin);
        xing = firstNonEmpty(xing, other.xing);
        youtube = firstNonEmpty(youtube, other.youtube);
        instagram = firstNonEmpty(instagram, other.instagram);
    }

    private static String firstNonEmpty(String value, String other) {
        return TextUtils.isEmpty(value) ? other : value;
    }

    /**
     * Tries the columns in the given order and returns the first non-empty value; null when every
     * column is empty, NULL or absent.
     */
    private static String firstOf(Cursor cursor, String... columns) {
        for (String column : columns) {
            String value = value(cursor, column);
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        return null;
    }

    /**
     * A linear, case-insensitive scan over the column names, so attendee columns in upper case
     * still match. If names repeat, the first match wins. An absent column gives null instead of
     * an exception.
     */
    private static String value(Cursor cursor, String column) {
        String[] names = cursor.getColumnNames();
        for (int i = 0; i < names.length; i++) {
            if (names[i].equalsIgnoreCase(column)) {
                return cursor.isNull(i) ? null : cursor.getString(i);
            }
        }
        return null;
    }

    /**
     * Street, "zip city" and country on separate lines, leaving out empty parts.
     */
    public String getAddress() {
        StringBuilder builder = new StringBuilder();
        // zip "12345" with a null city gives "12345 ", trimmed to "12345"; with both null the
        // result is "", which the loop below skips.
        String zipCity = ((zip != null ? zip : "") + " " + (city != null ? city : "")).trim();
        for (String part : new String[]{street, zipCity, country}) {
            if (!TextUtils.isEmpty(part)) {
                // A newline goes only between non-empty parts: street "Main St", an empty zip/city
                // and country "DE" give "Main St\nDE". If all parts are empty the result is "",
                // not null.
                if (builder.length() > 0) {
                    builder.append("\n");
                }
                builder.append(part);
            }
        }
        return builder.toString();
    }

    public String getName() {
        return name;
    }

    public String getCompany() {
        return company;
    }

    public String getPosition() {
        return position;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public String getFax() {
        return fax;
    }

    public String getWebsite() {
        return website;
    }

    public String getStreet() {
        return street;
    }

    public String getZip() {
        return zip;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public String getFacebook() {
        return facebook;
    }

    public String getTwitter() {
        return twitter;
    }

    public String getLinkedin() {
        return linkedin;
    }

    public String getXing() {
        return xing;
    }

    public String getYoutube() {
        return youtube;
    }

    public String getInstagram() {
        return instagram;
    }
}
