/*
 * Reads the column named by descriptionKey from the first cursor row and shows it as one row.
 * getCount and getView each read it afresh through getDescription, so a swapped or closed cursor
 * changes the count without further calls. The HTML is first converted by HtmlUtils, then rendered
 * with an image parser that loads into this TextView and a custom tag handler.
 */
package com.sollezo.detailview.sections;

import android.content.Context;
import android.database.Cursor;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sollezo.R;
import com.sollezo.adapters.MegCursorAdapter;
import com.sollezo.utils.HtmlUtils;
import com.sollezo.widget.HtmlToTextViewTagHandler;
import com.sollezo.widget.images.URLImageParser;

/**
 * One row with the HTML text of the given column as formatted text with working links; no row when
 * the column is empty.
 */
public class DescriptionSectionAdapter extends MegCursorAdapter {

    public String descriptionKey;

    public DescriptionSectionAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags, String descriptionKey) {
        super(context, layout, c, from, to, flags);
        this.descriptionKey = descriptionKey;
    }

    public String getDescription() {
        Cursor cursor = getCursor();
        if (cursor == null || cursor.isClosed() || !cursor.moveToFirst()) {
            return null;
        }
        // A column missing from the cursor gives index -1, which yields no row rather than an
        // error.
        int index = cursor.getColumnIndex(descriptionKey);
        return index == -1 ? null : cursor.getString(index);
    }

    @Override
    public int getCount() {
        return TextUtils.isEmpty(getDescription()) ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : View.inflate(context, layout, null);
        TextView description = view.findViewById(R.id.txtDescription);
        String html = HtmlUtils.getStringToSupportedHtmlFormat(context, getDescription());
        description.setText(Html.fromHtml(html, new URLImageParser(context, description), new HtmlToTextViewTagHandler()));
        // Without LinkMovementMethod, links in the rendered text would show but would not react to
        // taps.
        description.setMovementMethod(LinkMovementMethod.getInstance());
        return view;
    }
}
