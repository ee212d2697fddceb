/*
 * Keeps the full ordered list of entity adapters given at creation and, apart from it, the subset
 * currently shown as groups. addGroup places each adapter by its rank in the full list, and
 * getChildType returns that same rank, so rows recycle only between children of one adapter. Group
 * headers use the adapter's section title as a localization key.
 */
package com.sollezo.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.sollezo.LocalizationManager;
import com.sollezo.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Omni search results: one group per entity adapter that found rows. Groups keep the order of the
 * adapter list given at creation, whatever order their results arrive in.
 */
public class SearchAdapter extends BaseExpandableListAdapter {

    public Context context;
    public List<CustomSimpleCursorAdapter> allAdapters;
    public List<CustomSimpleCursorAdapter> groups = new ArrayList<>();

    public SearchAdapter(Context context, List<CustomSimpleCursorAdapter> adapters) {
        this.context = context;
        this.allAdapters = adapters;
    }

    /**
     * Shows the adapter as a group if it is not shown yet, and returns its group position.
     */
    public int addGroup(CustomSimpleCursorAdapter adapter) {
        // Adding an adapter already shown changes nothing and returns its current position.
        if (!groups.contains(adapter)) {
            int order = allAdapters.indexOf(adapter);
            int position = 0;
            // With allAdapters [A, B, C] and groups [A, C], adding B gives order 1; A has rank 0,
            // so position becomes 1, C has rank 2 and stops the loop, and B is inserted to give
            // [A, B, C], returning 1. An adapter not in allAdapters gets order -1 and goes first.
            while (position < groups.size() && allAdapters.indexOf(groups.get(position)) < order) {
                position++;
            }
            groups.add(position, adapter);
        }
        return groups.indexOf(adapter);
    }

    public void removeGroup(CustomSimpleCursorAdapter adapter) {
        // Groups after the removed one move up by one position.
        groups.remove(adapter);
    }

    public CustomSimpleCursorAdapter getGroupAdapter(int groupPosition) {
        // Out-of-range positions give null here, while getGroup and the other methods index the
        // list directly and throw.
        return groupPosition >= 0 && groupPosition < groups.size() ? groups.get(groupPosition) : null;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groups.get(groupPosition).getCount();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).getItem(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : View.inflate(context, R.layout.list_group_header, null);
        TextView title = view.findViewById(R.id.group_title);
        // The stored section title is used as a key and replaced by its localized string.
        title.setText(LocalizationManager.getString(groups.get(groupPosition).getDetailSectionTitle()));
        return view;
    }

    /**
     * Rows are recycled only within the adapter that made them.
     */
    @Override
    public int getChildTypeCount() {
        // One child type per adapter in the full list, and at least one, since an adapter needs a
        // count of at least one.
        return Math.max(allAdapters.size(), 1);
    }

    @Override
    public int getChildType(int groupPosition, int childPosition) {
        return allAdapters.indexOf(groups.get(groupPosition));
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // The recycled view is passed on because matching child types keep it to rows of this same
        // adapter.
        return groups.get(groupPosition).getView(childPosition, convertView, parent);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every search result row can be tapped.
        return true;
    }
}
