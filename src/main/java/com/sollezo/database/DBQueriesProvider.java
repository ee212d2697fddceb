package com.sollezo.database;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.sollezo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.sollezo.database.generated.EntityColumns;
import com.sollezo.favorites.FavoritesManager;
import com.sollezo.listview.ListQueryProvider;
import com.sollezo.utils.DateTimeUtils;
import com.sollezo.utils.Utils;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Builds the sql queries (mostly as {@link DBQuery} instances) that are needed to fetch data from the database.
 */
public class DBQueriesProvider {

    /**
     * Query for ModeratorContactDetails
     *
     * @param sessionUuid the unique uuid of the session whose organizers should be loaded
     * @param condition   a condition to add to the query, it can be any valid raw sql
     * @return an instance of DBQuery class
     */
    public static DBQuery getModeratorContactDetailsQuery(String sessionUuid, String condition) {

        DatabaseEntityAliases entityTypeAlias = DatabaseEntityAliases.PERSON;
        String moderatorString = DatabaseEntityHelper.getTableName(DatabaseEntityAliases.MODERATOR);
        String personString = DatabaseEntityHelper.getTableName(entityTypeAlias);
        String contactDetailString = DatabaseEntityHelper.getTableName(DatabaseEntityAliases.CONTACT_DETAIL);
        String orderBy = "raw";

        // Reading a member through a null cast works only for static members: Java resolves them
        // by type and never touches the reference, while an instance member would throw a
        // NullPointerException. The query returns only moderators of category "organizer", and
        // contact detail rows are matched through their own uuid being equal to the person's uuid.
        // condition is appended after "and" without parentheses, so it must be a non-empty
        // expression, and an "or" in it binds looser than the conditions before it.
        String query = " select " + contactDetailString + ".*," + personString + "." + ((EntityColumns.PERSON) null).FULL_NAME + "  from " + moderatorString + " join " + personString + " on "
                + moderatorString + "." + ((EntityColumns.MODERATOR) null).PERSON + "=" + personString + "." + ((EntityColumns.PERSON) null).UUID + " join " + contactDetailString + " on "
                + contactDetailString + "." + EntityColumns.UUID + "=" + personString + "." + ((EntityColumns.PERSON) null).UUID + " where "
                + ((EntityColumns.MODERATOR) null).SESSIONUUID + " ='" + escapeQuotes(sessionUuid) + "' and " + ((EntityColumns.MODERATOR) null).CATEGORY + " ='" +
                "organizer" + "' and " + condition;
        // Person access is added after the caller's condition.
        query = query.concat(" and " + personString + "." + ((EntityColumns.PERSON) null).ACCESS + " = 1");

        DBQuery dbQuery = new DBQuery();
        dbQuery.alias = entityTypeAlias;
        dbQuery.wherePart = query;
        dbQuery.orderByPart = orderBy;

        return dbQuery;
    }

    /**
     * Query for PersonContactDetails
     *
     * @param uuid      the unique uuid of the person to load data about
     * @param condition a condition to add to the query, it can be any valid raw sql
     * @return an instance of DBQuery class
     */
    public static DBQuery getPersonContactDetailsQuery(String uuid, String condition) {

        DatabaseEntityAliases entityTypeAlias = DatabaseEntityAliases.PERSON;
        String personString = DatabaseEntityHelper.getTableName(entityTypeAlias);
        String contactDetailString = DatabaseEntityHelper.getTableName(DatabaseEntityAliases.CONTACT_DETAIL);
        String orderBy = "raw";

        // Contact detail rows share the uuid of the person they belong to.
        String query = " select " + contactDetailString + ".*," + personString + "." + ((EntityColumns.PERSON) null).FULL_NAME + "  from " + personString + " join " + contactDetailString + " on "
                + contactDetailString + "." + EntityColumns.UUID + "=" + personString + "." + ((EntityColumns.PERSON) null).UUID + " where "
                + personString + "." + ((EntityColumns.PERSON) null).UUID + " ='" + escapeQuotes(uuid) + "' and " + condition;
        query = query.concat(" and " + personString + "." + ((EntityColumns.PERSON) null).ACCESS + " = 1");

        DBQuery dbQuery = new DBQuery();
        dbQuery.alias = entityTypeAlias;
        dbQuery.wherePart = query;
        dbQuery.orderByPart = orderBy;

        return dbQuery;
    }


	/**
     * Query for ProductContactDetails
	 *
	 * @param uuid      the unique uuid of the product to load data about
	 * @param condition a condition to add to the query, it can be any valid raw sql
	 * @return an instance of DBQuery class
	 */
	public static DBQuery getProductContactDetailsQuery(String uuid, String condition) {

		DatabaseEntityAliases entityTypeAlias = DatabaseEntityAliases.PRODUCT;
		String productString = DatabaseEntityHelper.getTableName(entityTypeAlias);
		String contactDetailString = DatabaseEntityHelper.getTableName(DatabaseEntityAliases.CONTACT_DETAIL);

		// The product's contact details are the ones whose uuid equals the product's booth column.
		String query = " select " + contactDetailString + ".*," + productString + "." + EntityColumns.PRODUCT.TITLE + "  from " + productString + " join " + contactDetailString + " on "
				+ contactDetailString + "." + EntityColumns.UUID + "=" + productString + "." + EntityColumns.PRODUCT.BOOTH + " where "
				+ productString + "." + ((EntityColumns.PERSON) null).UUID + " ='" + escapeQuotes(uuid) + "' and " + condition;
		query = query.concat(" and " + productString + "." + ((EntityColumns.PERSON) null).ACCESS + " = 1");

		DBQuery dbQuery = new DBQuery();
		dbQuery.alias = entityTypeAlias;
		dbQuery.wherePart = query;
		dbQuery.orderByPart = "raw";

		return dbQuery;
	}


    /**
     * Query for AttendeeContactDetails
     *
     * @param uuid      the unique uuid of the attendee to load data about
     * @param condition a condition to add to the query, it can be any valid raw sql
     * @return an instance of ListQueryProvider class
     */
    public static ListQueryProvider getAttendeeContactDetailsQuery(String uuid, String condition) {

        // The table name becomes part of the format string, so it must not contain '%'; the uuid
        // goes in through %s after quote escaping. " AND " is always added, so condition must be
        // non-empty.
        String query = String.format("SELECT * FROM " + DatabaseEntityAliases.ATTENDEES.name() + " WHERE UUID = '%s'", escapeQuotes(uuid));
        ListQueryProvider listQueryProvider = new ListQueryProvider();
        listQueryProvider.query = query.concat(" AND ").concat(condition);

        return listQueryProvider;
    }

    /**
     * Query for the contact details of a scan, only returned if at least one contact column is filled
     *
     * @param uuid the unique uuid of the scan to load data about
     * @return an instance of ListQueryProvider class
     */
    public static ListQueryProvider getScanContactDetailsProvider(String uuid) {

        String query = String.format("SELECT * FROM " + DatabaseEntityAliases.SCAN.name() + " WHERE UUID = '%s'", escapeQuotes(uuid));
        // A scan row is returned only when at least one contact column is filled; length() of a
        // null column is null and does not count.
        String contactPart = "(length(phone) >0 or length(email) >0 or length(website) >0 or length(fax) >0"
                + " or length(street) >0 or length(country) or length(company_1) >0 or length(company_2) >0"
                + " or length(company_3) >0 or length(zip) >0 or length(city) >0)";
        ListQueryProvider listQueryProvider = new ListQueryProvider();
        listQueryProvider.query = query.concat(" AND ").concat(contactPart);

        return listQueryProvider;
    }

    /**
     * Gets a query for the booths placed on one annotation
     *
     * @param annotationId the unique uuid of the annotation on which the result is filtered
     * @return an instance of DBQuery class
     */
    public static DBQuery getBoothAnnotationQuery(String annotationId) {

        DatabaseEntityAliases entityTypeAlias = DatabaseEntityAliases.BOOTH;
        String orderBy = "raw";

        String annotationString = DatabaseEntityHelper.getTableName(DatabaseEntityAliases.ANNOTATION);
        String boothLocationString = DatabaseEntityHelper.getTableName(DatabaseEntityAliases.BOOTH_LOCATION);
        String boothString = DatabaseEntityHelper.getTableName(entityTypeAlias);
        String locationString = DatabaseEntityHelper.getTableName(DatabaseEntityAliases.LOCATION);

        // Grouping by booth uuid returns one row per booth, even when several booth locations of
        // that booth point at the annotation.
        String query  =      "select "+ EntityColumns.ANNOTATION+"."+EntityColumns.LABEL+", "
                + EntityColumns.LOCATION+"."+EntityColumns.ROW_TOP+", "
                + EntityColumns.BOOTH+"."+EntityColumns.UUID+", "
                + EntityColumns.BOOTH+"."+EntityColumns.ROW_TOP+", "
                + EntityColumns.BOOTH+"."+EntityColumns.MEG_TABLE_IMAGE_FULL_URL+" "
                + "from "+boothString+" "
                + "join "+annotationString+" on "+annotationString+"."+((EntityColumns.ANNOTATION) null).UUID+"="+boothLocationString+"."+EntityColumns.BOOTH_LOCATION.ANNOTATION+" "
                + "join "+locationString+" on "+locationString+"."+((EntityColumns.LOCATION) null).UUID+"="+annotationString+"."+((EntityColumns.ANNOTATION) null).LOCATION+" "
                + "join "+boothLocationString+" on "+boothLocationString+"."+EntityColumns.BOOTH_LOCATION.BOOTH+"="+boothString+"."+((EntityColumns.BOOTH) null).UUID+" "
                + "where "+boothLocationString+"."+EntityColumns.BOOTH_LOCATION.ANNOTATION+"= '"+escapeQuotes(annotationId)+"' "
                + "group by "+boothString+"."+((EntityColumns.BOOTH) null).UUID;

        DBQuery dbQuery = new DBQuery();
        dbQuery.alias = entityTypeAlias;
        dbQuery.wherePart = query;
        dbQuery.orderByPart = orderBy;

        return dbQuery;
    }

    /**
     * Gets a query for the annotations of one booth.
     *
     * @param boothId the unique uuid of the booth on which the result is filtered
     * @return an instance of DBQuery class
     */
    public static DBQuery getBoothAnnotationQueryFromBoothUuid(String boothId) {

        DatabaseEntityAliases entityTypeAlias = DatabaseEntityAliases.BOOTH;
        String orderBy = "raw";

        String boothLocationString = DatabaseEntityHelper.getTableName(DatabaseEntityAliases.BOOTH_LOCATION);
        String boothString = DatabaseEntityHelper.getTableName(entityTypeAlias);

        // The result has one row per booth location of the booth, each with its annotation.
        String query  =      "select "+boothString+"."+EntityColumns._ID+", "
                + boothLocationString+"."+EntityColumns.ANNOTATION+" "
                + "from "+boothString+" "
                + "join "+boothLocationString+" on "+boothLocationString+"."+EntityColumns.BOOTH_LOCATION.BOOTH+"="+boothString+"."+((EntityColumns.BOOTH) null).UUID+" "
                + "where "+boothString+"."+EntityColumns.BOOTH_LOCATION.UUID+"= '"+escapeQuotes(boothId)+"'";

        DBQuery dbQuery = new DBQuery();
        dbQuery.alias = entityTypeAlias;
        dbQuery.wherePart = query;
        dbQuery.orderByPart = orderBy;

        return dbQuery;
    }

    /**
     * Gets a query for the distinct locations of the booths that match the given condition, ordered by the location's row top.
     *
     * @param context used to check the access column
     * @param boothUuids the condition the booths must fulfill
     * @return an instance of DBQuery class
     */
    public static DBQuery getBoothLocationFilterQuery(Context context, String boothUuids) {

        DatabaseEntityAliases boothEntityTypeAlias = DatabaseEntityAliases.BOOTH;
        DatabaseEntityAliases locationEntityTypeAlias = DatabaseEntityAliases.LOCATION;

        // Access is applied for booths first and then for locations, giving "((cond) and
        // BOOTH.access = 1) and LOCATION.access = 1". getAccessQuery qualifies with name() while
        // the from clause below uses toString(), so the two must give the same text.
        String wherePart = getAccessQuery(context, locationEntityTypeAlias,
                getAccessQuery(context, boothEntityTypeAlias, boothUuids));


        String booth       = boothEntityTypeAlias.toString();
        String location     = locationEntityTypeAlias.toString();
        String orderBy = "raw";

        //build the where clause of the query
        String query  =      "select distinct "+location+"."+EntityColumns.ROW_TOP+", "
                + location+"."+EntityColumns.UUID+", "
                + booth+"."+ EntityColumns._ID+" "
                + "from "+booth+" "
                + "join "+location+" "
                + "on "+booth+"."+EntityColumns.LOCATION+" like '%' || "+location+"."+EntityColumns.UUID+"|| '%' "
                + "where "+wherePart+" "
                + "order by "+location+"."+EntityColumns.ROW_TOP;

        DBQuery dbQuery = new DBQuery();
        dbQuery.alias = boothEntityTypeAlias;
        dbQuery.wherePart = query;
        dbQuery.orderByPart = orderBy;

        return dbQuery;
    }

    /**
     * Gets a query for the booth locations, ordered by booth number.
     *
     * @param context used to check the access column
     * @param value the value that the specific column must have
     * @param specificColumn the column to filter on; used as the whole condition if the value is empty
     * @param columnsToSelect the columns to select (all columns if null)
     * @return an instance of DBQuery class
     */
    public static DBQuery getBoothLocationQuery(Context context, String value, String specificColumn, String[] columnsToSelect) {

        DatabaseEntityAliases entityTypeAlias = DatabaseEntityAliases.BOOTH_LOCATION;

        String wherePart;
        if (!TextUtils.isEmpty(specificColumn) && !TextUtils.isEmpty(value)) {
            // With both column and value the condition is column='value'. Otherwise specificColumn
            // itself, possibly null or a complete expression, is used as the condition.
            wherePart = specificColumn + "='" + escapeQuotes(value) + "'";
        } else {
            wherePart = specificColumn;
        }
        wherePart = getAccessQuery(context, entityTypeAlias, wherePart);

        // Booth locations are ordered by booth number, not by the entity's default order.
        String orderBy = EntityColumns.BOOTH_NUMBER + " ASC";

        DBQuery dbQuery = new DBQuery();
        dbQuery.alias = entityTypeAlias;
        dbQuery.selectPart = columnsToSelect;
        dbQuery.wherePart = wherePart;
        dbQuery.orderByPart = orderBy;

        return dbQuery;
    }


	/**
	 * Gets a query that targets the booth table.
	 *
	 * @param context used to check the access column
	 * @param value          the value that the specific column must have
	 * @param specificColumn the column to filter on; used as the whole condition if the value is empty
	 * @return an instance of DBQuery class
	 */
	public static DBQuery getBoothQuery(Context context, String value, String specificColumn) {

		DatabaseEntityAliases entityTypeAlias = DatabaseEntityAliases.BOOTH;

		String wherePart;

		//build the where clause of the query
		if (!TextUtils.isEmpty(specificColumn) && !TextUtils.isEmpty(value)) {
			wherePart = specificColumn + "='" + escapeQuotes(value) + "'";
		} else {
			wherePart = specificColumn;
		}

		wherePart = getAccessQuery(context, entityTypeAlias, wherePart);

		String orderBy = DatabaseEntityHelper.getSortOrder(entityTypeAlias);

		DBQuery dbQuery = new DBQuery();
		dbQuery.alias = entityTypeAlias;
		dbQuery.wherePart = wherePart;
		dbQuery.orderByPart = orderBy;

		return dbQuery;
	}

	/**
	 * Gets a query for the booths whose brands column contains the given brand
	 *
	 * @param context used to check the access column
	 * @param brand   the brand to look for
	 * @return an instance of DBQuery class
	 */
	public static DBQuery getBoothsForBrandQuery(Context context, String brand) {

		DatabaseEntityAliases entityTypeAlias = DatabaseEntityAliases.BOOTH;
		String specificColumn = EntityColumns.BRANDS;
		// The brand is matched as a substring, so "AB" also matches "XABY".
		String value = specificColumn + " like '%" + escapeQuotes(brand) + "%'";

		String wherePart = getAccessQuery(context, entityTypeAlias, value);

		String orderBy = DatabaseEntityHelper.getSortOrder(entityTypeAlias);

		DBQuery dbQuery = new DBQuery();
		dbQuery.alias = entityTypeAlias;
		dbQuery.wherePart = wherePart;
		dbQuery.orderByPart = orderBy;

		return dbQuery;
	}




    /*
    *  BOOTHS MANIPULATION
    */
	/**
	 * Gets a query for the normalized centroids of the annotations of all favorite booths, one row per annotation.
	 *
	 * @param context             used to get the favorites
	 * @param annotationCondition an additional condition on the annotation table used in the join
	 * @return an instance of DBQuery class
	 */
	public static DBQuery getFavoriteBoothsInMapQuery(Context context, String annotationCondition) {

		DatabaseEntityAliases entityTypeAlias = DatabaseEntityAliases.BOOTH;

		FavoritesManager favoritesManager = FavoritesManager.getInstance(context);
		String wherePart = favoritesManager.getFavoriteUuidsQueryForEntity(entityTypeAlias);

		String annotationString = DatabaseEntityHelper.getTableName(DatabaseEntityAliases.ANNOTATION);
		String boothLocationString = DatabaseEntityHelper.getTableName(DatabaseEntityAliases.BOOTH_LOCATION);
		String boothString = DatabaseEntityHelper.getTableName(entityTypeAlias);

		String orderBy = "raw";

		// annotationCondition is appended right after "<annotation table>.", so it must start with
		// an annotation column, for example "column = 'x'". Grouping by annotation uuid gives one
		// row per annotation even when several favorite booths share it.
		String query = "select " + ((EntityColumns.ANNOTATION) null).CENTROID_NORMALIZED + " " +
				"from " + annotationString + " " +
				"join " + boothLocationString + " on " + boothLocationString + "." + EntityColumns.BOOTH_LOCATION.ANNOTATION + "=" + annotationString + "." + ((EntityColumns.ANNOTATION) null).UUID + " " + " and " + annotationString + "." + annotationCondition + " " +
				"join " + boothString + " on " + boothString + "." + ((EntityColumns.BOOTH) null).UUID + "=" + boothLocationString + "." + EntityColumns.BOOTH_LOCATION.BOOTH + " " +
				"where " + wherePart + " " +
				"group by " + annotationString + "." + ((EntityColumns.ANNOTATION) null).UUID;

		DBQuery dbQuery = new DBQuery();
		dbQuery.alias = entityTypeAlias;
		dbQuery.wherePart = query;
		dbQuery.orderByPart = orderBy;

		return dbQuery;
	}

	/**
	 * Gets a query that fetches the annotations of all booths that have a logo, one row per annotation.
	 *
	 * @param annotationCondition an additional condition on the annotation table used in the join
	 * @return an instance of DBQuery class
	 */
	public static DBQuery getBoothsWithLogosInMapQuery(String annotationCondition) {

		DatabaseEntityAliases entityTypeAlias = DatabaseEntityAliases.BOOTH;
		// A booth counts as having a logo when its image url is neither null nor empty.
		// annotationCondition follows the same rule as in getFavoriteBoothsInMapQuery.
		String wherePart = EntityColumns.BOOTH + "." + EntityColumns.MEG_TABLE_IMAGE_FULL_URL + " is not null and " + EntityColumns.BOOTH + "." + EntityColumns.MEG_TABLE_IMAGE_FULL_URL + " not LIKE ''";

		String annotationString = DatabaseEntityHelper.getTableName(DatabaseEntityAliases.ANNOTATION);
		String boothLocationString = DatabaseEntityHelper.getTableName(DatabaseEntityAliases.BOOTH_LOCATION);
		String boothString = DatabaseEntityHelper.getTableName(entityTypeAlias);

		// The statement orders by annotation uuid, so the rows of booths sharing one annotation
		// come one after another.
		String orderBy = "raw";

		//@formatter:off
		String query  = "select " + EntityColumns.ANNOTATION + "." + EntityColumns.UUID + ", "
				+ EntityColumns.ANNOTATION + "." + EntityColumns.MAP_LOCATION + ", "
				+ EntityColumns.ANNOTATION + "." + EntityColumns.LABEL + ", "
				+ EntityColumns.ANNOTATION + "." + EntityColumns.CENTROID_NORMALIZED + ", "
				+ EntityColumns.ANNOTATION + "." + EntityColumns.SVG_PATH_NORMALIZED + ", "
				+ EntityColumns.ANNOTATION + "." + EntityColumns.BOUNDING_BOX_NORMALIZED + ", "
				+ EntityColumns.BOOTH + "." + EntityColumns.UUID + ", "
				+ EntityColumns.BOOTH + "." + EntityColumns.MEG_TABLE_IMAGE_FULL_URL + " "

				+ "from " + annotationString + " "

				+ "join " + boothLocationString + " on " + boothLocationString + "." + EntityColumns.BOOTH_LOCATION.ANNOTATION + "=" + annotationString + "." + ((EntityColumns.ANNOTATION) null).UUID + " "
				+ " and " + annotationString + "." + annotationCondition + " "

				+ "join " + boothString + " "
				+ "on " + boothString + "." + ((EntityColumns.BOOTH) null).UUID + "=" + boothLocationString + "." + EntityColumns.BOOTH_LOCATION.BOOTH + " "

				+ "where " + wherePart + " "
				+ "order by " + annotationString + "." + ((EntityColumns.ANNOTATION) null).UUID;
		//@formatter:on

		DBQuery dbQuery = new DBQuery();
		dbQuery.alias = entityTypeAlias;
		dbQuery.wherePart = query;
		dbQuery.orderByPart = orderBy;

		return dbQuery;
	}

	/**
	 * Gets a query for annotations
	 *
	 * @param value          the value that the specific column must have
	 * @param specificColumn the column to filter on; used as the whole condition if the value is empty
	 * @param getAllColumns  whether all columns or only the id and the map location are selected
	 * @return an instance of DBQuery class
	 */
	public static DBQuery getAnnotationQuery(String value, String specificColumn, boolean getAllColumns) {

		DatabaseEntityAliases entityTypeAlias = DatabaseEntityAliases.ANNOTATION;

		String[] projection = null;
		if (!getAllColumns) {
			projection = new String[] { EntityColumns._ID, ((EntityColumns.ANNOTATION) null).MAP_LOCATION };
		}

		String wherePart;
		if (!TextUtils.isEmpty(specificColumn) && !TextUtils.isEmpty(value)) {
			wherePart = specificColumn + "='" + escapeQuotes(value) + "'";
		} else {
			wherePart = specificColumn;
		}

		DBQuery dbQuery = new DBQuery();
		dbQuery.alias = entityTypeAlias;
		dbQuery.selectPart = projection;
		dbQuery.wherePart = wherePart;

		return dbQuery;
	}

	/*
	 *  CATEGORIES - PRODUCTS MANIPULATION
     */

	/**
	 * Gets a query to load the product categories with the given uuid
	 *
	 * @param context used to check the access column
	 * @param boothUuid the uuid the product categories are matched against
	 * @return an instance of DBQuery class
	 */
	public static DBQuery getProductCategoriesQuery(Context context, String boothUuid) {

		DatabaseEntityAliases entityTypeAlias = DatabaseEntityAliases.PRODUCT_CATEGORY;

		String wherePart = EntityColumns.UUID + " = '" + escapeQuotes(boothUuid) + "'";

		wherePart = getAccessQuery(context, entityTypeAlias, wherePart);
		String orderBy = DatabaseEntityHelper.getSortOrder(entityTypeAlias);

		DBQuery dbQuery = new DBQuery();
		dbQuery.alias = entityTypeAlias;
		dbQuery.wherePart = wherePart;
		dbQuery.orderByPart = orderBy;

		return dbQuery;
	}

	/**
	 * Constructs a where clause for the booths of a category
	 *
	 * @param boothUuids      space separated booth uuids
	 * @param onlyRecommended whether only recommended booths should be returned
	 * @return a where clause
	 */
	public static String getCategoryExhibitorsQuery(String boothUuids, boolean onlyRecommended) {
		StringBuilder result = new StringBuilder();
		// A null string throws here. Splitting is on a single space: "a b" gives "... in
		// ('a','b')", an empty string gives "... in ('')", and double spaces add '' entries.
		for (String uuid : boothUuids.split(" ")) {
			result.append("'").append(escapeQuotes(uuid)).append("',");
		}
		if (result.length() > 0) {
			result.deleteCharAt(result.length() - 1);
			DatabaseEntityAliases entityTypeAlias = DatabaseEntityAliases.BOOTH;
			result.insert(0, DatabaseEntityHelper.getTableName(entityTypeAlias) + "." + EntityColumns.UUID + " in (").append(")");
			// The recommended flag is added after the closing parenthesis of the uuid list.
			if (onlyRecommended) {
				result.append(" and ").append(DatabaseEntityHelper.getTableName(entityTypeAlias)).append(".")
						.append(EntityColumns.RECOMMENDED).append(" = 1");
			}
		}
		return result.toString();
	}

	/**
	 * Constructs a where clause that adds the title conditions to the given query
	 *
	 * @param entityType  the entity whose title column is filtered
	 * @param parentQuery an optional query the conditions are added to
	 * @param args        the conditions on the title column, joined with "or"
	 * @return a where clause
	 */
	public static String getOnClickProductCategoryQuery(DatabaseEntityAliases entityType, String parentQuery, String[] args) {
		StringBuilder result = new StringBuilder();
		if (!TextUtils.isEmpty(parentQuery)) {
			result.append(parentQuery);
		}
		if (args != null && args.length > 0) {
			// The parent query is not wrapped in parentheses, so an "or" inside it binds looser
			// than this "and".
			if (result.length() > 0) {
				result.append(" and (");
			} else {
				result.append("(");
			}
			for (String arg : args) {
				// Each arg is a raw sql fragment that starts with its operator, such as " like
				// '%x%'", and is appended without escaping. Two args give "(<entity>.<title> like
				// '%x%' or <entity>.<title> = 'y')".
				result.append(entityType).append(".").append(EntityColumns.TITLE).append(arg).append(" or ");
			}
			result.delete(result.length() - 4, result.length()); //cuts the last or
			result.append(")");
		}
		return result.toString();
	}


    /*
	 *  CONTACT DETAILS MANIPULATION
     */

	/**
	 * Gets a query to load the contact details of an entity
	 *
	 * @param uuid          the unique uuid of the entity
	 * @param entityType    the entity type
	 * @param postCondition an additional raw sql condition
	 * @return an instance of DBQuery class
	 */
	public static DBQuery getContactDetailDBQueryForEntity(String uuid, DatabaseEntityAliases entityType, String postCondition) {

		DBQuery query;

		switch (entityType) {
			case BOOTH:
				query = getBoothContactDetailsQuery(uuid, entityType, postCondition);
				break;
			case SESSION:
				query = getModeratorContactDetailsQuery(uuid, postCondition);
				break;
			case PRODUCT:
				query = getProductContactDetailsQuery(uuid, postCondition);
				break;
			case PERSON:
			case PEOPLE:
			// PERSON, PEOPLE and SPEAKER all read the person table.
			case SPEAKER:
				query = getPersonContactDetailsQuery(uuid, postCondition);
				break;
			case MORE_TAB:
				query = getMoreTabContactDetailsQuery(uuid);
				break;
			case ATTENDEES:
				// Attendees and scans build plain select statements on their own table. No entity,
				// projection or sort order is set on the provider, so the converted DBQuery
				// carries only the query text.
				query = getDBQueryFromListQueryProvider(getAttendeeContactDetailsQuery(uuid, postCondition));
				break;
			case SCAN:
				query = getDBQueryFromListQueryProvider(getScanContactDetailsProvider(uuid));
				break;
			default:
			    // Unhandled entity types get an empty DBQuery with no alias or condition.
			    query = new DBQuery();
				break;
		}

		return query;
	}

	/**
	 * Gets a query for MoreTabContactDetails
	 *
	 * @param uuid the unique uuid of the more tab link to load data about
	 * @return an instance of DBQuery class
	 */
	public static DBQuery getMoreTabContactDetailsQuery(String uuid) {

		DatabaseEntityAliases entityTypeAlias = DatabaseEntityAliases.MORE_TAB;
		String moreTabString = DatabaseEntityHelper.getTableName(entityTypeAlias);
		// A more tab row is returned only when its phone, email or website is non-empty.
		String contactDetailString = " (length(" + EntityColumns.MORE_TAB.PHONE + ") >0 or  length(" + EntityColumns.MORE_TAB.EMAIL + ") >0  or  length(" + EntityColumns.WEBSITE + ") >0)";
		String orderBy = "raw";

		String query = " select " + moreTabString + ".*   from " + moreTabString + " where " + EntityColumns.UUID + " ='" + escapeQuotes(uuid) + "' and " + contactDetailString;
		query = query.concat(" and (" + moreTabString + "." + EntityColumns.MORE_TAB.ACCESS + " = 1)");

		DBQuery dbQuery = new DBQuery();
		dbQuery.alias = entityTypeAlias;
		dbQuery.wherePart = query;
		dbQuery.orderByPart = orderBy;

		return dbQuery;
	}

	/**
	 * Gets a query for the more tab entries
	 *
	 * @param context        used to check the access column
	 * @param specificColumn the column to filter on
	 * @param value          the value that the specific column must have
	 * @param orderBy        the order by part
	 * @param getAllColumns  whether all columns or only the uuid and the link are selected
	 * @param filter         whether the specific column filter is applied
	 * @return an instance of DBQuery class
	 */
	public static DBQuery getMoreTabQuery(Context context, String specificColumn, String value, String orderBy, boolean getAllColumns, boolean filter) {

		DatabaseEntityAliases entityTypeAlias = DatabaseEntityAliases.MORE_TAB;

		String[] projection = null;
		if (!getAllColumns) {
			projection = new String[] { EntityColumns.UUID, EntityColumns.LINK };
		}
		// With filter off, null is passed, which leaves only the access filter, or null when the
		// table has no access column.
		String wherePart = getAccessQuery(context, entityTypeAlias, filter ? specificColumn + " ='" + escapeQuotes(value) + "'" : null);

		DBQuery dbQuery = new DBQuery();
		dbQuery.alias = entityTypeAlias;
		dbQuery.selectPart = projection;
		dbQuery.wherePart = wherePart;
		dbQuery.orderByPart = orderBy;

		return dbQuery;
	}

	/**
	 * Gets a query for the contact details of a booth
	 *
	 * @param uuid      the unique uuid of the booth
	 * @param condition an additional raw sql condition
	 * @return an instance of DBQuery class
	 */
	public static DBQuery getBoothContactDetailsQuery(String uuid, DatabaseEntityAliases entityTypeAlias, String condition) {

		String boothString = DatabaseEntityHelper.getTableName(entityTypeAlias);
		String contactDetailString = DatabaseEntityHelper.getTableName(DatabaseEntityAliases.CONTACT_DETAIL);
		String boothColumn = ((EntityColumns.BOOTH) null).TITLE;
		String orderBy = "raw";

		// Contact detail rows share the uuid of the booth; the table comes from the alias the
		// caller passes.
		String query = " select " + contactDetailString + ".*," + boothString + "." + boothColumn + "  from " + boothString + " join " + contactDetailString + " on "
				+ contactDetailString + "." + EntityColumns.UUID + "=" + boothString + "." + ((EntityColumns.BOOTH) null).UUID + " where "
				+ boothString + "." + ((EntityColumns.PERSON) null).UUID + " ='" + escapeQuotes(uuid) + "' and " + condition;
		query = query.concat(" and (" + boothString + "." + ((EntityColumns.PERSON) null).ACCESS + " = 1)");

		DBQuery dbQuery = new DBQuery();
		dbQuery.alias = entityTypeAlias;
		dbQuery.wherePart = query;
		dbQuery.orderByPart = orderBy;

		return dbQuery;
	}

	/*
	 *  GENERIC DB METHODS
     */

	/**
	 * Builds a {@link DBQuery} from a {@link ListQueryProvider}
	 *
	 * @param queryProvider The ListQueryProvider that acts as a source for creating the query
	 * @return the constructed DBQuery
	 */
	public static DBQuery getDBQueryFromListQueryProvider(ListQueryProvider queryProvider) {

		// Only entity, query, projection and sort order are copied; join, group by and filter
		// columns are not.
		DBQuery dbQuery = new DBQuery();
		dbQuery.alias = queryProvider.dbEntity;
		dbQuery.wherePart = queryProvider.query;
		dbQuery.selectPart = queryProvider.projection;
		dbQuery.orderByPart = queryProvider.sortOrder;

		return dbQuery;
	}

	/**
	 * @return the query for the event entity
	 */
	public static DBQuery getDBEventQuery() {

		DatabaseEntityAliases entity = DatabaseEntityAliases.EVENT;

		DBQuery dbQuery = new DBQuery();
		dbQuery.alias = entity;

		return dbQuery;
	}

	/**
	 * @return the query for the version entity
	 */
	public static DBQuery getVersionQuery() {

		DatabaseEntityAliases entity = DatabaseEntityAliases.VERSION;

		DBQuery dbQuery = new DBQuery();
		dbQuery.alias = entity;

		return dbQuery;
	}

	/**
	 * @return the query needed to get an entity based on the oUuid column of this entity
	 */
	public static DBQuery getFirstRowQueryForEntity(Context context, DatabaseEntityAliases entityType, String ouuidColumnName, String ouuid, boolean getAllColumns) {

		String[] projection = null;
		if (!getAllColumns) {
			// Without all columns, only _ID and UUID are read.
			projection = new String[] { EntityColumns._ID, EntityColumns.UUID };
		}
		String wherePart = ouuidColumnName + " = '" + escapeQuotes(ouuid) + "'";
		wherePart = getAccessQuery(context, entityType, wherePart);

		String orderBy = DatabaseEntityHelper.getSortOrder(entityType);

		DBQuery dbQuery = new DBQuery();
		dbQuery.alias = entityType;
		dbQuery.selectPart = projection;
		dbQuery.wherePart = wherePart;
		dbQuery.orderByPart = orderBy;

		return dbQuery;
	}

	/**
	 * @return the query for the sibling sessions of a recurring session that start at a different time of day, plus the parent session
	 */
	public static DBQuery getSessionRecurringSiblingsDifferentTime(String parentUuid, String originalParent, String originalStartTime) {

		DatabaseEntityAliases entity = DatabaseEntityAliases.SESSION;

		String wherePart = EntityColumns.RECURRING_SESSION + " = '" + escapeQuotes(originalParent) + "'";
		String hourMinutePart = "'%H%M'";
		// START_TIME_EPOCH is divided by 1000 before 'unixepoch', but originalStartTime is passed
		// straight in, so it must already be in seconds. Both sides are formatted as "%H%M" in
		// UTC; for example, 90000 seconds gives "0100".
		wherePart += " AND strftime(" + hourMinutePart + ", " + EntityColumns.START_TIME_EPOCH + "/1000, 'unixepoch')<>strftime(" + hourMinutePart + ", '" + escapeQuotes(originalStartTime) + "', 'unixepoch')";
		// AND binds tighter than OR, so the clause reads "(same recurring parent and different
		// time) or uuid = parentUuid". The OR is what brings in the parent row.
		wherePart += " OR " + EntityColumns.UUID + "='" + escapeQuotes(parentUuid) + "'";

		DBQuery dbQuery = new DBQuery();
		dbQuery.alias = entity;
		dbQuery.wherePart = wherePart;
		dbQuery.orderByPart = DatabaseEntityHelper.getSessionSortByOrder();

		return dbQuery;
	}

	/**
	 * @return the query for the sibling sessions of a recurring session that take place on a different day, plus the parent session
	 */
	public static DBQuery getSessionRecurringSiblingsDifferentDay(String parentUuid, String originalParent, String originalStartTime) {

		DatabaseEntityAliases entity = DatabaseEntityAliases.SESSION;

		String wherePart = EntityColumns.RECURRING_SESSION + " = '" + escapeQuotes(originalParent) + "'";
		// The same unit rule applies as in the time variant: the column is divided by 1000, and
		// originalStartTime must be in seconds. date() compares UTC calendar days, so 86399 and
		// 86400 seconds fall on different days.
		wherePart += " AND date(" + EntityColumns.START_TIME_EPOCH + "/1000, 'unixepoch')<>date('" + escapeQuotes(originalStartTime) + "', 'unixepoch')";
		// As above, the parent row comes in through the lower-precedence OR.
		wherePart += " OR " + EntityColumns.UUID + "='" + escapeQuotes(parentUuid) + "'";

		DBQuery dbQuery = new DBQuery();
		dbQuery.alias = entity;
		dbQuery.wherePart = wherePart;
		dbQuery.orderByPart = DatabaseEntityHelper.getSessionSortByOrder();

		return dbQuery;
	}

    /*
	 *  GENERIC SESSIONS AND SPEAKERS HELPER METHODS TO CREATE WHERE CLAUSES
     */

	/**
	 * Constructs a where clause for the speakers collection fragment
	 *
	 * @param parentQuery a possibly preselected list of speakers to show
	 * @return a where clause with parameter query applied on it
	 */
	public static String getSpeakersCollectionQuery(String parentQuery) {
		// Speakers are the rows with the moderator flag set. parentQuery is wrapped in parentheses
		// so that an "or" in it cannot loosen that flag.
		String baseWhere = EntityColumns.ISMODERATOR + " = 1";
		if (!TextUtils.isEmpty(parentQuery)) {
			baseWhere = baseWhere.concat(" and (").concat(parentQuery).concat(")");
		}
		return baseWhere;
	}


    /*
	 *  DOCUMENT MANIPULATION
     */

	/**
	 * Gets a query for getting the first document based on a document's ouuid
	 *
	 * @param context used to check the access column
	 * @param documentOuuid the unique string identifier of the document that we want to load
	 * @return an instance of DBQuery class
	 */
	public static DBQuery getDocumentFirstRowQuery(Context context, String documentOuuid) {

		DatabaseEntityAliases entityTypeAlias = DatabaseEntityAliases.DOCUMENT;
		String[] projection = new String[] { EntityColumns._ID, EntityColumns.TITLE, EntityColumns.FILE_FULL_URL, EntityColumns.SHARE, EntityColumns.PUBLIC, EntityColumns.PDF_PAGE_COUNT };
		String wherePart = EntityColumns.UUID + " = '" + escapeQuotes(documentOuuid) + "'";

		wherePart = getAccessQuery(context, entityTypeAlias, wherePart);

		DBQuery dbQuery = new DBQuery();
		dbQuery.alias = entityTypeAlias;
		dbQuery.selectPart = projection;
		dbQuery.wherePart = wherePart;

		return dbQuery;
	}


    /*
     * LISTS MANIPULATION
     */

	/**
	 * Gets a query for a specific list
	 *
	 * @param context   used to check the access column
	 * @param listUuid  of a specific list to load data about
	 * @return          an instance of DBQuery class
	 */
	public static DBQuery getListsQuery(Context context, String listUuid){

		DatabaseEntityAliases entityTypeAlias = DatabaseEntityAliases.LISTS;

		String[] projection = new String[] {EntityColumns._ID
				, EntityColumns.LISTS.TITLE
				, EntityColumns.LISTS.ENTITY_TYPE
				, EntityColumns.LISTS.ITEMS
				, EntityColumns.LISTS.HIGHLIGHT_ON_MAPS};
		String wherePart = EntityColumns.LISTS.UUID + "='" + escapeQuotes(listUuid) + "'";

		wherePart = getAccessQuery(context, entityTypeAlias, wherePart);

		DBQuery dbQuery = new DBQuery();
		dbQuery.alias = entityTypeAlias;
		dbQuery.selectPart = projection;
		dbQuery.wherePart = wherePart;

		return dbQuery;
	}

    /*
	 *  SEARCH MANIPULATION
     */

	/**
	 * Gets a query that searches the booths by title or booth number, together with their booth number and track.
	 *
	 * @param context   used to call {@method getAccessQuery}
	 * @param stringInput the search string
	 * @return an instance of DBQuery class
	 */
	public static DBQuery getSearchInMapQuery(Context context, String stringInput) {

		DatabaseEntityAliases boothEntityType = DatabaseEntityAliases.BOOTH;
		String boothString = DatabaseEntityHelper.getTableName(boothEntityType);
		String boothLocationString = DatabaseEntityHelper.getTableName(DatabaseEntityAliases.BOOTH_LOCATION);
		String trackString = DatabaseEntityHelper.getTableName(DatabaseEntityAliases.TRACK);
		String likePart;

		if (!TextUtils.isEmpty(stringInput)) {
			// quotes in the search input are escaped so that they do not end the sql string
			likePart = " like '%" + stringInput.replace("'", "''") + "%'";
		} else {
			// "like null" is never true in SQL, so an empty search returns no booths.
			likePart = " like null ";
		}

		// The two alternatives each get the access check before they are joined with "or", so a
		// match through either one still needs access = 1.
		String wherePart = getAccessQuery(context, boothEntityType, boothString + "." + ((EntityColumns.BOOTH) null).TITLE + likePart);
		// boothNumber is the alias defined in the select below. The left joins keep booths that
		// have no location or track, with null number and track columns.
		wherePart = wherePart.concat(" or ").concat(getAccessQuery(context, boothEntityType, " boothNumber" + likePart));

		String orderBy = DatabaseEntityHelper.getSortOrder(boothEntityType);

		String theQuery = "select " + boothString + ".*," + boothLocationString + "." + EntityColumns.BOOTH_LOCATION.BOOTH_NUMBER + " as boothNumber, "
				+ trackString + "." + EntityColumns.TRACK.SHORT_TITLE + " as trackName, "
				+ trackString + "." + EntityColumns.TRACK.COLOR + " as trackColor from " + boothString
				+ " left join " + boothLocationString + " on "
				+ boothLocationString + "." + EntityColumns.BOOTH_LOCATION.BOOTH + "=" + boothString + "." + ((EntityColumns.BOOTH) null).UUID

				+ " left join " + trackString + " on "
				+ trackString + "." + EntityColumns.TRACK.UUID + "=" + boothString + "." + ((EntityColumns.BOOTH) null).TRACK_UUID + " where " + wherePart
				+ " order by " + orderBy;


		DBQuery dbQuery = new DBQuery();
		dbQuery.alias = boothEntityType;
		dbQuery.wherePart = theQuery;
		dbQuery.orderByPart = "raw";

		return dbQuery;
	}

	/**
	 * Gets a query for the annotation of a location
	 *
	 * @param context      used to call {@method getAccessQuery}
	 * @param locationUuid the uuid of the location
	 * @return an instance of DBQuery class
	 */
	public static DBQuery getSessionLocationFirstRowQuery(Context context, String locationUuid) {
		DatabaseEntityAliases entityTypeAlias = DatabaseEntityAliases.LOCATION;
		String [] projection = new String[] {EntityColumns._ID, ((EntityColumns.LOCATION) null).ANNOTATION};
		String wherePart = EntityColumns.UUID + " = '" + escapeQuotes(locationUuid) + "'";

		wherePart = getAccessQuery(context, entityTypeAlias, wherePart);

		DBQuery dbQuery = new DBQuery();
		dbQuery.alias = entityTypeAlias;
		dbQuery.selectPart = projection;
		dbQuery.wherePart = wherePart;

		return dbQuery;
	}

	/**
	 * Gets a query for locations
	 *
	 * @param context        used to call {@method getAccessQuery}
	 * @param value          the value that the specific column must have
	 * @param specificColumn the column to filter on; used as the whole condition if the value is empty
	 * @param getAllColumns  whether all columns or only the id and the row top are selected
	 * @return an instance of DBQuery class
	 */
	public static DBQuery getLocationFirstRowQuery(Context context, String value, String specificColumn, boolean getAllColumns) {
		DatabaseEntityAliases entityTypeAlias = DatabaseEntityAliases.LOCATION;

		String[] projection = null;
		if (!getAllColumns) {
			projection = new String[] { EntityColumns._ID, EntityColumns.ROW_TOP };
		}

		String wherePart;
		if (!TextUtils.isEmpty(specificColumn) && !TextUtils.isEmpty(value)) {
			wherePart = specificColumn + "='" + escapeQuotes(value) + "'";
		} else {
			wherePart = specificColumn;
		}
		wherePart = getAccessQuery(context, entityTypeAlias, wherePart);

		DBQuery dbQuery = new DBQuery();
		dbQuery.alias = entityTypeAlias;
		dbQuery.selectPart = projection;
		dbQuery.wherePart = wherePart;
		dbQuery.orderByPart = DatabaseEntityHelper.getSortOrder(entityTypeAlias);

		return dbQuery;
	}

	/**
	 * Gets a query for locations
	 *
	 * @param context    used to call {@method getAccessQuery}
	 * @param projection the columns to select
	 * @param wherePart  the where part
	 * @param orderBy    the order by part
	 * @return an instance of DBQuery class
	 */
	public static DBQuery getLocationQuery(Context context, String[] projection, String wherePart, String orderBy) {
		DatabaseEntityAliases entityTypeAlias = DatabaseEntityAliases.LOCATION;

		wherePart = getAccessQuery(context, entityTypeAlias, wherePart);

		DBQuery dbQuery = new DBQuery();
		dbQuery.alias = entityTypeAlias;
		dbQuery.selectPart = projection;
		dbQuery.wherePart = wherePart;
		dbQuery.orderByPart = orderBy;

		return dbQuery;
	}


	/*
	 *  GENERIC UI CLASS HELPER METHODS TO CREATE WHERE CLAUSES
     */

	/**
	 * The query excludes all the documents that are related to a booth, session, person or product
	 *
	 * @param context used to call {@method getAccessQuery}
	 * @return the where clause, or null if there are no such documents
	 */
	public static String documentsQuery(Context context) {
		StringBuilder result = new StringBuilder();
		result.append(getQuotedDocumentsForEntity(context, DatabaseEntityAliases.BOOTH));
		result.append(getQuotedDocumentsForEntity(context, DatabaseEntityAliases.SESSION));
		result.append(getQuotedDocumentsForEntity(context, DatabaseEntityAliases.PERSON));
		result.append(getQuotedDocumentsForEntity(context, DatabaseEntityAliases.PRODUCT));

		// Every entity part ends with a comma, so only the last one is removed: "'a','b'," becomes
		// "uuid not in ('a','b')". With no related documents at all, null is returned instead of a
		// clause.
		if (result.length() > 0) {
			result.deleteCharAt(result.length() - 1);
			result.insert(0, EntityColumns.UUID + " not in (").append(")");
			return result.toString();
		} else {
			return null;
		}
	}

	/**
	 * @return the documents query combined with the parent query; the parent query alone if there is no documents query
	 */
	public static String getDocumentsCollectionQuery(String parentQuery, Activity activity) {

		String wherePart = documentsQuery(activity);

        // Without a parent query, the documents clause is returned as is, which may be null.
        if (!TextUtils.isEmpty(parentQuery)) {
            if (!TextUtils.isEmpty(wherePart)) {
                wherePart = wherePart.concat(" and ").concat(parentQuery);
            } else {
                wherePart = parentQuery;
            }
        }

		return wherePart;
	}

	/**
	 * Helper method used to get the quoted, comma terminated uuids of all the documents related to the entries of an entity
	 */
	public static String getQuotedDocumentsForEntity(Context context, DatabaseEntityAliases dbEntity) {

		StringBuilder result = new StringBuilder();
		result.append("");

		// Only rows with a non-empty documents column are read; getQueryForEntity adds the access
		// filter.
		String wherePart = EntityColumns.DOCUMENTS + " is not null and " + EntityColumns.DOCUMENTS + " not LIKE ''";
		DBQuery query = getQueryForEntity(context, dbEntity, new String[] { EntityColumns._ID, EntityColumns.DOCUMENTS }, wherePart, null);

		Cursor cursor = query.toCursor(context);
		// A null cursor or an empty result gives an empty string, and the cursor is closed on both
		// return paths below.
		if (cursor == null) {
			return result.toString();
		} else if (!cursor.moveToFirst()) {
			cursor.close();
			return result.toString();
		}

		do {
			String uuidsString = cursor.getString(cursor.getColumnIndex(EntityColumns.DOCUMENTS));
			if (!TextUtils.isEmpty(uuidsString)) {
				// The documents column holds space separated uuids, and empty tokens from repeated
				// spaces are skipped. A uuid listed by several entries is appended several times,
				// which "not in" tolerates.
				String[] uuids = uuidsString.split(" ");
				for (String uuid : uuids) {
					if (!TextUtils.isEmpty(uuid)) {
						result.append("'").append(escapeQuotes(uuid)).append("',");
					}
				}
			}
		} while (cursor.moveToNext());

		cursor.close();

		return result.toString();
	}

	/**
	 * @return the where clause for the sessions that are not preview sessions
	 */
	public static String getSessionsQuery(String parentQuery) {
		return getSessionsQuery(parentQuery, true, true, true);
	}

	/**
	 * @return the where clause for the sessions that are not preview sessions, optionally restricted to parent or child sessions
	 */
	public static String getSessionsQuery(String parentQuery, boolean showAllSessions, boolean showParentSessions, boolean showChildSessions) {

		DatabaseEntityAliases dbEntity = DatabaseEntityAliases.SESSION;
		// A null preview flag counts as a regular session.
		String wherePart = "(" + dbEntity + "." + EntityColumns.PREVIEW_SESSION + " = 0 or " +
				dbEntity + "." + EntityColumns.PREVIEW_SESSION + " is null)";

		if (parentQuery != null) {
			// parentQuery is wrapped in parentheses so that an "or" inside it cannot loosen the
			// preview condition.
			wherePart = " (" + parentQuery + ") " + " and " + wherePart;
		}

		// showAllSessions wins over the other flags, and showParentSessions wins over
		// showChildSessions. With all three false, the result is the same as showing all.
		if (showAllSessions) {
			return wherePart;
		} else if (showParentSessions) {
			return wherePart.concat(" and ").concat("(" + dbEntity + "." + EntityColumns.PARENT + " is null)");
		} else if (showChildSessions) {
			// "is not ''" is SQLite's IS NOT, which is also true for null, so the separate "is not
			// null" is what keeps null parents out.
			return wherePart.concat(" and ").concat("(" + dbEntity + "." + EntityColumns.PARENT + " is not null and " +
					dbEntity + "." + EntityColumns.PARENT + " is not '')");
		}

		return wherePart;
	}

	/**
	 * @return the where clause for the preview sessions
	 */
	public static String getPreviewSessionsQuery(String parentQuery) {
		return getPreviewSessionsQuery(parentQuery, true, true, true);
	}

	/**
	 * @return the where clause for the preview sessions, optionally restricted to parent or child sessions
	 */
	public static String getPreviewSessionsQuery(String parentQuery, boolean showAllSessions, boolean showParentSessions, boolean showChildSessions) {

		DatabaseEntityAliases dbEntity = DatabaseEntityAliases.SESSION;
		// Only a value of exactly 1 marks a preview session; getSessionsQuery counts null as
		// regular.
		String wherePart = "(" + dbEntity + "." + EntityColumns.PREVIEW_SESSION + " = 1)";

		if (parentQuery != null) {
			wherePart = " (" + parentQuery + ") " + " and " + wherePart;
		}

		if (showAllSessions) {
			return wherePart;
		} else if (showParentSessions) {
			return wherePart.concat(" and ").concat("(" + dbEntity + "." + EntityColumns.PARENT + " is null)");
		} else if (showChildSessions) {
			return wherePart.concat(" and ").concat("(" + dbEntity + "." + EntityColumns.PARENT + " is not null and " +
					dbEntity + "." + EntityColumns.PARENT + " is not '')");
		}

		return wherePart;
	}

	/**
	 * Gets a query for sessions
	 *
	 * @param context        used to call {@method getAccessQuery}
	 * @param projection     the columns to select
	 * @param value          the value that the specific column must have
	 * @param specificColumn the column to filter on; used as the whole condition if the value is empty
	 * @return an instance of DBQuery class
	 */
	public static DBQuery getSessionQuery(Context context, String[] projection, String value, String specificColumn) {

		DatabaseEntityAliases entityTypeAlias = DatabaseEntityAliases.SESSION;

		String wherePart;
		if (!TextUtils.isEmpty(specificColumn) && !TextUtils.isEmpty(value)) {
			wherePart = specificColumn + "='" + escapeQuotes(value) + "'";
		} else {
			wherePart = specificColumn;
		}
		wherePart = getAccessQuery(context, entityTypeAlias, wherePart);

		DBQuery dbQuery = new DBQuery();
		dbQuery.alias = entityTypeAlias;
		dbQuery.selectPart = projection;
		dbQuery.wherePart = wherePart;
		// Sessions here are ordered by rank, not by the default sort.
		dbQuery.orderByPart = DatabaseEntityHelper.getSessionSortByRank(null);

		return dbQuery;
	}

	/**
	 * Gets a query for the distinct start times of the sessions starting between now and the end of today
	 *
	 * @param context     used to call {@method getAccessQuery}
	 * @param parentQuery the condition the sessions must fulfill
	 * @return an instance of DBQuery class
	 */
	public static DBQuery getDistinctSessionsStartTimeQuery(Context context, String parentQuery) {

		DatabaseEntityAliases entityTypeAlias = DatabaseEntityAliases.SESSION;
		String accessQuery = getAccessQuery(context, entityTypeAlias, parentQuery);

		long now = System.currentTimeMillis();
		long endOfDay = DateTimeUtils.getEndOfDay(now);

		// now is excluded and endOfDay is included.
		String wherePart = accessQuery + " and " + EntityColumns.START_TIME_EPOCH + " > " + now + " and "
				+ EntityColumns.START_TIME_EPOCH + " <= " + endOfDay;
		// The full statement is built here, so the order is set to "raw".
		String theQuery = "select distinct " + EntityColumns.START_TIME_EPOCH + " from " + entityTypeAlias + " where " + wherePart
				+ " order by " + DatabaseEntityHelper.getDefaultSessionSort();

		DBQuery dbQuery = new DBQuery();
		dbQuery.alias = entityTypeAlias;
		dbQuery.wherePart = theQuery;
		dbQuery.orderByPart = "raw";

		return dbQuery;
	}

	/**
	 * Gets a query for the tracks used by the entries of an entity
	 *
	 * @param context  the context used to call {@method getAccessQuery}
	 * @param parentQuery the condition the entries of the entity must fulfill
	 * @param dbEntity the DatabaseEntityAliases of the entity(table) whose tracks we want to show
	 * @return an instance of DBQuery class
	 */
	public static DBQuery getTracksQueryForEntity(Context context, DatabaseEntityAliases dbEntity, String parentQuery) {

		DatabaseEntityAliases entityTypeAlias = DatabaseEntityAliases.TRACK;
		String trackString = DatabaseEntityHelper.getTableName(entityTypeAlias);
		String someString = DatabaseEntityHelper.getTableName(dbEntity);
		// Access is checked on the entity's table, not on the track table. Grouping by track uuid
		// lists each track once, however many entries use it.
		String wherePart = getAccessQuery(context, dbEntity, parentQuery);

		//Constructing the wherePart of the sql query
		String theQuery = "select " + trackString + ".* from " + trackString
				+ " join " + someString + " on "
				+ someString + "." + EntityColumns.TRACK_UUID + "=" + trackString + "." + EntityColumns.TRACK.UUID + " where " + wherePart
				+ " group by " + trackString + "." + EntityColumns.TRACK.UUID
				+ " order by " + DatabaseEntityHelper.getSortOrder(entityTypeAlias);

		DBQuery dbQuery = new DBQuery();
		dbQuery.alias = entityTypeAlias;
		dbQuery.wherePart = theQuery;
		dbQuery.orderByPart = "raw";

		return dbQuery;
	}

	/**
	 * Gets a query for tracks
	 *
	 * @param context        the context used to call {@method getAccessQuery}
	 * @param specificColumn the column to filter on
	 * @param value          the value that the specific column must have
	 * @param orderBy        the order by part
	 * @return an instance of DBQuery class
	 */
	public static DBQuery getTrackQuery(Context context, String specificColumn, String value, String orderBy) {

		DatabaseEntityAliases entityTypeAlias = DatabaseEntityAliases.TRACK;
		String wherePart = null;
		// Unlike the other getters, a missing column or value leaves no condition at all, so only
		// the access filter remains.
		if (!TextUtils.isEmpty(specificColumn) && !TextUtils.isEmpty(value)) {
			wherePart = specificColumn + "='" + escapeQuotes(value) + "'";
		}
		wherePart = getAccessQuery(context, entityTypeAlias, wherePart);

		DBQuery dbQuery = new DBQuery();
		dbQuery.alias = entityTypeAlias;
		dbQuery.wherePart = wherePart;
		dbQuery.orderByPart = orderBy;

		return dbQuery;
	}

	/**
	 * Gets all unread event news messages, filtered by the more tab uuid (or by its absence) and optionally by the more tab link
	 */
	public static DBQuery getUnReadEventNewsQuery(String moreTabUuid, String collectionLink) {

		DatabaseEntityAliases entityTypeAlias = DatabaseEntityAliases.EVENT_NEWS;
		String[] projection = new String[] {EntityColumns.UUID, EntityColumns.MORE_TAB_UUID};
		String wherePart = EntityColumns.EVENT_NEWS.READ + "= 0";

		if (!TextUtils.isEmpty(moreTabUuid)) {
			wherePart = wherePart.concat(" and ").concat(EntityColumns.MORE_TAB_UUID + " = '" + escapeQuotes(moreTabUuid) + "'");
		} else {
			// Without a more tab uuid, only news not tied to any more tab, with a null or empty
			// value, are returned.
			wherePart = wherePart.concat(" and (").concat(EntityColumns.MORE_TAB_UUID + " is null or ").concat(EntityColumns.MORE_TAB_UUID + " is '')");
		}

		if (!TextUtils.isEmpty(collectionLink)) {
			wherePart = wherePart.concat(" and ").concat(EntityColumns.MORE_TAB_LINK + " = '" + escapeQuotes(collectionLink) + "'");
		}

		String orderBy = DatabaseEntityHelper.getSortOrder(entityTypeAlias);

		DBQuery dbQuery = new DBQuery();
		dbQuery.alias = entityTypeAlias;
		dbQuery.selectPart = projection;
		dbQuery.wherePart = wherePart;
		dbQuery.orderByPart = orderBy;

		return dbQuery;
	}

	/**
	 * Deletes all event news enclosures for the specific news uuid
	 */
	public static void deleteEventNewsEnclosures(Context context, String eventNewsUuid) {

		// The uuid is bound as a selection argument rather than inlined. Failures are printed and
		// swallowed, so the caller is not told whether rows were deleted.
		String clause = EntityColumns.EVENT_NEWS_ENCLOSURES.EVENT_NEWS_UUID + "=?";
		try {
			context.getContentResolver().delete(DatabaseUtils.getContentUri(DatabaseEntityAliases.EVENT_NEWS_ENCLOSURES), clause, new String[] { eventNewsUuid });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Gets a query for the event news with the given uuid
	 *
	 * @param eventNewsUuid   needed for comparing the uuid
	 * @return                an instance of DBQuery class
	 */
	public static DBQuery getEventNewsFirstRowQuery(String eventNewsUuid) {

		DatabaseEntityAliases entityTypeAlias = DatabaseEntityAliases.EVENT_NEWS;
		String wherePart = EntityColumns.UUID + "='" + escapeQuotes(eventNewsUuid) + "'";
		String orderBy = EntityColumns.EVENT_NEWS.PUB_DATE;

		DBQuery dbQuery = new DBQuery();
		dbQuery.alias = entityTypeAlias;
		dbQuery.wherePart = wherePart;
		dbQuery.orderByPart = orderBy;

		return dbQuery;
	}

    /*
	 * GENERIC COLLECTIONS MANIPULATION
	  */

	/**
	 * Gets a query for the entries of an entity
	 *
	 * @param context       used to check the access column
	 * @param dbEntity      the entity alias from which we want to fetch the elements
	 * @param projection    the columns to select
	 * @param postCondition the where part of the query
	 * @param orderBy       the order by part
	 * @return an instance of DBQuery class
	 */
	public static DBQuery getQueryForEntity(Context context, DatabaseEntityAliases dbEntity, String[] projection, String postCondition, String orderBy) {

		postCondition = getAccessQuery(context, dbEntity, postCondition);

		DBQuery dbQuery = new DBQuery();
		dbQuery.alias = dbEntity;
		dbQuery.selectPart = projection;
		dbQuery.wherePart = postCondition;
		dbQuery.orderByPart = orderBy;

		return dbQuery;
	}

	/**
	 * Gets a query for getting all elements of a collection
	 *
	 * @param context          used to check the access column
	 * @param queryProvider    the provider of the query params passed to the query creator method
	 * @param args             a set of conditions, each of which is applied to the filter columns of the query table
	 * @param otherColumnQuery an additional condition
	 * @return an instance of DBQuery class
	 */
	public static DBQuery getQueryForListQueryProvider(Context context, ListQueryProvider queryProvider, String[] args, String otherColumnQuery) {

		if (queryProvider == null) {
			return null;
		}
        DatabaseEntityAliases dbEntity = queryProvider.dbEntity;

		String  tableNameString = DatabaseEntityHelper.getTableName(dbEntity);
		String[] projectionString  = queryProvider.projection;
		// A null provider query is treated as an empty condition.
		StringBuilder wherePartBuilder = new StringBuilder(queryProvider.query != null ? queryProvider.query : "");
            String  join = queryProvider.join;
            String  whereGroupByPart  = queryProvider.groupBy;
            String  orderBy = queryProvider.sortOrder;


		//Fixing the orderBy variable
		if (TextUtils.isEmpty(orderBy)) {
			orderBy = DatabaseEntityHelper.getSortOrder(dbEntity);
		}

        //Adding the arguments to the where variable of the query
        boolean disableSearch = queryProvider.disableSearch;
        // Search terms are skipped entirely when the provider disables search, even when args are
        // given.
        if (!disableSearch && args != null && args.length > 0) {

            if (!TextUtils.isEmpty(wherePartBuilder.toString()))
                wherePartBuilder.append(" and (");
            else
                wherePartBuilder = new StringBuilder("(");


            for (String arg : args) {
                wherePartBuilder.append(tableNameString).append(".").append(queryProvider.filterColumn).append(arg).append(" or ");
            }
            // Example at this point: for args {" like '%a%'"} on table booth and filter column
            // title, the builder holds "(booth.title like '%a%'", or "x=1 and (booth.title like
            // '%a%'" when a provider query exists.
            StringBuilder postWhereBuilder = new StringBuilder(wherePartBuilder.substring(0, wherePartBuilder.length() - 4)); //cuts the last or
			String[] filterColumns = queryProvider.filterColumns;

            // filterColumns is read without a null check, so it must be non-null whenever search
            // args are applied. Each extra column repeats every arg, joined with "or", for example
            // "... or booth.subtitle like '%a%'".
            if (filterColumns.length > 0) {

                for (String filterColumn : filterColumns) {
                    postWhereBuilder.append(" or ");
                    for (String arg : args) {
                        postWhereBuilder.append(tableNameString).append(".").append(filterColumn).append(arg).append(" or ");
                    }
                    postWhereBuilder = new StringBuilder((postWhereBuilder.substring(0, postWhereBuilder.length() - 4))); //cuts the last or
                }

            }

			// This closing parenthesis matches the "(" opened above, so all search terms form one
			// group and stay joined to an existing condition by "and".
			wherePartBuilder = new StringBuilder(postWhereBuilder.toString().concat(")"));

        }


		if (!TextUtils.isEmpty(otherColumnQuery)) {

			// the "parent is null" condition is removed before the other column query is added
			if (!TextUtils.isEmpty(wherePartBuilder.toString())) {
				wherePartBuilder = new StringBuilder(wherePartBuilder.toString().replaceAll("and " + EntityColumns.SESSION.PARENT.concat(" is null"), ""));
				wherePartBuilder.append(" and ");
			}
			wherePartBuilder.append(otherColumnQuery);

		}

		// Access is applied last, so it wraps the search terms and the other column query
		// together.
		wherePartBuilder = new StringBuilder(getAccessQuery(context, dbEntity, wherePartBuilder.toString()));


		//Constructing the final query
		if (!TextUtils.isEmpty(join) && !wherePartBuilder.toString().contains("join") || !TextUtils.isEmpty(join) && wherePartBuilder.toString().contains("select") && wherePartBuilder.toString().contains("join")) {

			String theQuery = "select ";
			// Projection columns are joined with commas. With no projection, only the main table's
			// columns are selected, not those of the joined tables.
			if (projectionString != null && projectionString.length > 0) {
				for (String projection : projectionString) {
					theQuery = theQuery.concat(projection).concat(",");
				}
				theQuery = theQuery.substring(0, (theQuery.length() - 1));
			} else {
				theQuery = theQuery.concat(tableNameString).concat(".*");
			}

			theQuery = theQuery.concat(" from ").concat(tableNameString).concat(" ").concat(join);

			if (!TextUtils.isEmpty(wherePartBuilder.toString())) {
				theQuery = theQuery.concat(" where ").concat(wherePartBuilder.toString());
			}

			if (!TextUtils.isEmpty(whereGroupByPart)) {
				theQuery = theQuery.concat(" group by ").concat(whereGroupByPart);
			}

			if (!TextUtils.isEmpty(orderBy)) {
				theQuery = theQuery.concat(" order by ").concat(orderBy);
			}

			// The whole statement now sits in wherePart, with its group by and order by inside it.
			// orderBy becomes "raw", the same pairing every full-select query in this class uses.
			wherePartBuilder = new StringBuilder(theQuery);
			orderBy = "raw";

		} else {

			if (!TextUtils.isEmpty(whereGroupByPart)) {
				wherePartBuilder = new StringBuilder(wherePartBuilder.toString().concat(" group by ").concat(whereGroupByPart));
			}

			// In this branch wherePart is only a condition, so a "raw" order taken from the
			// provider cannot stay and is replaced by the entity's default sort order.
			if (TextUtils.isEmpty(orderBy) || orderBy.equals("raw")) {
				orderBy = DatabaseEntityHelper.getSortOrder(dbEntity);
			}
		}


		DBQuery dbQuery = new DBQuery();
		dbQuery.alias = dbEntity;
		dbQuery.selectPart = projectionString;
		dbQuery.wherePart = wherePartBuilder.toString();
		dbQuery.orderByPart = orderBy;

		return dbQuery;
	}


	/**
	 * Getter for retrieving the query filtered by access if necessary
	 *
	 * @param context        Used for calling {@link DatabaseUtils#columnInDBTableExists(android.content.Context, com.sollezo.database.DatabaseEntityHelper.DatabaseEntityAliases, String)}
	 * @param dbEntityAlias  The relevant entity
	 * @param sqlPartOfQuery The query to be built
	 * @return The SQL query
	 */
	public static String getAccessQuery(Context context, DatabaseEntityAliases dbEntityAlias, String sqlPartOfQuery) {
		String theQuery = sqlPartOfQuery;
		// The access filter is added only when the entity's table has the access column. Otherwise
		// the input comes back unchanged, including null.
		if (DatabaseUtils.columnInDBTableExists(context, dbEntityAlias, EntityColumns.ACCESS)) {
			// The column is qualified with the enum constant's name(), so the query's from clause
			// must use that same name for the reference to resolve.
			String newQueryPart = dbEntityAlias.name().concat(".").concat(EntityColumns.ACCESS).concat(" = 1");

			if (!TextUtils.isEmpty(sqlPartOfQuery)) {
				// The caller's condition is wrapped in parentheses so that an "or" inside it
				// cannot get around the access check. For example, "a=1 or b=2" becomes "(a=1 or
				// b=2) and BOOTH.access = 1".
				theQuery = "(".concat(sqlPartOfQuery).concat(")").concat(" and ").concat(newQueryPart);
			} else {
				theQuery = newQueryPart;
			}
		}

		return theQuery;
	}

	/**
	 * Doubles the single quotes of a value so that it stays inside a quoted sql string literal
	 */
	private static String escapeQuotes(String value) {
		// Example: it's becomes it''s, which SQLite reads back as it's inside '...'. Null stays
		// null, and string concatenation then writes the text null.
		return value == null ? null : value.replace("'", "''");
	}

	public static String getExportFavoritesQuery(DatabaseEntityAliases entityType, ArrayList<String> dbUuids) {

		StringBuilder result = new StringBuilder();

		StringBuilder uuidsBuffer = new StringBuilder();
		for (String uuid : dbUuids) {
			uuidsBuffer.append("'").append(escapeQuotes(uuid)).append("',");
		}

		if (uuidsBuffer.length() > 0) {
			uuidsBuffer.deleteCharAt(uuidsBuffer.length() - 1);

			if (entityType == null) {
				// Attendee favorites use the upper case UUID column; every other case uses an
				// unqualified uuid. An empty list yields an empty string.
				result.append("uuid in (").append(uuidsBuffer).append(")");
			} else if (entityType.equals(DatabaseEntityAliases.ATTENDEES)) {
				result.append("UUID in (").append(uuidsBuffer).append(")");
			} else {
				result.append("uuid in (").append(uuidsBuffer).append(")");
			}
		}

		return result.toString();
	}

	/**
	 * Constructs a where clause for the given favorite uuids of an entity
	 *
	 * @param entityType the entity the favorites belong to
	 * @param uuids      the favorite uuids
	 * @return a where clause
	 */
	public static String getFavoriteUuidsQueryForEntity(DatabaseEntityAliases entityType, ArrayList<String> uuids) {

		StringBuilder result = new StringBuilder();

		if (entityType == null) {
			result.append(" uuid in (");
		} else if (entityType.equals(DatabaseEntityAliases.ATTENDEES)) {
			// Attendees use an upper case UUID column and get no access condition below.
			result.append(entityType).append(".UUID in (");
		} else {
			result.append(entityType).append(".uuid in (");
		}

		if (uuids != null) {
			for (String uuid : uuids) {
				// Empty uuids are skipped.
				if (!TextUtils.isEmpty(uuid)) {
					result.append("'").append(escapeQuotes(uuid)).append("',");
				}
			}
			// The trailing comma is removed only when at least one uuid was appended. With none,
			// the list stays "in ()", which SQLite accepts and which matches no row.
			if (result.toString().substring(result.length() - 1, result.length()).equals(",")) {
				result.deleteCharAt(result.length() - 1);
			}
		}
		result.append(")");

		if (entityType != null && entityType.equals(DatabaseEntityAliases.ATTENDEES)) {
			result.append("");
		} else {
			result.append(" and ").append(entityType != null ? entityType + "." : "").append(EntityColumns.ACCESS).append(" = '1'");
		}

		return result.toString();
	}

	/**
	 * Gets a query for the favorite entries of an entity
	 *
	 * @param context    used to get the favorites
	 * @param entityType the entity
	 * @return an instance of DBQuery class
	 */
	public static DBQuery getFavoritesQueryForEntity(Context context, DatabaseEntityAliases entityType) {

		String wherePart = FavoritesManager.getInstance(context).getFavoriteUuidsQueryForEntity(entityType);

		DBQuery dbQuery = new DBQuery();
		dbQuery.alias = entityType;
		dbQuery.wherePart = wherePart;
		dbQuery.orderByPart = DatabaseEntityHelper.getSortOrder(entityType);

		return dbQuery;
	}

	/**
	 * Constructs a where clause for the given uuids
	 *
	 * @param uuids the uuids
	 * @return a where clause, or null if there are no uuids
	 */
	public static String getPermissionQuery(ArrayList<String> uuids) {
		StringBuilder result = new StringBuilder();
		// A null or empty list returns null. Example: ["a","b"] gives "uuid in ('a','b')".
		if (uuids != null && uuids.size() > 0) {
			for (String uuid : uuids) {
				result.append("'").append(escapeQuotes(uuid)).append("',");
			}
			if (result.length() > 0) {
				result.deleteCharAt(result.length() - 1);
				result.insert(0, EntityColumns.UUID + " in (").append(")");
				return result.toString();
			}
		}
		return null;
	}

	/**
	 * Constructs a where clause for the flexible lists data source
	 *
	 * @param entityType connected to the current list
	 * @param uuids space separated uuids
	 * @return a where clause with parameter query applied on it
	 */
	public static String getFlexibleListsQuery(String entityType, String uuids) {
		StringBuilder result = new StringBuilder();
		for (String uuid : Utils.getListFromSpaceSeparatedString(uuids)) {
			result.append("'").append(escapeQuotes(uuid)).append("',");
		}
		// When no uuid was appended the list stays empty, giving "... in ()".
		if (result.length() > 0) {
			result.deleteCharAt(result.length() - 1);
		}
		// entityType is lowercased with the default locale before it is resolved to a table name;
		// a null entityType throws here.
		String query = DatabaseEntityHelper.resolveToDatabaseEntity(entityType.toLowerCase(Locale.getDefault())) + "." + EntityColumns.LISTS.UUID;
		result.insert(0, query + " in (").append(")");
		return result.toString();
	}

	/**
	 * Builds a {@link ListQueryProvider} from a {@link DBQuery}
	 *
	 * @param dbQuery the source query
	 * @return the constructed ListQueryProvider
	 */
	public static ListQueryProvider getListQueryProviderFromDBQuery(DBQuery dbQuery) {

		// Only alias, where part, select part and order are copied; a "raw" order stays "raw",
		// with the full statement in query.
		ListQueryProvider listQueryProvider = new ListQueryProvider();
		listQueryProvider.dbEntity = dbQuery.alias;
		listQueryProvider.query = dbQuery.wherePart;
		listQueryProvider.projection = dbQuery.selectPart;
		listQueryProvider.sortOrder = dbQuery.orderByPart;

		return listQueryProvider;
	}
}
