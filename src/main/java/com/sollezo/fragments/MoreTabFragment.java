/*
 * Shows one more-tab entry in a WebView, driven by the public type, link, description and title
 * fields, which setValues fills from a ContentValues row and which must be set before the view is
 * created. A link entry loads its URL directly, while a detail entry writes its HTML description
 * to a cache file and loads that file's URL. loadWebContent configures the WebView and installs a
 * client that decides every navigation itself: intent URLs go to other apps, PDFs go to a hosted
 * viewer, meglinks go to in-app navigation, and the rest stay in the WebView. For link entries, a
 * floating button is shown in onResume and hidden in onPause; it opens the current page in the
 * browser, and the back key walks the WebView history.
 */
package com.sollezo.fragments;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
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
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.database.generated.EntityColumns;
import com.sollezo.dialogs.DialogUtils;
import com.sollezo.dialogs.MegDialogManager;
import com.sollezo.main.BaseFragment;
import com.sollezo.main.FragmentLauncher;
import com.sollezo.main.MainActivity;
import com.sollezo.meglinks.Meglink;
import com.sollezo.utils.ColorUtils;
import com.sollezo.utils.MainUtils;
import com.sollezo.utils.UrlUtils;
import com.sollezo.widget.floatingbutton.CustomFloatingActionButton;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class MoreTabFragment extends BaseFragment {

    /**
     * Values of the type column; onCreateView acts on link and detail, and configureFloatingButton
     * only on link.
     */
    public static final String TYPE_DETAIL = "detail";
    public static final String TYPE_LINK = "link";
    public static final String TYPE_NEWS_FEED = "newsfeed";
    public static final String TYPE_PHONE = "phone";

    public String type;
    public String description;
    public WebView webView;
    public String link;
    public String title;
    
	/**
	 * Sets up the floating button only for link entries, and only when the base floating menu is
	 * configured, custom tabs are supported and the activity has a button. Any failed check
	 * returns false and leaves the button untouched. The button is tagged with openURLButton so
	 * that onClick can recognise it.
	 */
	@Override
	public boolean configureFloatingButton() {

		if (type == null) {
			return false;
		}
		if (!type.equalsIgnoreCase(TYPE_LINK)) {
			return false;
		}
		if (!super.configureFloatingMenu()) {
			return false;
        }
        if (!MainUtils.isChromeCustomTabsSupported(getActivity())) {
            return false;
        }
        CustomFloatingActionButton floatingActionButton = ((MainActivity) getActivity()).getFloatingActionButton();
		if (floatingActionButton == null) {
			return false;
		}
		floatingActionButton.setOnClickListener(this);
		floatingActionButton.setTag(R.id.openURLButton);
		floatingActionButton.setSize(CustomFloatingActionButton.SIZE_NORMAL);
        Drawable icon = getActivity().getResources().getDrawable(R.drawable.action_open_in_browser);
		icon.setColorFilter(ColorUtils.getPrimaryColor(), PorterDuff.Mode.SRC_IN);
		floatingActionButton.setIconDrawable(icon);
		floatingActionButton.setColorNormal(getResources().getColor(R.color.floating_button_normal));
		floatingActionButton.setColorPressed(getResources().getColor(R.color.floating_button_pressed));
		handleFloatingButtonVisibility(View.VISIBLE);
		return true;
	}
    
    /**
     * Reacts only to a view tagged openURLButton and opens the page the WebView shows now, so
     * after in-page navigation that is the current page rather than the stored link.
     */
    @Override
    public void onClick(View view) {

        if (view == null) {
            return;
        }
        if (view.getTag() == null) {
            return;
        }
        if (view.getTag().equals(R.id.openURLButton)) {
            if (webView == null) {
                return;
            }
            MainUtils.openInBrowser(getActivity(), webView.getUrl());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.more_tab_item, container, false);

        final ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.VISIBLE);

        // Scale 0 leaves the initial zoom to the WebView default; loadWebContent sets it again.
        webView = (WebView) rootView.findViewById(R.id.more_tab_webview);
        webView.setInitialScale(0);
        // A null type, or any type other than link or detail, loads nothing.
        if (type != null) {
            if (type.equalsIgnoreCase(TYPE_LINK)) {
                loadWebContent(progressBar, link);
            } else if (type.equalsIgnoreCase(TYPE_DETAIL)) {
                // With no description there is nothing to load, so the spinner is hidden here
                // instead of by the page-finished callback.
                if (description != null) {
                    loadWebContent(progressBar, writeDescriptionFile(getActivity(), description));
                } else {
                    progressBar.setVisibility(View.GONE);
                }
            }
        }
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {

        // A non-empty title from the base class takes precedence over the one passed to setValues,
        // and the result is used as a key for LocalizationManager.
        if (!TextUtils.isEmpty(getTitle())) {
            this.title = getTitle();
        }
        setEntity(DatabaseEntityHelper.DatabaseEntityAliases.MORE_TAB);
        getActivity().setTitle(LocalizationManager.getString(title));
        super.onResume();
        // Runs on every resume, while onPause hides the button on every pause, so the button
        // reappears each time the fragment returns.
        configureFloatingButton();
    }

    @Override
    public void onPause() {

        super.onPause();
        handleFloatingButtonVisibility(View.GONE);
    }

    public final String writeDescriptionFile(Context context, String description) {

        File file = new File(context.getCacheDir(), "description.html");

        FileWriter fileWriter = null;
        try {
            fileWriter = new FileWriter(file);
            fileWriter.write(description);
            fileWriter.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fileWriter != null) {
                try {
                    fileWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return "file://" + file.getAbsolutePath();
    }

    /**
     * Copies the entry's type, description and link out of the row; absent columns become null,
     * which onCreateView treats as nothing to load.
     */
    public void setValues(String title, ContentValues valuesContainer) {

        this.type = valuesContainer.getAsString(EntityColumns.MORE_TAB.TYPE);
        this.description = valuesContainer.getAsString(EntityColumns.MORE_TAB.DESCRIPTION);
        this.title = title;
        this.link = valuesContainer.getAsString(EntityColumns.MORE_TAB.LINK);
    }

    /**
     * Settings are applied before loadUrl. Caching is off, so each load fetches the page again,
     * and zoom works by gesture with the on-screen controls hidden.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public final void loadWebContent(final ProgressBar progressBar, String link) {

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setUseWideViewPort(false);
        webView.setFocusableInTouchMode(true);
        webView.setInitialScale(0);

        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setDomStorageEnabled(true);

        webView.getSettings().setDefaultTextEncodingName("utf-8");

        webView.loadUrl(link);

        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_INSET);

        // The client shows the spinner when any page starts and hides it when one finishes, so it
        // tracks every navigation, not just the first load.
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

                // Without an attached activity there is no context for a dialog, so none is shown.
                // Otherwise the dialog manager receives the handler and decides the outcome.
                if (getActivity() == null)
                    return;
                MegDialogManager megDialogManager = new MegDialogManager(getActivity());
                megDialogManager.showOnReceivedSslErrorDialog(view, handler);
            }

            // Always returns true, so the WebView never follows a link by itself; each branch
            // either loads the URL explicitly or hands it elsewhere.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                if (UrlUtils.isUrlForIntentView(url)) {
                    try {
                        // Any failure to start an activity, such as no app able to handle the
                        // intent, is caught and reported with a toast.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(UrlUtils.getUrlForIntentView(url)));
                        startActivityForResult(intent, 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                        DialogUtils.showToast(getActivity(), LocalizationManager.getString("compatible_application_not_found"), Toast.LENGTH_SHORT);
                    }
                } else if (url.endsWith("pdf") || url.endsWith("PDF")) {
                    if (url.startsWith("http://docs.google") || url.startsWith("https://docs.google")) {
                        webView.loadUrl(url);
                    } else {
                        String loadUrl = "http://docs.google.com/gview?embedded=true&url=" + url;
                        webView.loadUrl(loadUrl);
                    }
                } else if (url.startsWith("meglink") || url.startsWith("meg-")) {
					// The parsed meglink and this fragment's redirect meglink are passed together
					// so FragmentLauncher can open the target inside the app.
					Bundle bundle = new Bundle();
					bundle.putParcelable("MEGLINK_BUNDLE", new Meglink(url));
					bundle.putParcelable("REDIRECT_MEGLINK", getRedirectMeglink());
					FragmentLauncher.handleMeglink(getActivity(), bundle);
				}else {
                    webView.loadUrl(url);
                }
                return true;
            }
        });
    }

    /**
     * On back release, steps back in the WebView history and consumes the key. With no history or
     * no view it returns false, so the back press is handled elsewhere.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (getView() == null) {
                    return false;
                }
                WebView webView = (WebView) getView().findViewById(R.id.more_tab_webview);
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                    return true;
                }
            }
        }
        return false;
    }

}
