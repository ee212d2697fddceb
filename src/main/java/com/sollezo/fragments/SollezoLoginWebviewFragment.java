/*
 * Shows a sollezo login page in a WebView and turns the meglink URLs it produces into app logins
 * or app navigation. onCreate calls updateFragment, which, only when the app is sollezo-only, asks
 * NetworkingManager to start the login. The login URL comes back later as a SOCIAL_LOGIN_URL
 * broadcast and is loaded if no meglink is held yet. The custom WebViewClient intercepts URLs
 * starting with meglink or meg-. In sollezo-only mode, while the sollezo authorization flag is
 * set, it completes the login from the link's parameters. Otherwise it hands the link to
 * FragmentLauncher and sets meglinkOpened, which stops onDestroyView from resetting every social
 * authorization flag. Any other URL replaces the held meglink through setLink and is loaded
 * inline.
 */
package com.sollezo.fragments;

import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.sollezo.ApplicationManager;
import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.dialogs.DialogUtils;
import com.sollezo.dialogs.MegDialogManager;
import com.sollezo.eventsmanager.AppConfigurationProvider;
import com.sollezo.main.FragmentLauncher;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.meglinks.Meglink;
import com.sollezo.meglinks.MeglinkParameter;
import com.sollezo.meglinks.MeglinkParameterUtils;
import com.sollezo.meglinks.MeglinkUtils;
import com.sollezo.nativenetworking.NetworkingBaseFragment;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.utils.ColorUtils;
import com.sollezo.utils.MainUtils;
import com.sollezo.utils.NetworkUtils;
import com.sollezo.utils.Utils;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Web view that drives the sollezo login and hands meglink URLs back to the app.
 */
public class SollezoLoginWebviewFragment extends NetworkingBaseFragment
{
	public ProgressBar progressBar;
    public WebView webView;

    /**
     * Null until a link is loaded; while null, the broadcast handler accepts a login URL and
     * isLoadingSuppressed reports true.
     */
    public Meglink meglink = null;

    public String title = null;

    /**
     * Set when a meglink is handed to FragmentLauncher, so leaving this screen for that link keeps
     * the authorization state intact.
     */
    public boolean meglinkOpened = false;

    /**
     * Hides the spinner only when the meglink explicitly asks for it. No progress bar or no
     * meglink gives true. Null parameters or no show_loading parameter gives false, so loading
     * shows. A value of true (any case) gives false, and any other value, such as false or yes,
     * gives true.
     */
    public final boolean isLoadingSuppressed()
    {
        if(this.progressBar == null || this.meglink == null)
        {
            return true;
        }

        ArrayList<MeglinkParameter> parameters = this.meglink.getParameters();

        boolean isShowLoading = false;

        if(parameters == null)
        {
            return false;
        }
        else
        {
            MeglinkUtils.MeglinkParams meglinkParameter = MeglinkUtils.MeglinkParams.show_loading;

            if(MeglinkParameterUtils.hasParameter(parameters, meglinkParameter.name()))
            {
                isShowLoading = Boolean.parseBoolean(MeglinkParameterUtils.getParameter(parameters, meglinkParameter.name()));
            }
            else
            {
                return false;
            }
        }

        return !isShowLoading;
    }

    /**
     * Must run after webView is assigned. Initial scale 1 together with wide viewport and overview
     * mode fits the page to the screen width, and LOAD_NO_CACHE makes every load go to the
     * network.
     */
    public final void configureWebView()
    {
        this.webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        this.webView.getSettings().setJavaScriptEnabled (true);
        this.webView.getSettings().setBuiltInZoomControls (true);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setLoadWithOverviewMode(true);
        this.webView.setFocusableInTouchMode(true);

        this.webView.getSettings().setDomStorageEnabled (true);
        this.webView.getSettings().setDefaultTextEncodingName("utf-8");
        this.webView.getSettings().setUseWideViewPort(true);
        this.webView.setInitialScale(1);
        this.webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        this.webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        this.webView.getSettings().setSaveFormData(true);
    }

    public final void setupWebViewClient()
    {
        this.webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(final WebView view, final String url)
            {
                // Hides the spinner on every finished page, including pages where it was never
                // shown.
                if (!(progressBar == null))
                {
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                super.onPageStarted(view, url, favicon);

                // Checked for each page start, so the current meglink's show_loading value decides
                // per navigation.
                if (!(progressBar == null) && !isLoadingSuppressed())
                {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
            {
                // Without an attached activity no dialog can be built, and the error is left
                // unanswered.
                if (getActivity() == null)
                {
                    return;
                }

                MegDialogManager megDialogManager = new MegDialogManager(getActivity());

                megDialogManager.showOnReceivedSslErrorDialog(view, handler);
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url)
            {
                // Applied to every intercepted URL before deciding how it is handled.
                NetworkUtils.setCustomAgentAndCookie(getActivity(), view, url);

                if(url.startsWith("meglink") || url.startsWith("meg-"))
                {
                    if(AppConfigurationProvider.isSollezoOnly())
                    {
                        NetworkingManager networkingManager = NetworkingManager.getInstance(getActivity());

                        // The same preference key that updateFragment passes when starting the
                        // login and that is cleared in the branch below.
                        boolean isAuthenticating = networkingManager.isAuthorizingWithSocial(getActivity(), "SHARED_PREFERENCE_SOLLEZO_AUTHORIZATION_IN_PROGRESS");

                        if(isAuthenticating)
                        {
                            // Parses the URL into a new Meglink and pushes it and its parameters
                            // to the base class; the login runs only if that produced parameters.
                            setLink(new Meglink(url));

                            if(getMegLinkParameters() != null)
                            {
                                showProgressDialog();

                                networkingManager.signUpOrLoginWithSocial(getActivity(), getMegLink(), NetworkingManager.NetworkingAuthenticationType.DYNAMIC_LOGIN, NetworkingManager.NetworkingAuthenticationService.SOLLEZO);
                            }
                            else
                            {
                                if(!AppConfigurationProvider.isAppLevelLoginEnabled())
                                {
                                    // A link without parameters ends the attempt by clearing the
                                    // in-progress flag, unless login is handled at app level.
                                    networkingManager.setSocialAuthorizationInProgress(getActivity(), "SHARED_PREFERENCE_SOLLEZO_AUTHORIZATION_IN_PROGRESS", false);
                                }
                            }

                            return true;
                        }
                        else
                        {
                            // With no login in progress the link is dropped; returning true still
                            // keeps the WebView from trying to load the custom scheme.
                            return true;
                        }
                    }
                    else
                    {
                        meglinkOpened = true;

                        Bundle bundle = new Bundle();

                        bundle.putParcelable("MEGLINK_BUNDLE", new Meglink(url));
                        // The redirect meglink travels with the opened link so the destination can
                        // route back after handling it.
                        bundle.putParcelable("REDIRECT_MEGLINK", getRedirectMeglink());

                        FragmentLauncher.handleMeglink(getActivity(), bundle);

                        return true;
                    }
                }
                else
                {
                    // Relies on meglink having been set by an earlier load or broadcast; the
                    // stored link is rewritten to the new URL before loading.
                    meglink.setLinkWithParameters(url);

                    setLink(meglink);

                    // Loads the URL itself and returns true, rather than returning false, so the
                    // link update above always happens first.
                    view.loadUrl(url);
                }

                return true;
            }
        });
    }

    @Override
    public String displayLoginFailedValidationMessage(String message, NetworkingManager.NetworkingAuthenticationService service)
    {
        // The base class builds the message; it is shown here as a toast, and null is returned to
        // the caller.
        String errorMessage = super.displayLoginFailedValidationMessage(message, service);

        DialogUtils.showToast(getActivity(), errorMessage, Toast.LENGTH_SHORT);

        return null;
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleBroadcastEvent(BroadcastEvent broadcastEvent)
    {
        // Clears the general authentication flag on every event, before any null checks, including
        // unrelated actions.
        ApplicationManager.getInstance(getActivity()).getAppSharedPreferences().edit().putBoolean("SHARED_PREFERENCE_AUTHENTICATION_IN_PROGRESS", false).apply();

        if(broadcastEvent == null)
        {
            return;
        }

        if(broadcastEvent.getBroadcastEventAction() == null)
        {
            return;
        }

        if(broadcastEvent.getBroadcastEventAction() == BroadcastEvent.BroadcastEventAction.SOCIAL_LOGIN_URL)
        {
            Meglink megLink = broadcastEvent.getMeglink();

            // Only the first login URL is taken; later broadcasts are ignored once a meglink is
            // held.
            if(this.meglink == null && megLink != null && !TextUtils.isEmpty(megLink.getLink()))
            {
                setLink(megLink);

                NetworkUtils.setCustomAgentAndCookie(getActivity(), this.webView, this.meglink.getLink());

                this.webView.loadUrl(megLink.getLink());
            }
        }

        super.handleBroadcastEvent(broadcastEvent);
    }

    /**
     * The title is stored under BUNDLE_TITLE and read back in onCreateView, then localized in
     * onResume.
     */
    public static SollezoLoginWebviewFragment newInstance(String title)
    {
        Bundle bundle = new Bundle();

        bundle.putString("BUNDLE_TITLE", title);

        SollezoLoginWebviewFragment sollezoLoginWebviewFragment = new SollezoLoginWebviewFragment();

        sollezoLoginWebviewFragment.setArguments(bundle);

        return sollezoLoginWebviewFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Starts the sollezo login before the view exists; this is a no-op unless the app is
        // sollezo-only.
        updateFragment();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater menuInflater)
    {
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.webview_fragment, container, false);

        if(getArguments() != null)
        {
            this.title = getArguments().getString("BUNDLE_TITLE");
        }

        this.progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);

        this.progressBar.setIndeterminate(true);

        // Tints the indeterminate spinner with the app's primary color; it starts hidden until a
        // page begins loading.
        this.progressBar.getIndeterminateDrawable().setColorFilter(ColorUtils.getPrimaryColor(), PorterDuff.Mode.MULTIPLY);

        this.progressBar.setVisibility(ProgressBar.GONE);

        this.webView = (WebView) view.findViewById(R.id.webview);

        configureWebView();

        // On first creation meglink is still null and nothing loads. When the view is rebuilt for
        // the same fragment instance, the held link is reloaded.
        loadMeglinkUrl();

        setupWebViewClient();

        setHasOptionsMenu(true);

        return view;
    }

    public final void loadMeglinkUrl()
    {
        if(this.meglink != null)
        {
            boolean isHost = NetworkUtils.isNetworkingHost(this.meglink.getLink(), false);

            // For links on the networking host, cookies and all web storage are wiped first, so
            // the page starts without an earlier session.
            if(isHost)
            {
                Utils.clearCookies(getActivity());
                WebStorage.getInstance().deleteAllData();
            }
        }

        if(this.meglink != null && !TextUtils.isEmpty(this.meglink.getLink()))
        {
            setLink(meglink);

            NetworkUtils.setCustomAgentAndCookie(getActivity(), this.webView, this.meglink.getLink());

            this.webView.loadUrl(this.meglink.getLink());
        }
    }

    //Override Fragment Life Cycle
    @Override
    public void onDestroyView()
    {
        if(this.webView != null)
        {
            // Swapping in a plain client detaches the anonymous client, which refers back to this
            // fragment, before the view is released.
            this.webView.setWebViewClient(new WebViewClient());
        }

        this.webView = null;

        super.onDestroyView();

        // When the user leaves without a meglink being handed off, every social authorization flag
        // is reset so no login stays marked as in progress.
        if(!this.meglinkOpened)
        {
            NetworkingManager.getInstance(getActivity()).resetAllSocialAuthorizationInProgress(getActivity());
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        this.handleFloatingButtonVisibility(View.GONE);

        // Pan mode while paused; onResume switches back to resize mode so the keyboard resizes the
        // login form.
        getActivity().getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    public void onResume()
    {
        if(!TextUtils.isEmpty(this.title))
        {
            getActivity().setTitle(LocalizationManager.getString(this.title));
        }

        super.onResume();

        this.configureDrawerIndicatorVisibility(true);

        getActivity().getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Back is consumed only on key release and only when the WebView has history; otherwise it
        // passes to the host.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem)
    {
        if(menuItem.getItemId() == R.id.openURLButton)
        {
            if (this.webView == null) return false;

            MainUtils.openInBrowser(getActivity(), webView.getUrl());
        }

        // Reports every menu item as handled, including ones this fragment does not recognize.
        return true;
    }

    /**
     * Precondition: meglink must be non-null, since its parameters are read right away. Both the
     * local field and the base class copies are updated together.
     */
    public void setLink(final Meglink meglink)
    {
        this.meglink = meglink;

        setMeglink(this.meglink);

        setMegLinkParameters(this.meglink.getParameters());
    }

    // Override NetworkingBaseFragment

    @Override
    public void updateFragment()
    {
        // Outside sollezo-only mode the login is not started from here.
        if(!AppConfigurationProvider.isSollezoOnly())
        {
            return;
        }

        NetworkingManager.getInstance(getActivity()).loginToSocialNetwork(getActivity(), "SHARED_PREFERENCE_SOLLEZO_AUTHORIZATION_IN_PROGRESS", NetworkingManager.NetworkingAuthenticationService.SOLLEZO, NetworkingManager.NetworkingAuthenticationType.DYNAMIC_LOGIN, getRedirectMeglink());
    }
}
