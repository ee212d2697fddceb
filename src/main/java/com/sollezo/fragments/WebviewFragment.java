/*
 * Content set before the view exists is loaded in onCreateView: the HTML text if present,
 * otherwise the link. setLink also loads at once when the view already exists. Every navigation
 * passes through handleUrl, which leaves only ordinary web addresses to the web view. The floating
 * button is set up on each resume and hidden on pause. It appears only when getExternalLink finds
 * an address, and a click opens that address in the browser. SSL errors are handed to a dialog.
 */
package com.sollezo.fragments;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.database.generated.EntityColumns;
import com.sollezo.dialogs.DialogUtils;
import com.sollezo.dialogs.MegDialogManager;
import com.sollezo.main.BaseActivity;
import com.sollezo.main.BaseFragment;
import com.sollezo.main.FragmentLauncher;
import com.sollezo.meglinks.Meglink;
import com.sollezo.utils.ColorUtils;
import com.sollezo.utils.MainUtils;
import com.sollezo.utils.NetworkUtils;
import com.sollezo.utils.UrlUtils;
import com.sollezo.widget.floatingbutton.CustomFloatingActionButton;

/**
 * Shows a web page (setLink) or an HTML text (setHtmlString). Meglinks the page opens go to the
 * FragmentLauncher, together with this screen's redirect meglink (social login callbacks);
 * intent URLs go to other apps. A floating button opens the page in the browser.
 */
public class WebviewFragment extends BaseFragment {

    public WebView webView;
    public ProgressBar progressBar;
    public Meglink link;
    public String htmlString;
    /**
     * Only the LINK column of this row is read here.
     */
    public ContentValues contentValues;
    /**
     * When false, the floating button is never set up for this screen.
     */
    public boolean showLinkFloatingButton = true;

    public static WebviewFragment newInstance(String title) {
        Bundle arguments = new Bundle();
        arguments.putString("BUNDLE_TITLE", title);

        WebviewFragment webviewFragment = new WebviewFragment();
        webviewFragment.setArguments(arguments);
        // The title goes both into the arguments and into setTitle.
        webviewFragment.setTitle(title);
        return webviewFragment;
    }

    public void setLink(Meglink link) {
        this.link = link;
        // Before the view exists the link is only stored; onCreateView loads it later.
        if (webView != null && link != null) {
            loadLink();
        }
    }

    public void setHtmlString(String htmlString) {
        this.htmlString = htmlString;
    }

    /**
     * The database row shown (e.g. a news item); its LINK is what the floating button opens.
     */
    public void setContentValues(ContentValues contentValues) {
        this.contentValues = contentValues;
    }

    public void setShowLinkFloatingButton(boolean showLinkFloatingButton) {
        this.showLinkFloatingButton = showLinkFloatingButton;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.webview_fragment, container, false);

        progressBar = rootView.findViewById(R.id.progress_bar);
        webView = rootView.findViewById(R.id.webview);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setDefaultTextEncodingName("utf-8");
        // Pages loaded from file URLs may not read other files or content from other origins.
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // A detached fragment has no activity to show a dialog on, so the load is
                // cancelled.
                if (getActivity() == null) {
                    handler.cancel();
                    return;
                }
                // The handler is passed to the dialog, which answers the SSL error.
                new MegDialogManager(getActivity()).showOnReceivedSslErrorDialog(view, handler);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(url);
            }
        });

        // When both HTML text and a link are set, the HTML text is used.
        if (!TextUtils.isEmpty(htmlString)) {
            progressBar.setVisibility(View.GONE);
            webView.loadDataWithBaseURL(null, htmlString, "text/html", "utf-8", null);
        } else if (link != null) {
            loadLink();
        } else {
            // With neither HTML text nor a link, the page stays blank and the spinner is hidden.
            progressBar.setVisibility(View.GONE);
        }
        return rootView;
    }

    private void loadLink() {
        String url = link.getLink();
        if (!url.startsWith("http") && !url.startsWith("file:")) {
            url = "http://" + url;
        }
        NetworkUtils.setCustomAgentAndCookie(getActivity(), webView, url);
        webView.loadUrl(url);
    }

    /**
     * True when the URL is not for this web view: meglinks, intent URLs (mail, phone, market...).
     */
    public final boolean handleUrl(String url) {
        // With no activity or no URL, the navigation is swallowed by returning true, so nothing
        // loads.
        if (getActivity() == null || url == null) {
            return true;
        }

        if (url.startsWith("meglink") || url.startsWith("meg-")) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("MEGLINK_BUNDLE", new Meglink(url));
            // This screen's redirect meglink is passed to the launcher along with the tapped link.
            bundle.putParcelable("REDIRECT_MEGLINK", getRedirectMeglink());
            FragmentLauncher.handleMeglink(getActivity(), bundle);
            return true;
        }

        if (UrlUtils.isUrlForIntentView(url)) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(UrlUtils.getUrlForIntentView(url))));
            } catch (Exception e) {
                DialogUtils.showToast(getActivity(), LocalizationManager.getString("compatible_application_not_found"), Toast.LENGTH_SHORT);
            }
            return true;
        }

        // An ordinary address gets the agent and cookie for it, and returning false lets the web
        // view load it.
        NetworkUtils.setCustomAgentAndCookie(getActivity(), webView, url);
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        configureFloatingButton();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The button belongs to the activity (see configureFloatingButton), so it is hidden
        // whenever this screen leaves the foreground.
        handleFloatingButtonVisibility(View.GONE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (webView != null) {
            // The field is nulled after destroy, so a later setLink only stores the link and no
            // longer loads into this web view.
            webView.stopLoading();
            webView.destroy();
            webView = null;
        }
        progressBar = null;
    }

    /**
     * The address the floating button opens: the row's link, else the page shown.
     */
    public final String getExternalLink() {
        if (contentValues != null && !TextUtils.isEmpty(contentValues.getAsString(EntityColumns.LINK))) {
            return contentValues.getAsString(EntityColumns.LINK);
        }
        // Only a web view address starting with http counts; an address such as a file: page is
        // skipped.
        if (webView != null && !TextUtils.isEmpty(webView.getUrl()) && webView.getUrl().startsWith("http")) {
            return webView.getUrl();
        }
        // As a last resort the configured link is used, but only when isWebsite reports it as a
        // website.
        return link != null && link.isWebsite() ? link.getLink() : null;
    }

    @Override
    public boolean configureFloatingButton() {
        // If the superclass refuses to configure the button, nothing here runs.
        if (!showLinkFloatingButton || !super.configureFloatingButton()) {
            return false;
        }
        // With no address there is no button, for example when a row has no LINK, the page is not
        // http and the link is not a website.
        if (TextUtils.isEmpty(getExternalLink())) {
            return false;
        }

        CustomFloatingActionButton floatingActionButton = ((BaseActivity) getActivity()).getFloatingActionButton();
        if (floatingActionButton == null) {
            return false;
        }
        floatingActionButton.setOnClickListener(this);
        // The tag lets onClick tell this button apart from other views that share the same
        // listener.
        floatingActionButton.setTag(R.id.openURLButton);
        floatingActionButton.setSize(CustomFloatingActionButton.SIZE_NORMAL);
        // mutate() lets the tint change this icon without changing other uses of the same
        // drawable.
        Drawable icon = getResources().getDrawable(R.drawable.action_open_in_browser).mutate();
        icon.setColorFilter(ColorUtils.getPrimaryColor(), PorterDuff.Mode.SRC_IN);
        floatingActionButton.setIconDrawable(icon);
        floatingActionButton.setColorNormal(getResources().getColor(R.color.floating_button_normal));
        floatingActionButton.setColorPressed(getResources().getColor(R.color.floating_button_pressed));
        handleFloatingButtonVisibility(View.VISIBLE);
        return true;
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // Comparing with equals copes with a null or non-Integer tag without throwing.
        if (view != null && Integer.valueOf(R.id.openURLButton).equals(view.getTag())) {
            MainUtils.openInBrowser(getActivity(), getExternalLink());
        }
    }

    /**
     * Back steps through the page history first.
     */
    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKey(view, keyCode, event);
    }
}
