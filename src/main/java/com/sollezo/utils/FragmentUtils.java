/*
 * Static helpers that decide which fragment goes where in the current activity and that switch
 * between events. An activity has two slots: the main `fragment_container` and a side
 * `sub_fragment_container`. The side slot is used only in multi-pane mode, which means a tablet,
 * in landscape, with the `twoPaneMode` resource set. `pushFragmentToBackStack` and the
 * `open*Fragment` methods put fragments into one slot or the other. Each back-stack entry is named
 * after its slot, and `popSubFragmentBackStack` pops by the same name. `showSubFragmentContainer`
 * and `hideSubFragmentContainer` show or hide the side slot and a tinted placeholder icon, using
 * delayed posts to the main looper. The event methods check permissions and make the chosen event
 * current. `launchEvent` then reopens the database and loads favorites before it starts
 * `MainActivity`.
 */
package com.sollezo.utils;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.artifex.mupdf.MuPDFFragment;
import com.sollezo.ApplicationUtils;
import com.sollezo.LocalizationManager;
import com.sollezo.MultiEventsApplication;
import com.sollezo.PDFActivity;
import com.sollezo.R;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.detailview.DetailViewFragment;
import com.sollezo.dialogs.DialogUtils;
import com.sollezo.dialogs.MegDialogManager;
import com.sollezo.eventsmanager.AppConfigurationProvider;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.favorites.FavoritesListViewFragment;
import com.sollezo.favorites.FavoritesManager;
import com.sollezo.fragments.SollezoLoginWebviewFragment;
import com.sollezo.fragments.SollezoSignUpWebviewFragment;
import com.sollezo.fragments.HomeScreenFragment;
import com.sollezo.fragments.NoteFragment;
import com.sollezo.fragments.VideoFragment;
import com.sollezo.fragments.WebviewFragment;
import com.sollezo.fragments.WelcomeScreenFragment;
import com.sollezo.inbox.InboxFragment;
import com.sollezo.licenses.LicenseFragment;
import com.sollezo.listview.EventsListFragment;
import com.sollezo.listview.ListViewFragment;
import com.sollezo.listview.SessionsScheduleViewFragment;
import com.sollezo.logging.LoggingUtils;
import com.sollezo.main.BaseActivity;
import com.sollezo.main.BaseFragment;
import com.sollezo.main.EventsListActivity;
import com.sollezo.main.FragmentLauncher;
import com.sollezo.main.MainActivity;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.map.MapParentViewFragment;
import com.sollezo.map.MapViewFragment;
import com.sollezo.meglinks.Meglink;
import com.sollezo.meglinks.MeglinkParameterUtils;
import com.sollezo.meglinks.MeglinkUtils;
import com.sollezo.meglinks.RestrictedItem;
import com.sollezo.menu.MenuFragment;
import com.sollezo.nativenetworking.NetworkingLogoutUtils;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.nativenetworking.availability.MeetingsAvailabilityFragment;
import com.sollezo.nativenetworking.editprofile.EditProfileFragment;
import com.sollezo.nativenetworking.list.AttendeesListFragment;
import com.sollezo.nativenetworking.login.LoginFragment;
import com.sollezo.nativenetworking.login.ResendCredentialsFragment;
import com.sollezo.nativenetworking.login.SignUpLoginParentFragment;
import com.sollezo.nativenetworking.login.SignupFragment;
import com.sollezo.nativenetworking.meeting.MeetingsListFragment;
import com.sollezo.nativenetworking.messaging.conversation.ConversationFragment;
import com.sollezo.nativenetworking.profile.EditProfileHeaderBackgroundFragment;
import com.sollezo.permissions.PermissionsManager;
import com.sollezo.provider.MultiEventContentProvider;
import com.sollezo.scan.list.ScansListFragment;
import com.sollezo.settings.BasePreferenceFragment;
import com.sollezo.settings.DeveloperOptionsFragment;
import com.sollezo.settings.LegalFragment;
import com.sollezo.settings.SettingsActivity;
import com.sollezo.settings.SupportFragment;
import com.sollezo.shortcuts.ShortcutsManager;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Has no fields. All state it reads or changes lives in the activity's `FragmentManager`, its
 * views, and singletons such as `EventsManager`, `NetworkingManager` and `PermissionsManager`.
 */
public class FragmentUtils {

    /**
     * Empty callback. `openPdfFragment` passes it as a method reference to
     * `MuPDFFragment.newInstance`, so that call has a callback that does nothing.
     */
    public static void doNothing() {
        // do nothing
    }

    /**
     * Empties the whole back stack synchronously, one `popBackStackImmediate` per pass. A null
     * activity or null manager is a silent no-op.
     */
    public static void clearFragmentBackStack(Activity activity) {
        if (activity == null) {
            return;
        }

        FragmentManager fragmentManager = activity.getFragmentManager();
        if (fragmentManager == null) {
            return;
        }

        // Pops one entry per pass until the back stack is empty or a pop fails. An empty stack
        // skips the loop entirely.
        while (fragmentManager.getBackStackEntryCount() > 0) {
            try {
                fragmentManager.popBackStackImmediate();
            } catch (Exception ex) {
                ex.printStackTrace();
                // A pop that throws leaves the entry count where it was, so without this break the
                // loop would retry the same failing pop forever.
                break;
            }
        }
    }

    /**
     * Pops the side slot's entries by the name `sub_fragment_container`, which is the name
     * `pushFragmentToBackStack` and the `open*Fragment` methods use when they add there. Nothing
     * is popped unless a fragment currently sits in that slot.
     */
    public static void popSubFragmentBackStack(Context context) {
        if (context == null) {
            return;
        }

        // A non-null context that is not an `Activity` throws `ClassCastException` here; only null
        // is screened.
        FragmentManager fragmentManager = ((Activity) context).getFragmentManager();
        if (fragmentManager == null) {
            return;
        }

        Fragment fragment = fragmentManager.findFragmentById(R.id.sub_fragment_container);
        if (fragment == null) {
            return;
        }

        try {
            // `POP_BACK_STACK_INCLUSIVE` removes the named entry itself as well as everything
            // pushed above it. The pop runs at once rather than being queued.
            fragmentManager.popBackStackImmediate("sub_fragment_container", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Hides the side slot and its placeholder image, and drops the image's drawable. It has no
     * null check on the context. A layout without the side slot returns before the image is
     * touched.
     */
    public static void hideSubFragmentContainer(Context context) {
        Activity activity = (Activity) context;

        final View subFragmentContainer = activity.findViewById(R.id.sub_fragment_container);
        if (subFragmentContainer == null) {
            return;
        }

        subFragmentContainer.setVisibility(View.GONE);

        ImageView subFragmentContainerImage = activity.findViewById(R.id.sub_fragment_container_image);
        if (subFragmentContainerImage == null) {
            return;
        }

        subFragmentContainerImage.setImageDrawable(null);
        subFragmentContainerImage.setVisibility(View.GONE);
    }

    /**
     * Only the five list fragments below may ask for the side slot. For example, a
     * `ListViewFragment` with no meglink gives true. The same fragment whose meglink is a flexible
     * list and whose entity name equals `LISTS` (ignoring case) gives false. A
     * `DetailViewFragment` or null gives false.
     */
    public static boolean shouldShowSubFragment(BaseFragment baseFragment) {
        if (baseFragment == null) {
            return false;
        }

        if (baseFragment instanceof ListViewFragment
                || baseFragment instanceof InboxFragment
                || baseFragment instanceof ScansListFragment
                || baseFragment instanceof MeetingsListFragment
                || baseFragment instanceof AttendeesListFragment) {
            if (baseFragment.getMegLink() != null) {
                boolean result = false;

                if (baseFragment.getMegLink().isFlexibleList() &&
                        baseFragment.getEntity() != null &&
                        DatabaseEntityHelper.DatabaseEntityAliases.LISTS.name().equalsIgnoreCase(baseFragment.getEntity().name())) {
                    result = true;
                }

                return !result;
            }

            return true;
        }

        return false;
    }

    /**
     * Reads the two slots, not the back stack. It returns the side-slot fragment if one is there,
     * otherwise the main-slot fragment, or null for a null or non-Activity context.
     */
    public static Fragment getLastFragmentFromStack(Context context) {
        if (context == null) {
            return null;
        }
        if (!(context instanceof Activity)) {
            return null;
        }
        Activity activity = (Activity) context;

        if (activity.getFragmentManager() == null) {
            return null;
        }

        // check first for sub-container
        Fragment fragment = activity.getFragmentManager().findFragmentById(R.id.sub_fragment_container);
        if (fragment != null) {
            return fragment;
        }

        return activity.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * A logged-in attendee who still cannot open the event gets a short toast. A logged-out user
     * gets the restricted-event dialog, which receives the meglink unchecked.
     */
    public static void handleRestrictedEvent(Event event, Context context, Meglink meglink) {
        if (context == null) {
            return;
        }

        if (event == null) {
            return;
        }

        NetworkingManager networkingManager = NetworkingManager.getInstance(context);

        if (networkingManager.isAttendeeLogged()) {
            DialogUtils.showToast(context, LocalizationManager.getString("restricted_event_no_access_message"), Toast.LENGTH_SHORT);
        } else {
            MegDialogManager megDialogManager = new MegDialogManager(context);
            megDialogManager.showRestrictedEventDialog(meglink);
        }
    }

    /**
     * Logged-out users get a login dialog. Logged-in users either go to the item's own location or
     * get a no-access toast after the shortcut selection is reset.
     */
    public static void handleRestrictedItem(Context context, Meglink meglink, RestrictedItem restrictedItem, String pendingActionDescription) {
        if (context == null) {
            return;
        }

        if (restrictedItem == null) {
            return;
        }

        if (!NetworkingManager.getInstance(context).isAttendeeLogged()) {
            String title = LocalizationManager.getString("restricted_menu_login_title");
            String message = LocalizationManager.getString("restricted_menu_login_message");
            // The item's message replaces the default text unless it is empty or the literal
            // string "null" in any case, for example "NULL".
            if (!TextUtils.isEmpty(restrictedItem.getMessage()) && !restrictedItem.getMessage().equalsIgnoreCase("null")) {
                message = restrictedItem.getMessage();
            }

            MegDialogManager megDialogManager = new MegDialogManager(context);
            // The meglink is used without a null check, so callers that can reach the logged-out
            // branch must pass one. It is changed in place to carry the restricted item into the
            // dialog.
            meglink.setRestrictedItem(restrictedItem);
            megDialogManager.showRestrictedMenuSectionOrItemDialog(meglink, title, message);
        } else {
            // The same empty or literal-"null" test as the message. Only a real location leads to
            // navigation.
            if (!TextUtils.isEmpty(restrictedItem.getLocation()) && !restrictedItem.getLocation().equalsIgnoreCase("null")) {
                Bundle bundle = new Bundle();
                bundle.putParcelable("MEGLINK_BUNDLE", new Meglink(restrictedItem.getLocation()));
                // `pendingActionDescription` is a localization key and is resolved here into the
                // title; it is not display text.
                bundle.putString("TITLE_BUNDLE", LocalizationManager.getString(pendingActionDescription));
                FragmentLauncher.handleMeglink((Activity) context, bundle);
            } else {
                // Selects the shortcut meglink that `ShortcutsManager` holds as pre-selected. The
                // two broadcasts then ask the menu and the shortcuts adapter to redraw with it.
                ShortcutsManager.getInstance(context).setShortcutSelected(ShortcutsManager.getInstance(context).getShortcutMeglinkPreSelected());

                BroadcastUtils.sendBroadcastEvent(BroadcastEvent.BroadcastEventAction.UPDATE_MENU);
                BroadcastUtils.sendBroadcastEvent(BroadcastEvent.BroadcastEventAction.UPDATE_SHORTCUTS_ADAPTER);

                DialogUtils.showToast(context, LocalizationManager.getString("restricted_menu_no_access_message"), Toast.LENGTH_LONG);
            }
        }
    }

    public static void dismissWelcomeScreen(Activity activity) {
        if (activity == null) {
            return;
        }

        // Looks the fragment up by tag. The `instanceof` test below is also false for a missing
        // fragment, so nothing happens when no welcome screen is shown.
        Fragment welcomeScreenFragment = activity.getFragmentManager().findFragmentByTag("WelcomeScreenFragment");
        if (welcomeScreenFragment instanceof WelcomeScreenFragment) {
            // The visibility flag is cleared before `dismiss()` is called.
            ApplicationUtils.setWelcomeScreenVisible(activity, false);
            ((WelcomeScreenFragment) welcomeScreenFragment).dismiss();
        }
    }

    /**
     * The main slot is checked first; the side slot is checked only when the main one does not
     * match. The three editor fragments always count as edit mode. `InboxFragment`,
     * `ListViewFragment` and `ScansListFragment` count only while their `isInEditMode()` is true.
     * A null activity throws.
     */
    public static boolean isEditModeEnabled(Activity mActivity) {
        boolean isEditModeEnabled = false;

        Fragment fragmentContainer = mActivity.getFragmentManager().findFragmentById(R.id.fragment_container);
        Fragment subFragmentContainer = mActivity.getFragmentManager().findFragmentById(R.id.sub_fragment_container);

        if (fragmentContainer instanceof EditProfileFragment ||
                fragmentContainer instanceof MeetingsAvailabilityFragment ||
                fragmentContainer instanceof EditProfileHeaderBackgroundFragment ||
                (fragmentContainer instanceof InboxFragment && ((InboxFragment) fragmentContainer).isInEditMode()) ||
                (fragmentContainer instanceof ListViewFragment && ((ListViewFragment) fragmentContainer).isInEditMode()) ||
                (fragmentContainer instanceof ScansListFragment && ((ScansListFragment) fragmentContainer).isInEditMode())) {
            isEditModeEnabled = true;

        } else if (subFragmentContainer instanceof EditProfileFragment ||
                subFragmentContainer instanceof MeetingsAvailabilityFragment ||
                subFragmentContainer instanceof EditProfileHeaderBackgroundFragment ||
                (subFragmentContainer instanceof InboxFragment && ((InboxFragment) subFragmentContainer).isInEditMode()) ||
                (subFragmentContainer instanceof ListViewFragment && ((ListViewFragment) subFragmentContainer).isInEditMode()) ||
                (subFragmentContainer instanceof ScansListFragment && ((ScansListFragment) subFragmentContainer).isInEditMode())) {
            isEditModeEnabled = true;
        }

        return isEditModeEnabled;
    }

    /**
     * All three conditions must hold. For example, a tablet in portrait returns false whatever
     * `R.bool.twoPaneMode` says.
     */
    public static boolean isMultiPaneEnabled(Context context) {
        if (!OrientationUtils.INSTANCE.isTablet(context)) {
            return false;
        }

        if (!OrientationUtils.INSTANCE.isInLandscapeMode(context)) {
            return false;
        }

        return context.getResources().getBoolean(R.bool.twoPaneMode);
    }

    /**
     * Returns true when the title bar should be hidden, which is the inverse of the local
     * `showTitlebar`. Null, any non-`BaseFragment`, nested fragments and the listed screen types
     * are always hidden. Other fragments are shown unless their entity is hidden, and an explicit
     * `show_title_banner` parameter overrides that.
     */
    public static boolean isTitlebarHiddenForFragment(Fragment fragment) {
        if (!(fragment instanceof BaseFragment)) {
            return true;
        }

        if (((BaseFragment) fragment).isNestedFragment()) {
            return true;
        }

        boolean showTitlebar = true;

        if (fragment instanceof HomeScreenFragment
                || fragment instanceof ConversationFragment
                || fragment instanceof MenuFragment
                || fragment instanceof MapViewFragment
                || fragment instanceof MapParentViewFragment
                || fragment instanceof WebviewFragment
                || fragment instanceof SollezoLoginWebviewFragment
                || fragment instanceof SollezoSignUpWebviewFragment
                || fragment instanceof LicenseFragment
                || fragment instanceof LoginFragment
                || fragment instanceof MuPDFFragment
                || fragment instanceof NoteFragment
                || fragment instanceof ResendCredentialsFragment
                || fragment instanceof SessionsScheduleViewFragment
                || fragment instanceof SignupFragment
                || fragment instanceof SignUpLoginParentFragment
                || fragment instanceof VideoFragment) {
            return true;
        }

        BaseFragment baseFragment = (BaseFragment) fragment;

        // Four candidate aliases are collected: the fragment's entity resolved by name, the
        // meglink's action and UUID each resolved, and the meglink's own entity. Any of them may
        // stay null.
        DatabaseEntityHelper.DatabaseEntityAliases databaseEntityAlias = baseFragment.getEntity();
        Meglink meglink = baseFragment.getMegLink();
        ArrayList<DatabaseEntityHelper.DatabaseEntityAliases> hiddenEntityTypesList = CurrentEventConfigurationProvider.getHiddenEntityTypesList();
        DatabaseEntityHelper.DatabaseEntityAliases resolvedEntityAlias = null;
        DatabaseEntityHelper.DatabaseEntityAliases resolvedEntityAliasFromMeglink = null;
        DatabaseEntityHelper.DatabaseEntityAliases resolvedEntityAliasFromUuidMeglink = null;
        DatabaseEntityHelper.DatabaseEntityAliases meglinkEntity = null;

        if (databaseEntityAlias != null) {
            resolvedEntityAlias = DatabaseEntityHelper.resolveToEntity(databaseEntityAlias.name());
        }

        if (meglink != null) {
            resolvedEntityAliasFromMeglink = DatabaseEntityHelper.resolveToEntity(meglink.getAction());
            resolvedEntityAliasFromUuidMeglink = DatabaseEntityHelper.resolveToEntity(meglink.getUuid());
            meglinkEntity = meglink.getEntity();
        }

        // A hit on any one of the four candidates in the current event's hidden list hides the
        // title bar. A null candidate matches only if the list itself holds null.
        if (hiddenEntityTypesList != null && hiddenEntityTypesList.size() > 0) {
            if (hiddenEntityTypesList.contains(resolvedEntityAlias) ||
                    hiddenEntityTypesList.contains(meglinkEntity) ||
                    hiddenEntityTypesList.contains(resolvedEntityAliasFromMeglink) ||
                    hiddenEntityTypesList.contains(resolvedEntityAliasFromUuidMeglink)) {
                showTitlebar = false;
            }
        }

        // the show_title_banner parameter overrides the hidden entity types
        if (baseFragment.getMegLinkParameters() != null) {
            if (MeglinkParameterUtils.hasParameter(baseFragment.getMegLinkParameters(),
                    MeglinkUtils.MeglinkParams.show_title_banner.name())) {
                String showTitleBanner = MeglinkParameterUtils.getParameter(baseFragment.getMegLinkParameters(),
                        MeglinkUtils.MeglinkParams.show_title_banner.name());

                // `Boolean.parseBoolean` is true only for "true" in any case. So "TRUE" shows the
                // bar, while "yes", "1" or a null value hide it.
                if (Boolean.parseBoolean(showTitleBanner)) {
                    showTitlebar = true;
                } else {
                    showTitlebar = false;
                }
            }
        }

        return !showTitlebar;
    }

    /**
     * A pure type test; null and every type not listed give false.
     */
    public static boolean supportsReadMode(BaseFragment baseFragment) {
        return baseFragment instanceof EventsListFragment
                || baseFragment instanceof ListViewFragment
                || baseFragment instanceof AttendeesListFragment
                || baseFragment instanceof DetailViewFragment
                || baseFragment instanceof MeetingsListFragment
                || baseFragment instanceof EditProfileFragment
                || baseFragment instanceof MeetingsAvailabilityFragment
                || baseFragment instanceof InboxFragment
                || baseFragment instanceof FavoritesListViewFragment
                || baseFragment instanceof ScansListFragment;
    }

    /**
     * Replaces the main slot without a back-stack entry. `commitAllowingStateLoss` lets this run
     * even after the activity saved its state. Exceptions are only printed.
     */
    public static void showEventsListFragment(Activity activity) {
        if (activity == null) {
            return;
        }

        try {
            activity.getFragmentManager().beginTransaction().replace(R.id.fragment_container, new EventsListFragment()).commitAllowingStateLoss();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Decides whether the side slot and its placeholder icon are shown. Without multi-pane, or
     * with any visibility other than `VISIBLE`, the slot is hidden and the method stops.
     */
    public static void showSubFragmentContainer(Context context, final Fragment fragment, int visibility) {
        if (context == null) {
            return;
        }

        Activity activity = (Activity) context;

        final View subFragmentContainer = activity.findViewById(R.id.sub_fragment_container);
        if (subFragmentContainer == null) {
            return;
        }

        if (!isMultiPaneEnabled(context)) {
            hideSubFragmentContainer(context);
            return;
        }

        if (visibility != View.VISIBLE) {
            hideSubFragmentContainer(context);
            return;
        }

        // When the container already has more than one child view, it is only made visible, and
        // the placeholder image below is left as it is.
        if (((ViewGroup) subFragmentContainer).getChildCount() > 1) {
            subFragmentContainer.setVisibility(View.VISIBLE);
            return;
        }

        // In `SettingsActivity` the slot becomes visible at once, even if a later check returns
        // early. Elsewhere it waits for the delayed reveal at the end.
        if (context instanceof SettingsActivity) {
            subFragmentContainer.setVisibility(View.VISIBLE);
        }

        ImageView subFragmentContainerImage = activity.findViewById(R.id.sub_fragment_container_image);
        if (subFragmentContainerImage == null) {
            return;
        }

        if (!(fragment instanceof BaseFragment)) {
            return;
        }

        BaseFragment baseFragment = (BaseFragment) fragment;

        if (!shouldShowSubFragment(baseFragment)) {
            return;
        }

        // An entity with no mapped icon, where the id is 0, leaves the slot and image as they
        // were.
        int iconIdForAlias = ImageUtils.getIconIdForAlias(baseFragment.getEntity());
        if (iconIdForAlias == 0) {
            return;
        }
        Drawable drawable = context.getResources().getDrawable(iconIdForAlias);
        // `mutate()` gives this drawable its own state, so the alpha and tint below do not leak
        // into other drawables loaded from the same resource.
        drawable.mutate();
        // 125 out of 255 draws the icon at roughly half opacity. `SRC_IN` then recolours its
        // opaque pixels with the primary colour.
        drawable.setAlpha(125);
        drawable.setColorFilter(ColorUtils.getPrimaryColor(), PorterDuff.Mode.SRC_IN);
        ImageUtils.loadImage(context, null, drawable, subFragmentContainerImage);

        // The slot and the image are revealed together 300 ms later on the main looper. This runs
        // after `loadImage` has been asked to set the drawable.
        new Handler(Looper.getMainLooper()).postDelayed(() -> showSubFragmentViews(subFragmentContainer, subFragmentContainerImage), 300);
    }

    /**
     * Makes both views visible; it has no null checks, so callers must pass views that were
     * actually found.
     */
    public static void showSubFragmentViews(View subFragmentContainer, ImageView subFragmentContainerImage) {
        subFragmentContainer.setVisibility(View.VISIBLE);
        subFragmentContainerImage.setVisibility(View.VISIBLE);
    }

    /**
     * Refreshes whichever fragment is in front, the side slot first and then the main slot, after
     * a back-stack change. A null or non-Activity context does nothing.
     */
    public static void updateLastFragment(Context activity) {
        Fragment fragment = getLastFragmentFromStack(activity);

        if (fragment == null) {
            return;
        }

        if (fragment instanceof BasePreferenceFragment) {
            BasePreferenceFragment preferenceFragment = (BasePreferenceFragment) fragment;
            preferenceFragment.updateFragment();
            preferenceFragment.updateTitle();
        }

        if (fragment instanceof BaseFragment) {
            BaseFragment baseFragment = (BaseFragment) fragment;
            // The title first: in the event screen it sets up the toolbar again, which hides the floating buttons.
            baseFragment.updateTitle();
            // After the title and content, the drawer indicator is reapplied from the fragment's
            // own flag. The side slot is then shown or hidden according to that fragment's
            // `showSubFragment` field.
            baseFragment.updateFragment();
            baseFragment.configureDrawerIndicatorVisibility(baseFragment.isDrawerIndicatorVisible());
            showSubFragmentContainer(activity, fragment, baseFragment.showSubFragment ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Logs the navigation, then builds a PDF fragment with a no-op callback. The same
     * `showSubFragment` value sets both the side-slot request and the clear-side-slot flag, so a
     * side-slot PDF first removes whatever was there. The fragment is pushed through
     * `FragmentLauncher` with back-stack entry enabled.
     */
    public static void openPdfFragment(Activity activity, Meglink meglink, String url, String uuid, String extension, String title, boolean showSubFragment) {
        String eventAction = MeglinkUtils.MEGLINK_PDF;
        LoggingUtils.logEvent(activity,
                eventAction,
                "navigation",
                "switch_to_screen",
                eventAction);

        BaseFragment baseFragment = MuPDFFragment.newInstance(activity, FragmentUtils::doNothing, url, extension, uuid);
        baseFragment.setTitle(title);
        baseFragment.setMeglink(meglink);
        baseFragment.setShowSubFragment(showSubFragment);
        baseFragment.setClearSubContainer(showSubFragment);

        FragmentLauncher.addFragmentToBackStack(activity, baseFragment, meglink, true);
    }

    /**
     * Opens the document in `PDFActivity` instead of a fragment, with the file, page and display
     * options passed as extras. The given meglink only decides `can_show_actions`; the meglink
     * extra is rebuilt as a `DOCUMENT` detail link for the UUID. The calling activity's
     * `onActivityResult` receives request code 12345.
     */
    public static void startPDFActivity(Activity activity, Meglink meglink, String url, String uuid, String extension, int pageNumber, boolean autoDisplay) {
        String eventAction = MeglinkUtils.MEGLINK_PDF;
        LoggingUtils.logEvent(activity,
                eventAction,
                "navigation",
                "switch_to_screen",
                eventAction);

        Intent intent = new Intent(activity, PDFActivity.class);
        intent.putExtra("path", url);
        intent.putExtra("uuid", uuid);
        intent.putExtra("url", extension);
        intent.putExtra("page_number", pageNumber);
        intent.putExtra("can_show_actions", MeglinkUtils.canShowActions(meglink));
        intent.putExtra("autoDisplay", autoDisplay);

        String detailViewMeglink = MeglinkUtils.getDetailViewMeglink(DatabaseEntityHelper.DatabaseEntityAliases.DOCUMENT, uuid);
        intent.putExtra("meglink", new Meglink(detailViewMeglink));

        activity.startActivityForResult(intent, 12345);
    }

    /**
     * Starts settings with request code 1234. Only a launch from `EventsListActivity` carries the
     * app-level action; every other caller sends an intent with no action.
     */
    public static void startSettingsActivity(Activity activity) {
        String eventAction = MeglinkUtils.MEGLINK_SETTINGS;
        LoggingUtils.logEvent(activity,
                eventAction,
                "settings",
                "switch_to_screen",
                eventAction);

        Intent intent = new Intent(activity, SettingsActivity.class);
        if (activity instanceof EventsListActivity) {
            intent.setAction("OPEN_EVENTS_SETTINGS_FROM_APP_LEVEL_INTENT_ACTION");
        }

        activity.startActivityForResult(intent, 1234);
    }

    /**
     * The main way into the two slots. A null fragment becomes a `HomeScreenFragment`, and in that
     * case no meglink is set on it and no last-visited meglink is recorded. An already-added
     * instance is ignored. Multi-pane fragments that request the side slot go there with the
     * drawer indicator hidden; all others replace the main slot. In both cases the tag and
     * back-stack name equal the slot name, which `popSubFragmentBackStack` relies on.
     */
    public static void pushFragmentToBackStack(Context context, BaseFragment fragment, Meglink meglink, boolean addToBackStack) {
        if (context == null) {
            return;
        }

        if (meglink != null) {
            // Every navigation with a meglink is logged before any fragment checks, so it is
            // logged even when the fragment turns out to be already added.
            LoggingUtils.logEvent(context,
                    meglink.getLink(),
                    "navigation",
                    "switch_to_screen",
                    meglink.getLink());
        }

        // Same cast rule as `popSubFragmentBackStack`: the context must be an `Activity`.
        FragmentManager fragmentManager = ((Activity) context).getFragmentManager();
        if (fragmentManager == null) {
            return;
        }

        // The transaction is begun before the checks below. If the method returns because the
        // fragment is already added, the transaction is simply never committed.
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        if (fragment != null) {
            fragment.setMeglink(meglink);
            // The last visited meglink is recorded, with its event, only when both the application
            // type and a meglink are present.
            if ((context.getApplicationContext() instanceof MultiEventsApplication) && meglink != null) {
                ((MultiEventsApplication) context.getApplicationContext()).setLastVisitedMeglink(MeglinkUtils.constructMeglinkWithEventIdentifier(meglink.getLink()));
            }
        } else {
            fragment = new HomeScreenFragment();
        }

        // Adding an instance that is already attached makes `FragmentManager` throw
        // `IllegalStateException`, so such a call returns here instead.
        if (fragment.isAdded()) {
            return;
        }

        if (isMultiPaneEnabled(context) && fragment.isShowSubFragment()) {
            fragment.setShowSubFragment(true);
            fragment.setDrawerIndicatorVisible(false);

            // This pop runs immediately, before the pending replace is committed. The new side
            // fragment therefore lands on a stack already cleared of the old side entries.
            if (fragment.isClearSubContainer()) {
                popSubFragmentBackStack(context);
            }

            fragment.showSubFragmentContainer(context);

            transaction.replace(R.id.sub_fragment_container, fragment, "sub_fragment_container");
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            if (addToBackStack) {
                transaction.addToBackStack("sub_fragment_container");
            }
            transaction.commitAllowingStateLoss();

        } else {
            // In this branch the caller's flag is overwritten by the type-based rule in
            // `shouldShowSubFragment`.
            fragment.setShowSubFragment(shouldShowSubFragment(fragment));

            if (fragment.isClearSubContainer()) {
                popSubFragmentBackStack(context);
            }

            fragment.showSubFragmentContainer(context);

            transaction.replace(R.id.fragment_container, fragment, "fragment_container");
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            if (addToBackStack) {
                transaction.addToBackStack("fragment_container");
            }
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Same as the two-argument form with `View.GONE`, so the side slot ends up hidden.
     */
    public static void removeSubContainerAndUpdateViews(Context context) {
        removeSubContainerAndUpdateViews(context, View.GONE);
    }

    /**
     * Pops the side-slot entries at once. 500 ms later on the main looper, it refreshes the side
     * slot for whatever fragment is then in front and updates the activities through `MainUtils`.
     */
    public static void removeSubContainerAndUpdateViews(Context context, int visibility) {
        popSubFragmentBackStack(context);

        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> updateSubFragmentContainer(context, visibility), 500);
    }

    /**
     * Pops one entry only if there is one, flushes pending transactions, then broadcasts
     * `LAST_FRAGMENT_REMOVED` even when the stack was empty. If any step throws, the broadcast is
     * skipped and the exception is only printed.
     */
    public static void removeLastFragmentFromStack(Activity activity) {
        try {
            FragmentManager fragmentManager = activity.getFragmentManager();
            if (fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStackImmediate();
            }
            fragmentManager.executePendingTransactions();
            BroadcastUtils.sendBroadcastEvent(BroadcastEvent.BroadcastEventAction.LAST_FRAGMENT_REMOVED);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The visibility applies to the fragment now in front, as found by `getLastFragmentFromStack`,
     * and that fragment is also what picks the placeholder icon.
     */
    public static void updateSubFragmentContainer(Context activity, int visibility) {
        showSubFragmentContainer(activity, getLastFragmentFromStack(activity), visibility);
        MainUtils.updateActivities(activity);
    }

    /**
     * Same as the two-argument form with no meglink to forward.
     */
    public static void openEventsListOrDefaultEvent(Activity activity) {
        openEventsListOrDefaultEvent(activity, null);
    }

    /**
     * With the events list enabled, it shows the list unless the list is already in front.
     * Otherwise it opens the current event, or the default event if none is current, once access
     * is confirmed.
     */
    public static void openEventsListOrDefaultEvent(Activity activity, Meglink meglink) {
        if (AppConfigurationProvider.isEventsListEnabled()) {
            try {
                if (!(getLastFragmentFromStack(activity) instanceof EventsListFragment)) {
                    // Both calls sit inside the try. An exception in the first one skips the
                    // welcome-screen removal.
                    FragmentUtils.showEventsListFragment(activity);
                    FragmentUtils.removeWelcomeScreen(activity);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            try {
                // `Thread.sleep` blocks whichever thread calls this method for one second before
                // the event is read.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            Event event = EventsManager.getInstance().getCurrentEvent();
            if (event == null) {
                // The default event becomes the current one before the access checks, even if the
                // user is then refused.
                event = EventsManager.getInstance().getDefaultEvent();
                EventsManager.getInstance().setCurrentEvent(event);
            }

            // default value
            boolean shouldOpenEventWithoutLogin = !PermissionsManager.getInstance(activity).isEventRestricted(event);
            // Only when both app-level login and attendee management are enabled, and an event
            // exists, is the default replaced by `isEventAccessible`.
            if (AppConfigurationProvider.isAppLevelLoginEnabled() && AppConfigurationProvider.isNetworkingAttendeeManagementEnabled()) {
                if (event != null) {
                    shouldOpenEventWithoutLogin = PermissionsManager.getInstance(activity).isEventAccessible(event);
                }
            }

            if (activity == null) {
                return;
            }

            if (!shouldOpenEventWithoutLogin) {
                DialogUtils.showToast(activity, LocalizationManager.getString("event_not_accessible"), Toast.LENGTH_LONG);
                // A refused user is logged out, then sent to the login screen with the
                // attendee-collection meglink.
                NetworkingLogoutUtils.logoutUser(activity);
                NetworkingFragmentUtils.openLoginScreen(activity, new Meglink(MeglinkUtils.MEGLINK_ATTENDEE_COLLECTION));
            } else {
                // The calling activity is finished before `launchEvent` runs. It passes no intent,
                // so no crash extras are forwarded.
                activity.finish();
                launchEvent(event, activity, meglink, null);
            }
        }
    }

    /**
     * Delegates with the default event; if there is none, `launchEvent` does nothing.
     */
    public static void launchDefaultEvent(Activity activity, Meglink meglink, Intent intent) {
        launchEvent(EventsManager.getInstance().getDefaultEvent(), activity, meglink, intent);
    }

    /**
     * A null event does nothing. A restricted event goes to `handleRestrictedEvent`. An event that
     * is not accessible is dropped silently. Only then does the event switch happen and
     * `MainActivity` start.
     */
    public static void launchEvent(Event event, Context context, Meglink meglink, Intent intent) {
        if (event == null) {
            return;
        }

        if (PermissionsManager.getInstance(context).isEventRestricted(event)) {
            FragmentUtils.handleRestrictedEvent(event, context, meglink);
            return;
        }

        if (!PermissionsManager.getInstance(context).isEventAccessible(event)) {
            return;
        }

        // The event is made current before the database is closed and reopened.
        // `applyContentPermissionsToCurrentEvent` and the favorites load then run against this
        // event.
        EventsManager.getInstance().setCurrentEvent(event);
        LoggingUtils.logEvent(context,
                null,
                "navigation",
                "open_event",
                "meglink://events/" + event.getIdentifier());

        MultiEventContentProvider.closeDatabase();
        MultiEventContentProvider.openDatabase(context);

        PermissionsManager.getInstance(context).applyContentPermissionsToCurrentEvent();
        FavoritesManager.getInstance(context).loadCurrentEventFavoritesAndNotes();

        Intent openEventIntent = new Intent(context, MainActivity.class);

        // Crash data is carried over only for the `APP_CRASHED_INTENT_ACTION` action with extras
        // present.
        if (intent != null
                && intent.getExtras() != null
                && intent.getAction() != null
                && intent.getAction().equals("APP_CRASHED_INTENT_ACTION")) {

            boolean bundledIsAppRestarted = intent.getBooleanExtra("APP_CRASHED_RESTARTED_EXTRA", false);
            Serializable bundledLastException = intent.getSerializableExtra("APP_CRASHED_LAST_EXCEPTION_EXTRA");

            openEventIntent.putExtra("APP_CRASHED_RESTARTED_EXTRA", bundledIsAppRestarted);
            openEventIntent.putExtra("APP_CRASHED_LAST_EXCEPTION_EXTRA", bundledLastException);

            // The meglink saved at crash time fills the link only when a meglink object was passed
            // and its link is empty. With a null meglink the saved link is not used.
            if (meglink != null && TextUtils.isEmpty(meglink.getLink())) {
                meglink.setLink(intent.getStringExtra("APP_CRASHED_MEGLINK_EXTRA"));
            }
        }

        // A non-empty link turns the launch into `SWITCH_EVENT`, passing the link as an extra.
        if (meglink != null && !TextUtils.isEmpty(meglink.getLink())) {
            openEventIntent.setAction("SWITCH_EVENT");
            openEventIntent.putExtra("SWITCH_EVENT_MEGLINK", meglink.getLink());
        }

        // Without the events list, the caller is finished and `FLAG_ACTIVITY_CLEAR_TOP` is set.
        // Like the welcome-screen removal below, this needs the context to be an `Activity`.
        if (!AppConfigurationProvider.isEventsListEnabled()) {
            openEventIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            ((Activity) context).finish();
        }
        FragmentUtils.removeWelcomeScreen((Activity) context);
        context.startActivity(openEventIntent);
    }

    /**
     * Leaving `MainActivity` clears the current event and finishes it. The events list always
     * starts with the `SWITCH_EVENT` action, and the meglink extra is added only when its link is
     * not empty.
     */
    public static void launchEventsList(Context context, Meglink meglink) {
        if (context == null) {
            return;
        }

        if (context instanceof MainActivity) {
            EventsManager.getInstance().setCurrentEvent(null);
            ((BaseActivity) context).finish();
        }

        Intent eventsListIntent = new Intent(context, EventsListActivity.class);
        eventsListIntent.setAction("SWITCH_EVENT");
        if (meglink != null && !TextUtils.isEmpty(meglink.getLink())) {
            eventsListIntent.putExtra("SWITCH_EVENT_MEGLINK", meglink.getLink());
        }
        context.startActivity(eventsListIntent);
    }

    /**
     * Dismisses the welcome screen 500 ms later on the main looper; a null activity is handled
     * inside `dismissWelcomeScreen`.
     */
    public static void removeWelcomeScreen(Activity activity) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> FragmentUtils.dismissWelcomeScreen(activity), 500);
    }

    /**
     * Logs the navigation, clears the side slot with its delayed refresh, then shows the legal
     * screen in the main slot only.
     */
    public static void openLegalFragment(Activity activity) {
        String eventAction = MeglinkUtils.MEGLINK_LEGAL;
        LoggingUtils.logEvent(activity,
                eventAction,
                "navigation",
                "switch_to_screen",
                eventAction);

        FragmentUtils.removeSubContainerAndUpdateViews(activity);

        LegalFragment legalFragment = new LegalFragment();

        // Activities without a main slot get the whole content view replaced, with an unnamed
        // back-stack entry. Named pops such as `popSubFragmentBackStack` therefore never match it.
        if (activity.findViewById(R.id.fragment_container) != null) {
            activity.getFragmentManager().beginTransaction().replace(R.id.fragment_container, legalFragment, "fragment_container").addToBackStack("fragment_container").commitAllowingStateLoss();
        } else {
            activity.getFragmentManager().beginTransaction().replace(android.R.id.content, legalFragment).addToBackStack(null).commitAllowingStateLoss();
        }
    }

    /**
     * Pops the side slot without the delayed refresh that `openLegalFragment` uses. It then places
     * the licenses screen in the side slot when multi-pane is on and requested, otherwise in the
     * main slot.
     */
    public static void openLicensesFragment(Activity activity, boolean showSubFragment) {
        String eventAction = MeglinkUtils.MEGLINK_LICENCES;
        LoggingUtils.logEvent(activity,
                eventAction,
                "navigation",
                "switch_to_screen",
                eventAction);

        FragmentUtils.popSubFragmentBackStack(activity);

        LicenseFragment licenseFragment = new LicenseFragment();
        licenseFragment.setShowSubFragment(showSubFragment);

        if (activity.findViewById(R.id.fragment_container) != null) {
            if (FragmentUtils.isMultiPaneEnabled(activity) && showSubFragment) {
                // The side slot is made visible before the replace is committed, so the fragment
                // is added into a container that is already shown.
                FragmentUtils.showSubFragmentContainer(activity, licenseFragment, View.VISIBLE);
                activity.getFragmentManager().beginTransaction().replace(R.id.sub_fragment_container, licenseFragment, "sub_fragment_container").addToBackStack("sub_fragment_container").commitAllowingStateLoss();
            } else {
                activity.getFragmentManager().beginTransaction().replace(R.id.fragment_container, licenseFragment, "fragment_container").addToBackStack("fragment_container").commitAllowingStateLoss();
            }
        } else {
            activity.getFragmentManager().beginTransaction().replace(android.R.id.content, licenseFragment).addToBackStack(null).commitAllowingStateLoss();
        }
    }

    /**
     * Same routing as the licenses screen. The `appLevel` flag is set on the fragment, and the
     * side slot is hidden first with `GONE`. In the side-slot branch it is then shown again with
     * `VISIBLE` before the replace.
     */
    public static void openSupportFragment(Activity activity, boolean appLevel, boolean showSubFragment) {
        String eventAction = MeglinkUtils.MEGLINK_SUPPORT;
        LoggingUtils.logEvent(activity,
                eventAction,
                "navigation",
                "switch_to_screen",
                eventAction);

        FragmentUtils.popSubFragmentBackStack(activity);

        SupportFragment supportFragment = new SupportFragment();
        supportFragment.setAppLevel(appLevel);

        FragmentUtils.showSubFragmentContainer(activity, supportFragment, View.GONE);

        if (activity.findViewById(R.id.fragment_container) != null) {
            if (FragmentUtils.isMultiPaneEnabled(activity) && showSubFragment) {
                FragmentUtils.showSubFragmentContainer(activity, supportFragment, View.VISIBLE);
                activity.getFragmentManager().beginTransaction().replace(R.id.sub_fragment_container,
                        supportFragment, "sub_fragment_container").addToBackStack("sub_fragment_container").commitAllowingStateLoss();
            } else {
                activity.getFragmentManager().beginTransaction().replace(R.id.fragment_container,
                        supportFragment, "fragment_container").addToBackStack("fragment_container").commitAllowingStateLoss();
            }
        } else {
            activity.getFragmentManager().beginTransaction().replace(android.R.id.content, supportFragment).addToBackStack(null).commitAllowingStateLoss();
        }
    }

    /**
     * Same steps as `openSupportFragment`, for the developer options screen, with no extra flag
     * set on the fragment.
     */
    public static void openDeveloperOptionsFragment(Activity activity, boolean showSubFragment) {
        String eventAction = MeglinkUtils.MEGLINK_DEVELOPER_OPTIONS;
        LoggingUtils.logEvent(activity,
                eventAction,
                "navigation",
                "switch_to_screen",
                eventAction);

        FragmentUtils.popSubFragmentBackStack(activity);

        DeveloperOptionsFragment developerOptionsFragment = new DeveloperOptionsFragment();

        FragmentUtils.showSubFragmentContainer(activity, developerOptionsFragment, View.GONE);

        if (activity.findViewById(R.id.fragment_container) != null) {
            if (FragmentUtils.isMultiPaneEnabled(activity) && showSubFragment) {
                FragmentUtils.showSubFragmentContainer(activity, developerOptionsFragment, View.VISIBLE);
                activity.getFragmentManager().beginTransaction().replace(R.id.sub_fragment_container,
                        developerOptionsFragment, "sub_fragment_container").addToBackStack("sub_fragment_container").commitAllowingStateLoss();
            } else {
                activity.getFragmentManager().beginTransaction().replace(R.id.fragment_container,
                        developerOptionsFragment, "fragment_container").addToBackStack("fragment_container").commitAllowingStateLoss();
            }
        } else {
            activity.getFragmentManager().beginTransaction().replace(android.R.id.content, developerOptionsFragment).addToBackStack(null).commitAllowingStateLoss();
        }
    }
}
