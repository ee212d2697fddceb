/*
 * Runs the main screen of an event: it shows a timed start, loading or splash image when the
 * activity becomes visible, then the home and menu fragments, a navigation drawer, a shortcuts bar
 * and a rotating bar of title ads. Startup gates are worked through in checkStartupRequirements
 * (authentication, EULA, welcome video), and a polling handler waits for startupComplete before
 * opening notification, switch-event and splash links. Bus events from handleBroadcastEvent drive
 * data-package installs, content-update downloads and UI refreshes, and are then forwarded to the
 * visible fragment. Lifecycle callbacks share the flags resumeReady, startupComplete and
 * returnFromAnotherActivity to decide what to show and when to check for updates.
 */
package com.sollezo.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.work.OneTimeWorkRequest;

import com.sollezo.ApplicationManager;
import com.sollezo.ApplicationUtils;
import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.database.DatabaseUtils;
import com.sollezo.dialogs.AuthenticationDialog;
import com.sollezo.dialogs.DialogUtils;
import com.sollezo.dialogs.MegDialogManager;
import com.sollezo.eventsmanager.AppConfigurationProvider;
import com.sollezo.eventsmanager.ConfigurationUtils;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.eventsmanager.configurations.TitlebarAdsConfiguration;
import com.sollezo.favorites.FavoritesManager;
import com.sollezo.favorites.sync.SyncManager;
import com.sollezo.favorites.workers.CopyFavoritesFromDBWorker;
import com.sollezo.fragments.HomeScreenFragment;
import com.sollezo.fragments.VideoFragment;
import com.sollezo.logging.LoggingUtils;
import com.sollezo.logging.OnScreenLogging;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.main.tasks.DownloadMapAssetsTask;
import com.sollezo.main.tasks.SaveMapBinariesToInternalStorageWorker;
import com.sollezo.map.MapParentViewFragment;
import com.sollezo.meglinks.Meglink;
import com.sollezo.menu.MenuFragment;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.nativenetworking.list.AttendeesSyncManager;
import com.sollezo.nativenetworking.list.VolleyNetworkQueue;
import com.sollezo.nativenetworking.messaging.NetworkingMessagingManager;
import com.sollezo.news.NewsRSSDownloadManagerTask;
import com.sollezo.notifications.NotificationLauncher;
import com.sollezo.permissions.PermissionsManager;
import com.sollezo.provider.MultiEventContentProvider;
import com.sollezo.push.PushUtils;
import com.sollezo.push.sync.SyncMessagesManager;
import com.sollezo.scan.ScanUtils;
import com.sollezo.settings.BasePreferenceFragment;
import com.sollezo.settings.LegalFragment;
import com.sollezo.shortcuts.ShortcutsManager;
import com.sollezo.utils.BroadcastUtils;
import com.sollezo.utils.ColorUtils;
import com.sollezo.utils.DateTimeUtils;
import com.sollezo.utils.FragmentUtils;
import com.sollezo.utils.MainUtils;
import com.sollezo.utils.NetworkUtils;
import com.sollezo.utils.NetworkingFragmentUtils;
import com.sollezo.utils.OrientationUtils;
import com.sollezo.utils.StylesAndThemesUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.io.FileUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jetbrains.annotations.NotNull;
import org.jivesoftware.smack.android.AndroidSmackInitializer;
import org.json.JSONArray;

public class MainActivity extends BaseActivity implements View.OnClickListener {

	// presentation
	public int defaultScreenDuration = 3000;
	/**
	 * Milliseconds the chosen start, loading or splash screen lasts, set by showLoadingScreen; 0
	 * makes getScreenDuration fall back to defaultScreenDuration.
	 */
	public int screenDuration = 0;

	/**
	 * Milliseconds between calling show() on the loading dialog and its onShow callback; used as
	 * the delay before hiding it.
	 */
	public long elapsedDisplayTime = 0L;
	/**
	 * Wall-clock time in milliseconds when showLoadingScreen last called show(), read back by
	 * onLoadingScreenShown.
	 */
	public long dialogShownAt = 0L;

	/**
	 * Set true by checkStartupRequirements when no authentication, EULA or welcome video is
	 * pending, and by onPause; the polling runnable waits for it before handling launch links.
	 */
	public boolean startupComplete = false;
	/**
	 * False between onCreate and onPostResume; showLoadingScreen treats that window as a cold
	 * start when choosing which screen to show.
	 */
	public boolean resumeReady = true;

	/**
	 * Created once by showLoadingScreen and reused; set back to null by hideLoadingScreen after a
	 * dismiss.
	 */
	public Dialog loadingScreenDialog = null;
	/**
	 * Set by hideLoadingScreen and cleared in onPause and onDestroy; onConfigurationChanged only
	 * redraws the loading screen while this is false.
	 */
	public boolean loadingScreenFinished = false;

	// system
	public ActionBarDrawerToggle drawerToggle;
	/**
	 * Repolls every getScreenDuration() ms until startup completes; replaced on each
	 * startRepeatingCheck and cleared in onStop.
	 */
	public Handler pollingHandler;
	/**
	 * Holds the delayed hideLoadingScreen call; replaced by every postHideLoadingScreen call.
	 */
	public Handler actionBarHandler;

	/**
	 * Update packages from the latest UPDATE_CONTENT event, kept so the data-outdated dialog
	 * buttons can pass them to the download call later.
	 */
	public JSONArray contentUpdatePackages;
	/**
	 * Started in onResume and cancelled in onPause, so news downloads only run while the activity
	 * is in the foreground.
	 */
	public Timer updateTimer;
	public TimerTask updateTimerTask;
	/**
	 * Last news task started; startNewsDownload reads its status so only one runs at a time.
	 */
	public NewsRSSDownloadManagerTask newsDownloadTask;

	/**
	 * Kept so displayDialog can tell whether an authentication or EULA dialog is already showing
	 * and not stack a second one.
	 */
	public AlertDialog authenticationDialog = null;
	public AlertDialog dataUpdateDialog = null;
	public AlertDialog eulaDialog = null;

	// runtime
	public Handler mainHandler;

	/**
	 * Set when the user taps the splash image; handleLaunchLinks opens the splash link once and
	 * clears it.
	 */
	public boolean splashLinkPending;
	/**
	 * Exactly one of these three is set per visible period by showLoadingScreen; onPause resets
	 * all three so the next visible period chooses again.
	 */
	public boolean startScreenShown = false;
	public boolean loadingScreenShown = false;
	public boolean splashScreenShown = false;

	/**
	 * Sets the title by priority: a non-empty title from the fragment in the sub container wins,
	 * then a non-empty title from the main container fragment, else the event display name. It
	 * also recolours the action bar and then configures the toolbar.
	 */
	@Override
	public void configureActionBar() {
		if (getSupportActionBar() == null) return;

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		Fragment mainContainerFragment = getFragmentManager().findFragmentById(R.id.fragment_container);
		Fragment subFragmentContainerFragment = getFragmentManager().findFragmentById(R.id.sub_fragment_container);
		if (subFragmentContainerFragment instanceof BaseFragment && !TextUtils.isEmpty(((BaseFragment)subFragmentContainerFragment).getTitle())){
			setTitle(((BaseFragment)subFragmentContainerFragment).getTitle());
		} else if (mainContainerFragment instanceof BaseFragment){
			if (!TextUtils.isEmpty(((BaseFragment)mainContainerFragment).getTitle())) {
				setTitle(((BaseFragment)mainContainerFragment).getTitle());
			} else {
				setTitle(CurrentEventConfigurationProvider.getEventDisplayName());
			}
		} else {
			setTitle(CurrentEventConfigurationProvider.getEventDisplayName());
		}
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ColorUtils.getPrimaryColor()));
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayUseLogoEnabled(false);

		configureToolbar();
	}

	/**
	 * Rebuilds the title ad bar: it starts hidden, and one ImageView is added per non-blocked ad
	 * in display-order order, tagged with its link and duration. With order ["b","a"] and ads a
	 * and b, the children become b then a. The bar is shown only when at least one child was
	 * added, the top fragment is not the home screen or a preference screen, titles are not hidden
	 * for it and canLoadTitleBar agrees.
	 */
	public void configureTitleBar() {
        View defaultTitleBarView = getTitleBarView();
		if (defaultTitleBarView == null) return;
		defaultTitleBarView.setVisibility(View.GONE);
		defaultTitleBarView.setBackgroundColor(CurrentEventConfigurationProvider.getTitleBarAdsBackgroundColor(this));

		String[] titleBarAdsDisplayOrder = CurrentEventConfigurationProvider.getTitleBarAdsDisplayOrder();
		if (titleBarAdsDisplayOrder == null) return;
		if (titleBarAdsDisplayOrder.length <= 0) return;
		// A first entry of "" is treated the same as an empty display order.
		if (titleBarAdsDisplayOrder[0].equals("")) return;

		List<String> titleBarAdsIds = Arrays.asList(titleBarAdsDisplayOrder);
		if (titleBarAdsIds.size() == 0) return;

		ArrayList<TitlebarAdsConfiguration.TitlebarAdItem> titleBarAdList = CurrentEventConfigurationProvider.getTitleBarAdsList();
		if (titleBarAdList == null) return;
		if (titleBarAdList.size() == 0) return;

        // onClick reads the link tag of whichever ad is currently flipped in, so the listener is
        // set on the bar rather than on each image.
        defaultTitleBarView.setOnClickListener(this);

        ViewGroup titleBarView = (ViewGroup)defaultTitleBarView;
        // Clears ads from an earlier call, because this runs on every onResume, title-ad package
        // install and updateActivity.
        titleBarView.removeAllViews();

		for (String adItemId : titleBarAdsIds) {
			for (TitlebarAdsConfiguration.TitlebarAdItem adItem : titleBarAdList) {
				// The inner loop does not stop after a match, so every ad with this id is added,
				// and ids missing from the ad list add nothing.
				if (adItem.getId().equals(adItemId) && !adItem.isBlocked()) {
					ImageView flippedAdImageView = new ImageView(this);
					flippedAdImageView.setTag(R.id.titlebar_link, adItem.getLink());
					flippedAdImageView.setTag(R.id.titlebar_duration, adItem.getDuration());
					flippedAdImageView.setImageBitmap(adItem.getAdFile());
                    FrameLayout.LayoutParams flippedAdImageViewLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                    titleBarView.addView(flippedAdImageView, flippedAdImageViewLayoutParams);
				}
			}
		}

        // Stops any running flip and hides the bar before the visibility decision below.
        hideAdsTitleBar();

        int itemCount = titleBarView.getChildCount();

		Fragment lastFragment = FragmentUtils.getLastFragmentFromStack(this);
		// With no fragment on the stack the bar stays hidden from the line above.
		if (lastFragment == null) return;

		if (itemCount == 0 || lastFragment instanceof HomeScreenFragment || lastFragment instanceof BasePreferenceFragment ||
			                                                (lastFragment instanceof BaseFragment &&
                                                                  FragmentUtils.isTitlebarHiddenForFragment(lastFragment)) ||
				!canLoadTitleBar())
			hideAdsTitleBar();
		else
			showAdsTitleBar();
    }

	public ActionBarDrawerToggle getDrawerToggle() {
		return drawerToggle;
	}

	@Override
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void handleBroadcastEvent(BroadcastEvent broadcastEvent) {
		if (broadcastEvent == null) return;

		BroadcastEvent.BroadcastEventAction broadcastEventAction = broadcastEvent.getBroadcastEventAction();
		if (broadcastEventAction == null) return;

		if(broadcastEventAction == BroadcastEvent.BroadcastEventAction.NETWORKING_MESSAGE_RECEIVED ||
				broadcastEventAction  == BroadcastEvent.BroadcastEventAction.NETWORKING_MEETING_RECEIVED)
		{
			// New messages or meetings refresh the shortcuts bar, without re-reading placemark
			// information, so any shortcut badges can update.
			refreshShortcuts(false);
		}
		else if(broadcastEventAction == BroadcastEvent.BroadcastEventAction.EVENT_PACKAGE_UPDATE_READY_TO_INSTALL)
		{
			if(DatabaseUtils.downloadedDataPackageIsWaitingToBeInstalled())
			{
				applyDataPackageUpdate();
			}
		}
		else if(broadcastEventAction  == BroadcastEvent.BroadcastEventAction.EVENT_PACKAGE_UPDATE_INSTALLED)
		{
			Bundle extras = broadcastEvent.getBundle();
			if(extras == null)
				return;

			// The installed package's name picks which part of the UI is rebuilt.
			String packageUpdateIdentifier = extras.getString("BROADCAST_PARAM_PACKAGE_NAME");
			if(packageUpdateIdentifier == null)
				return;

			switch (packageUpdateIdentifier) {
				case "android_home_screen":
					// refresh shortcuts bar:
					refreshShortcuts(true);
					// Rebuilding the shortcut views loses the highlight, so the previously
					// selected shortcut is selected again.
					ShortcutsManager.getInstance(this).setShortcutSelected(ShortcutsManager.getInstance(this).getShortcutMeglinkSelected());
					break;

				case "android_general":
					// update the navigation drawer and action bar
					refreshNavigation();
					// verify if the SNS topic changed
					String currentEventConfigTopicSNS = CurrentEventConfigurationProvider.getSnsTopic();
					String savedTopicSNS = PushUtils.getEventSNSTopic(this);

					// Re-registers when the topic was added, removed or changed, comparing
					// case-insensitively. The third test is reached with both topics non-null,
					// because a null current topic with a saved one already matched the first
					// test; two null topics trigger nothing.
					if(savedTopicSNS != null && currentEventConfigTopicSNS == null || savedTopicSNS == null && currentEventConfigTopicSNS != null ||
							(savedTopicSNS != null && !currentEventConfigTopicSNS.equalsIgnoreCase(savedTopicSNS)))
					{

						PushUtils.setEventSNSTopicRegistered(this, false);
						scheduleMessagingServiceStart();
					}
					break;
				case "android_titlebar_ads":
					configureTitleBar();
					break;
				case "android_data":
					// A new data package replaces the database, so favourites are copied out of it
					// in a background worker.
					getWorkManager().enqueue(OneTimeWorkRequest.from(CopyFavoritesFromDBWorker.class));
					break;
				default:
					break;
			}

		}
		else if(broadcastEventAction == BroadcastEvent.BroadcastEventAction.UPDATE_CONTENT_PERMISSIONS_FINISHED)
		{
			PermissionsManager.getInstance(this).handleContentPermissionsUpdate();
		}
		else if(broadcastEventAction == BroadcastEvent.BroadcastEventAction.UPDATE_SHORTCUTS_ADAPTER)
		{
			// refresh shortcuts bar:
			refreshShortcuts(true);
		}
		else if(broadcastEventAction == BroadcastEvent.BroadcastEventAction.UPDATE_CONTENT)
		{
			handleContentUpdate(broadcastEvent);
		}
		else if (broadcastEventAction == BroadcastEvent.BroadcastEventAction.START_UPDATE_TIMER)
		{
			Object broadcastDataObject = broadcastEvent.getMessage();
			// The message must be a Long of seconds since the epoch; any other type is ignored.
			if (broadcastDataObject instanceof Long)
			{
				long secondsSinceEpoch = (Long) broadcastDataObject;
				scheduleUpdateAt(secondsSinceEpoch);
			}
		}
		else if (broadcastEventAction == BroadcastEvent.BroadcastEventAction.ATTENDEE_DOWNLOAD_DATA)
		{
			String message;
			if (broadcastEvent.isSuccess())
			{
				// The success text depends on whether the app is configured as Sollezo-only;
				// failure has one text.
				if(AppConfigurationProvider.isSollezoOnly())
					message = LocalizationManager.getString("attendee_download_data_message_success_sollezo");
				else
					message = LocalizationManager.getString("attendee_download_data_message_success");
			}
			else
			{
				message = LocalizationManager.getString("attendee_download_data_message_failure");
			}

			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(StylesAndThemesUtils.getAlertDialogTheme(this));
			dialogBuilder.setMessage(message);
			// The OK button only dismisses; the dialog cannot be cancelled with back or an outside
			// tap.
			dialogBuilder.setPositiveButton(LocalizationManager.getString("ok"), MainActivity::dismissDialog2);
			AlertDialog alertDialog = dialogBuilder.create();
			alertDialog.setCancelable(false);
			if (!alertDialog.isShowing() && !MainActivity.this.isFinishing()) {
				alertDialog.show();
			}
		}
		else if(broadcastEventAction == BroadcastEvent.BroadcastEventAction.MULTI_EVENT_LAUNCH_EVENTS_LIST) {
			// A link to another event opens the change-event dialog instead of navigating
			// directly; handleLaunchLinks sends this action for such links.
			Meglink meglink = broadcastEvent.getMeglink();
			if (meglink == null)
				return;
			MegDialogManager megDialogManager = new MegDialogManager(this);
			megDialogManager.showChangeEventDialog(meglink);
		}
		else if(broadcastEventAction == BroadcastEvent.BroadcastEventAction.UPDATE_PERMISSIONS_FINISHED)
		{
			refreshShortcuts(true);
		}
		else if(broadcastEventAction == BroadcastEvent.BroadcastEventAction.EXTRACT_PACKAGE_STARTED || broadcastEventAction == BroadcastEvent.BroadcastEventAction.EXTRACT_PACKAGE_FINISHED)
		{
			Bundle extras = broadcastEvent.getBundle();
			if(extras == null)
				return;

			String packageIdentifier = extras.getString("BROADCAST_PARAM_PACKAGE_IDENTIFIER");
			try
			{
				Event currentEvent = EventsManager.getInstance().getCurrentEvent();
				if(currentEvent == null)
					return;

				// Progress is reset to 0 for both start and finish before the status changes.
				currentEvent.setDownloadProgress(0.0f);
				Event.EventContentStatus packageStatus;
				BroadcastEvent.BroadcastEventAction broadcastEventUpdateStatusAction;

				// EXTRACT_PACKAGE_STARTED maps to Extracting and EXTRACT_EVENT_CONTENT_STARTED;
				// EXTRACT_PACKAGE_FINISHED maps to ContentOnDevice and
				// EXTRACT_EVENT_CONTENT_FINISHED.
				if(broadcastEventAction == BroadcastEvent.BroadcastEventAction.EXTRACT_PACKAGE_STARTED)
				{
					packageStatus = Event.EventContentStatus.Extracting;
					broadcastEventUpdateStatusAction = BroadcastEvent.BroadcastEventAction.EXTRACT_EVENT_CONTENT_STARTED;
				}
				else
				{
					packageStatus = Event.EventContentStatus.ContentOnDevice;
					broadcastEventUpdateStatusAction = BroadcastEvent.BroadcastEventAction.EXTRACT_EVENT_CONTENT_FINISHED;
				}

				currentEvent.setContentStatus(packageStatus);

				// The follow-up broadcast carries both the package id from the incoming bundle and
				// the current event id.
				Bundle dataBundle = new Bundle();
				dataBundle.putString("BROADCAST_PARAM_PACKAGE_IDENTIFIER", packageIdentifier);
				dataBundle.putString("BROADCAST_PARAM_EVENT_IDENTIFIER", currentEvent.getIdentifier());
				BroadcastUtils.sendBroadcastWithBundle(broadcastEventUpdateStatusAction, dataBundle);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		super.handleBroadcastEvent(broadcastEvent);

		// forward the event to the visible fragment
		Fragment currentFragment = FragmentUtils.getLastFragmentFromStack(this);
		if(currentFragment instanceof BaseFragment)
		{
			((BaseFragment) currentFragment).handleBroadcastEvent(broadcastEvent);
		}
	}

	/**
	 * The cast expects titleBarView to be a ViewFlipper; flipping is stopped before the view and
	 * its divider are hidden.
	 */
	public void hideAdsTitleBar(){
		if (getTitleBarView() != null && ((ViewFlipper)getTitleBarView()).isFlipping())
			((ViewFlipper)getTitleBarView()).stopFlipping();
		if (getTitleBarView() != null) getTitleBarView().setVisibility(View.GONE);
		if (getTitleBarDivider() != null) getTitleBarDivider().setVisibility(View.GONE);
	}

	@Override
	public void displayDialog(int id) {
		super.displayDialog(id);

        if (id == 4) {
			if (authenticationDialog != null && authenticationDialog.isShowing() || isFinishing()) return;
			authenticationDialog = createAuthenticationDialog();
			if (authenticationDialog != null) authenticationDialog.show();
		}
		else if (id == 5) {
			if (eulaDialog != null && eulaDialog.isShowing() || isFinishing()) return;
			// createEulaDialog returns null without a EULA file path, and then no dialog appears
			// for id 5.
			eulaDialog = createEulaDialog();
			if (eulaDialog != null) eulaDialog.show();
		}
	}

	/**
	 * Clears the first-launch flag in the event's preferences and puts the menu in the drawer and
	 * the home screen in the main container in one transaction. commitAllowingStateLoss lets the
	 * commit go through even after the activity state was saved.
	 */
	public final void showHomeFragments() {
		SharedPreferences prefs = EventsManager.getEventSharedPreferences(this);
		boolean isFirstLaunch = prefs.getBoolean("app_opened_for_first_time", true);
		if (isFirstLaunch) {
			prefs.edit().putBoolean("app_opened_for_first_time", false).apply();
		}

		// show the fragments
		HomeScreenFragment homeScreenFragment = new HomeScreenFragment();
		MenuFragment menuFragment = new MenuFragment();
		getFragmentManager()
				.beginTransaction()
				.replace(R.id.leftDrawer, menuFragment)
				.replace(R.id.fragment_container, homeScreenFragment)
				.commitAllowingStateLoss();
	}

    /**
     * Each call makes a new Timer and task; stopUpdateTimer in onPause must run first or the
     * earlier timer keeps firing.
     */
    public final void startUpdateTimer() {
        updateTimer = new Timer();

		updateTimerTask = new TimerTask() {
			public void run() {
				// The task is started on the main thread, as AsyncTask needs.
				runOnUiThread(() -> triggerNewsDownload(MainActivity.this));
			}
		};

        // The first news download runs after 3 s, then every 300000 ms (5 min).
        updateTimer.scheduleAtFixedRate(updateTimerTask, 3000, 300000);
    }

	/**
	 * Cancels both the timer and the task and drops the references, so a later startUpdateTimer
	 * starts clean.
	 */
	public final void stopUpdateTimer() {
        if (updateTimer != null) updateTimer.cancel();
        if (updateTimerTask != null) updateTimerTask.cancel();
        updateTimer = null;
		updateTimerTask = null;
	}

	/**
	 * Does nothing when the database cannot be read. Otherwise it copies user values from the
	 * previous database into the current one, queues saving map binaries, and clears the
	 * EVENT_LAUNCHED_FIRST_TIME flag.
	 */
	public final void initializeDatabase()
	{
		if (!DatabaseUtils.isDatabaseReadable(this)) return;

		DatabaseUtils.copyUserValuesFromPreviousToCurrentDatabase(this);
		enqueueMapBinariesWork();

		SharedPreferences sharedPreferences = EventsManager.getEventSharedPreferences(getApplicationContext());
		boolean firstEventLaunch = sharedPreferences.getBoolean("EVENT_LAUNCHED_FIRST_TIME", true);
		if (firstEventLaunch)
		{
			EventsManager.getEventSharedPreferences(getApplicationContext()).edit().putBoolean("EVENT_LAUNCHED_FIRST_TIME", false).apply();
		}
	}

	/**
	 * Push messages and favourites are synced on every resume. When attendee management is enabled
	 * the Smack XMPP library is initialized first, then attendees are synced and the messaging
	 * server is connected.
	 */
	public final void startBackgroundSync() {
		SyncMessagesManager.getInstance(this).syncPushMessages();
		if(AppConfigurationProvider.isNetworkingAttendeeManagementEnabled())
		{
			new AndroidSmackInitializer().initialize();
			AttendeesSyncManager.getInstance(this).sync();
			NetworkingMessagingManager.getInstance(this).connectToMessagingServerImmediate();
		}
        SyncManager.getInstance(this).startSync(false);
	}

	/**
	 * Installs a downloaded data package on the calling thread while a spinner shows. User data is
	 * copied into the new databases only while the current one is readable. The content provider
	 * closes its database before the package is applied and reopens it afterwards, then content
	 * permissions are re-applied. On success with a readable database the temporary package files
	 * are deleted and map binaries are re-saved; otherwise the previous package is restored.
	 */
	public final void applyDataPackageUpdate() {
		// start progress
		final ProgressDialog progressDialog = new ProgressDialog(StylesAndThemesUtils.getProgressDialogTheme(this));
		progressDialog.setMessage("Updating........");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(true);
		progressDialog.show();

		// copy user data from the current database to the new databases only if the current one is readable
		if(DatabaseUtils.isDatabaseReadable(this) && !DatabaseUtils.copyUserDataOnAllAvailableLanguageUpdateDatabases(this))
		{
			OnScreenLogging.logOnScreen("Failed to copy user data from current database to new data package databases!");
			Log.i("APPLY LOG:", "Failed to copy user data from current database to new data package databases!");
		}

		MultiEventContentProvider.closeDatabase();
		Event currentEvent = EventsManager.getInstance().getCurrentEvent();
		if(currentEvent != null)
		{
			boolean success = currentEvent.applyDownloadedUpdateForPackage("android_data");
			MultiEventContentProvider.openDatabase(this);

			PermissionsManager.getInstance(this).applyContentPermissionsToCurrentEvent();

			if(success && DatabaseUtils.isDatabaseReadable(this))
			{
				ConfigurationUtils.deleteTmpAndUpdatePackageFiles("android_data");
				enqueueMapBinariesWork();

				OnScreenLogging.logOnScreen("Data package successfully applied and new database is readable.");
				Log.i("APPLY LOG:", "Data package successfully applied and new database is readable.");
			}
			else
			{
				DatabaseUtils.restoreDataPackageAfterUnsuccessfulUpdate(this);
				OnScreenLogging.logOnScreen("Data package failed to be applied or database is corrupted!");
				Log.i("APPLY LOG:", "Data package failed to be applied or database is corrupted!");
			}
		}

		progressDialog.dismiss();
	}

	/**
	 * Rebuilds the drawer toggle and then the action bar title and colours, used after the general
	 * configuration package changes.
	 */
	public final void refreshNavigation()
	{
		setupDrawer();
		configureActionBar();
	}

	/**
	 * Installs a waiting data package only when the current event has no package update running.
	 */
	public final void applyPendingDataPackage() {
		Event currentEvent = EventsManager.getInstance().getCurrentEvent();
		if(currentEvent != null && !currentEvent.isPackageUpdatesInProgress())
		{
			if(DatabaseUtils.downloadedDataPackageIsWaitingToBeInstalled())
			{
				applyDataPackageUpdate();
			}
		}
	}

	/**
	 * Handles a SWITCH_EVENT intent by opening its meglink. The action is then set to "", so later
	 * calls from handleLaunchLinks do nothing until onNewIntent stores a new intent.
	 */
	public final void handleSwitchEventIntent() {
		Intent intent = getIntent();
		if(intent == null)
			return;

		if(intent.getAction() == null)
			return;

		if(intent.getAction().equals("SWITCH_EVENT"))
		{
			if(intent.getExtras() == null)
				return;
			String megLinkEvent = intent.getExtras().getString("SWITCH_EVENT_MEGLINK");
			Meglink meglink = new Meglink(megLinkEvent);
			FragmentLauncher.handleMeglink(this, meglink);
			intent.setAction("");
		}
	}
	/**
	 * Runs once startup is complete, from the polling runnable. It schedules the loading screen to
	 * hide, opens any meglink from a notification, handles a switch-event intent, and last opens
	 * the splash link if the splash image was tapped.
	 */
	public final void handleLaunchLinks() {
		scheduleLoadingScreenHide();

		Meglink meglink;
		String megLinkString = new NotificationLauncher(this).launchNotification();
		if(!TextUtils.isEmpty(megLinkString))
		{
			meglink = new Meglink(megLinkString);
			String eventIdentifier = meglink.getEventIdentifier();
			// An unknown event id falls back to the default event; the link is dropped only if
			// neither exists.
			Event event = EventsManager.getInstance().getEventFromIdentifier(eventIdentifier);
			if(event == null)
			{
				event = EventsManager.getInstance().getDefaultEvent();
			}
			if(event != null)
			{
				// Links for the current event open in place; others go through
				// MULTI_EVENT_LAUNCH_EVENTS_LIST so the user is asked about switching event.
				if(meglink.isCurrentEventMeglink())
				{
					FragmentLauncher.handleMeglink(MainActivity.this, meglink);
				}
				else
				{
					BroadcastUtils.sendBroadcastEvent(new BroadcastEvent(BroadcastEvent.BroadcastEventAction.MULTI_EVENT_LAUNCH_EVENTS_LIST, meglink));
				}
			}
		}

		handleSwitchEventIntent();

		// splash screen
		if (splashLinkPending) {
			splashLinkPending = false;

			String splashLink = CurrentEventConfigurationProvider.getSplashScreenLink();
			if (splashLink != null && !TextUtils.isEmpty(splashLink)) {
				LoggingUtils.logEvent(this, null, "ads", "open_splash_screen_link", splashLink);
				meglink = new Meglink(splashLink);
				FragmentLauncher.handleMeglink(MainActivity.this, meglink);
			}
		}
	}

	/**
	 * An unreadable database resets the data-package version. Then a waiting package is installed,
	 * the current event checks for content updates, app content is updated and map assets download
	 * in the background.
	 */
	public final void checkForUpdates(){
		if(!DatabaseUtils.isDatabaseReadable(this)) {
			OnScreenLogging.logOnScreen("Database error!");
			DatabaseUtils.resetDataPackageVersion();
		}
		applyPendingDataPackage();
		// check for package updates:
		Event currentEvent = EventsManager.getInstance().getCurrentEvent();
		if(currentEvent != null)
		{
			currentEvent.checkForContentUpdates(this, false);
		}

		performAppContentUpdate(false, false);
		(new DownloadMapAssetsTask(this)).execute();
	}

	/**
	 * Returns true only when titles are not hidden for the top fragment, title ads are enabled,
	 * the display order has a non-empty first id and the ad list holds at least one non-null,
	 * non-blocked item. It does not check whether that item's id is in the display order.
	 */
	public boolean canLoadTitleBar(){
		// IF the lastFragment requests to hide titlebar
	 	Fragment lastFragment = FragmentUtils.getLastFragmentFromStack(this);
		if (FragmentUtils.isTitlebarHiddenForFragment(lastFragment)) return false;

		// IF the titlebar ads are disabled
		if (!CurrentEventConfigurationProvider.isTitleBarAdsEnabled()) return false;

		// IF no ids in the display order array
		String[] titleBarAdsDisplayOrder = CurrentEventConfigurationProvider.getTitleBarAdsDisplayOrder();
		if (titleBarAdsDisplayOrder.length <= 0) return false;
		if (titleBarAdsDisplayOrder[0].equals("")) return false;

		// IF no ids in the generated ad items array
		ArrayList<TitlebarAdsConfiguration.TitlebarAdItem> titleBarAdList = CurrentEventConfigurationProvider.getTitleBarAdsList();
		if (titleBarAdList == null) return false;
		if (titleBarAdList.size() == 0) return false;

		for (TitlebarAdsConfiguration.TitlebarAdItem titleBarAd : titleBarAdList) {
			if (titleBarAd == null) continue;
			if (!titleBarAd.isBlocked()) return true;
		}

		return false;
	}

	/**
	 * Re-binds the shortcuts manager to the current bar view and rebuilds its shortcut views,
	 * keeping the bar's present visibility. Passing true also reconfigures the launcher app
	 * shortcuts.
	 */
	public final void refreshShortcuts(boolean refreshPlaceMarksInfo) {
		View shortcutsBarView = findViewById(R.id.shortcutsBar);
		if (shortcutsBarView == null) return;

		ShortcutsManager.getInstance(this).setShortcutsLayoutView(shortcutsBarView);
		ShortcutsManager.getInstance(this).clearShortcutViews();
		if (shortcutsBarView.getVisibility() == View.VISIBLE) {
			ShortcutsManager.getInstance(this).showShortcutsBar();
		} else {
			ShortcutsManager.getInstance(this).hideShortcutsBar();
		}
		ShortcutsManager.getInstance(this).customizeShortcutViews();

		if(refreshPlaceMarksInfo)
		{
			AppShortcutsManager.configureAppShortcuts(this);
		}
	}

	/**
	 * An AsyncTask instance runs once, so a new task is made only when none exists or the last one
	 * has FINISHED; a pending or running task is left alone.
	 */
	public final void startNewsDownload() {
		// start a new news download only if none was started yet or the previous one has finished
		if (newsDownloadTask == null) {
			newsDownloadTask = new NewsRSSDownloadManagerTask(this);
			newsDownloadTask.execute();
		} else if (newsDownloadTask.getStatus() == AsyncTask.Status.FINISHED) {
			newsDownloadTask = new NewsRSSDownloadManagerTask(this);
			newsDownloadTask.execute();
		}
	}

	/**
	 * The current event is cleared only when the app has an events list. The loading-screen
	 * preference is reset so the next start is treated as fresh, then the activity finishes.
	 */
	public final void exitEvent() {
		if(AppConfigurationProvider.isEventsListEnabled())
		{
			EventsManager.getInstance().setCurrentEvent(null);
		}
		MultiEventContentProvider.closeDatabase();
		setLoadingScreenDisplayed(false);
		finish();
	}

	/**
	 * Cancelling leaves the event; dismissing re-runs the startup checks so the next gate can
	 * show.
	 */
	public final AlertDialog createAuthenticationDialog() {
		AlertDialog alertDialog = new AuthenticationDialog(MainActivity.this, true);
		alertDialog.setCancelable(false);
		alertDialog.setOnCancelListener(this::onAuthenticationCancel);
		alertDialog.setOnDismissListener(this::onAuthenticationDismissed);
		return alertDialog;
	}

	/**
	 * Builds the prompt shown when a large update would download off Wi-Fi. The size comes from
	 * FileUtils.byteCountToDisplaySize, so 5242880 bytes reads as "5 MB". Yes and Later both call
	 * downloadContentUpdates with the stored packages, passing true and false as the last
	 * argument.
	 */
	public final AlertDialog createDataOutdatedDialog(final ContextThemeWrapper themeContext, final BroadcastEvent broadcastEvent, int totalDownloadSize) {
		if (broadcastEvent == null) return null;
		String sizeString = FileUtils.byteCountToDisplaySize(totalDownloadSize);
		String dialogMessageStr = String.format(LocalizationManager.getString("data_outdated_alert_message_with_size"), sizeString);

		AlertDialog.Builder alert = new AlertDialog.Builder(StylesAndThemesUtils.getAlertDialogTheme(this));
		alert.setTitle(LocalizationManager.getString("data_outdated_alert_title")).setMessage(dialogMessageStr).setCancelable(false)
				.setPositiveButton(LocalizationManager.getString("yes"), (dialog, which) -> onUpdateConfirmed(broadcastEvent, dialog, which))
				.setNegativeButton(LocalizationManager.getString("later"), (dialog, which) -> onUpdateDeferred(broadcastEvent, dialog, which));
		return alert.create();
	}

	public final AlertDialog createEulaDialog() {
		String eulaFilePath = CurrentEventConfigurationProvider.getEulaFilePath();
		if (eulaFilePath == null) return null;

		AlertDialog.Builder alert = new AlertDialog.Builder(StylesAndThemesUtils.getAlertDialogTheme(this));
		WebView webView = new WebView(this);
		webView.loadUrl("file://" + eulaFilePath);

		alert.setTitle(LocalizationManager.getString("end_user_acceptance_license"));
		alert.setView(webView).setCancelable(false).setOnKeyListener(this::onEulaKey)
				.setPositiveButton(LocalizationManager.getString("i_accept"), this::onEulaAccepted)
				.setNegativeButton(LocalizationManager.getString("reject"), this::onEulaRejected);

		return alert.create();
	}

	/**
	 * Example: a loading screen configured for 4 s sets screenDuration to 4000 and that is
	 * returned; a configured 0 gives 0 and the 3000 ms default is used.
	 */
	public final int getScreenDuration() {
		return screenDuration == 0 ? defaultScreenDuration : screenDuration;
	}

	public final View getTitleBarView() {
        return findViewById(R.id.titleBarView);
	}

	public final View getTitleBarDivider() {
		return findViewById(R.id.titleBarViewDivider);
	}

	/**
	 * The drawer takes 40% of the screen width in landscape and 85% in portrait. On a 1080 px
	 * portrait screen 162 px stay uncovered and the drawer is 918 px; on a 1920 px landscape
	 * screen it is 768 px.
	 */
	public final void resizeDrawer(View drawerView) {
		if (drawerView == null) return;

		float widthPercentage = OrientationUtils.INSTANCE.isInLandscapeMode(this) ? 0.60f : 0.15f;
		float availableWidth = getResources().getDisplayMetrics().widthPixels * widthPercentage;
		float drawerWidth = getResources().getDisplayMetrics().widthPixels - availableWidth;

        ViewGroup.LayoutParams params = drawerView.getLayoutParams();
		if (params == null) return;

		params.width = (int) drawerWidth;
		drawerView.setLayoutParams(params);
	}

	/**
	 * Hides the loading screen after as long as it took the dialog to appear, as measured in
	 * onLoadingScreenShown.
	 */
	public final void scheduleLoadingScreenHide() {
		postHideLoadingScreen(elapsedDisplayTime);
	}

	/**
	 * Marks the loading screen finished and shows the action bar even when no dialog exists;
	 * handler callbacks are cleared only after an actual dismiss.
	 */
	private void hideLoadingScreen() {
		if (getSupportActionBar() != null) getSupportActionBar().show();
		invalidateOptionsMenu();
		loadingScreenFinished = true;
		if (loadingScreenDialog == null) return;
		if (!loadingScreenDialog.isShowing()) return;
		if (isFinishing()) return;
		loadingScreenDialog.dismiss();
		loadingScreenDialog = null;
		actionBarHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * Each call replaces actionBarHandler, so a later removeCallbacksAndMessages on the field
	 * reaches only what was posted through the newest handler.
	 */
	public final void postHideLoadingScreen(long delay) {
		actionBarHandler = new Handler(Looper.getMainLooper());
		actionBarHandler.postDelayed(this::hideLoadingScreen, delay);
	}

	/**
	 * Written true when a screen image is shown and false in exitEvent and on the restart path in
	 * onCreate; showLoadingScreen reads it back.
	 */
	public final void setLoadingScreenDisplayed(boolean flag) {
		SharedPreferences sharedPreferences = EventsManager.getEventSharedPreferences(this);
		sharedPreferences.edit().putBoolean("SHARED_PREFERENCE_MAIN_ACTIVITY_LOADING_SCREEN_DISPLAYED", flag).apply();
	}

	/**
	 * Chooses one screen per visible period and shows it in a full-screen dialog. Without
	 * authentication or EULA pending, the event's loading and splash settings plus cold-start
	 * state decide; with one pending, the loading screen is used if the event has one, else the
	 * start screen, and never the splash. If no screen is chosen or it has no image, nothing is
	 * shown.
	 */
	public final void showLoadingScreen() {
		if (getSupportActionBar() != null) getSupportActionBar().hide();
		OrientationUtils.INSTANCE.configureApplicationOrientation(this);

		boolean isServicesMenuAppEventsList = EventsManager.getEventSharedPreferences(this).getBoolean("SHARED_PREFERENCE_MAIN_ACTIVITY_LOADING_SCREEN_DISPLAYED", false);
		boolean isCurrentEventHasLoadingScreenInternally = CurrentEventConfigurationProvider.isLoadingScreenEnabled();
		boolean isCurrentEventHasSplashScreenInternally = CurrentEventConfigurationProvider.isSplashScreenEnabled();

		// Which screen to show?
		if (!startScreenShown && !loadingScreenShown && !splashScreenShown) {
			if (!ApplicationUtils.authenticationRequired(this) && !ApplicationUtils.shouldDisplayEULA(this)) {
				if (!isCurrentEventHasLoadingScreenInternally && !isCurrentEventHasSplashScreenInternally) {
					if ((!resumeReady || !startupComplete) && !isEventsListLoadingScreenDisplayed()) {
						startScreenShown = true;
					}
				} else if (isCurrentEventHasLoadingScreenInternally && !isCurrentEventHasSplashScreenInternally) {
					// The conditional binds last: after startup it shows unless a loading screen
					// was already recorded; on a cold start it shows when the events list is
					// enabled or the events-list loading screen was not displayed.
					if (resumeReady && startupComplete ? !isServicesMenuAppEventsList : AppConfigurationProvider.isEventsListEnabled() || !isEventsListLoadingScreenDisplayed()) {
						loadingScreenShown = true;
					}
				} else if (isCurrentEventHasLoadingScreenInternally && isCurrentEventHasSplashScreenInternally) {
					if (resumeReady && startupComplete) {
						// With both screens configured, a resumed visit shows the splash only when
						// it is not blocked and a loading screen was already recorded; otherwise
						// the loading screen.
						if (CurrentEventConfigurationProvider.isSplashScreenBlocked() || !isServicesMenuAppEventsList)
							loadingScreenShown = true;
						else splashScreenShown = true;
					} else if (AppConfigurationProvider.isEventsListEnabled()) {
						loadingScreenShown = true;
					} else if (!isEventsListLoadingScreenDisplayed()) {
						loadingScreenShown = true;
					}
				} else if (!isCurrentEventHasLoadingScreenInternally && isCurrentEventHasSplashScreenInternally) {
					if (resumeReady && !CurrentEventConfigurationProvider.isSplashScreenBlocked()) {
						splashScreenShown = true;
					} else if (!isEventsListLoadingScreenDisplayed()) {
						startScreenShown = true;
					}
				}
			} else {
				// authentication or EULA pending
				if (!isCurrentEventHasLoadingScreenInternally) {
					startScreenShown = true;
				} else if (isCurrentEventHasLoadingScreenInternally)
					loadingScreenShown = true;
			}
		}

		// Properties to be filled out
		Drawable image = null;
		Drawable portraitImage = null;
		Drawable landscapeImage = null;
		boolean isSplashScreen = false;
		int backgroundColor = getResources().getColor(R.color.background_color);
		ImageView.ScaleType imageViewScaleType = ImageView.ScaleType.CENTER_CROP;

		if (startScreenShown) {
			screenDuration = defaultScreenDuration;
			backgroundColor = ApplicationManager.getInstance(this).getStartScreenBackgroundColor();
			landscapeImage = ApplicationManager.getInstance(getApplicationContext()).getStartScreenImage(true);
			portraitImage = ApplicationManager.getInstance(getApplicationContext()).getStartScreenImage(false);
			// In landscape the landscape image is used when present and cropped; if absent the
			// portrait image is fitted inside. Portrait uses the portrait image with CENTER_CROP.
			image = OrientationUtils.INSTANCE.isInLandscapeMode(this) && landscapeImage != null ? landscapeImage : portraitImage;
			if (OrientationUtils.INSTANCE.isInLandscapeMode(this))
				imageViewScaleType = landscapeImage != null ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.CENTER_INSIDE;
			resumeReady = true;
		} else if (loadingScreenShown) {
			// Loading and splash durations are configured in seconds; 5 becomes 5000 ms.
			screenDuration = CurrentEventConfigurationProvider.getLoadingScreenDuration() * 1000;
			backgroundColor = CurrentEventConfigurationProvider.getLoadingScreenBackgroundColor(this);
			landscapeImage = CurrentEventConfigurationProvider.getLoadingScreenImage(this, true);
			portraitImage = CurrentEventConfigurationProvider.getLoadingScreenImage(this, false);
			image = OrientationUtils.INSTANCE.isInLandscapeMode(this) && landscapeImage != null ? landscapeImage : portraitImage;
			if (OrientationUtils.INSTANCE.isInLandscapeMode(this))
				imageViewScaleType = landscapeImage != null ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.CENTER_INSIDE;
			resumeReady = true;
		} else if (splashScreenShown) {
			screenDuration = CurrentEventConfigurationProvider.getSplashScreenDuration() * 1000;
			backgroundColor = CurrentEventConfigurationProvider.getSplashScreenBackgroundColor(this);
			landscapeImage = CurrentEventConfigurationProvider.getSplashScreenImage(this, true);
			portraitImage = CurrentEventConfigurationProvider.getSplashScreenImage(this, false);
			image = OrientationUtils.INSTANCE.isInLandscapeMode(this) && landscapeImage != null ? landscapeImage : portraitImage;
			if (OrientationUtils.INSTANCE.isInLandscapeMode(this))
				imageViewScaleType = landscapeImage != null ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.CENTER_INSIDE;
			isSplashScreen = true;
		}


		// Returning here leaves the loading-screen preference and any dialog untouched.
		if (image == null) return;

		// remember that the loading screen was displayed
		setLoadingScreenDisplayed(true);

		// create dialog if not yet created
		if (loadingScreenDialog == null) {
			// The dialog is built once per instance, so the background colour from its first
			// creation stays on later shows.
			loadingScreenDialog = new Dialog(this, R.style.FullScreenDialogStyle);
			loadingScreenDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			loadingScreenDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
			loadingScreenDialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
			loadingScreenDialog.setCancelable(false);

			View contentView = View.inflate(this, R.layout.main_loading_screen, null);
			contentView.setBackgroundColor(backgroundColor);

			loadingScreenDialog.setContentView(contentView);
		}

		ImageView mainBackground = loadingScreenDialog.findViewById(R.id.mainBackground);
		// The old drawable and background are cleared before the new image and scale type are
		// applied, as the dialog view is reused.
		mainBackground.setImageDrawable(null);
		mainBackground.setBackground(null);
		mainBackground.setScaleType(imageViewScaleType);
		mainBackground.setImageDrawable(image);

		// only the splash screen opens its link when tapped
		if (isSplashScreen) mainBackground.setOnClickListener(this::onLoadingScreenTapped);

		// dialogShownAt is stamped just before show() so onLoadingScreenShown can measure how long
		// the show took.
		if (loadingScreenDialog != null && !loadingScreenDialog.isShowing() && !MainActivity.this.isFinishing()) {
			loadingScreenDialog.setOnShowListener(this::onLoadingScreenShown);
			dialogShownAt = System.currentTimeMillis();
			loadingScreenDialog.show();
		}
	}

	/**
	 * Shows the welcome video as a dialog fragment titled with the app or event name. Dismissing
	 * it records that it was displayed and re-runs the startup checks; finishing playback
	 * dismisses it.
	 */
	public final void showWelcomeVideo() {
		String name = MainUtils.getApplicationOrEventTitle(this);
		VideoFragment fragment = VideoFragment.newInstance(name);
		fragment.setOnDismissListener(this::onWelcomeVideoDismissed);
		fragment.setOnCompletionListener(mp -> onWelcomeVideoCompleted(fragment, mp));
		String welcomeVideoPath = CurrentEventConfigurationProvider.getWelcomeVideoFilePath();
		fragment.setVideoPath(welcomeVideoPath);
		fragment.setWelcomeVideo(true);
		fragment.show(getFragmentManager(), "EVENT_WELCOME_VIDEO_DISPLAYED");
	}

	/**
	 * Skips queuing when no WorkManager is available.
	 */
	public final void enqueueMapBinariesWork() {
		if (getWorkManager() == null) return;
		getWorkManager().enqueue(OneTimeWorkRequest.from(SaveMapBinariesToInternalStorageWorker.class));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// result code of the scanner
		if (resultCode == 123) {
			returnFromAnotherActivity = data.getBooleanExtra("scanner_result_finished", false);
			String strScanMeglink = data.getStringExtra("scanner_result_key");
			if (strScanMeglink == null) return;

			Meglink meglink = new Meglink(strScanMeglink);
			NetworkingFragmentUtils.openScanDetailViewScreen(this, meglink);
		}

		// Always ends true, so the next onPostResume skips checkForUpdates (onRestart has run
		// before this).
		returnFromAnotherActivity = true;
	}

	@Override
	public void onBackPressed() {
		// Any exception during back handling is printed and the press is dropped.
		try {
			if (getFragmentManager().getBackStackEntryCount() > 0) {
				Fragment lastFragment = FragmentUtils.getLastFragmentFromStack(this);
				if (lastFragment == null) return;

				// Legal and map screens always pop on back. Other fragments get the key first
				// through onKey and are popped only when they return false.
				if (lastFragment instanceof LegalFragment || lastFragment instanceof MapParentViewFragment) {
					super.onBackPressed();
				} else if (lastFragment instanceof BaseFragment) {
					View rootView = getWindow().getDecorView();
					if (!((BaseFragment) lastFragment).onKey(rootView, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))) {
						if (drawerToggle != null) drawerToggle.setDrawerIndicatorEnabled(true);
						super.onBackPressed();
					}
				}

				FragmentUtils.updateLastFragment(this);
				int subContainerID = R.id.sub_fragment_container;

				// A sub container with one child is removed with index 0; an empty one is removed
				// with no index.
				if (findViewById(subContainerID) != null && ((ViewGroup) findViewById(subContainerID)).getChildCount() == 1) {
					FragmentUtils.removeSubContainerAndUpdateViews(this, 0);
				}
				if (findViewById(subContainerID) != null && ((ViewGroup) findViewById(subContainerID)).getChildCount() == 0) {
					FragmentUtils.removeSubContainerAndUpdateViews(this);
				}
			} else {
				// no back stack: close the navigation drawer if open, otherwise leave
				DrawerLayout drawerLayout = findViewById(R.id.drawerLayout);
				if (drawerLayout != null && drawerLayout.isDrawerOpen(findViewById(R.id.leftDrawer))) {
					MainUtils.closeNavigationDrawer(this);
				} else {
					// Without an events list back leaves the app normally; with one, exitEvent
					// clears the event and finishes.
					if(!AppConfigurationProvider.isEventsListEnabled())
					{
						super.onBackPressed();
					}
					else
					{
						exitEvent();
					}
				}
			}
		} catch(Exception e) { e.printStackTrace(); }
	}

	@Override
	public void onClick(View view) {
		// Edit mode blocks ad taps; otherwise the link tagged on the visible ad is logged and
		// opened.
		if (view.getId() == R.id.titleBarView) {
			if (FragmentUtils.isEditModeEnabled(MainActivity.this)) return;

			View currentFlippedAdItemView = ((ViewFlipper)view).getCurrentView();
			String adLink = (String) currentFlippedAdItemView.getTag(R.id.titlebar_link);

			if (!TextUtils.isEmpty(adLink)){
				LoggingUtils.logEvent(MainActivity.this, null, "ads", "open_title_banner_link", adLink);
				Meglink meglink = new Meglink(adLink);
				FragmentLauncher.handleMeglink(MainActivity.this, meglink);
			}
		}
	}

	@Override
	public void onConfigurationChanged(@NotNull Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// resize drawer
		this.resizeDrawer(findViewById(R.id.leftDrawer));
		// The loading screen is redrawn for the new orientation only during a cold start that has
		// not finished it and is not a return from another activity.
		boolean loadingScreenNotFinished = !loadingScreenFinished && !resumeReady && !returnFromAnotherActivity;
		if (loadingScreenNotFinished) showLoadingScreen();
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without a current event the app restarts instead of building this screen.
		if(EventsManager.getInstance().getCurrentEvent() == null)
		{
			//avoid showing activity while app restarts
			setLoadingScreenDisplayed(false);
			MainUtils.restartApplication(this, false);
			return;
		}

		mainHandler = new Handler(Looper.getMainLooper());
		OrientationUtils.INSTANCE.configureApplicationOrientation(this);

		// Marks the cold-start window that showLoadingScreen checks; onPostResume ends it.
		resumeReady = false;
		// Show loading screen
        if (AppConfigurationProvider.isEventsListEnabled()) showLoadingScreen();

		// initialize the database:
		initializeDatabase();

		// show home fragments
		showHomeFragments();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // When the drawer is open its fragment decides whether the action bar shows. Otherwise the
        // top fragment decides, then a sub-container fragment, whose choice wins because it is
        // applied last.
        DrawerLayout drawerLayout = findViewById(R.id.drawerLayout);
        int leftDrawerViewId = R.id.leftDrawer;

		if(drawerLayout.isDrawerOpen(findViewById(leftDrawerViewId)))
		{
			BaseFragment fragment = (BaseFragment)getFragmentManager().findFragmentById(leftDrawerViewId);
			updateActionBarVisibility(fragment);
		}
		else
		{
			Fragment lastFragment = FragmentUtils.getLastFragmentFromStack(this);
			if(lastFragment instanceof BaseFragment)
            {
				updateActionBarVisibility((BaseFragment)lastFragment);
			}

			Fragment subFragment = getFragmentManager().findFragmentById(R.id.sub_fragment_container);
			if(subFragment instanceof BaseFragment)
			{
				updateActionBarVisibility((BaseFragment)subFragment);
			}
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// The loading dialog is dismissed here so it does not outlive the activity window.
		if (loadingScreenDialog != null && loadingScreenDialog.isShowing()) loadingScreenDialog.dismiss();
		loadingScreenFinished = false;

		// cancel all pending requests
		VolleyNetworkQueue.getInstance(this).cancellAll();
		VolleyNetworkQueue.getInstance(this).clearInstance();

		// disconnect from messaging server if no Activity is visible anymore
		if(!AppConfigurationProvider.isEventsListEnabled() ||  !MainUtils.isAnyActivityVisible(this)) NetworkingMessagingManager.getInstance(this).disconnect(true);

		// In multi-window mode on API 24 and above the event is kept; otherwise it is exited.
		if (Build.VERSION.SDK_INT >= 24 && MainActivity.this.isInMultiWindowMode()) return;

		exitEvent();
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stored so handleSwitchEventIntent reads the newest intent on the next launch-link pass.
		setIntent(intent);
	}

	@Override
	public boolean onOptionsItemSelected(@NotNull MenuItem item) {
		// The drawer toggle gets the item first and also hides the keyboard. With the drawer open
		// only its fragment receives the item; otherwise both the main and the sub container
		// fragments receive it, and true is returned if either exists.
		boolean result = false;
        DrawerLayout drawerLayout = findViewById(R.id.drawerLayout);

		// pass back to drawer
		if (drawerToggle.onOptionsItemSelected(item)){
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null && drawerLayout != null)
				imm.hideSoftInputFromWindow(drawerLayout.getWindowToken(), 0);
			return true;
		}

		// check drawer first
		int leftDrawerViewId = R.id.leftDrawer;
		if (drawerLayout.isDrawerOpen(findViewById(leftDrawerViewId))) {
			Fragment drawerFragment = getFragmentManager().findFragmentById(leftDrawerViewId);
			if (drawerFragment != null) {
				drawerFragment.onOptionsItemSelected(item);
				return true;
			}
			return false;
		}

		Fragment mainContainerFragment = getFragmentManager().findFragmentById(R.id.fragment_container);
		if (mainContainerFragment != null) {
			mainContainerFragment.onOptionsItemSelected(item);
			result = true;
		}

		Fragment subFragmentContainerFragment = getFragmentManager().findFragmentById(R.id.sub_fragment_container);
		if (subFragmentContainerFragment != null) {
			subFragmentContainerFragment.onOptionsItemSelected(item);
			result = true;
		}

		return result;
	}

	/**
	 * Stops the news timer, treats startup as complete, hides the ad bar and resets the screen
	 * flags, so the next visible period shows a fresh screen choice.
	 */
	@Override
	public void onPause() {
		super.onPause();
		stopUpdateTimer();

		// set StartupComplete
		startupComplete = true;

		// hide ads title bar
		hideAdsTitleBar();
		loadingScreenFinished = false;

		// Set screens to false
		startScreenShown = false;
		loadingScreenShown = false;
		splashScreenShown = false;
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// sync the toggle state after onCreate has completed.
		if (drawerToggle != null) drawerToggle.syncState();
	}

	@Override
	public void onPostResume() {
		// Ends the cold-start window. A return from the scanner or permission flow skips
		// checkForUpdates once and clears the flag.
		resumeReady = true;

		if (returnFromAnotherActivity) {
			returnFromAnotherActivity = false;
		} else {
			checkForUpdates();
		}

		super.onPostResume();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NotNull String[] permissions, @NotNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// if the request is cancelled, the result arrays are empty
		if (requestCode == 987 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			returnFromAnotherActivity = true;
			ScanUtils.startScanner(this);
		}

		Fragment fragment = FragmentUtils.getLastFragmentFromStack(this);

		// Results are forwarded to the top fragment on API 23 and above.
		if (fragment instanceof BaseFragment && Build.VERSION.SDK_INT >= 23) {
			fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onRestart() {
		super.onRestart();

		// show loading screen
		if (!returnFromAnotherActivity && (loadingScreenDialog == null || !loadingScreenDialog.isShowing())) {
			showLoadingScreen();
		}
	}

    @Override
	public void onResume() {
		super.onResume();
		configureActionBar();
		setupDrawer();

		// refresh shortcuts bar:
		refreshShortcuts(true);

		// TitleBar GetConfig
		Event currentEvent = EventsManager.getInstance().getCurrentEvent();
		if(currentEvent != null)
		{
			currentEvent.getConfiguration("android_titlebar_ads").update();
		}
		configureTitleBar();

		// start sync:
		startBackgroundSync();
		checkStartupRequirements();
		startRepeatingCheck();
		AppShortcutsManager.configureAppShortcuts(this);

		startUpdateTimer();
	}

    @Override
	public void onStop() {
		super.onStop();

		// Pending hides are dropped and one is posted with no delay, so the loading dialog is
		// hidden as the activity stops; polling and scheduled updates are cancelled too.
		if (actionBarHandler != null) {
			actionBarHandler.removeCallbacksAndMessages(null);
		}
		// Remove all actionbar and lazy handler related jobs
		postHideLoadingScreen(0L);
		if (pollingHandler != null) {
			pollingHandler.removeCallbacksAndMessages(null);
		}
		if (mainHandler != null) {
			mainHandler.removeCallbacksAndMessages(null);
		}

		if(!AppConfigurationProvider.isEventsListEnabled() ||  !MainUtils.isAnyActivityVisible(this)) {
			NetworkingMessagingManager.getInstance(this).disconnect(false);
		}
	}

	/**
	 * Works through the gates in order: authentication, EULA, welcome video. Each gate's dialog or
	 * video calls this method again when closed, so the chain advances one step at a time.
	 * startupComplete is false until a pass finds nothing pending.
	 */
	public final void checkStartupRequirements() {
		startupComplete = false;

		if (ApplicationUtils.authenticationRequired(this)) {
			displayDialog(4);
		} else if (ApplicationUtils.shouldDisplayEULA(this)) {
			displayDialog(5);
		} else if (ApplicationUtils.shouldDisplayWelcomeVideo(this)) {
			Handler handler = new Handler();
			// The welcome video waits 3000 ms in testing mode and is posted with no delay
			// otherwise.
			handler.postDelayed(this::showWelcomeVideoSafely, ApplicationManager.getInstance(this).isInTestingMode() ? 3000 : 0);
		} else {
			startupComplete = true;
		}
	}

	/**
	 * A failure to show the video is printed; startupComplete stays false until a later check
	 * passes.
	 */
	private void showWelcomeVideoSafely() {
		try {
			showWelcomeVideo();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		updateToolbarTitle(title);
	}

	/**
	 * Shows the bar and divider and starts flipping only while canLoadTitleBar holds; otherwise
	 * hides them.
	 */
	public void showAdsTitleBar(){
		if (!canLoadTitleBar()){
			hideAdsTitleBar();
			return;
		}
		if (getTitleBarView() != null) getTitleBarView().setVisibility(View.VISIBLE);
		if (getTitleBarDivider() != null) getTitleBarDivider().setVisibility(View.VISIBLE);
		startTitleBarFlipping();
	}

	/**
	 * A null title falls back to the action bar's current title. The title display is switched off
	 * for empty text, and the text is styled through StylesAndThemesUtils.
	 */
	public final void updateToolbarTitle(CharSequence highlightedTitle){
		if (getSupportActionBar() == null) return;
		if (highlightedTitle == null) highlightedTitle = getSupportActionBar().getTitle();
		if (highlightedTitle == null) return;

		// show/hide title
		getSupportActionBar().setDisplayShowTitleEnabled(!TextUtils.isEmpty(highlightedTitle));

		SpannableString toolBarTitle = StylesAndThemesUtils.getEventToolBarTitle(this, highlightedTitle);
		getSupportActionBar().setTitle(toolBarTitle);
	}

	public final void updateActionBarVisibility(BaseFragment baseFragment) {
		if(baseFragment == null)
			return;
		if (getSupportActionBar() == null) return;

		if(!baseFragment.shouldDisplayActionBar()) {
			getSupportActionBar().hide();

		} else {
			getSupportActionBar().show();
		}
	}

    /**
     * Used as the toolbar navigation action when the drawer indicator is off, so the arrow acts as
     * back.
     */
    private void onToolbarNavigationClick(View view) {
		onBackPressed();
	}

	/**
	 * Sizes the drawer and builds a new toggle on each call. Opening the drawer asks for a menu
	 * update when favourites changed, notifies both container fragments and sets the title with
	 * the same priority as configureActionBar; closing notifies only the main container fragment.
	 */
	public final void setupDrawer() {
        DrawerLayout drawerLayout = findViewById(R.id.drawerLayout);
		View leftDrawerView = findViewById(R.id.leftDrawer);
		resizeDrawer(leftDrawerView);

		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, getToolBar(), R.string.open, R.string.discard) {
			@Override
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				invalidateOptionsMenu();
				Fragment mainContainerFragment = getFragmentManager().findFragmentById(R.id.fragment_container);
				if(mainContainerFragment instanceof  BaseFragment)
				{
					((BaseFragment)mainContainerFragment).onDrawerClosed(view);
				}
			}

			@Override
			public void onDrawerOpened(View view) {
				super.onDrawerOpened(view);

				// update menu
				if(FavoritesManager.getInstance(MainActivity.this).isFavoritesModified())
				{
					BroadcastUtils.sendBroadcastEvent(BroadcastEvent.BroadcastEventAction.UPDATE_MENU);
				}

				if (getSupportActionBar() != null) {
					getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
					getSupportActionBar().setDisplayShowCustomEnabled(false);
				}

				Fragment mainContainerFragment = getFragmentManager().findFragmentById(R.id.fragment_container);
				Fragment subFragmentContainerFragment = getFragmentManager().findFragmentById(R.id.sub_fragment_container);
				boolean isSubFragmentContainerFragment = subFragmentContainerFragment instanceof BaseFragment;
				if(isSubFragmentContainerFragment)
				{
					((BaseFragment)subFragmentContainerFragment).onDrawerOpened(view);
				}
				boolean isMainContainerFragment = mainContainerFragment instanceof BaseFragment;
				if(isMainContainerFragment)
				{
					((BaseFragment)mainContainerFragment).onDrawerOpened(view);
				}
				if (isSubFragmentContainerFragment && !TextUtils.isEmpty(((BaseFragment)subFragmentContainerFragment).getTitle()))
				{ // if sub fragment container has a fragment
					setTitle(((BaseFragment) subFragmentContainerFragment).getTitle());
				}
				else if (isMainContainerFragment)
				{
					if(!TextUtils.isEmpty(((BaseFragment)mainContainerFragment).getTitle()))
					{
						setTitle(((BaseFragment) mainContainerFragment).getTitle());
					}
					else
					{
						setTitle(CurrentEventConfigurationProvider.getEventDisplayName());
					}
				}
				else
				{
					setTitle(CurrentEventConfigurationProvider.getEventDisplayName());
				}
				invalidateOptionsMenu();
			}
        };
		drawerToggle.setToolbarNavigationClickListener(this::onToolbarNavigationClick);

		drawerToggle.getDrawerArrowDrawable().setColor(ColorUtils.getPrimaryForegroundColor());
		drawerToggle.setDrawerIndicatorEnabled(true);
		drawerToggle.syncState();
		drawerLayout.setDrawerListener(drawerToggle);
		drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.END);
	}

	/**
	 * Needs two or more ads to flip. The interval comes from the current ad's duration tag in
	 * seconds, so 5 gives 5000 ms; the tag must hold an Integer for the cast.
	 */
	public final void startTitleBarFlipping() {
        View defaultTitleBarView = getTitleBarView();

		if (getTitleBarView() == null) return;

		int itemCount = ((ViewGroup)defaultTitleBarView).getChildCount();
		if (itemCount == 0) return;
		// a single ad does not flip
		if (itemCount == 1) return;

		((ViewFlipper)defaultTitleBarView).setFlipInterval(1000 * (int)((ViewFlipper)defaultTitleBarView).getCurrentView().getTag(R.id.titlebar_duration));
		((ViewFlipper)defaultTitleBarView).setAnimateFirstView(true);
		((ViewFlipper)defaultTitleBarView).setAutoStart(true);
		((ViewFlipper)defaultTitleBarView).startFlipping();

		if (((ViewFlipper)defaultTitleBarView).getInAnimation() == null) return;
		((ViewFlipper)defaultTitleBarView).getInAnimation().setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				// use the duration of the ad that is now shown
				View currentView = ((ViewFlipper)defaultTitleBarView).getCurrentView();
				if (currentView == null) return;
				int duration = 1000 * (int) currentView.getTag(R.id.titlebar_duration);
				((ViewFlipper) defaultTitleBarView).setFlipInterval(duration);

			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
	}

	// region update event

	@Override
	public void updateActivity() {
		super.updateActivity();

		// set the action bar color:
		if (getSupportActionBar() != null) {
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ColorUtils.getPrimaryColor()));
		}

		// titlebar ads
		configureTitleBar();

		// verify if user can access the event. If not, restart app.
		Event currentEvent = EventsManager.getInstance().getCurrentEvent();
		if((AppConfigurationProvider.isAppLevelLoginEnabled() && !NetworkingManager.getInstance(this).isAttendeeLogged()) ||
				(currentEvent != null && !EventsManager.getInstance().isEventAccessible(currentEvent)))
			MainUtils.restartApplication(this);
		else
			// update the current fragment.
			FragmentUtils.updateLastFragment(this);
	}
    //endregion

	public final void scheduleUpdateAt(long secondsSinceEpoch) {
		// get the current time
		long currentEpoch = DateTimeUtils.parseDatabaseTimeToCalendar(System.currentTimeMillis()).getTimeInMillis();
		// Both times go through DateTimeUtils.parseDatabaseTimeToCalendar, and the update time's
		// milliseconds are then multiplied by 1000 before comparing.
		long updateAt = DateTimeUtils.parseDatabaseTimeToCalendar(secondsSinceEpoch).getTimeInMillis() * 1000L;

		// make sure that the current time is not greater than the update time
		if (currentEpoch >= updateAt) return;

		// calculate the time to make the request and ensure its a positive number
		long timeToUpdate = updateAt - currentEpoch;
		if (timeToUpdate < 0) return;

		// create a new handler if we don't already have one
		if (mainHandler == null) {
			mainHandler = new Handler(Looper.getMainLooper());
		}

		// update the activity when the time is reached
		mainHandler.postDelayed(this::updateActivity, timeToUpdate);
	}

	/**
	 * Shows a localized toast for a status message, then decides how to download the listed
	 * packages. Off Wi-Fi, packages at or above the warning limit are summed; if any exist the
	 * user is asked, else everything downloads directly.
	 */
	public final void handleContentUpdate(BroadcastEvent broadcastEvent) {
		if(broadcastEvent == null) return;

		if (broadcastEvent.getMessage() instanceof String) {
			String msgString = (String)broadcastEvent.getMessage();
			if (!TextUtils.isEmpty(msgString)){
				// Known status codes map to localization keys, so
				// "BROADCAST_PARAM_EVENT_NO_UPDATES" shows "no_updates_found"; any other text is
				// used as the key unchanged.
				switch (msgString) {
					case "BROADCAST_PARAM_EVENT_UPDATE_FINISHED":
						msgString = "successfully_updated";
						break;
					case "BROADCAST_PARAM_EVENT_UPDATE_ERROR":
						msgString = "error_updating";
						break;
					case "BROADCAST_PARAM_EVENT_NO_UPDATES":
						msgString = "no_updates_found";
						break;
					default:
						break;
				}
				String finalMsgString = msgString;
				runOnUiThread(() -> showLocalizedToast(finalMsgString));
			}
		}

		// check if there are any updates to download
		contentUpdatePackages = (JSONArray) broadcastEvent.getObject();
		// Nothing downloads without packages or without an internet connection.
		if(contentUpdatePackages == null || contentUpdatePackages.length() == 0 || !NetworkUtils.isInternetActivated(this)) return;

		// check if network is wi-fi:
		boolean isWifiAuto = true;
		int totalDownloadSize = 0;
		if (!NetworkUtils.isWifiConnected(this)) {
			try {
				// get warning size
				int warningSize = CurrentEventConfigurationProvider.getPackageSizeWarningLimit();

				// calculate packages total size
				for (int i = 0; i < contentUpdatePackages.length(); i++) {
					// Only large packages count: with a limit of 10000000 and sizes 4000000 and
					// 12000000, the total is 12000000 and the dialog is shown.
					int packageDownloadSize = contentUpdatePackages.getJSONObject(i).getInt("package_size");
					if (packageDownloadSize >= warningSize) {
						totalDownloadSize += packageDownloadSize;
						isWifiAuto = false;
					}
				}
			} catch (Exception e) {
				// Any missing package_size or a failed limit lookup skips the download entirely.
				return;
			}
		}

		// download directly or show alert dialog
		if(isWifiAuto) {
			Event currentEvent = EventsManager.getInstance().getCurrentEvent();
			if(currentEvent == null) return;
			currentEvent.downloadContentUpdates(this, contentUpdatePackages, broadcastEvent.isByUser(), true);
		} else {
			int finalTotalDownloadSize = totalDownloadSize;
			runOnUiThread(() -> this.onDelayedUpdateWarning(broadcastEvent, finalTotalDownloadSize));
		}
	}

	/**
	 * The first check runs after getScreenDuration() ms and repeats at that delay until startup is
	 * complete; then launch links are handled once and the runnable is not posted again.
	 */
	public final void startRepeatingCheck(){
		pollingHandler = new Handler();
		pollingHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (isStartupComplete(MainActivity.this)) {
					triggerLaunchLinks(MainActivity.this);
					getPollingHandler(MainActivity.this).removeCallbacksAndMessages(this);
				} else {
					getPollingHandler(MainActivity.this).postDelayed(this, getPollDelay(MainActivity.this));
				}

			}
		}, getScreenDuration());
	}

	private void showLocalizedToast(String message) {
		DialogUtils.showToast(this, LocalizationManager.getString(message), Toast.LENGTH_SHORT);
	}

//region Repeating Checks
	public static void triggerLaunchLinks(MainActivity activity) {
		activity.handleLaunchLinks();
	}

	public static void triggerNewsDownload(MainActivity activity) {activity.startNewsDownload(); }
	public static boolean isStartupComplete(MainActivity activity) {
		return activity.startupComplete;
	}
	public static Handler getPollingHandler(MainActivity activity) {
		return activity.pollingHandler;
	}

	public static int getPollDelay(MainActivity activity) {
		return activity.getScreenDuration();
	}
//endregion

//region Updates
	public static void dismissDialog2(DialogInterface dialog, int which) {
		dialog.dismiss();
	}

	/**
	 * Later starts the download with false as the last argument and cancels the dialog.
	 */
	private void onUpdateDeferred(BroadcastEvent broadcastEvent, DialogInterface dialog, int which) {
		Event currentEvent = EventsManager.getInstance().getCurrentEvent();
		if (currentEvent != null)
			currentEvent.downloadContentUpdates(this, contentUpdatePackages, broadcastEvent.isByUser(), false);
		dialog.cancel();
	}

	/**
	 * Yes starts the download with true as the last argument; the positive button closes the
	 * dialog by itself.
	 */
	private void onUpdateConfirmed(BroadcastEvent broadcastEvent, DialogInterface dialog, int which) {
		Event currentEvent = EventsManager.getInstance().getCurrentEvent();
		if (currentEvent != null)
			currentEvent.downloadContentUpdates(this, contentUpdatePackages, broadcastEvent.isByUser(), true);
	}

	/**
	 * Show alert dialog with the download size when
	 * a large content update is available while not on wi-fi
	 */
	public final void showDataOutdatedDialog(final BroadcastEvent broadcastEvent, int totalDownloadSize) {
		// No new dialog while one is showing or the activity is finishing.
		if (broadcastEvent == null) return;

		ContextThemeWrapper themeContext = new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog);
		if (dataUpdateDialog != null && dataUpdateDialog.isShowing() || MainActivity.this.isFinishing()) return;

		dataUpdateDialog = createDataOutdatedDialog(themeContext, broadcastEvent, totalDownloadSize);
		if (dataUpdateDialog != null) dataUpdateDialog.show();
	}

	private void onDelayedUpdateWarning(BroadcastEvent broadcastEvent, int finalTotalDownloadSize) {
		showDataOutdatedDialog(broadcastEvent, finalTotalDownloadSize);
	}
//endregion

//region Authentication
	/**
	 * Dismisses the dialog and leaves the event
	 */
	private void onAuthenticationCancel(DialogInterface dialog) {
		dialog.dismiss();
		exitEvent();
	}

	/**
	 * Dismisses the dialog and continues the startup checks
	 */
	private void onAuthenticationDismissed(DialogInterface dialog) {
		dialog.dismiss();
		checkStartupRequirements();
	}
//endregion

//region Eula
	/**
	 * Leaves the event when back is pressed
	 */
	private boolean onEulaKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		// Back leaves the event; false lets the key go on to normal dialog handling.
		boolean didHandle = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exitEvent();
		}
		return didHandle;
	}

	/**
	 * Stores acceptance in the event's preferences and continues the startup gates.
	 */
	private void onEulaAccepted(DialogInterface dialog, int which) {
		SharedPreferences sharedPreferences = EventsManager.getEventSharedPreferences(this);
		sharedPreferences.edit().putBoolean("eulaAccepted", true).apply();
		checkStartupRequirements();
	}

	private void onEulaRejected(DialogInterface dialog, int which) {
		exitEvent();
	}
//endregion

//region Welcome Video
	/**
	 * Marks the welcome video as displayed and continues the startup checks
	 */
	private void onWelcomeVideoDismissed(DialogInterface dialog) {
		SharedPreferences defaultSharedPreferences = EventsManager.getEventSharedPreferences(this);
		defaultSharedPreferences.edit().putBoolean("EVENT_WELCOME_VIDEO_DISPLAYED", true).apply();
		checkStartupRequirements();
	}

	/**
	 * Closes the video fragment when playback completes
	 */
	public static void onWelcomeVideoCompleted(VideoFragment videoFragment, MediaPlayer mediaPlayer) {
		videoFragment.dismiss();
	}
//endregion

//region Startup
	/**
	 * Stores the time passed between requesting and showing the loading screen
	 */
	private void onLoadingScreenShown(DialogInterface dialog) {
		// Example: show() at 1000 and the callback at 1250 give a 250 ms hide delay.
		long currentMilis = System.currentTimeMillis();
		elapsedDisplayTime = currentMilis - dialogShownAt;
	}

	/**
	 * Set only as the splash image's listener; the link opens once startup completes.
	 */
	private void onLoadingScreenTapped(View v) {
		splashLinkPending = true;
		loadingScreenDialog.dismiss();
	}
//endregion
}
