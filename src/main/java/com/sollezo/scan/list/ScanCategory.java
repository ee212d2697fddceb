/*
 * Wraps one CategoryType with a Context so a category can be shown, with a localized title and an
 * icon looked up by file name. Equality and hash depend only on the category type, so instances
 * from different contexts compare equal.
 */
package com.sollezo.scan.list;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.sollezo.LocalizationManager;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;

import org.jetbrains.annotations.NotNull;

public class ScanCategory {

    public enum CategoryType{
        new_contact, follow_up, client, competitor, other
    }

    public Context context;
    public CategoryType categoryType;

    public ScanCategory(Context context, CategoryType categoryType){
        this.context = context;
        this.categoryType = categoryType;
    }

    /**
     * Context is ignored, matching hashCode. This precondition holds: categoryType must be
     * non-null here, because its equals is called directly.
     */
    @Override
    public boolean equals(Object o) {

        if(this == o){
            return true;
        }

        if(o == null || getClass() != o.getClass()){
            return false;
        }

        ScanCategory that = (ScanCategory)o;
        return categoryType.equals(that.categoryType);
    }

    @Override
    public int hashCode() {
        return categoryType != null ? categoryType.hashCode() : 0;
    }


    public CategoryType getCategoryType() {
        return categoryType;
    }

    /**
     * The file name comes from the enum constant, e.g. follow_up becomes "scan_follow_up.png".
     */
    public Drawable getDrawable(){
        String drawableName = "scan_"+getCategoryType().name()+".png";
        return CurrentEventConfigurationProvider.getMenuItemIcon(context, drawableName);
    }

    /**
     * The enum constant's name is the localization key, e.g. "client".
     */
    public String getTitle() {
        return LocalizationManager.getString(categoryType.name());
    }

    /**
     * Returns the localized title, so anything that prints the object shows the category name.
     */
    @NotNull
    @Override
    public String toString() {
        return getTitle();
    }
}
