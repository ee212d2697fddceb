/*
 * All intent builders go through the private startActivity helper. It adds FLAG_ACTIVITY_NEW_TASK
 * for non-activity contexts and shows a toast when no app handles the intent. Each export entry is
 * a heading, numbered when count is above 0, followed by appendLine lines that skip empty and
 * literal "null" values, and closed by a blank line. The two list exporters read rows from the
 * database, number them from 1, and wrap the result in an HTML section title, returning "" when no
 * row was found.
 */
package com.sollezo.utils;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.Html;
import android.text.TextUtils;

import com.sollezo.LocalizationManager;
import com.sollezo.database.ContactDetail;
import com.sollezo.database.DBQueriesProvider;
import com.sollezo.database.DBQuery;
import com.sollezo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.sollezo.database.generated.EntityColumns;
import com.sollezo.favorites.Note;
import com.sollezo.favorites.NotesManager;
import com.sollezo.nativenetworking.database.Attendee;
import com.sollezo.scan.database.Scan;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The texts that export and share content (one entry per item, plain text with line breaks,
 * optionally numbered), and the intents that send them: e-mail, share sheet, address book, phone.
 */
public class ShareUtils {

    // ----- intents

    public static void callPhone(Context context, String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber)) {
            return;
        }
        // Every character except digits and + * # , ; is removed: "+49 (30) 123-45" becomes
        // "+493012345". ACTION_DIAL only fills in the dialer and does not place the call.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber.replaceAll("[^0-9+*#,;]", "")));
        startActivity(context, intent);
    }

    public static void sendEmail(Context context, String recipient, String subject) {
        // With no body and no attachments, the mail is typed text/html and carries no text extras.
        sendEmail(context, recipient, subject, null, null);
    }

    /**
     * Opens a mail app with the recipient, subject, body (HTML; line breaks kept) and the files
     * (content URIs of the app's file provider) attached.
     */
    public static void sendEmail(Context context, String recipient, String subject, String body, ArrayList<Uri> attachments) {
        // ACTION_SEND_MULTIPLE is used only for two or more files; a single file goes through
        // ACTION_SEND with one stream.
        boolean multiple = attachments != null && attachments.size() > 1;
        Intent intent = new Intent(multiple ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
        intent.setType(attachments != null && !attachments.isEmpty() ? "*/*" : "text/html");
        if (!TextUtils.isEmpty(recipient)) {
            // EXTRA_EMAIL expects an array of addresses, hence the one-element array.
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient});
        }
        if (subject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if (body != null) {
            // Newlines become <br> so the HTML keeps the line breaks. EXTRA_TEXT gets the rendered
            // version for apps that read plain text, and EXTRA_HTML_TEXT gets the markup itself.
            String html = body.replace("\n", "<br>");
            intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY));
            intent.putExtra(Intent.EXTRA_HTML_TEXT, html);
        }
        if (attachments != null && !attachments.isEmpty()) {
            if (multiple) {
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);
            } else {
                intent.putExtra(Intent.EXTRA_STREAM, attachments.get(0));
            }
            // Without this grant, the receiving mail app could not open the content URIs it was
            // given.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        // The chooser is shown every time instead of reusing a default mail app.
        startActivity(context, Intent.createChooser(intent, LocalizationManager.getString("send_email")));
    }

    /** The share sheet with a plain text and its subject. */
    public static void share(Context context, String text, String subject) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // The subject is put even when null, unlike sendEmail, which skips a null subject.
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(context, Intent.createChooser(intent, LocalizationManager.getString("share")));
    }

    /** Opens the contacts app with a new contact filled in from the contact details. */
    public static void exportToAddressBook(Context context, ContactDetail contactDetail) {
        Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        putIfPresent(intent, ContactsContract.Intents.Insert.NAME, contactDetail.getName());
        putIfPresent(intent, ContactsContract.Intents.Insert.COMPANY, contactDetail.getCompany());
        putIfPresent(intent, ContactsContract.Intents.Insert.JOB_TITLE, contactDetail.getPosition());
        putIfPresent(intent, ContactsContract.Intents.Insert.EMAIL, contactDetail.getEmail());
        // The phone is added together with its type TYPE_WORK, and only when non-empty.
        if (!TextUtils.isEmpty(contactDetail.getPhone())) {
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, contactDetail.getPhone());
            intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
        }
        if (!TextUtils.isEmpty(contactDetail.getFax())) {
            // The fax goes into the secondary phone slot, typed as a work fax.
            intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE, contactDetail.getFax());
            intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK);
        }
        putIfPresent(intent, ContactsContract.Intents.Insert.POSTAL, contactDetail.getAddress());
        // Insert has no plain key for a website, so it is passed as a Data row through
        // Insert.DATA, with its MIME type, URL and TYPE_WORK.
        if (!TextUtils.isEmpty(contactDetail.getWebsite())) {
            ArrayList<ContentValues> data = new ArrayList<>();
            ContentValues website = new ContentValues();
            website.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
            website.put(ContactsContract.CommonDataKinds.Website.URL, contactDetail.getWebsite());
            website.put(ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.TYPE_WORK);
            data.add(website);
            intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, data);
        }
        startActivity(context, intent);
    }

    private static void putIfPresent(Intent intent, String key, String value) {
        // Null and empty values are left out, so the contacts form shows those fields blank.
        if (!TextUtils.isEmpty(value)) {
            intent.putExtra(key, value);
        }
    }

    private static void startActivity(Context context, Intent intent) {
        // Starting an activity from a context that is not an activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
            com.sollezo.dialogs.DialogUtils.showToast(context, LocalizationManager.getString("compatible_application_not_found"),
                    android.widget.Toast.LENGTH_SHORT);
        }
    }

    // ----- export texts

    /** The localization key of the section title of an entity in the favourites export. */
    public static String getSectionNameForEntity(DatabaseEntityAliases entity) {
        // Singular and plural aliases share one localization key. Any alias not listed falls back
        // to its lowercased enum name, for example Meeting gives "meeting".
        switch (entity) {
            case DOCUMENT:
            case DOCUMENTS:
                return "menu_section_your_event_documents";
            case BOOTH:
            case BOOTHS:
                return "menu_section_your_event_exhibitors";
            case SESSION:
            case SESSIONS:
                return "menu_section_your_event_sessions";
            case PRODUCT:
            case PRODUCTS:
                return "menu_section_your_event_products";
            case PERSON:
            case PEOPLE:
            case SPEAKER:
                return "menu_section_meg_persons";
            case BRAND:
            case BRANDS:
                return "menu_section_your_event_brands";
            case PRODUCT_CATEGORY:
                return "menu_section_your_event_categories";
            case ATTENDEES:
                return "menu_section_attendees";
            case SCAN:
            case SCANS:
                return "menu_section_scans";
            case EVENT_NEWS:
                return "menu_section_news";
            default:
                return entity.name().toLowerCase();
        }
    }

    private static String heading(int count, String title) {
        String text = title != null ? title : "";
        // count 3 with "Booth A" gives "3. Booth A", and count 0 gives "Booth A". A null title
        // yields "" or "3. ".
        return count > 0 ? count + ". " + text : text;
    }

    private static void appendLine(StringBuilder builder, String value) {
        // The literal "null" is skipped as well as empty values. Each line starts with a newline
        // so that it lands under the heading, and surrounding spaces are trimmed.
        if (!TextUtils.isEmpty(value) && !value.equals("null")) {
            builder.append("\n").append(value.trim());
        }
    }

    private static void appendLine(StringBuilder builder, String labelKey, String value) {
        if (!TextUtils.isEmpty(value) && !value.equals("null")) {
            // The label is looked up by localization key, giving lines such as "<localized email>:
            // value".
            builder.append("\n").append(LocalizationManager.getString(labelKey)).append(": ").append(value.trim());
        }
    }

    /**
     * A null contact detail adds nothing; otherwise the lines come in the order address, email,
     * phone, fax, website.
     */
    private static void appendContactDetail(StringBuilder builder, ContactDetail contactDetail) {
        if (contactDetail == null) {
            return;
        }
        appendLine(builder, contactDetail.getAddress());
        appendLine(builder, "email", contactDetail.getEmail());
        appendLine(builder, "phone", contactDetail.getPhone());
        appendLine(builder, "fax", contactDetail.getFax());
        appendLine(builder, "website", contactDetail.getWebsite());
    }

    private static String end(StringBuilder builder) {
        // The trailing blank line separates this entry from the next one when entries are
        // concatenated.
        return builder.append("\n\n").toString();
    }

    public static String getProductExportData(Context context, ContentValues values, int count) {
        StringBuilder builder = new StringBuilder(heading(count, values.getAsString(EntityColumns.TITLE)));
        appendLine(builder, values.getAsString(EntityColumns.ROW_TOP));
        appendLine(builder, values.getAsString(EntityColumns.ROW_BOTTOM));
        return end(builder);
    }

    public static String getPersonExportData(ContentValues values, ContactDetail contactDetail, int count) {
        // An empty full name falls back to the title. Position and company share one line, for
        // example "CEO, Acme", or just "Acme" when there is no position.
        String name = values.getAsString(EntityColumns.FULL_NAME);
        if (TextUtils.isEmpty(name)) {
            name = values.getAsString(EntityColumns.TITLE);
        }
        StringBuilder builder = new StringBuilder(heading(count, name));
        String position = values.getAsString(EntityColumns.POSITION);
        String company = values.getAsString(EntityColumns.COMPANY);
        appendLine(builder, joinNonEmpty(", ", position, company));
        appendContactDetail(builder, contactDetail);
        return end(builder);
    }

    public static String getBrandsExportData(Context context, Cursor cursor, int count) {
        // A brand row may carry NAME or only TITLE; a column missing from the cursor reads as null
        // and triggers the fallback.
        String name = getString(cursor, EntityColumns.NAME);
        if (TextUtils.isEmpty(name)) {
            name = getString(cursor, EntityColumns.TITLE);
        }
        StringBuilder builder = new StringBuilder(heading(count, name));
        appendLine(builder, getString(cursor, EntityColumns.ROW_BOTTOM));
        return end(builder);
    }

    public static String getBoothExportData(Context context, ContentValues values, ContactDetail contactDetail, int count) {
        StringBuilder builder = new StringBuilder(heading(count, values.getAsString(EntityColumns.TITLE)));
        // The booth number is labelled with the localized "booth" key; the bottom row and the
        // contact details follow.
        appendLine(builder, "booth", values.getAsString(EntityColumns.BOOTH_NUMBER));
        appendLine(builder, values.getAsString(EntityColumns.ROW_BOTTOM));
        appendContactDetail(builder, contactDetail);
        return end(builder);
    }

    public static String getSessionExportData(Context context, ContentValues values, int count) {
        StringBuilder builder = new StringBuilder(heading(count, values.getAsString(EntityColumns.TITLE)));
        Calendar start = DateTimeUtils.parseDatabaseTimeToCalendar(values.getAsString(EntityColumns.START_TIME_EPOCH));
        Calendar end = DateTimeUtils.parseDatabaseTimeToCalendar(values.getAsString(EntityColumns.END_TIME_EPOCH));
        // A start time that cannot be parsed drops the whole date line, and the end time is shown
        // only after a start, giving "<weekday date>, 10:00 - 11:00".
        if (start != null) {
            String when = DateTimeUtils.getWeekdayAndMediumFormattedDate(context, start.getTimeInMillis()) + ", "
                    + DateTimeUtils.getFormattedTime(context, start, false);
            if (end != null) {
                when += " - " + DateTimeUtils.getFormattedTime(context, end, false);
            }
            appendLine(builder, when);
        }
        appendLine(builder, "location", values.getAsString(EntityColumns.LOCATION_TITLE));
        appendLine(builder, values.getAsString(EntityColumns.ROW_BOTTOM));
        return end(builder);
    }

    public static String getDocumentExportData(Context context, Cursor cursor, int count) {
        StringBuilder builder = new StringBuilder(heading(count, getString(cursor, EntityColumns.TITLE)));
        // The file address is exported only for documents that DocumentUtils allows to be shared;
        // otherwise the entry is just its title.
        if (DocumentUtils.canShareDocument(context, getString(cursor, EntityColumns.UUID))) {
            appendLine(builder, getString(cursor, EntityColumns.FILE_FULL_URL));
        }
        return end(builder);
    }

    public static String getEventNewsExportData(Context context, ContentValues values) {
        // News is exported singly, so count 0 keeps the heading unnumbered.
        StringBuilder builder = new StringBuilder(heading(0, values.getAsString(EntityColumns.TITLE)));
        String pubDate = values.getAsString(EntityColumns.PUB_DATE);
        // isDigitsOnly keeps parseLong from failing on a formatted date string. The number goes to
        // the same formatter that getSessionExportData feeds with getTimeInMillis.
        if (!TextUtils.isEmpty(pubDate) && TextUtils.isDigitsOnly(pubDate)) {
            appendLine(builder, DateTimeUtils.getWeekdayAndMediumFormattedDate(context, Long.parseLong(pubDate)));
        }
        String summary = values.getAsString(EntityColumns.SUMMARY);
        if (!TextUtils.isEmpty(summary)) {
            // The summary is HTML, so it is rendered to plain text before being appended.
            appendLine(builder, Html.fromHtml(summary, Html.FROM_HTML_MODE_LEGACY).toString());
        }
        appendLine(builder, values.getAsString(EntityColumns.LINK));
        return end(builder);
    }

    public static String getAttendeesExportData(Attendee attendee) {
        StringBuilder builder = new StringBuilder(heading(0, attendee.getAttendeeFullName()));
        appendLine(builder, joinNonEmpty(", ", attendee.getPosition(), attendee.getCompany()));
        return end(builder);
    }

    /**
     * The favourite attendees matching the where clause, under their section title; "" when none.
     */
    public static String getAttendeesExportData(Context context, String sqlQuery) {
        // sqlQuery is used as the where clause of the attendees query; a null cursor gives "".
        Cursor cursor = new DBQuery(DatabaseEntityAliases.ATTENDEES, null, sqlQuery, null).toCursor(context);
        if (cursor == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        try {
            int count = 0;
            while (cursor.moveToNext()) {
                Attendee attendee = Attendee.attendeeFromCursor(cursor);
                count++;
                // Entries are numbered 1, 2, 3 in cursor order. "\n\n" is appended directly
                // because every entry goes into one shared builder.
                builder.append(heading(count, attendee.getAttendeeFullName()));
                appendLine(builder, joinNonEmpty(", ", attendee.getPosition(), attendee.getCompany()));
                builder.append("\n\n");
            }
        } finally {
            // The finally block closes the cursor even if building an attendee from a row throws.
            cursor.close();
        }
        return section(DatabaseEntityAliases.ATTENDEES, builder);
    }

    public static String getScanExportData(Scan scan) {
        StringBuilder builder = new StringBuilder(heading(0, scan.getFullName()));
        appendScan(builder, scan);
        return end(builder);
    }

    /**
     * The scans matching the where clause, under their section title; "" when none.
     */
    public static String getScansExportData(Context context, String sqlQuery) {
        // Scans are read from the scan table with the given where clause; a null cursor gives "".
        Cursor cursor = new DBQuery(DatabaseEntityAliases.SCAN, null, sqlQuery, null).toCursor(context);
        if (cursor == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        try {
            int count = 0;
            while (cursor.moveToNext()) {
                Scan scan = new Scan();
                // Columns are read by name, and a missing column leaves the field null, which the
                // line helpers then skip.
                scan.setFirstName(getString(cursor, "first_name"));
                scan.setLastName(getString(cursor, "last_name"));
                scan.setFullName(getString(cursor, "full_name"));
                scan.setAcademicDegree(getString(cursor, "academic_degree"));
                scan.setCompany1(getString(cursor, "company_1"));
                scan.setEmail(getString(cursor, "email"));
                scan.setPhone(getString(cursor, "phone"));
                scan.setFax(getString(cursor, "fax"));
                scan.setWebSite(getString(cursor, "website"));
                scan.setStreet(getString(cursor, "street"));
                scan.setZip(getString(cursor, "zip"));
                scan.setCity(getString(cursor, "city"));
                scan.setCountry(getString(cursor, "country"));
                count++;
                builder.append(heading(count, scan.getFullName()));
                appendScan(builder, scan);
                builder.append("\n\n");
            }
        } finally {
            cursor.close();
        }
        return section(DatabaseEntityAliases.SCAN, builder);
    }

    private static void appendScan(StringBuilder builder, Scan scan) {
        appendLine(builder, Scan.textForKey("company_1", scan));
        // With street S, zip Z, city C and country K the line is "S, Z C, K". A missing zip gives
        // "S, C, K", and when all four are empty the line is dropped.
        appendLine(builder, joinNonEmpty(", ", Scan.textForKey("street", scan),
                joinNonEmpty(" ", Scan.textForKey("zip", scan), Scan.textForKey("city", scan)), Scan.textForKey("country", scan)));
        appendLine(builder, "email", Scan.textForKey("email", scan));
        appendLine(builder, "phone", Scan.textForKey("phone", scan));
        appendLine(builder, "fax", Scan.textForKey("fax", scan));
        appendLine(builder, "website", Scan.textForKey("website", scan));
    }

    private static String section(DatabaseEntityAliases entity, StringBuilder items) {
        // No entries means no section title either, so the caller gets "".
        if (items.length() == 0) {
            return "";
        }
        // The section title is HTML while the entries use plain newlines, which sendEmail turns
        // into <br>.
        return "<br><h3>" + LocalizationManager.getString(getSectionNameForEntity(entity)) + "</h3>\n" + items;
    }

    /** The body of the note on the item, or null. */
    public static String getNoteShareText(Context context, String uuid) {
        Note note = NotesManager.getInstance(context).getNote(uuid);
        // Null when there is no note for the uuid or when its body is empty.
        return note != null && !TextUtils.isEmpty(note.getBody()) ? note.getBody() : null;
    }

    /**
     * The attached documents (a space-separated list of document uuids) as "Documents:" and a line
     * "title: address" for each one that may be shared; null when there is none.
     */
    public static String getDocumentsShareText(Context context, String documents) {
        if (TextUtils.isEmpty(documents)) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        // Commas become spaces before splitting, so "a,b c" yields the three uuids a, b and c.
        for (String uuid : Utils.getListFromSpaceSeparatedString(documents.replace(',', ' '))) {
            ContentValues values = DBQueriesProvider.getDocumentFirstRowQuery(context, uuid).toContentValues(context);
            // A uuid with no document row, or whose document may not be shared, is skipped
            // silently.
            if (values == null || !DocumentUtils.canShareDocument(context, uuid)) {
                continue;
            }
            builder.append("\n").append(values.getAsString(EntityColumns.TITLE)).append(": ")
                    .append(values.getAsString(EntityColumns.FILE_FULL_URL));
        }
        if (builder.length() == 0) {
            return null;
        }
        // Gives "<localized documents>:" followed by one "title: address" line per shared
        // document, or null when every uuid was skipped.
        return LocalizationManager.getString("documents") + ":" + builder;
    }

    private static String getString(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        // A missing column yields null instead of reading index -1 from the cursor.
        return index == -1 ? null : cursor.getString(index);
    }

    private static String joinNonEmpty(String separator, String... parts) {
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            // Null, empty and literal "null" parts are skipped and the rest are trimmed: (" CEO ",
            // "Acme") gives "CEO, Acme", and ("", "Acme") gives "Acme".
            if (!TextUtils.isEmpty(part) && !part.equals("null")) {
                if (builder.length() > 0) {
                    builder.append(separator);
                }
                builder.append(part.trim());
            }
        }
        return builder.toString();
    }
}
