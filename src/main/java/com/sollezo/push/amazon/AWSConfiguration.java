/*
 * Holds the string and region constants shared by the Amazon SNS push code: SharedPreferences
 * keys, broadcast actions, broadcast extra names and the default SNS region. Each string value
 * equals its constant's name, so changing a value leaves preferences already stored, or extras
 * already sent, under the old key where the new key cannot find them.
 */
package com.sollezo.push.amazon;

import com.amazonaws.regions.Regions;

/**
 * This class contains the basic configuration for Amazon SNS.
 */
public class AWSConfiguration {

    /** Default sender ID **/
    public static final String GOOGLE_CLOUD_MESSAGING_SENDER_ID = "YOUR_GCM_SENDER_ID";

    /** Shared preferences **/
    public static final String SHARED_PREFS_DEVICE_TOKEN = "SHARED_PREFS_DEVICE_TOKEN";
    public static final String SHARED_PREFS_DEVICE_TOKEN_REGISTERED = "SHARED_PREFS_DEVICE_TOKEN_REGISTERED";
    public static final String SHARED_PREFS_REGISTERED_TO_EVENT_SNS_TOPIC = "SHARED_PREFS_REGISTERED_TO_EVENT_SNS_TOPIC";
    public static final String SHARED_PREFS_EVENT_SNS_TOPIC = "SHARED_PREFS_EVENT_SNS_TOPIC";
    /**
     * PushManager stores the SNS endpoint ARN under this key; an empty value there means no
     * endpoint is known, so the next token update registers with SNS again.
     */
    public static final String SHARED_PREFS_KEY_ENDPOINT_ARN = "SHARED_PREFS_KEY_ENDPOINT_ARN";

    /** Default region used by Amazon SNS **/
    public static final Regions DEFAULT_REGION = Regions.EU_WEST_1;

    /** Broadcast receiver defined actions **/
    public static final String PUSH_NOTIFICATION_ACTION_CLOSE = "PUSH_NOTIFICATION_ACTION_CLOSE";
    /**
     * Senders and receivers must use these exact action strings for a broadcast intent to match.
     */
    public static final String PUSH_NOTIFICATION_ACTION_RECEIVE = "PUSH_NOTIFICATION_ACTION_RECEIVE";
    public static final String PUSH_NOTIFICATION_GROUP_MEGLINK = "PUSH_NOTIFICATION_GROUP_MEGLINK";

    /** Broadcast receiver parameters **/
    public static final String BROADCAST_PARAM_NOTIFICATION_MESSAGE = "BROADCAST_PARAM_NOTIFICATION_MESSAGE";
    /**
     * Extra names put on and read from push broadcast intents; both sides must use the same
     * constant for a value to arrive.
     */
    public static final String BROADCAST_PARAM_PUSH_NOTIFICATION_ID = "BROADCAST_PARAM_PUSH_NOTIFICATION_ID";
    public static final String BROADCAST_PARAM_PUSH_NOTIFICATION_MESSAGE_EXTRA = "BROADCAST_PARAM_PUSH_NOTIFICATION_MESSAGE_EXTRA";
    public static final String BROADCAST_PARAM_PUSH_NOTIFICATION_TITLE_EXTRA = "BROADCAST_PARAM_PUSH_NOTIFICATION_TITLE_EXTRA";
    public static final String BROADCAST_PARAM_PUSH_NOTIFICATION_IMAGE_EXTRA = "BROADCAST_PARAM_PUSH_NOTIFICATION_IMAGE_EXTRA";
    public static final String BROADCAST_PARAM_PUSH_NOTIFICATION_UUID_EXTRA = "BROADCAST_PARAM_PUSH_NOTIFICATION_UUID_EXTRA";
    public static final String BROADCAST_PARAM_PUSH_NOTIFICATION_MEGLINK_EXTRA = "BROADCAST_PARAM_PUSH_NOTIFICATION_MEGLINK_EXTRA";
    public static final String BROADCAST_PARAM_PUSH_NOTIFICATION_EVENT_UUID_EXTRA = "BROADCAST_PARAM_PUSH_NOTIFICATION_EVENT_UUID_EXTRA";

    public static final String HIDDEN_PUSH_NOTIFICATION = "HIDDEN_PUSH_NOTIFICATION";

}
