/*
 * Reads the summary column from the first row of its cursor and shows it as one row. The section
 * disappears when the summary is empty or the cursor is missing or closed. The expanded flag is
 * kept in the adapter, not in the view. A view-more tap sets the flag and asks the owning
 * DetailViewAdapter to redraw, which makes getView rebuild the row uncut. setGroupPosition must be
 * kept in step with the group this adapter occupies, because the tap handler checks it before
 * redrawing.
 */
package com.sollezo.detailview.sections;

import android.content.Context;
import android.database.Cursor;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.adapters.DetailViewAdapter;
import com.sollezo.adapters.MegCursorAdapter;
import com.sollezo.database.generated.EntityColumns;

/**
 * The company portrait of an exhibitor (its summary text), first cut to a few lines; tapping
 * "view more" shows it in full.
 */
public class CompanyPortraitSectionAdapter extends MegCursorAdapter {

    public static final int COLLAPSED_LINES = 4;

    public DetailViewAdapter detailViewAdapter;
    public int groupPosition;
    public boolean expanded;

    public CompanyPortraitSectionAdapter(Context context, DetailViewAdapter detailViewAdapter) {
        super(context, R.layout.detail_view_company_portrait_section, null, new String[0], new int[0], 0);
        this.detailViewAdapter = detailViewAdapter;
    }

    public String getPortrait() {
        Cursor cursor = getCursor();
        // moveToFirst checks that a row exists and also positions the cursor on it, so the summary
        // always comes from the first row.
        if (cursor == null || cursor.isClosed() || !cursor.moveToFirst()) {
            return null;
        }
        int index = cursor.getColumnIndex(EntityColumns.SUMMARY);
        return index == -1 ? null : cursor.getString(index);
    }

    @Override
    public int getCount() {
        return TextUtils.isEmpty(getPortrait()) ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : View.inflate(context, layout, null);
        TextView portrait = view.findViewById(R.id.txtDescription);
        TextView more = view.findViewById(R.id.view_more);

        // The HTML is flattened to plain text before the line limit applies, which drops its
        // formatting and links.
        portrait.setText(Html.fromHtml(getPortrait()).toString().trim());
        portrait.setMaxLines(expanded ? Integer.MAX_VALUE : COLLAPSED_LINES);
        portrait.setEllipsize(expanded ? null : TextUtils.TruncateAt.END);

        more.setText(LocalizationManager.getString("view_more"));
        more.setVisibility(expanded ? View.GONE : View.VISIBLE);
        more.setOnClickListener(v -> {
            expanded = true;
            // Redraw only while this adapter still holds its group.
            if (groupPosition < detailViewAdapter.getGroupCount() && detailViewAdapter.getGroup(groupPosition) == this) {
                detailViewAdapter.notifyDataSetChanged();
            }
        });
        return view;
    }

    public void setGroupPosition(int groupPosition) {
        this.groupPosition = groupPosition;
    }
}
