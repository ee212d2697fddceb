/*
 * Builds the list adapters used to show database entities, plus one spinner adapter for filter
 * titles. The longer adapterForId overload maps an entity alias to a row layout, the columns bound
 * to which views, and a ListQueryProvider holding the projection, join, grouping, sort and section
 * settings. Where rows need more than plain column binding, it picks a subclass or an anonymous
 * adapter whose getView first lets the base class bind, then adjusts text, visibility or colour.
 * Most adapters start without a cursor; callers such as getBoothsDialogueAdapter supply one later
 * with swapCursor, and flags set after adapterForId returns override the ones it set.
 */
package com.sollezo.adapters;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.database.DBQueriesProvider;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.sollezo.database.generated.EntityColumns;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.listview.ListQueryProvider;
import com.sollezo.utils.ColorUtils;
import com.sollezo.utils.Utils;

import org.jetbrains.annotations.NotNull;

/**
 * Holds only static factories and keeps no state, so every call returns a new, separate adapter.
 */
public class AdapterFactory {

    /**
     * Booth location rows show the location title and booth number on one line, and hide the
     * bottom row that the base binding would otherwise fill from the second column.
     */
    public static CustomSimpleCursorAdapter createBoothLocationAdapter(Activity activity, String[] fromColumns, int[] toViews, int layout) {
        return new CustomSimpleCursorAdapter(activity, layout, null, fromColumns, toViews) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                // Both title and bottom views are looked up inside this holder, so the layout
                // passed in must contain location_holder with rowTitle and rowBottom in it.
                View locationLayout = view.findViewById(R.id.location_holder);

                Cursor boothCursor = (Cursor) getItem(position);
                // Without a usable cursor, the row comes back exactly as the base class bound it.
                if (boothCursor != null && !boothCursor.isClosed()) {
                    TextView locationTitle = locationLayout.findViewById(R.id.rowTitle);
                    // Title and bottom are hidden first because rows are recycled; the title is
                    // only made visible again below when there is text for it.
                    locationTitle.setVisibility(View.GONE);
                    locationLayout.findViewById(R.id.rowBottom).setVisibility(View.GONE);

                    // If a column is absent, getColumnIndex gives -1 and the read throws; the
                    // catch logs it and the title stays hidden.
                    try {
                        String description = boothCursor.getString(boothCursor.getColumnIndex(EntityColumns.ROW_TOP));
                        String descriptionSuffix = boothCursor.getString(boothCursor.getColumnIndex(EntityColumns.BOOTH_NUMBER));
                        // Joins the two parts. For example, ROW_TOP "Hall A" and BOOTH_NUMBER "12"
                        // give "Hall A / 12", only "12" gives "12", and only "Hall A" is left as
                        // it is.
                        if (!TextUtils.isEmpty(description) && !TextUtils.isEmpty(descriptionSuffix)) {
                            description = description.concat(" / ").concat(descriptionSuffix);
                        } else if (!TextUtils.isEmpty(description) && TextUtils.isEmpty(descriptionSuffix)) {
                                /*no change*/
                        } else if (TextUtils.isEmpty(description) && !TextUtils.isEmpty(descriptionSuffix)) {
                            description = descriptionSuffix;
                        } else {
                            // With both parts empty, the description becomes null, so the
                            // visibility check below keeps the title hidden.
                            description = null;
                        }
                        if (!TextUtils.isEmpty(description)) {
                            locationTitle.setText(description);
                            locationTitle.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    // The first row gets no divider above it; the null check lets layouts without
                    // a divider still work.
                    if (position == 0 && view.findViewById(R.id.item_divider) != null) {
                        view.findViewById(R.id.item_divider).setVisibility(View.GONE);
                    }
                }
                return view;
            }
        };
    }


    /**
     * Short form for plain list screens: it uses the non-detail row layout.
     */
    public static CustomSimpleCursorAdapter adapterForId(Activity activity, DatabaseEntityHelper.DatabaseEntityAliases entityAliases) {
        return adapterForId(activity, entityAliases, false);
    }

    /**
     * Enclosure rows are filled entirely here. Given empty column arrays, the base binding sets
     * nothing, and this method writes the file name and format text and tints the download icon.
     */
    public static CustomSimpleCursorAdapter createEnclosureAdapter(Activity activity, String[] fromColumns, int[] toViews, int layout) {
        return new CustomSimpleCursorAdapter(activity, layout, null, fromColumns, toViews) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                Cursor itemCursor = (Cursor) getItem(position);

                // The text shown is whatever Utils.splitAndGetLast derives from the stored URL,
                // and the same is done for the file type below.
                String url = itemCursor.getString(itemCursor.getColumnIndex(EntityColumns.EVENT_NEWS_ENCLOSURES.FILE_URL));
                ((TextView) view.findViewById(R.id.value)).setText(Utils.splitAndGetLast(url));
                ImageView docImage = view.findViewById(R.id.document_icon);
                docImage.setImageResource(R.drawable.action_download);
                // The icon tint follows the current primary colour and is set again on every bind.
                docImage.setColorFilter(ColorUtils.getPrimaryColor());

                String type = itemCursor.getString(itemCursor.getColumnIndex(EntityColumns.EVENT_NEWS_ENCLOSURES.FILE_TYPE));
                ((TextView) view.findViewById(R.id.file_format)).setText(Utils.splitAndGetLast(type));

                // As with booth rows, the first enclosure has its divider hidden.
                if (position == 0) {
                    view.findViewById(R.id.item_divider).setVisibility(View.GONE);
                }
                return view;
            }
        };
    }

    /**
     * Session location rows show only the location title, and only when it has text.
     */
    public static CustomSimpleCursorAdapter createSessionLocationAdapter(Activity activity, String[] fromColumns, int[] toViews, int layout) {
        return new CustomSimpleCursorAdapter(activity, layout, null, fromColumns, toViews) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                View locationLayout = view.findViewById(R.id.location_holder);

                Cursor itemCursor = (Cursor) getItem(position);
                if (itemCursor != null && !itemCursor.isClosed()) {
                    String description = itemCursor.getString(itemCursor.getColumnIndex(EntityColumns.ROW_TOP));
                    // The title is hidden only when ROW_TOP is null or empty; otherwise it keeps
                    // what the base binding wrote.
                    if (TextUtils.isEmpty(description)) {
                        locationLayout.findViewById(R.id.rowTitle).setVisibility(View.GONE);
                    }
                }

                // The bottom row is hidden for every row, even when the cursor check above fails.
                locationLayout.findViewById(R.id.rowBottom).setVisibility(View.GONE);
                return view;
            }
        };
    }

    /**
     * Track rows paint a swatch view with the colour stored for the track.
     */
    public static CustomSimpleCursorAdapter createTrackAdapter(Activity activity, String[] fromColumns, int[] toViews, int layout) {
        return new CustomSimpleCursorAdapter(activity, layout, null, fromColumns, toViews) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                View trackColor = view.findViewById(R.id.trackColor);

                Cursor itemCursor = (Cursor) getItem(position);
                if (itemCursor != null && !itemCursor.isClosed() && trackColor != null) {
                    // The stored integer is passed straight to setBackgroundColor, so it is read
                    // as an ARGB colour value.
                    int colorValue = itemCursor.getInt(itemCursor.getColumnIndex(EntityColumns.TRACK.COLOR));
                    trackColor.setBackgroundColor(colorValue);
                }
                return view;
            }
        };
    }

    /**
     * Spinner rows for filter titles take the secondary background colour and the matching
     * foreground colour for the text.
     */
    public static MEGArrayAdapter getArrayAdapterForFilterTitle(Context context, int resource, String[] items) {
        return new MEGArrayAdapter(context, resource, R.id.spinner_text, items) {
            @NotNull
            @Override
            public View getView(int position, View convertView, @NotNull ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                view.setBackgroundColor(ColorUtils.getSecondaryColor());
                TextView widgetTextView = view.findViewById(R.id.spinner_text);
                widgetTextView.setTextColor(ColorUtils.getSecondaryForegroundColor());
                return view;
            }
        };
    }

    /**
     * The context must be an Activity, because adapterForId takes one and the cast fails
     * otherwise.
     */
    public static CustomSimpleCursorAdapter getBoothsDialogueAdapter(Context context, ListQueryProvider queryProvider, Cursor cursor) {
        CustomSimpleCursorAdapter adapter = adapterForId((Activity) context, DatabaseEntityHelper.DatabaseEntityAliases.BOOTH);
        // These calls run after adapterForId has set its own values, so they replace them. The
        // star, on by default for booths, is switched off here, and the given cursor is installed.
        adapter.setQueryProvider(queryProvider);
        adapter.swapCursor(cursor);
        adapter.setIsLocationListItem(false);
        adapter.setStarInListEnabled(false);
        return adapter;
    }

    /**
     * Unlike the other factories, this one queries at once. It turns the provider's query into a
     * cursor and hands it to the constructor, so the adapter has rows immediately.
     */
    public static CustomSimpleCursorAdapter getLocationDialogueAdapter(Context context, ListQueryProvider listQueryProvider) {
        Cursor locationCursor = DBQueriesProvider.getQueryForListQueryProvider(context, listQueryProvider, null, null).toCursor(context);
        // Only ROW_TOP is mapped to rowTitle; the overridden getView then rewrites that title so
        // it also includes the booth number.
        CustomSimpleCursorAdapter adapter = new CustomSimpleCursorAdapter(context, R.layout.list_item_common, locationCursor, new String[]{EntityColumns.ROW_TOP}, new int[]{R.id.rowTitle}) {

            // Rows can be recycled, so the title is rebuilt and made visible on every bind. The
            // text is ROW_TOP and BOOTH_NUMBER joined by " / " when both exist.
            public final void bindLocationTitle(int position, View view) {
                // The cursor is not checked for null or closed here, unlike in the booth and
                // session location adapters.
                Cursor itemCursor = (Cursor) getItem(position);

                TextView rowTitle = (TextView) view.findViewById(R.id.rowTitle);
                String rowTop = itemCursor.getString(itemCursor.getColumnIndex(EntityColumns.ROW_TOP));
                String boothNumber = itemCursor.getString(itemCursor.getColumnIndex(EntityColumns.BOOTH_NUMBER));
                // A missing part is left out rather than shown as "null".
                rowTitle.setText(TextUtils.isEmpty(rowTop) ? boothNumber : TextUtils.isEmpty(boothNumber) ? rowTop : rowTop + " / " + boothNumber);
                // The title colour is set again on every bind, so it follows the current primary
                // title colour.
                rowTitle.setTextColor(ColorUtils.getPrimaryTitleColor());
                rowTitle.setVisibility(View.VISIBLE);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                bindLocationTitle(position, view);
                return view;
            }
        };
        // This adapter is marked as a location list item, which adapterForId never does, and has
        // its star disabled.
        adapter.setQueryProvider(listQueryProvider);
        adapter.setIsLocationListItem(true);
        adapter.setStarInListEnabled(false);
        return adapter;
    }

    /**
     * Each alias gets its columns, views and query settings from the switch below. Settings common
     * to all aliases are applied after the switch, so a case that builds its own adapter still
     * receives them.
     */
    public static CustomSimpleCursorAdapter adapterForId(Activity activity, DatabaseEntityHelper.DatabaseEntityAliases entityAliases, boolean isListDetail) {
        String[] from = null;
        int[] to = null;
        boolean isDocument = false;
        ListQueryProvider listQueryProvider = new ListQueryProvider();
        CustomSimpleCursorAdapter adapter = null;
        boolean isMoreAdapter = false;
        boolean displayStar = true;
        // Detail screens use a different default row layout; the track, location and enclosure
        // cases replace it with their own.
        int listItemCommon = isListDetail ? R.layout.detail_view_list_item_common_with_adview : R.layout.list_item_common_with_adview;
        listQueryProvider.dbEntity = entityAliases;
        // Both the query entity and the alias start as the requested alias; the location cases
        // below set dbEntity again to the same value.
        listQueryProvider.alias = entityAliases;
        switch (entityAliases) {
            case BOOTH:
                from = new String[]{EntityColumns.ROW_TOP};
                to = new int[]{R.id.rowTitle};
                String boothTableName = DatabaseEntityHelper.getTableName(DatabaseEntityAliases.BOOTH);
                String trackTableName = DatabaseEntityHelper.getTableName(DatabaseEntityAliases.TRACK);
                // Booth rows carry the short title and colour of their track, under the names
                // trackName and trackColor. Because of the left join, booths without a track still
                // appear, with those two columns null.
                listQueryProvider.projection = new String[]{boothTableName + ".*", trackTableName + "." + EntityColumns.TRACK.SHORT_TITLE + " as " + "trackName", trackTableName + "." + EntityColumns.TRACK.COLOR + " as " + "trackColor"};
                listQueryProvider.join = "left join " + trackTableName + " on " + trackTableName + ".uuid = " + boothTableName + ".track_uuid";
                // Grouping on the booth UUID keeps one row per booth even if the join matches more
                // than one track row.
                listQueryProvider.groupBy = boothTableName + "." + EntityColumns.UUID;
                listQueryProvider.sortOrder = DatabaseEntityHelper.getSortOrder(DatabaseEntityAliases.BOOTH);
                break;
            case PERSON:
            case SPEAKER:
                from = new String[]{EntityColumns.ROW_TOP, EntityColumns.POSITION};
                to = new int[]{R.id.rowTitle, R.id.rowBottom};
                // Search text is matched against name, position, title and company, while the row
                // shows ROW_TOP and POSITION.
                listQueryProvider.filterColumns = new String[]{EntityColumns.FULL_NAME, EntityColumns.POSITION, EntityColumns.TITLE, EntityColumns.COMPANY};
                listQueryProvider.sortOrder = DatabaseEntityHelper.getSortOrder(DatabaseEntityAliases.PERSON);
                break;
            case PRODUCT:
                from = new String[]{EntityColumns.TITLE};
                to = new int[]{R.id.rowTitle};
                listQueryProvider.sortOrder = DatabaseEntityHelper.getSortOrder(DatabaseEntityAliases.PRODUCT);
                break;
            case PRODUCT_SPECIAL:
                from = new String[]{EntityColumns.TITLE};
                to = new int[]{R.id.rowTitle};
                listQueryProvider.sortOrder = DatabaseEntityHelper.getSortOrder(DatabaseEntityAliases.PRODUCT_SPECIAL);
                break;
            case PRODUCT_CATEGORY:
                listQueryProvider.sortOrder = DatabaseEntityHelper.getSortOrder(DatabaseEntityAliases.PRODUCT_CATEGORY);
                from = new String[]{EntityColumns.PRODUCT_CATEGORY.ROW_TOP};
                to = new int[]{R.id.rowTitle};
                break;
            case BRAND:
                from = new String[]{EntityColumns.BRAND.TITLE};
                to = new int[]{R.id.rowTitle};
                break;
            case ATTENDEES:
                // These column names are written as literals rather than EntityColumns constants,
                // so they must match the attendee source exactly.
                from = new String[]{"FULL_NAME", "COMPANY"};
                to = new int[]{R.id.rowTitle, R.id.rowBottom};
                break;
            case LISTS:
                from = new String[]{EntityColumns.TITLE};
                to = new int[]{R.id.rowTitle};
                break;
            case EVENT_NEWS:
                from = new String[]{EntityColumns.EVENT_NEWS.TITLE, EntityColumns.EVENT_NEWS.PUB_DATE};
                to = new int[]{R.id.rowTitle, R.id.rowTop};
                listQueryProvider.sectionColumnName = EntityColumns.EVENT_NEWS.PUB_DATE;
                // The newest news comes first, and items with the same date are ordered by title.
                // The publish date also sets the section headers.
                listQueryProvider.sortOrder = EntityColumns.EVENT_NEWS.PUB_DATE + " DESC, " + EntityColumns.EVENT_NEWS.TITLE + " ASC";
                adapter = new EventNewsCustomSimpleCursorAdapter(activity, listItemCommon, null, from, to);
                // Row images are bound from IMAGE_URL only when the event configuration enables
                // news list icons; a null column turns them off.
                if (CurrentEventConfigurationProvider.isNewsListIconsEnabled()) {
                    ((EventNewsCustomSimpleCursorAdapter) adapter).setImageColumn(EntityColumns.EVENT_NEWS.IMAGE_URL);
                } else {
                    ((EventNewsCustomSimpleCursorAdapter) adapter).setImageColumn(null);
                }
                adapter.setDisplaySection(true, listQueryProvider.sectionColumnName);
                break;
            case SESSION:
                from = new String[]{EntityColumns.SESSION.ROW_TOP};
                to = new int[]{R.id.rowTitle};
                String sessionTableName = DatabaseEntityHelper.getTableName(DatabaseEntityAliases.SESSION);
                String trackTable = DatabaseEntityHelper.getTableName(DatabaseEntityAliases.TRACK);
                // Sessions get the same trackName and trackColor aliases as booths, through a left
                // join on the session's track UUID, grouped to one row per session.
                listQueryProvider.projection = new String[]{sessionTableName + ".*", trackTable + "." + EntityColumns.TRACK.SHORT_TITLE + " as " + "trackName", trackTable + "." + EntityColumns.TRACK.COLOR + " as " + "trackColor"};
                listQueryProvider.join = "left join " + trackTable + " on " + trackTable + "." + EntityColumns.UUID + " = " + sessionTableName + "." + EntityColumns.TRACK_UUID;
                listQueryProvider.groupBy = sessionTableName + "." + EntityColumns.UUID;
                listQueryProvider.sortOrder = DatabaseEntityHelper.getSortOrder(DatabaseEntityAliases.SESSION);
                // Sections follow the start time epoch, and the star is shown only if the event
                // configuration allows it in lists.
                listQueryProvider.sectionColumnName = EntityColumns.SESSION.START_TIME_EPOCH;
                displayStar = CurrentEventConfigurationProvider.isShowStarInListEnabled();
                adapter = new SessionCustomSimpleCursorAdapter(activity, listItemCommon, null, from, to);
                adapter.setDisplaySection(true, listQueryProvider.sectionColumnName);
                break;
            case TRACK:
                from = new String[]{EntityColumns.TRACK.TITLE};
                to = new int[]{R.id.rowTitle};
                listItemCommon = R.layout.list_item_tracks;
                listQueryProvider.sortOrder = DatabaseEntityHelper.getSortOrder(DatabaseEntityAliases.TRACK);
                // Only the track table's own columns are selected. The row layout is swapped for
                // the track layout that holds the colour swatch.
                listQueryProvider.projection = new String[]{DatabaseEntityHelper.getTableName(listQueryProvider.dbEntity) + ".*"};
                adapter = createTrackAdapter(activity, from, to, listItemCommon);
                break;
            case MAP:
                from = new String[]{EntityColumns.ROW_TOP};
                to = new int[]{R.id.rowTitle};
                // Only rows flagged to display as a map are listed.
                listQueryProvider.query = EntityColumns.DISPLAY_AS_MAP + "=1";
                break;
            case RELATED_MODERATORS:
                //we need person information for the given moderator category
                //from table : moderator give me all person ids and their categories
                from = new String[]{EntityColumns.ROW_TOP, EntityColumns.POSITION};
                to = new int[]{R.id.rowTitle, R.id.rowBottom};
                String moderatorTableName = DatabaseEntityHelper.getTableName(DatabaseEntityAliases.MODERATOR);
                String personTableName = DatabaseEntityHelper.getTableName(DatabaseEntityAliases.PERSON);
                // A plain join, so only persons that have a moderator row are listed, one row for
                // each moderator entry.
                listQueryProvider.join = " join " + moderatorTableName + " on " + personTableName + "." + EntityColumns.UUID + "=" + moderatorTableName + "." + EntityColumns.PERSON;
                // The full name is aliased to ROW_TOP so the shared from column fits, and the
                // moderator category is carried along for sectioning.
                listQueryProvider.projection = new String[]{personTableName + "." + EntityColumns.POSITION, personTableName + "." + EntityColumns._ID, personTableName + "." + EntityColumns.UUID, personTableName + "." + EntityColumns.MEG_TABLE_IMAGE_FULL_URL, personTableName + "." + EntityColumns.FULL_NAME + " as " + EntityColumns.ROW_TOP, moderatorTableName + "." + EntityColumns.CATEGORY};
                // section column name set to category
                listQueryProvider.sectionColumnName = EntityColumns.CATEGORY;
                // Moderators in the 'organizer' category are left out.
                listQueryProvider.query = EntityColumns.CATEGORY + " is not 'organizer'";
                adapter = new CustomSimpleCursorAdapter(activity, listItemCommon, null, from, to) {
                    @Override
                    public String convertSectionValue(String sectionValue) {
                        // Section headers use the localized string for the raw category value
                        // before the base conversion is applied.
                        return super.convertSectionValue(LocalizationManager.getString(sectionValue));
                    }
                };
                break;
            case MORE_TAB:
                from = new String[]{EntityColumns.TITLE};
                to = new int[]{R.id.rowTitle};
                // Marks the adapter as the one for the more tab; the flag is applied after the
                // switch.
                isMoreAdapter = true;
                break;
            case DOCUMENT:
                from = new String[]{EntityColumns.DOCUMENT.ROW_TOP};
                to = new int[]{R.id.rowTitle};
                listQueryProvider.sortOrder = DatabaseEntityHelper.getSortOrder(DatabaseEntityAliases.DOCUMENT);
                // The document flag is applied to the generic adapter created after the switch.
                isDocument = true;
                break;
            case SESSION_LOCATION:
                // ROW_TOP and UUID are read as static constants through a typed null expression,
                // which Java resolves without dereferencing anything.
                from = new String[]{((EntityColumns.LOCATION) null).ROW_TOP};
                to = new int[]{R.id.rowTitle};
                listItemCommon = R.layout.detail_view_location_section;
                String locationTable = DatabaseEntityHelper.getTableName(DatabaseEntityAliases.LOCATION);
                String sessionTable = DatabaseEntityHelper.getTableName(DatabaseEntityAliases.SESSION);
                // Locations are joined to sessions on the session's location column, giving one
                // row per matching session.
                listQueryProvider.join = " join " + sessionTable + " on " + sessionTable + "." + EntityColumns.SESSION.LOCATION + "=" + locationTable + "." + ((EntityColumns.LOCATION) null).UUID;
                listQueryProvider.dbEntity = entityAliases;
                adapter = createSessionLocationAdapter(activity, from, to, listItemCommon);
                break;
            case BOOTH_LOCATION:
                // Both the location title and the booth number are bound, but the booth location
                // adapter hides the bottom row and shows them combined in the title.
                from = new String[]{((EntityColumns.LOCATION) null).ROW_TOP, EntityColumns.BOOTH_LOCATION.BOOTH_NUMBER};
                to = new int[]{R.id.rowTitle, R.id.rowBottom};
                listItemCommon = R.layout.detail_view_location_section;
                String locationTableName = DatabaseEntityHelper.getTableName(DatabaseEntityAliases.LOCATION);
                String boothLocationTableName = DatabaseEntityHelper.getTableName(DatabaseEntityAliases.BOOTH_LOCATION);
                listQueryProvider.dbEntity = entityAliases;
                listQueryProvider.join = " join " + locationTableName + " on " + boothLocationTableName + "." + EntityColumns.BOOTH_LOCATION.LOCATION + "=" + locationTableName + "." + ((EntityColumns.LOCATION) null).UUID;
                adapter = createBoothLocationAdapter(activity, from, to, listItemCommon);
                break;
            case EVENT_NEWS_ENCLOSURES:
                listItemCommon = R.layout.detail_view_document_section;
                // Empty mappings leave all row binding to the enclosure adapter; setEntity is
                // called only for this case.
                from = new String[]{};
                to = new int[]{};
                adapter = createEnclosureAdapter(activity, from, to, listItemCommon);
                adapter.setEntity(entityAliases);
                break;
        }
        // Cases that did not build an adapter get the generic one, with the layout and mappings
        // chosen above.
        if (adapter == null) {
            adapter = new CustomSimpleCursorAdapter(activity, listItemCommon, null, from, to);
        }
        // These settings run for every alias and replace earlier values. The location item flag
        // always ends up false here, and callers that need otherwise must set it again afterwards.
        adapter.setIsDocument(isDocument);
        adapter.setStarInListEnabled(displayStar);
        adapter.setIsLocationListItem(false);
        adapter.setQueryProvider(listQueryProvider);
        adapter.setIsMoreAdapter(isMoreAdapter);
        return adapter;
    }
}
