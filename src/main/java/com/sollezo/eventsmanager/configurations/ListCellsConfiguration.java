/*
 * Turns the event's configuration into the ordered labels shown under the list cells for fourteen
 * kinds of list. The constructor gives each kind a default array of label identifier names.
 * populateConfigurationValues replaces any array that the event's "config" object names, then
 * rebuilds every label list from its array through the string-based getBottomLabelListForEntity.
 * The entity-based overload later hands callers the prebuilt list for a database entity alias, so
 * the label lists stay empty until populateConfigurationValues has run with a non-null
 * configuration. The people separation flag is only stored and exposed here.
 */
package com.sollezo.eventsmanager.configurations;

import com.sollezo.adapters.listbottomlabel.BottomLabel;
import com.sollezo.adapters.listbottomlabel.ListViewBottomLabelUtils;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.eventsmanager.Configuration;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class ListCellsConfiguration extends Configuration {
    /**
     * Resolved labels per kind, in display order. populateConfigurationValues replaces each list
     * wholesale rather than appending to it, so a reference taken before a later call still points
     * at the old list.
     */
    public ArrayList<BottomLabel> attendeesBottomLabelList = new ArrayList<>();
    public ArrayList<BottomLabel> scanBottomLabelList = new ArrayList<>();
    public ArrayList<BottomLabel> newsBottomLabelList = new ArrayList<>();
    public ArrayList<BottomLabel> boothBottomLabelList = new ArrayList<>();
    public ArrayList<BottomLabel> sessionBottomLabelList = new ArrayList<>();
    public ArrayList<BottomLabel> productBottomLabelList = new ArrayList<>();
    public ArrayList<BottomLabel> productCategoryBottomLabelList = new ArrayList<>();
    public ArrayList<BottomLabel> documentBottomLabelList = new ArrayList<>();
    public ArrayList<BottomLabel> listBottomLabelList = new ArrayList<>();
    public ArrayList<BottomLabel> brandBottomLabelList = new ArrayList<>();
    public ArrayList<BottomLabel> peopleBottomLabelList = new ArrayList<>();
    public ArrayList<BottomLabel> messageBottomLabelList = new ArrayList<>();
    public ArrayList<BottomLabel> conversationBottomLabelList = new ArrayList<>();
    public ArrayList<BottomLabel> meetingBottomLabelList = new ArrayList<>();

    /**
     * Identifier names per kind, in the form of BottomLabelIdentifier constant names. These feed
     * the lists above, and editing one has no effect on its list until populateConfigurationValues
     * runs again.
     */
    public String[] attendeesBottomLabelIdentifiers;
    public String[] scanBottomLabelIdentifiers;
    public String[] newsBottomLabelIdentifiers;
    public String[] boothBottomLabelIdentifiers;
    public String[] sessionBottomLabelIdentifiers;
    public String[] peopleBottomLabelIdentifiers;
    public String[] documentBottomLabelIdentifiers;
    public String[] productBottomLabelIdentifiers;
    public String[] productCategoryBottomLabelIdentifiers;
    public String[] brandBottomLabelIdentifiers;
    public String[] listBottomLabelIdentifiers;
    public String[] messageBottomLabelIdentifiers;
    public String[] conversationBottomLabelIdentifiers;
    public String[] meetingBottomLabelIdentifiers;

    /**
     * Starts false and changes only when the config has "bottom_labels_people_separated_enabled".
     * Nothing in this class reads it apart from the getter.
     */
    public boolean peopleBottomLabelSeparated;

    /**
     * The defaults use enum name() strings so they have the same form as configured strings and
     * can be compared with them, as the document check in populateConfigurationValues does.
     */
    public ListCellsConfiguration(String eventIdentifier) {
        // Attendees and conversations share the default order POSITION, COMPANY, DESCRIPTION.
        // Where ROW_BOTTOM appears in a default below, it is always the last entry.
        attendeesBottomLabelIdentifiers = new String[]{ListViewBottomLabelUtils.BottomLabelIdentifier.POSITION.name(), ListViewBottomLabelUtils.BottomLabelIdentifier.COMPANY.name(), ListViewBottomLabelUtils.BottomLabelIdentifier.DESCRIPTION.name()};
        scanBottomLabelIdentifiers = new String[]{ListViewBottomLabelUtils.BottomLabelIdentifier.COMPANY.name()};
        newsBottomLabelIdentifiers = new String[]{ListViewBottomLabelUtils.BottomLabelIdentifier.DESCRIPTION.name()};
        boothBottomLabelIdentifiers = new String[]{ListViewBottomLabelUtils.BottomLabelIdentifier.PEOPLE.name(), ListViewBottomLabelUtils.BottomLabelIdentifier.LOCATION.name(), ListViewBottomLabelUtils.BottomLabelIdentifier.DESCRIPTION.name(), ListViewBottomLabelUtils.BottomLabelIdentifier.ROW_BOTTOM.name()};
        sessionBottomLabelIdentifiers = new String[]{ListViewBottomLabelUtils.BottomLabelIdentifier.PEOPLE.name(), ListViewBottomLabelUtils.BottomLabelIdentifier.TIME.name(), ListViewBottomLabelUtils.BottomLabelIdentifier.EXHIBITOR.name(), ListViewBottomLabelUtils.BottomLabelIdentifier.LOCATION.name(), ListViewBottomLabelUtils.BottomLabelIdentifier.DESCRIPTION.name(), ListViewBottomLabelUtils.BottomLabelIdentifier.ROW_BOTTOM.name()};
        peopleBottomLabelIdentifiers = new String[]{ListViewBottomLabelUtils.BottomLabelIdentifier.COUNTRY.name(), ListViewBottomLabelUtils.BottomLabelIdentifier.POSITION.name(), ListViewBottomLabelUtils.BottomLabelIdentifier.COMPANY.name(), ListViewBottomLabelUtils.BottomLabelIdentifier.EXHIBITOR.name(), ListViewBottomLabelUtils.BottomLabelIdentifier.DESCRIPTION.name(), ListViewBottomLabelUtils.BottomLabelIdentifier.ROW_BOTTOM.name()};
        documentBottomLabelIdentifiers = new String[]{ListViewBottomLabelUtils.BottomLabelIdentifier.DESCRIPTION.name(), ListViewBottomLabelUtils.BottomLabelIdentifier.FILE_INFORMATION.name(), ListViewBottomLabelUtils.BottomLabelIdentifier.ROW_BOTTOM.name()};
        productBottomLabelIdentifiers = new String[]{ListViewBottomLabelUtils.BottomLabelIdentifier.EXHIBITOR.name(), ListViewBottomLabelUtils.BottomLabelIdentifier.DESCRIPTION.name(), ListViewBottomLabelUtils.BottomLabelIdentifier.ROW_BOTTOM.name()};
        productCategoryBottomLabelIdentifiers = new String[]{ListViewBottomLabelUtils.BottomLabelIdentifier.EXHIBITOR.name(), ListViewBottomLabelUtils.BottomLabelIdentifier.LOCATION.name(), ListViewBottomLabelUtils.BottomLabelIdentifier.ROW_BOTTOM.name()};
        brandBottomLabelIdentifiers = new String[]{ListViewBottomLabelUtils.BottomLabelIdentifier.EXHIBITOR.name(), ListViewBottomLabelUtils.BottomLabelIdentifier.LOCATION.name()};
        // The lists kind has no default labels, so its cells show none unless
        // "bottom_labels_lists" supplies some.
        listBottomLabelIdentifiers = new String[]{};
        messageBottomLabelIdentifiers = new String[]{ListViewBottomLabelUtils.BottomLabelIdentifier.DESCRIPTION.name()};
        conversationBottomLabelIdentifiers = new String[]{ListViewBottomLabelUtils.BottomLabelIdentifier.POSITION.name(), ListViewBottomLabelUtils.BottomLabelIdentifier.COMPANY.name(), ListViewBottomLabelUtils.BottomLabelIdentifier.DESCRIPTION.name()};
        meetingBottomLabelIdentifiers = new String[]{ListViewBottomLabelUtils.BottomLabelIdentifier.PEOPLE.name(), ListViewBottomLabelUtils.BottomLabelIdentifier.TIME.name(), ListViewBottomLabelUtils.BottomLabelIdentifier.LOCATION.name()};

        // The event identifier and the package name go into inherited Configuration state; nothing
        // in this class reads them back.
        setEventIdentifier(eventIdentifier);
        packageName = "android_list_cells";
    }

    /**
     * method to get a list of BottomLabels which needs to be drawn for an specified entity type
     *
     * @param bottomLabelIdentifiers array of identifiers of bottom labels
     * @return list of BottomLabels from the received identifiers
     */
    public ArrayList<BottomLabel> getBottomLabelListForEntity(String[] bottomLabelIdentifiers) {
        // The input order is kept and duplicates are not removed, so ["COMPANY", "COMPANY"] yields
        // two labels if COMPANY resolves.
        ArrayList<BottomLabel> bottomLabels = new ArrayList<>();
        // If the array of identifiers is null, we will return and empty array of bottom labels
        if (bottomLabelIdentifiers == null) {
            return bottomLabels;
        }
        for (String bottomLabelIdentifierString : bottomLabelIdentifiers) {
            // Each string goes through two lookups: first to a BottomLabelIdentifier, then to the
            // BottomLabel for that identifier.
            BottomLabel bottomLabel = ListViewBottomLabelUtils.getBottomLabelFromString(ListViewBottomLabelUtils.getBottomLabelIdentifierFromString(bottomLabelIdentifierString));
            // A string whose lookup yields null is dropped without error, so an unknown configured
            // name shrinks the list instead of failing. For ["TIME", "UNKNOWN"], only the TIME
            // label remains if UNKNOWN resolves to null.
            if (bottomLabel != null) {
                bottomLabels.add(bottomLabel);
            }
        }

        return bottomLabels;
    }

    public boolean isPeopleBottomLabelSeparated() {
        return peopleBottomLabelSeparated;
    }

    @Override
    public void populateConfigurationValues() throws JSONException {
        // With no configuration loaded, this returns before any list is built, so every label list
        // keeps its initial empty value even though default identifiers exist.
        if (configuration == null) return;

        // getJSONObject throws JSONException when "config" is missing or is not an object, and
        // every list then stays as it was before the call.
        JSONObject config = configuration.getJSONObject("config");
        // Handler bottom labels for scans
        if (config.has("bottom_labels_scans")) {
            // Each kind below follows the same pattern. A present key replaces the identifier
            // array. An absent key keeps the current array, which is the constructor default or a
            // value set by an earlier call.
            scanBottomLabelIdentifiers = toSegmentsArray(config.getString("bottom_labels_scans"), true);
        }
        // The list is rebuilt whether or not the key was present, so the first call also turns
        // untouched defaults into labels.
        scanBottomLabelList = getBottomLabelListForEntity(scanBottomLabelIdentifiers);

        // Handler separated people bottom labels
        if (config.has("bottom_labels_people_separated_enabled")) {
            // The flag is overwritten only when the key exists, so a later configuration without
            // the key keeps the last value set.
            peopleBottomLabelSeparated = config.getBoolean("bottom_labels_people_separated_enabled");
        }

        // Handler bottom label for attendees
        if (config.has("bottom_labels_attendees")) {
            attendeesBottomLabelIdentifiers = toSegmentsArray(config.getString("bottom_labels_attendees"), true);
        }
        attendeesBottomLabelList = getBottomLabelListForEntity(attendeesBottomLabelIdentifiers);

        // Handler bottom label for news
        if (config.has("bottom_labels_news")) {
            newsBottomLabelIdentifiers = toSegmentsArray(config.getString("bottom_labels_news"), true);
        }
        newsBottomLabelList = getBottomLabelListForEntity(newsBottomLabelIdentifiers);

        // Handler bottom label for booths
        if (config.has("bottom_labels_booths")) {
            boothBottomLabelIdentifiers = toSegmentsArray(config.getString("bottom_labels_booths"), true);
        }
        boothBottomLabelList = getBottomLabelListForEntity(boothBottomLabelIdentifiers);

        // Handler bottom label for sessions
        if (config.has("bottom_labels_sessions")) {
            sessionBottomLabelIdentifiers = toSegmentsArray(config.getString("bottom_labels_sessions"), true);
        }
        sessionBottomLabelList = getBottomLabelListForEntity(sessionBottomLabelIdentifiers);

        // Handler bottom label for people
        if (config.has("bottom_labels_people")) {
            peopleBottomLabelIdentifiers = toSegmentsArray(config.getString("bottom_labels_people"), true);
        }
        peopleBottomLabelList = getBottomLabelListForEntity(peopleBottomLabelIdentifiers);

        // Handler bottom label for documents
        if (config.has("bottom_labels_documents")) {
            documentBottomLabelIdentifiers = toSegmentsArray(config.getString("bottom_labels_documents"), true);

            // The Document entity has always the FILE_INFORMATION bottom label present
            ArrayList<String> segments = new ArrayList<>(Arrays.asList(documentBottomLabelIdentifiers));
            // FILE_INFORMATION is appended at the end only when it is missing. Configured segments
            // [DESCRIPTION] become [DESCRIPTION, FILE_INFORMATION], while a value that already
            // names it keeps it in its configured position.
            if (!segments.contains(ListViewBottomLabelUtils.BottomLabelIdentifier.FILE_INFORMATION.name())) {
                segments.add(ListViewBottomLabelUtils.BottomLabelIdentifier.FILE_INFORMATION.name());
                // The array is replaced only when something was added; otherwise the array from
                // toSegmentsArray is used as it is.
                documentBottomLabelIdentifiers = segments.toArray(new String[segments.size()]);
            }
        }
        // When the key is absent, the default document array already contains FILE_INFORMATION, so
        // the label is also present for unconfigured events.
        documentBottomLabelList = getBottomLabelListForEntity(documentBottomLabelIdentifiers);

        // Handler bottom label for products
        if (config.has("bottom_labels_products")) {
            productBottomLabelIdentifiers = toSegmentsArray(config.getString("bottom_labels_products"), true);
        }
        productBottomLabelList = getBottomLabelListForEntity(productBottomLabelIdentifiers);

        // Handler bottom label for products categories
        if (config.has("bottom_labels_productcategories")) {
            productCategoryBottomLabelIdentifiers = toSegmentsArray(config.getString("bottom_labels_productcategories"), true);
        }
        productCategoryBottomLabelList = getBottomLabelListForEntity(productCategoryBottomLabelIdentifiers);

        // Handler bottom label for brands
        if (config.has("bottom_labels_brands")) {
            brandBottomLabelIdentifiers = toSegmentsArray(config.getString("bottom_labels_brands"), true);
        }
        brandBottomLabelList = getBottomLabelListForEntity(brandBottomLabelIdentifiers);

        // Handler bottom label for lists
        if (config.has("bottom_labels_lists")) {
            listBottomLabelIdentifiers = toSegmentsArray(config.getString("bottom_labels_lists"), true);
        }
        listBottomLabelList = getBottomLabelListForEntity(listBottomLabelIdentifiers);

        // Handler bottom label for generic messages
        if (config.has("bottom_labels_generic_messages")) {
            messageBottomLabelIdentifiers = toSegmentsArray(config.getString("bottom_labels_generic_messages"), true);
        }
        messageBottomLabelList = getBottomLabelListForEntity(messageBottomLabelIdentifiers);

        // Handler bottom label for conversations
        if (config.has("bottom_labels_conversation_messages")) {
            conversationBottomLabelIdentifiers = toSegmentsArray(config.getString("bottom_labels_conversation_messages"), true);
        }
        conversationBottomLabelList = getBottomLabelListForEntity(conversationBottomLabelIdentifiers);

        // Handler bottom label for meetings
        if (config.has("bottom_labels_meeting_messages")) {
            meetingBottomLabelIdentifiers = toSegmentsArray(config.getString("bottom_labels_meeting_messages"), true);
        }
        meetingBottomLabelList = getBottomLabelListForEntity(meetingBottomLabelIdentifiers);
    }

    /**
     * Returns the stored list object itself rather than a copy. A caller that adds or removes
     * labels changes what every later caller gets for that kind, until populateConfigurationValues
     * replaces the list.
     */
    public ArrayList<BottomLabel> getBottomLabelListForEntity(DatabaseEntityHelper.DatabaseEntityAliases entity) {
        ArrayList<BottomLabel> bottomLabelArrayList = new ArrayList<>();
        // A null entity gets a new empty list that is not tied to the configuration, the same
        // result as an alias with no case below.
        if (entity == null) return bottomLabelArrayList;

        switch (entity) {
            case PERSON:
            case PEOPLE:
            case SPEAKER:
            case RELATED_MODERATORS: {
                // Four person-like aliases share the single people list and therefore the one
                // "bottom_labels_people" setting.
                bottomLabelArrayList = peopleBottomLabelList;
                break;
            }
            case DOCUMENT: {
                bottomLabelArrayList = documentBottomLabelList;
                break;
            }
            case SESSION: {
                bottomLabelArrayList = sessionBottomLabelList;
                break;
            }
            case BOOTH: {
                bottomLabelArrayList = boothBottomLabelList;
                break;
            }
            case EVENT_NEWS: {
                bottomLabelArrayList = newsBottomLabelList;
                break;
            }
            case ATTENDEES: {
                bottomLabelArrayList = attendeesBottomLabelList;
                break;
            }
            case SCAN: {
                bottomLabelArrayList = scanBottomLabelList;
                break;
            }
            case PRODUCT: {
                bottomLabelArrayList = productBottomLabelList;
                break;
            }
            case PRODUCT_CATEGORY: {
                bottomLabelArrayList = productCategoryBottomLabelList;
                break;
            }
            case BRAND: {
                bottomLabelArrayList = brandBottomLabelList;
                break;
            }
            case LISTS: {
                bottomLabelArrayList = listBottomLabelList;
                break;
            }
            case Message: {
                bottomLabelArrayList = messageBottomLabelList;
                break;
            }
            case Conversation: {
                bottomLabelArrayList = conversationBottomLabelList;
                break;
            }
            case Meeting: {
                bottomLabelArrayList = meetingBottomLabelList;
                break;
            }
            // Aliases not listed land here and keep the fresh empty list created above, so adding
            // a new alias needs its own case to get labels.
            default:
                break;
        }

        // For matched aliases this is the shared configured list, and for all others it is an
        // independent empty list.
        return bottomLabelArrayList;
    }
}
