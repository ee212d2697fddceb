/*
 * Wraps a link string and derives from it the parameters, flags, path, entity, action and uuid
 * that other code reads through the get, has and is methods. The String constructor and
 * setLinkWithParameters run the full pipeline: spaces are removed, parameters are parsed from the
 * whole link, flag parsers read those parameters and strip '/all', '/preview', '/upcoming' and
 * '/note' segments from link, and only then are path pieces, entity, action and uuid computed from
 * the shortened link. The other two constructors take the flags as given and only re-derive
 * parameters, path pieces, entity, action and uuid. Most classification methods are substring
 * tests on link, and equals and hashCode compare the link ignoring case.
 */
package com.sollezo.meglinks;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.EventsManager;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.StringTokenizer;

import org.jetbrains.annotations.NotNull;

/**
 * Object that mainly encapsulates a meglink with extended functionalities like methods to verify
 * what kind of meglink is this, and storing some tags that depends for example on event.
 */

public class Meglink implements Parcelable {

    /**
     * Current link with spaces removed; flag parsers cut their segments from it, and normalizeLink
     * drops a trailing slash that resolveEntity, extractAction and parseUuid append again
     * afterwards.
     */
    public String link;
    /**
     * Set only through setUrl; nothing here derives it from link, and neither the parcel nor clone
     * carries it.
     */
    public String url;
    /**
     * Parsed from link before any flag segment is stripped, so it reflects the link as passed in;
     * getParameters turns a null value into an empty list.
     */
    public ArrayList<MeglinkParameter> parameters;
    /**
     * Comes from a parameter or the link in the String constructor and setLinkWithParameters, and
     * is copied as given by the other constructors; getEvent looks it up.
     */
    public String eventIdentifier;
    /**
     * Defaults to true and is neither parceled nor cloned, so such copies start at true again.
     */
    public boolean fullScreen = true;
    public boolean allEnabled = false;
    public boolean preview = false;
    public boolean upcoming = false;
    /**
     * Scheme, '://', authority and path as parsed by java.net.URI, without query or fragment; a
     * new object keeps null here if link is null or cannot be parsed.
     */
    public String path;
    public String[] pathPieces;
    /**
     * resolveEntity sets NONE before anything else, so a null or empty link leaves NONE.
     */
    public DatabaseEntityHelper.DatabaseEntityAliases entity;
    /**
     * Last slash-separated segment with the query string kept; an empty string when link is null
     * or empty.
     */
    public String action;
    public boolean socialLoginWebsite = false;
    public boolean inbox = false;
    public boolean video = false;
    /**
     * isHtml treats null or whitespace-only text as no html.
     */
    public String html = null;
    /**
     * parseUuid computes this only while it is null, so setLinkWithParameters keeps the uuid found
     * at construction.
     */
    public String uuid;
    public boolean note = false;
    public RestrictedItem restrictedItem = null;


    /**
     * Reads values in exactly the order writeToParcel writes them. Flags come from the parcel, not
     * from the link, whose flag segments were already stripped when it was written; parameters,
     * path pieces, entity, action and uuid are derived again, while url, restrictedItem and
     * fullScreen keep their defaults.
     */
    public Meglink(Parcel in) {

        // ----- Set link
        this.link = in.readString();
        setLink(link);

        // ----- Parse parameters
        parseParameters();

        // ----- Assign remaining data members
        this.eventIdentifier = in.readString();
        // Each boolean travels as an int, 1 meaning true.
        this.allEnabled = in.readInt() == 1;
        this.preview = in.readInt() == 1;
        this.upcoming = in.readInt() == 1;
        this.socialLoginWebsite = in.readInt() == 1;
        this.inbox = in.readInt() == 1;
        this.video = in.readInt() == 1;
        this.note = in.readInt() == 1;
        this.html = in.readString();

        // ----- Parse path pieces
        parsePathPieces();

        resolveEntity();
        extractAction();
        parseUuid();
    }

    public Meglink(String link) {

        // ----- Set link and parameters
        setLink(link);
        parseParameters();

        // ----- Parse event identifier
        parseEventIdentifier();
        // ----- Check if all items are enabled
        parseAllFlag();
        // ----- Check if it is a preview
        parsePreviewFlag();
        // ----- Check if it is upcoming
        parseUpcomingFlag();
        // ----- Set social login flag
        this.socialLoginWebsite = false;
        // ----- Check if it is inbox
        parseInboxFlag();
        // ----- Set video flag
        setIsVideo(false);
        // ----- Set html
        setHtml(null);
        // ----- Check if note
        parseNoteFlag();

        // ----- Parse path pieces
        parsePathPieces();

        resolveEntity();
        extractAction();
        parseUuid();
    }

    /**
     * Takes flags and html as given without reading link, so flag segments still present in link
     * stay there. getSubstructedMeglink and clone use it to put the same flags on a new object.
     */
    public Meglink(String link, String eventIdentifier,
                   boolean allEnabled, boolean preview, boolean upcoming, boolean socialLoginWebsite, boolean inbox, boolean video, String html, boolean note) {

        // ----- Fields
        setLink(link);
        parseParameters();
        this.eventIdentifier = eventIdentifier;
        this.allEnabled = allEnabled;
        this.preview = preview;
        this.upcoming = upcoming;
        this.socialLoginWebsite = socialLoginWebsite;
        this.inbox = inbox;
        this.video = video;
        this.html = html;
        this.note = note;

        // ----- Parse path pieces
        parsePathPieces();

        resolveEntity();
        extractAction();
        parseUuid();
    }

    // ----- Helpers

    /**
     * Parse URL causing this meglink, extracting all parameters in a ArrayList of MeglinkParameter
     * and storing this list to the internal list field.
     */
    public final void parseParameters() {
        parameters = MeglinkParameterUtils.extractParameters(this);
    }

    public final String normalizeLink() {
        // ----- Check if valid
        if (link == null) return null;

        // ----- Look for links with more than one char
        // ----- If slash at the end, remove for checking last piece
        if (link.length() < 1) return null;
        if (link.substring(link.length() - 1).equals("/")) {
            link = link.substring(0, link.length() - 1);
        }
        link = link.replace(" ", "");
        return link;
    }

    /**
     * Resolves the database entity the link refers to.
     */
    public final void resolveEntity() {
        // ----- Default
        this.entity = DatabaseEntityHelper.DatabaseEntityAliases.NONE;

        // ----- Check if valid
        if (link == null) return;

        // ----- Look for links with more than one char
        // ----- If slash at the end, remove for checking last piece
        try {
            // Remembered before normalizing so the slash can be put back at the end; a lone '/' or
            // the text 'null' does not count.
            boolean hasSlashAtEnd = !link.isEmpty() &&
                    !link.equals("null") &&
                    (link.length() > 1) &&
                    (link.substring(link.length() - 1).equals("/"));
            // Assigning the result also turns an empty link into null, which the next check
            // returns on.
            link = normalizeLink();

            if (link == null || link.isEmpty() || link.equals("null")) {
                return;
            }

            // ----- Get entity
            if (link.contains("/")) {
                // ----- Check if it is only element after slash
                String s1 = link.substring(link.lastIndexOf("/"));
                String result = link.replace(s1, "");
                entity = DatabaseEntityHelper.resolveToDatabaseEntity(result.substring(result.lastIndexOf("/") + 1));
            } else {
                // A link with no slash at all, such as 'sessions', is resolved as a whole.
                entity = DatabaseEntityHelper.resolveToDatabaseEntity(link);
            }

            // ----- Add slash again if needed
            if (hasSlashAtEnd) link = link.concat("/");

        } catch (Exception e) {e.printStackTrace();}
    }

    /**
     * Extract action meglink
     */
    public final void extractAction() {
        // ----- Init
        action = "";

        // ----- Check if valid
        if (link == null) return;

        // ----- Look for links with more than one char
        // ----- If slash at the end, remove for checking last piece
        try {

            // Same bookkeeping as resolveEntity: note the trailing slash, normalize, read, then
            // restore it.
            boolean hasSlashAtEnd = !link.isEmpty() &&
                    !link.equals("null") &&
                    (link.length() > 1) &&
                    (link.substring(link.length() - 1).equals("/"));

            link = normalizeLink();

            // Without any slash the whole link becomes the action, and the query is kept:
            // 'sessions/abc?x=1' gives 'abc?x=1'.
            if (link == null) return;

            // ----- Get action
            action = link.substring(link.lastIndexOf("/") + 1);

            // ----- Add slash again if needed
            if (hasSlashAtEnd) link = link.concat("/");

        } catch (Exception e) {e.printStackTrace();}
    }

    /**
     * Extract the uuid from the last piece of the link, without query parameters.
     */
    public final void parseUuid() {
        // ---- Checks on init
        if (uuid != null) return;
        // Starts empty so that a null or failing link leaves an empty uuid instead of null.
        uuid = "";
        if (link == null) return;


        // ----- Look for links with more than one char
        // ----- If slash at the end, remove for checking last piece
        try {
            boolean  hasSlashAtEnd = !link.isEmpty() &&
                    !link.equals("null") &&
                    (link.length() > 1) &&
                    (link.substring(link.length() - 1).equals("/"));
            boolean hasParams = this.link.indexOf('?') != -1;

            link = normalizeLink();
            if (link == null) return;

            // ----- Get uuid from link
            if (hasParams) {
                // If '?' comes before the last slash, the end index is below the start, substring
                // throws, the catch swallows it and uuid stays empty.
                uuid = link.substring(link.lastIndexOf("/") + 1, link.indexOf('?'));
            } else {
                uuid = link.substring(link.lastIndexOf("/") + 1);
            }

            // ----- Add slash again if needed
            if (hasSlashAtEnd) link = link.concat("/");
        } catch (Exception e) {e.printStackTrace();}
    }

    /**
     * This method, given a link, can extract the event identifier.
     */
    public final void parseEventIdentifier() {
        // ----- Take the event identifier from the parameters if present
        if (hasParameter("eventIdentifier")) {
            // A parameter wins over the link, with 'eventIdentifier' tried before
            // 'event_identifier'; key matching ignores case.
            eventIdentifier = getMeglinkParameterValue("eventIdentifier");
            return;
        }else if(hasParameter("event_identifier")){
            eventIdentifier = getMeglinkParameterValue("event_identifier");
            return;
        }

        // ----- Auxiliary link to parse event identifier
        String auxiliaryLink = MeglinkUtils.constructMeglinkWithEventIdentifier(link);

        if (auxiliaryLink == null) return;

        // ----- Remove 'meg-' header if needed
        if (auxiliaryLink.startsWith("meg-")) {
            int index = auxiliaryLink.indexOf("/") + 2;
            String toRemove = auxiliaryLink.substring(0, index);
            auxiliaryLink = auxiliaryLink.replace(toRemove, "");
        }

        // ----- Remove meglink if needed
        if (auxiliaryLink.startsWith("meglink")) {
            int index = auxiliaryLink.indexOf("/") + 2;
            String toRemove = auxiliaryLink.substring(0, index);
            auxiliaryLink = auxiliaryLink.replace(toRemove, "");
        }

        // ----- Remove 'events'
        if (auxiliaryLink.contains("events")) {
            // Every 'events/' is removed, so 'events/abc/sessions' becomes 'abc/sessions'.
            auxiliaryLink = auxiliaryLink.replace("events/", "");
        }

        // ----- The link begins with the event identifier
        if (auxiliaryLink.isEmpty()) return;
        StringTokenizer tokenizer = new StringTokenizer(auxiliaryLink, "/");

        // StringTokenizer skips empty tokens, so the first non-empty piece is taken:
        // 'abc/sessions' gives 'abc'. A string made only of slashes has no token, and nextToken
        // throws.
        eventIdentifier = tokenizer.nextToken();
    }

    /**
     * This method returns a new object that means this meglink but without any reference
     * to the meglink header, etc.
     * @return non-null Meglink with substructed link.
     */
    public Meglink getSubstructedMeglink() {

        String substructedLink = this.link;

        // This uses contains, not startsWith, so the cut up to the first '/' plus two characters
        // happens whenever either word appears anywhere in the link.
        if (this.link.contains("meglink") || this.link.contains("meg-")) {
            String toRemove = this.link.substring(0, this.link.indexOf("/") + 2);
            substructedLink = substructedLink.replace(toRemove, "");
        }

        if (this.link.contains("events")) {
            Event currentEvent = EventsManager.getInstance().getCurrentEvent();

            if (currentEvent != null) {
                // Only the current event's segment goes; an 'events/' segment naming another event
                // stays.
                substructedLink = substructedLink.replace("events/" + currentEvent.getIdentifier() + "/", "");
            }
        }

        // Flags are copied rather than parsed, so the new object keeps them although its link no
        // longer holds the flag segments.
        return new Meglink(substructedLink, this.eventIdentifier,
                this.allEnabled, this.preview, this.upcoming, this.socialLoginWebsite, this.inbox, this.video, this.html, this.note);
    }


    /**
     * Extract all enabled flag
     */
    public final void parseAllFlag() {
        // ----- Init
        allEnabled = false;

        // ----- Check if valid
        if (link == null) return;

        // Only a whole 'all' segment counts: it must follow a slash and be followed by '/', '?' or
        // the end, and matches tests the entire string. '/all?x=1' matches, '/allergies' does not.
        if (link.matches(".*/all([/?].*)?")) {
            link = link.replaceAll("/all(?=[/?]|$)", "");
            allEnabled = true;
        } else if (hasParameter(MeglinkUtils.MeglinkParams.all.name())) {
            // Keys are the enum constant names; Boolean.parseBoolean is true only for 'true' in
            // any case, false for null or any other text.
            allEnabled = Boolean.parseBoolean(getMeglinkParameterValue(MeglinkUtils.MeglinkParams.all.name()));

        } else if (hasParameter(MeglinkUtils.MeglinkParams.show_all.name())) {
            allEnabled = Boolean.parseBoolean(getMeglinkParameterValue(MeglinkUtils.MeglinkParams.show_all.name()));

        } else if (hasParameter(MeglinkUtils.MeglinkParams.show_parent_sessions.name()) && hasParameter(MeglinkUtils.MeglinkParams.show_subsessions.name()) && hasParameter(MeglinkUtils.MeglinkParams.show_preview.name())) {
            // This three-parameter case must come before the two-parameter one, which would
            // otherwise catch it and ignore show_preview.
            allEnabled = Boolean.parseBoolean(getMeglinkParameterValue(MeglinkUtils.MeglinkParams.show_parent_sessions.name())) &&
                    Boolean.parseBoolean(getMeglinkParameterValue(MeglinkUtils.MeglinkParams.show_subsessions.name())) &&
                    Boolean.parseBoolean(getMeglinkParameterValue(MeglinkUtils.MeglinkParams.show_preview.name()));

        } else if (hasParameter(MeglinkUtils.MeglinkParams.show_parent_sessions.name()) && hasParameter(MeglinkUtils.MeglinkParams.show_subsessions.name())) {
            allEnabled = Boolean.parseBoolean(getMeglinkParameterValue(MeglinkUtils.MeglinkParams.show_parent_sessions.name())) &&
                    Boolean.parseBoolean(getMeglinkParameterValue(MeglinkUtils.MeglinkParams.show_subsessions.name()));

        } else if (hasParameter(MeglinkUtils.MeglinkParams.show_subsessions.name())) {
            allEnabled = Boolean.parseBoolean(getMeglinkParameterValue(MeglinkUtils.MeglinkParams.show_subsessions.name()));
        }
    }

    /**
     * Extract preview flag
     */
    public final void parsePreviewFlag() {
        // ----- Init
        preview = false;

        // ----- Check if valid
        if (link == null) return;

        // A plain substring test, unlike parseAllFlag: '/preview' anywhere matches, even inside a
        // longer segment, and every occurrence is removed. A link segment wins over parameters,
        // and show_preview is read before preview.
        if (link.contains("/preview")) {
            link = link.replace("/preview", "");
            preview = true;
        } else if (hasParameter(MeglinkUtils.MeglinkParams.show_preview.name())) {
            preview = Boolean.parseBoolean(getMeglinkParameterValue(MeglinkUtils.MeglinkParams.show_preview.name()));
        } else if (hasParameter(MeglinkUtils.MeglinkParams.preview.name())) {
            preview = Boolean.parseBoolean(getMeglinkParameterValue(MeglinkUtils.MeglinkParams.preview.name()));
        }
    }

    /**
     * Extract upcoming flag
     */
    public final void parseUpcomingFlag() {
        // ----- Init
        upcoming = false;

        // ----- Check if valid
        if (link == null) return;

        // Same scheme as parsePreviewFlag: any '/upcoming' substring is removed and sets the flag;
        // otherwise 'upcoming' is read before 'show_upcoming'.
        if (link.contains("/upcoming")) {
            link = link.replace("/upcoming", "");
            upcoming = true;
        } else if (hasParameter(MeglinkUtils.MeglinkParams.upcoming.name())) {
            upcoming = Boolean.parseBoolean(getMeglinkParameterValue(MeglinkUtils.MeglinkParams.upcoming.name()));
        } else if (hasParameter(MeglinkUtils.MeglinkParams.show_upcoming.name())) {
            upcoming = Boolean.parseBoolean(getMeglinkParameterValue(MeglinkUtils.MeglinkParams.show_upcoming.name()));
        }
    }

    /**
     * Extract note flag
     */
    public final void parseNoteFlag() {
        // ----- Init
        note = false;

        // ----- Check if valid
        if (link == null) return;

        // Only a "/note" segment counts (not "notes", nor "note" inside a uuid such as "keynote"),
        // so links to the notes lists are not marked as a single note. That segment is stripped.
        if (link.matches(".*/note([/?].*)?")) {
            // replaceFirst removes only the first such segment; a second '/note' stays in link.
            link = link.replaceFirst("/note(?=[/?]|$)", "");
            note = true;
        }
    }

    /**
     * Extract inbox flag
     */
    public final void parseInboxFlag() {
        // ----- Init
        inbox = false;

        // ----- Check if valid
        if (link == null) return;

        // Substring tests only; unlike the other flag parsers it leaves link unchanged and reads
        // no parameter.
        if (link.contains("inbox") || link.contains("messages/collection") || link.contains("message/collection") || link.contains("messages") || link.contains("messages_inbox")) {
            inbox = true;
        }
    }

    /**
     * Extract path and path pieces
     */
    public final void parsePathPieces() {
        // On a null link, path and pathPieces keep whatever they held.
        if (link == null) return;

        try {
            // Malformed input makes URI throw URISyntaxException, which the catch swallows,
            // leaving path and pathPieces as they were.
            URI uri = new URI(link);
            String scheme = uri.getScheme();
            String authority = uri.getAuthority();
            String pathAux = uri.getPath();

            // A relative link such as 'sessions/123' has no scheme or authority, so path ends up
            // just 'sessions/123'.
            path = scheme; // ----- http

            if (authority != null) path = path != null ? path + "://" + authority : authority;
            // ----- www.google.com

            if (pathAux != null) path = path != null ? path + pathAux : pathAux; // ----- blog/atom

            // split drops trailing empty strings, so a trailing slash adds no empty last piece.
            if (path != null) pathPieces = path.split("/");

        } catch (Exception e) {e.printStackTrace();}
    }

    // ----- Getters and Setters

    public String getAction() {
        return action;
    }

    public DatabaseEntityHelper.DatabaseEntityAliases getEntity() {
        return entity;
    }

    /**
     * Looks the event up from eventIdentifier on every call; nothing is cached here.
     */
    public Event getEvent() {
        return EventsManager.getInstance().getEventFromIdentifier(getEventIdentifier());
    }

    public String getEventIdentifier() {
        return eventIdentifier;
    }

    public String getHtml() {
        return html;
    }

    public String getLink() {
        return link;
    }

    /**
     * The key match ignores case and the first matching parameter wins; a null key gives null.
     */
    public MeglinkParameter getMeglinkParameter(String parameterKey) {
        if (parameterKey == null)
            return null;

        if (getParameters() == null)
            return null;

        Iterator iterator = getParameters().iterator();

        while(iterator.hasNext()) {
            MeglinkParameter parameter = (MeglinkParameter)iterator.next();
            if (parameter.getKey() != null && parameter.getKey().equalsIgnoreCase(parameterKey))
                return parameter;
        }

        return null;
    }

    /**
     * Null both when the key is absent and when the matching value is null; hasParameter tells the
     * two apart.
     */
    public String getMeglinkParameterValue(String parameterKey) {
        if (parameterKey == null)
            return null;

        if (getParameters() == null)
            return null;

        Iterator iterator = getParameters().iterator();

        while(iterator.hasNext()) {
            MeglinkParameter parameter = (MeglinkParameter)iterator.next();
            if (parameter.getKey() != null && parameter.getKey().equalsIgnoreCase(parameterKey))
                return parameter.getValue();
        }

        return null;
    }

    public ArrayList<MeglinkParameter> getParameters() {
        // Never null: a null field yields a fresh empty list, so adding to that list stores
        // nothing on this object.
        return parameters != null ? parameters : new ArrayList<>();
    }

    public String getPath() {
        return path;
    }

    public String[] getPathPieces() {
        return pathPieces;
    }

    public RestrictedItem getRestrictedItem() {
        return restrictedItem;
    }

    public String getUrl() {
        return url;
    }

    public String getUuid() {
        return uuid;
    }

    /**
     * Ignores case like the getters, so 'Service' and 'service' find the same parameter.
     */
    public boolean hasParameter(String parameterKey) {
        if (parameterKey == null)
            return false;

        if (getParameters() == null)
            return false;

        Iterator iterator = getParameters().iterator();

        while(iterator.hasNext()) {
            MeglinkParameter meglinkParameter = (MeglinkParameter)iterator.next();
            if (meglinkParameter.getKey() != null && meglinkParameter.getKey().equalsIgnoreCase(parameterKey))
                return true;
        }

        return false;
    }

    public boolean hasParameters() {
        return getParameters() != null ? getParameters().size() > 0 : false;
    }

    public boolean hasServiceAsParameter() {
        // True only when a 'service' parameter exists and its value is non-null and non-empty.
        return getParameters() != null && hasParameter("service") && !TextUtils.isEmpty(getMeglinkParameterValue("service"));
    }

    public boolean isAllEnabled() {
        return allEnabled;
    }

    public boolean isCollection() {
        boolean collection = false;
        if (getPathPieces() != null && getPathPieces().length != 0) {
            Meglink substructed = getSubstructedMeglink();
            String firstPiece = substructed.getPathPieces()[0];
            String lastPiece = "";

            // Each getSubstructedMeglink call builds and parses a new Meglink; lastPiece holds the
            // second piece, or stays empty with only one.
            if (getSubstructedMeglink().getPathPieces().length > 1)
                lastPiece = getSubstructedMeglink().getPathPieces()[1];

            if (this.action != null && this.action.equalsIgnoreCase("collection")) {
                collection = true;
            } else if (this.path != null && this.path.contains("collection")) {
                collection = true;
            } else if (lastPiece != null && lastPiece.equals("collection")) {
                collection = true;
            } else if (DatabaseEntityHelper.isEntity(firstPiece) && TextUtils.isEmpty(lastPiece)) {
                collection = true;
            }

        } else {
            collection = false;
        }

        return collection;
    }

    /**
     * Every constructor runs extractAction, which sets action to at least an empty string;
     * 'coming_soon' may sit anywhere in action but must follow a slash in link.
     */
    public boolean isComingSoon() {
        return !TextUtils.isEmpty(link) && (
                this.action.contains("coming_soon") ||
                this.link.contains("/coming_soon")
        );

    }

    public boolean isCurrentEventMeglink() {
        if (link == null) return true;
        if (isEventsListMeglink()) return false;
        if (isWebsite()) return true;

        // ----- Meglink starting with 'meg-'
        if (link.startsWith("meg-")) return true;

        // ----- Check if 'events' in link, if no you are already on an event, so the link is considered from current event
        if (!link.contains("events")) return true;

        // ----- There is a current event?
        Event currentEvent = EventsManager.getInstance().getCurrentEvent();
        if (currentEvent == null) return false;

        // ----- If 'events' in link, you check for the event identifier
        // (a local copy: the meglink's own link stays as it is)
        String eventLink = MeglinkUtils.constructMeglinkWithEventIdentifier(link);
        if (eventLink == null) return false;
        eventLink = eventLink.replace(" ", "");

        // Either the current event's identifier or its uuid appearing anywhere in the built link
        // is enough.
        return (currentEvent.getIdentifier() != null && eventLink.contains(currentEvent.getIdentifier())) ||
                (currentEvent.getUuid() != null && eventLink.contains(currentEvent.getUuid()));
    }

    public boolean isEventsListMeglink() {
        return !TextUtils.isEmpty(link) && (link.equalsIgnoreCase("meglink://events") || link.equalsIgnoreCase("meglink://events/"));
    }

    public boolean isFavoriteMeglink() {
        if (link == null) return false;

        // Lowercasing with Locale.ROOT keeps the match independent of the device language; each
        // alias's toString text is searched as a substring.
        String lowercaseLink = link.toLowerCase(Locale.ROOT);
        String favorites = DatabaseEntityHelper.DatabaseEntityAliases.FAVORITES.toString().toLowerCase(Locale.ROOT);
        String favorites_notes = DatabaseEntityHelper.DatabaseEntityAliases.FAVORITES_AND_NOTES.toString().toLowerCase(Locale.ROOT);
        String notes_only = DatabaseEntityHelper.DatabaseEntityAliases.NOTES_ONLY.toString().toLowerCase(Locale.ROOT);
        String favorites_only = DatabaseEntityHelper.DatabaseEntityAliases.FAVORITES_ONLY.toString().toLowerCase(Locale.ROOT);
        String notes = DatabaseEntityHelper.DatabaseEntityAliases.NOTES.toString().toLowerCase(Locale.ROOT);

        return lowercaseLink.contains(favorites) ||
                lowercaseLink.contains(favorites_notes) ||
                lowercaseLink.contains(notes_only) ||
                lowercaseLink.contains(favorites_only)  ||
                lowercaseLink.contains(notes);
    }

    /**
     * Returns true if the entity current meglink is refering to is a flexible list type.
     * @return True if refering to flexible list, False if not.
     */
    public boolean isFlexibleList() {
        if (link == null)
            return false;

        return link.contains("lists");
    }

    /**
     * Same substructed-link approach as isCollection: an action of 'general' in any case,
     * 'general' anywhere in path, or a first piece equal to 'general'.
     */
    public boolean isGeneral() {
        boolean general = false;
        String firstPiece = "";

        if (getPathPieces() != null && getPathPieces().length != 0) {
            Meglink substructed = getSubstructedMeglink();
            firstPiece = substructed.getPathPieces()[0];

            if (this.action != null && this.action.equalsIgnoreCase("general")) {
                general = true;
            } else if (this.path != null && this.path.contains("general")) {
                general = true;
            } else if (!TextUtils.isEmpty(firstPiece) && firstPiece.equals("general")) {
                general = true;
            }
        }

        return general;
    }

    public boolean isHome() {
        return !TextUtils.isEmpty(link) && (link.contains("home") || link.contains("home_screen"));
    }

    public boolean isHtml() {
        // Whitespace-only html counts as none.
        return html != null && !TextUtils.isEmpty(html.trim());
    }

    public boolean isInbox() {
        return inbox;
    }

    public boolean isLegalMeglink() {
        return !TextUtils.isEmpty(link) && (link.contains("legal") ||
                link.contains("data_policy") ||
                link.contains("email_notice") ||
                link.contains("terms_of_service"));
    }

    public boolean isMail() {
        return !TextUtils.isEmpty(link) && (link.contains("mailto:") || link.contains("mail:"));
    }

    public boolean isMapMeglink() { return !TextUtils.isEmpty(link) && (link.contains("maps") || link.contains("map_halls_list")); }

    public boolean isMessageMeglink() { return link != null && (link.contains("message") || link.contains("message/")); }

    public boolean isNetworkingMeglink() {
        // && binds tighter than ||, so there are three alternatives: a link with networking,
        // attendee or scan that is neither favorite nor note and starts with neither 'meg-' nor
        // 'http'; any link with 'email_verification_successful'; or an action equal, ignoring
        // case, to 'password-reset-successful'.
        return link != null && !(isFavoriteMeglink() || isNote()) && (link.contains("networking") || link.contains("attendee") || link.contains("scan")) &&
                !(link.startsWith("meg-") || link.startsWith("http")) ||
                (link != null && link.contains("email_verification_successful")) ||
                (action != null && action.equalsIgnoreCase("password-reset-successful"));
    }

    public boolean isNote() {
        return note;
    }

    public boolean isPDF() {
        // '.pdf' in lower case is found anywhere, but upper-case '.PDF' only at the end.
        return !TextUtils.isEmpty(link) && (link.contains(".pdf") || link.endsWith(".pdf") || link.endsWith(".PDF"));
    }

    public boolean isPreview() {
        return preview;
    }

    public boolean isSocialLoginWebsite() {
        return socialLoginWebsite;
    }

    public boolean isTelephone() {
        // Matches scheme forms like 'tel:' and path segments like 'phone/' anywhere in the link.
        return !TextUtils.isEmpty(link) && (link.contains("tel:") ||
                link.contains("call:") ||
                link.contains("phone:") ||
                link.contains("tel/") ||
                link.contains("call/") ||
                link.contains("phone/"));
    }

    public boolean isUpcoming() {
        return upcoming;
    }

    public boolean isVideo() {
        return video;
    }

    public boolean isWebsite() {
        // 'http' already covers 'https'; a link starting with 'www' counts too.
        return !TextUtils.isEmpty(link) && (link.startsWith("http") || link.startsWith("https") || link.startsWith("www"));
    }

    public void setHtml(String html) {
        this.html = html;
    }

    public void setIsSocialLoginWebsite(boolean socialLoginWebsite) {
        this.socialLoginWebsite = socialLoginWebsite;
    }

    public void setIsVideo(boolean video) {
        this.video = video;
    }

    /**
     * Removes spaces only and re-derives nothing; setLinkWithParameters refreshes parameters,
     * flags, path, entity, action and uuid.
     */
    public void setLink(String link) {
        this.link = link;
        if (this.link == null) return;
        this.link = this.link.replace(" ", "");
    }

    /**
     * Reruns the String constructor's pipeline but keeps the current socialLoginWebsite, video and
     * html, which that constructor resets, and keeps the existing uuid because parseUuid skips a
     * non-null one. eventIdentifier also keeps its old value when no parameter or event segment
     * supplies one.
     */
    public void setLinkWithParameters(String link) {
        // ----- Init
        setLink(link);
        parseParameters();
        parseEventIdentifier();
        parseAllFlag();
        parsePreviewFlag();
        parseUpcomingFlag();
        setIsSocialLoginWebsite(socialLoginWebsite);
        parseInboxFlag();
        setIsVideo(video);
        setHtml(html);
        parseNoteFlag();

        // ----- Parse path pieces
        parsePathPieces();
        resolveEntity();
        extractAction();
        parseUuid();
    }

    /**
     * Replaces the parsed list without touching link or flags; the next parseParameters call
     * overwrites it.
     */
    public void setParameters(ArrayList<MeglinkParameter> parameters) {
        this.parameters = parameters;
    }

    public void setRestrictedItem(RestrictedItem restrictedItem) {
        this.restrictedItem = restrictedItem;
    }

    public void setShowAsFullScreen(boolean fullscreen) {
        this.fullScreen = fullscreen;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public boolean showAsFullScreen() {
        return fullScreen;
    }

    // ----- Comparisons

    /**
     * Comparison of this meglink with the passed object.
     * Only checks link and returns if true or false.
     * @param object
     */
    @Override
    public boolean equals(Object object) {
        // ----- Check null
        if (object == null)
            return false;

        // ----- Return true if the passed object is the same object
        if (object == this) {
            return true;
        }

        // ----- Return false if the passed object is not a meglink
        if (!(object instanceof Meglink)) {
            return false;
        }

        // ----- Casting
        Meglink other = (Meglink) object;

        // ----- Comparisons
        if (other.getLink() == null)
            return false;

        // Only links are compared, ignoring case, so meglinks differing only in flags or html are
        // equal; another object with a null link never is.
        return other.getLink().equalsIgnoreCase(this.link);
    }

    @Override
    public int hashCode() {
        if (link == null) return 0;
        int h = 0;
        for (int i = 0; i < link.length(); i++) {
            // Folding each char through upper and then lower case treats chars alike whenever
            // equalsIgnoreCase does, so 'ABC' and 'abc' hash the same, as equals requires; the
            // value wraps on overflow.
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(link.charAt(i)));
        }
        return h;
    }

    // ----- Parcelable

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Types and order must match the Parcel constructor's reads; uuid, url, parameters, path,
        // fullScreen and restrictedItem are not written and are re-derived or left at defaults on
        // read.
        dest.writeString(this.link);
        dest.writeString(this.eventIdentifier);
        dest.writeInt(this.allEnabled ? 1 : 0);
        dest.writeInt(this.preview ? 1 : 0);
        dest.writeInt(this.upcoming ? 1 : 0);
        dest.writeInt(this.socialLoginWebsite ? 1 : 0);
        dest.writeInt(this.inbox ? 1 : 0);
        dest.writeInt(this.video ? 1 : 0);
        dest.writeInt(this.note ? 1 : 0);
        dest.writeString(this.html);
    }

    // ----- Cloneable

    @Override @NotNull
    public Meglink clone() {
        // Builds a fresh object through the full constructor rather than Object.clone, so derived
        // fields are recomputed from link, a uuid given through setUuid is replaced by the parsed
        // one, and url, restrictedItem and fullScreen are not copied.
        return new Meglink(link, eventIdentifier, allEnabled, preview, upcoming, socialLoginWebsite, inbox, video, html, note);
    }

    // ----- CREATOR

    public static final Parcelable.Creator<Meglink> CREATOR = new Parcelable.Creator<Meglink>() {

        // Android calls this to rebuild a Meglink from a parcel, through the Parcel constructor.
        @Override
        public Meglink createFromParcel(Parcel source) {
            return new Meglink(source);
        }

        @Override
        public Meglink[] newArray(int size) {
            return new Meglink[size];
        }
    };
}
