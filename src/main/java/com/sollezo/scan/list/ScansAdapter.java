/*
 * Feeds the scans list with Scan rows and tracks which rows the user has checked. The selection is
 * keyed by uuid, so it survives a reload that brings new Scan objects. Selection changes and the
 * delete and category actions go through here: the selected scans are passed to ScansManager,
 * which writes them and starts a sync, and then the rows are redrawn.
 */
package com.sollezo.scan.list;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollezo.R;
import com.sollezo.scan.ScansManager;
import com.sollezo.scan.database.Scan;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Rows of the scans list (name, company, category icon), with the selection used by the list's
 * action modes. Selected scans are kept by uuid.
 */
public class ScansAdapter extends BaseAdapter {

    public final Context context;
    public List<Scan> scans = new ArrayList<>();
    /**
     * Ignores duplicate uuids; getSelectedScans returns list order, not the order of this set.
     */
    public final LinkedHashSet<String> selectedIds = new LinkedHashSet<>();
    public boolean selectionMode = false;

    public ScansAdapter(Context context) {
        this.context = context;
    }

    public void setScans(List<Scan> scans) {
        // A null list becomes an empty one, so getCount returns 0.
        this.scans = scans != null ? scans : new ArrayList<>();

        List<String> uuids = new ArrayList<>();
        for (Scan scan : this.scans) {
            uuids.add(scan.getUuid());
        }
        // Drops uuids no longer in the list. Example: with {a, c} selected and a new list a, b,
        // only {a} stays selected.
        selectedIds.retainAll(uuids);

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return scans.size();
    }

    @Override
    public Scan getItem(int position) {
        return scans.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids shift whenever the list changes.
        return position;
    }

    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        notifyDataSetChanged();
    }

    public void setItemSelected(int position, boolean selected) {
        // Positions outside the list, such as the footer row, are ignored.
        if (position < 0 || position >= scans.size()) {
            return;
        }

        if (selected) {
            selectedIds.add(getItem(position).getUuid());
        } else {
            selectedIds.remove(getItem(position).getUuid());
        }
        notifyDataSetChanged();
    }

    public boolean isItemSelected(int position) {
        // There is no range check, so the position must be valid.
        return selectedIds.contains(getItem(position).getUuid());
    }

    public LinkedHashSet<String> getSelectedIds() {
        // This is the live set, so changes to it affect the adapter.
        return selectedIds;
    }

    public int getSelectedCount() {
        return selectedIds.size();
    }

    public void clearSelection() {
        selectedIds.clear();
        notifyDataSetChanged();
    }

    /**
     * The selected scans, in list order.
     */
    public List<Scan> getSelectedScans() {
        List<Scan> selected = new ArrayList<>();
        for (Scan scan : scans) {
            if (selectedIds.contains(scan.getUuid())) {
                selected.add(scan);
            }
        }
        return selected;
    }

    public void deleteSelectedScans() {
        List<Scan> selected = getSelectedScans();
        ScansManager.getInstance(context).deleteScans(selected);

        // The Scan objects are the same instances taken from scans, so removeAll finds them.
        // ScansManager keeps the rows marked deleted, and getScansCursor leaves them out of the
        // next load.
        scans.removeAll(selected);
        clearSelection();
    }

    public void updateSelectedScansCategory(String category) {
        // ScansManager sets the category on these same objects, so redrawing shows the new icons
        // without a reload.
        ScansManager.getInstance(context).updateScansCategory(getSelectedScans(), category);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.scans_list_item, parent, false);
        }

        Scan scan = getItem(position);

        // A scan with no full name yet shows its uuid, so the row is never blank.
        String name = scan.getScanFullName();
        ((TextView) view.findViewById(R.id.scan_name)).setText(TextUtils.isEmpty(name) ? scan.getUuid() : name);

        TextView companyView = view.findViewById(R.id.scan_company);
        companyView.setText(scan.getCompany1());
        companyView.setVisibility(TextUtils.isEmpty(scan.getCompany1()) ? View.GONE : View.VISIBLE);

        ImageView categoryView = view.findViewById(R.id.scan_category_icon);
        Drawable categoryIcon = scan.getDrawable(context);
        categoryView.setImageDrawable(categoryIcon);
        // INVISIBLE keeps the icon's space when there is no category.
        categoryView.setVisibility(categoryIcon != null ? View.VISIBLE : View.INVISIBLE);

        CheckBox checkBox = view.findViewById(R.id.scan_checkbox);
        // The checkbox state is set on every bind because recycled views would otherwise keep
        // another row's check.
        checkBox.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
        checkBox.setChecked(isItemSelected(position));

        return view;
    }
}
