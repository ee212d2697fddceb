package com.sollezo.nativenetworking.availability;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A meeting slot of the current event (milliseconds) and whether the logged attendee is
 * available in it.
 */
public class AvailableTime {

    private final long startTime;
    private final long endTime;
    private boolean available;

    public AvailableTime(long startTime, long endTime, boolean available) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.available = available;
    }

    /**
     * From {"start_time", "end_time"} (epoch seconds) and an optional "available".
     */
    public static AvailableTime fromJson(JSONObject json) {
        return new AvailableTime(json.optLong("start_time") * 1000, json.optLong("end_time") * 1000,
                json.optBoolean("available", false));
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("start_time", startTime / 1000);
        json.put("end_time", endTime / 1000);
        return json;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }
}
