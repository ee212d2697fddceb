/*
 * Holds one filter choice for a favorites list: its display text, a position and the kind of
 * filter from the nested enum. toString returns the filter text, so any view that renders items
 * through toString shows that text directly.
 */
package com.sollezo.favorites;

import org.jetbrains.annotations.NotNull;

public class FavoritesFilterItem {
    public String filter;
    public int position;
    public FavoritesFilterType filterType;

    public FavoritesFilterItem(String filter, int position, FavoritesFilterType filterType) {
        this.filter = filter;
        this.position = position;
        this.filterType = filterType;
    }

    public enum FavoritesFilterType {
        BY_LOCATION,
        BY_TRACK,
        BY_CATEGORY,
        BY_DATE,
        ALPHABETICALLY,
    }

    public String getFilter() {
        return filter;
    }

    public FavoritesFilterType getFilterType() {
        return filterType;
    }

    public int getPosition() {
        return position;
    }

    @NotNull
    @Override
    public String toString() {
        return filter;
    }
}
