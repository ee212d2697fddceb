/*
 * Routes a Meglink to whatever should show it. handleMeglink reads the bundle, drops empty or
 * restricted links, asks createFragment for a fragment, then applies the title, redirect,
 * side-pane and clear flags before placing it through addFragmentToBackStack or only attaching the
 * meglink. createFragment tests the link in a fixed order: social login callback, events list,
 * other event, device actions, video, PDF, web pages, app-level screens, legal, networking, then
 * event content. Each branch either returns a fragment or acts itself and returns null.
 * getPathWithoutEvent supplies the lower-case path that the app-level, legal and collection
 * branches match on, and private helpers build favourites, flexible list, more-tab, category and
 * detail screens, several from the first database row for a uuid.
 */
package com.sollezo.main;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;
import android.text.TextUtils;

import com.sollezo.LegalManager;
import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.database.DBQueriesProvider;
import com.sollezo.database.DBQuery;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.sollezo.database.generated.EntityColumns;
import com.sollezo.detailview.DetailViewFragment;
import com.sollezo.eventsmanager.AppConfigurationProvider;
import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.favorites.FavoriteEntity;
import com.sollezo.favorites.FavoritesListViewFragment;
import com.sollezo.fragments.ImprintFragment;
import com.sollezo.fragments.MoreTabFragment;
import com.sollezo.fragments.NoteFragment;
import com.sollezo.fragments.VideoFragment;
import com.sollezo.fragments.SollezoLoginWebviewFragment;
import com.sollezo.fragments.WebviewFragment;
import com.sollezo.inbox.InboxFragment;
import com.sollezo.inbox.MessageDetailViewFragment;
import com.sollezo.listview.CategoriesListViewFragment;
import com.sollezo.listview.ComingSoonFragment;
import com.sollezo.listview.ListQueryProvider;
import com.sollezo.listview.ListViewFragmentFactory;
import com.sollezo.listview.ListViewItemClickListenerImpl;
import com.sollezo.map.MapUtils;
import com.sollezo.meglinks.Meglink;
import com.sollezo.meglinks.MeglinkUtils;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.utils.DocumentUtils;
import com.sollezo.utils.FragmentUtils;
import com.sollezo.utils.MainUtils;
import com.sollezo.utils.NetworkingFragmentUtils;
import com.sollezo.utils.ShareUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Opens the screen a meglink names. Bundle keys: MEGLINK_BUNDLE (Meglink), TITLE_BUNDLE,
 * REDIRECT_MEGLINK (Meglink to continue with, e.g. after a login), ADD_TO_BACKSTACK (default
 * true; false only builds and returns the fragment), SUB_SCREEN (side pane), CLEAN_SUB_BACKSTACK
 * (clear the side pane first), QUERY_PROVIDER_BUNDLE (ListQueryProvider of the list the link was
 * picked from).
 */
public class FragmentLauncher {

    /**
     * Screens that exist outside of any event.
     */
    private static final List<String> APP_LEVEL_PATHS = Arrays.asList("settings", "licences", "support", "developer_options", "update");

    /**
     * Matched against the end of the lower-cased link with its query cut off, so "clip.MP4?t=3"
     * counts as video even when the meglink does not flag itself as one.
     */
    private static final List<String> VIDEO_EXTENSIONS = Arrays.asList(".mp4", ".m4v", ".3gp", ".webm", ".mkv");

    /**
     * Wraps a bare meglink under MEGLINK_BUNDLE so every other key takes its default:
     * ADD_TO_BACKSTACK true, no title, no redirect, and the side pane only when the link itself is
     * not full screen.
     */
    public static BaseFragment handleMeglink(Activity activity, Meglink meglink) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("MEGLINK_BUNDLE", meglink);
        return handleMeglink(activity, bundle);
    }

    /**
     * Returns the fragment built for the meglink (placed already unless ADD_TO_BACKSTACK is
     * false), or null when the link was handled otherwise (activity, dialog, intent, other event)
     * or names nothing.
     */
    public static BaseFragment handleMeglink(Activity activity, Bundle bundle) {
        // Nothing can be built or placed without both, so a missing activity or bundle ends the
        // call quietly.
        if (activity == null || bundle == null) {
            return null;
        }

        Meglink meglink = bundle.getParcelable("MEGLINK_BUNDLE");
        if (meglink == null || TextUtils.isEmpty(meglink.getLink())) {
            return null;
        }

        String title = bundle.getString("TITLE_BUNDLE");

        // Restricted items are handed to FragmentUtils before any fragment is built, so redirect,
        // side-pane and back-stack keys in the bundle have no effect for them.
        if (meglink.getRestrictedItem() != null) {
            FragmentUtils.handleRestrictedItem(activity, meglink, meglink.getRestrictedItem(), title);
            return null;
        }

        // Only the provider's query string is passed on, and createFragment uses it solely in the
        // collection branch.
        ListQueryProvider queryProvider = bundle.getParcelable("QUERY_PROVIDER_BUNDLE");
        BaseFragment fragment = createFragment(activity, meglink, title, queryProvider != null ? queryProvider.query : null);
        if (fragment == null) {
            return null;
        }

        // An empty or missing title keeps the title the fragment set for itself, such as the
        // flexible list or category title.
        if (!TextUtils.isEmpty(title)) {
            fragment.setTitle(title);
        }
        Meglink redirectMeglink = bundle.getParcelable("REDIRECT_MEGLINK");
        if (redirectMeglink != null) {
            fragment.setRedirectMeglink(redirectMeglink);
        }
        // The side pane is used when the bundle asks for it or the link is not full screen; the
        // bundle cannot force full screen for a link that is not.
        if (bundle.getBoolean("SUB_SCREEN", false) || !meglink.showAsFullScreen()) {
            fragment.setShowSubFragment(true);
        }
        if (bundle.getBoolean("CLEAN_SUB_BACKSTACK", false)) {
            fragment.setClearSubContainer(true);
        }

        // When the fragment is not placed, the meglink is still attached so the caller can place
        // it later with the same link.
        if (bundle.getBoolean("ADD_TO_BACKSTACK", true)) {
            addFragmentToBackStack(activity, fragment, meglink, true);
        } else {
            fragment.setMeglink(meglink);
        }
        return fragment;
    }

    /**
     * Places the fragment: in the activity's main container (or side pane) through
     * FragmentUtils, or over the whole content in activities without one (settings).
     */
    public static void addFragmentToBackStack(Activity activity, BaseFragment fragment, Meglink meglink, boolean addToBackStack) {
        if (activity == null || fragment == null) {
            return;
        }

        // Activities without fragment_container get the fragment over android.R.id.content
        // directly; commitAllowingStateLoss lets this run after the activity state was saved, with
        // the transaction lost if that state is restored.
        if (activity.findViewById(R.id.fragment_container) == null) {
            fragment.setMeglink(meglink);
            android.app.FragmentTransaction transaction = activity.getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, fragment);
            if (addToBackStack) {
                transaction.addToBackStack(null);
            }
            transaction.commitAllowingStateLoss();
            return;
        }

        // The drawer is closed before the push so the new screen is not hidden behind it.
        MainUtils.closeNavigationDrawer(activity);
        FragmentUtils.pushFragmentToBackStack(activity, fragment, meglink, addToBackStack);
    }

    /**
     * filterQuery narrows a collection (the query of the list the link came from).
     */
    private static BaseFragment createFragment(Activity activity, Meglink meglink, String title, String filterQuery) {
        String link = meglink.getLink();
        // Computed once up front, so every branch below compares against the same lower-case,
        // event-free path.
        String path = getPathWithoutEvent(meglink);

        // ----- Social login callback: finish the login with the returned code
        if (meglink.hasServiceAsParameter()) {
            // Checked first, so a login callback never reaches the event checks and is never shown
            // as a page.
            finishSocialLogin(activity, meglink);
            return null;
        }

        if (meglink.isEventsListMeglink()) {
            // Events-list links are consumed even when the list is disabled, then nothing opens
            // and null is returned.
            if (AppConfigurationProvider.isEventsListEnabled()) {
                FragmentUtils.launchEventsList(activity, null);
            }
            return null;
        }

        // ----- Links into another event (or into an event while none is open) launch that event
        Event currentEvent = EventsManager.getInstance().getCurrentEvent();
        if (!meglink.isCurrentEventMeglink() || (currentEvent == null && needsEventContent(meglink, path))) {
            Event event = meglink.getEvent();
            // The default event is the fallback only when the link names no event and none is
            // open.
            if (event == null && currentEvent == null) {
                event = EventsManager.getInstance().getDefaultEvent();
            }
            if (event != null) {
                FragmentUtils.launchEvent(event, activity, meglink, null);
            }
            // Returns null even when no event was found, so such a link is dropped without
            // feedback.
            return null;
        }

        // ----- Device actions
        if (meglink.isMail()) {
            // Everything after the first colon becomes the address, so a "mailto:" prefix is cut
            // off; with no colon indexOf gives -1 and the whole link is used.
            ShareUtils.sendEmail(activity, link.substring(link.indexOf(':') + 1), null);
            return null;
        }
        if (meglink.isTelephone()) {
            ShareUtils.callPhone(activity, link.replaceFirst("^.*?(tel|call|phone)[:/]+", ""));
            return null;
        }

        if (isVideo(meglink)) {
            // Shown as a dialog fragment right here rather than returned, so it never goes on the
            // back stack.
            VideoFragment videoFragment = VideoFragment.newInstance(title);
            videoFragment.setVideoPath(link);
            videoFragment.show(activity.getFragmentManager(), "VideoFragment");
            return null;
        }

        if (meglink.isPDF()) {
            // PDFs that are also website links open in the browser; others use the in-app PDF
            // viewer, in the side pane when the link is not full screen.
            if (meglink.isWebsite()) {
                MainUtils.openInBrowser(activity, link);
            } else {
                FragmentUtils.openPdfFragment(activity, meglink, link, meglink.getUuid(), "pdf", title, !meglink.showAsFullScreen());
            }
            return null;
        }

        // Tested before the general website branch, so a link matching both gets the login web
        // view rather than a plain one.
        if (meglink.isSocialLoginWebsite()) {
            // The sign-in page: its callback link logs in, and the login's answer closes it.
            SollezoLoginWebviewFragment loginFragment = SollezoLoginWebviewFragment.newInstance(title);
            loginFragment.setLink(meglink);
            return loginFragment;
        }
        if (meglink.isWebsite()) {
            WebviewFragment webviewFragment = WebviewFragment.newInstance(title);
            webviewFragment.setLink(meglink);
            return webviewFragment;
        }

        // ----- App-level screens
        if (APP_LEVEL_PATHS.contains(path)) {
            openAppLevelScreen(activity, path, meglink);
            return null;
        }
        if (meglink.isLegalMeglink()) {
            return openLegal(activity, path, title);
        }

        // Networking links are resolved by NetworkingFragmentUtils, and whatever it returns, null
        // included, is the result.
        if (meglink.isNetworkingMeglink()) {
            return NetworkingFragmentUtils.getNetworkingFragment(activity, meglink);
        }

        // ----- Event content
        if (meglink.isComingSoon()) {
            return ComingSoonFragment.newInstance();
        }
        // Home or an empty path, as for a bare link to the current event, resets to the root: the
        // side pane is removed, the back stack emptied and null returned.
        if (meglink.isHome() || path.isEmpty()) {
            FragmentUtils.removeSubContainerAndUpdateViews(activity);
            FragmentUtils.clearFragmentBackStack(activity);
            return null;
        }
        if (meglink.isGeneral()) {
            ImprintFragment imprintFragment = new ImprintFragment();
            Bundle imprintArguments = new Bundle();
            imprintArguments.putString(ImprintFragment.IDENTIFIER_BUNDLE_KEY, meglink.getUuid());
            imprintArguments.putString(ImprintFragment.TITLE_BUNDLE_KEY, title);
            imprintFragment.initFragment(imprintArguments);
            return imprintFragment;
        }
        if (meglink.isInbox()) {
            InboxFragment inboxFragment = new InboxFragment();
            inboxFragment.setMeglink(meglink);
            return inboxFragment;
        }
        if (meglink.isMessageMeglink()) {
            return MessageDetailViewFragment.newInstance(meglink);
        }
        if (meglink.isNote()) {
            return NoteFragment.newNotesEditor(meglink.getUuid(), meglink.getEntity());
        }
        if (meglink.isFavoriteMeglink()) {
            return createFavoritesFragment(activity, meglink);
        }
        if (meglink.isMapMeglink()) {
            MapUtils.showInMap(activity, meglink, DatabaseEntityAliases.MAP, null, null);
            return null;
        }
        // A flexible list that is not also a collection reads its items from the lists table; one
        // with both flags goes to the generic collection branch below.
        if (meglink.isFlexibleList() && !meglink.isCollection()) {
            return createFlexibleListFragment(activity, meglink);
        }
        // The only branch that uses filterQuery, so the originating list's query narrows just
        // collection screens.
        if (meglink.isCollection() || meglink.isFlexibleList()) {
            return ListViewFragmentFactory.getListViewFragment(activity, getCollectionEntity(meglink, path), filterQuery, true, meglink);
        }
        // Anything left is treated as a single entity link of the form entity/uuid.
        return createDetailFragment(activity, meglink, title);
    }

    /**
     * The part of the link after the header and the current event's "events/&lt;id&gt;/", without
     * query and trailing slash, e.g. "legal/data_policy".
     */
    private static String getPathWithoutEvent(Meglink meglink) {
        String path = meglink.getLink();
        int headerEnd = path.indexOf("://");
        if (headerEnd != -1) {
            path = path.substring(headerEnd + 3);
        }
        if (path.startsWith("events/") && !TextUtils.isEmpty(meglink.getEventIdentifier())) {
            // Pattern.quote keeps identifiers containing regex characters literal, and the
            // optional "/?" removes the slash so the path starts at the content.
            path = path.replaceFirst("^events/" + java.util.regex.Pattern.quote(meglink.getEventIdentifier()) + "/?", "");
        }
        int queryStart = path.indexOf('?');
        if (queryStart != -1) {
            path = path.substring(0, queryStart);
        }
        // A loop, so several trailing slashes are all removed.
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        // Locale.ROOT keeps the lower-casing independent of the device language, so the fixed path
        // names still match on, for example, Turkish devices.
        return path.toLowerCase(Locale.ROOT);
    }

    /**
     * Links that can only be shown inside an event.
     */
    private static boolean needsEventContent(Meglink meglink, String path) {
        // Every link not excluded here (collections, details, home, favourites and the like)
        // counts as event content, so with no current event it launches an event first.
        return !(meglink.isWebsite() || meglink.isMail() || meglink.isTelephone() || meglink.isPDF() || isVideo(meglink)
                || meglink.isLegalMeglink() || meglink.isNetworkingMeglink() || APP_LEVEL_PATHS.contains(path));
    }

    private static boolean isVideo(Meglink meglink) {
        // The meglink's own flag wins; the extension test below only catches plain file links.
        if (meglink.isVideo()) {
            return true;
        }
        String lowerCaseLink = meglink.getLink().toLowerCase(Locale.ROOT);
        int queryStart = lowerCaseLink.indexOf('?');
        if (queryStart != -1) {
            lowerCaseLink = lowerCaseLink.substring(0, queryStart);
        }
        for (String extension : VIDEO_EXTENSIONS) {
            if (lowerCaseLink.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The callback of a social login carries the service and the screen the login was started
     * from (redirectScreen); the networking manager exchanges the code for the session.
     */
    private static void finishSocialLogin(Activity activity, Meglink meglink) {
        NetworkingManager.NetworkingAuthenticationService service;
        try {
            // The service is matched by enum name, case-insensitively; an unknown name ends the
            // callback silently without logging in.
            service = NetworkingManager.NetworkingAuthenticationService.valueOf(meglink.getMeglinkParameterValue("service").toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return;
        }

        NetworkingManager.NetworkingAuthenticationType type = NetworkingManager.NetworkingAuthenticationType.LOGIN;
        // redirectScreen picks the authentication type by enum name, case-insensitively; a missing
        // or unknown value keeps LOGIN.
        String redirectScreen = meglink.getMeglinkParameterValue("redirectScreen");
        if (!TextUtils.isEmpty(redirectScreen)) {
            try {
                type = NetworkingManager.NetworkingAuthenticationType.valueOf(redirectScreen.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                type = NetworkingManager.NetworkingAuthenticationType.LOGIN;
            }
        }
        NetworkingManager.getInstance(activity).signUpOrLoginWithSocial(activity, meglink, type, service);
    }

    private static void openAppLevelScreen(Activity activity, String path, Meglink meglink) {
        // Each screen opened here goes to the side pane unless the link is full screen; settings
        // always starts its own activity.
        boolean showSubFragment = !meglink.showAsFullScreen();
        switch (path) {
            case "settings":
                FragmentUtils.startSettingsActivity(activity);
                break;
            case "licences":
                FragmentUtils.openLicensesFragment(activity, showSubFragment);
                break;
            case "support":
                // Support is told whether no event is open, since it can be reached from outside
                // any event.
                FragmentUtils.openSupportFragment(activity, EventsManager.getInstance().getCurrentEvent() == null, showSubFragment);
                break;
            case "developer_options":
                FragmentUtils.openDeveloperOptionsFragment(activity, showSubFragment);
                break;
            case "update":
                // An update link checks the open event's content and, in a BaseActivity, the app
                // content too; both can run for one link.
                Event currentEvent = EventsManager.getInstance().getCurrentEvent();
                if (currentEvent != null) {
                    currentEvent.checkForContentUpdates(activity, true);
                }
                if (activity instanceof BaseActivity) {
                    ((BaseActivity) activity).performAppContentUpdate(true, false);
                }
                break;
            default:
                break;
        }
    }

    /**
     * "legal" opens the legal list; its entries show their text in a web view.
     */
    private static BaseFragment openLegal(Activity activity, String path, String title) {
        // Only the last path piece counts, so "legal/data_policy" and "data_policy" give the same
        // key; any other key, "legal" included, opens the legal list.
        String key = path.substring(path.lastIndexOf('/') + 1);
        if (!key.equals("data_policy") && !key.equals("email_notice") && !key.equals("terms_of_service")) {
            FragmentUtils.openLegalFragment(activity);
            return null;
        }

        String legalText = LegalManager.getLegal(activity, key);
        // When no text is stored for the key, nothing is shown and null is returned.
        if (TextUtils.isEmpty(legalText)) {
            return null;
        }
        // Without a caller title the localized string for the key is used, e.g. the key
        // "terms_of_service".
        WebviewFragment webviewFragment = WebviewFragment.newInstance(TextUtils.isEmpty(title) ? LocalizationManager.getString(key) : title);
        webviewFragment.setShowLinkFloatingButton(false);
        webviewFragment.setHtmlString(legalText);
        return webviewFragment;
    }

    /**
     * "favorites_and_notes" (or favorites, favorites_only, notes, notes_only) alone lists the
     * favourite groups; followed by an entity ("favorites_and_notes/booth") it lists that
     * entity's favourites.
     */
    private static BaseFragment createFavoritesFragment(Activity activity, Meglink meglink) {
        // The whole link is searched, so an alias anywhere in it counts. Longer names are tested
        // first because "favorites" and "notes" are contained in the others; "favorites_only" must
        // not match as "favorites". With no match FAVORITES_AND_NOTES is kept.
        String lowerCaseLink = meglink.getLink().toLowerCase(Locale.ROOT);
        DatabaseEntityAliases favoriteListEntity = DatabaseEntityAliases.FAVORITES_AND_NOTES;
        for (DatabaseEntityAliases alias : new DatabaseEntityAliases[]{DatabaseEntityAliases.FAVORITES_AND_NOTES,
                DatabaseEntityAliases.FAVORITES_ONLY, DatabaseEntityAliases.NOTES_ONLY, DatabaseEntityAliases.FAVORITES, DatabaseEntityAliases.NOTES}) {
            if (lowerCaseLink.contains(alias.name().toLowerCase(Locale.ROOT))) {
                favoriteListEntity = alias;
                break;
            }
        }

        // Lists one entity's favourites only when the uuid resolves to a real entity that is
        // neither the alias the link named nor the entity that alias resolves to; otherwise, as
        // for a bare "favorites_and_notes", the group list below is shown.
        DatabaseEntityAliases listedEntity = DatabaseEntityHelper.resolveToDatabaseEntity(meglink.getUuid());
        if (listedEntity != DatabaseEntityAliases.NONE && !meglink.getUuid().equalsIgnoreCase(favoriteListEntity.name())
                && DatabaseEntityHelper.resolveToDatabaseEntity(favoriteListEntity.name()) != listedEntity) {
            return ListViewFragmentFactory.getFavoritesListFragment(activity, new FavoriteEntity(listedEntity, null, 0),
                    meglink.getLink(), null, favoriteListEntity);
        }

        // The group list only needs to know which alias was named, so favourites, notes or both
        // are grouped.
        FavoritesListViewFragment favoritesListViewFragment = new FavoritesListViewFragment();
        favoritesListViewFragment.setFavoriteListEntity(favoriteListEntity);
        return favoritesListViewFragment;
    }

    /**
     * The entity a collection link lists: the link's own entity, else its first path piece
     * ("sessions" in "meglink://sessions").
     */
    private static DatabaseEntityAliases getCollectionEntity(Meglink meglink, String path) {
        // Example: with no entity on the meglink, the path "sessions/xyz" resolves "sessions"; if
        // that fails too, the unresolved result is passed on unchanged.
        DatabaseEntityAliases entity = meglink.getEntity();
        if (entity == null || entity == DatabaseEntityAliases.NONE) {
            String firstPiece = path.contains("/") ? path.substring(0, path.indexOf('/')) : path;
            entity = DatabaseEntityHelper.resolveToDatabaseEntity(firstPiece);
        }
        return entity;
    }

    /**
     * "meglink://&lt;entity&gt;/&lt;uuid&gt;": the entity's detail screen, or what stands for it
     * (documents download and open, booth and session locations show on the map, more-tab entries show their page).
     */
    private static BaseFragment createDetailFragment(Activity activity, Meglink meglink, String title) {
        DatabaseEntityAliases entity = meglink.getEntity();
        String uuid = meglink.getUuid();
        // A detail needs both an entity and a uuid; without either nothing is shown.
        if (entity == null || entity == DatabaseEntityAliases.NONE || TextUtils.isEmpty(uuid)) {
            return null;
        }

        // Documents, locations and brands act directly and return null; lists, more-tab entries
        // and product categories get their own screens; every other entity gets the generic detail
        // view.
        switch (entity) {
            case DOCUMENT:
                DocumentUtils.downloadDocumentFromUuid(activity, true, null, uuid, null);
                return null;
            case BOOTH_LOCATION:
            case SESSION_LOCATION:
                MapUtils.showInMap(activity, meglink, entity, uuid, null);
                return null;
            case BRAND:
                ListViewItemClickListenerImpl.handleBrandsListClickListener(activity, uuid, false);
                return null;
            case LISTS:
                return ListViewFragmentFactory.getListViewFragment(activity, entity, null, true, meglink);
            case MORE_TAB:
                return createMoreTabFragment(activity, meglink, uuid, title);
            case PRODUCT_CATEGORY:
                return createCategoryFragment(activity, uuid);
            default:
                return DetailViewFragment.getInstance(meglink);
        }
    }

    /**
     * A flexible list ("lists/&lt;uuid&gt;"): its items, shown as their entity's list under the list's title.
     */
    private static BaseFragment createFlexibleListFragment(Activity activity, Meglink meglink) {
        // Reads the lists row for the uuid; with no row there is no list to show and null is
        // returned.
        ContentValues values = DBQueriesProvider.getListsQuery(activity, meglink.getUuid()).toContentValues(activity);
        if (values == null) {
            return null;
        }
        String entityType = values.getAsString(EntityColumns.LISTS.ENTITY_TYPE);
        // The row's entity type chooses the list screen, and its items string, combined with that
        // type, builds the query that limits the list to those items.
        BaseFragment fragment = ListViewFragmentFactory.getListViewFragment(activity, DatabaseEntityHelper.resolveToDatabaseEntity(entityType),
                DBQueriesProvider.getFlexibleListsQuery(entityType, values.getAsString(EntityColumns.LISTS.ITEMS)), true, meglink);
        if (fragment != null) {
            // Set here, but handleMeglink overwrites it when the caller passed a non-empty title.
            fragment.setTitle(values.getAsString(EntityColumns.LISTS.TITLE));
        }
        return fragment;
    }

    /**
     * A more-tab entry: a page (link or text), a news feed or a phone number.
     */
    private static BaseFragment createMoreTabFragment(Activity activity, Meglink meglink, String uuid, String title) {
        // The more-tab row for the uuid decides what the entry does; with no row, null.
        DBQuery query = DBQueriesProvider.getMoreTabQuery(activity, EntityColumns.UUID, uuid, null, true, true);
        ContentValues values = query.toContentValues(activity);
        if (values == null) {
            return null;
        }

        String type = values.getAsString(EntityColumns.MORE_TAB.TYPE);
        // Types are compared case-insensitively; a phone entry dials the row's link and shows
        // nothing.
        if (MoreTabFragment.TYPE_PHONE.equalsIgnoreCase(type)) {
            ShareUtils.callPhone(activity, values.getAsString(EntityColumns.MORE_TAB.LINK));
            return null;
        }
        if (MoreTabFragment.TYPE_NEWS_FEED.equalsIgnoreCase(type)) {
            // A news feed entry lists event news, ignoring the rest of the row.
            return ListViewFragmentFactory.getListViewFragment(activity, DatabaseEntityAliases.EVENT_NEWS, null, false, meglink);
        }

        MoreTabFragment moreTabFragment = new MoreTabFragment();
        // The caller's title wins over the row's title, and the whole row is handed to the page.
        moreTabFragment.setValues(TextUtils.isEmpty(title) ? values.getAsString(EntityColumns.TITLE) : title, values);
        return moreTabFragment;
    }

    /**
     * A product category: its sub-categories and exhibitors.
     */
    private static BaseFragment createCategoryFragment(Activity activity, String uuid) {
        // Loads the category's first row by uuid; its booths column and the uuid feed a categories
        // screen built on the categories collection link, titled with the row's title.
        ContentValues values = DBQueriesProvider.getFirstRowQueryForEntity(activity, DatabaseEntityAliases.PRODUCT_CATEGORY, EntityColumns.UUID, uuid, true)
                .toContentValues(activity);
        if (values == null) {
            return null;
        }
        CategoriesListViewFragment categoriesFragment = CategoriesListViewFragment.newInstance(
                new Meglink(MeglinkUtils.MEGLINK_CATEGORIES_COLLECTION), null, uuid, values.getAsString(EntityColumns.BOOTHS));
        categoriesFragment.setTitle(values.getAsString(EntityColumns.TITLE));
        return categoriesFragment;
    }
}
