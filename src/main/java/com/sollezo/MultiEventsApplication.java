package com.sollezo;

import android.app.Application;

import com.sollezo.crashmanager.CrashHandler;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.notifications.NotificationMessage;

/**
 * The application: sets up the application-wide managers with the application context and the
 * crash handler, and keeps the state that outlives single activities.
 */
public class MultiEventsApplication extends Application {

    public static MultiEventsApplication instance;

    public boolean activityVisible;
    public NotificationMessage notificationMessage;
    public String lastVisitedMeglink;

    public static MultiEventsApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // The manager keeps its context weakly, so it gets the application context first.
        ApplicationManager.getInstance(this).setContext(this);
        CrashHandler.INSTANCE.setupCrashHandler(this);

        EventsManager.getInstance().setContext(this);
        EventsManager.getInstance().init();
    }

    public String getApplicationPackage() {
        return getPackageName();
    }

    /**
     * Authority of the content provider that serves the current event's content database.
     */
    public String getContentProvider() {
        return getApplicationPackage() + ".provider";
    }

    public boolean isActivityVisible() {
        return activityVisible;
    }

    public void setActivityVisible(boolean activityVisible) {
        this.activityVisible = activityVisible;
    }

    public NotificationMessage getNotificationMessage() {
        return notificationMessage;
    }

    public void setNotificationMessage(NotificationMessage notificationMessage) {
        this.notificationMessage = notificationMessage;
    }

    public String getLastVisitedMeglink() {
        return lastVisitedMeglink;
    }

    public void setLastVisitedMeglink(String lastVisitedMeglink) {
        this.lastVisitedMeglink = lastVisitedMeglink;
    }
}
