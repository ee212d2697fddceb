/*
 * Carries one in-app notification: the nested enum names what happened and the instance fields
 * hold whatever goes with it. Each constructor sets the action plus at most one kind of payload (a
 * message, a meglink, a result array with its by-user flag, or a success flag) and leaves every
 * other field null or false. Senders build an instance and post it, as the store update check does
 * with the success constructor. Receivers tell events apart only by the action, so they must know
 * which field that action fills and cast the generic ones themselves.
 */
package com.sollezo.main.eventbus;

import android.os.Bundle;

import com.sollezo.meglinks.Meglink;

import org.json.JSONArray;

/**
 * An in-app event posted on the default EventBus: an action plus what goes with it (bundle,
 * message, meglink, result object, success flag).
 */
public class BroadcastEvent {

    /**
     * Receivers branch on these constants, because the payload fields carry no type of their own.
     */
    public enum BroadcastEventAction {
        ACCESS_CODE_AUTHENTICATION_FINISHED,
        ACCESS_CODE_CLOSED_NETWORKING_AUTHENTICATION_FINISHED,
        ACCESS_CODE_RESEND_FINISHED,
        ATTENDEE_AVAILABLE_TIMES_UPDATE_FINISHED,
        ATTENDEE_DETAILS_UPDATE_FINISHED,
        ATTENDEE_DOWNLOAD_DATA,
        ATTENDEE_NOT_ACTIVATED,
        CHANGE_PASSWORD_FINISHED,
        CHECK_AND_DOWNLOAD_APP_CONFIGURATION_FAILED,
        CHECK_AND_DOWNLOAD_APP_CONFIGURATION_FINISHED,
        CHECK_AND_DOWNLOAD_APP_CONFIGURATION_NO_UPDATE_FINISHED,
        CHECK_AND_DOWNLOAD_APP_CONFIGURATION_STARTED,
        COPY_BUNDLED_EVENTS_BUNDLE_FAILED,
        DELETE_FAILED,
        DELETE_SUCCESSFUL,
        DOWNLOAD_AND_EXTRACT_EVENT_CONTENT_FINISHED,
        DOWNLOAD_EVENT_CONTENT_FAILED,
        DOWNLOAD_EVENT_CONTENT_FINISHED,
        DOWNLOAD_EVENT_CONTENT_STARTED,
        EVENT_PACKAGE_UPDATE_INSTALLED,
        EVENT_PACKAGE_UPDATE_READY_TO_INSTALL,
        EVENT_STATUS_UPDATED,
        EXTRACT_APP_CONTENT_FAILED,
        EXTRACT_APP_CONTENT_FINISHED,
        EXTRACT_BUNDLED_EVENTS_FAILED,
        EXTRACT_BUNDLED_EVENTS_FINISHED,
        EXTRACT_EVENT_CONTENT_FINISHED,
        EXTRACT_EVENT_CONTENT_STARTED,
        EXTRACT_PACKAGE_FINISHED,
        EXTRACT_PACKAGE_STARTED,
        ITEM_FAVORITED_STATE_CHANGED,
        LAST_FRAGMENT_REMOVED,
        LOGGED_ATTENDEE_AVAILABLE_TIMES_FETCHED_FROM_SERVER,
        LOGGED_ATTENDEE_AVAILABLE_TIMES_NOT_FETCHED_FROM_SERVER_FAILURE,
        LOGIN_FINISHED,
        LOGOUT_FAILED,
        LOGOUT_SUCCESSFUL,
        MULTI_EVENT_LAUNCH_EVENTS_LIST,
        NETWORKING_MEETING_RECEIVED,
        NETWORKING_MESSAGE_RECEIVED,
        NETWORK_STATE_CHANGED,
        PASSWORD_RESEND_FINISHED,
        SESSION_TOKEN_INVALID,
        SIGN_UP_LOGIN_FAILED,
        SIGN_UP_WITH_ACCOUNT_FINISHED,
        SIGN_UP_WITH_EMAIL_FINISHED,
        SOCIAL_LOGIN_URL,
        SOCIAL_REGISTRATION_URL,
        START_UPDATE_TIMER,
        STORE_UPDATE,
        SYNC_FAILED,
        SYNC_FINISHED,
        SYNC_MESSAGES_FINISHED,
        TAGS_FETCHED_FROM_SERVER,
        TAGS_FETCHED_FROM_SERVER_FAILURE,
        UPDATE_ALL,
        UPDATE_APP_CONTENT,
        UPDATE_CONTENT,
        UPDATE_CONTENT_PERMISSIONS_FINISHED,
        UPDATE_MENU,
        UPDATE_PERMISSIONS_FINISHED,
        UPDATE_SHORTCUTS_ADAPTER,
        WELCOME_SCREEN_DISPLAYED
    }

    /**
     * The fields are public as well as having accessors, and nothing ties the filled fields to the
     * action, so a receiver reading an unset field gets null or false.
     */
    public BroadcastEventAction broadcastEventAction;
    public Bundle bundle;
    /**
     * The field is typed Object because both the Object and String constructors store here, so
     * readers must cast it.
     */
    public Object message;
    /**
     * Only the setter or a direct write fills this field; no constructor takes it.
     */
    public String secondMessage;
    public Meglink meglink;
    /**
     * Only the JSONArray constructor fills this field, and it keeps the array typed as Object, so
     * receivers cast it back.
     */
    public Object object;
    /**
     * Both flags default to false, so a receiver cannot tell a false result from an event that
     * never set the flag.
     */
    public boolean byUser;
    public boolean success;

    /**
     * The action stays null here until the setter or a direct field write supplies it.
     */
    public BroadcastEvent() {
    }

    public BroadcastEvent(BroadcastEventAction broadcastEventAction) {
        this.broadcastEventAction = broadcastEventAction;
    }

    /**
     * Passing a bare null literal as the second argument is ambiguous between this, the String and
     * the Meglink overloads, and does not compile.
     */
    public BroadcastEvent(BroadcastEventAction broadcastEventAction, Object message) {
        this.broadcastEventAction = broadcastEventAction;
        this.message = message;
    }

    /**
     * Java picks this overload for String arguments as the more specific one, but the value lands
     * in the same Object field as the constructor above.
     */
    public BroadcastEvent(BroadcastEventAction broadcastEventAction, String message) {
        this.broadcastEventAction = broadcastEventAction;
        this.message = message;
    }

    public BroadcastEvent(BroadcastEventAction broadcastEventAction, Meglink meglink) {
        this.broadcastEventAction = broadcastEventAction;
        this.meglink = meglink;
    }

    /**
     * @param object the result (for content updates, the packages to download)
     * @param byUser whether the user asked for it
     */
    public BroadcastEvent(BroadcastEventAction broadcastEventAction, JSONArray object, boolean byUser) {
        this.broadcastEventAction = broadcastEventAction;
        this.object = object;
        this.byUser = byUser;
    }

    /**
     * The store update check passes an unboxed Boolean here, so true means a newer version exists.
     */
    public BroadcastEvent(BroadcastEventAction broadcastEventAction, boolean success) {
        this.broadcastEventAction = broadcastEventAction;
        this.success = success;
    }

    public BroadcastEventAction getBroadcastEventAction() {
        return broadcastEventAction;
    }

    public void setBroadcastEventAction(BroadcastEventAction broadcastEventAction) {
        this.broadcastEventAction = broadcastEventAction;
    }

    public Bundle getBundle() {
        return bundle;
    }

    public void setBundle(Bundle bundle) {
        this.bundle = bundle;
    }

    public Object getMessage() {
        return message;
    }

    public void setMessage(Object message) {
        this.message = message;
    }

    public String getSecondMessage() {
        return secondMessage;
    }

    public void setSecondMessage(String secondMessage) {
        this.secondMessage = secondMessage;
    }

    public Meglink getMeglink() {
        return meglink;
    }

    public void setMeglink(Meglink meglink) {
        this.meglink = meglink;
    }

    /**
     * For actions built with the JSONArray constructor, this is that array.
     */
    public Object getObject() {
        return object;
    }

    public boolean isByUser() {
        return byUser;
    }

    public boolean isSuccess() {
        return success;
    }
}
