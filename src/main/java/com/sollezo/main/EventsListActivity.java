/*
 * Runs app startup and routes launch intents to the welcome screen, the login screen, the events
 * list or a single event. On a first launch it shows a progress dialog and runs two WorkManager
 * extraction stages in order. Each stage reports back as a broadcast event on the main thread, and
 * onExtractionResult either continues startup or schedules a content update. Other launches wait
 * briefly and then go through performStartup. A full-screen loading dialog covers startup, and
 * scheduleHideLoadingDialog removes it about a second after routing. The shared displayReady and
 * paused flags then decide whether the action bar is shown and whether the top fragment is
 * reloaded.
 */
package com.sollezo.main;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.work.OneTimeWorkRequest;

import com.sollezo.ApplicationManager;
import com.sollezo.ApplicationUtils;
import com.sollezo.LocalizationManager;
import com.sollezo.MultiEventsApplication;
import com.sollezo.R;
import com.sollezo.dialogs.MegDialogManager;
import com.sollezo.eventsmanager.AppConfigurationProvider;
import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.fragments.WelcomeScreenFragment;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.main.tasks.ExtractBundleEventContentWorker;
import com.sollezo.main.tasks.ExtractBundledAppContentWorker;
import com.sollezo.meglinks.Meglink;
import com.sollezo.meglinks.MeglinkUtils;
import com.sollezo.nativenetworking.NetworkingLogoutUtils;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.nativenetworking.messaging.NetworkingMessagingManager;
import com.sollezo.notifications.NotificationLauncher;
import com.sollezo.notifications.NotificationMessage;
import com.sollezo.permissions.PermissionsManager;
import com.sollezo.utils.FragmentUtils;
import com.sollezo.utils.MainUtils;
import com.sollezo.utils.NetworkingFragmentUtils;
import com.sollezo.utils.OrientationUtils;
import com.sollezo.utils.StylesAndThemesUtils;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jetbrains.annotations.NotNull;

/**
 * This is the main events launcher activity
 */
public class EventsListActivity extends BaseActivity
{
    /**
     * Becomes true when hideLoadingDialog runs or when the launch action opens the events list
     * from the main activity, and false again in onDestroy. While it is false, the action bar
     * stays hidden and configuration changes redraw the loading screen.
     */
    public boolean displayReady;
    /**
     * Created lazily and reused if initialization runs again, for example through onNewIntent;
     * onExtractionResult dismisses it.
     */
    public ProgressDialog extractionProgressDialog;
    /**
     * True between onPause and onResume; while set, updateActivity does not reload the last
     * fragment.
     */
    public boolean paused = false;
    /**
     * Full-screen start-screen dialog; it is set to null after dismissal and rebuilt by onResume
     * or showLoadingDialog.
     */
    public Dialog loadingDialog;
    /**
     * Stamped with the current time right before the loading dialog is shown.
     */
    public long loadingShownTime = 0L;

    @Override
    public void onNewIntent(final Intent intent)
    {
        super.onNewIntent(intent);
        setIntent(intent);
        initializeAppContent();
    }

    /**
     * Configure app content
     */
    public final void initializeAppContent()
    {
        // The persisted first-launch flag decides between extracting bundled content and the
        // normal delayed startup.
        boolean launchedForFirstTime = ApplicationUtils.isApplicationLaunchedForFirstTime(this);

        if (launchedForFirstTime)
        {
            if (extractionProgressDialog == null)
            {
                extractionProgressDialog = new ProgressDialog(StylesAndThemesUtils.getProgressDialogTheme(this));
            }
            extractionProgressDialog.setMessage(LocalizationManager.getString("bundled_events_extraction_wait"));
            // Not cancelable, so it stays up until onExtractionResult dismisses it when a worker
            // reports back.
            extractionProgressDialog.setCancelable(false);
            extractionProgressDialog.show();

            if (getWorkManager() != null)
            {
                // Content updates stay suspended while the worker runs; completion arrives as
                // EXTRACT_APP_CONTENT_FINISHED or EXTRACT_APP_CONTENT_FAILED in
                // handleBroadcastEvent.
                setContentUpdateSuspended(true);
                getWorkManager().enqueue(OneTimeWorkRequest.from(ExtractBundledAppContentWorker.class));
            }
        }
        else
        {
            // The 2000 ms delay applies under the same conditions that make
            // showLoadingScreenIfNeeded show the splash, leaving the first-launch case aside.
            // Example: with the events list enabled and a plain launch intent, startup runs after
            // 2 s. With the OPEN_EVENTS_LIST_FROM_MAIN_ACTIVITY_INTENT_ACTION action,
            // isLaunchAllowed is false and the delay is 0.
            int delay = 0;
            if (isLaunchAllowed() && (AppConfigurationProvider.isEventsListEnabled() || (AppConfigurationProvider.isAppLevelLoginEnabled() && !NetworkingManager.getInstance(this).isAttendeeLogged())))
            {
                delay = 2000;
            }
            final EventsListActivity activity = this;
            // new Handler() binds to the calling thread's looper; here that is the main thread,
            // via onCreate or onNewIntent.
            new Handler().postDelayed(activity::runDelayedStartup, delay);
        }
    }

    private void runDelayedStartup()
    {
        performStartup();
    }

    /**
     * Clears the suspended and initializing states first, then installs permissions and loads
     * configuration. It clears the first-launch flag before routing the intent, and starts a
     * content update last. Configuration loads before handleLaunchIntent, whose routing looks
     * events up through EventsManager.
     */
    public final void performStartup()
    {
        setContentUpdateSuspended(false);
        setAppInitializing(false);
        PermissionsManager.getInstance(this).installPermissions(false);
        loadEventsConfiguration();
        ApplicationUtils.setApplicationLaunchedForFirstTime(this, false);
        handleLaunchIntent();
        performAppContentUpdate(false,false);
    }

    /**
     * A failed dynamic configuration resets with false and returns; a failed event preparation
     * resets with true, and the content status flag is still updated.
     */
    public final void loadEventsConfiguration()
    {
        if (!EventsManager.getInstance().loadDynamicAppConfiguration())
        {
            resetAndFinish(false);
            return;
        }
        else
        {
            // The action bar is rebuilt only after the dynamic configuration loads, since
            // configureActionBar reads AppConfigurationProvider settings.
            configureActionBar();
        }
        if (!EventsManager.getInstance().prepareEvents())
        {
            resetAndFinish(true);
        }
        EventsManager.getInstance().updateEventsContentStatusFlag();
    }

    /**
     * extractAppContent is true for the first stage (app content) and false for the second stage
     * (bundled events). Trace: EXTRACT_APP_CONTENT_FINISHED calls (true, true), which continues
     * startup, and the caller then enqueues the event worker. EXTRACT_BUNDLED_EVENTS_FINISHED
     * later calls (true, false), which ends the suspended state and schedules an update 3000 ms
     * later.
     */
    public final void onExtractionResult(boolean result, boolean extractAppContent)
    {
        // Dismissing is skipped while the activity is finishing, because its window may already be
        // gone.
        if (extractionProgressDialog != null && !isFinishing())
        {
            extractionProgressDialog.dismiss();
        }

        if (!result)
        {
            // Any failed stage ends here; the crash dialog handles clearing flags and updating
            // content.
            showExtractionCrashDialog();
            return;
        }

        if (extractAppContent)
        {
            // This stage does not clear the suspended-content state; that happens only when the
            // second stage reports back.
            ApplicationUtils.setApplicationLaunchedForFirstTime(this, false);
            PermissionsManager.getInstance(this).installPermissions(false);
            loadEventsConfiguration();
            handleLaunchIntent();
        }
        else
        {
            setContentUpdateSuspended(false);
            setAppInitializing(false);
            final EventsListActivity activity = this;
            // Posted on the main looper so the update runs on the UI thread, 3 s after the second
            // stage reports success.
            new Handler(Looper.getMainLooper()).postDelayed(activity::retryContentUpdate, 3000);
        }
    }

    private void retryContentUpdate()
    {
        performAppContentUpdate(false, false);
    }

    public final void showExtractionCrashDialog()
    {
        // Clearing the first-launch flag means the next launch takes the normal startup path
        // instead of extracting again. A content update starts immediately, and confirming the
        // dialog resets and finishes the activity.
        ApplicationUtils.setApplicationLaunchedForFirstTime(this, false);
        setContentUpdateSuspended(false);
        setAppInitializing(false);
        performAppContentUpdate(false, false);

        final EventsListActivity activity = this;
        new MegDialogManager(this).showExtractionCrashDialog(activity::onExtractionCrashConfirmed);
    }

    private void onExtractionCrashConfirmed(DialogInterface dialogInterface, int i)
    {
        resetAndFinish(true);
    }

    /**
     * Dispatches on the intent action. VIEW, SWITCH_EVENT and NOTIFICATION_INTENT each have a
     * handler whose true result ends routing. APP_CRASHED_INTENT_ACTION only picks up a link and
     * leaves the intent unhandled. A null intent, an unknown action, or an unhandled one goes to
     * showWelcomeOrLaunch.
     */
    public final void handleLaunchIntent()
    {
        Intent passedIntent = getIntent();

        if (passedIntent == null)
        {
            showWelcomeOrLaunch(null);
            return;
        }

        boolean intentHandled = false;
        String action = passedIntent.getAction();
        String meglinkFromNotification = null;

        if (action != null)
        {
            switch (action)
            {
                case Intent.ACTION_VIEW:
                    intentHandled = handleViewIntent(passedIntent);
                    break;
                case "SWITCH_EVENT":
                    intentHandled = handleSwitchEventIntent(passedIntent);
                    break;
                case ("NOTIFICATION_INTENT") :
                    if (passedIntent.getExtras() != null)
                    {
                        // The notification may carry its link directly; if it is empty,
                        // handleNotificationIntent resolves one from the notification message
                        // instead.
                        meglinkFromNotification = passedIntent.getExtras().getString("PUSH_NOTIFICATION_GROUP_MEGLINK");
                    }
                    intentHandled = handleNotificationIntent(passedIntent, meglinkFromNotification);
                    break;
                case ("APP_CRASHED_INTENT_ACTION") :
                    if (passedIntent.getExtras() != null)
                    {
                        // Only the link is read here, so the crash case always falls through to
                        // showWelcomeOrLaunch with that link.
                        meglinkFromNotification = passedIntent.getExtras().getString("APP_CRASHED_MEGLINK_EXTRA", null);
                    }
                    break;
            }
        }

        // If the intent was not handled, display either the welcome screen or the events list / auto launch the default event.
        if (action == null || !intentHandled)
        {
            showWelcomeOrLaunch(new Meglink(meglinkFromNotification));
        }
    }

    /**
     * When the welcome screen was already confirmed (and this is not a first launch), it routes by
     * configuration priority: app-level login first, then the events list, otherwise the default
     * event. Otherwise it adds the welcome fragment once. The fragment's WELCOME_SCREEN_DISPLAYED
     * broadcast persists the flag and calls back here, which then takes the first branch.
     */
    public final void showWelcomeOrLaunch(Meglink meglink)
    {
        if (!ApplicationUtils.isApplicationLaunchedForFirstTime(this) && ApplicationUtils.isWelcomeScreenDisplayed(this))
        {
            if (AppConfigurationProvider.isAppLevelLoginEnabled())
            {
                scheduleHideLoadingDialog();
                NetworkingFragmentUtils.openLoginScreen(this, meglink);
                FragmentUtils.removeWelcomeScreen(this);
            }
            else if (AppConfigurationProvider.isEventsListEnabled())
            {
                scheduleHideLoadingDialog();
                FragmentUtils.showEventsListFragment(this);
                FragmentUtils.removeWelcomeScreen(this);
                // The link (e.g. the last visited one after a crash) opens its event over the list,
                // which gets the launch intent's crash extras.
                if (meglink != null && !TextUtils.isEmpty(meglink.getLink()))
                {
                    new Handler().postDelayed(() -> FragmentUtils.launchEvent(meglink.getEvent(), this, meglink, getIntent()), 700);
                }
            }
            else
            {
                // This branch schedules no hide of the loading dialog.
                FragmentUtils.launchDefaultEvent(this,meglink,getIntent());
            }
        }
        else if (!ApplicationUtils.isWelcomeScreenVisible(this))
        {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();

            DialogFragment welcomeFragment = WelcomeScreenFragment.newInstance(meglink);
            welcomeFragment.setCancelable(false);
            transaction.add(welcomeFragment, "WelcomeScreenFragment");
            // commitAllowingStateLoss keeps the commit from throwing if it runs after the activity
            // state was saved, as a delayed startup can.
            transaction.commitAllowingStateLoss();
            // The visible flag stops a second welcome fragment from being added before the first
            // one is confirmed; onStop clears it if the user has not confirmed yet.
            ApplicationUtils.setWelcomeScreenVisible(this,true);
            scheduleHideLoadingDialog();
        }
    }

    /**
     * Returns true only when a link was found and scheduled. If neither the events list nor
     * app-level login is enabled, the activity finishes. A false result makes handleLaunchIntent
     * fall back to showWelcomeOrLaunch.
     */
    public final boolean handleNotificationIntent(final Intent passedIntent, String meglink)
    {
        if (!AppConfigurationProvider.isEventsListEnabled() && !AppConfigurationProvider.isAppLevelLoginEnabled())
        {
            finish();
            return false;
        }

        if (TextUtils.isEmpty(meglink))
        {
            if (passedIntent != null && passedIntent.getExtras() != null)
            {
                // With no link in the intent, the parcelled message is stored on the application
                // so NotificationLauncher can resolve the link from it.
                NotificationMessage message = passedIntent.getExtras().getParcelable("BROADCAST_PARAM_NOTIFICATION_MESSAGE");
                MultiEventsApplication.getInstance().setNotificationMessage(message);
                NotificationLauncher notificationLauncher = new NotificationLauncher(this);
                meglink = notificationLauncher.launchNotification();
            }
        }

        if (TextUtils.isEmpty(meglink))
        {
            return false;
        }
        scheduleHideLoadingDialog();
        if (AppConfigurationProvider.isAppLevelLoginEnabled())
        {
            NetworkingFragmentUtils.openLoginScreen(this, new Meglink(meglink));
        }
        else if (AppConfigurationProvider.isEventsListEnabled())
        {
            FragmentUtils.showEventsListFragment(this);
            FragmentUtils.removeWelcomeScreen(this);
        }
        else
        {
            finish();
            return false;
        }

        final EventsListActivity activity = this;
        // The lambda needs an effectively final copy, because the meglink parameter may have been
        // reassigned above.
        final String meglinkCopy = meglink;
        // The 700 ms delay lets the login screen or events list be added before FragmentLauncher
        // opens the link on top of it.
        new Handler().postDelayed(() -> activity.launchMeglink(meglinkCopy), 700);

        if (passedIntent != null)
        {
            // Clearing the action means a later run of handleLaunchIntent on this same intent
            // matches no case and does not reopen the notification.
            passedIntent.setAction("");
        }
        return true;
    }

    /**
     * Returns true only after launching a known event named by SWITCH_EVENT_MEGLINK. A missing
     * intent, missing extras, an events-list link or an unknown event gives false, so the caller
     * shows the list or welcome path instead. The activity finishes when the events list is
     * disabled.
     */
    public final boolean handleSwitchEventIntent(final Intent intent)
    {
        if (!AppConfigurationProvider.isEventsListEnabled())
        {
            finish();
            return false;
        }
        if (intent == null)
        {
            return false;
        }
        final Bundle extras = intent.getExtras();
        if (extras == null)
        {
            return false;
        }
        final String meglink = extras.getString("SWITCH_EVENT_MEGLINK");
        Meglink switchEventMeglink = new Meglink(meglink);

        if (!switchEventMeglink.isEventsListMeglink())
        {
            final Event event = switchEventMeglink.getEvent();

            if (event == null)
            {
                return false;
            }

            scheduleHideLoadingDialog();
            FragmentUtils.launchEvent(event, this, switchEventMeglink, intent);
            intent.setAction("");
            return true;
        }
        return false;
    }

    /**
     * URLs containing "service" anywhere are treated as authentication callbacks. The
     * authentication-in-progress preference is set and the link is always dispatched to
     * FragmentLauncher. Before that, the event may be launched directly when neither login nor the
     * events list is enabled. Other URLs need a known event identifier, otherwise false.
     */
    public final boolean handleViewIntent(Intent passedIntent)
    {
        // Handle intent by extracting the meglinks from the url
        Uri data = passedIntent.getData();

        if (data == null)
        {
            return false;
        }

        // Extract URL
        String loginUrlString = data.toString();

        if (loginUrlString.contains("service"))
        {
            String meglinkUrl = MeglinkUtils.reconstructMeglinkWithSocialParametersFromUri(data);
            String urlEventIdentifier = data.getQueryParameter("EVENT_IDENTIFIER");
            ApplicationManager.getInstance(this).getAppSharedPreferences().edit().putBoolean("SHARED_PREFERENCE_AUTHENTICATION_IN_PROGRESS", true).apply();

            // Launch the event from the url directly if it is accessible.
            final Event event = EventsManager.getInstance().getEventFromIdentifier(urlEventIdentifier);
            // The direct launch runs only without app-level login and without the events list; the
            // rebuilt link is dispatched afterwards in every case.
            if (event != null && !AppConfigurationProvider.isAppLevelLoginEnabled() && !AppConfigurationProvider.isEventsListEnabled())
            {
                PermissionsManager permissionsManager = PermissionsManager.getInstance(this);

                if (permissionsManager.isEventAccessible(event))
                {
                    finish();
                    FragmentUtils.launchEvent(event, this, new Meglink(meglinkUrl), passedIntent);
                    passedIntent.setAction("");
                }
            }

            // Dispatch the meglink
            final Bundle meglinkBundle = new Bundle();
            meglinkBundle.putParcelable("MEGLINK_BUNDLE", new Meglink(meglinkUrl));
            FragmentLauncher.handleMeglink(this, meglinkBundle);
            return true;
        }
        String meglink = MeglinkUtils.constructMeglinkWithEventIdentifier(loginUrlString);
        String eventIdentifier = new Meglink(meglink).getEventIdentifier();
        Event event = EventsManager.getInstance().getEventFromIdentifier(eventIdentifier);

        if (event == null)
        {
            return false;
        }

        // Without an events list, nothing stays behind the launched event, so the activity
        // finishes; otherwise the loading dialog is scheduled to hide over the list.
        if (!AppConfigurationProvider.isEventsListEnabled())
        {
            finish();
        }
        else
        {
            scheduleHideLoadingDialog();
        }

        // The restricted and accessible checks are independent, so both handlers may run for the
        // same event.
        if (PermissionsManager.getInstance(this).isEventRestricted(event))
        {
            FragmentUtils.handleRestrictedEvent(event, this, new Meglink(meglink));
        }

        if (PermissionsManager.getInstance(this).isEventAccessible(event))
        {
            FragmentUtils.launchEvent(event, this, new Meglink(meglink), passedIntent);
        }
        passedIntent.setAction("");
        return true;
    }

    private void launchMeglink(String meglink)
    {
        FragmentLauncher.handleMeglink(this, new Meglink(meglink));
    }

    /**
     * Returns false only for the open-events-list action, and then marks the display ready, so the
     * splash is skipped and the action bar is shown.
     */
    public final boolean isLaunchAllowed()
    {
        if (getIntent() == null)
        {
            return true;
        }

        String intentAction = getIntent().getAction();
        if (intentAction == null)
        {
            return true;
        }

        if (intentAction.equals("OPEN_EVENTS_LIST_FROM_MAIN_ACTIVITY_INTENT_ACTION"))
        {
            displayReady = true;
            return false;
        }

        return true;
    }

    @Override
    public void setTitle(CharSequence title)
    {
        super.setTitle(title);
        updateToolbarTitle(title);
    }

    /**
     * A null title falls back to the action bar's current title. The title is displayed only when
     * non-empty, and getEventsListToolbarTitle still styles it and fills in a default.
     */
    public final void updateToolbarTitle(CharSequence title)
    {
        if (getSupportActionBar() == null)
        {
            return;
        }

        if (title == null)
        {
            title = getSupportActionBar().getTitle();
        }

        if (title == null)
        {
            return;
        }

        getSupportActionBar().setDisplayShowTitleEnabled(!TextUtils.isEmpty(title));
        getSupportActionBar().setTitle(getEventsListToolbarTitle(title.toString()));
    }

    @Override
    public void onBackPressed()
    {
        // When fragments are on the back stack, the pop is followed by refreshing the new top
        // fragment and removing the sub container once it has no children left.
        int backStacksEntryCount = getFragmentManager().getBackStackEntryCount();
        if (backStacksEntryCount > 0)
        {
            super.onBackPressed();
            FragmentUtils.updateLastFragment(this);

            if (findViewById(R.id.sub_fragment_container) != null && ((ViewGroup)findViewById(R.id.sub_fragment_container)).getChildCount() == 0)
            {
                FragmentUtils.removeSubContainerAndUpdateViews(this);
            }
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The loading screen is shown before initializeAppContent, so it already covers the
        // delayed startup or the extraction dialog.
        super.onCreate(savedInstanceState);
        OrientationUtils.INSTANCE.configureApplicationOrientation(this);
        configureActionBar();
        setAppInitializing(true);
        showLoadingScreenIfNeeded();
        initializeAppContent();
        ApplicationUtils.resetStoreUpdateDialogDisplayCounter(this);
    }

    @Override
    public void onConfigurationChanged(@NotNull final Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Until the display is ready, a configuration change redraws the loading screen so its
        // image and scale type match the new orientation.
        if (!displayReady)
        {
            showLoadingScreenIfNeeded();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Action bar visibility follows displayReady; hideLoadingDialog calls
        // invalidateOptionsMenu so this runs again once startup is done.
        if (getSupportActionBar() != null)
        {
            if (!displayReady)
            {
                getSupportActionBar().hide();
            }
            else
            {
                getSupportActionBar().show();
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NotNull MenuItem item)
    {
        // Every menu item goes to the top fragment; its own result is ignored, and the selection
        // counts as handled whenever a fragment exists.
        final Fragment lastFragment = FragmentUtils.getLastFragmentFromStack(this);
        if (lastFragment != null)
        {
            lastFragment.onOptionsItemSelected(item);
            return true;
        }
        return false;
    }

    /**
     * Initialize the action bar
     */
    @Override
    public void configureActionBar()
    {
        // Called from onCreate, after the dynamic configuration loads, and from updateActivity, so
        // it reflects the current configuration each time.
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayUseLogoEnabled(false);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(AppConfigurationProvider.isTitlebarIconEnabled());
            getSupportActionBar().setIcon(ApplicationManager.getInstance(this).getApplicationRoundIcon());
            getSupportActionBar().setTitle(getEventsListToolbarTitle(null));
        }

        // Lock drawer on events list
        DrawerLayout drawerLayout = findViewById(R.id.drawerLayout);
        if (drawerLayout != null)
        {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
        configureToolbar();
    }

    /**
     * A null, empty or literal "null" title (any case) is replaced by the localized
     * events_list_title. That string is itself skipped when it is empty, "null", or equal to its
     * own key, and the app title is used instead. Example: if getString returns
     * "events_list_title", the toolbar shows MainUtils.getAppTitle().
     */
    public SpannableString getEventsListToolbarTitle(String toolbarTitle)
    {
        if (toolbarTitle == null || toolbarTitle.equalsIgnoreCase("null") || toolbarTitle.equalsIgnoreCase(""))
        {
            String title = LocalizationManager.getString("events_list_title");
            if (TextUtils.isEmpty(title) || title.equals("null") || title.equalsIgnoreCase("events_list_title"))
            {
                title = null;
            }
            if (!TextUtils.isEmpty(title))
            {
                toolbarTitle = title;
            }
            else
            {
                toolbarTitle = MainUtils.getAppTitle();
            }
        }
        return StylesAndThemesUtils.getEventToolBarTitle(this, toolbarTitle);
    }

    /**
     * Delivered by EventBus on the main thread. The events-list, welcome-displayed and
     * bundled-events-failure branches return early and skip the base handler and fragment
     * forwarding. Every other action, including both first-stage extraction results, also reaches
     * super and then the top BaseFragment.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleBroadcastEvent(final BroadcastEvent event)
    {
        if (event == null)
        {
            return;
        }

        final BroadcastEvent.BroadcastEventAction action = event.getBroadcastEventAction();
        if (action == null)
        {
            return;
        }

        if (action == BroadcastEvent.BroadcastEventAction.MULTI_EVENT_LAUNCH_EVENTS_LIST)
        {
            FragmentUtils.launchEventsList(this, event.getMeglink());
            return;
        }
        else if (action == BroadcastEvent.BroadcastEventAction.WELCOME_SCREEN_DISPLAYED)
        {
            ApplicationManager.getInstance(this).getAppSharedPreferences().edit().putBoolean(ApplicationUtils.WELCOME_SCREEN_DISPLAYED, true).apply();
            showWelcomeOrLaunch(event.getMeglink());
            return;
        }
        else if (action == BroadcastEvent.BroadcastEventAction.EXTRACT_APP_CONTENT_FINISHED)
        {
            onExtractionResult(true, true);
            // The second extraction stage is queued only after the first stage's success has been
            // handled.
            getWorkManager().enqueue(OneTimeWorkRequest.from(ExtractBundleEventContentWorker.class));
        }
        else if (action == BroadcastEvent.BroadcastEventAction.EXTRACT_APP_CONTENT_FAILED)
        {
            onExtractionResult(false, true);
        }
        else if (action == BroadcastEvent.BroadcastEventAction.EXTRACT_BUNDLED_EVENTS_FAILED || action == BroadcastEvent.BroadcastEventAction.COPY_BUNDLED_EVENTS_BUNDLE_FAILED)
        {
            onExtractionResult(false, false);
            return;
        }

        else if (action == BroadcastEvent.BroadcastEventAction.EXTRACT_BUNDLED_EVENTS_FINISHED)
        {
            onExtractionResult(true, false);
        }
        else if (action == BroadcastEvent.BroadcastEventAction.SESSION_TOKEN_INVALID)
        {
            // An invalid token is ignored when no attendee is logged in.
            if (!NetworkingManager.getInstance(this).isAttendeeLogged())
            {
                return;
            }

            // Invalid user session.
            NetworkingLogoutUtils.logoutUser(this);
            if (AppConfigurationProvider.isAppLevelLoginEnabled())
            {
                // With app-level login the app restarts, leading the user back to the login
                // screen; otherwise only this activity is refreshed.
                MainUtils.restartApplication(this);
            }
            else
            {
                updateActivity();
            }
        }
        super.handleBroadcastEvent(event);

        final Fragment lastFragment = FragmentUtils.getLastFragmentFromStack(this);
        if (lastFragment instanceof BaseFragment)
        {
            ((BaseFragment)lastFragment).handleBroadcastEvent(event);
        }
    }

    @Override
    public void updateActivity()
    {
        // After the base update and action bar rebuild, the top fragment decides the outcome. A
        // networking fragment shown without app-level login restarts the app; any other fragment
        // is reloaded unless the activity is paused.
        super.updateActivity();

        configureActionBar();

        final Fragment lastFragment = FragmentUtils.getLastFragmentFromStack(this);
        if (lastFragment == null)
        {
            return;
        }

        // Restart the application if a networking fragment is shown without app level login
        if (!AppConfigurationProvider.isAppLevelLoginEnabled() && NetworkingFragmentUtils.isNetworkingFragment(lastFragment))
        {
            MainUtils.restartApplication(this);
        }
        else
        {
            if (!paused)
            {
                // Otherwise, reload the last fragment (if allowed);
                FragmentUtils.updateLastFragment(this);
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        paused = true;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The loading dialog is dismissed before the window goes away.
        setEventsListLoadingScreenDisplayed(false);
        if (loadingDialog != null && loadingDialog.isShowing())
        {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        scheduleHideLoadingDialog();
        displayReady = false;

        // Uses the same condition as onResume and onStop: attendee management and the events list
        // are enabled and no event is open.
        if (AppConfigurationProvider.isNetworkingAttendeeManagementEnabled() && AppConfigurationProvider.isEventsListEnabled() && EventsManager.getInstance().getCurrentEvent() == null)
        {
            // Reconnect to the messaging server
            NetworkingMessagingManager.getInstance(this).disconnect(false);
            NetworkingMessagingManager.getInstance(this).connectToMessagingServerImmediate();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        paused = false;

        // A dialog that was dismissed and set to null earlier is rebuilt here, ready for
        // showLoadingDialog.
        if (loadingDialog == null)
        {
            createLoadingDialog();
        }

        if (AppConfigurationProvider.isNetworkingAttendeeManagementEnabled() && AppConfigurationProvider.isEventsListEnabled() && EventsManager.getInstance().getCurrentEvent() == null)
        {
            NetworkingMessagingManager.getInstance(this).connectToMessagingServerImmediate();
        }
        // App shortcuts are reconfigured on every resume.
        AppShortcutsManager.configureAppShortcuts(this);
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Mirrors onResume: the messaging connection is held only while this activity is visible
        // with no event open.
        if (AppConfigurationProvider.isNetworkingAttendeeManagementEnabled() && AppConfigurationProvider.isEventsListEnabled() && EventsManager.getInstance().getCurrentEvent() == null)
        {
            NetworkingMessagingManager.getInstance(this).disconnect(false);
        }

        // If the user has not confirmed the welcome screen yet, the visible flag is cleared so
        // showWelcomeOrLaunch adds it again on the next start.
        if (!ApplicationUtils.isWelcomeScreenDisplayed(this))
        {
            ApplicationUtils.setWelcomeScreenVisible(this, false);
        }
    }

    private void onLoadingDialogShown(DialogInterface dialogInterface)
    {
        System.currentTimeMillis();
    }

    /**
     * Posts the hide on the main looper 1000 ms later. Several calls post several hides; later
     * ones find loadingDialog null and only show the action bar and mark the display ready.
     */
    public final void scheduleHideLoadingDialog()
    {
        final EventsListActivity activity = this;
        new Handler(Looper.getMainLooper()).postDelayed(activity::hideLoadingDialog, 1000);
    }

    /**
     * The action bar is shown and displayReady is set before the dialog checks, so they apply even
     * when no dialog is showing. Exceptions from dismissing are caught and printed.
     */
    private void hideLoadingDialog()
    {
        try
        {
            if (getSupportActionBar() != null)
            {
                getSupportActionBar().show();
            }
            invalidateOptionsMenu();

            displayReady = true;
            if (loadingDialog == null)
            {
                return;
            }

            if (!loadingDialog.isShowing())
            {
                return;
            }

            if (isFinishing())
            {
                return;
            }

            loadingDialog.dismiss();
            loadingDialog = null;
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Same conditions as the startup delay, plus a first launch. Example: on a first launch with
     * neither the events list nor login enabled, the splash still shows during extraction. It does
     * nothing once the display is ready.
     */
    public final void showLoadingScreenIfNeeded()
    {
        if (isLaunchAllowed() && (AppConfigurationProvider.isEventsListEnabled()
            || ApplicationUtils.isApplicationLaunchedForFirstTime(this)
            || (AppConfigurationProvider.isAppLevelLoginEnabled() && !NetworkingManager.getInstance(this).isAttendeeLogged())))
        {
            if (displayReady)
            {
                return;
            }

            setEventsListLoadingScreenDisplayed(true);
            showLoadingDialog();
        }
    }

    /**
     * Picks the start image for the orientation. In landscape it uses the tablet image, cropped,
     * when one exists; otherwise it falls back to the phone image centered inside, so nothing is
     * cut off. In portrait it always uses the phone image, cropped. The dialog is reused, and only
     * its image is replaced before it is shown.
     */
    public final void showLoadingDialog()
    {
        OrientationUtils.INSTANCE.configureApplicationOrientation(this);

        if (getSupportActionBar() != null)
        {
            getSupportActionBar().hide();
        }

        ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_CROP;
        Drawable backgroundImage;
        Drawable backgroundImageTablet = ApplicationManager.getInstance(getApplicationContext()).getStartScreenImage(true);
        Drawable backgroundImagePhone = ApplicationManager.getInstance(getApplicationContext()).getStartScreenImage(false);

        if (OrientationUtils.INSTANCE.isInLandscapeMode(this) && backgroundImageTablet != null)
        {
            backgroundImage = backgroundImageTablet;
        }
        else
        {
            backgroundImage = backgroundImagePhone;
        }

        if (OrientationUtils.INSTANCE.isInLandscapeMode(this))
        {
            scaleType = backgroundImageTablet == null ? ImageView.ScaleType.CENTER_INSIDE : ImageView.ScaleType.CENTER_CROP;
        }

        if (loadingDialog == null)
        {
            // Create the loading dialog
            createLoadingDialog();
        }

        // Update the loading dialog image and behavior.
        ImageView backgroundImageView = loadingDialog.findViewById(R.id.mainBackground);

        // Clearing the background and drawable first removes whatever an earlier orientation left
        // on the view.
        backgroundImageView.setBackground(null);
        backgroundImageView.setImageDrawable(null);
        backgroundImageView.setScaleType(scaleType);
        backgroundImageView.setImageDrawable(backgroundImage);

        if (loadingDialog != null && !loadingDialog.isShowing() && !isFinishing())
        {
            final EventsListActivity activity = this;
            loadingDialog.setOnShowListener(activity::onLoadingDialogShown);
            // The show time is stamped just before the dialog appears.
            loadingShownTime = System.currentTimeMillis();
            loadingDialog.show();
        }
    }

    /**
     * Builds the dialog without showing it. It is full screen, drawn without layout limits, hides
     * the navigation and status bars, and cannot be cancelled. It uses the start-screen layout
     * tinted with the configured background color.
     */
    public final void createLoadingDialog()
    {
        loadingDialog = new Dialog(this, R.style.FullScreenDialogStyle);
        loadingDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        loadingDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        int flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        loadingDialog.getWindow().getDecorView().setSystemUiVisibility(flags);
        loadingDialog.setCancelable(false);
        View loadingView = View.inflate(this, R.layout.main_loading_screen, null);
        int startScreenBackgroundColor = ApplicationManager.getInstance(this).getStartScreenBackgroundColor();
        loadingView.setBackgroundColor(startScreenBackgroundColor);
        loadingDialog.setContentView(loadingView);
    }
}
