package com.sollezo.scan;

import android.content.Context;

import com.sollezo.host.AppHost;
import com.sollezo.main.FragmentLauncher;
import com.sollezo.main.MainActivity;
import com.sollezo.meglinks.Meglink;
import com.sollezo.scan.database.Scan;
import com.sollezo.scan.database.ScansQueries;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Steps the scan tests share: a logged-in start of the sample event, its scans list and three kept scans. */
public class ScansTestSupport {

    /** The state a login leaves behind (logging in itself is another issue's job). */
    public static void storeLogin() {
        RuntimeEnvironment.getApplication().getSharedPreferences("appPreferences", Context.MODE_PRIVATE).edit()
                .putString("SHARED_PREFERENCE_KEY_SESSION_TOKEN", "token")
                .putBoolean("SHARED_PREFERENCE_SIGNUP_SUCCESSFUL", true)
                .putBoolean("SHARED_PREFERENCE_LOGIN_SUCCESSFUL", true)
                .putBoolean("SHARED_PREFERENCE_EMAIL_AUTHENTICATION_SUCCESSFUL", true)
                .putString("SHARED_PREF_LOGGED_ATTENDEE", "{\"uuid\":\"me\",\"full_name\":\"Mia Exhibitor\"}")
                .commit();
    }

    /** Starts the app logged in and opens the sample event, with no scans kept. */
    public static AppHost openEvent() throws Exception {
        storeLogin();
        AppHost host = new AppHost();
        host.launch(null);
        // The welcome question, the event and its licence, whichever of them shows.
        for (int i = 0; i < 60 && !(host.current() instanceof MainActivity && host.visibleTexts().contains("Highlights")); i++) {
            host.run(250);
            for (String text : new String[]{"I agree", "Fair Expo 2027", "I accept"}) {
                if (!(host.current() instanceof MainActivity) || !text.equals("Fair Expo 2027")) {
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
        host.run(1000);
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
