package com.sollezo.main;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.work.WorkManager;

import com.android.volley.VolleyError;
import com.arasthel.asyncjob.AsyncJob;
import com.sollezo.ApplicationManager;
import com.sollezo.ApplicationUtils;
import com.sollezo.LocalizationManager;
import com.sollezo.MultiEventsApplication;
import com.sollezo.R;
import com.sollezo.crashmanager.CrashUtils;
import com.sollezo.dialogs.DialogUtils;
import com.sollezo.dialogs.MegDialogManager;
import com.sollezo.eventsmanager.AppConfigurationProvider;
import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.favorites.sync.SyncManager;
import com.sollezo.interfaces.AsyncResponse;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.main.tasks.CheckStoreUpdateTask;
import com.sollezo.nativenetworking.NetworkStateManager;
import com.sollezo.nativenetworking.NetworkingLogoutUtils;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.nativenetworking.communication.MeRequest;
import com.sollezo.nativenetworking.database.Attendee;
import com.sollezo.nativenetworking.list.VolleyNetworkQueue;
import com.sollezo.nativenetworking.messaging.NetworkingMessagingManager;
import com.sollezo.nativenetworking.messaging.conversation.ConversationFragment;
import com.sollezo.notifications.NotificationUtils;
import com.sollezo.permissions.PermissionsManager;
import com.sollezo.push.CustomFirebaseMessagingService;
import com.sollezo.push.amazon.AWSMobileClient;
import com.sollezo.retrofit.NetworkingCall;
import com.sollezo.user_database.UserDatabaseHelper;
import com.sollezo.utils.BroadcastUtils;
import com.sollezo.utils.ColorUtils;
import com.sollezo.utils.DocumentUtils;
import com.sollezo.utils.FragmentUtils;
import com.sollezo.utils.ImageUtils;
import com.sollezo.utils.MainUtils;
import com.sollezo.utils.OrientationUtils;
import com.sollezo.utils.StylesAndThemesUtils;
import com.sollezo.widget.floatingbutton.CustomFloatingActionButton;
import com.sollezo.widget.floatingbutton.CustomFloatingActionsMenu;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.AddTrace;
import com.google.firebase.perf.metrics.Trace;

import java.util.ArrayList;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

/**
 * Base for the app's activities: it wires toolbar, floating buttons, receivers, the event bus,
 * store update checks and app content updates into the activity lifecycle.
 */
public class BaseActivity extends AppCompatActivity implements AsyncResponse
{
    static
    {
        // Runs once when the class loads, before any activity inflates vector drawables from
        // resources.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * The alert dialog used to display the store update message.
     */
    public AlertDialog alertDialog;

    /**
     * The coordinator layout used by this activity.
     */
    public CoordinatorLayout snackBarCoordinatorLayout;

    /**
     * The floating action button used by this activity.
     */
    public CustomFloatingActionButton floatingActionButton;

    /**
     * The floating action buttons menu used by this activity.
     */
    public CustomFloatingActionsMenu floatingActionsMenu;

    /**
     * The work manager used for background jobs.
     */
    public WorkManager workManager;

    /**
     * The toolbar used by this activity.
     */
    public Toolbar toolBar;

    /**
     * The task which checks the store for any possible updates.
     */
    public CheckStoreUpdateTask checkStoreUpdateTask;

    /**
     * The app update manager used to check app version.
     */
    public AppUpdateManager appUpdateManager;

    /**
     * Flag used to know whether the app is in the initializing state or not.
     */
    public boolean appInitializing = false;

    /**
     * Flag used to know whether the app is just returning from another activity.
     */
    public boolean returnFromAnotherActivity = false;

    /**
     * Flag used to suspend content updating for the app.
     */
    public boolean contentUpdateSuspended = false;

    /**
     * Flag which indicates that an app content update is in progress, shared by all activities so
     * that one update runs at a time.
     */
    public static boolean performingAppContentUpdate = false;

    /**
     * Clears the shared flag when an update ends, also when no activity listens (a stopped activity
     * is unregistered), after the activities' own handlers.
     */
    public static class AppContentUpdateEndListener
    {
        @Subscribe(threadMode = ThreadMode.MAIN, priority = -1)
        public void handleBroadcastEvent(BroadcastEvent broadcastEvent)
        {
            final BroadcastEvent.BroadcastEventAction action = broadcastEvent.getBroadcastEventAction();

            if (action == BroadcastEvent.BroadcastEventAction.CHECK_AND_DOWNLOAD_APP_CONFIGURATION_FINISHED || action == BroadcastEvent.BroadcastEventAction.CHECK_AND_DOWNLOAD_APP_CONFIGURATION_FAILED || action == BroadcastEvent.BroadcastEventAction.CHECK_AND_DOWNLOAD_APP_CONFIGURATION_NO_UPDATE_FINISHED)
            {
                performingAppContentUpdate = false;
            }
        }
    }

    private static final AppContentUpdateEndListener appContentUpdateEndListener = new AppContentUpdateEndListener();

    /**
     * Function used to open the store page of the application.
     *
     * @param dialog The current dialog.
     * @param which  Selected option from the dialog.
     */
    private void openStoreForUpdate(DialogInterface dialog, int which)
    {
        final String appPackageName = MultiEventsApplication.getInstance().getApplicationPackage();

        try
        {
            // The market scheme throws ActivityNotFoundException when no store app handles it, so
            // the web page below is the fallback.
            startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)), 0);
        }
        catch (final ActivityNotFoundException anfe)
        {
            startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)), 0);
        }
    }

    /**
     * Function used to dismiss the current displayed dialog.
     *
     * @param dialog The dialog.
     * @param which  Selected option from the popup dialog.
     */
    public static void dismissDialog(DialogInterface dialog, int which)
    {
        dialog.dismiss();
    }

    /**
     * The broadcast receiver used to monitor the download managers status.
     */
    public final BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent == null)
            {
                return;
            }

            final String action = intent.getAction();

            if (action == null)
            {
                return;
            }

            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action))
            {
                // A missing id gives 0, which no download matches, so the cursor is then empty.
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);

                DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                Objects.requireNonNull(downloadManager);

                Cursor DLcursor = downloadManager.query(query);
                // An empty cursor means the id is not known to the download manager, and nothing
                // is checked.
                if (DLcursor.moveToFirst())
                {
                    // Downloads enqueued by processAsyncResponseFinish end up here.
                    DocumentUtils.checkDocumentDownloadStatus(BaseActivity.this, DLcursor);
                }
                DLcursor.close();
            }
        }
    };

    /**
     * The broadcast receiver used to monitor the network state.
     */
    public final BroadcastReceiver networkStateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            NetworkStateManager.getInstance().updateNetworkState(intent, context);
        }
    };

    /**
     * The broadcast receiver used to receive push notifications messages.
     */
    public final BroadcastReceiver pushNotificationReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Both filters registered for this receiver lead here, so the switch on the action
            // picks the handling.
            if (intent.getAction() == null)
            {
                return;
            }

            // The dialogs belong to this activity, whichever context delivers the broadcast.
            final MegDialogManager megDialogManager = new MegDialogManager(BaseActivity.this);

            switch (intent.getAction())
            {
                case "PUSH_NOTIFICATION_INTENT_ACTION": {
                    final String pushNotificationTitle = intent.getStringExtra("BROADCAST_PARAM_PUSH_NOTIFICATION_MESSAGE_EXTRA");
                    final Bundle extras = intent.getExtras();
                    // An intent without extras throws here, before anything is shown.
                    Objects.requireNonNull(extras);
                    final Bitmap pushNotificationImage = (Bitmap) extras.get("BROADCAST_PARAM_PUSH_NOTIFICATION_IMAGE_EXTRA");
                    final String pushNotificationLinkUrl = intent.getStringExtra("PUSH_NOTIFICATION_GROUP_MEGLINK");

                    Drawable pushNotificationLogoDrawable = null;
                    if (pushNotificationImage != null)
                    {
                        pushNotificationLogoDrawable = new BitmapDrawable(getResources(), pushNotificationImage);
                    }

                    // An empty or missing title shows nothing, even when an image or link is
                    // present.
                    if (!TextUtils.isEmpty(pushNotificationTitle))
                    {
                        // A dialog is used only on the events list while the welcome screen is not
                        // shown; everywhere else a snackbar is used.
                        if (BaseActivity.this instanceof EventsListActivity)
                        {
                            if (!ApplicationUtils.isWelcomeScreenDisplayed(context))
                            {
                                megDialogManager.showPushNotificationDialog(pushNotificationTitle, pushNotificationLinkUrl, pushNotificationLogoDrawable);
                            }
                            else
                            {
                                megDialogManager.showPushNotificationSnackbar(pushNotificationTitle, pushNotificationLinkUrl, pushNotificationLogoDrawable);
                            }
                        }
                        else
                        {
                            megDialogManager.showPushNotificationSnackbar(pushNotificationTitle, pushNotificationLinkUrl, pushNotificationLogoDrawable);
                        }
                    }
                }
                break;

                case "SESSION_NOTIFICATION_INTENT_ACTION": {
                    final String sessionNotificationTitle = intent.getStringExtra(Intent.EXTRA_TEXT);
                    final String sessionUUID = intent.getStringExtra("NOTIFICATION_SESSION_UUID");
                    final String eventUUID = intent.getStringExtra("NOTIFICATION_SESSION_EVENT_IDENTIFIER");
                    megDialogManager.showSessionReminderSnackbarNotification(sessionNotificationTitle, sessionUUID, eventUUID);
                }
                break;
            }
        }
    };

    /**
     * Function which handles app update information.
     */
    private void handleAppUpdateInfo(AppUpdateInfo info)
    {
        final boolean isUpdateAvailable = (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE);
        final boolean allowedImmediateUpdate = (info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE));

        // An immediate update needs both an available update and permission for the IMMEDIATE
        // type; otherwise the store task below does its own check.
        if (isUpdateAvailable && allowedImmediateUpdate)
        {
            try
            {
                // Request code 32 is shared with startUpdateFlowForResult in startUpdateIfRequired
                // and checked in onActivityResult.
                appUpdateManager.startUpdateFlowForResult(info, AppUpdateType.IMMEDIATE, BaseActivity.this, 32);
            }
            catch (IntentSender.SendIntentException e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            if (checkStoreUpdateTask != null)
            {
                // An AsyncTask instance can run only once, so a finished task is replaced; a task
                // that is still pending or running is left alone, which keeps checks from
                // overlapping.
                if (checkStoreUpdateTask.getStatus() == AsyncTask.Status.FINISHED)
                {
                    checkStoreUpdateTask = new CheckStoreUpdateTask(BaseActivity.this);

                    //noinspection unchecked
                    checkStoreUpdateTask.execute();
                }
            }
            else
            {
                checkStoreUpdateTask = new CheckStoreUpdateTask(BaseActivity.this);

                //noinspection unchecked
                checkStoreUpdateTask.execute();
            }
        }
    }

    /**
     * Function used to request update availability check.
     */
    private void requestAppUpdateInfo()
    {
        BaseActivity baseActivity = BaseActivity.this;

        // Kept in the field so onResume can resume an update flow left in progress.
        appUpdateManager = AppUpdateManagerFactory.create(BaseActivity.this);

        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(baseActivity::handleAppUpdateInfo);
    }

    /**
     * Function used to show the store update dialog.
     */
    private void showUpdateDialog()
    {
        showAlertDialog(2);
    }

    /**
     * Function used to show a toast message in case of update failure.
     */
    private void showUpdateErrorToast()
    {
        DialogUtils.showToast(BaseActivity.this, LocalizationManager.getString("app_update_error"), Toast.LENGTH_SHORT);
    }

    /**
     * Function used to check whether notifications have changed state.
     */
    private void checkNotificationsEnabled()
    {
        final boolean areNotificationsEnabled = NotificationUtils.areNotificationsEnabled(BaseActivity.this);
        final boolean areNotificationsEnabledPreviously = NotificationUtils.getNotificationsEnabledPreviousState(BaseActivity.this);

        boolean displayNotificationsDialog = NotificationUtils.displayNotificationsDisabledDialog(BaseActivity.this);

        // A change in the notifications setting since the stored state forces the dialog, whatever
        // displayNotificationsDisabledDialog returned.
        if (areNotificationsEnabled != areNotificationsEnabledPreviously)
        {
            displayNotificationsDialog = true;
        }

        NotificationUtils.checkForDisabledNotifications(BaseActivity.this, displayNotificationsDialog);
    }

    /**
     * Function used to resume the update flow if one is in progress.
     */
    private void startUpdateIfRequired(AppUpdateInfo appUpdateInfo)
    {
        // This state is reported when an immediate update was started earlier and the user left
        // it; starting the flow again brings it back.
        final boolean isUpdateInProgress = appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS;

        if (isUpdateInProgress)
        {
            try
            {
                appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, BaseActivity.this, 32);
            }
            catch (IntentSender.SendIntentException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Function used to download and extract all app packages.
     */
    private Boolean downloadAppPackages(boolean actionTriggeredByUser, boolean extractionFailedTriggered)
    {
        // Runs on the AsyncJob background thread started in performAppContentUpdate.
        final Bundle bundle = new Bundle();
        bundle.putBoolean("BROADCAST_PARAM_ACTION_TRIGGERED_BY_USER", actionTriggeredByUser);

        // The STARTED event sets performingAppContentUpdate in handleBroadcastEvent, which blocks
        // further updates until a FINISHED, FAILED or NO_UPDATE_FINISHED event clears it.
        BroadcastUtils.sendBroadcastWithBundle(BroadcastEvent.BroadcastEventAction.CHECK_AND_DOWNLOAD_APP_CONFIGURATION_STARTED, bundle);

        boolean success = true;

        final String[] appPackageNames = EventsManager.appPackageNames;

        // One download and extraction is started for each package name.
        for (String appPackageName : appPackageNames)
        {
            NetworkingCall.downloadAndExtractAppPackages(this, appPackageName, actionTriggeredByUser, extractionFailedTriggered);
        }

        return success;
    }

    /**
     * The function used to check if the app content should be updated.
     *
     * @return Whether the app content can be updated or not.
     */
    public final boolean canPerformAppContentUpdate()
    {
        // All four checks must pass: no update running, app not initializing, updates not
        // suspended, and no event content being downloaded or extracted.
        return !isPerformingAppContentUpdate() && !isAppInitializing() && !isContentUpdateSuspended() && !EventsManager.getInstance().eventContentIsBeingDownloadedOrExtracted();
    }

    /**
     * Function which is called when a navigation click is performed.
     *
     * @param navigationIcon The navigation icon view used.
     */
    private void onNavigationClick(View navigationIcon)
    {
        onBackPressed();
    }

    /**
     * Function used to start the messaging service.
     */
    private Boolean startMessagingService()
    {
        // Runs on a background thread; the service is started only while one of the app's
        // activities is visible, as set in onResume and onPause.
        if (MainUtils.isAnyActivityVisible(BaseActivity.this))
        {
            AWSMobileClient.initializeMobileClientIfNecessary(getApplicationContext());
            startService(new Intent(BaseActivity.this, CustomFirebaseMessagingService.class));
        }

        // Boolean return type fits the AsyncJob builder.
        return true;
    }

    /**
     * Function used to start the messaging service in background.
     */
    private void startMessagingServiceInBackground()
    {
        try
        {
            // Only an exception raised while building or starting the job is reported here.
            new AsyncJob.AsyncJobBuilder<Boolean>().doInBackground(this::startMessagingService).create().start();
        }
        catch (Exception e)
        {
            CrashUtils.sendCrashReport("Cannot start CustomFirebaseMessagingService!" + e.getMessage());
        }
    }

    /**
     * Function used to schedule a delayed app update check, if allowed.
     */
    public final void scheduleAppUpdateCheck()
    {
        final boolean launchedForFirstTime = ApplicationUtils.isApplicationLaunchedForFirstTime(BaseActivity.this);

        // First launch, including the first launch after a version change set by checkAppVersion,
        // never checks the store.
        if (launchedForFirstTime)
        {
            return;
        }

        if (returnFromAnotherActivity)
        {
            return;
        }

        // showAlertDialog increments this counter each time the update dialog appears, so checks
        // stop once it reaches 3.
        if (ApplicationUtils.getStoreUpdateDialogDisplayCounter(BaseActivity.this) == 3)
        {
            return;
        }

        // 10 * 1000 = 10,000 ms, that is 10 seconds after resume.
        final int DELAY_BEFORE_STORE_UPDATE_CHECK = 10 * 1000;

        // The Handler binds to the calling thread's looper, the main thread when called from
        // onResume.
        new Handler().postDelayed(this::requestAppUpdateInfo, DELAY_BEFORE_STORE_UPDATE_CHECK);
    }

    /**
     * Function used to remove the global layout listener from the specified view.
     *
     * @param observableView         The view used.
     * @param globalLayoutListener   The listener used.
     */
    public static void removeGlobalLayoutListener(View observableView, ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener)
    {
        // Each null case returns quietly, so callers may pass views or listeners that are not set
        // yet.
        if (observableView == null)
        {
            return;
        }

        if (observableView.getViewTreeObserver() == null)
        {
            return;
        }

        if (globalLayoutListener == null)
        {
            return;
        }

        observableView.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
    }

    /**
     * Function used to interpret the AsyncResponse result.
     *
     * @param result The address of the file to download.
     * @param url    The path used to build the local file name.
     */
    @Override
    public void processAsyncResponseFinish(String result, String url)
    {
        // A null result means there is nothing to download.
        if (result == null)
        {
            return;
        }

        // Only spaces are percent-encoded; every other character is passed to Uri.parse as it is.
        final Uri uri = Uri.parse(result.replaceAll(" ", "%20"));
        final String localPath = DocumentUtils.getFinalFilePath(url);
        // The file name is the text after the last slash, for example "docs/a/report.pdf" gives
        // "report.pdf"; with no slash, lastIndexOf gives -1 and the whole path is used.
        final String fileName = localPath.substring(localPath.lastIndexOf("/") + 1);

        final DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setTitle(fileName);
        request.setDescription(MainUtils.getAppTitle());
        // The file goes to the app-specific external Downloads directory, under the file name from
        // the path.
        request.setDestinationInExternalFilesDir(BaseActivity.this, Environment.DIRECTORY_DOWNLOADS, fileName);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        // Wi-Fi or mobile data may be used, but not while roaming.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
        request.setAllowedOverRoaming(false);
        request.setVisibleInDownloadsUi(true);
        DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

        if (manager != null)
        {
            // Completion is reported through downloadCompleteReceiver.
            manager.enqueue(request);
        }
    }

    /**
     * Function used to scroll out the toolbar.
     *
     * It specifies an animation listener to hide the actionbar once the scrolling out animation starts.
     */
    public void hideToolbar()
    {
        // Translating by minus the bottom edge moves the whole toolbar above the top of its
        // parent.
        getToolBar().animate().translationY(-getToolBar().getBottom()).setInterpolator(new AccelerateInterpolator()).setListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationStart(Animator animation)
            {
                super.onAnimationStart(animation);

                if (getSupportActionBar() != null)
                {
                    // The action bar is hidden as soon as the slide starts.
                    getSupportActionBar().hide();
                }
            }
        }).start();
    }

    /**
     * Function used to scroll in the toolbar.
     *
     * It specifies an animation listener to show the actionbar only once the scrolling in animation ends.
     */
    public void showToolbar()
    {
        // Translation 0 restores the toolbar to its laid-out position.
        getToolBar().animate().translationY(0).setInterpolator(new AccelerateInterpolator()).setListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                super.onAnimationEnd(animation);

                if (getSupportActionBar() != null)
                {
                    // The action bar is shown only after the slide has finished.
                    getSupportActionBar().show();
                }
            }
        }).start();
    }

    /**
     * Function used to show or hide the toolbar navigation icon.
     *
     * @param show Whether to show or hide the navigation icon.
     */
    public void showToolbarNavigationIcon(boolean show)
    {
        if (getToolBar() == null)
        {
            return;
        }

        // Only the events list shows this back arrow; other activities return here unchanged.
        if (!(BaseActivity.this instanceof EventsListActivity))
        {
            return;
        }

        if (show)
        {
            Drawable drawable = ImageUtils.getVectorDrawableWithColor(getResources(), R.drawable.abc_ic_ab_back_mtrl_am_alpha, ColorUtils.getPrimaryForegroundColor());

            // SRC_ATOP tints the arrow's drawn pixels in the foreground colour and keeps its
            // transparent areas.
            drawable.setColorFilter(ColorUtils.getPrimaryForegroundColor(), PorterDuff.Mode.SRC_ATOP);

            getToolBar().setNavigationIcon(drawable);

            // The arrow acts like the back button, which also hides the arrow again.
            getToolBar().setNavigationOnClickListener(this::onNavigationClick);
        }
        else
        {
            getToolBar().setNavigationIcon(null);
        }
    }

    // Override the asynchronous response interface function
    @Override
    public void onAsyncResponseProcessFinish()
    {
        // do nothing
    }

    /**
     * Function used for updating the current activity.
     */
    public void updateActivity()
    {
        // do nothing
    }

    /**
     * Function used to display the dialog with the given id; subclasses add their own ids.
     */
    public void displayDialog(int id)
    {
        showAlertDialog(id);
    }

    /**
     * Function used to display the alert dialog of the given type.
     */
    public void showAlertDialog(int dialog)
    {
        // Only type 2 is handled; any other value builds a dialog that is never shown.
        final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(StylesAndThemesUtils.getAlertDialogTheme(BaseActivity.this));

        // Type 2 is the store update dialog
        if (dialog == 2)
        {
            alertBuilder.setTitle(LocalizationManager.getString("application_update_title"))
                    .setMessage(LocalizationManager.getString("application_update_message"))
                    .setPositiveButton(LocalizationManager.getString("yes"), this::openStoreForUpdate)
                    .setNegativeButton(LocalizationManager.getString("no"), BaseActivity::dismissDialog);

            // The dialog is built once and reused, so later builders of this type are dropped and
            // a second copy never stacks on the first.
            if (alertDialog == null)
            {
                alertDialog = alertBuilder.create();
            }

            // Not shown while already visible or while the activity is finishing; the display
            // counter rises only when the dialog is actually shown.
            if (!alertDialog.isShowing() && !isFinishing())
            {
                ApplicationUtils.updateStoreUpdateDialogDisplayCounter(BaseActivity.this);

                alertDialog.show();
            }
        }
    }

    /**
     * Function used to reset and finish application.
     */
    public void resetAndFinish(boolean isUserLogged)
    {
        // Set the application flag
        ApplicationUtils.setApplicationLaunchedForFirstTime(BaseActivity.this, true);

        // Logout and data clearing happen only for a logged user; the first-launch flag above is
        // set in every case.
        if (isUserLogged)
        {
            NetworkingLogoutUtils.logoutUser(BaseActivity.this);
            MainUtils.clearAppData(BaseActivity.this);
        }

        // finish() schedules the close and returns, so callers continue past this call.
        finish();
    }

    /**
     * Function used to configure the current ActionBar.
     */
    public void configureActionBar()
    {
        // Do nothing here, specialized code for BaseActivity subclasses with actionbar.
    }

    /**
     * The function used to configure the toolbar
     */
    @SuppressLint("RestrictedApi")
    public void configureToolbar()
    {
        // Load the app bar layout
        final AppBarLayout appBarLayout = findViewById(R.id.appBarLayout);

        // Get the coordinator layout
        snackBarCoordinatorLayout = findViewById(R.id.snackBarCoordinatorLayout);

        // Configure the floating action button menu
        floatingActionsMenu = findViewById(R.id.floating_action_menu);

        // Layouts without the menu keep the field null, and getFloatingActionsMenu then returns
        // null.
        if (floatingActionsMenu != null)
        {
            floatingActionsMenu.setShowLabelsEnabled(true);
            floatingActionsMenu.setAddButtonPlusColorColor(ColorUtils.getPrimaryForegroundColor());
            floatingActionsMenu.updateAddButtonPlus();
            floatingActionsMenu.setAddButtonColorNormal(ColorUtils.getPrimaryColor());
            // Alpha 200 of 255 gives the pressed state a slightly translucent primary colour.
            floatingActionsMenu.setAddButtonColorPressed(androidx.core.graphics.ColorUtils.setAlphaComponent(ColorUtils.getPrimaryColor(), 200));
            // The menu and button start hidden; screens that need them make them visible.
            floatingActionsMenu.setVisibility(View.GONE);
        }

        // Configure the floating action button
        floatingActionButton = findViewById(R.id.floating_action_button);

        if (floatingActionButton != null)
        {
            floatingActionButton.setVisibility(View.GONE);
        }

        // Configure the toolbar
        if (toolBar == null)
        {
            // A toolbar already assigned before this call is kept; the layout's toolbar is looked
            // up only when none is set.
            toolBar = findViewById(R.id.base_toolbar);
        }

        // Without a toolbar, no support action bar is installed and getSupportActionBar stays
        // null.
        if (toolBar == null)
        {
            return;
        }

        // Take care of any custom appearance or theming
        toolBar.setBackgroundColor(ColorUtils.getPrimaryColor());

        // Load the toolbar
        setSupportActionBar(toolBar);

        // Enable the show/hide animation of the action bar
        if (getSupportActionBar() != null)
        {
            // Needed for hide() and show() in hideToolbar and showToolbar to animate.
            getSupportActionBar().setShowHideAnimationEnabled(true);
        }
    }

    /**
     * The function used to check if the app version has changed, and if it does updates the stored version code.
     */
    public final void checkAppVersion()
    {
        // Default 0 when no code is stored, so the very first run also counts as a version change.
        final int savedAppVersionCode = ApplicationManager.getInstance(BaseActivity.this).getAppSharedPreferences().getInt("APPLICATION_CODE_VERSION", 0);
        final int currentAppVersionCode = MainUtils.currentVersionCode(BaseActivity.this);

        // A new version code marks this start as a first launch (the content is extracted again),
        // which skips store checks, database upgrade checks and content updates until it is done.
        if (savedAppVersionCode != currentAppVersionCode)
        {
            // Change the application version code
            ApplicationManager.getInstance(BaseActivity.this).getAppSharedPreferences().edit().putInt("APPLICATION_CODE_VERSION", currentAppVersionCode).apply();

            // Change the application flag
            ApplicationUtils.setApplicationLaunchedForFirstTime(BaseActivity.this, true);
        }
    }

    /**
     * Function used to apply the current theme.
     *
     * @param daylightModeChecked Whether the daylight mode is checked or not.
     */
    public final void applyTheme(boolean daylightModeChecked)
    {
        final int currentTheme = StylesAndThemesUtils.getApplicationStyle(daylightModeChecked);

        // -1 means no style was found, and the current theme stays.
        if (currentTheme != -1)
        {
            setTheme(currentTheme);
        }
    }

    /**
     * Getter functions.
     */
    public boolean isAppInitializing()
    {
        return appInitializing;
    }
    public final boolean isContentUpdateSuspended()
    {
        return contentUpdateSuspended;
    }
    public boolean isPerformingAppContentUpdate()
    {
        return performingAppContentUpdate;
    }
    public Toolbar getToolBar() {
        return toolBar;
    }
    public CoordinatorLayout getSnackBarCoordinatorLayout()
    {
        return snackBarCoordinatorLayout;
    }
    public CustomFloatingActionButton getFloatingActionButton()
    {
        return floatingActionButton;
    }
    public CustomFloatingActionsMenu getFloatingActionsMenu()
    {
        return floatingActionsMenu;
    }

    /**
     * Setter functions.
     */
    public void setAppInitializing(boolean appInitializing)
    {
        this.appInitializing = appInitializing;
    }
    public void setContentUpdateSuspended(boolean contentUpdateSuspended)
    {
        this.contentUpdateSuspended = contentUpdateSuspended;
    }

    /**
     * Function used to register the receivers.
     */
    public void registerReceivers()
    {
        // These two receivers are registered with no export flag.
        registerReceiver(downloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // The push receiver takes only broadcasts from inside the app, and is registered once for
        // each of the two actions it handles.
        ContextCompat.registerReceiver(BaseActivity.this, pushNotificationReceiver, new IntentFilter("PUSH_NOTIFICATION_INTENT_ACTION"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(BaseActivity.this, pushNotificationReceiver, new IntentFilter("SESSION_NOTIFICATION_INTENT_ACTION"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Function used to set whether the events list loading screen is displayed or not.
     *
     * @param displayed Whether the events list loading screen is displayed or not.
     */
    public void setEventsListLoadingScreenDisplayed(boolean displayed)
    {
        // Stored in shared preferences, so the value outlives this activity.
        ApplicationManager.getInstance(BaseActivity.this).getAppSharedPreferences().edit().putBoolean("SHARED_PREFERENCE_EVENTS_LIST_LOADING_SCREEN_DISPLAYED", displayed).apply();
    }

    /**
     * Function used to check whether the events list loading screen is displayed or not.
     */
    public boolean isEventsListLoadingScreenDisplayed()
    {
        return ApplicationManager.getInstance(BaseActivity.this).getAppSharedPreferences().getBoolean("SHARED_PREFERENCE_EVENTS_LIST_LOADING_SCREEN_DISPLAYED", false);
    }

    /**
     * Function used to set the icon color for the action menu overflow for the current activity.
     */
    public final void setupActionMenuOverflowColor()
    {
        // Get the description
        final String overflowDescription = LocalizationManager.getString("abc_action_menu_overflow_description");

        // The overflow button exists only after layout, so it is searched for on each global
        // layout pass.
        final ViewGroup decorView = (ViewGroup) this.getWindow().getDecorView();
        final ViewTreeObserver observer = decorView.getViewTreeObserver();

        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                final ArrayList<View> outViews = new ArrayList<>();

                // Matches by content description, which must equal the localized overflow text.
                decorView.findViewsWithText(outViews, overflowDescription, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);

                // Nothing found yet keeps the listener for the next layout pass.
                if (outViews.isEmpty())
                {
                    return;
                }

                // The first match is cast to AppCompatImageView; a match of another type throws
                // here.
                AppCompatImageView overflow = (AppCompatImageView) outViews.get(0);

                overflow.setColorFilter(ColorUtils.getMatchingForegroundColorForBackgroundColor(ColorUtils.getPrimaryColor()));

                // The listener removes itself after the first tint, so the tint is applied only
                // once.
                removeLayoutListener(decorView, this);
            }
        });
    }

    /**
     * Function used to check if we need to upgrade the database version.
     */
    public final void checkDatabaseVersion()
    {
        // The helper is created on every start, but the upgrade check below runs only when this is
        // not a first launch.
        UserDatabaseHelper.getInstance(BaseActivity.this);

        final boolean isLaunchedForTheFirstTime = ApplicationUtils.isApplicationLaunchedForFirstTime(BaseActivity.this);

        if (isLaunchedForTheFirstTime)
        {
            return;
        }

        // Check for a possible database version upgrade
        UserDatabaseHelper.getInstance(BaseActivity.this).checkAndUpgradeDatabaseVersion();
    }

    /**
     * Initialize the Application Manager.
     */
    public final void initApplicationManager()
    {
        ApplicationManager.getInstance(BaseActivity.this);
    }

    /**
     * Initialize the EventsManager class.
     */
    public final void initEventsManager()
    {
        final EventsManager eventsManager = EventsManager.getInstance();

        // Initialize the events manager
        eventsManager.setContext(BaseActivity.this);
        // setContext must come before init and before configurations are loaded.
        eventsManager.init();

        // Load all app configurations from app packages
        eventsManager.loadAllAppConfigurations();
    }

    /**
     * Function used to load app configurations and preferences.
     *
     * @param isInitializing Whether the app content and configurations have to be loaded for the first time.
     */
    public final void loadAppConfiguration(boolean isInitializing)
    {
        // Load the dynamic app configuration first
        if (!EventsManager.getInstance().loadDynamicAppConfiguration()) {
            // If this function returns false, no configuration can be offered
            resetAndFinish(false);
            return;
        } else {
            // Toolbar setup only runs when a dynamic configuration was loaded.
            configureActionBar();
            configureToolbar();
        }

        // Runs only when a dynamic configuration was loaded above.
        if (!EventsManager.getInstance().prepareEvents())
        {
            // If the function returns false, the app data is reset and the activity finishes
            resetAndFinish(true);
        }

        EventsManager.getInstance().updateEventsContentStatusFlag();

        // Change the application flag
        if (isInitializing)
        {
            // Clearing the flag ends the first-launch state, which enables store checks, database
            // upgrades and content updates on later starts.
            ApplicationUtils.setApplicationLaunchedForFirstTime(BaseActivity.this, false);
        }

        // Subclasses refresh their content here; the base method does nothing.
        updateActivity();
    }

    /**
     * Function used to schedule the app messaging service start.
     */
    public void scheduleMessagingServiceStart()
    {
        // Without working Google Play services the messaging service is never started.
        final boolean googlePlayServicesAvailableAndWorking = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(BaseActivity.this) == ConnectionResult.SUCCESS;

        if (!googlePlayServicesAvailableAndWorking)
        {
            return;
        }

        String arn = ApplicationManager.getInstance(BaseActivity.this).getAmazonSnsArn();
        String snsTopicArn = ApplicationManager.getInstance(BaseActivity.this).getAmazonSnsTopicArn();

        // Both Amazon SNS ARNs must be non-empty for the service to start.
        if (!TextUtils.isEmpty(arn) && !TextUtils.isEmpty(snsTopicArn))
        {
            // Start the messaging service after x seconds
            int MESSAGING_SERVICE_START_DELAY = 5000;

            // Waits 5000 ms, that is 5 seconds, and then starts the service off the main thread.
            new Handler().postDelayed(this::startMessagingServiceInBackground, MESSAGING_SERVICE_START_DELAY);
        }
    }

    /**
     * Function used to return the used work manager instance.
     */
    public WorkManager getWorkManager()
    {
        // Created lazily on first use; it stays null while no application object is attached.
        if (workManager == null)
        {
            if (getApplication() != null)
            {
                workManager = WorkManager.getInstance(BaseActivity.this);
            }
        }

        return workManager;
    }

    /**
     * Function used to unregister the receivers.
     */
    public void unregisterReceivers()
    {
        try
        {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; the catch keeps onPause going.
            unregisterReceiver(downloadCompleteReceiver);
            unregisterReceiver(networkStateReceiver);
            unregisterReceiver(pushNotificationReceiver);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Function called when an app content update is requested.
     *
     * @param userTriggeredAction      Whether the action was triggered by the user or not.
     * @param extractionFailedTriggered Whether the action was triggered by an extraction failure or not.
     *
     * @return Whether the app content update was started or not.
     */
    public boolean performAppContentUpdate(boolean userTriggeredAction, boolean extractionFailedTriggered)
    {
        // Configurations are reloaded even when the checks below then refuse the update.
        EventsManager.getInstance().loadAllAppConfigurations();

        final boolean launchedForFirstTime = ApplicationUtils.isApplicationLaunchedForFirstTime(BaseActivity.this);

        // First launch never updates content; loadAppConfiguration clears that state.
        if (launchedForFirstTime)
        {
            return false;
        }

        if (!canPerformAppContentUpdate())
        {
            return false;
        }

        if (!EventBus.getDefault().isRegistered(appContentUpdateEndListener))
        {
            EventBus.getDefault().register(appContentUpdateEndListener);
        }

        // Set at once, before the STARTED event reaches the other activities.
        performingAppContentUpdate = true;
        // Download app packages at runtime
        new AsyncJob.AsyncJobBuilder<Boolean>().doInBackground(() -> downloadAppPackages(userTriggeredAction, extractionFailedTriggered)).create().start();

        // true means only that the background download job was started.
        return true;
    }

    /**
     * Handle broadcast events.
     **/
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleBroadcastEvent(BroadcastEvent broadcastEvent)
    {
        // Delivered on the main thread, so the fields and views below are used without extra
        // synchronization.
        if (broadcastEvent == null)
        {
            return;
        }

        final BroadcastEvent.BroadcastEventAction action = broadcastEvent.getBroadcastEventAction();

        if (action == null)
        {
            return;
        }

        if (action == BroadcastEvent.BroadcastEventAction.UPDATE_APP_CONTENT)
        {
            // Both flags are true, so the FINISHED event later treats this run as initializing.
            performAppContentUpdate(true, true);
        }
        else if (action == BroadcastEvent.BroadcastEventAction.LOGOUT_SUCCESSFUL || action == BroadcastEvent.BroadcastEventAction.DELETE_SUCCESSFUL)
        {
            // Logout the user
            NetworkingLogoutUtils.logoutUser(BaseActivity.this);
        }
        else if (action == BroadcastEvent.BroadcastEventAction.STORE_UPDATE)
        {
            if (!broadcastEvent.isSuccess())
            {
                return;
            }

            // The dialog appears 3000 ms, that is 3 seconds, after a successful store check.
            final int DELAY_BEFORE_STORE_UPDATE_DISPLAY = 3000;

            new Handler().postDelayed(this::showUpdateDialog, DELAY_BEFORE_STORE_UPDATE_DISPLAY);
        }
        else if (action == BroadcastEvent.BroadcastEventAction.LOGOUT_FAILED || action == BroadcastEvent.BroadcastEventAction.DELETE_FAILED)
        {
            String errorMessage = null;

            final Bundle bundle = broadcastEvent.getBundle();

            // Check if we have any error message
            if (bundle != null && bundle.keySet().contains("BROADCAST_PARAM"))
            {
                errorMessage = (String) bundle.getSerializable("BROADCAST_PARAM");
            }

            // A missing or empty message from the bundle falls back to the localized generic
            // error.
            if (TextUtils.isEmpty(errorMessage))
            {
                errorMessage = LocalizationManager.getString("error_message_request_failed");
            }

            DialogUtils.showToast(BaseActivity.this, errorMessage, Toast.LENGTH_SHORT);
        }
        else if (action == BroadcastEvent.BroadcastEventAction.CHECK_AND_DOWNLOAD_APP_CONFIGURATION_STARTED)
        {
            // Set when downloadAppPackages starts and cleared by the FINISHED, FAILED and
            // NO_UPDATE_FINISHED events.
            performingAppContentUpdate = true;
        }
        else if (action == BroadcastEvent.BroadcastEventAction.CHECK_AND_DOWNLOAD_APP_CONFIGURATION_FINISHED)
        {
            final Bundle bundle = broadcastEvent.getBundle();
            
            // Check whether this update was triggered by an extraction failure or not
            boolean extractionFailedTriggered = true;
            
            if (bundle != null && bundle.keySet().contains("BROADCAST_PARAM_ACTION_TRIGGERED_BY_EXTRACTION_FAIL"))
            {
                extractionFailedTriggered = bundle.getBoolean("BROADCAST_PARAM_ACTION_TRIGGERED_BY_EXTRACTION_FAIL", false);
            }

            // The flag is passed as isInitializing, so a true value also clears the first-launch
            // state.
            loadAppConfiguration(extractionFailedTriggered);
            // Cleared only after configurations are reloaded, so canPerformAppContentUpdate
            // refuses updates until then.
            performingAppContentUpdate = false;
        }
        else if (action == BroadcastEvent.BroadcastEventAction.CHECK_AND_DOWNLOAD_APP_CONFIGURATION_FAILED)
        {
            final Bundle bundle = broadcastEvent.getBundle();

            boolean triggeredByUser = false;
            boolean triggeredByExtractionFailure = false;

            if (bundle != null)
            {
                triggeredByUser = bundle.getBoolean("BROADCAST_PARAM_ACTION_TRIGGERED_BY_USER", false);
                triggeredByExtractionFailure = bundle.getBoolean("BROADCAST_PARAM_ACTION_TRIGGERED_BY_EXTRACTION_FAIL", false);
            }

            if (triggeredByUser)
            {
                // Posting to the main looper shows the toast on a later loop pass, after this
                // handler returns.
                new android.os.Handler(Looper.getMainLooper()).post(this::showUpdateErrorToast);
            }

            if (triggeredByExtractionFailure)
            {
                // An extraction failure cannot keep the current content, so the app resets and
                // closes.
                resetAndFinish(false);
            }

            performingAppContentUpdate = false;
        }
        else if (action == BroadcastEvent.BroadcastEventAction.NETWORKING_MESSAGE_RECEIVED)
        {
            final Bundle bundle = broadcastEvent.getBundle();

            if (bundle == null)
            {
                return;
            }

            final String remoteAttendeeId = bundle.getString("BROADCAST_PARAM");
            final String eventId = bundle.getString("BROADCAST_SECOND_PARAM");

            // A message without event identifier is treated as belonging to the current event
            boolean belongsToCurrentEvent = TextUtils.isEmpty(eventId);

            final Event currentEvent = EventsManager.getInstance().getCurrentEvent();

            if (currentEvent != null && !belongsToCurrentEvent)
            {
                // Event identifiers are compared without regard to case.
                belongsToCurrentEvent = currentEvent.getUuid().equalsIgnoreCase(eventId);
            }

            final android.app.Fragment conversationFragment;

            // The platform fragment manager is used here, not the support one.
            if (getFragmentManager() != null)
            {
                conversationFragment = getFragmentManager().findFragmentById(R.id.fragment_container);
            }
            else
            {
                conversationFragment = null;
            }

            // Assumed true, so the snackbar is shown unless an open conversation is proven to be
            // with the sender.
            boolean receivedMessageFromOtherAttendee = true;

            // Only an open conversation in the current event with the same attendee suppresses the
            // snackbar.
            if (conversationFragment instanceof ConversationFragment && belongsToCurrentEvent)
            {
                final Attendee attendee = ((ConversationFragment) conversationFragment).getRemoteAttendee();

                if (attendee != null && remoteAttendeeId != null)
                {
                    receivedMessageFromOtherAttendee = !remoteAttendeeId.equalsIgnoreCase(attendee.getUuid());
                }
            }

            if (receivedMessageFromOtherAttendee)
            {
                new MegDialogManager(BaseActivity.this).showNetworkingMessageSnackbarNotification(remoteAttendeeId, eventId, belongsToCurrentEvent);
            }
        }
        else if (action == BroadcastEvent.BroadcastEventAction.NETWORKING_MEETING_RECEIVED)
        {
            final Bundle bundle = broadcastEvent.getBundle();

            if (bundle == null)
            {
                return;
            }

            final String remoteAttendeeId = bundle.getString("BROADCAST_PARAM");
            final int meetingNotificationType = bundle.getInt("BROADCAST_SECOND_PARAM", 0);
            final String eventId = bundle.getString("BROADCAST_THIRD_PARAM");

            // A meeting without event identifier is treated as belonging to the current event
            boolean belongsToCurrentEvent = TextUtils.isEmpty(eventId);

            final Event currentEvent = EventsManager.getInstance().getCurrentEvent();

            if (currentEvent != null && !belongsToCurrentEvent)
            {
                belongsToCurrentEvent = currentEvent.getUuid().equalsIgnoreCase(eventId);
            }

            // Meeting notifications are always shown, even while a conversation with the sender is
            // open.
            new MegDialogManager(BaseActivity.this).showNetworkingMeetingMessageSnackbarNotification(remoteAttendeeId, meetingNotificationType, eventId, belongsToCurrentEvent);
        }
        else if (action == BroadcastEvent.BroadcastEventAction.SESSION_TOKEN_INVALID)
        {
            final NetworkingMessagingManager networkingMessagingManager = NetworkingMessagingManager.getInstance(BaseActivity.this);
            // An invalid session token drops the messaging connection.
            networkingMessagingManager.disconnect(false);
        }
        else if (action == BroadcastEvent.BroadcastEventAction.CHECK_AND_DOWNLOAD_APP_CONFIGURATION_NO_UPDATE_FINISHED)
        {
            performingAppContentUpdate = false;
        }
        else if (action == BroadcastEvent.BroadcastEventAction.UPDATE_ALL)
        {
            // Get the current event
            Event currentEvent = EventsManager.getInstance().getCurrentEvent();

            if (currentEvent != null)
            {
                // Check for event updates
                currentEvent.checkForContentUpdates(BaseActivity.this, true);
            }

            // Runs with userTriggeredAction true, so a failed download shows the error toast.
            performAppContentUpdate(true, false);
            PermissionsManager.getInstance(BaseActivity.this).checkForPermissionsUpdates(BaseActivity.this);
        }
        else if (action == BroadcastEvent.BroadcastEventAction.ATTENDEE_NOT_ACTIVATED)
        {
            NetworkingLogoutUtils.logoutUser(BaseActivity.this);

            if (AppConfigurationProvider.isAppLevelLoginEnabled())
            {
                // With app level login the app restarts after logout, so login starts over.
                MainUtils.restartApplication(BaseActivity.this);
            }
        }
        else if (action == BroadcastEvent.BroadcastEventAction.UPDATE_PERMISSIONS_FINISHED)
        {
            // Get the current event
            final Event currentEvent = EventsManager.getInstance().getCurrentEvent();

            // Without a current event, open the events list if an app level login was performed
            if (currentEvent == null)
            {
                // Without a current event nothing is done, unless app level login is on and an
                // attendee is logged in.
                if (AppConfigurationProvider.isAppLevelLoginEnabled() && NetworkingManager.getInstance(BaseActivity.this).isAttendeeLogged())
                {
                    FragmentUtils.openEventsListOrDefaultEvent(BaseActivity.this);
                    return;
                }

                return;
            }

            final boolean accessImposed = PermissionsManager.getInstance(BaseActivity.this).isEventRestricted(currentEvent);
            final boolean eventAccessible;

            // With app level login and attendee management, access comes from isEventAccessible;
            // otherwise only the restriction flag counts.
            if (AppConfigurationProvider.isAppLevelLoginEnabled() && AppConfigurationProvider.isNetworkingAttendeeManagementEnabled())
            {
                eventAccessible = PermissionsManager.getInstance(BaseActivity.this).isEventAccessible(currentEvent);
            }
            else
            {
                eventAccessible = !accessImposed;
            }

            if (!eventAccessible)
            {
                DialogUtils.showToast(BaseActivity.this, LocalizationManager.getString("event_not_accessible"), Toast.LENGTH_LONG);

                // Without an events list there is no screen to fall back to, so the user is logged
                // out and the app restarts.
                if (!AppConfigurationProvider.isEventsListEnabled())
                {
                    NetworkingLogoutUtils.logoutUser(BaseActivity.this);
                    MainUtils.restartApplication(BaseActivity.this);
                }
                else
                {
                    finish();
                }
            }
            else
            {
                boolean isNetworkingAccessible = PermissionsManager.getInstance(BaseActivity.this).isNetworkingAccessibleForEvent(currentEvent);

                if (!isNetworkingAccessible)
                {
                    // Get the logged attendee
                    final Attendee loggedAttendee = NetworkingManager.getInstance(BaseActivity.this).getLoggedAttendee();

                    // Logout happens only when an attendee is logged in; otherwise the event stays
                    // open without a message.
                    if (loggedAttendee != null)
                    {
                        DialogUtils.showToast(BaseActivity.this, LocalizationManager.getString("networking_not_accessible"), Toast.LENGTH_SHORT);

                        // Logout the user from Networking
                        NetworkingLogoutUtils.logoutUser(BaseActivity.this);
                    }
                }
            }
        }
        else if (action == BroadcastEvent.BroadcastEventAction.NETWORK_STATE_CHANGED)
        {
            final NetworkStateManager.NetworkState currentNetworkState = NetworkStateManager.getInstance().getCurrentNetworkState();
            final NetworkStateManager.NetworkState previousNetworkState = NetworkStateManager.getInstance().getPreviousNetworkState();

            // Only real transitions count; offline to offline and online to online change nothing.
            if (previousNetworkState == NetworkStateManager.NetworkState.Offline && currentNetworkState == NetworkStateManager.NetworkState.Online)
            {
                if (AppConfigurationProvider.isNetworkingAttendeeManagementEnabled())
                {
                    // Back online, messaging reconnects without waiting.
                    NetworkingMessagingManager.getInstance(getApplicationContext()).connectToMessagingServerImmediate();
                }
            }
            else if (previousNetworkState == NetworkStateManager.NetworkState.Online && currentNetworkState == NetworkStateManager.NetworkState.Offline)
            {
                if (AppConfigurationProvider.isNetworkingAttendeeManagementEnabled())
                {
                    // Going offline re-arms the sync offline reminder so it can be shown again.
                    SyncManager.getInstance(BaseActivity.this).setSyncOfflineReminderDisplayed(false);
                }
            }
        }
    }

    /**
     * Result from the app update flow, or failure.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 32 comes from the immediate update flows; any other result code only logs
        // the failure.
        if (requestCode == 32)
        {
            if (resultCode != RESULT_OK)
            {
                Log.e("UPDATE", "Update flow failed! Result code: " + resultCode);
            }
        }
    }

    /**
     * Back pressed.
     */
    @Override
    public void onBackPressed()
    {
        // Counted before super.onBackPressed pops an entry, so a count above 0 means a fragment is
        // about to be removed.
        int count = getFragmentManager().getBackStackEntryCount();

        if (count > 0)
        {
            if (this instanceof EventsListActivity)
            {
                showToolbarNavigationIcon(false);
            }
        }

        super.onBackPressed();
    }

    /**
     * Function used to handle configuration changes.
     */
    @Override
    public void onConfigurationChanged(@NotNull Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Configure the status bar
        StylesAndThemesUtils.configureStatusBar(BaseActivity.this, toolBar);

        // The mask keeps only the night mode bits of uiMode.
        switch (newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK)
        {
            case Configuration.UI_MODE_NIGHT_YES:
                break;

            case Configuration.UI_MODE_NIGHT_NO:
                break;

            case Configuration.UI_MODE_NIGHT_UNDEFINED:
                break;
        }
    }

    /**
     * Create the activity.
     */
    @AddTrace(name = "onCreateTrace")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Stopped at the end of this method, so the trace covers the whole setup.
        Trace onCreateTrace = FirebasePerformance.startTrace("onCreateTrace");

        super.onCreate(savedInstanceState);

        // Apply any theme or custom styles
        applyTheme(false);

        // Set the layout resource (used to handle the floating action buttons and menu options)
        setContentView(R.layout.base_activity_layout);

        // Configure the activity orientation
        OrientationUtils.INSTANCE.configureApplicationOrientation(BaseActivity.this);

        // Configure the toolbar
        configureToolbar();

        // Change the icon color for the overflow button
        setupActionMenuOverflowColor();

        // Check for any possible app version code changes
        checkAppVersion();

        // Initialize the Application Manager to handle global application data
        initApplicationManager();

        // Initialize the Events Manager to handle dynamic content if available
        initEventsManager();

        // Check for any possible database version upgrade
        try {
            // An exception from the database check is printed, and onCreate goes on.
            checkDatabaseVersion();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Check if the messaging service needs to be started
        scheduleMessagingServiceStart();

        // Every return path must reach this stop.
        onCreateTrace.stop();
    }

    /**
     * Destroy the activity details.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Receivers registered in onResume are released here, so they do not pile up over resumes.
        unregisterReceivers();

        // Read by startMessagingService, which starts the service only while an activity is
        // visible.
        MultiEventsApplication.getInstance().setActivityVisible(false);
    }

    @Override
    public void onPostResume()
    {
        super.onPostResume();

        // Same gates as scheduleAppUpdateCheck: no notification check on first launch or when
        // returning from another activity.
        final boolean isLaunchedForTheFirstTime = ApplicationUtils.isApplicationLaunchedForFirstTime(BaseActivity.this);

        if (isLaunchedForTheFirstTime)
        {
            return;
        }

        if (returnFromAnotherActivity)
        {
            return;
        }

        // The check runs 3000 ms, that is 3 seconds, after resume.
        final int DELAY_BEFORE_CHECK_NOTIFICATIONS = 3000;

        new Handler().postDelayed(this::checkNotificationsEnabled, DELAY_BEFORE_CHECK_NOTIFICATIONS);
    }

    /**
     * Resume the current activity.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        // Apply the current theme
        applyTheme(false);

        // Configure the activity orientation
        OrientationUtils.INSTANCE.configureApplicationOrientation(BaseActivity.this);

        // Configure the status bar
        StylesAndThemesUtils.configureStatusBar(BaseActivity.this, toolBar);

        // If we had a pending update, continue it
        if (appUpdateManager != null)
        {
            // Only possible after requestAppUpdateInfo created the manager on an earlier resume.
            appUpdateManager.getAppUpdateInfo().addOnSuccessListener(this::startUpdateIfRequired);
        }

        // EventBus throws when an already registered subscriber registers again, and onResume can
        // run again without onStop in between.
        if (!EventBus.getDefault().isRegistered(BaseActivity.this))
        {
            EventBus.getDefault().register(BaseActivity.this);
        }

        MultiEventsApplication.getInstance().setActivityVisible(true);

        // Register the receivers
        registerReceivers();

        // Schedule store update check
        scheduleAppUpdateCheck();

        // Perform automatically a permission check
        PermissionsManager.getInstance(BaseActivity.this).checkForPermissionsUpdates(BaseActivity.this);

        // Register the device to Networking
        NetworkingManager.getInstance(BaseActivity.this).registerDeviceToNetworking();

        // Make Me request if Networking Attendee Management is enabled
        if (AppConfigurationProvider.isNetworkingAttendeeManagementEnabled() && NetworkingManager.getInstance(BaseActivity.this).getLoggedAttendee() != null)
        {
            // Success and error callbacks ignore the response; only the request being sent matters
            // here.
            MeRequest request = MeRequest.newRequest(BaseActivity.this, false, BaseActivity::onMeRequestSuccess, BaseActivity::onMeRequestError);
            VolleyNetworkQueue.getInstance(BaseActivity.this).sendJSONRequest(request);
        }

        // Runs last, after receivers and the event bus are set up, so the STARTED event reaches
        // this activity.
        performAppContentUpdate(false, false);
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Unregistering here means events posted while the activity is stopped never reach it;
        // onResume registers again.
        EventBus.getDefault().unregister(BaseActivity.this);
    }

    public static void onMeRequestSuccess(JSONObject response)
    {
        // Do nothing
    }

    public static void onMeRequestError(VolleyError error)
    {
        // Do nothing
    }

    /**
     * Same checks as removeGlobalLayoutListener, under a shorter name used by the overflow colour
     * listener.
     */
    public static void removeLayoutListener(View observableView, ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener) {
        BaseActivity.removeGlobalLayoutListener(observableView, globalLayoutListener);
    }
}
