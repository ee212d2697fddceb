/*
 * Runs a bar of up to five shortcut slots inside the host activity. It reads shortcut items from
 * the event configuration and binds each one to a pre-built slot view with id "shortcut0" to
 * "shortcut4" in shortcutsLayoutView, which must be set before slots are bound or cleared. Each
 * slot is painted in a default, pressed or selected state. Selection follows a meglink:
 * setShortcutSelected keeps the previous and the current meglink, walks the registered slot map
 * and marks each matching slot as selected. A click selects its slot and passes the meglink to
 * FragmentLauncher. One shared instance holds weak context references that getInstance refreshes,
 * and badge text is looked up on a background job.
 */
package com.sollezo.shortcuts;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.arasthel.asyncjob.AsyncJob;
import com.sollezo.ApplicationManager;
import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.main.BaseActivity;
import com.sollezo.main.FragmentLauncher;
import com.sollezo.main.MainActivity;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.meglinks.Meglink;
import com.sollezo.menu.MenuManager;
import com.sollezo.menu.MenuSection;
import com.sollezo.menu.MenuShortcutItem;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.nativenetworking.NetworkingUtils;
import com.sollezo.nativenetworking.database.Attendee;
import com.sollezo.utils.BroadcastUtils;
import com.sollezo.utils.ColorUtils;
import com.sollezo.utils.Utils;
import com.sollezo.widget.MegTextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShortcutsManager implements View.OnTouchListener, View.OnClickListener {

    /**
     * The three looks that applyShortcutState paints; only Pressed and Selected change colors away
     * from the defaults.
     */
    public enum ShortcutState {
        Default,
        Pressed,
        Selected
    }

    /**
     * Volatile so that the double-checked creation in getInstance publishes a fully built instance
     * to other threads.
     */
    public static volatile ShortcutsManager instance = null;
    /**
     * The caller's context, which may be an Activity; the click, bar and title lookups need it to
     * be an Activity or MainActivity.
     */
    public WeakReference<Context> contextRef;
    /**
     * Used for resources and managers; most methods call get() on it without a null check.
     */
    public WeakReference<Context> appContextRef;

    /**
     * Maps each bound item to its slot view. setupShortcutView fills it, clearShortcutViews
     * empties it and setShortcutSelected walks it; an item equal to an existing key replaces that
     * key's view.
     */
    public HashMap<MenuShortcutItem, View> shortcutViews = new HashMap<>();
    /**
     * -1 means no slots are bound, and applyShortcutState then counts getShortcuts() again.
     */
    public int shortcutCount = -1;

    public View shortcutsLayoutView; // layout holding the shortcut views
    /**
     * Compared by identity in onTouch to decide whether releasing a slot restores its selected
     * look.
     */
    public View selectedView = null;
    public Meglink shortcutMeglinkSelected;
    public Meglink shortcutMeglinkPreSelected;

    public ShortcutsManager(Context context) {
        contextRef = new WeakReference<>(context);
        appContextRef = new WeakReference<>(context.getApplicationContext());
    }

    public static ShortcutsManager getInstance(Context context) {
        // With an existing instance, a null context returns it unchanged, and a non-null context
        // replaces both weak references so later lookups use the newest caller.
        if (instance == null || context == null) {
            synchronized (ShortcutsManager.class) {
                // Checked again under the lock so that two first calls racing each other create
                // only one instance.
                if (instance == null) {
                    instance = new ShortcutsManager(context);
                }
            }
        } else {
            instance.contextRef = new WeakReference<>(context);
            instance.appContextRef = new WeakReference<>(context.getApplicationContext());
        }

        return instance;
    }

    /**
     * Runs on the background thread started by updateShortcutBadge and asks MenuManager for the
     * badge text of this shortcut's meglink in the given style.
     */
    private String getBadgeText(MenuShortcutItem shortcut, String style) {
        MenuManager sharedInstance = MenuManager.getInstance(appContextRef.get());
        return sharedInstance.getBadgeTextForMeglink(shortcut.getMeglink(), style);
    }

    private void loadBadgeImage(final View badge, View shortcutView, String badgeText) {

        if (TextUtils.isEmpty(badgeText)) {
            if (badge != null) {
                badge.setVisibility(View.GONE);
            }
            return;
        }

        int badgeInteger;

        // "99+" counts as 99; any other non-empty text must be a plain integer, or
        // Integer.parseInt throws NumberFormatException.
        if ("99+".equalsIgnoreCase(badgeText)) {
            badgeInteger = 99;
        } else {
            badgeInteger = TextUtils.isEmpty(badgeText) ? 0 : Integer.parseInt(badgeText);
        }

        // Empty or zero text hides the badge.
        if (badgeInteger == 0) {
            if (badge != null) {
                badge.setVisibility(View.GONE);
            }
            return;
        }

        // A positive count with no badge view shows nothing.
        if (badge == null) {
            return;
        }

        badge.setVisibility(View.VISIBLE);

        ImageView badgeImageView = shortcutView.findViewById(R.id.badge_image);

        // The size resource is looked up by name: "xsmall" with the app's current font style
        // appended.
        int size = appContextRef.get().getResources().getInteger(Utils.getResourcesInteger("xsmall".concat(ApplicationManager.getInstance(appContextRef.get()).getFontStyle())));

        NetworkingUtils.setupItemImageUrlWithPlaceHolder(appContextRef.get(), badgeImageView, badgeText, null, size);
    }

    /**
     * Adds given shortcut view to shortcuts hashmap
     */
    public final void registerShortcutView(View shortcutView, MenuShortcutItem menuShortcutItem) {
        // Putting the same item again replaces the view stored for it.
        shortcutViews.put(menuShortcutItem, shortcutView);
    }

    /**
     * Removes all shortcut views and resets state.
     */
    public void clearShortcutViews() {

        shortcutViews.clear();
        // Resetting the count makes applyShortcutState count the configured shortcuts again.
        shortcutCount = -1;

        // Hides all five slots, not only the bound ones, so each of shortcut0 to shortcut4 must
        // exist in shortcutsLayoutView.
        for (int i = 0; i < 5; i++) {
            int shortcutId = appContextRef.get().getResources().getIdentifier(
                    "shortcut" + i, "id", appContextRef.get().getPackageName());

            View shortcutLayout = this.shortcutsLayoutView.findViewById(shortcutId);

            shortcutLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Clears current shortcuts hashmap and sets up new views.
     */
    public void customizeShortcutViews() {

        // Any exception is printed and binding stops, which leaves the slots before the failing
        // one bound.
        try {

            final ArrayList<MenuShortcutItem> shortcuts = getShortcuts();

            this.shortcutCount = shortcuts.size();

            // Slot i takes the i-th item, and getShortcuts caps the list at five, so every index
            // has a slot id.
            for (int i = 0; i < this.shortcutCount; i++) {
                MenuShortcutItem shortcut = shortcuts.get(i);
                setupShortcutView(shortcut, i);
            }

            // selected shortcut will be updated after current meglink has been processed, first bind the views for now
            View selectedShortcutView = getSelectedView();

            // Selection is applied again only if a slot was selected before; setupShortcutView
            // skips default painting while one is.
            if (selectedShortcutView != null) {

                // The selection follows the previously selected meglink, not the slot position.
                Meglink selectedMenuMeglink = getShortcutMeglinkSelected();

                setShortcutSelected(selectedMenuMeglink);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void applyShortcutState(View shortcutView, ShortcutState shortcutState) {

        // Builds a "#RRGGBB" string by dropping the alpha byte. For example, 0xFF336699 and
        // 0x00336699 both give "#336699".
        int foregroundColor = ColorUtils.getMatchingForegroundColorForBackgroundColor(String.format("#%06x", appContextRef.get().getResources().getColor(R.color.shortcut_background_color) & 0xFFFFFF));
        // The foreground color, with alpha scaled by 1.65f, tints the icon, the title and the
        // badge in the default and pressed states.
        int foregroundColorAlpha = ColorUtils.getColorWithAlpha(foregroundColor, 1.65f);
        int backgroundColor = appContextRef.get().getResources().getColor(R.color.shortcut_background_color);

        // The number of slots in use, not a title flag.
        int displayTitle = (shortcutCount != -1 ? shortcutCount : getShortcuts().size());

        boolean materialShortcuts = CurrentEventConfigurationProvider.isShortcutsMaterialDesignEnabled();
        // For example, five slots with material shortcuts on give false, so only the selected slot
        // shows its title; with three slots, or with material off, every title shows.
        boolean shouldDisplayIcon = displayTitle <= 3 || !materialShortcuts;

        // Pressed changes only the background, to a tinted foreground color; Selected changes only
        // the icon and title color, to the secondary color.
        if (shortcutState.equals(ShortcutState.Pressed)) {
            backgroundColor = ColorUtils.getColorWithAlpha(foregroundColor, 1.08f);
        } else if (shortcutState.equals(ShortcutState.Selected)) {
            foregroundColorAlpha = ColorUtils.getSecondaryColor();
        }

        boolean selected = shortcutState.equals(ShortcutState.Selected);
        // the selected shortcut always shows its title
        boolean shouldDisplayTitle = selected || shouldDisplayIcon;

        // The icon is always painted; the shouldDisplayIcon flag only affects whether the title
        // shows.
        applyShortcutIcon(shortcutView, foregroundColorAlpha, selected);
        applyShortcutTitle(shortcutView, foregroundColorAlpha, shouldDisplayTitle);
        updateShortcutBadge(shortcutView, foregroundColorAlpha);

        shortcutView.setBackgroundColor(backgroundColor);
        shortcutView.invalidate();
    }

    public final void updateShortcutBadge(View shortcutView, int badgeTintColor) {

        if (shortcutView == null) {
            return;
        }

        MenuShortcutItem shortcutItem = (MenuShortcutItem) shortcutView.getTag();

        if (shortcutItem == null) {
            return;
        }

        View badge = shortcutView.findViewById(R.id.shortcut_badge);
        ImageView restrictedIcon = shortcutView.findViewById(R.id.restrictedIcon);

        // The lock icon is reset to hidden with a secondary-color tint on each pass and is shown
        // again only for restricted items.
        if (restrictedIcon != null) {
            restrictedIcon.setVisibility(View.GONE);
            restrictedIcon.setImageResource(R.drawable.action_lock);
            restrictedIcon.setColorFilter(ColorUtils.getSecondaryColor(), PorterDuff.Mode.SRC_IN);
        }

        // Restricted items skip the badge lookup, so their badge keeps whatever visibility it had
        // before.
        if (shortcutItem.isRestricted()) {
            if (restrictedIcon != null) {
                restrictedIcon.setVisibility(View.VISIBLE);
            }
        } else {

            final String style = shortcutItem.getStyle();

            // getBadgeText runs in the background and its result goes to loadBadgeImage once it
            // finishes; each call starts a new job.
            new AsyncJob.AsyncJobBuilder<String>()
                    .doInBackground(() -> getBadgeText(shortcutItem, style))
                    .doWhenFinished((AsyncJob.AsyncResultAction<String>) badgeText -> loadBadgeImage(badge, shortcutView, badgeText))
                    .create()
                    .start();
        }
    }

    /**
     * Apply selected state for the given shortcut view, mark as selected if parameter is true.
     *
     * @param shortcutView
     * @param shouldSelectView
     */
    public final void applyShortcutIcon(View shortcutView, int iconColor, boolean shouldSelectView) {

        MenuShortcutItem shortcutItem = (MenuShortcutItem) shortcutView.getTag();

        if (shortcutItem == null) {
            return;
        }

        Drawable drawable = shortcutItem.getShortcutNormalDrawable(appContextRef.get());
        Drawable highlightedDrawable = shortcutItem.getShortcutHighlightedDrawable(appContextRef.get());

        // The highlighted drawable is used only when selecting and when one exists; otherwise the
        // normal drawable is kept.
        if (shouldSelectView && highlightedDrawable != null) {
            drawable = highlightedDrawable;
        }

        if (drawable == null) {
            return;
        }

        // mutate() keeps the color filter on this drawable from spreading to others that share its
        // state.
        drawable.mutate();
        drawable.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        final ImageView shortcutIcon = shortcutView.findViewById(R.id.shortcut_image);

        if (shortcutIcon == null) {
            return;
        }

        shortcutIcon.setImageDrawable(drawable);
    }

    public final void applyShortcutTitle(View shortcutView, int titleColor, boolean shouldShowTitle) {
        final MenuShortcutItem shortcutItem = (MenuShortcutItem) shortcutView.getTag();
        // The stored title is a key that LocalizationManager turns into display text.
        final String title = LocalizationManager.getString(shortcutItem.getTitle());

        if (shouldShowTitle) {
            shortcutView.findViewById(R.id.shortcut_text).setVisibility(View.VISIBLE);
            ((MegTextView) shortcutView.findViewById(R.id.shortcut_text)).setText(title);
            ((MegTextView) shortcutView.findViewById(R.id.shortcut_text)).setTextColor(titleColor);
        } else {
            shortcutView.findViewById(R.id.shortcut_text).setVisibility(View.GONE);
        }
    }

    public final View getSelectedView() {
        return selectedView;
    }

    public Meglink getShortcutMeglinkPreSelected() {
        return shortcutMeglinkPreSelected;
    }

    public Meglink getShortcutMeglinkSelected() {
        return shortcutMeglinkSelected;
    }

    /**
     * Returns at most the first five configured items, because only five slot views exist.
     */
    public ArrayList<MenuShortcutItem> getShortcuts() {

        ArrayList<MenuShortcutItem> sh = new ArrayList<>();

        try {
            sh = CurrentEventConfigurationProvider.getHomeJson(contextRef.get());

            if (sh.size() > 5) {
                // Copied into a new list so that the result does not stay a view of the
                // configuration's list.
                List<MenuShortcutItem> subSh = sh.subList(0, 5);
                sh = new ArrayList<>(subSh.size());
                sh.addAll(subSh);
            }

        } catch (Exception e) {
            // If getHomeJson throws, the empty list built above is returned.
            e.printStackTrace();
        }

        return sh;
    }

    public ShortcutsReadModeView getShortcutsLayoutView() {
        // Only a MainActivity holds the bar; any other context gives null.
        if (contextRef.get() == null) {
            return null;
        } else if (!(contextRef.get() instanceof MainActivity)) {
            return null;
        } else {
            return ((BaseActivity) contextRef.get()).findViewById(R.id.shortcutsBar);
        }
    }

    /**
     * Pick shortcut from menu and setup view using pre-generated XML.
     *
     * @param shortcutItem Sets up shortcut for given meglink, default state applied
     */
    public final void setupShortcutView(final MenuShortcutItem shortcutItem, int shortcutIndex) {

        // The slot id is found by name at runtime; for example, index 2 looks up the id named
        // "shortcut2".
        int viewIndexId = appContextRef.get().getResources().getIdentifier(
                "shortcut" + shortcutIndex, "id", appContextRef.get().getPackageName());

        final View shortcutLayout = this.shortcutsLayoutView.findViewById(viewIndexId);
        // The item tag is read back by the click, touch and painting methods, and the index is
        // stored under a separate key.
        shortcutLayout.setTag(shortcutItem);
        shortcutLayout.setTag(R.id.shortcut, shortcutIndex);
        // This one manager listens to every slot.
        shortcutLayout.setOnTouchListener(this);
        shortcutLayout.setOnClickListener(this);
        shortcutLayout.setVisibility(View.VISIBLE);
        // The content description is the meglink's link string, or null if there is none.
        shortcutLayout.setContentDescription((shortcutItem != null && shortcutItem.getMeglink() != null ? shortcutItem.getMeglink().getLink() : null));

        registerShortcutView(shortcutLayout, shortcutItem);

        // While a slot is selected, default painting is skipped, and customizeShortcutViews
        // applies the selection again after binding.
        if (getSelectedView() == null) {
            applyShortcutState(shortcutLayout, ShortcutState.Default);
        }
    }

    /**
     * Hide shortcuts bar and update UI
     */
    public void hideShortcutsBar() {

        // Does nothing unless the current context is a MainActivity.
        if (contextRef.get() == null) {
            return;
        } else if (!(contextRef.get() instanceof MainActivity)) {
            return;
        }

        ((MainActivity) contextRef.get()).findViewById(R.id.shortcutsBar).setVisibility(View.GONE);
    }

    /**
     * Two meglinks match when they are equal or have the same link, when they share an entity and
     * a case-insensitive action and the menu meglink is a collection or preview, or when
     * isOwnProfileLink accepts their actions. A null meglink or link on either side never matches.
     */
    public boolean isShortcutMeglinkSelected(Meglink shortcutMeglink, Meglink menuShortcutMeglink) {

        boolean result = false;

        if (shortcutMeglink == null || shortcutMeglink.getLink() == null) {
            return false;
        }

        if (menuShortcutMeglink == null || menuShortcutMeglink.getLink() == null) {
            return false;
        }

        if (shortcutMeglink.equals(menuShortcutMeglink)) {
            result = true;
        } else {
            boolean hasSameEntities = shortcutMeglink.getEntity().equals(menuShortcutMeglink.getEntity());
            boolean hasSameActions = menuShortcutMeglink.getAction().equalsIgnoreCase(shortcutMeglink.getAction());

            if (shortcutMeglink.getLink().equals(menuShortcutMeglink.getLink())
                    || (hasSameEntities && hasSameActions && (menuShortcutMeglink.isCollection() || menuShortcutMeglink.isPreview()))
                    || (isOwnProfileLink(shortcutMeglink.getAction(), menuShortcutMeglink.getAction()))) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Try to get current shortcut title from menu. This method accesses
     * local json repository.
     *
     * @param shortcutItem Shortcut to pick title from titles json.
     * @return title
     */
    public final String getShortcutTitle(MenuShortcutItem shortcutItem) {

        String meglinkTitle = shortcutItem.getTitle();

        // Any exception here, such as a shortcut without a meglink, falls back to the shortcut's
        // own title.
        try {

            List<MenuSection> menuSections = CurrentEventConfigurationProvider.getMenuSectionsList(contextRef.get());

            if (menuSections == null) {
                return meglinkTitle;
            }

            for (MenuSection section : menuSections) {

                if (section == null) {
                    continue;
                }

                ArrayList<MenuShortcutItem> items = section.getMenuItems();

                if (items == null) {
                    continue;
                }

                for (MenuShortcutItem item : items) {

                    if (item == null) {
                        continue;
                    }

                    String menuMeglinkLink = (item.getMeglink() != null ? item.getMeglink().getLink() : null);
                    String shortcutLink = shortcutItem.getMeglink().getLink();

                    if (menuMeglinkLink != null && menuMeglinkLink.equalsIgnoreCase(shortcutLink)) {
                        return item.getTitle() == null ? meglinkTitle : item.getTitle();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return meglinkTitle;
    }

    /**
     * True only when an attendee is logged in, either string contains "networking/my_profile", and
     * either string contains that attendee's uuid.
     */
    public final boolean isOwnProfileLink(String shortcutLink, String menuShortcutLink) {

        if (menuShortcutLink == null) {
            return false;
        } else if (shortcutLink == null) {
            return false;
        } else if (contextRef.get() == null) {
            return false;
        }

        Attendee loggedAttendee = NetworkingManager.getInstance(contextRef.get()).getLoggedAttendee();

        if (loggedAttendee == null) {
            return false;
        } else if (shortcutLink.contains("networking/my_profile") || menuShortcutLink.contains("networking/my_profile")) {
            return shortcutLink.contains(loggedAttendee.getUuid()) || menuShortcutLink.contains(loggedAttendee.getUuid());
        }

        return false;
    }

    public final void setShortcutMeglinkPreSelected(Meglink shortcutMeglinkPreSelected) {
        this.shortcutMeglinkPreSelected = shortcutMeglinkPreSelected;
    }

    public final void setShortcutMeglinkSelected(Meglink meglink) {
        this.shortcutMeglinkSelected = meglink;
    }

    @Override
    public void onClick(View shortcutView) {
        if (shortcutView == null) {
            return;
        }

        MenuShortcutItem shortcutMeglinkItem = (MenuShortcutItem) shortcutView.getTag();
        if (shortcutMeglinkItem == null) {
            return;
        }

        Meglink meglink = shortcutMeglinkItem.getMeglink();
        String title = getShortcutTitle(shortcutMeglinkItem);

        setShortcutSelected(meglink);

        if (contextRef.get() == null) {
            return;
        } else if (!(contextRef.get() instanceof Activity)) {
            return;
        }

        // The restricted item is copied onto the item's own meglink object before it is handed on.
        if (shortcutMeglinkItem.getRestrictedItem() != null) {
            meglink.setRestrictedItem(shortcutMeglinkItem.getRestrictedItem());
        }

        Bundle args = new Bundle();
        args.putString("TITLE_BUNDLE", LocalizationManager.getString(title));
        args.putParcelable("MEGLINK_BUNDLE", meglink);
        // Tells FragmentLauncher to clear the sub back stack before it opens the meglink's screen.
        args.putBoolean("CLEAN_SUB_BACKSTACK", true);
        FragmentLauncher.handleMeglink((Activity) contextRef.get(), args);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View shortcutView, MotionEvent event) {

        final int action = event.getAction();

        if (action == MotionEvent.ACTION_DOWN) {
            applyShortcutState(shortcutView, ShortcutState.Pressed);
        } else if (action == MotionEvent.ACTION_UP) {
            if (getSelectedView() == shortcutView) {
                applyShortcutState(shortcutView, ShortcutState.Selected);
            } else {
                applyShortcutState(shortcutView, ShortcutState.Default);
            }
        }

        return false;
    }

    public final void setSelectedView(View selectedView) {
        this.selectedView = selectedView;
    }

    public void setShortcutSelected(Meglink selectedMeglink) {

        // A null meglink is ignored and keeps the current selection.
        if (selectedMeglink == null) {
            return;
        }

        // The current selection becomes the previous one before it is replaced.
        setShortcutMeglinkPreSelected(getShortcutMeglinkSelected());
        setShortcutMeglinkSelected(selectedMeglink);

        // Cleared first, so a meglink that matches no slot leaves nothing selected.
        setSelectedView(null);

        // if no shortcuts set, just get out of this stuff
        if (shortcutViews.size() > 0) {

            // HashMap order is unspecified, so when several slots match, all of them are painted
            // as selected and selectedView ends up as the last one visited.
            for (Map.Entry<MenuShortcutItem, View> pair : shortcutViews.entrySet()) {

                MenuShortcutItem shortcutItem = pair.getKey();
                View shortcutView = pair.getValue();
                Meglink shortcutMeglink = shortcutItem.getMeglink();

                if (isShortcutMeglinkSelected(shortcutMeglink, selectedMeglink)) {
                    setSelectedView(shortcutView);
                    applyShortcutState(shortcutView, ShortcutState.Selected);
                } else {
                    applyShortcutState(shortcutView, ShortcutState.Default);
                }
            }
        }

        // UPDATE_MENU is broadcast on every call, even when no slots are registered.
        BroadcastUtils.sendBroadcastEvent(BroadcastEvent.BroadcastEventAction.UPDATE_MENU);

        if (this.shortcutsLayoutView != null) {
            this.shortcutsLayoutView.invalidate();
        }
    }

    public void setShortcutsLayoutView(View menuLayoutView) {
        this.shortcutsLayoutView = menuLayoutView;
    }

    public void showShortcutsBar() {

        // Shows the bar only when the current context is a MainActivity.
        if (contextRef.get() == null) {
            return;
        } else if (!(contextRef.get() instanceof MainActivity)) {
            return;
        }

        ((MainActivity) contextRef.get()).findViewById(R.id.shortcutsBar).setVisibility(View.VISIBLE);
    }
}
