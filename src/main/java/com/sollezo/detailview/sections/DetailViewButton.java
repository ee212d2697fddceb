package com.sollezo.detailview.sections;

/**
 * One action button of a detail view: the action it triggers (its section), whether it sits in the
 * primary or secondary actions, its title as a localization key, and its icon.
 */
public class DetailViewButton {

    public enum DetailViewButtonType {
        PRIMARY,
        SECONDARY
    }

    public String section;
    public DetailViewButtonType type;
    public String title;
    public int icon;

    public DetailViewButton(String section, DetailViewButtonType type, String title, int icon) {
        this.section = section;
        this.type = type;
        this.title = title;
        this.icon = icon;
    }

    public String getSection() {
        return section;
    }

    public DetailViewButtonType getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }
}
