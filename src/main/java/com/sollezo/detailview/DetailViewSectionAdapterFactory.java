/*
 * Builds the adapters for each section of an entity's detail screen: header, description, notes,
 * action buttons, contact details and lists of related records. Related lists mostly go through
 * createQueryAdapter, which gets the entity's adapter from AdapterFactory, marks it for the detail
 * view, sets a WHERE clause and picks a sort order. Builders then edit the adapter's
 * ListQueryProvider (join, query, projection), pass it back through setQueryProvider and set the
 * entity last. getRelatedSection maps a cell value string to the matching builder and returns null
 * when nothing matches. Meglink UUIDs go through escapeLiteral before being placed inside quoted
 * SQL literals.
 */
package com.sollezo.detailview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;

import com.sollezo.R;
import com.sollezo.adapters.AdapterFactory;
import com.sollezo.adapters.ContactDetailAdapter;
import com.sollezo.adapters.CustomSimpleCursorAdapter;
import com.sollezo.adapters.MegCursorAdapter;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.sollezo.database.DatabaseUtils;
import com.sollezo.database.generated.EntityColumns;
import com.sollezo.detailview.sections.CategorySectionAdapter;
import com.sollezo.detailview.sections.DescriptionSectionAdapter;
import com.sollezo.detailview.sections.DescriptionWebSectionAdapter;
import com.sollezo.detailview.sections.HeaderSectionAdapter;
import com.sollezo.detailview.sections.NoteSectionAdapter;
import com.sollezo.detailview.sections.OptInOutSectionAdapter;
import com.sollezo.detailview.sections.PrimaryActionsAdapter;
import com.sollezo.detailview.sections.SecondaryActionsAdapter;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.listview.ListQueryProvider;
import com.sollezo.meglinks.Meglink;
import com.sollezo.scan.database.Scan;

public class DetailViewSectionAdapterFactory {
	
	/**
	 * Lists brands with whatever query AdapterFactory sets up for BRAND, not filtered by any
	 * parent record. The Activity cast means a non-Activity context throws ClassCastException, as
	 * in every builder that calls AdapterFactory.
	 */
	public static CustomSimpleCursorAdapter getBrandsSection(Context context) {
		
		CustomSimpleCursorAdapter adapter = AdapterFactory
				.adapterForId(
						(Activity) context, 
						DatabaseEntityAliases.BRAND,
						true);
		adapter.setEntity(DatabaseEntityAliases.BRAND);
		
		return adapter;
	}
	
	/**
	 * Only a BOOTH parent produces an adapter; any other entity returns null, which
	 * getRelatedSection hands straight to its caller.
	 */
	public static CustomSimpleCursorAdapter getContactPersonSection(Context context, Meglink meglink) {
		
		DatabaseEntityAliases entity = meglink.getEntity();
		String parentUuid = escapeLiteral(meglink.getUuid());
		
		if (entity == DatabaseEntityAliases.BOOTH) {
						
			// The WHERE clause picks the single booth row; the join below then yields the person
			// rows that booth points to.
			String query = 
					DatabaseEntityAliases.BOOTH +
					"." +
					EntityColumns.UUID +
					" = " +
					"'" +
					parentUuid +
					"'";
			
			CustomSimpleCursorAdapter adapter = 
					createQueryAdapter(
							context, 
							DatabaseEntityAliases.PERSON, 
							query);
			ListQueryProvider cursorQueryProvider = 
					adapter.getQueryProvider();
			
			// Joins on booth.CONTACT_PERSON = person.UUID, so a booth with no contact person gives
			// an empty list.
			String join = 
					" join " +
					DatabaseEntityAliases.BOOTH +	
					"  on " +
					DatabaseEntityAliases.BOOTH +
					"." +
					EntityColumns.CONTACT_PERSON +
					" = " +
					DatabaseEntityAliases.PERSON +
					"." +
					EntityColumns.UUID;
			cursorQueryProvider.join = join;
			// Groups rows by the section column already set on the PERSON provider by
			// AdapterFactory.
			adapter.setDisplaySection(
					true, 
					cursorQueryProvider.sectionColumnName);
			// The provider was changed in place above; passing it back here matches how the other
			// builders finish, before the entity is set.
			adapter.setQueryProvider(cursorQueryProvider);
			adapter.setEntity(DatabaseEntityAliases.PERSON);
			
			return adapter;
			
		} else {
			
			return null;
		}
	}

	@SuppressLint("InflateParams")
	public static DescriptionSectionAdapter getDescriptionSection(
			Context context, String description) {
		
		// The description string is used both as the only "from" entry and as the adapter's last
		// argument; no cursor is passed, so the adapter does not read its text from a cursor row.
		String[] from = {
				description
		};
		int[] to = {
				R.id.txtDescription
		};
		int layout = R.layout.detail_view_section_description_item;
		
		DescriptionSectionAdapter descriptionAdapter = new DescriptionSectionAdapter(
				context,
				layout, 
				null, 
				from, 
				to, 
				0, 
				description);
		
		return descriptionAdapter;
	}

	@SuppressLint("InflateParams")
	public static DescriptionWebSectionAdapter getDescriptionWebSection(
			Context context, 
			String extraInfo, 
			Cursor cursor, 
			boolean isNews) {
		
		// With empty from/to arrays no cursor columns are bound automatically; the adapter gets
		// its content from the given cursor and extraInfo itself.
		String[] from = {};
		int[] to = {};
		int layout = R.layout.detail_view_section_description_web_item;
		
		DescriptionWebSectionAdapter descriptionAdapter = new DescriptionWebSectionAdapter(
				context,
				layout, 
				cursor, 
				from, 
				to, 
				0, 
				extraInfo);
		
		// isNews switches the adapter to its sub-fragment display mode.
		descriptionAdapter.setShowAsSubFragment(isNews);
		
		return descriptionAdapter;
	}

	/**
	 * Matches cellValue without regard to case, in the order written; a null cellValue throws
	 * NullPointerException on the first comparison, and an unknown value returns null. The six
	 * session keys map to the flags (allRelated, preview, isSubSession): for example
	 * "related_sub_preview_sessions" becomes (false, true, true) and "all_related_sessions"
	 * becomes (true, false, false).
	 */
	public static MegCursorAdapter getRelatedSection(Context context, String cellValue, Meglink meglink, String sectionColumnName) {
		
		MegCursorAdapter sessionsAdapter = null;
	
		if (cellValue.equalsIgnoreCase("all_related_sessions"))
			sessionsAdapter = getSessionsSection(context, cellValue, meglink, true, false, false, sectionColumnName);
		
		else if (cellValue.equalsIgnoreCase("related_sessions"))
			sessionsAdapter = getSessionsSection(context, cellValue, meglink, false, false, false, sectionColumnName);
		else if (cellValue.equalsIgnoreCase("related_sub_sessions"))
			sessionsAdapter = getSessionsSection(context, cellValue, meglink, false, false, true, sectionColumnName);
		
		else if (cellValue.equalsIgnoreCase("all_related_preview_sessions"))
			sessionsAdapter = getSessionsSection(context, cellValue, meglink, true, true, false, sectionColumnName);
		else if (cellValue.equalsIgnoreCase("related_preview_sessions"))
			sessionsAdapter = getSessionsSection(context, cellValue, meglink, false, true, false, sectionColumnName);
		else if (cellValue.equalsIgnoreCase("related_sub_preview_sessions"))
			sessionsAdapter = getSessionsSection(context, cellValue, meglink, false, true, true, sectionColumnName);
		
		else if (cellValue.equalsIgnoreCase("related_products"))
			sessionsAdapter = getProductsSection(context);
		
		else if (cellValue.equalsIgnoreCase("related_contact_person"))
			sessionsAdapter = getContactPersonSection(context, meglink);
		
		else if (cellValue.equalsIgnoreCase("related_parent_session"))
			sessionsAdapter = getParentSessionSection(context, meglink);
		
		else if (cellValue.equalsIgnoreCase("related_brands"))
			sessionsAdapter = getBrandsSection(context);
		else if (cellValue.equalsIgnoreCase("related_documents"))
			sessionsAdapter = getDocumentsSection(context);
		
		else if (cellValue.equalsIgnoreCase("related_categories"))
			sessionsAdapter = getRelatedCategoriesSection(context, meglink);
		
		else if (cellValue.equalsIgnoreCase("related_companies"))
			sessionsAdapter = getRelatedCompaniesSection(context, meglink);
		
		else if (cellValue.equalsIgnoreCase("related_people"))
			sessionsAdapter = getRelatedModeratorsSection(context, meglink);
		
		else if (cellValue.equalsIgnoreCase("news_enclosures"))
			sessionsAdapter = getNewsEnclosuresSection(context);
		
		else if (cellValue.equalsIgnoreCase("related_attendee")) {
			// Attendees get a null query and no link to the meglink, so this list is not narrowed
			// by the parent record here.
			sessionsAdapter = createQueryAdapter(context, DatabaseEntityAliases.ATTENDEES, null);
			sessionsAdapter.setEntity(DatabaseEntityAliases.ATTENDEES);
		}
		
		return sessionsAdapter;
	}
	

	public static CustomSimpleCursorAdapter getNewsEnclosuresSection(
			Context context) {
		CustomSimpleCursorAdapter adapter = AdapterFactory
				.adapterForId(
						(Activity) context, 
						DatabaseEntityAliases.EVENT_NEWS_ENCLOSURES,
						true);
		
		// Marks the rows as documents, so the adapter handles them as documents rather than as
		// ordinary entity rows.
		adapter.setIsDocument(true);
		return adapter;
	}

	/**
	 * Same header as getHeaderSection, with the image forced to the non-rounded style.
	 */
	@SuppressWarnings("unused")
	public static HeaderSectionAdapter getHeaderSectionNotRounded(
			Context context, Meglink meglink) {
		
		boolean withRoundedImage = false;
		
		return getHeaderSection(context, meglink, withRoundedImage);
	}

	public static CategorySectionAdapter getCategoriesSection(Context context, Scan scan) {
		// The category section is built directly from the scan, with no cursor or query.
		return new CategorySectionAdapter(context, scan);
	}
	
	public static ContactDetailAdapter getContactDetailsSection(Context context, Meglink meglink) {
		
		String[] from = {};
		int[] to = {};
		// Layout 0 and no cursor: the adapter builds its rows from the meglink and from the
		// element set chosen for the entity below.
		int layout = 0;
		
		ContactDetailAdapter detailSectionAdapter = 
				new ContactDetailAdapter(
					context,
					layout, 
					null, 
					from, 
					to, 
					0);
		detailSectionAdapter.setMeglink(meglink);
		
		DatabaseEntityAliases entity = meglink.getEntity();
		// Must follow setMeglink only if the adapter reads the meglink while choosing elements;
		// keeping this order is the option that is known to work.
		detailSectionAdapter.setContactDetailElements(entity);
		
		return detailSectionAdapter;
	}
	
	@SuppressWarnings("unused")
	@SuppressLint("InlinedApi")
	public static HeaderSectionAdapter getHeaderSection(Context context, Meglink meglink, boolean withRoundedImage) {
		
		boolean imageEnabled = false;
		
		// Header section
		
		String[] from = {};
		int[] to = {};
		int layout = R.layout.detail_view_header_section;
		
		DatabaseEntityAliases entity = meglink.getEntity();
		switch (entity) {
			case BOOTH:
			case PRODUCT:
				
				from = new String[] {
						EntityColumns.MEG_BASIC_DETAIL_IMAGE_FULL_URL,
						EntityColumns.TITLE,
						EntityColumns.LOCATION_TITLE
				};
				
				to = new int[] {
						R.id.image,
						R.id.title,
						R.id.title_bottom
				};
				
				imageEnabled = true;
				
				break;
			case SESSION:
				
				from = new String[] {
						EntityColumns.MEG_BASIC_DETAIL_IMAGE_FULL_URL,
						EntityColumns.TITLE,
						EntityColumns.START_DAY_EPOCH,
						EntityColumns.LOCATION_TITLE,
						EntityColumns.SESSION_TYPE
				};
				
				to = new int[] {
						R.id.image,
						R.id.title,
						R.id.title_bottom,
						R.id.title_bottom2,
						R.id.title_bottom3
				};
				
				imageEnabled = true;
				
				break;
			case RELATED_MODERATORS:
			case PERSON:
			case SPEAKER:
			case PEOPLE:
			case MODERATOR:
								
				// These constants are read through a null-cast reference, which works only because
				// they are static members; an instance field read this way would throw
				// NullPointerException.
				from = new String[] {
						EntityColumns.MEG_BASIC_DETAIL_IMAGE_FULL_URL,
						((EntityColumns.PERSON) null).FULL_NAME,
						((EntityColumns.PERSON) null).POSITION,
						((EntityColumns.PERSON) null).COMPANY
				};
				
				to = new int[] {
						R.id.image,
						R.id.title,
						R.id.title_bottom,
						R.id.title_bottom3
				};
				
				imageEnabled = true;
				
				break;
			case LOCATION:
				
				from = new String[] {
						EntityColumns.MEG_BASIC_DETAIL_IMAGE_FULL_URL,
						((EntityColumns.LOCATION) null).DETAIL_TITLE
				};

				to = new int[] {
						R.id.image,
						R.id.title,
				};
				imageEnabled = true;
				break;
			case EVENT_NEWS:
				// News headers use IMAGE_URL rather than the detail-image column used by the other
				// entities, and put PUB_DATE under the title.
				from = new String[] {
						EntityColumns.IMAGE_URL,
						EntityColumns.TITLE,
						EntityColumns.PUB_DATE,
						EntityColumns.DESCRIPTION
				};
				
				to = new int[] {
						R.id.image,
						R.id.title,
						R.id.title_bottom,
						R.id.title_bottom3
				};
				imageEnabled = true;
				break;
			case ATTENDEES:
									
				// Attendee columns are given as literal names, so they must match the attendee
				// cursor's column names exactly; five columns fill five views.
				from = new String[] {
						"DETAIL_IMAGE_URL",
						"FULL_NAME",
						"POSITION",
						"COMPANY",
						"EFN"
				};
				
				to = new int[] {
						R.id.image,
						R.id.title,
						R.id.title_bottom,
						R.id.title_bottom2,
						R.id.title_bottom3
				};
				imageEnabled = true;
				break;
				
			case SCAN:
				// Scan headers bind only text (name and three company lines), and imageEnabled
				// stays false, so no image is shown.
				from = new String[] {
						"full_name",
						"company_1",
						"company_2",
						"company_3",						
				};
				to = new int[]{	
						R.id.title,
						R.id.title_bottom,
						R.id.title_bottom2,
						R.id.title_bottom3,
				};
				break;
			case MORE_TAB:
				// The image comes from the MORE_TAB value URL instead of the usual detail-image
				// column.
				from = new String[]{
						EntityColumns.MORE_TAB.VALUE_FULL_URL,
						EntityColumns.TITLE
				} ;
				to = new int[]{
					R.id.image,
					R.id.title
				};
				imageEnabled = true;
				break;
				
		default:
			// Entities not listed keep the empty from/to arrays, so no columns are bound, yet the
			// image stays enabled.
			imageEnabled = true;
			break;
		}
		
		HeaderSectionAdapter headerSectionAdapter = 
						new HeaderSectionAdapter(
							context,
							layout, 
							null, 
							from, 
							to, 
							0);
		
		// The mapping above is fixed at construction; the meglink, rounding, entity and image flag
		// are applied afterwards through setters.
		headerSectionAdapter.setMeglink(meglink);		
		headerSectionAdapter.setWithRoundedImage(withRoundedImage);
		headerSectionAdapter.setEntity(entity);
		headerSectionAdapter.setImageEnabled(imageEnabled);
		
		return headerSectionAdapter;
	}

	public static NoteSectionAdapter getNoteSection(Context context, Meglink meglink) {
		
		// Built from the meglink alone, with no layout or cursor arguments.
		NoteSectionAdapter noteSectionAdapter = new NoteSectionAdapter(context);
		noteSectionAdapter.setMeglink(meglink);
		
		return noteSectionAdapter;
	}
	

	@SuppressWarnings("unused")
	@SuppressLint("InflateParams")
	public static OptInOutSectionAdapter getOptInOutSection(Context context) {
		
		String[] from = {};
		int[] to = {};
		int layout = R.layout.detail_section_opt_out;

		// A static opt-in/opt-out layout with no cursor and no bound columns.
		OptInOutSectionAdapter optOutSectionAdapter = new OptInOutSectionAdapter(
				context, 
				layout, 
				null, 
				from, 
				to, 
				0);
		
		return optOutSectionAdapter;
	}
	
	/**
	 * Filters the meglink's own entity table by the meglink's own UUID, so the list holds the row
	 * whose UUID equals the meglink's, shown without section headers.
	 */
	public static CustomSimpleCursorAdapter getParentSessionSection(Context context, Meglink meglink) {
		
		DatabaseEntityAliases entity = meglink.getEntity();
		String parentUuid = escapeLiteral(meglink.getUuid());
		
		String query = 
				entity +
				"." +
				EntityColumns.UUID +
				" = " +
				"'" +
				parentUuid +
				"'";
		CustomSimpleCursorAdapter adapter = 
				createQueryAdapter(context, entity, query);
		ListQueryProvider cursorQueryProvider = 
				adapter.getQueryProvider();
		adapter.setDisplaySection(
				false,
				null);
		
		adapter.setQueryProvider(cursorQueryProvider);
		adapter.setEntity(entity);
		
		return adapter;
	}

	@SuppressWarnings("unused")
	@SuppressLint("InflateParams")
	public static PrimaryActionsAdapter getPrimaryActionsSection(Context context) {
		
		String[] from = {};
		int[] to = {};
		// A button row layout with no cursor; the primary and secondary action builders differ
		// only in adapter class and layout.
		int layout = R.layout.primary_action_button_layout;

		PrimaryActionsAdapter primaryActionsAdapter = new PrimaryActionsAdapter(
				context, 
				layout, 
				null, 
				from, 
				to, 
				0);
		
		return primaryActionsAdapter;
	}
	
	public static CustomSimpleCursorAdapter getRelatedCategoriesSection(Context context, Meglink meglink) {
		
		String parentUuid = escapeLiteral(meglink.getUuid());
		
		// A substring match: a BOOTHS value such as "a1,b2" matches parent UUID b2. The parent's
		// entity type is not checked, so any parent UUID is looked up in the BOOTHS column.
		String query = 
				EntityColumns.BOOTHS +
				" like '%" +
				parentUuid +
				"%'";
		
		DatabaseEntityAliases entity = 
				DatabaseEntityAliases.PRODUCT_CATEGORY;
		
		CustomSimpleCursorAdapter adapter =
				createQueryAdapter(context, entity, query);
		adapter.setEntity(entity);
		
		return adapter;
	}
	

	/**
	 * Companies come from the BOOTH table, reached from a SESSION through SPONSORED_BY or from a
	 * PRODUCT or PRODUCT_SPECIAL through the product's BOOTH column; any other parent returns
	 * null.
	 */
	public static CustomSimpleCursorAdapter getRelatedCompaniesSection(Context context, Meglink meglink) {
		
		DatabaseEntityAliases parentEntity = meglink.getEntity();
		String parentUuid = escapeLiteral(meglink.getUuid());
		
		// Companies are listed from the BOOTH table, joined to the parent entity
		
		DatabaseEntityAliases originEntity = DatabaseEntityAliases.BOOTH;
		
		CustomSimpleCursorAdapter adapter = 
				createQueryAdapter(context, originEntity, null);
		ListQueryProvider cursorQueryProvider = 
				adapter.getQueryProvider();
		
		switch (parentEntity) {
			case SESSION:
								
				String[] projection = null;
				// Clears whatever projection AdapterFactory set, before the session join is added.
				cursorQueryProvider.projection = projection;
				
				String join = 
						" join " +
						DatabaseEntityAliases.SESSION +
						" on " +
						DatabaseEntityAliases.SESSION +
						"." +
						EntityColumns.SPONSORED_BY +
						" = " +
						originEntity +
						"." +
						EntityColumns.UUID;
			
				cursorQueryProvider.join = join;
			
				// Filters on the joined session's UUID, so only booths that sponsor that session
				// remain.
				String query = 
						DatabaseEntityAliases.SESSION +
						"." +
						EntityColumns.UUID +
						" = " +
						"'" +
						parentUuid +
						"'";
				
				cursorQueryProvider.query = query;
			
				break;
			case PRODUCT:
			case PRODUCT_SPECIAL:
				
				// Uses real table names from DatabaseEntityHelper rather than the entity aliases
				// used in the SESSION case.
				String trackTableName = 
						DatabaseEntityHelper.getTableName(DatabaseEntityAliases.TRACK);
				String boothTableName = DatabaseEntityHelper.getTableName(originEntity);
				String productTableName = 
						DatabaseEntityHelper.getTableName(DatabaseEntityAliases.PRODUCT);
				
				// join and query were declared in the SESSION case; they share the switch's scope,
				// so here they are only assigned. The left join keeps booths that have no track,
				// while the inner product join keeps only the booth that owns the product.
				join = 
					" left join " +
					trackTableName +
					" on " +
					trackTableName +
					"." + 
					EntityColumns.TRACK.UUID +
					" = " +
					boothTableName +
					"." + 
					((EntityColumns.BOOTH) null).TRACK_UUID +
					" join " +
					productTableName +
					" on " +
					productTableName +
					"." +
					EntityColumns.PRODUCT.BOOTH +
					" = " +
					boothTableName +
					"." +
					((EntityColumns.BOOTH) null).UUID;
				
				cursorQueryProvider.join = join;
				query = 
					productTableName +
					"." +
					EntityColumns.PRODUCT.UUID +
					" = " +
					"'" +
					parentUuid +
					"'";
				cursorQueryProvider.query = query;
				
		
				break;
		default:
			return null;
		}
		
		adapter.setQueryProvider(cursorQueryProvider);
		adapter.setEntity(DatabaseEntityAliases.BOOTH);
		
		return adapter;
	}
	
	public static CustomSimpleCursorAdapter getDocumentsSection(
			Context context) {
	
		// Lists documents with AdapterFactory's default DOCUMENT query, marked as documents.
		CustomSimpleCursorAdapter adapter = AdapterFactory
					.adapterForId(
							(Activity) context, 
							DatabaseEntityAliases.DOCUMENT, 
							true);
		adapter.setIsDocument(true);
		adapter.setEntity(DatabaseEntityAliases.DOCUMENT);
		return adapter;
	}
	
	public static CustomSimpleCursorAdapter getRelatedModeratorsSection(Context context, Meglink meglink) {
		
		DatabaseEntityAliases parentEntity = meglink.getEntity();
		String parentUuid = escapeLiteral(meglink.getUuid());

		// Only sessions have moderators here; any other parent returns null.
		if (parentEntity == DatabaseEntityAliases.SESSION) {
			
			String query =
					DatabaseEntityAliases.MODERATOR +
					"." +
					EntityColumns.SESSIONUUID +
					" = " +
					"'" +
					parentUuid +
					"'";
			
			// Rows come from the RELATED_MODERATORS adapter filtered on MODERATOR.SESSIONUUID, but
			// the entity is set to PERSON so the rows are treated as people.
			CustomSimpleCursorAdapter adapter =
					createQueryAdapter(context, DatabaseEntityAliases.RELATED_MODERATORS, query);
			
			ListQueryProvider cursorQueryProvider =
					adapter.getQueryProvider();
			adapter.setDisplaySection(
					true, 
					cursorQueryProvider.sectionColumnName);
			adapter.setDisplaySection(
					true, 
					cursorQueryProvider.sectionColumnName);
				
			adapter.setQueryProvider(cursorQueryProvider);
			adapter.setEntity(DatabaseEntityAliases.PERSON);
			
			return adapter;
		}
		return null;
	}
	
	public static CustomSimpleCursorAdapter getProductsSection(
			Context context) {

		CustomSimpleCursorAdapter adapter = 
				AdapterFactory
						.adapterForId(
								(Activity) context, 
								DatabaseEntityAliases.PRODUCT, 
								true);
		
		adapter.setEntity(DatabaseEntityAliases.PRODUCT);
		
		return adapter;
	}

	/**
	 * Lists sessions linked to the meglink's record. The parent-specific filter is built in the
	 * switch below, and the flag-dependent condition from DetailViewSectionQueryFactory is
	 * appended to it. Section grouping depends on the preview flag.
	 */
	public static CustomSimpleCursorAdapter getSessionsSection(
			Context context,
			String cellValue,
			Meglink meglink, 
			boolean allRelated,
			boolean preview,
			boolean isSubSession,
			String sectionColumnName) {

		DatabaseEntityAliases parentEntity = meglink.getEntity();
		String parentUuid = escapeLiteral(meglink.getUuid());

		CustomSimpleCursorAdapter adapter = 
				createQueryAdapter(context, DatabaseEntityAliases.SESSION, null);
		
		if (preview) {
			
			// When the call comes from getRelatedSection with preview set, cellValue is always one
			// of these three keys, so the else branch is reached only by other callers.
			if (cellValue.equalsIgnoreCase("all_related_preview_sessions") ||
					cellValue.equalsIgnoreCase("related_preview_sessions") ||
					cellValue.equalsIgnoreCase("related_sub_preview_sessions")) {
				adapter.setDisplaySection(
						true,
						sectionColumnName);
			} else {
				adapter.setDisplaySection(
						false,
						null);
			}
			
		} else {
			
			// Non-preview lists are always grouped by start time, and the caller's
			// sectionColumnName is ignored.
			adapter.setDisplaySection(
					true, 
					EntityColumns.SESSION.START_TIME_EPOCH);
		}
		
		adapter.setIsInDetailView();
		adapter.setIsSubSession(isSubSession);
		
		ListQueryProvider cursorQueryProvider = 
				adapter.getQueryProvider();
		
		String query = null;
		
		// Appended directly after each filter with no separator, so a non-empty value must carry
		// its own leading space and operator.
		String safeQuery = 
				DetailViewSectionQueryFactory
					.getRelatedSessionQuery(allRelated, preview, isSubSession);
		
		switch (parentEntity) {
			case SESSION:
				
				// Child sessions store their parent as text; a parent UUID abc gives "PARENT like
				// '%abc%'" followed by the appended condition.
				query = EntityColumns.SESSION.PARENT +
						" like '%" +
						parentUuid +
						"%'" +
						safeQuery;
				break;
				
			case BOOTH:
				
				// Booth parents match exactly on SPONSORED_BY, not by substring.
				query = EntityColumns.SESSION.SPONSORED_BY +
						"=" +
						"'" +
						parentUuid + 
						"'" +
						safeQuery;
				break;
			case RELATED_MODERATORS:
			case PERSON:
			case SPEAKER:
			case PEOPLE:

				query = 
						EntityColumns.SESSION.MODERATOR +
						" like '%" +
						parentUuid + 
						"%'" +
						safeQuery;
				
				break;
			case LOCATION:
			case SESSION_LOCATION:
				// Same value as parentUuid, computed again from the meglink.
				String locationUuid = escapeLiteral(meglink.getUuid());
				
				// Sub sessions are only listed when enabled in the event configuration
				boolean showSubsessionsInLocation = CurrentEventConfigurationProvider.isShowSubsessionsInLocationEnabled();
				// With the setting on, every session at the location is listed. With it off,
				// "PARENT is null" keeps only top-level sessions. In both cases the appended
				// condition follows.
				if (showSubsessionsInLocation) {
					query = 
							EntityColumns.SESSION.LOCATION +
							" like '%" +
							locationUuid + 
							"%'";
				} else {
					query = 
							EntityColumns.SESSION.LOCATION +
							" like '%" +
							locationUuid + 
							"%' and " +
							EntityColumns.SESSION.PARENT + 
							" is null";
				}
				query += safeQuery;
				break;
			// Other parent entities leave query null, the same as the unfiltered state
			// createQueryAdapter set up.
			default:
			}
		
		cursorQueryProvider.query = query;
		adapter.setQueryProvider(cursorQueryProvider);

        // Whether stars are shown in the list comes from the current event configuration at build
        // time.
        adapter.setStarInListEnabled(CurrentEventConfigurationProvider.isShowStarInListEnabled());

        adapter.setEntity(DatabaseEntityAliases.SESSION);
		return adapter;
	}

	@SuppressWarnings("unused")
	@SuppressLint("InflateParams")
	public static SecondaryActionsAdapter getSecondaryActionsSection(Context context) {
		
		String[] from = {};
		int[] to = {};
		int layout = R.layout.secondary_action_button_layout;

		SecondaryActionsAdapter secondaryActionsAdapter = new SecondaryActionsAdapter(
				context, 
				layout, 
				null, 
				from, 
				to, 
				0);
		
		return secondaryActionsAdapter;
	}
	
	/**
	 * The shared starting point for filtered lists. It always overwrites the provider's query,
	 * including with null. The session check reads dbEntity from the provider that AdapterFactory
	 * returned, not the alias passed in. Session providers get the shared session ordering; all
	 * others get the per-entity sort order.
	 */
	public static CustomSimpleCursorAdapter createQueryAdapter(
			Context mContext, 
			DatabaseEntityAliases databaseEntity, 
			String query) {
		
		CustomSimpleCursorAdapter adapter = AdapterFactory
				.adapterForId(
						(Activity) mContext, 
						databaseEntity,
						true);
		adapter.setIsInDetailView();
		adapter.getQueryProvider().query = query;
		if (DatabaseUtils.isSessionEntity(adapter.getQueryProvider().dbEntity)){
			adapter.getQueryProvider()
					.sortOrder = DatabaseEntityHelper.getSessionSortByOrder();
		}else{
			adapter.getQueryProvider()
					.sortOrder = DatabaseEntityHelper.getSortOrder(databaseEntity);
		}
		
		return adapter;
	}

	/**
	 * Doubles single quotes so a value like O'Neil becomes O''Neil and stays inside the quoted SQL
	 * literal. A null value is returned as null, and string concatenation then writes it into the
	 * query as the text "null".
	 */
	private static String escapeLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}
}
