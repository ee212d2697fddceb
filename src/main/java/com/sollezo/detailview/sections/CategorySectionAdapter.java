/*
 * Draws at most one row, built from the Scan passed in rather than from a cursor. getCount reports
 * a row only while a scan is set, and getView reads the scan's category each time it draws. The
 * connection flag is read only while drawing, so a change needs setIsConnected followed by a list
 * refresh.
 */
package com.sollezo.detailview.sections;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.adapters.MegCursorAdapter;
import com.sollezo.scan.ScanUtils;
import com.sollezo.scan.database.Scan;
import com.sollezo.scan.list.ScanCategory;

/**
 * One row with the category of a scanned contact: its icon and title. It is dimmed while offline,
 * when the category cannot be synced.
 */
public class CategorySectionAdapter extends MegCursorAdapter {

    public Scan scan;
    public boolean isConnected;

    public CategorySectionAdapter(Context context, Scan scan) {
        // There is no cursor and the from/to mapping is empty, so nothing is bound automatically
        // and getView fills both views itself.
        super(context, R.layout.detail_view_category_section, null, new String[0], new int[0], 0);
        this.scan = scan;
    }

    @Override
    public int getCount() {
        return scan == null ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : View.inflate(context, layout, null);
        TextView title = view.findViewById(R.id.title);
        ImageView icon = view.findViewById(R.id.image);

        if (TextUtils.isEmpty(scan.getCategory())) {
            title.setText(LocalizationManager.getString("no_category"));
            icon.setVisibility(View.GONE);
        } else {
            ScanCategory category = new ScanCategory(context, ScanUtils.toCategoryType(scan.getCategory()));
            title.setText(category.getTitle());
            icon.setImageDrawable(category.getDrawable());
            icon.setVisibility(View.VISIBLE);
        }
        // Connected rows are drawn at full opacity and offline rows at half. isConnected starts
        // false, so the row stays dimmed until setIsConnected(true) is called.
        view.setAlpha(isConnected ? 1f : 0.5f);
        return view;
    }

    public void setIsConnected(boolean isConnected) {
        this.isConnected = isConnected;
    }
}
