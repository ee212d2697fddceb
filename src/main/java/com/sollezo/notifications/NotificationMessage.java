/*
 * Carries one notification's data between Android components as a Parcelable. The constructor
 * fixes id, action, title, content and group; event details, meglink title, images and later uuid
 * or uri changes are filled in through setters. writeToParcel and the Parcel constructor form a
 * pair, each reading exactly what the other writes and in the same order, and CREATOR exposes that
 * constructor to the platform. NotificationLauncher reads the action and uuid and calls markAsRead
 * when a notification is opened.
 */
package com.sollezo.notifications;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

import com.sollezo.eventsmanager.Event;
import com.sollezo.nativenetworking.NetworkingManager;

import org.jetbrains.annotations.NotNull;

public class NotificationMessage implements Parcelable {

    public final static int TYPE_STACK = -1000;

    /**
     * Action codes that NotificationLauncher switches on; any other value is ignored there and
     * yields no link.
     */
    public final static int ACTION_OPEN_MP_MESSAGE = 3;
    public final static int ACTION_OPEN_APP_SESSION = 5;


    public final int notificationId;

    public final String notificationTitle;
    public String notificationMeglinkTitle;

    /**
     * NotificationLauncher marks messages read in MessageManager by this value.
     */
    public String notificationUuid;
    public final String notificationContent;
    public String notificationUri;
    public String notificationEventName;
    public String notificationEventIdentifier;
    public String notificationEventUuid;

    public Bitmap notificationImage;

    /**
     * Passed to NetworkingManager in getNotificationEvent; starts false and is carried through
     * parceling.
     */
    public boolean eventUuidAvailable;

    public final int action;
    public final String notificationGroup;

    public Bitmap notificationIcon;

    public String notificationType;

    /**
     * Has no getter; markAsRead sets it and the parcel carries it as its first byte, so the read
     * state survives being passed between components.
     */
    @Keep
    private boolean notificationRead;
  

    /**
     * Fields outside the parameter list start out null and are set through setters; the read flag
     * and eventUuidAvailable both start false.
     */
    public NotificationMessage(final int notificationId, final int action, final String notificationUuid, final String title, final  String message, final String uri, final String group, String nType) {
        super();

        this.eventUuidAvailable = false;


        this.action             = action;
        this.notificationId     = notificationId;
        this.notificationUuid  = notificationUuid;
        this.notificationTitle   = title;
        this.notificationContent  = message;
        this.notificationUri    = uri;
        this.notificationGroup  = group;
        this.notificationType = nType;
        this.notificationRead  = false;
    }


    public int getAction() {
        return action;
    }

    public final String getNotificationEventUuid() { return notificationEventUuid; }

    public void markAsRead() { notificationRead = true; }

    public Bitmap getNoticationIcon() { return notificationIcon; }

    public String getNotificationContent() {
        return notificationContent;
    }

    /**
     * Looks the event up through NetworkingManager from the event uuid, the uri and the
     * availability flag; nothing is stored here, so each call goes to NetworkingManager again.
     */
    public Event getNotificationEvent() {
        return NetworkingManager.getMessageOrMeetingEvent(getNotificationEventUuid(), getNotificationUri(),
                isEventUuidAvailable());
    }

    public String getNotificationEventIdentifier() { return notificationEventIdentifier; }

    public String getNotificationEventName() {
        return notificationEventName;
    }

    public String getNotificationGroup() {
        return notificationGroup;
    }

    public int getNotificationID() { return notificationId; }

    public Bitmap getNotificationImage() { return notificationImage; }

    public String getNotificationMeglinkTitle() {
        return notificationMeglinkTitle;
    }

    public String getNotificationTitle() { return notificationTitle; }

    public String getNotificationType() {
        return notificationType;
    }

    public String getNotificationUri() { return notificationUri; }

    public String getNotificationUuid() { return notificationUuid; }

    public boolean isEventUuidAvailable() {
        return eventUuidAvailable;
    }

    public void setEventUuidAvailable(boolean eventUuidAvailable) {
        this.eventUuidAvailable = eventUuidAvailable;
    }

    public void setNoticationIcon(Bitmap icon) { this.notificationIcon = icon; }

    public void setNotificationEventIdentifier(String eventIdentifier) {
        this.notificationEventIdentifier = eventIdentifier;
    }

    public void setNotificationEventName(String eventName) {
        this.notificationEventName = eventName;
    }

    public void setNotificationEventUuid(String eventUuid) {
        this.notificationEventUuid = eventUuid;
    }

    public void setNotificationImage(Bitmap image) { this.notificationImage = image; }

    public void setNotificationMeglinkTitle(String meglinkTitle) {
        this.notificationMeglinkTitle = meglinkTitle;
    }

    public void setNotificationUri(String notificationUri) { this.notificationUri = notificationUri; }

    public void setNotificationUuid(String notificationUuid) {
        this.notificationUuid = notificationUuid;
    }

    /**
     * Prints only the id, so an instance with id 42 shows as "42" in logs.
     */
    @Override
    @NotNull
    public String toString() { return Integer.toString(notificationId); }




    // MARK:- Parcelable

    @Override
    public int describeContents() { return 0; }

    /**
     * Writes booleans as one byte each (1 or 0) and the two bitmaps as nested parcelables. The
     * order here is the wire format, so any field added, removed or moved must change the Parcel
     * constructor in the same place. PARCELABLE_WRITE_RETURN_VALUE is passed on as the flag for
     * both bitmaps.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (notificationRead ? 1 : 0));
        dest.writeInt(action);
        dest.writeString(notificationTitle);
        dest.writeString(notificationContent);
        dest.writeString(notificationUuid);
        dest.writeInt(notificationId);
        dest.writeString(notificationUri);
        dest.writeString(notificationGroup);
        dest.writeString(notificationType);
        dest.writeString(notificationMeglinkTitle);
        dest.writeString(notificationEventUuid);
        dest.writeString(notificationEventIdentifier);
        dest.writeString(notificationEventName);
        dest.writeByte((byte) (eventUuidAvailable ? 1 : 0));
        dest.writeParcelable(notificationImage, PARCELABLE_WRITE_RETURN_VALUE);
        dest.writeParcelable(notificationIcon, PARCELABLE_WRITE_RETURN_VALUE);
    }

    /**
     * Reads fields back in the order writeToParcel wrote them, and any nonzero byte counts as
     * true. The bitmaps are read with this class's class loader, and a null written for either
     * bitmap comes back as null.
     */
    public NotificationMessage(Parcel in) {
        eventUuidAvailable = false;
        
        notificationRead = in.readByte() != 0;        
        action = in.readInt();
        notificationTitle = in.readString();
        notificationContent = in.readString();
        notificationUuid = in.readString();
        notificationId = in.readInt();
        notificationUri = in.readString();
        notificationGroup = in.readString();
        notificationType = in.readString();
        notificationMeglinkTitle = in.readString();
        notificationEventUuid = in.readString();
        notificationEventIdentifier = in.readString();
        notificationEventName = in.readString();
        eventUuidAvailable = in.readByte() != 0;
        notificationImage = in.readParcelable(getClass().getClassLoader());
        notificationIcon = in.readParcelable(getClass().getClassLoader());
    }

    /**
     * Lets Android rebuild instances from a parcel and allocate typed arrays of them; the platform
     * requires this field to be named CREATOR.
     */
    public static final Creator<NotificationMessage> CREATOR = new Creator<NotificationMessage>() {
        @Override
        public NotificationMessage createFromParcel(Parcel in) { return new NotificationMessage(in); }

        @Override
        public NotificationMessage[] newArray(int size) { return new NotificationMessage[size]; }
    };
}
