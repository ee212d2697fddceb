/*
 * Reads the column named by descriptionKey from the first cursor row and shows it in one row,
 * choosing between two views of the same layout on every draw. displayWebview, true by default,
 * picks the WebView path. There, each link tap is turned into a Meglink and handed to
 * FragmentLauncher instead of loading inside the WebView. Otherwise the HTML is flattened to plain
 * text in the TextView. The setters only store flags, so they must be called before the row is
 * drawn or be followed by a refresh.
 */
package com.sollezo.detailview.sections;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.sollezo.R;
import com.sollezo.adapters.MegCursorAdapter;
import com.sollezo.main.FragmentLauncher;
import com.sollezo.meglinks.Meglink;
import com.sollezo.utils.HtmlUtils;

/**
 * One row with the HTML of the given column, either in a WebView (links open through the app's
 * link handling) or as plain text.
 */
public class DescriptionWebSectionAdapter extends MegCursorAdapter {

    public String descriptionKey;
    public boolean showAsSubFragment;
    public boolean displayWebview = true;

    public DescriptionWebSectionAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags, String descriptionKey) {
        super(context, layout, c, from, to, flags);
        this.descriptionKey = descriptionKey;
    }

    public String getDescription() {
        Cursor cursor = getCursor();
        if (cursor == null || cursor.isClosed() || !cursor.moveToFirst()) {
            return null;
        }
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
        String html = HtmlUtils.getStringToSupportedHtmlFormat(context, getDescription());
        WebView webView = view.findViewById(R.id.webview);
        TextView text = view.findViewById(R.id.txtDescription);

        // Each branch hides the other view, because a recycled convertView may still show the view
        // of the previous mode.
        if (displayWebview) {
            text.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    Meglink link = new Meglink(request.getUrl().toString());
                    // The linked screen opens full screen unless the adapter was marked as a sub
                    // fragment.
                    link.setShowAsFullScreen(!showAsSubFragment);
                    FragmentLauncher.handleMeglink((Activity) context, link);
                    // Returning true tells the WebView the URL has been handled, so it does not
                    // navigate by itself.
                    return true;
                }
            });
            // With a null base URL the content loads as about:blank, so relative links in the HTML
            // have no site to resolve against.
            webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        } else {
            webView.setVisibility(View.GONE);
            text.setVisibility(View.VISIBLE);
            text.setText(Html.fromHtml(html).toString().trim());
        }
        return view;
    }

    public void setShowAsSubFragment(boolean showAsSubFragment) {
        this.showAsSubFragment = showAsSubFragment;
    }

    public void displayWebview(boolean displayWebview) {
        this.displayWebview = displayWebview;
    }
}
