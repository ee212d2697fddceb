/*
 * Hosts either LoginFragment or SignupFragment in a child container and colours two tab buttons to
 * mark which one is shown. showForm replaces the child and records the choice, which is saved in
 * the instance state; on recreation the child fragment manager restores the child itself, so
 * onCreateView only recolours the tabs. Broadcast events arriving here are forwarded to the
 * attached form, and LoginFragment calls showForm(false) on this parent after an accepted access
 * code.
 */
package com.sollezo.nativenetworking.login;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.eventsmanager.AppConfigurationProvider;
import com.sollezo.main.BaseFragment;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.meglinks.Meglink;
import com.sollezo.nativenetworking.NetworkingBaseFragment;
import com.sollezo.utils.ColorUtils;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Sign-up and login on one screen: two tabs switch between the sign-up form and the login form.
 * Broadcasts and connectivity changes reach the form shown.
 */
public class SignUpLoginParentFragment extends NetworkingBaseFragment {

    private Button signupTab;
    private Button loginTab;
    /**
     * The initial choice from newInstance, then the tab last shown; saved under "showLogin".
     */
    private boolean showLogin;

    public static SignUpLoginParentFragment newInstance(Meglink redirectMeglink, boolean showLogin) {
        SignUpLoginParentFragment fragment = new SignUpLoginParentFragment();
        fragment.setRedirectMeglink(redirectMeglink);
        // Set on the instance, not in arguments, so it survives recreation only through
        // onSaveInstanceState.
        fragment.showLogin = showLogin;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.nn_signup_login_parent_fragment, container, false);
        signupTab = rootView.findViewById(R.id.btnShowSignup);
        loginTab = rootView.findViewById(R.id.btnShowLogin);
        signupTab.setText(LocalizationManager.getString("button_label_signup"));
        loginTab.setText(LocalizationManager.getString("button_label_login"));
        signupTab.setOnClickListener(this);
        loginTab.setOnClickListener(this);
        // Only a fresh creation commits a form; after recreation the restored child stays and no
        // second form is added.
        if (savedInstanceState == null) {
            showForm(showLogin);
        } else {
            // Falls back to the current value when the key is missing.
            showLogin = savedInstanceState.getBoolean("showLogin", showLogin);
            signupTab.setTextColor(showLogin ? getResources().getColor(R.color.disabled_state_color) : ColorUtils.getPrimaryColor());
            loginTab.setTextColor(showLogin ? ColorUtils.getPrimaryColor() : getResources().getColor(R.color.disabled_state_color));
        }
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("showLogin", showLogin);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only null is checked here, so an empty title would still be looked up and set.
        if (getTitle() != null && !AppConfigurationProvider.isAppLevelLoginEnabled()) {
            getActivity().setTitle(LocalizationManager.getString(getTitle()));
        }
    }

    @Override
    public void onClick(View view) {
        if (view == signupTab) {
            showForm(false);
        } else if (view == loginTab) {
            showForm(true);
        }
    }

    /**
     * Package-private for LoginFragment. Each call builds a new form, even for the tab already
     * shown, so entered text is lost; commit is asynchronous, so getForm can still return the old
     * form right after.
     */
    void showForm(boolean login) {
        showLogin = login;
        BaseFragment form = login ? LoginFragment.newInstance(getRedirectMeglink()) : SignupFragment.newInstance(getRedirectMeglink());
        getChildFragmentManager().beginTransaction().replace(R.id.signup_login_container, form).commit();
        signupTab.setTextColor(login ? getResources().getColor(R.color.disabled_state_color) : ColorUtils.getPrimaryColor());
        loginTab.setTextColor(login ? ColorUtils.getPrimaryColor() : getResources().getColor(R.color.disabled_state_color));
    }

    private BaseFragment getForm() {
        // The child fragment manager is asked only while attached; otherwise there is no form.
        Fragment form = isAdded() ? getChildFragmentManager().findFragmentById(R.id.signup_login_container) : null;
        return form instanceof BaseFragment ? (BaseFragment) form : null;
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleBroadcastEvent(BroadcastEvent broadcastEvent) {
        // When a form exists it alone handles the event; this fragment's base handling runs only
        // without one.
        BaseFragment form = getForm();
        if (form != null) {
            form.handleBroadcastEvent(broadcastEvent);
        } else {
            super.handleBroadcastEvent(broadcastEvent);
        }
    }
}
