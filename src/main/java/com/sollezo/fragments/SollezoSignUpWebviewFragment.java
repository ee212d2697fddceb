/*
 * Creating the fragment starts a dynamic sign-up with the networking manager and marks it in
 * progress under a preference key. A SOCIAL_REGISTRATION_URL broadcast then supplies the page to
 * load, and it is loaded only once. When the page navigates to a meglink, handleRedirect passes it
 * to signUpOrLoginWithSocial, but only while that key still reports an authorization in progress.
 * Back steps through the page history before leaving the screen.
 */
package com.sollezo.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.dialogs.DialogUtils;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.meglinks.Meglink;
import com.sollezo.nativenetworking.NetworkingBaseFragment;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.utils.NetworkUtils;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Web view of the sollezo account registration (sollezo-only apps). It asks the networking
 * manager for the registration page (SOCIAL_REGISTRATION_URL), loads it, and when the page
 * redirects back to a meglink with the authorization code, signs the attendee up with it.
 */
public class SollezoSignUpWebviewFragment extends NetworkingBaseFragment {

    /**
     * loginToSocialNetwork and isAuthorizingWithSocial both receive this key, so they must use the
     * same value for redirects to be accepted.
     */
    private static final String SOLLEZO_IN_PROGRESS = "SHARED_PREFERENCE_SOLLEZO_AUTHORIZATION_IN_PROGRESS";

    private ProgressBar progressBar;
    private WebView webView;
    private String title;
    /**
     * Set on the first successful load, so that a repeated SOCIAL_REGISTRATION_URL broadcast does
     * not reload the page.
     */
    private boolean registrationUrlLoaded;

    public static SollezoSignUpWebviewFragment newInstance(String title) {
        Bundle bundle = new Bundle();
        bundle.putString("BUNDLE_TITLE", title);
        SollezoSignUpWebviewFragment fragment = new SollezoSignUpWebviewFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs in onCreate, before the view exists. If the broadcast arrives before
        // onCreateView has set webView, the null check in handleBroadcastEvent skips it and leaves
        // the flag unset.
        NetworkingManager.getInstance(getActivity()).loginToSocialNetwork(getActivity(), SOLLEZO_IN_PROGRESS,
                NetworkingManager.NetworkingAuthenticationService.SOLLEZO, NetworkingManager.NetworkingAuthenticationType.DYNAMIC_SIGN_UP,
                getRedirectMeglink());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.webview_fragment, container, false);
        if (getArguments() != null) {
            title = getArguments().getString("BUNDLE_TITLE");
        }
        progressBar = view.findViewById(R.id.progress_bar);
        // The progress bar stays hidden until the client reports that a page has started loading.
        progressBar.setVisibility(View.GONE);
        webView = view.findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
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
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Any URL that starts with meglink or meg- is the callback carrying the
                // authorization code. It is consumed here and never loaded in the web view.
                if (url.startsWith("meglink") || url.startsWith("meg-")) {
                    handleRedirect(new Meglink(url));
                    return true;
                }
                // Other URLs load normally, after the app's user agent and cookie are set for that
                // address.
                NetworkUtils.setCustomAgentAndCookie(getActivity(), view, url);
                return false;
            }
        });
        return view;
    }

    private void handleRedirect(Meglink meglink) {
        NetworkingManager networkingManager = NetworkingManager.getInstance(getActivity());
        // A redirect that arrives with no authorization in progress under this key is dropped. It
        // still returns true from the caller, so the web view does not load it.
        if (!networkingManager.isAuthorizingWithSocial(getActivity(), SOLLEZO_IN_PROGRESS)) {
            return;
        }
        // The progress dialog is shown before the sign-up call starts.
        showProgressDialog();
        networkingManager.signUpOrLoginWithSocial(getActivity(), meglink, NetworkingManager.NetworkingAuthenticationType.DYNAMIC_SIGN_UP,
                NetworkingManager.NetworkingAuthenticationService.SOLLEZO);
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleBroadcastEvent(BroadcastEvent broadcastEvent) {
        if (broadcastEvent != null && broadcastEvent.getBroadcastEventAction() == BroadcastEvent.BroadcastEventAction.SOCIAL_REGISTRATION_URL) {
            Meglink registrationMeglink = broadcastEvent.getMeglink();
            // All four conditions must hold. A missing view or an empty link leaves the flag
            // false, so a later broadcast can still load the page.
            if (!registrationUrlLoaded && webView != null && registrationMeglink != null && !TextUtils.isEmpty(registrationMeglink.getLink())) {
                registrationUrlLoaded = true;
                NetworkUtils.setCustomAgentAndCookie(getActivity(), webView, registrationMeglink.getLink());
                webView.loadUrl(registrationMeglink.getLink());
            }
        }
        // Every event, including this one, is still passed to the superclass handler.
        super.handleBroadcastEvent(broadcastEvent);
    }

    @Override
    public String displaySignupWithAccountFailedValidationMessage(String message) {
        // The superclass still handles the message and builds the text; this override also shows
        // that text as a short toast.
        String text = super.displaySignupWithAccountFailedValidationMessage(message);
        DialogUtils.showToast(getActivity(), text, Toast.LENGTH_SHORT);
        return text;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!TextUtils.isEmpty(title)) {
            getActivity().setTitle(LocalizationManager.getString(title));
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only the key release is acted on. With no page history the method returns false, so the
        // default back handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    @Override
    public void onDestroyView() {
        if (webView != null) {
            // A plain client replaces the custom one, so later page events no longer reach this
            // fragment's progress bar or handleRedirect.
            webView.setWebViewClient(new WebViewClient());
        }
        webView = null;
        progressBar = null;
        super.onDestroyView();
    }
}
