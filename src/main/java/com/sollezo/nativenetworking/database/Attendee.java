/*
 * Holds one attendee's profile and converts it between three forms: a server JSON object, a row of
 * the attendees table, and ContentValues for writing such a row. The column names come from
 * AttendeeQueries. Optional text reads as null when it is absent from either source. The three
 * flags are booleans in memory but 1 or 0 in the table. The derived getters give display text: a
 * full name assembled from its parts, up to two initials, and a jabber id that falls back to the
 * uuid.
 */
package com.sollezo.nativenetworking.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A networking attendee: a user of the networking server, as sent by the server (JSON), carried
 * in XMPP messages and stored in the user database table "attendees".
 */
public class Attendee {

    /**
     * The only field attendeeFromJSON requires; getJabberId also falls back to it.
     */
    private String uuid;
    private String url;
    private String title;
    private String fullName;
    private String firstName;
    private String lastName;
    private String company;
    private String position;
    private String tags;
    private String tableImageUrl;
    private String detailImageUrl;
    /**
     * May be null or empty; getJabberId substitutes the uuid in that case.
     */
    private String jabberId;
    /**
     * Taken from the answer's "etag" key, which NetworkingJsonRequest fills from the ETag header
     * when the body has none.
     */
    private String etag;
    private String headerBackground;
    private String aboutMe;
    private String aboutMyCompany;
    private String efn;
    /**
     * These three flags are stored as 1 or 0 in the table.
     */
    private boolean optedOut;
    private boolean hidden;
    private boolean favorited;

    /**
     * Reads an attendee object of the server. "uuid" is required.
     */
    public static Attendee attendeeFromJSON(Context context, JSONObject json) throws JSONException {
        Attendee attendee = new Attendee();
        // getString throws JSONException when "uuid" is missing, so the whole parse fails instead
        // of yielding an attendee without a key. Every other key is optional.
        attendee.setUuid(json.getString("uuid"));
        // Absent keys and JSON-null keys both become null here; see optString below.
        attendee.setUrl(optString(json, "url"));
        attendee.setTitle(optString(json, "title"));
        attendee.setFullName(optString(json, "full_name"));
        attendee.setFirstName(optString(json, "first_name"));
        attendee.setLastName(optString(json, "last_name"));
        attendee.setCompany(optString(json, "company"));
        attendee.setPosition(optString(json, "position"));
        attendee.setTags(optString(json, "tags"));
        attendee.setTableImageUrl(optString(json, "table_image_url"));
        attendee.setDetailImageUrl(optString(json, "detail_image_url"));
        attendee.setJabberId(optString(json, "jabber_id"));
        attendee.setEtag(optString(json, "etag"));
        attendee.setHeaderBackground(optString(json, "header_background"));
        attendee.setAboutMe(optString(json, "about_me"));
        attendee.setAboutMyCompany(optString(json, "about_my_company"));
        attendee.setEfn(optString(json, "efn"));
        // Missing flags default to false, and the hidden flag is read from "hidden_in_app".
        attendee.setOptedOut(json.optBoolean("opted_out", false));
        attendee.setHidden(json.optBoolean("hidden_in_app", false));
        attendee.setFavorited(json.optBoolean("favorited", false));
        return attendee;
    }

    /**
     * Reads the current row of a cursor over the "attendees" table.
     */
    public static Attendee attendeeFromCursor(Cursor cursor) {
        Attendee attendee = new Attendee();
        // Columns missing from the cursor read as null text and 0, so a query with a narrower
        // projection still yields an attendee.
        attendee.setUuid(getString(cursor, AttendeeQueries.UUID));
        attendee.setUrl(getString(cursor, AttendeeQueries.URL));
        attendee.setTitle(getString(cursor, AttendeeQueries.TITLE));
        attendee.setFullName(getString(cursor, AttendeeQueries.FULL_NAME));
        attendee.setFirstName(getString(cursor, AttendeeQueries.FIRST_NAME));
        attendee.setLastName(getString(cursor, AttendeeQueries.LAST_NAME));
        attendee.setCompany(getString(cursor, AttendeeQueries.COMPANY));
        attendee.setPosition(getString(cursor, AttendeeQueries.POSITION));
        attendee.setTags(getString(cursor, AttendeeQueries.TAGS));
        attendee.setTableImageUrl(getString(cursor, AttendeeQueries.TABLE_IMAGE_URL));
        attendee.setDetailImageUrl(getString(cursor, AttendeeQueries.DETAIL_IMAGE_URL));
        attendee.setJabberId(getString(cursor, AttendeeQueries.JABBER_ID));
        attendee.setEtag(getString(cursor, AttendeeQueries.ETAG));
        attendee.setHeaderBackground(getString(cursor, AttendeeQueries.HEADER_BACKGROUND));
        attendee.setAboutMe(getString(cursor, AttendeeQueries.ABOUT_ME));
        attendee.setAboutMyCompany(getString(cursor, AttendeeQueries.ABOUT_MY_COMPANY));
        attendee.setEfn(getString(cursor, AttendeeQueries.EFN));
        // Only the stored value 1 means true. Zero, any other number and a missing column all mean
        // false.
        attendee.setOptedOut(getInt(cursor, AttendeeQueries.OPTED_OUT) == 1);
        attendee.setHidden(getInt(cursor, AttendeeQueries.HIDDEN) == 1);
        attendee.setFavorited(getInt(cursor, AttendeeQueries.FAVORITED) == 1);
        return attendee;
    }

    private static String optString(JSONObject json, String key) {
        // The isNull check is needed because org.json's optString turns a JSON null into the text
        // "null". With it, both a missing key and a null give null.
        return json.isNull(key) ? null : json.optString(key, null);
    }

    private static String getString(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        // getColumnIndex returns -1 for a column the cursor does not have.
        return index < 0 ? null : cursor.getString(index);
    }

    private static int getInt(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 ? 0 : cursor.getInt(index);
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put(AttendeeQueries.UUID, uuid);
        values.put(AttendeeQueries.URL, url);
        values.put(AttendeeQueries.TITLE, title);
        // The derived name is stored, not the raw field. With the full name unset, first "Ada" and
        // last "Lovelace", the row gets "Ada Lovelace", and reading the row back sets fullName to
        // that.
        values.put(AttendeeQueries.FULL_NAME, getAttendeeFullName());
        values.put(AttendeeQueries.FIRST_NAME, firstName);
        values.put(AttendeeQueries.LAST_NAME, lastName);
        values.put(AttendeeQueries.COMPANY, company);
        values.put(AttendeeQueries.POSITION, position);
        values.put(AttendeeQueries.TAGS, tags);
        values.put(AttendeeQueries.TABLE_IMAGE_URL, tableImageUrl);
        values.put(AttendeeQueries.DETAIL_IMAGE_URL, detailImageUrl);
        // The raw value is stored, not getJabberId's uuid fallback, so an empty id stays empty in
        // the table.
        values.put(AttendeeQueries.JABBER_ID, jabberId);
        values.put(AttendeeQueries.ETAG, etag);
        values.put(AttendeeQueries.HEADER_BACKGROUND, headerBackground);
        values.put(AttendeeQueries.ABOUT_ME, aboutMe);
        values.put(AttendeeQueries.ABOUT_MY_COMPANY, aboutMyCompany);
        values.put(AttendeeQueries.EFN, efn);
        // The flags are written as 1 or 0, the encoding attendeeFromCursor reads back.
        values.put(AttendeeQueries.OPTED_OUT, optedOut ? 1 : 0);
        values.put(AttendeeQueries.HIDDEN, hidden ? 1 : 0);
        values.put(AttendeeQueries.FAVORITED, favorited ? 1 : 0);
        return values;
    }

    /**
     * The full name, or first and last name joined when no full name is set.
     */
    public String getAttendeeFullName() {
        // TextUtils.isEmpty treats null and "" alike.
        if (!TextUtils.isEmpty(fullName)) {
            return fullName;
        }
        StringBuilder builder = new StringBuilder();
        if (!TextUtils.isEmpty(firstName)) {
            builder.append(firstName);
        }
        if (!TextUtils.isEmpty(lastName)) {
            // The space goes only between two parts: last name "Lovelace" alone gives "Lovelace",
            // and with no parts the result is the empty string.
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(lastName);
        }
        return builder.toString();
    }

    /**
     * Up to two upper-case initials of the name, e.g. "Ada Lovelace" gives "AL".
     */
    public String getInitials() {
        StringBuilder initials = new StringBuilder();
        // First and last names take precedence, and either one alone gives a single letter, so
        // only "Ada" gives "A".
        if (!TextUtils.isEmpty(firstName) || !TextUtils.isEmpty(lastName)) {
            if (!TextUtils.isEmpty(firstName)) {
                initials.append(firstName.trim().charAt(0));
            }
            if (!TextUtils.isEmpty(lastName)) {
                initials.append(lastName.trim().charAt(0));
            }
        } else {
            // Used when both names are empty: the first letters of up to two words of the full
            // name, so "Anna Maria Berg" gives "AM". An empty name splits into one empty word,
            // which is skipped, giving "".
            for (String word : getAttendeeFullName().trim().split("\\s+")) {
                if (!word.isEmpty() && initials.length() < 2) {
                    initials.append(word.charAt(0));
                }
            }
        }
        // Upper-casing comes last, so first name "ada" and last name "lovelace" also give "AL".
        return initials.toString().toUpperCase();
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public String getTableImageUrl() {
        return tableImageUrl;
    }

    public void setTableImageUrl(String tableImageUrl) {
        this.tableImageUrl = tableImageUrl;
    }

    public String getDetailImageUrl() {
        return detailImageUrl;
    }

    public void setDetailImageUrl(String detailImageUrl) {
        this.detailImageUrl = detailImageUrl;
    }

    /**
     * The XMPP user name; the server uses the attendee uuid when it sends none.
     */
    public String getJabberId() {
        return TextUtils.isEmpty(jabberId) ? uuid : jabberId;
    }

    public void setJabberId(String jabberId) {
        this.jabberId = jabberId;
    }

    public String getEtag() {
        return etag;
    }

    public void setEtag(String etag) {
        this.etag = etag;
    }

    public String getHeaderBackground() {
        return headerBackground;
    }

    public void setHeaderBackground(String headerBackground) {
        this.headerBackground = headerBackground;
    }

    public String getAboutMe() {
        return aboutMe;
    }

    public void setAboutMe(String aboutMe) {
        this.aboutMe = aboutMe;
    }

    public String getAboutMyCompany() {
        return aboutMyCompany;
    }

    public void setAboutMyCompany(String aboutMyCompany) {
        this.aboutMyCompany = aboutMyCompany;
    }

    public String getEfn() {
        return efn;
    }

    public void setEfn(String efn) {
        this.efn = efn;
    }

    public boolean isOptedOut() {
        return optedOut;
    }

    public void setOptedOut(boolean optedOut) {
        this.optedOut = optedOut;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isFavorited() {
        return favorited;
    }

    public void setFavorited(boolean favorited) {
        this.favorited = favorited;
    }
}
