/*
 * Builds an HTML summary of the user's favorited and noted items on a background thread, then
 * opens an email with it on the main thread. doInBackground joins the note UUIDs and the favorite
 * UUIDs into one list and asks DBQueriesProvider for a query over them. It then builds either
 * every section in a fixed order or one section for the entity the task was given. buildSection
 * walks the matching rows, formats each one through ShareUtils, and adds the item's note and
 * linked documents. onPostExecute sends only non-empty text, so both an exception and an empty
 * result end the task with no email.
 */
package com.sollezo.favorites;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.sollezo.LocalizationManager;
import com.sollezo.database.ContactDetail;
import com.sollezo.database.ContactDetailUtils;
import com.sollezo.database.DBQueriesProvider;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.sollezo.database.DatabaseUtils;
import com.sollezo.database.generated.EntityColumns;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.logging.LoggingUtils;
import com.sollezo.utils.ShareUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ExportFavoritesTask extends AsyncTask<Void, Void, String> {

//------------------------- ATTRIBUTES ---------------------------------------------------------//
    public final WeakReference<Context> contextRef;
    /**
     * When null, doInBackground exports every section. ATTENDEES and SCAN use their own ShareUtils
     * exporters, and every other value builds a single section.
     */
    public DatabaseEntityAliases entity;

//-------------------------- CONSTR0UCTORS -----------------------------------------------------//
    public ExportFavoritesTask(Context context, DatabaseEntityAliases entity){
        // The task holds the context only weakly, and each step reads it again through
        // contextRef.get().
        contextRef = new WeakReference<>(context);
        this.entity = entity;
    }

//--------------------------END CONSTRUCTORS ----------------------------------------------------//

//-------------------------HELPER METHODS-------------------------------------------------------//

    public final String buildSection(DatabaseEntityAliases entity, String query, String sectionName){
        // The result is "" when the query gives no cursor or no rows, so callers can append it
        // unconditionally and an empty section leaves no heading. Otherwise it is a <br>, an <h3>
        // heading and one formatted block per row.
        StringBuilder textBuilder =  new StringBuilder();
        int elementCount = 0;

        // Rows are selected by the given query and ordered by the entity's sort order.
        Cursor cursor = DBQueriesProvider.getQueryForEntity(contextRef.get(), entity, null, query,
                DatabaseEntityHelper.getSortOrder(entity)).toCursor(contextRef.get());

        if (cursor == null) {
            return textBuilder.toString();
        }

        // Closes the cursor before the empty return, because the close at the end of the method is
        // not reached from here.
        if(cursor.getCount() == 0){
            cursor.close();
            return textBuilder.toString();
        }

        // Rewinds to before the first row so that the first moveToNext lands on row 0.
        cursor.moveToPosition(-1);

        textBuilder.append("<br>");

        textBuilder.append("<h3>");
        textBuilder.append(LocalizationManager.getString(sectionName));
        textBuilder.append("</h3>");
        textBuilder.append("\n");

        while(cursor.moveToNext()){
            // Items are numbered from 1: the first row is passed to the formatter with
            // elementCount 1, the second with 2.
            elementCount++;

            String uuid = cursor.getString(cursor.getColumnIndex(EntityColumns.UUID ));

            ContentValues itemValues = new ContentValues();

            // Formatters that take itemValues read this copy of the row. BRAND and DOCUMENT are
            // given the live cursor instead.
            DatabaseUtils.copyCursorToContentValues(cursor, itemValues);

            // Contact details are a second query per row, keyed by uuid. The cursor is closed
            // straight after parsing, so no extra cursor stays open across iterations.
            Cursor contactDetailsCursor = DBQueriesProvider.getContactDetailDBQueryForEntity(uuid, entity,
                    ContactDetailUtils.getAllContactDetailsSubQuery()).toCursor(contextRef.get());

            ContactDetail itemDetails = ContactDetail.getContactDetailsForEntityFromCursor(contactDetailsCursor, entity);
            if (contactDetailsCursor != null) {
                contactDetailsCursor.close();
            }

            // PEOPLE, PERSON and SPEAKER share the person formatter. Any other entity adds no item
            // block but still gets its notes and documents below.
            switch(entity){
                case PRODUCT:
                    textBuilder.append(ShareUtils.getProductExportData(contextRef.get(), itemValues, elementCount));
                    break;
                case PEOPLE:
                case PERSON:
                case SPEAKER:
                    textBuilder.append(ShareUtils.getPersonExportData(itemValues, itemDetails, elementCount));
                    break;
                case BRAND:
                    textBuilder.append(ShareUtils.getBrandsExportData(contextRef.get(), cursor, elementCount));
                    break;
                case BOOTH:
                    textBuilder.append(ShareUtils.getBoothExportData(contextRef.get(), itemValues, itemDetails, elementCount));
                    break;
                case SESSION:
                    textBuilder.append(ShareUtils.getSessionExportData(contextRef.get(), itemValues, elementCount));
                    break;
                case DOCUMENT:
                    textBuilder.append(ShareUtils.getDocumentExportData(contextRef.get(), cursor, elementCount));
                    break;
                default:
                    break;
            }

            String notesText = ShareUtils.getNoteShareText(contextRef.get(), uuid);

            if(!TextUtils.isEmpty(notesText)) {
                // The note is labelled, e.g. the localized "note" text, then ":", a newline and
                // the note body.
                notesText = LocalizationManager.getString("note")
                        .concat(":")
                        .concat("\n")
                        .concat(notesText);

                // Opens a paragraph indented by six non-breaking spaces; the documents block below
                // uses the same indent.
                textBuilder.append("<P> &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
                textBuilder.append(notesText);
            }

            // Every entity except DOCUMENT also lists the documents its DOCUMENTS column refers
            // to.
            if(!entity.name().equalsIgnoreCase(DatabaseEntityAliases.DOCUMENT.name()))
            {
                String documentsColumnValue = cursor.getString(cursor.getColumnIndex(EntityColumns.DOCUMENTS));

                String documentsText = ShareUtils.getDocumentsShareText(contextRef.get(), documentsColumnValue);

                if (!TextUtils.isEmpty(documentsText)) {

                    textBuilder.append("<P> &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
                    textBuilder.append(documentsText);
                }
            }
        }

        // The main cursor is closed only after all rows are formatted.
        cursor.close();

        return  textBuilder.toString();
    }
//-------------------------END HELPER METHODS---------------------------------------------------//

//-------------------------ASYNCTASK METHODS----------------------------------------------------//
    @Override
    public String doInBackground(Void... voids) {

        // Any exception makes the result null, which onPostExecute handles like an empty export.
        try {
            StringBuilder stringBuilder = new StringBuilder();

            ArrayList<String> favoriteUuids =  FavoritesManager.getInstance(contextRef.get()).getFavoriteUuids();
            ArrayList<String> checkedInSessionsUuids = NotesManager.getInstance(contextRef.get()).getNoteUuids();

            // The favorites are appended to the notes list, so an item that has only a note is
            // exported too. A UUID that is in both lists appears twice.
            checkedInSessionsUuids.addAll(favoriteUuids);

            String sqlQuery = null;
            int headingLength = 0;

            // With no UUIDs, no heading is written and sqlQuery stays null, so the result is "".
            if(checkedInSessionsUuids.size() > 0){

                stringBuilder.append("<h2>");
                stringBuilder.append(LocalizationManager.getString("menu_section_your_event_favorites"));
                stringBuilder.append("</h2>");
                stringBuilder.append("\n\n");
                // Records where the heading ends so the final check can tell whether any section
                // added text.
                headingLength = stringBuilder.length();

                sqlQuery = DBQueriesProvider.getExportFavoritesQuery(entity, checkedInSessionsUuids);
            }

            // TextUtils.isEmpty treats a null query and an empty query alike.
            if(!TextUtils.isEmpty(sqlQuery)){

                // A null entity exports DOCUMENT, BOOTH, SESSION, PRODUCT, PERSON and BRAND in
                // that order, then attendees and scans, all against the same query.
                if(entity == null){

                    String sectionName = ShareUtils.getSectionNameForEntity(DatabaseEntityAliases.DOCUMENT);
                    stringBuilder.append(buildSection(DatabaseEntityAliases.DOCUMENT, sqlQuery, sectionName));

                    sectionName = ShareUtils.getSectionNameForEntity(DatabaseEntityAliases.BOOTH);
                    stringBuilder.append(buildSection(DatabaseEntityAliases.BOOTH, sqlQuery, sectionName));

                    sectionName = ShareUtils.getSectionNameForEntity(DatabaseEntityAliases.SESSION);
                    stringBuilder.append(buildSection(DatabaseEntityAliases.SESSION, sqlQuery, sectionName));

                    sectionName = ShareUtils.getSectionNameForEntity(DatabaseEntityAliases.PRODUCT);
                    stringBuilder.append(buildSection(DatabaseEntityAliases.PRODUCT, sqlQuery, sectionName));

                    sectionName = ShareUtils.getSectionNameForEntity(DatabaseEntityAliases.PERSON);
                    stringBuilder.append(buildSection(DatabaseEntityAliases.PERSON, sqlQuery, sectionName));

                    sectionName = ShareUtils.getSectionNameForEntity(DatabaseEntityAliases.BRAND);
                    stringBuilder.append(buildSection(DatabaseEntityAliases.BRAND, sqlQuery, sectionName));

                    String attendeesData = ShareUtils.getAttendeesExportData(contextRef.get(), sqlQuery);
                    stringBuilder.append(attendeesData);

                    String scannedData = ShareUtils.getScansExportData(contextRef.get(), sqlQuery);
                    stringBuilder.append(scannedData);

                }
                else if(entity.name().equalsIgnoreCase(DatabaseEntityAliases.ATTENDEES.name())){

                    String attendeesData = ShareUtils.getAttendeesExportData(contextRef.get(), sqlQuery);

                    stringBuilder.append(attendeesData);
                }
                else if(entity.name().equalsIgnoreCase(DatabaseEntityAliases.SCAN.name())){
                    String scannedData = ShareUtils.getScansExportData(contextRef.get(), sqlQuery);

                    stringBuilder.append(scannedData);
                }
                else {
                    // Any other entity gets one section, titled by its section name.
                    String sectionName = ShareUtils.getSectionNameForEntity(entity);

                    stringBuilder.append(buildSection(entity, sqlQuery, sectionName));
                }
            }

            // Only a heading means no item was found: nothing is sent.
            return stringBuilder.length() > headingLength ? stringBuilder.toString() : "";

        }catch(Exception ex) {

            // The stack trace is only printed; the user sees nothing because the null result sends
            // no email.
            ex.printStackTrace();

            return null;
        }
    }

    /**
     * Runs on the main thread with doInBackground's result. It logs the export, then sends an
     * email whose subject is the event display name, " - ", and the localized favorites title.
     */
    @Override
    public void onPostExecute(String contents) {
        // This covers both the null from an exception and the "" returned when only the heading
        // was written.
        if(TextUtils.isEmpty(contents)){
            return;
        }

        LoggingUtils.logEvent(contextRef.get(), null, "export", "send_email", "export_favorites");

        String subject = CurrentEventConfigurationProvider.getEventDisplayName() + " - " + LocalizationManager.getString("menu_section_your_event_favorites");

        ShareUtils.sendEmail(contextRef.get(),null, subject, contents, null);
    }
//-------------------------END ASYNCTASK METHODS------------------------------------------------//
}
