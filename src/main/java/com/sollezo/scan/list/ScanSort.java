/*
 * Wraps one SortType, turning it into a localized label for display and into an SQL ORDER BY
 * clause for querying scans. Equality and hash depend only on the sort type.
 */
package com.sollezo.scan.list;

import com.sollezo.LocalizationManager;

import org.jetbrains.annotations.NotNull;

public class ScanSort {

    public enum SortType {
        by_date_desc, by_date_asc, a_to_z
    }

    public SortType sortType;

    public ScanSort(SortType sortType) {
        this.sortType = sortType;
    }

    /**
     * Each SortType maps to its own localization key; the result is returned as is.
     */
    public final String getLabel() {

        String label = null;
        switch (sortType) {
            case by_date_desc:
                label = LocalizationManager.getString("scan_order_by_date_desc");
                break;
            case by_date_asc:
                label = LocalizationManager.getString("scan_order_by_date_asc");
                break;
            case a_to_z:
                label = LocalizationManager.getString("scan_order_alphabetically");
                break;
        }
        return label;
    }

    @Override
    public boolean equals(Object o) {

        if (this == o){
            return true;
        }

        if (o == null || getClass() != o.getClass()){
            return false;
        }

        ScanSort scanSort = (ScanSort) o;
        return sortType == scanSort.sortType;
    }

    /**
     * A null type sorts alphabetically, the same as a_to_z. Date orders break ties by first_letter
     * and then last_name, so scans sharing a timestamp still come out in a stable name order.
     */
    public String getSortOrder(){

        if(sortType == null){
            return "first_letter ASC, last_name ASC";
        }

        String result;
        switch (sortType) {
            case by_date_asc:
                result = "scan_timestamp ASC, first_letter ASC, last_name ASC";
                break;
            case by_date_desc:
                result = "scan_timestamp DESC, first_letter ASC, last_name ASC";
                break;
            case a_to_z:
            default:
                result = "first_letter ASC, last_name ASC";
        }
        return result;
    }

    @Override
    public int hashCode() {
        return sortType != null ? sortType.hashCode() : 0;
    }

    /**
     * Returns the localized label, so anything that prints the object shows it.
     */
    @NotNull
    @Override
    public String toString() {
        return getLabel();
    }
}
