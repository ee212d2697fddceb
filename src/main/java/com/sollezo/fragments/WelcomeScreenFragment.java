/*
 * Full-screen dialog that asks the user to turn analytics on or off. newInstance stores a Meglink
 * in the arguments, and onCreateView reads it back into the meglink field. onCreateDialog builds a
 * borderless full-screen window, and setupViews colors and labels the inflated layout from the
 * primary color and localized strings. A button click sets the analytics flag, logs the choice and
 * broadcasts WELCOME_SCREEN_DISPLAYED with the meglink. Dismissing the dialog finishes the host
 * activity unless ApplicationUtils reports that the welcome screen has been displayed.
 */
package com.sollezo.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sollezo.ApplicationUtils;
import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.logging.LoggingUtils;
import com.sollezo.main.BaseFragment;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.meglinks.Meglink;
import com.sollezo.nativenetworking.NetworkingUtils;
import com.sollezo.utils.BroadcastUtils;
import com.sollezo.utils.ColorUtils;
import com.sollezo.utils.MainUtils;
import com.sollezo.widget.MegButton;

/**
 * Full screen dialog fragment asking the user to opt in or out of analytics
 */
public class WelcomeScreenFragment extends BaseFragment {

    /**
     * Filled from the arguments in onCreateView and sent with the broadcast. It stays null if no
     * arguments were set.
     */
    public Meglink meglink;

    /**
     * Puts the link in the arguments bundle rather than a field, so it is available again when the
     * framework recreates the fragment. The key must match the one read in onCreateView.
     */
    public static WelcomeScreenFragment newInstance(Meglink meglink) {
        Bundle extras = new Bundle();

        extras.putParcelable("BUNDLE_MEGLINK", meglink);

        WelcomeScreenFragment fragment = new WelcomeScreenFragment();
        fragment.setArguments(extras);
        return fragment;
    }

    //Releasing the back key dismisses the welcome screen
    @Override
    public void onResume() {
        super.onResume();
        // Set here, where getDialog() is available, so the listener is attached each time the
        // fragment resumes.
        getDialog().setOnKeyListener(this::handleKeyEvent);
    }

    private boolean handleKeyEvent(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Only the key release is consumed. The press returns false and passes through, so dismiss
        // runs once per back press.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            dismiss();
            return true;
        }
        return false;
    }

    @Override
    public void dismiss() {
        super.dismiss();

        // If the user backs out without choosing and the screen is not recorded as displayed, the
        // whole host activity closes rather than revealing the screen beneath.
        if (!ApplicationUtils.isWelcomeScreenDisplayed(getActivity())) {
            getActivity().finish();
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);

        // Clicks on any other view are forwarded to super only and send nothing.
        boolean shouldDismiss = false;

        if (view.getId() == R.id.agree_button) {
            EventsManager.getInstance().setAnalyticsEnabled(true);
            LoggingUtils.logEvent(getActivity(), null, "settings", "opt_in_analytics", null);

            shouldDismiss = true;
        } else if (view.getId() == R.id.disagree_button) {
            // The opt-out event is logged before analytics is switched off. The opt-in event is
            // logged after it is switched on.
            LoggingUtils.logEvent(getActivity(), null, "settings", "opt_out_analytics", null);

            EventsManager.getInstance().setAnalyticsEnabled(false);

            shouldDismiss = true;
        }

        // This method does not call dismiss itself. It only announces the choice, together with
        // the link that opened the screen.
        if (shouldDismiss) {
            BroadcastEvent event = new BroadcastEvent(BroadcastEvent.BroadcastEventAction.WELCOME_SCREEN_DISPLAYED, meglink);
            BroadcastUtils.sendBroadcastEvent(event);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before onCreateDialog, which builds the dialog from this style.
        setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyle);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // creating the fullscreen dialog
        final RelativeLayout root = new RelativeLayout(getActivity());
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Placeholder content. The real layout comes from onCreateView.
        dialog.setContentView(root);
        // Without a window the dialog is returned as is, skipping the transparent background and
        // full-screen setup.
        if (dialog.getWindow() == null) {
            return dialog;
        }
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        //Forcing this DialogFragment to be full screen
        dialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        View decorView = dialog.getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        decorView.setSystemUiVisibility(uiOptions);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.welcome_screen_layout, container, false);

        if (getArguments() != null) {
            meglink = getArguments().getParcelable("BUNDLE_MEGLINK");
        }

        setupViews(rootView);

        return rootView;
    }

    /**
     * Needs an attached activity and a layout containing every id used below. A missing view would
     * fail on its cast or method call.
     */
    public final void setupViews(View rootView) {
        int primaryColor = ColorUtils.getPrimaryColor();
        // Foreground color chosen to contrast with the primary color. It is used for the title,
        // icon and agreement text.
        int matchingTextColor = ColorUtils.getMatchingForegroundColorForBackgroundColor(primaryColor);

        rootView.findViewById(R.id.scroll_welcome_screen).setBackgroundColor(primaryColor);
        rootView.findViewById(R.id.welcome_screen_layout).setBackgroundColor(primaryColor);

        TextView appTitle = (TextView) rootView.findViewById(R.id.app_title);
        appTitle.setText(MainUtils.getAppTitle());
        appTitle.setTextColor(matchingTextColor);

        ImageView analyticsImage = (ImageView) rootView.findViewById(R.id.analytics_image);
        // mutate() gives this view its own drawable state, so the color filter does not tint other
        // users of the same resource.
        Drawable analytics = getActivity().getResources().getDrawable(R.drawable.analytics).mutate();
        analytics.setColorFilter(matchingTextColor, PorterDuff.Mode.SRC_IN);
        analyticsImage.setBackground(analytics);

        TextView analyticsAgreementText = (TextView) rootView.findViewById(R.id.agree_text);
        analyticsAgreementText.setText(LocalizationManager.getString("analytics_agreement_text"));
        analyticsAgreementText.setTextColor(matchingTextColor);

        MegButton agreeButton = (MegButton) rootView.findViewById(R.id.agree_button);
        // Uses the inverse of the surrounding text scheme: primary-colored text drawn over the
        // selector background.
        agreeButton.setTextColor(primaryColor);
        agreeButton.setOnClickListener(this);
        agreeButton.setText(LocalizationManager.getString("analytics_agreement_agree"));
        agreeButton.setBackgroundDrawable(NetworkingUtils.getNetworkingButtonSelector(getActivity(), getResources().getColor(R.color.disabled_state_color)));

        MegButton disagreeButton = (MegButton) rootView.findViewById(R.id.disagree_button);
        // The disagree button and the reminder text use the disabled color, which makes them
        // visually secondary to the agree button.
        disagreeButton.setTextColor(getResources().getColor(R.color.disabled_state_color));
        disagreeButton.setText(LocalizationManager.getString("analytics_agreement_disagree"));
        disagreeButton.setOnClickListener(this);

        TextView analyticsSettingsReminderText = (TextView) rootView.findViewById(R.id.settings_text);
        analyticsSettingsReminderText.setText(LocalizationManager.getString("analytics_agreement_settings_reminder"));
        analyticsSettingsReminderText.setTextColor(getResources().getColor(R.color.disabled_state_color));
    }
}
