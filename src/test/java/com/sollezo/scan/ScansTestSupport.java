package com.sollezo.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sollezo.R;
import com.sollezo.backend.Backend;
import com.sollezo.host.AppHost;
import com.sollezo.main.FragmentLauncher;
import com.sollezo.main.MainActivity;
import com.sollezo.meglinks.Meglink;
import com.sollezo.scan.database.Scan;
import com.sollezo.scan.database.ScansQueries;
import com.sollezo.scanner.ScannerActivity;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.ApiClientProvider;

/** Steps the scan tests share: a logged-in start of the sample event, its scans list and three kept scans. */
public class ScansTestSupport {

    /** The state a login leaves behind; logging in itself has its own tests. */
    public static void storeLogin() {
        storeLogin("token", "{\"uuid\":\"me\",\"full_name\":\"Mia Exhibitor\"}");
    }

    private static void storeLogin(String token, String attendee) {
        RuntimeEnvironment.getApplication().getSharedPreferences("appPreferences", Context.MODE_PRIVATE).edit()
                .putString("SHARED_PREFERENCE_KEY_SESSION_TOKEN", token)
                .putBoolean("SHARED_PREFERENCE_SIGNUP_SUCCESSFUL", true)
                .putBoolean("SHARED_PREFERENCE_LOGIN_SUCCESSFUL", true)
                .putBoolean("SHARED_PREFERENCE_EMAIL_AUTHENTICATION_SUCCESSFUL", true)
                .putString("SHARED_PREF_LOGGED_ATTENDEE", attendee)
                .commit();
    }

    /** Points the app at the stand-in backend and stores the login of a new account there; returns its session token. */
    public static String storeLogin(Backend backend, String email) throws Exception {
        ApiClientProvider.setNetworkingBaseUrl(backend.url("networking/"));
        ApiClientProvider.setContentBaseUrl(backend.url("content/"));
        String token = signUp(backend, email, "Mia", "Exhibitor");
        storeLogin(token, http("GET", backend.url("networking/me"), token, null));
        return token;
    }

    /** A new account at the stand-in backend, its mailed link opened; returns its session token. */
    public static String signUp(Backend backend, String email, String first, String last) throws Exception {
        String account = new JSONObject().put("email", email).put("password", "secret1").put("first_name", first)
                .put("last_name", last).toString();
        String token = new JSONObject(http("POST", backend.url("networking/auth/email/signup"), null, account)).getString("session_token");
        com.sollezo.nativenetworking.AccountsTest.openMailedLink(email);
        return token;
    }

    /** A request to the stand-in backend as another device of the attendee makes it; returns the answer's body. */
    public static String http(String method, String url, String token, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        if (token != null) {
            connection.setRequestProperty("X-Session-Token", token);
        }
        if (body != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Starts the app logged in and opens the sample event, with no scans kept. */
    public static AppHost openEvent() throws Exception {
        storeLogin();
        return openEventAsStored();
    }

    /** Starts the app with the stored login and opens the sample event, with no scans kept. */
    public static AppHost openEventAsStored() throws Exception {
        AppHost host = new AppHost();
        host.launch(null);
        // The welcome question, the event and its licence, whichever of them shows.
        for (int i = 0; i < 60 && !(host.current() instanceof MainActivity && host.visibleTexts().contains("Highlights")); i++) {
            host.run(250);
            for (String text : new String[]{"I agree", "Fair Expo 2038", "I accept"}) {
                if (!(host.current() instanceof MainActivity) || !text.equals("Fair Expo 2038")) {
                    host.tap(text);
                }
            }
        }
        host.run(500);
        // No scans yet (the user database outlives a test in this host).
        ScansQueries.getInstance(host.current()).getDatabase().delete(ScansQueries.TABLE, null, null);
        return host;
    }

    /** Opens the scans list as the side menu's "Scans" entry does. */
    public static void openScans(AppHost host) throws Exception {
        FragmentLauncher.handleMeglink(host.current(), new Meglink("meglink://networking/scans/collection"));
        for (int i = 0; i < 40 && host.current().findViewById(R.id.scan_sort_spinner) == null; i++) {
            host.run(250);
        }
        host.run(500);
    }

    /** Scans the badge with the scan button: the camera permission (the app's notice, then Android's request), the scanner. */
    public static void scanBadge(AppHost host, String code) throws Exception {
        assertTrue(host.current().getWindow().getDecorView().findViewWithTag("scan").performClick());
        host.run(300);
        assertTrue(host.tap("OK"));
        host.run(300);
        host.allowRequestedPermissions();
        host.run(1000);
        assertEquals(ScannerActivity.class, host.current().getClass());
        assertTrue(host.type(code));
        assertTrue(host.tap("OK"));
        host.run(3000);
    }

    public static Scan scan(String uuid, String first, String last, long scannedAt, String category) {
        Scan scan = new Scan();
        scan.setUuid(uuid);
        scan.setFirstName(first);
        scan.setLastName(last);
        scan.setCompany1(last + " Ltd");
        scan.setScanTimestamp(scannedAt);
        scan.setCategory(category);
        return scan;
    }

    /** Three scans kept from earlier: Baker (oldest), Adams, Cole (newest, a client). */
    public static void storeScans(Context context) {
        ScansQueries queries = ScansQueries.getInstance(context);
        queries.insertOrUpdateScan(scan("b", "Bea", "Baker", 1_000_000L, null));
        queries.insertOrUpdateScan(scan("a", "Al", "Adams", 2_000_000L, "follow_up"));
        queries.insertOrUpdateScan(scan("c", "Cy", "Cole", 3_000_000L, "client"));
    }

    public static List<String> names(AppHost host) {
        List<String> names = new ArrayList<>();
        for (String text : host.visibleTexts()) {
            if (Arrays.asList("Bea Baker", "Al Adams", "Cy Cole").contains(text)) {
                names.add(text);
            }
        }
        return names;
    }
}
