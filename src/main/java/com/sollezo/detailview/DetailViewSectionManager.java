/*
 * Maps each entity kind to ordered string keys for its detail-view sections and its primary and
 * secondary action buttons. It also gives the localized title for a section key and builds the
 * favorite button for an entity's current favorite state. Each list method switches on the
 * DatabaseEntityAliases value and lets related kinds share one array through case fall-through.
 * Any other kind falls back to a default array, and the chosen array is wrapped in a new
 * ArrayList. Favorite buttons read FavoritesManager once when built, so after a toggle the button
 * must be rebuilt to show the new text and icon.
 */
package com.sollezo.detailview;

import android.content.Context;

import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.sollezo.detailview.sections.DetailViewButton;
import com.sollezo.detailview.sections.DetailViewButton.DetailViewButtonType;
import com.sollezo.favorites.FavoritesManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Which sections and action buttons a detail view shows for each kind of entity, in display order.
 */
public class DetailViewSectionManager {

    /**
     * A new, changeable list on every call: the detail view inserts and removes titles in it.
     */
    public static List<String> getDetailViewSectionTitlesList(Context context, DatabaseEntityAliases entity, String uuid) {
        String[] sections;
        // Switching on a null enum throws NullPointerException, so callers must pass a kind.
        switch (entity) {
            case BOOTH:
            case TOP_SPONSOR:
                sections = new String[]{"header", "note", "primary_actions", "description", "company_portrait", "address",
                        "contact_details", "social_networks", "related_contact_person", "related_sessions", "related_products",
                        "related_brands", "related_categories", "related_documents", "secondary_actions"};
                break;
            case PRODUCT:
            case PRODUCT_SPECIAL:
                sections = new String[]{"header", "note", "primary_actions", "description", "related_companies",
                        "contact_details", "related_documents", "secondary_actions"};
                break;
            case SESSION:
                sections = new String[]{"header", "note", "primary_actions", "description", "related_people",
                        "related_sessions", "related_companies", "related_documents", "secondary_actions"};
                break;
            case PERSON:
            case PEOPLE:
            case SPEAKER:
            case MODERATOR:
            case RELATED_MODERATORS:
                sections = new String[]{"header", "note", "primary_actions", "description", "contact_details",
                        "social_networks", "related_sessions", "related_documents", "secondary_actions"};
                break;
            case LOCATION:
            case SESSION_LOCATION:
                sections = new String[]{"header", "primary_actions", "description", "related_sessions"};
                break;
            // News uses its own header and description keys. getSectionTitle returns null for
            // news_header and news_description, but looks up "detail_section_news_enclosures" for
            // the enclosures section.
            case EVENT_NEWS:
                sections = new String[]{"news_header", "news_description", "news_enclosures", "primary_actions", "secondary_actions"};
                break;
            case ATTENDEES:
                sections = new String[]{"header", "opt_in_out", "primary_actions", "note", "about_me", "about_my_company",
                        "contact_details", "social_networks", "secondary_actions"};
                break;
            case SCAN:
                sections = new String[]{"header", "category", "primary_actions", "note", "contact_details", "address"};
                break;
            case MORE_TAB:
                sections = new String[]{"header", "description_web", "contact_details"};
                break;
            case Meeting:
                sections = new String[]{"header", "related_attendee"};
                break;
            // A kind that needs other sections than this fallback must get its own case above.
            default:
                sections = new String[]{"header", "primary_actions", "description", "secondary_actions"};
                break;
        }
        // Arrays.asList returns a fixed-size list backed by the array, whose add and remove throw
        // UnsupportedOperationException. Copying it into an ArrayList gives the caller a list it
        // can grow and shrink.
        return new ArrayList<>(Arrays.asList(sections));
    }

    /**
     * Primary actions start with "favorite" for every kind except two: EVENT_NEWS gets only
     * "link", and ATTENDEES puts "message" and "meeting" first.
     */
    public static ArrayList<String> getDetailViewPrimaryActionsForEntity(Context context, DatabaseEntityAliases entity, String uuid) {
        String[] actions;
        switch (entity) {
            case SESSION:
                actions = new String[]{"favorite", "add_to_calendar", "locate_in_map", "recurring", "question", "survey", "voting", "rating"};
                break;
            case BOOTH:
            case TOP_SPONSOR:
            case PRODUCT:
            case PRODUCT_SPECIAL:
            case LOCATION:
            case SESSION_LOCATION:
                actions = new String[]{"favorite", "locate_in_map"};
                break;
            case PERSON:
            case PEOPLE:
            case SPEAKER:
            case MODERATOR:
            case RELATED_MODERATORS:
            // SCAN falls through with the person kinds, so changing their actions also changes the
            // actions for scans.
            case SCAN:
                actions = new String[]{"favorite", "add_to_contacts"};
                break;
            case ATTENDEES:
                actions = new String[]{"message", "meeting", "favorite", "edit", "availability"};
                break;
            case EVENT_NEWS:
                actions = new String[]{"link"};
                break;
            default:
                actions = new String[]{"favorite"};
                break;
        }
        return new ArrayList<>(Arrays.asList(actions));
    }

    /**
     * Every kind gets "share" except ATTENDEES, whose five keys do not include it. BOOTH and
     * TOP_SPONSOR add "add_to_contacts" before "share".
     */
    public static ArrayList<String> getDetailViewSecondaryActionsForEntity(Context context, DatabaseEntityAliases entity, String uuid) {
        String[] actions;
        switch (entity) {
            case ATTENDEES:
                actions = new String[]{"add_to_contacts", "change_password", "download", "logout", "delete"};
                break;
            case BOOTH:
            case TOP_SPONSOR:
                actions = new String[]{"add_to_contacts", "share"};
                break;
            default:
                actions = new String[]{"share"};
                break;
        }
        return new ArrayList<>(Arrays.asList(actions));
    }

    /**
     * The localized title shown above a section, or null for sections shown without one (header,
     * actions and the opt-in switch).
     */
    public static String getSectionTitle(String section, DatabaseEntityAliases entity) {
        // A null key yields null, the same result as an untitled section, so callers cannot tell
        // the two apart.
        if (section == null) {
            return null;
        }
        // The key is lowercased both for matching and for the lookup, so "Related_Sessions"
        // resolves through "detail_section_related_sessions".
        switch (section.toLowerCase()) {
            case "header":
            case "news_header":
            case "primary_actions":
            case "secondary_actions":
            case "opt_in_out":
            case "news_description":
                // news_description is untitled too. Plain "description" is not, and is looked up
                // as "detail_section_description".
                return null;
            default:
                return LocalizationManager.getString("detail_section_" + section.toLowerCase());
        }
    }

    /**
     * The favorite button for the current state: "unfavorite" with the filled icon when the entity
     * is a favorite. favoriteId is the id the favorite is stored under when it differs from uuid.
     */
    public static DetailViewButton getFavoriteDetailViewButton(Context context, String uuid, String favoriteId) {
        // A non-null favoriteId wins over uuid, and this overload always builds a PRIMARY button.
        return createFavoriteButton(context, favoriteId != null ? favoriteId : uuid, DetailViewButtonType.PRIMARY);
    }

    /**
     * Rebuilds the given favorite button after a toggle, keeping its place among the primary or
     * secondary actions.
     */
    public static DetailViewButton getFavoriteDetailViewButton(Context context, String uuid, DetailViewButton button) {
        // The uuid is checked as given, with no favoriteId fallback. button must be non-null,
        // since its type is read.
        return createFavoriteButton(context, uuid, button.getType());
    }

    public static DetailViewButton createFavoriteButton(Context context, String uuid, DetailViewButtonType type) {
        // State is read once, so the returned button does not follow later favorite changes.
        boolean favorited = FavoritesManager.getInstance(context).isFavorited(uuid);
        // The first argument stays "favorite" in both states while the text and icon flip. A
        // favorited uuid gives "unfavorite" with action_myplan_on; otherwise it gives "favorite"
        // with action_myplan_off.
        return new DetailViewButton("favorite", type, favorited ? "unfavorite" : "favorite",
                favorited ? R.drawable.action_myplan_on : R.drawable.action_myplan_off);
    }
}
