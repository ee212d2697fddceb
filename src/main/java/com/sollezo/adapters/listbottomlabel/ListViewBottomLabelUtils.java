/*
 * Builds the small text rows shown under a list cell, reading values from the row the given cursor
 * currently points at. configureRowBottomViewForEntity asks the event configuration which bottom
 * labels an entity uses. It then walks that list in order. PEOPLE can be split into one row per
 * person, looked up in PERSON. Every other identifier goes through getBottomLabelTextForEntity,
 * which hands off to a per-column getter. Each non-blank text becomes a row built by
 * createBottomLabelView, which can re-render DESCRIPTION from HTML, attach booth data for LOCATION
 * and add a tinted icon. Every method here is static and reads the caller's cursor at its current
 * position, so the caller must move the cursor to the cell's row first.
 */
package com.sollezo.adapters.listbottomlabel;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.database.DBQueriesProvider;
import com.sollezo.database.DBQuery;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.database.DatabaseUtils;
import com.sollezo.database.generated.EntityColumns;
import com.sollezo.eventsmanager.AppConfigurationProvider;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.listview.ListQueryProvider;
import com.sollezo.utils.DateTimeUtils;
import com.sollezo.utils.FileUtils;
import com.sollezo.utils.HtmlUtils;
import com.sollezo.widget.HtmlToTextViewTagHandler;
import com.sollezo.widget.images.URLImageParser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Holds static helpers only and keeps no fields, so one call shares nothing with the next except
 * the cursor and views passed in.
 */
public class ListViewBottomLabelUtils {
	
	/**
	 * getBottomLabelIdentifierFromString matches configuration strings against these constant
	 * names, ignoring case, so renaming a constant changes which strings resolve to it.
	 */
	public static enum BottomLabelIdentifier {
		POSITION,
		COMPANY,
		EXHIBITOR,
		PEOPLE,
		TIME,
		LOCATION,
		DESCRIPTION,
		ROW_BOTTOM,
		COUNTRY,
		FILE_INFORMATION
	}
	
	/**
	 * Inflates a fresh row with no parent on every call, so the caller must add it to a layout
	 * itself. The top margin is applied through LinearLayout params because the rows are added to
	 * the LinearLayout row_bottom_layout. The plain text is set first, and the DESCRIPTION and
	 * LOCATION cases may then replace it or add tags to it.
	 */
	@SuppressWarnings("deprecation")
	public static View createBottomLabelView(final Context context, final String bottomLabelText, final Cursor cursor, final ListQueryProvider listQueryProvider, final DatabaseEntityHelper.DatabaseEntityAliases entity, final BottomLabelIdentifier bottomLabelIdentifier, final BottomLabel bottomLabel){
		View newRowBottomView = View.inflate(context, R.layout.list_item_first_row_bottom_layout, null);
		newRowBottomView.setVisibility(View.VISIBLE);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// getDimension returns pixels as a float, and the cast truncates it to an int.
		params.setMargins(0, (int) context.getResources().getDimension(R.dimen.list_cell_row_bottom_margin_top), 0, 0);
		newRowBottomView.setLayoutParams(params);
		TextView newTextView = (TextView) newRowBottomView.findViewById(R.id.rowBottom);
		newTextView.setText(bottomLabelText);
		newTextView.setVisibility(View.VISIBLE);
		//SOME BOTTOM LABEL REQUERS SPECIAL CONFIGURATION
		if ( bottomLabelIdentifier.equals(BottomLabelIdentifier.DESCRIPTION) == true || bottomLabelIdentifier.equals(BottomLabelIdentifier.LOCATION) == true  ) {
			// The raw label text is passed again so that DESCRIPTION can be parsed as HTML rather
			// than shown with its markup.
			ListViewBottomLabelUtils.configureBottomLabelTextForIdentifier(context, cursor, listQueryProvider, entity, bottomLabelIdentifier, newTextView, bottomLabelText);
		}
		int dbQueryImageIcon = bottomLabel.getLabelIconID();
		// -1 is the no-icon value that getBottomLabelFromString uses for FILE_INFORMATION,
		// DESCRIPTION and ROW_BOTTOM. In that case the icon view keeps whatever visibility the
		// layout gives it. Otherwise the SRC_IN filter keeps the drawable's shape but paints it in
		// the secondary font color.
		if (dbQueryImageIcon != -1) {
			ImageView icon = (ImageView) newRowBottomView.findViewById(R.id.row_bottom_icon);
			icon.setVisibility(View.VISIBLE);
			icon.setColorFilter(context.getResources().getColor(R.color.list_cell_secondary_font_color), PorterDuff.Mode.SRC_IN);
			icon.setImageResource(dbQueryImageIcon);
		}
		return newRowBottomView;
	}
	/**
	 * PROVIDE SOME SPECIAL CONFIGURATION ON TEXTVIEW TEXT FOR SPECIFIC BOTTOM LABEL IDENTIFIER (DESCRIPTION, LOCATION)
	 * @param context
	 * @param cursor
	 * @param listQueryProvider
	 * @param entity
	 * @param bottomLabelIdentifier
	 * @param bottomLabeltextView
	 * @param bottomLabel
	 */
	public static void configureBottomLabelTextForIdentifier(final Context context, final Cursor cursor, final ListQueryProvider listQueryProvider, final DatabaseEntityHelper.DatabaseEntityAliases entity, final BottomLabelIdentifier bottomLabelIdentifier, final TextView bottomLabeltextView, final String bottomLabel){
		// Returns silently on a null identifier or view, and does nothing for identifiers other
		// than DESCRIPTION and LOCATION. The LOCATION branch requires the cursor to be on a booth
		// row that has a UUID column.
		if(bottomLabelIdentifier == null){
			return;
		}
		if(bottomLabeltextView == null){
			return;
		}
		if(bottomLabelIdentifier.equals(BottomLabelIdentifier.DESCRIPTION)){
			// Parses the HTML with the image parser and tag handler. Copying it into a
			// SpannableStringBuilder and calling toString keeps only the characters and drops
			// every span. trim then removes the leading and trailing whitespace left by block
			// tags, so "<p>Hi</p>" ends up as "Hi".
			Spanned spanned = Html.fromHtml(bottomLabel,
					new URLImageParser(context, bottomLabeltextView), new HtmlToTextViewTagHandler());
			String htmlText = new SpannableStringBuilder(spanned).toString().trim();
			bottomLabeltextView.setText(htmlText);
			// Allows up to two lines and cuts longer descriptions with an ellipsis at the end, so
			// a long description cannot make the cell grow without limit.
			bottomLabeltextView.setSingleLine(false);
			bottomLabeltextView.setMaxLines(2);
			bottomLabeltextView.setEllipsize(TextUtils.TruncateAt.END);
		} else if(bottomLabelIdentifier.equals(BottomLabelIdentifier.LOCATION)){
			// Only booth entities get the extra location data. For other entities the view keeps
			// the text that was already set.
			if(DatabaseUtils.isBoothEntity(entity) == false){
				return;
			}
			int colIndexUUID = cursor.getColumnIndex(EntityColumns.UUID);
			String boothUUID = cursor.getString(colIndexUUID);
			String[] projection = new String[]{
					EntityColumns._ID,
					EntityColumns.UUID,
					EntityColumns.BOOTH_NUMBER,
					EntityColumns.LOCATION
			};
			// Looks up the booth's location data by the current row's UUID. The result is copied
			// into ContentValues before cursor2 is closed, so that the tag set below does not
			// depend on an open cursor.
			final DBQuery boothDBQuery = DBQueriesProvider.getBoothLocationQuery(context, boothUUID, EntityColumns.BOOTH, projection);
			Cursor cursor2 = boothDBQuery.toCursor(context);
			ContentValues boothContentValues = boothDBQuery.fromCursorToContentValues(cursor2);
			if(cursor2 != null){
				cursor2.close();
			}
			// The three tags put the list's entity, the booth's values and the row UUID on the
			// view, so any code that later gets this view can read them from its tags.
			bottomLabeltextView.setTag(R.id.end, listQueryProvider.dbEntity); //END DB ENTITY
			bottomLabeltextView.setTag(R.id.booth_type, boothContentValues);	
			bottomLabeltextView.setTag(R.id.title, cursor.getString(cursor.getColumnIndex(EntityColumns.UUID)));
		}
	}
	
	/**
	 * FILL THE ROW BOTTOM LAYOUT OF A CELL WITH THE BOTTOM LABELS OF THE ENTITY
	 * @param context
	 * @param rootCellView
	 * @param cursor
	 * @param entity
	 * @param listQueryProvider
	 */
	public static void configureRowBottomViewForEntity(final Context context, final View rootCellView, final Cursor cursor, final DatabaseEntityHelper.DatabaseEntityAliases entity, final ListQueryProvider listQueryProvider){
		// Returns without touching the cell if the cursor, the entity or the row_bottom_layout is
		// missing. Otherwise it rebuilds the bottom rows from scratch on each call.
		if(cursor == null){
			return;
		}
		if(entity == null){
			return;
		}
		LinearLayout rowBottomLayout = (LinearLayout) rootCellView.findViewById(R.id.row_bottom_layout);
		if(rowBottomLayout == null){
			return;
		}
		// Clears rows left over from an earlier fill, so calling this again on the same cell does
		// not stack labels. The layout stays hidden unless at least one row is added.
		rowBottomLayout.removeAllViews();
		rowBottomLayout.setVisibility(View.GONE);
		// The order of this list sets the top-to-bottom order of the rows. A null list leaves the
		// layout empty and hidden.
		List<BottomLabel> bottomLabelsList = ListViewBottomLabelUtils.getBottomLabelsListForEntity(entity);
		if(bottomLabelsList == null){
			return;
		}
		// Session rows name their people in the MODERATOR column and booth rows in CONTACT_PERSON.
		// An entity that is neither adds no PEOPLE row in the separated branch below.
		boolean bHasModerators = DatabaseUtils.isSessionEntity(entity);
		boolean bHasContactModerator = DatabaseUtils.isBoothEntity(entity);
		// Every view added below is counted, so the layout is shown once it holds one.
		int items = 0;
		for (BottomLabel bottomLabel : bottomLabelsList) {
			if(bottomLabel == null){
				continue;
			}
			BottomLabelIdentifier bottomLabelIdentifier = bottomLabel.getIdentifier();
			if(bottomLabelIdentifier == null){
				continue;
			}
			// PEOPLE is split into per-person rows only when the configuration asks for it or the
			// app check passes. In every other case PEOPLE falls to the else branch and shows the
			// single PEOPLE_TITLES text.
			if(bottomLabelIdentifier.equals(BottomLabelIdentifier.PEOPLE) == true && (CurrentEventConfigurationProvider.isPeopleBottomLabelSeparated() == true || AppConfigurationProvider.isGlobitApp())){
				if(bHasModerators){
					int colIndexForModerators = cursor.getColumnIndex(EntityColumns.MODERATOR);
					String moderators = cursor.getString(colIndexForModerators);
					if(TextUtils.isEmpty(moderators) == false){
						// Moderators are separated by commas, and each item is resolved by
						// getModeratorsInSessionListView using the text after its first ';'. For
						// example, "x;U1,y;U2" gives two PERSON lookups, one for U1 and one for
						// U2, and each one found adds one row.
						String[] moderatorsArray = moderators.split(",");
						for (final String moderator : moderatorsArray) {
							View moderatorView = getModeratorsInSessionListView(context, cursor, moderator, listQueryProvider, entity, bottomLabelIdentifier, bottomLabel);
							if(moderatorView != null){
								rowBottomLayout.addView(moderatorView);
								items++;
							}
						}
					}
				} else if(bHasContactModerator){
					int colIndexContactPerson = cursor.getColumnIndex(EntityColumns.CONTACT_PERSON);
					String contactPerson = cursor.getString(colIndexContactPerson);
					// A null contact person reaches String.valueOf in the lookup and becomes the
					// literal text "null", which is then compared against the UUID column.
					View moderatorView = getModeratorsInBoothListView(context, contactPerson, cursor, listQueryProvider, entity, bottomLabelIdentifier, bottomLabel);
					if(moderatorView != null){
						rowBottomLayout.addView(moderatorView);
						items++;
					}
				}
			} else {
				// Every non-separated identifier, including PEOPLE when it is not split, gets one
				// text row, or none when its getter returns null.
				String text = getBottomLabelTextForEntity(context, cursor, entity, bottomLabelIdentifier);
				if (text == null) {
					continue;
				}
				// Whitespace-only text is skipped as well, so a column holding "  " adds no row
				// and does not count toward showing the layout.
				if (text.trim().equalsIgnoreCase("") == true || TextUtils.isEmpty(text.trim()) == true) {
					continue;
				}
				View newRowBottomView = createBottomLabelView(context, text, cursor, listQueryProvider, entity, bottomLabelIdentifier, bottomLabel);
				rowBottomLayout.addView(newRowBottomView);
				items++;
			}
		}
		if(items > 0){
			rowBottomLayout.setVisibility(View.VISIBLE);
		}
	}
	
	///////////////// BOTTOM LABEL FOR ENTITY DIFFERENCIATOR ///////////////
	public static String getBottomLabelTextForEntity(final Context context, final Cursor cursor, final DatabaseEntityHelper.DatabaseEntityAliases entity, final BottomLabelIdentifier bottomLabelIdentifier) {
		// Returns null for a null entity or identifier. All ten identifiers have a branch, so a
		// null result otherwise comes only from the getter, for example when a column is missing
		// or the entity does not qualify.
		if (entity == null) {
			return null;
		}
		if (bottomLabelIdentifier == null) {
			return null;
		}
		String bottomLabel = null;
		if (bottomLabelIdentifier.equals(BottomLabelIdentifier.TIME) == true) {
			bottomLabel = getTimeBottomLabelForEntity(context, cursor, entity);
		} else if (bottomLabelIdentifier.equals(BottomLabelIdentifier.PEOPLE) == true) {
			bottomLabel = getPeopleBottomLabel(cursor);
		} else if (bottomLabelIdentifier.equals(BottomLabelIdentifier.LOCATION)) {
			bottomLabel = getLocationBottomLabel(cursor);
		} else if (bottomLabelIdentifier.equals(BottomLabelIdentifier.EXHIBITOR)) {
			bottomLabel = getExhibitorBottomLabelForEntity(cursor, entity);
		} else if (bottomLabelIdentifier.equals(BottomLabelIdentifier.COMPANY)) {
			// The name comparison ignores case. Only SCAN rows read the company_1 column, and
			// every other entity reads the regular company column.
			if(entity.name().equalsIgnoreCase(DatabaseEntityHelper.DatabaseEntityAliases.SCAN.name())){
				bottomLabel = getCompanyBottom_1_Label(cursor);
			} else {
				bottomLabel = getCompanyBottomLabel(cursor);
			}
		} else if (bottomLabelIdentifier.equals(BottomLabelIdentifier.POSITION)) {
			bottomLabel = getPositionBottomLabel(cursor);
		} else if (bottomLabelIdentifier.equals(BottomLabelIdentifier.COUNTRY)) {
			bottomLabel = getCountryBottomLabel(cursor);
		} else if (bottomLabelIdentifier.equals(BottomLabelIdentifier.DESCRIPTION)) {
			bottomLabel = getDescriptionBottomLabel(context, cursor);
		} else if (bottomLabelIdentifier.equals(BottomLabelIdentifier.ROW_BOTTOM)) {
			bottomLabel = getRowBottomBottomLabel(cursor);
		} else if (bottomLabelIdentifier.equals(BottomLabelIdentifier.FILE_INFORMATION)) {
			bottomLabel = getFileInformationLabel(cursor);
		}
		return bottomLabel;
	}
	
	/**
	 * A null entity gives an empty list rather than null. A non-null entity returns whatever the
	 * event configuration holds for it, which may be null.
	 */
	public static ArrayList<BottomLabel> getBottomLabelsListForEntity(final DatabaseEntityHelper.DatabaseEntityAliases entity){
		if (entity == null) {
			return new ArrayList<BottomLabel>();
		}
		return CurrentEventConfigurationProvider.getCellBottomLabelListForEntity(entity);
	}
	
	public static String getExhibitorBottomLabelForEntity(final Cursor cursor, final DatabaseEntityHelper.DatabaseEntityAliases entity) {
		if (entity == null) {
			return null;
		}
		String bottomLabel = null;
		// Only these eight aliases show an exhibitor. Every other entity returns null, even if its
		// cursor has an EXHIBITOR column.
		switch (entity) {
		case SESSION:
		case PRODUCT_CATEGORY:
		case PEOPLE:
		case RELATED_MODERATORS:
		case PERSON:
		case SPEAKER:
		case PRODUCT:
		case BRAND:
			bottomLabel = getExhibitorBottomLabelForEntity(cursor);
			break;
		default:
			break;
		}
		return bottomLabel;
	}
	//////////////////////////////////////////////////////////////////////
	/**
	 * EXHIBITOR
	 * @return
	 */
	public static String getExhibitorBottomLabelForEntity(final Cursor cursor){
		// A closed cursor, a missing EXHIBITOR column or an empty value all give null, so the
		// caller can treat empty and absent the same way.
		if (cursor == null) {
			return null;
		}
		if (cursor.isClosed() == true) {
			return null;
		}
		int exhibitorColIndex = cursor.getColumnIndex(EntityColumns.EXHIBITOR);
		if (exhibitorColIndex == -1) {
			return null;
		}
		String exhibitor = cursor.getString(exhibitorColIndex);
		if (TextUtils.isEmpty(exhibitor)) {
			return null;
		} else {
			return exhibitor;
		}
	}
	
	/**
	 * TIME
	 * @return
	 */
	public static String getTimeBottomLabelForEntity(Context context, Cursor cursor, final DatabaseEntityHelper.DatabaseEntityAliases entity){
		// Only SESSION has a time label. Every other entity returns null, so TIME never adds a row
		// for it.
		if(entity == null){ return null; }
		String time = null;
		switch (entity) {
		case SESSION:
			time = getTimeBottomLabelForSession(context, cursor);
			break;
		default:
			break;
		}

		return time;
	}
	/**
	 * TIME
	 * @return
	 */
	public static String getTimeBottomLabelForSession(Context context, Cursor cursor){
		// Both epoch columns must exist and be non-empty, or no label is produced. The two values
		// are parsed and formatted separately and joined as start + " - " + end, which gives
		// something like "10:00 - 11:30", with each part formatted by DateTimeUtils.
		if(cursor == null){ return null; }
		if(cursor.isClosed()) { return null;}
		int startTimeColIndex = cursor.getColumnIndex(EntityColumns.SESSION.START_TIME_EPOCH);
		if(startTimeColIndex == -1) {return null;}
		int endTimeColIndex = cursor.getColumnIndex(EntityColumns.SESSION.END_TIME_EPOCH);
		if(endTimeColIndex == -1) {return null;}
		String startTime = cursor.getString(startTimeColIndex);
		if(TextUtils.isEmpty(startTime)){
			return null;
		}
		String endTime = cursor.getString(endTimeColIndex);
		if(TextUtils.isEmpty(endTime)){
			return null;
		}
		Calendar startCalendar = DateTimeUtils.parseDatabaseTimeToCalendar(startTime);
		String startTimeString = DateTimeUtils.getFormattedTime(context, startCalendar, false);
		
		Calendar endCalendar = DateTimeUtils.parseDatabaseTimeToCalendar(endTime);
		String endTimeString = DateTimeUtils.getFormattedTime(context, endCalendar, false);
		
		return startTimeString + " - " + endTimeString;
	}
	/**
	 * PEOPLE 
	 * @return
	 */
	public static String getPeopleBottomLabel(Cursor cursor){
		// Returns the PEOPLE_TITLES text as stored, and turns an empty value into null.
		if(cursor == null){ return null; }
		if(cursor.isClosed()) { return null;}
		int colIndex = cursor.getColumnIndex(EntityColumns.PEOPLE_TITLES);
		if(colIndex == -1) {return null;}
		String peopleTitle = cursor.getString(colIndex);
		if(TextUtils.isEmpty(peopleTitle) == true){
			return null;
		}
		return peopleTitle;
	}
	/**
	 * LOCATION
	 * @return
	 */
	public static String getLocationBottomLabel(Cursor cursor){
		// A title of "*" is treated as having no location. If the LOCATION column holds several
		// entries separated by ';', only the first part of the title is kept and the localized
		// more_locations text is added. For example, "Hall A;Hall B" splits into 2 parts.
		// String.split drops trailing empty parts, so "Hall A;" counts as 1 and keeps the title
		// unchanged.
		if(cursor == null){ return null; }
		if(cursor.isClosed()) { return null;}
		int locationColIndex = cursor.getColumnIndex(EntityColumns.LOCATION_TITLE);
		if(locationColIndex == -1) { return null; }
		String location = cursor.getString(locationColIndex);
		if(location == null) { return null; }
		if(location.equals("*")) {return null;}
		if(TextUtils.isEmpty(location) == true){ return null; }
		boolean moreLocations = false;
		int locationsCol = cursor.getColumnIndex(EntityColumns.LOCATION);
		if(locationsCol != -1){
			String locations = cursor.getString(locationsCol);
			if(locations != null){
				int length = locations.toUpperCase(Locale.getDefault()).split(";").length;
				moreLocations = length > 1;
			}
		}
		if(moreLocations){
		//TODO SOLUCION PROVISIONAL PARA VER QUE BOOTHS TIENEN MAS DE UNA LOCATION
		// 		MOSTRAR LA PRIMERA Y LUEGO LA TRANSLATION STRING MORE_LOCATIONS
			location = location.split(";")[0].concat(" ").concat(LocalizationManager.getString("more_locations"));
		}
		return location;
	}
	
	/**
	 * DESCRIPTION
	 * @return
	 */
	public static String getDescriptionBottomLabel(Context context, Cursor cursor){
		// A null description gives null, but an empty one passes through and is filtered out later
		// as blank. The text is converted to the supported HTML form with its styles removed, and
		// configureBottomLabelTextForIdentifier parses it again for display.
		if(cursor == null){ return null; }
		if(cursor.isClosed()) { return null;}
		int descriptionCol = cursor.getColumnIndex(EntityColumns.DESCRIPTION);
		if(descriptionCol == -1) { return null; }
		String description = cursor.getString(descriptionCol);
		if(description == null){
			return null;
		}
		//REMOVE STYLES 
		description = HtmlUtils.removeStyleFromDescription(HtmlUtils.getStringToSupportedHtmlFormat(context, description));
		return description;
	}
	
	/**
	 * COMPANY
	 * @return
	 */
	public static String getCompanyBottomLabel(Cursor cursor){
		// If EntityColumns.COMPANY is not found, the upper-case name COMPANY is tried before
		// giving up. The stored value is returned as it is, so it can be null or empty.
		if(cursor == null){ return null; }
		if(cursor.isClosed()) { return null;}
		int colIndex = cursor.getColumnIndex(EntityColumns.COMPANY);
		if(colIndex == -1){ colIndex = cursor.getColumnIndex("COMPANY"); }
		if(colIndex == -1) { return null; }
		return cursor.getString(colIndex);
	}
	
	/**
	 * COMPANY 1
	 * @return
	 */
	public static String getCompanyBottom_1_Label(Cursor cursor){
		// Reads the company_1 column used for SCAN rows and returns null when that column is not
		// in the cursor.
		if(cursor == null){ return null; }
		if(cursor.isClosed()) { return null;}
		int colIndex = cursor.getColumnIndex("company_1");
		if(colIndex == -1) {return null;}
		return cursor.getString(colIndex);
	}
	
	/**
	 * POSITION
	 * @return
	 */
	public static String getPositionBottomLabel(Cursor cursor){
		// Uses the same fallback as the company getter, trying the upper-case name POSITION when
		// the first lookup fails.
		if(cursor == null){ return null; }
		if(cursor.isClosed()) { return null;}
		int colIndex = cursor.getColumnIndex(EntityColumns.POSITION);
		if(colIndex == -1){ colIndex = cursor.getColumnIndex("POSITION"); }
		if(colIndex == -1) {return null;}
		return cursor.getString(colIndex);
	}
	
	/**
	 * ROW BOTTOM
	 * @return
	 */
	public static String getRowBottomBottomLabel(Cursor cursor){
		// Returns the ROW_BOTTOM column as stored, or null when the cursor is closed or lacks the
		// column.
		if(cursor == null){ return null; }
		if(cursor.isClosed()) { return null;}
		int colIndex = cursor.getColumnIndex(EntityColumns.ROW_BOTTOM);
		if(colIndex == -1) {return null;}
		return cursor.getString(colIndex);
	}
	
	/**
	 * COUNTRY
	 * @return
	 */
	public static String getCountryBottomLabel(Cursor cursor){
		// Returns the COUNTRY column as stored, or null when the cursor is closed or lacks the
		// column.
		if(cursor == null){ return null; }
		if(cursor.isClosed()) { return null;}
		int colIndex = cursor.getColumnIndex(EntityColumns.COUNTRY);
		if(colIndex == -1){ return null; }
		return cursor.getString(colIndex);
	}
	
	/**
	 * GET BOTTOM LABEL IDENTIFIER FROM STRING
	 * @param bottomlabelString
	 * @return
	 */
	public static BottomLabelIdentifier getBottomLabelIdentifierFromString(final String bottomlabelString){
		// Matches ignoring case, so "time" and "Time" both give TIME. An unknown string gives
		// null, and configureRowBottomViewForEntity skips any label whose identifier is null.
		if(bottomlabelString == null){ return null; }
		if(bottomlabelString.equalsIgnoreCase(BottomLabelIdentifier.TIME.name())){
			return BottomLabelIdentifier.TIME;
		} else if(bottomlabelString.equalsIgnoreCase(BottomLabelIdentifier.PEOPLE.name())){
			return BottomLabelIdentifier.PEOPLE; 
		} else if(bottomlabelString.equalsIgnoreCase(BottomLabelIdentifier.LOCATION.name())){
			return BottomLabelIdentifier.LOCATION; 
		}  else if(bottomlabelString.equalsIgnoreCase(BottomLabelIdentifier.COMPANY.name())){
			return BottomLabelIdentifier.COMPANY; 
		}  else if(bottomlabelString.equalsIgnoreCase(BottomLabelIdentifier.POSITION.name())){
			return BottomLabelIdentifier.POSITION;
		}  else if(bottomlabelString.equalsIgnoreCase(BottomLabelIdentifier.COUNTRY.name())){
			return BottomLabelIdentifier.COUNTRY;
		} else if(bottomlabelString.equalsIgnoreCase(BottomLabelIdentifier.EXHIBITOR.name())){
			return BottomLabelIdentifier.EXHIBITOR;
		}   else if(bottomlabelString.equalsIgnoreCase(BottomLabelIdentifier.DESCRIPTION.name())){
			return BottomLabelIdentifier.DESCRIPTION;
		}  else if(bottomlabelString.equalsIgnoreCase(BottomLabelIdentifier.ROW_BOTTOM.name())){
			return BottomLabelIdentifier.ROW_BOTTOM;
		} else if(bottomlabelString.equalsIgnoreCase(BottomLabelIdentifier.FILE_INFORMATION.name())){
			return BottomLabelIdentifier.FILE_INFORMATION;
		}
		return null;
	}
	/**
	 * GET BOTTOM LABEL FOR IDENTIFIER
	 * @param bottomlabelIdentifier
	 * @return
	 */
	public static BottomLabel getBottomLabelFromString(final BottomLabelIdentifier bottomlabelIdentifier){
		// Pairs each identifier with its icon resource. LOCATION and COUNTRY share the same
		// drawable, and -1 marks the three text-only labels. Every constant is covered, so null
		// comes back only for a null argument.
		if(bottomlabelIdentifier == null){ return null; }
		if(bottomlabelIdentifier.equals(BottomLabelIdentifier.TIME)){
			return new BottomLabel(BottomLabelIdentifier.TIME, R.drawable.list_icon_time);
		} else if(bottomlabelIdentifier.equals(BottomLabelIdentifier.PEOPLE)){
			return new BottomLabel(BottomLabelIdentifier.PEOPLE, R.drawable.list_icon_people); 
		} else if(bottomlabelIdentifier.equals(BottomLabelIdentifier.LOCATION)){
			return new BottomLabel(BottomLabelIdentifier.LOCATION, R.drawable.action_location); 
		}  else if(bottomlabelIdentifier.equals(BottomLabelIdentifier.COMPANY)){
			return new BottomLabel(BottomLabelIdentifier.COMPANY, R.drawable.list_icon_company); 
		}  else if(bottomlabelIdentifier.equals(BottomLabelIdentifier.POSITION)){
			return new BottomLabel(BottomLabelIdentifier.POSITION, R.drawable.list_icon_position);
		}  else if(bottomlabelIdentifier.equals(BottomLabelIdentifier.COUNTRY)){
			return new BottomLabel(BottomLabelIdentifier.COUNTRY, R.drawable.action_location);
		} else if(bottomlabelIdentifier.equals(BottomLabelIdentifier.EXHIBITOR)){
			return new BottomLabel(BottomLabelIdentifier.EXHIBITOR, R.drawable.menu_icons_exhibitors_normal);
		} else if(bottomlabelIdentifier.equals(BottomLabelIdentifier.FILE_INFORMATION)){
			return new BottomLabel(BottomLabelIdentifier.FILE_INFORMATION, -1);
		} else if(bottomlabelIdentifier.equals(BottomLabelIdentifier.DESCRIPTION)){
			return new BottomLabel(BottomLabelIdentifier.DESCRIPTION, -1);
		} else if(bottomlabelIdentifier.equals(BottomLabelIdentifier.ROW_BOTTOM)){
			return new BottomLabel(BottomLabelIdentifier.ROW_BOTTOM, -1);
		} 
		return null;
	}
	
	
	/**
	 * Only the text after the first ';' is used as the PERSON UUID. With no ';', indexOf gives -1,
	 * so the whole string is used, and "Name;U1" looks up U1. sqlEscapeString quotes the value for
	 * the selection. The row is read as "full name, country", or as whichever part is present, and
	 * the cursor is closed before the text is built. When both parts are empty, null is returned
	 * and no row is added.
	 */
	public static View getModeratorsInSessionListView(final Context context, final Cursor mainCursor, final String moderatorString, final ListQueryProvider listQueryProvider, final DatabaseEntityHelper.DatabaseEntityAliases entity, final BottomLabelIdentifier bottomLabelIdentifier, final BottomLabel bottomLabel){
		if(moderatorString == null) {return null;}
		String moderatorPerson = moderatorString.substring(moderatorString.indexOf(";") + 1);
		String moderatorQuery = EntityColumns.UUID + " = " + android.database.DatabaseUtils.sqlEscapeString(moderatorPerson);
		
		String[] projection = new String[]{
				EntityColumns.FULL_NAME,
				EntityColumns.COUNTRY
		};
		DBQuery moderatorsDBQuery = new DBQuery(DatabaseEntityHelper.DatabaseEntityAliases.PERSON, projection, moderatorQuery, null);
		Cursor moderatorsCursor = moderatorsDBQuery.toCursor(context);
		if(moderatorsCursor == null) { return null; }
		if(moderatorsCursor.moveToFirst() == false){
			moderatorsCursor.close();
			return null;
		}
		String fullName = moderatorsCursor.getString(moderatorsCursor.getColumnIndex(EntityColumns.FULL_NAME));
		String country = moderatorsCursor.getString(moderatorsCursor.getColumnIndex(EntityColumns.COUNTRY));
		moderatorsCursor.close();
		StringBuilder sb = new StringBuilder();
		if(TextUtils.isEmpty(fullName) == false){
			sb.append(fullName);
		}
		if(TextUtils.isEmpty(country) == false){
			if(TextUtils.isEmpty(fullName) == false){
				sb.append(", ");
			}
			sb.append(country);
		}
		// The trimmed-empty check means a person whose name and country are both blank produces no
		// view, not an empty row.
		if(sb.toString().trim().equalsIgnoreCase("") == true || TextUtils.isEmpty(sb.toString().trim()) == true){
			return null;
		}
		return createBottomLabelView(context, sb.toString(), mainCursor, listQueryProvider, entity, bottomLabelIdentifier, bottomLabel);
	}
	
	/**
	 * Works like the session variant, but uses the whole contact person value as the UUID with no
	 * ';' parsing. moveToPosition(0) stays on the row that moveToFirst already reached.
	 */
	public static View getModeratorsInBoothListView(final Context context, final String contactPerson, final Cursor mainCursor, final ListQueryProvider listQueryProvider, final DatabaseEntityHelper.DatabaseEntityAliases entity, final BottomLabelIdentifier bottomLabelIdentifier, final BottomLabel bottomLabel){
		String[] projection = new String[]{
				EntityColumns.FULL_NAME,
				EntityColumns.COUNTRY
		};
		String query = EntityColumns.UUID + " = " + android.database.DatabaseUtils.sqlEscapeString(String.valueOf(contactPerson));
		DBQuery contactPersonDBQuery = new DBQuery(DatabaseEntityHelper.DatabaseEntityAliases.PERSON, projection, query, null);
		Cursor contactPersonCursor = contactPersonDBQuery.toCursor(context);
		if(contactPersonCursor == null) { return null; }
		if(contactPersonCursor.moveToFirst() == false){
			contactPersonCursor.close();
			return null;
		}
		contactPersonCursor.moveToPosition(0);
		String fullName = contactPersonCursor.getString(contactPersonCursor.getColumnIndex(EntityColumns.FULL_NAME));
		String country = contactPersonCursor.getString(contactPersonCursor.getColumnIndex(EntityColumns.COUNTRY));
		contactPersonCursor.close();
		StringBuilder sb = new StringBuilder();
		if(TextUtils.isEmpty(fullName) == false){
			sb.append(fullName);
		}
		if(TextUtils.isEmpty(country) == false){
			if(TextUtils.isEmpty(fullName) == false){
				sb.append(", ");
			}
			sb.append(country);
		}
		if(sb.toString().trim().equalsIgnoreCase("") == true || TextUtils.isEmpty(sb.toString().trim()) == true){
			return null;
		}
		return createBottomLabelView(context, sb.toString(), mainCursor, listQueryProvider, entity, bottomLabelIdentifier, bottomLabel);
	}
	
	//////////////////////////// FILE INFORMATION BOTTOM LABEL //////////////////////////////
	
	/**
	 * FILE_INFORMATION
	 * @param cursor
	 * @return
	 */
	public static String getFileInformationLabel(Cursor cursor){
		// Combines up to three optional columns, in the order page count, upper-cased URL
		// extension and formatted file size, separated by ", ". For example, 12 pages, a URL
		// ending in .pdf and a size of 2048 give the localized page text for 12, then "PDF", then
		// FileUtils' format of 2048. A size that is not a number makes Long.parseLong throw
		// NumberFormatException. When none of the three is present, the result is an empty string,
		// not null.
		if(cursor == null){ return null; }
		if(cursor.isClosed()) { return null;}
		String numberOfPages = null, fileFullURL = null, fileSize = null;
		int pdfPageColIndex = cursor.getColumnIndex(EntityColumns.FILE_FILE_SIZE);
		int pdfNumberPagesColIndex = cursor.getColumnIndex(EntityColumns.PDF_PAGE_COUNT);
		int pdfFileFullURLColIndex = cursor.getColumnIndex(EntityColumns.FILE_FULL_URL);
		if( pdfNumberPagesColIndex != -1 ){
			numberOfPages = cursor.getString(pdfNumberPagesColIndex);
		}
		if( pdfFileFullURLColIndex != -1 ) {
			fileFullURL = cursor.getString(pdfFileFullURLColIndex);
		}
		if(pdfPageColIndex != -1){
			fileSize = cursor.getString(pdfPageColIndex);
		}
		String fileSizeFormatted = null;
		if( fileSize != null ){
			long fileSizeLong = Long.parseLong(fileSize);
			fileSizeFormatted = FileUtils.getFileSize(fileSizeLong);
		}
		StringBuilder fileInformationStringBuilder = new StringBuilder();
		if(numberOfPages != null){
			// The localized number_of_pages text is used as a format template, and the page count
			// fills its placeholder.
			final String numberOfPagesText = String.format(LocalizationManager.getString("number_of_pages"), numberOfPages);
			fileInformationStringBuilder.append(numberOfPagesText);
		}
		if( fileFullURL != null ) {
			// A separator is added only after earlier content, so a missing page count never
			// leaves a leading ", ".
			if(fileInformationStringBuilder.toString().length() > 0){ fileInformationStringBuilder.append(", "); }
			String extension = MimeTypeMap.getFileExtensionFromUrl(fileFullURL);
			fileInformationStringBuilder.append(extension.toUpperCase(Locale.getDefault()));
		}
		if( fileSizeFormatted != null ){
			if(fileInformationStringBuilder.toString().length() > 0){ fileInformationStringBuilder.append(", "); }
			fileInformationStringBuilder.append(fileSizeFormatted);
		}
		return fileInformationStringBuilder.toString();
	}
	//////////////////////////////////////////////////////////////////////////////////////////
}
