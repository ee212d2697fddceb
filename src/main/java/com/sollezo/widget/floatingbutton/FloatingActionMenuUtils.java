/*
 * Builds mini buttons for a floating actions menu: a white circle with a primary-coloured icon, a
 * title and a tag. The favourite and note helpers read a uuid's current state from their managers
 * and choose title and icon from it. They then add the button to the menu and store that state
 * there, where the update methods later read it.
 */
package com.sollezo.widget.floatingbutton;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.favorites.FavoritesManager;
import com.sollezo.favorites.NotesManager;
import com.sollezo.utils.ColorUtils;
import com.sollezo.utils.ImageUtils;
import com.sollezo.widget.floatingbutton.library.FloatingActionButton;

/**
 * Builds the buttons of the floating actions menu. A button's tag is the string form of the
 * resource id that its click handler compares against.
 */
public class FloatingActionMenuUtils {

    public static void addMyPlanItem(Activity activity, CustomFloatingActionsMenu menu, String uuid, View.OnClickListener listener) {
        boolean favorited = FavoritesManager.getInstance(activity).isFavorited(uuid);
        // The tag is the resource id in string form, which the menu's getButtonWithTag uses to
        // find this button again.
        FloatingActionButton button = getFloatingActionMenuButton(activity, Integer.toString(R.id.favoriteIndicator),
                LocalizationManager.getString(favorited ? "unfavorite" : "favorite"),
                favorited ? R.drawable.action_myplan_on : R.drawable.action_myplan_off);
        button.setOnClickListener(listener);
        menu.addButton(button);
        // Storing the state lets the menu flip title and icon later without asking the manager
        // again.
        menu.setFavoriteFloatingMenuButtonState(favorited);
    }

    public static void addNotesMenuItem(Activity activity, CustomFloatingActionsMenu menu, String uuid, View.OnClickListener listener) {
        boolean hasNote = NotesManager.getInstance(activity).hasNote(uuid);
        FloatingActionButton button = getFloatingActionMenuButton(activity, Integer.toString(R.id.note_indicator),
                LocalizationManager.getString(hasNote ? "edit_note" : "add_note"), R.drawable.action_edit);
        button.setOnClickListener(listener);
        menu.addButton(button);
        menu.setNoteFloatingMenuButtonState(hasNote);
    }

    public static FloatingActionButton getFloatingActionMenuButton(Context context, String tag, String title, int drawable) {
        FloatingActionButton button = new FloatingActionButton(context);
        button.setTag(tag);
        button.setTitle(title);
        // The title also serves as the content description for accessibility services.
        button.setContentDescription(title);
        button.setSize(FloatingActionButton.SIZE_MINI);
        button.setColorNormal(Color.WHITE);
        button.setColorPressed(context.getResources().getColor(R.color.secondary_background_color));
        button.setIconDrawable(getMenuIcon(context, drawable));
        return button;
    }

    /** A menu icon tinted in the primary colour. */
    public static Drawable getMenuIcon(Context context, int drawable) {
        return ImageUtils.getVectorDrawableWithColor(context.getResources(), drawable, ColorUtils.getPrimaryColor());
    }
}
