/*
 * Fetches the contact details of one scanned badge from the networking server and merges them into
 * that scan's row in the user database. newRequest chooses the ETag to send, and the constructor
 * builds the event-scoped path and the If-None-Match header. parseNetworkResponse runs on Volley's
 * network thread: it stores a non-empty answer through storeScan before the listener is called, so
 * the listener can read the row at once. An empty object is turned into an error with status 304,
 * and nothing is stored for it.
 */
package com.sollezo.scan.communication;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.nativenetworking.communication.NetworkingJsonRequest;
import com.sollezo.scan.database.Scan;
import com.sollezo.scan.database.ScansQueries;

import org.json.JSONObject;

/**
 * GET events/{event uuid}/scans/{scan uuid} with If-None-Match: the contact details of one
 * scanned badge, stored in the scan's row. An unchanged answer (304 or an empty object) is
 * delivered as an error with status 304, so the caller does not reload for nothing.
 */
public class ScanDetailsRequest extends NetworkingJsonRequest {

    public final Context context;
    public final String uuid;

    public ScanDetailsRequest(Context context, String uuid, String etag,
                              Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // getEventUuid is static, so it can be called inside the super() argument list, before
        // this object exists.
        super(context, Request.Method.GET, "events/" + getEventUuid() + "/scans/" + uuid, null, 10000, listener, errorListener);
        // storeScan reaches ScansQueries through this context when the answer arrives.
        this.context = context.getApplicationContext();
        this.uuid = uuid;
        // The server can answer "unchanged" when the stored details still carry this ETag.
        putHeader("If-None-Match", etag);
    }

    /**
     * The ETag stored with the scan is preferred to the given one, which the caller may have
     * read before the last answer was stored.
     */
    public static ScanDetailsRequest newRequest(Context context, String uuid, String etag,
                                                Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        Scan stored = ScansQueries.getInstance(context).getScanFromUuid(uuid);
        // Example: the stored row has ETag "b" and the caller passes "a", so "b" is sent; with no
        // row, or a row without an ETag, "a" is sent.
        String currentEtag = stored != null && stored.getEtag() != null ? stored.getEtag() : etag;

        return new ScanDetailsRequest(context, uuid, currentEtag, listener, errorListener);
    }

    public static String getEventUuid() {
        return EventsManager.getInstance().getCurrentEvent() != null
                ? EventsManager.getInstance().getCurrentEvent().getUuid() : "";
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        Response<JSONObject> parsed = super.parseNetworkResponse(response);
        // Failed parses go to the error listener unchanged.
        if (!parsed.isSuccess()) {
            return parsed;
        }

        // length() counts keys, so this matches only "{}". The response is rebuilt with status
        // 304, keeping its body and headers, and storeScan is skipped.
        if (parsed.result.length() == 0) {
            return Response.error(new VolleyError(new NetworkResponse(304, response.data, true,
                    response.networkTimeMs, response.allHeaders)));
        }

        // Storing happens here, on the network thread, before the parsed object reaches the
        // listener.
        storeScan(parsed.result);
        return parsed;
    }

    /**
     * Writes the server's fields into the scan; its category, sync times and deletion stay.
     */
    public final void storeScan(JSONObject json) {
        Scan scan = ScansQueries.getInstance(context).getScanFromUuid(uuid);
        // A scan unknown here gets the current time as its scan time, which a "scan_timestamp" in
        // the answer replaces below.
        if (scan == null) {
            scan = new Scan();
            scan.setUuid(uuid);
            scan.setScanTimestamp(System.currentTimeMillis());
        }

        // Each field takes the server value when present and not null, else keeps the stored one.
        // Example: an answer without "fax" leaves the stored fax as it was.
        scan.setScanID(optString(json, "scan_id", scan.getScanID()));
        scan.setFirstName(optString(json, "first_name", scan.getFirstName()));
        scan.setLastName(optString(json, "last_name", scan.getLastName()));
        scan.setFullName(optString(json, "full_name", scan.getFullName()));
        scan.setAcademicDegree(optString(json, "academic_degree", scan.getAcademicDegree()));
        scan.setCompany1(optString(json, "company_1", scan.getCompany1()));
        scan.setCompany2(optString(json, "company_2", scan.getCompany2()));
        scan.setCompany3(optString(json, "company_3", scan.getCompany3()));
        scan.setEmail(optString(json, "email", scan.getEmail()));
        scan.setWebSite(optString(json, "website", scan.getWebSite()));
        scan.setPhone(optString(json, "phone", scan.getPhone()));
        scan.setFax(optString(json, "fax", scan.getFax()));
        scan.setStreet(optString(json, "street", scan.getStreet()));
        scan.setZip(optString(json, "zip", scan.getZip()));
        scan.setCity(optString(json, "city", scan.getCity()));
        scan.setCountry(optString(json, "country", scan.getCountry()));
        if (json.has("scan_timestamp")) {
            // The server sends seconds and the row holds milliseconds. A value that is not a
            // number gives 0.
            scan.setScanTimestamp(json.optLong("scan_timestamp") * 1000);
        }
        // The first letter follows the (new) last name.
        scan.setFirstLetter(null);
        // Saved so that the next newRequest for this uuid sends it.
        scan.setEtag(optString(json, "etag", scan.getEtag()));

        // This matches the row by current event and uuid, so the scan's category, sync times and
        // deleted flag are written back as they were read.
        ScansQueries.getInstance(context).insertOrUpdateScan(scan);
    }

    public static String optString(JSONObject json, String key, String fallback) {
        // A JSON null gives the fallback; optString alone would return the text "null" for it.
        return json.has(key) && !json.isNull(key) ? json.optString(key) : fallback;
    }
}
