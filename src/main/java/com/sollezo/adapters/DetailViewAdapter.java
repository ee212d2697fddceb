package com.sollezo.adapters;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.sollezo.R;
import com.sollezo.detailview.DetailViewActionListenerManager;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * The sections of a detail view, one group per section adapter. Groups are kept in the order of
 * their section index, so sections that finish loading late still land in their place.
 */
public class DetailViewAdapter extends BaseExpandableListAdapter {

    public Activity activity;
    public TreeMap<Integer, MegCursorAdapter> groups = new TreeMap<>();
    public DetailViewActionListenerManager actionListenerManager;
    public String scanUuid;

    public DetailViewAdapter(Activity activity) {
        this.activity = activity;
    }

    /**
     * Hands the manager to the adapter of every section shown so far.
     */
    public void setOnClickListenersManager(DetailViewActionListenerManager actionListenerManager) {
        this.actionListenerManager = actionListenerManager;
        for (MegCursorAdapter adapter : groups.values()) {
            adapter.setOnClickListenersManager(actionListenerManager);
        }
    }

    /**
     * For a scan, every section adapter added afterwards gets the scan's uuid.
     */
    public void setScan(String scanUuid) {
        this.scanUuid = scanUuid;
    }

    public void clearAllChildAdapters() {
        groups.clear();
        notifyDataSetChanged();
    }

    /**
     * Puts the adapter at the section index, replacing any adapter there, and returns the group
     * position it got.
     */
    public int addGroup(int index, MegCursorAdapter adapter) {
        if (scanUuid != null) {
            adapter.setUuid(scanUuid);
        }
        groups.put(index, adapter);
        return groups.headMap(index).size();
    }

    public void removeGroup(int index) {
        groups.remove(index);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public MegCursorAdapter getGroup(int groupPosition) {
        return new ArrayList<>(groups.values()).get(groupPosition);
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return getGroup(groupPosition).getCount();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return getGroup(groupPosition).getItem(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        int position = 0;
        for (Map.Entry<Integer, MegCursorAdapter> entry : groups.entrySet()) {
            if (position++ == groupPosition) {
                return entry.getKey();
            }
        }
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
        View view = convertView != null ? convertView : View.inflate(activity, R.layout.list_group_header, null);
        TextView title = view.findViewById(R.id.group_title);
        String sectionTitle = getGroup(groupPosition).getDetailSectionTitle();
        title.setText(sectionTitle);
        title.setVisibility(TextUtils.isEmpty(sectionTitle) ? View.GONE : View.VISIBLE);
        return view;
    }

    /**
     * Sections use different row layouts, so rows are not recycled across groups: each section
     * adapter builds its own views.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        return getGroup(groupPosition).getView(childPosition, null, parent);
    }

    /**
     * Only rows of related lists and contact details react to taps; the other sections handle
     * their own buttons.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        MegCursorAdapter adapter = getGroup(groupPosition);
        return adapter instanceof CustomSimpleCursorAdapter || adapter instanceof ContactDetailAdapter;
    }
}
