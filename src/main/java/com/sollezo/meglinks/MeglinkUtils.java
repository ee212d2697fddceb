package com.sollezo.meglinks;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.sollezo.LocalizationManager;
import com.sollezo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.main.FragmentLauncher;
import com.sollezo.menu.MenuManager;
import com.sollezo.permissions.PermissionsManager;
import com.sollezo.utils.FragmentUtils;

import org.json.JSONObject;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Builds and inspects meglinks: the app's internal links of the form
 * {@code meglink://[events/<event identifier>/]<entity>/<uuid or action>[?key=value...]}.
 */
public class MeglinkUtils {

    public static final String MEGLINK_HEADER = "meglink://";
    public static final String MEGLINK_EVENTS_HEADER = "meglink://events/";

    public static final String MEGLINK_PDF = "meglink://pdf";
    public static final String MEGLINK_SETTINGS = "meglink://settings";
    public static final String MEGLINK_LEGAL = "meglink://legal";
    public static final String MEGLINK_LEGAL_DATA_POLICY = "meglink://legal/data_policy";
    public static final String MEGLINK_LEGAL_EMAIL_NOTICE = "meglink://legal/email_notice";
    public static final String MEGLINK_LEGAL_TERMS_OF_SERVICE = "meglink://legal/terms_of_service";
    public static final String MEGLINK_LICENCES = "meglink://licences";
    public static final String MEGLINK_SUPPORT = "meglink://support";
    public static final String MEGLINK_DEVELOPER_OPTIONS = "meglink://developer_options";
    public static final String MEGLINK_UPDATE = "meglink://update";
    public static final String MEGLINK_INBOX = "meglink://inbox";
    public static final String MEGLINK_ATTENDEE_COLLECTION = "meglink://networking/attendees/collection";
    public static final String MEGLINK_SESSION_COLLECTION = "meglink://sessions/collection";
    public static final String MEGLINK_TYPES_COLLECTION = "meglink://tracks/collection";
    public static final String MEGLINK_CATEGORIES_COLLECTION = "meglink://categories/collection";
    public static final String MEGLINK_NEWS_COLLECTION = "meglink://news/collection";

    /**
     * Parameter keys a meglink may carry.
     */
    public enum MeglinkParams {
        all,
        show_all,
        show_parent_sessions,
        show_subsessions,
        show_preview,
        preview,
        upcoming,
        show_upcoming,
        show_title_banner,
        show_loading,
        show_recommended_in_section
    }

    /**
     * Adds the current event's identifier to a meglink that names none, e.g.
     * "meglink://sessions" becomes "meglink://events/&lt;id&gt;/sessions". Links that already name
     * an event, "meg-" links, other schemes and links without a current event are returned as
     * they are; null stays null.
     */
    public static String constructMeglinkWithEventIdentifier(String link) {
        if (link == null) {
            return null;
        }
        String trimmedLink = link.replace(" ", "");
        if (!trimmedLink.startsWith(MEGLINK_HEADER) || trimmedLink.startsWith(MEGLINK_EVENTS_HEADER)
                || trimmedLink.equalsIgnoreCase("meglink://events")) {
            return trimmedLink;
        }

        Event currentEvent = EventsManager.getInstance().getCurrentEvent();
        if (currentEvent == null || TextUtils.isEmpty(currentEvent.getIdentifier())) {
            return trimmedLink;
        }
        return MEGLINK_EVENTS_HEADER + currentEvent.getIdentifier() + "/" + trimmedLink.substring(MEGLINK_HEADER.length());
    }

    /**
     * Turns the social login callback (meg-&lt;app&gt;://path?service=...&amp;code=...) into a meglink
     * carrying all its parameters. A JSON "state" parameter (Facebook) is unpacked into plain
     * parameters as well.
     */
    public static String reconstructMeglinkWithSocialParametersFromUri(Uri uri) {
        StringBuilder link = new StringBuilder(MEGLINK_HEADER);
        if (uri.getHost() != null) {
            link.append(uri.getHost());
        }
        if (uri.getPath() != null) {
            link.append(uri.getPath());
        }

        Hashtable<String, String> parameters = new Hashtable<>();
        for (String name : uri.getQueryParameterNames()) {
            String value = uri.getQueryParameter(name);
            if (value == null) {
                continue;
            }
            parameters.put(name, value);
            if (name.equals("state")) {
                try {
                    JSONObject state = new JSONObject(value);
                    Iterator<String> keys = state.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        if (!parameters.containsKey(key) && !state.isNull(key)) {
                            parameters.put(key, state.get(key).toString());
                        }
                    }
                } catch (Exception e) {
                    // a plain state token, kept as it is
                }
            }
        }
        return getLinkWithParameters(link.toString(), parameters);
    }

    /**
     * "meglink://&lt;entity&gt;/&lt;uuid&gt;".
     */
    public static String getDetailViewMeglink(DatabaseEntityAliases alias, String uuid) {
        return MEGLINK_HEADER + getEntityPathName(alias) + "/" + uuid;
    }

    /**
     * Detail meglink inside the given event: "meglink://events/&lt;id&gt;/&lt;entity&gt;/&lt;uuid&gt;".
     */
    public static String getDetailViewWithIdentifierMeglink(String eventIdentifier, DatabaseEntityAliases alias, String uuid) {
        if (TextUtils.isEmpty(eventIdentifier)) {
            return getDetailViewMeglink(alias, uuid);
        }
        return MEGLINK_EVENTS_HEADER + eventIdentifier + "/" + getEntityPathName(alias) + "/" + uuid;
    }

    /**
     * "meglink://&lt;entity&gt;/collection".
     */
    public static String getCollectionMeglink(DatabaseEntityAliases alias) {
        return MEGLINK_HEADER + getEntityPathName(alias) + "/collection";
    }

    private static String getEntityPathName(DatabaseEntityAliases alias) {
        if (alias == null) {
            return DatabaseEntityAliases.NONE.name().toLowerCase(Locale.ROOT);
        }
        if (alias == DatabaseEntityAliases.PRODUCT_SPECIAL) {
            return DatabaseEntityAliases.PRODUCT.name().toLowerCase(Locale.ROOT);
        }
        return alias.name().toLowerCase(Locale.ROOT);
    }

    /**
     * Appends the parameters (URL-encoded) to the link's query.
     */
    public static String getLinkWithParameters(String link, Hashtable<String, String> parameters) {
        if (link == null || parameters == null || parameters.isEmpty()) {
            return link;
        }
        StringBuilder builder = new StringBuilder(link);
        char separator = link.indexOf('?') == -1 ? '?' : '&';
        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
            builder.append(separator).append(Uri.encode(parameter.getKey())).append('=').append(Uri.encode(parameter.getValue()));
            separator = '&';
        }
        return builder.toString();
    }

    /**
     * The given title when it is not empty, else the localized name of the entity's screen.
     */
    public static String getTitleForEntity(DatabaseEntityAliases alias, String title) {
        if (!TextUtils.isEmpty(title) || alias == null) {
            return title;
        }
        String key;
        switch (alias) {
            case SESSION:
            case SESSIONS:
                key = "menu_section_your_event_sessions";
                break;
            case BOOTH:
            case BOOTHS:
                key = "menu_section_your_event_exhibitors";
                break;
            case TOP_SPONSOR:
                key = "menu_section_your_event_top_sponsors";
                break;
            case PRODUCT:
            case PRODUCTS:
            case PRODUCT_SPECIAL:
                key = "menu_section_your_event_products";
                break;
            case PRODUCT_CATEGORY:
                key = "menu_section_your_event_categories";
                break;
            case BRAND:
            case BRANDS:
                key = "menu_section_your_event_brands";
                break;
            case DOCUMENT:
            case DOCUMENTS:
                key = "menu_section_your_event_documents";
                break;
            case PERSON:
            case PEOPLE:
            case MODERATOR:
            case RELATED_MODERATORS:
                key = "menu_section_meg_persons";
                break;
            case SPEAKER:
                key = "menu_section_your_event_speakers";
                break;
            case MAP:
            case LOCATION:
            case LOCATIONS:
            case BOOTH_LOCATION:
            case SESSION_LOCATION:
                key = "menu_section_your_event_maps";
                break;
            case MORE_TAB:
            case PAGES:
                key = "menu_section_your_event_more_tab";
                break;
            case EVENT_NEWS:
                key = "menu_section_notifications_eventnews";
                break;
            case FAVORITES:
            case FAVORITES_ONLY:
            case NOTES_ONLY:
            case NOTES:
            case FAVORITES_AND_NOTES:
                key = "menu_section_your_event_favorites";
                break;
            case ATTENDEES:
                key = "menu_section_networking_attendees";
                break;
            case Meeting:
                key = "menu_section_networking_meetings";
                break;
            case SCAN:
            case SCANS:
                key = "menu_section_networking_scans";
                break;
            default:
                return title;
        }
        return LocalizationManager.getString(key);
    }

    /**
     * The PDF or image actions (favourite, notes, share) belong to documents of the event's
     * content, i.e. a document meglink with a uuid.
     */
    public static boolean canShowActions(Meglink meglink) {
        return meglink != null
                && meglink.getEntity() == DatabaseEntityAliases.DOCUMENT
                && !TextUtils.isEmpty(meglink.getUuid());
    }

    /**
     * A viewer may go back to the last page read for documents and PDF links.
     */
    public static boolean canRestoreState(Meglink meglink) {
        return meglink != null && (meglink.getEntity() == DatabaseEntityAliases.DOCUMENT || meglink.isPDF());
    }

    /**
     * The show_recommended_in_section parameter: recommended rows also stay in the regular list.
     */
    public static boolean isShowRecommendedInSection(Meglink meglink) {
        return meglink != null
                && Boolean.parseBoolean(meglink.getMeglinkParameterValue(MeglinkParams.show_recommended_in_section.name()));
    }

    /**
     * False when the meglink is restricted, when the current event is no longer accessible, or
     * when a restricted menu entry covers the same entity.
     */
    public static boolean isMeglinkAccessible(Activity activity, Meglink meglink) {
        if (activity == null || meglink == null) {
            return false;
        }
        if (meglink.getRestrictedItem() != null) {
            return false;
        }
        Event currentEvent = EventsManager.getInstance().getCurrentEvent();
        if (currentEvent != null && !PermissionsManager.getInstance(activity).isEventAccessible(currentEvent)) {
            return false;
        }
        return !MenuManager.getInstance(activity).isMeglinkRestricted(meglink);
    }

    /**
     * Opens the link from outside an event (e.g. the events list): a link into an event that is
     * not the current one launches that event with the link, anything else is opened here.
     */
    public static void redirectToMeglink(Context context, String link) {
        if (!(context instanceof Activity) || TextUtils.isEmpty(link)) {
            return;
        }
        Meglink meglink = new Meglink(link);
        Event event = meglink.getEvent();
        Event currentEvent = EventsManager.getInstance().getCurrentEvent();
        if (event != null && (currentEvent == null || !TextUtils.equals(event.getIdentifier(), currentEvent.getIdentifier()))) {
            FragmentUtils.launchEvent(event, context, meglink, null);
        } else {
            FragmentLauncher.handleMeglink((Activity) context, meglink);
        }
    }
}
