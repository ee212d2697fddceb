package unnamed;

import android.os.Bundle;

import com.sollezo.push.amazon.AWSConfiguration;

/**
 * Reads the fields of a push message from the extras of the intent that delivers it. The data
 * payload keys are "uuid", "title", "message", "uri", "type", "event_uuid" and "silent"; the
 * app's own BROADCAST_PARAM_PUSH_NOTIFICATION_*_EXTRA keys are read when a payload key is missing.
 */
public class PushPayload {

    /**
     * "1" or "true" for a silent push that only asks for a data refresh; never null.
     */
    public static String getSilentUpdateFlag(Bundle extras) {
        String flag = extras.getString("silent");
        return flag != null ? flag.trim().toLowerCase() : "";
    }

    public static String getUuid(Bundle extras) {
        return get(extras, "uuid", AWSConfiguration.BROADCAST_PARAM_PUSH_NOTIFICATION_UUID_EXTRA);
    }

    public static String getTitle(Bundle extras) {
        return get(extras, "title", AWSConfiguration.BROADCAST_PARAM_PUSH_NOTIFICATION_TITLE_EXTRA);
    }

    public static String getContent(Bundle extras) {
        return get(extras, "message", AWSConfiguration.BROADCAST_PARAM_PUSH_NOTIFICATION_MESSAGE_EXTRA);
    }

    /**
     * The link the message opens (a meglink or a web address).
     */
    public static String getUri(Bundle extras) {
        return get(extras, "uri", AWSConfiguration.BROADCAST_PARAM_PUSH_NOTIFICATION_MEGLINK_EXTRA);
    }

    /**
     * The kind of push, for example "xmpp_notification" for a networking message.
     */
    public static String getType(Bundle extras) {
        return extras.getString("type");
    }

    public static String getEventUuid(Bundle extras) {
        return get(extras, "event_uuid", AWSConfiguration.BROADCAST_PARAM_PUSH_NOTIFICATION_EVENT_UUID_EXTRA);
    }

    private static String get(Bundle extras, String payloadKey, String extraKey) {
        String value = extras.getString(payloadKey);
        return value != null ? value : extras.getString(extraKey);
    }
}
