package com.sollezo.meglinks;

import org.json.JSONObject;

/**
 * Marks a menu entry or shortcut the user may not open: the message shown to a user who is not
 * logged in, and the meglink (location) opened instead for a logged-in user.
 */
public class RestrictedItem {

    private final String message;
    private final String location;

    public RestrictedItem(String message, String location) {
        this.message = message;
        this.location = location;
    }

    /**
     * From a configuration object {"message": ..., "location": ...}.
     */
    public RestrictedItem(JSONObject json) {
        this(json.optString("message", null), json.optString("location", null));
    }

    public String getMessage() {
        return message;
    }

    public String getLocation() {
        return location;
    }
}
