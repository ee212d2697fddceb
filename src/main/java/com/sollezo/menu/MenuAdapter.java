package com.sollezo.menu;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollezo.ApplicationManager;
import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.meglinks.Meglink;
import com.sollezo.nativenetworking.NetworkingUtils;
import com.sollezo.shortcuts.ShortcutsManager;
import com.sollezo.utils.ColorUtils;
import com.sollezo.utils.MainUtils;
import com.sollezo.utils.Utils;
import com.sollezo.widget.MegTextView;

import java.util.Collections;
import java.util.List;
import java.util.Vector;

/**
 * Adapter base used to pass our list of sections to the drawer
 * Displays sections and children in a specific fashion
 *
 */
public class MenuAdapter extends BaseExpandableListAdapter
{
    public Context context;
    public List<MenuSection> sections;

    /**
     * Main adapter constructor
     *
     * @param context
     *            Android context
     * @param sections
     *            a list of sections
     */
    public MenuAdapter(Context context, List<MenuSection> sections)
    {
        this.context = context;
        // The sections are copied into a new Vector, so addSection and clear change only this
        // adapter's list and not the caller's. A null list throws here.
        this.sections = new Vector<>(sections);
    }

    /**
     * Add a section to our adapter
     *
     * @param section
     *            a list of MenuSubItem's.
     */
    public void addSection(MenuSection section)
    {
        this.sections.add(section);
    }

    /**
     * Applies resized icon when needed as a badge to given menu item
     *
     * @param p_view
     *            given menu item
     * @param p_badge
     *            badge as url
     */
    public final void updateBadge(final View p_view, final String p_badge, final Meglink p_meglink)
    {
        View badgeIcon = p_view.findViewById(R.id.menu_badge);
        if (badgeIcon == null)
        {
            return;
        }

        // Hide the badge first so that each early return below leaves a recycled view without a
        // stale badge.
        badgeIcon.setVisibility(View.GONE);

        String badgeCount = MenuManager.getInstance(context).getBadgeTextForMeglink(p_meglink, p_badge);

        if (TextUtils.isEmpty(badgeCount))
        {
            return;
        }

        // "99+" counts as 99, and any other text is parsed as an int. For example "7" gives 7,
        // while "0" gives 0 and leaves the badge hidden. Text that is not a number throws
        // NumberFormatException.
        final int nbItems = "99+".equalsIgnoreCase(badgeCount) ? 99 : TextUtils.isEmpty(badgeCount) ? 0 : Integer.parseInt(badgeCount);

        if (nbItems == 0)
        {
            return;
        }

        badgeIcon.setVisibility(View.VISIBLE);
        View layout = p_view.findViewById(R.id.round_image_layout);
        if (layout != null)
        {
            layout.setBackground(null);
        }

        final ImageView image = (ImageView) p_view.findViewById(R.id.badge_image);
        // The size comes from the integer resource named "xsmall" followed by the current font
        // style.
        final int wantedBadgeSize = context.getResources()
                .getInteger(Utils.getResourcesInteger("xsmall".concat(ApplicationManager.getInstance(context).getFontStyle())));
        String nbItemsUrl = badgeCount;
        // The badge count is drawn as the placeholder text at the size read above; there is no image URL.
        NetworkingUtils.setupItemImageUrlWithPlaceHolder(this.context, image, nbItemsUrl, null, wantedBadgeSize);
    }

    /**
     * Clear the current menu
     */
    public void clear()
    {
        if (sections != null)
        {
            // Null is tolerated for the same reason as in getGroupCount; listeners are notified in
            // either case.
            sections.clear();
        }

        MainUtils.notifyAdapters(this.context, Collections.<BaseExpandableListAdapter> singletonList(this));
    }

    /**
     * Fill the menu item with its icon
     *
     * @param p_item
     *            menu item to fill
     * @param p_iconName
     *            menu icon name
     * @param p_color
     *            icon color
     */
    public final void updateMenuIcon(View p_item, String p_iconName, int p_color)
    {
        if (p_item == null)
        {
            return;
        }

        ImageView menuIcon = (ImageView) p_item.findViewById(R.id.menu_icon);
        if (menuIcon == null)
        {
            return;
        }
        // Clear the icon before looking it up, so a recycled row shows no icon when none is found.
        menuIcon.setImageDrawable(null);
        menuIcon.setVisibility(View.GONE);
        Drawable menuIconDrawable = CurrentEventConfigurationProvider.getMenuItemIcon(this.context, p_iconName);
        if (menuIconDrawable == null)
        {
            return;
        }
        // Mutate first so the colour filter changes only this drawable. Otherwise other drawables
        // sharing the same loaded state would also be tinted.
        menuIconDrawable.mutate();

        // An icon named "icon.png" keeps its own colours; every other icon is tinted with the
        // item's text colour.
        if (!p_iconName.equals("icon.png"))
        {
            menuIconDrawable.setColorFilter(p_color, PorterDuff.Mode.SRC_IN);
        }

        menuIcon.setVisibility(View.VISIBLE);
        menuIcon.setImageDrawable(menuIconDrawable);
    }

    /**
     * Fill the current item background
     *
     * @param p_view
     *            item.
     */
    public final void setCellBackground(final View p_view, final Meglink p_meglink)
    {
        View viewHolder = p_view.findViewById(R.id.cell_holder);
        // A new drawable is built for every bind, since one Drawable instance can only be attached
        // to one view.
        viewHolder.setBackground(createStateBackground());
        updateSelectedState(viewHolder, p_meglink);
    }

    /**
     * Display and update lock icon
     *
     * @param p_view
     *            menu item to update
     * @param p_color
     *            lock color
     */
    public final void showRestrictedIcon(View p_view, int p_color)
    {
        ImageView image = (ImageView) p_view.findViewById(R.id.restrictedIcon);

        if (image == null)
        {
            return;
        }

        image.setVisibility(View.VISIBLE);
        image.setImageResource(R.drawable.action_lock);
        image.setColorFilter(p_color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Display right icon for item depending its restricted state and its badge
     * state
     *
     * @param view
     *            menu item
     * @param restricted
     *            is item restricted
     * @param p_color
     *            lock color
     * @param p_badge
     *            badge icon
     */
    public final void bindBadgeOrLock(final View view, final boolean restricted, final int p_color, final String p_badge, final Meglink p_meglink)
    {
        // Both the badge and the lock are hidden before one of them is chosen, because recycled
        // rows may still show either. A restricted item shows the lock and never the badge.
        View badgeIcon = view.findViewById(R.id.menu_badge);

        if (badgeIcon != null)
        {
            badgeIcon.setVisibility(View.GONE);
        }

        ImageView icon = (ImageView) view.findViewById(R.id.restrictedIcon);

        if (icon != null)
        {
            icon.setVisibility(View.GONE);
        }

        if (restricted)
        {
            showRestrictedIcon(view, p_color);
            return;
        }

        updateBadge(view, p_badge, p_meglink);
    }

    /**
     * Returns the child from a given group
     *
     * @param groupPosition
     *            the group index
     * @param childPosition
     *            the child index
     */
    @Override
    public Object getChild(int groupPosition, int childPosition)
    {
        MenuSection section = (MenuSection) getGroup(groupPosition);
        return section.getMenuItems().get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        // Every group and child reports id 0, matching hasStableIds returning false. No row can be
        // told apart by its id.
        return 0;
    }

    /**
     * Returns the child view
     *
     * @param groupPosition
     *            the group index
     * @param childPosition
     *            the child index
     * @param isLastChild
     *            is it the last child
     * @param convertView
     *            an actual view
     * @param parent
     *            this child parent.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
        View currentConvertView = convertView;
        if (currentConvertView == null)
        {
            currentConvertView = View.inflate(context, R.layout.menu_list_item, null);
        }

        // Every child must be a MenuShortcutItem, or this cast throws ClassCastException.
        MenuShortcutItem shortcutItem = (MenuShortcutItem) getChild(groupPosition, childPosition);

        return bindChildView(shortcutItem, currentConvertView, groupPosition, childPosition, isLastChild);
    }

    /**
     * Returns the number of children a group has.
     *
     * @param groupPosition
     *            the group index
     */
    @Override
    public int getChildrenCount(int groupPosition)
    {
        MenuSection section = (MenuSection) getGroup(groupPosition);
        return section.getMenuItems().size();
    }

    @Override
    public long getCombinedChildId(long groupId, long childId)
    {
        return 0;
    }

    @Override
    public long getCombinedGroupId(long groupId)
    {
        return 0;
    }

    /**
     * Returns the group at {@code groupPosition}
     *
     * @param groupPosition
     *            the group index
     */
    @Override
    public Object getGroup(int groupPosition)
    {
        return this.sections.get(groupPosition);
    }

    /**
     * Returns the group count
     */
    @Override
    public int getGroupCount()
    {
        // The sections field is public and may be reassigned, so null is treated as zero groups.
        return this.sections == null ? 0 : this.sections.size();
    }

    /**
     * Returns the group id at {@code groupPosition}
     *
     * @param groupPosition
     *            the group index
     */
    @Override
    public long getGroupId(int groupPosition)
    {
        return 0;
    }

    /**
     * Returns the group view at {@code groupPosition}
     *
     * @param groupPosition
     *            the group index
     */
    @Override
    public View getGroupView(int groupPosition, boolean isLastSection, View convertView, ViewGroup parent)
    {
        View currentConvertView = convertView;
        if (currentConvertView == null)
        {
            currentConvertView = View.inflate(this.context, R.layout.menu_list_section, null);
        }
        MenuSection section = (MenuSection) getGroup(groupPosition);
        return bindGroupView(section, currentConvertView, isLastSection, groupPosition);
    }

    /**
     * Fill the section background
     *
     * @param p_view
     *            section
     *
     */
    public final void setSectionBackground(final View p_view, final Meglink p_meglink)
    {
        View viewHolder = p_view.findViewById(R.id.menu_section_holder);
        viewHolder.setBackground(createStateBackground());
        updateSelectedState(viewHolder, p_meglink);
    }

    /**
     * Create background for state selected/unselected
     */
    public final StateListDrawable createStateBackground()
    {
        final int color = this.context.getResources().getColor(R.color.secondary_background_color);
        final int colorPrimary = this.context.getResources().getColor(R.color.primary_background_color);

        final StateListDrawable background = new StateListDrawable();
        ShapeDrawable rectShape = new ShapeDrawable(new RectShape());
        rectShape.getPaint().setColor(color);
        // A StateListDrawable uses the first state set that matches. The empty default set matches
        // every state, so it must stay last, or the pressed, selected and focused colours would
        // never show.
        background.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(color));

        background.addState(new int[] { android.R.attr.state_selected }, new ColorDrawable(color));
        background.addState(new int[] { android.R.attr.state_focused }, new ColorDrawable(color));

        // default state
        background.addState(new int[] {}, new ColorDrawable(colorPrimary));
        return background;
    }

    /**
     * @return false
     */
    @Override
    public boolean hasStableIds()
    {
        return false;
    }

    /**
     * @return if true All child is enabled
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        return true;
    }

    @Override
    public boolean areAllItemsEnabled()
    {
        return false;
    }

    /**
     * @return always false
     */
    @Override
    public boolean isEmpty()
    {
        // Always false, so a list that shows an empty view from isEmpty never does so, even with
        // zero sections.
        return false;
    }

    public final View bindChildView(final MenuShortcutItem p_subItem, final View p_view, final int p_groupPosition, final int p_childPosition, final boolean p_isLastChild)
    {
        View convertView = p_view;

        // The positions are stored on the view so they can be read back from it later.
        convertView.setTag(R.id.groupPosition, p_groupPosition);
        convertView.setTag(R.id.childPosition, p_childPosition);

        String title = LocalizationManager.getString(p_subItem.getTitle());
        // The meglink's link becomes the content description. When the item has no link, the
        // description is left untouched.
        String contentDescription = (p_subItem.getMeglink() == null) ? null : p_subItem.getMeglink().getLink();
        if (contentDescription != null)
        {
            convertView.setContentDescription(contentDescription);
        }

        final String icon = p_subItem.getIcon();
        final int menuItemTextColor = resolveTextColor(p_subItem.isRestricted(), false);
        updateMenuIcon(convertView, icon, menuItemTextColor);

        bindBadgeOrLock(convertView, p_subItem.isRestricted(), menuItemTextColor, p_subItem.getStyle(), p_subItem.getMeglink());

        TextView menuTitle = (TextView) convertView.findViewById(android.R.id.title);
        menuTitle.setText(LocalizationManager.getString(title));
        menuTitle.setTextColor(menuItemTextColor);

        // Background
        setCellBackground(convertView, p_subItem.getMeglink());
        // The separator is only visible under the last child of a group
        View bottomSeparator = convertView.findViewById(R.id.bottom_separator);
        if (bottomSeparator != null)
        {
            // The separator shows only under the last child of a group, and not when the next
            // group is a section. The size check keeps the lookup of the next group in range.
            bottomSeparator.setVisibility(p_isLastChild ? View.VISIBLE : View.GONE);
            // The separator is hidden if the next item is a section
            if (p_isLastChild && sections.size() > p_groupPosition + 1 && sections.get(p_groupPosition + 1).isSection())
            {
                bottomSeparator.setVisibility(View.GONE);
            }
        }

        return convertView;
    }

    /**
     * @param p_restricted
     * @param p_isSection
     * @return the text color for a menu item
     */
    public final int resolveTextColor(boolean p_restricted, boolean p_isSection)
    {
        if (p_isSection)
        {
            return this.context.getResources().getColor(R.color.menu_section_font_color);
        }

        return !p_restricted ? ColorUtils.getPrimaryColor() : this.context.getResources().getColor(R.color.restricted_font_color);
    }

    /**
     * @param menuSection
     * @param v
     * @param isLastChildInGroup
     * @param groupPosition
     * @return group view
     */
    public final View bindGroupView(MenuSection menuSection, View v, boolean isLastChildInGroup, int groupPosition)
    {
        String title = menuSection.getTitle();
        // A group without a title is returned without any binding.
        if (TextUtils.isEmpty(title))
        {
            return v;
        }

        v.setVisibility(View.VISIBLE);
        v.findViewById(R.id.menuHeaderLayout).setVisibility(View.VISIBLE);
        final int menuItemTextColor = resolveTextColor(menuSection.isRestricted(), menuSection.isSection());

        ImageView imageView = (ImageView) v.findViewById(R.id.menu_icon);
        if (imageView != null)
        {
            imageView.setImageDrawable(null);
            imageView.setVisibility(View.GONE);
        }

        // Section headers never get an icon; the icon view was already cleared and hidden above.
        if (!menuSection.isSection())
        {
            updateMenuIcon(v, menuSection.getIcon(), menuItemTextColor);
        }

        bindBadgeOrLock(v, menuSection.isRestricted(), menuItemTextColor, menuSection.getStyle(), menuSection.getMeglink());

        MegTextView titleView = (MegTextView) v.findViewById(android.R.id.title);
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        String localizedTitle = LocalizationManager.getString(title);
        // Section titles are upper-cased using the default locale.
        titleView.setText(menuSection.isSection() ? localizedTitle.toUpperCase() : localizedTitle);
        titleView.setTextColor(menuItemTextColor);
        // listen to layout to adjust margins
        titleView.setOnLayoutListener(p_textView -> adjustTextMargins(v, p_textView));

        int smallTextSize = this.context.getResources().getInteger(Utils.getResourcesInteger("medium".concat(ApplicationManager.getInstance(this.context).getFontStyle())));
        int largeTextSize = this.context.getResources().getInteger(Utils.getResourcesInteger("large".concat(ApplicationManager.getInstance(this.context).getFontStyle())));

        // Section headers use the "medium" size and all other groups use the "large" size, both
        // read per font style and applied in sp.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, menuSection.isSection() ? smallTextSize : largeTextSize);

        // separator under expandable items
        v.findViewById(R.id.section_top_separator).setVisibility(View.GONE);
        v.findViewById(R.id.section_bottom_separator).setVisibility(View.GONE);
        if (menuSection.isSection())
        {
            v.findViewById(R.id.section_top_separator).setVisibility(View.VISIBLE);
            // The framework passes whether the group is expanded as the second argument of
            // getGroupView, so this flag is true for an expanded group. An expanded section hides
            // its bottom separator.
            v.findViewById(R.id.section_bottom_separator).setVisibility(isLastChildInGroup ? View.GONE : View.VISIBLE);
            // The separator is hidden if the next item is a section
            if (sections.size() > groupPosition + 1 && sections.get(groupPosition + 1).isSection())
            {
                v.findViewById(R.id.section_bottom_separator).setVisibility(View.GONE);
            }
        }

        ImageView groupIndicator = (ImageView) v.findViewById(R.id.groupIndicator);
        if (groupIndicator != null)
        {
            // The arrow is shown only for an expandable section that has at least one item.
            if (menuSection.getMenuItems().size() > 0 && menuSection.isExpandable())
            {
                groupIndicator.setVisibility(View.VISIBLE);
                // The arrow points up while the group is expanded and down while it is collapsed,
                // because the flag here is the expanded state.
                groupIndicator.setImageResource(isLastChildInGroup ? R.drawable.arrow_up : R.drawable.arrow_down);
                groupIndicator.setColorFilter(this.context.getResources().getColor(R.color.arrow_color), PorterDuff.Mode.SRC_IN);
            }
            else
            {
                groupIndicator.setVisibility(View.GONE);
            }
        }

        // contentDescription
        if (menuSection.getMeglink() != null && menuSection.getMeglink().getLink() != null)
        {
            v.setContentDescription(menuSection.getMeglink().getLink());
        }

        setSectionBackground(v, menuSection.getMeglink());
        return v;
    }

    /**
     * Update background depending of actual selected menu item for section of
     * list
     *
     * @param p_view
     *            menu item
     * @param p_meglink
     *            menu item's meglink
     */
    public final void updateSelectedState(final View p_view, final Meglink p_meglink)
    {
        if (p_view == null)
        {
            return;
        }

        // The selected state compares this item's meglink with the shortcut meglink that
        // ShortcutsManager currently holds as selected.
        Meglink selectedMeglink = ShortcutsManager.getInstance(this.context).getShortcutMeglinkSelected();
        boolean isSelected = ShortcutsManager.getInstance(context).isShortcutMeglinkSelected(selectedMeglink, p_meglink);

        // The selected flag drives the state_selected colour of the background set just before.
        p_view.setSelected(isSelected);
    }

    private void adjustTextMargins(final View rootView, final MegTextView textView)
    {
        // The view R.id.menu_item must exist in this layout and carry margin layout params.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) rootView.findViewById(R.id.menu_item).getLayoutParams();
        if (params != null)
        {
            int numberOfLines = textView.getLineCount();
            // getDimension returns pixels as a float, and the cast drops the fraction.
            int marginStart = (int) this.context.getResources().getDimension(R.dimen.menu_item_margin);
            int marginTopBottom = (int) this.context.getResources().getDimension(R.dimen.menu_item_margin_top_bottom);
            // Margins are reset first so a recycled view that wrapped before loses its vertical
            // margins. For example, one line gives (start, 0, start, 0), while two or more lines
            // add the top and bottom margin.
            params.setMargins(marginStart, 0, marginStart, 0);
            if (numberOfLines > 1)
            {
                params.setMargins(marginStart, marginTopBottom, marginStart, marginTopBottom);
            }
        }

    }
}
