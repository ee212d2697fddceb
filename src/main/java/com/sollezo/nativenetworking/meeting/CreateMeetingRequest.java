package com.sollezo.nativenetworking.meeting;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.nativenetworking.communication.NetworkingJsonRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * POST meetings {"invitee_uuid", "event_uuid"}: asks the server for a meeting with the attendee
 * in the next free common slot. Answer {"meeting": {...}}; 422 when no slot is free or a
 * request is already pending.
 */
public class CreateMeetingRequest extends NetworkingJsonRequest {

    private CreateMeetingRequest(Context context, JSONObject body, Response.Listener<JSONObject> listener,
                                 Response.ErrorListener errorListener) {
        super(context, Request.Method.POST, "meetings", body, 15000, listener, errorListener);
    }

    public static CreateMeetingRequest createRequest(Context context, String attendeeUuid, Response.Listener<JSONObject> listener,
                                                     Response.ErrorListener errorListener) {
        JSONObject body = new JSONObject();
        try {
            body.put("invitee_uuid", attendeeUuid);
            Event event = EventsManager.getInstance().getCurrentEvent();
            if (event != null) {
                body.put("event_uuid", event.getUuid());
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return new CreateMeetingRequest(context, body, listener, errorListener);
    }
}
