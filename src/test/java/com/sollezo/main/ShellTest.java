/*
 * Exercises the event shell after the first launch: the licence gate, shortcuts, the side menu's
 * settings, crash-restart links, the certificate-error dialog and the legal screen. Most tests
 * begin with openEvent, which gives consent and opens the sample event so that its licence is on
 * screen, and then accept or reject that licence. Between taps the tests use fixed run periods
 * rather than waiting for text. Only the last test starts from a link instead.
 */
package com.sollezo.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.SslErrorHandler;
import android.widget.ExpandableListView;
import android.webkit.WebView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.sollezo.R;
import com.sollezo.dialogs.MegDialogManager;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.host.AppHost;
import com.sollezo.settings.SettingsActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    /** First launch up to the event's licence: consent given, the sample event opened. */
    private static AppHost openEvent() throws Exception {
        AppHost host = new AppHost();
        host.launch(null);
        // The results of the taps in this helper are not asserted; each test's first assertion
        // shows whether the licence screen was reached.
        host.run(3000);
        host.tap("I agree");
        host.run(1500);
        host.tap("Fair Expo 2038");
        host.run(3000);
        return host;
    }

    @Test
    public void rejectedLicenceLeavesTheEventAndAnAcceptedOneIsNotAskedAgain() throws Exception {
        AppHost host = openEvent();
        assertTrue(host.tap("Reject"));
        host.run(2000);
        assertEquals(EventsListActivity.class, host.current().getClass());

        assertTrue(host.tap("Fair Expo 2038"));
        host.run(3000);
        assertTrue(host.tap("I accept"));
        host.run(1000);
        // Back from an accepted event returns to the list; reopening it must then skip the
        // licence, which the final assertFalse on 'I accept' checks.
        host.current().onBackPressed();
        host.run(2000);
        assertEquals(EventsListActivity.class, host.current().getClass());

        assertTrue(host.tap("Fair Expo 2038"));
        host.run(3000);
        assertEquals(MainActivity.class, host.current().getClass());
        assertFalse(host.visibleTexts().contains("I accept"));
    }

    @Test
    public void aShortcutOpensItsScreenAndShowsItsTitleAsSelected() throws Exception {
        AppHost host = openEvent();
        host.tap("I accept");
        host.run(1000);
        // The title is checked as absent first, so its presence afterwards comes from the shortcut
        // and not from the home screen.
        assertFalse(host.visibleTexts().contains("Exhibitors"));

        host.current().findViewById(R.id.shortcut0).performClick();
        host.run(2000);
        assertEquals("Exhibitors", host.current().getTitle().toString());
        assertTrue(host.visibleTexts().contains("Acme Tools"));
        assertTrue(host.visibleTexts().contains("Exhibitors"));
    }

    @Test
    public void settingsFromTheSideMenuTurnAnalyticsOffAndTheEventGetsItsReceiversBackOnce() throws Exception {
        AppHost host = openEvent();
        host.tap("I accept");
        host.run(1000);
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        // The receiver count once the event is running is the baseline. Leaving settings gives the
        // event its receivers back, and an equal count at the end shows they were registered once
        // and not added a second time.
        int registered = application.getRegisteredReceivers().size();
        // The user swipes the side menu open and scrolls to its end.
        ((DrawerLayout) host.current().findViewById(R.id.drawerLayout)).openDrawer(GravityCompat.START, false);
        ExpandableListView menu = host.current().findViewById(R.id.menu_list);
        // Selecting the last row scrolls the menu so that Settings, its final entry, has a view
        // that tap can find.
        menu.setSelection(menu.getCount() - 1);
        host.run(500);
        assertTrue(host.tap("Settings"));
        host.run(2000);
        assertEquals(SettingsActivity.class, host.current().getClass());
        assertTrue(EventsManager.getInstance().isAnalyticsEnabled());

        // The flag is read straight after the tap with no run in between, so turning the switch
        // off updates EventsManager's shared state at once.
        assertTrue(host.tap("Send anonymous usage statistics"));
        assertFalse(EventsManager.getInstance().isAnalyticsEnabled());

        host.current().onBackPressed();
        host.run(1000);
        assertEquals(MainActivity.class, host.current().getClass());
        assertEquals(registered, application.getRegisteredReceivers().size());
    }

    @Test
    public void theLinkAfterACrashOpensItsScreen() throws Exception {
        AppHost host = openEvent();
        host.tap("I accept");
        host.run(1000);

        // The intent a crash restart sends to EventsListActivity: the crashed action, the
        // restarted flag and a link to the exhibitors collection. It must end in MainActivity
        // showing an exhibitor.
        Intent restart = new Intent(RuntimeEnvironment.getApplication(), EventsListActivity.class)
                .setAction("APP_CRASHED_INTENT_ACTION")
                .putExtra("APP_CRASHED_RESTARTED_EXTRA", true)
                .putExtra("APP_CRASHED_MEGLINK_EXTRA", "meglink://events/fairexpo/booth/collection");
        host.start(restart);
        assertTrue(host.waitFor("Acme Tools", 30000));
        assertEquals(MainActivity.class, host.current().getClass());
    }

    @Test
    public void aCertificateErrorAsksAndContinuesOnlyWhenTheUserSaysSo() throws Exception {
        AppHost host = openEvent();
        host.tap("I accept");
        host.run(1000);
        // A one-element array lets the anonymous handler record the call, because locals captured
        // by it must be effectively final.
        boolean[] proceeded = {false};
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                proceeded[0] = true;
            }
        };
        new MegDialogManager(host.current()).showOnReceivedSslErrorDialog(new WebView(host.current()), handler);
        assertTrue(host.waitFor("Security warning", 30000));
        // The dialog alone decides on proceed: it must not have been called before Continue is
        // tapped.
        assertFalse(proceeded[0]);
        assertTrue(host.tap("Continue"));
        host.run(300);
        assertTrue(proceeded[0]);
    }

    @Test
    public void aLinkOpensTheLegalListWithItsTextsAndTheLicences() throws Exception {
        AppHost host = new AppHost();
        // Unlike the other tests, this one starts straight from a legal link and taps no consent
        // or licence, then expects the Legal screen after six seconds.
        host.launch("meglink://events/fairexpo/legal");
        host.run(6000);
        assertEquals("Legal", host.current().getTitle().toString());
        assertTrue(host.visibleTexts().containsAll(Arrays.asList("Data policy", "E-mail notice", "Terms of service")));

        assertTrue(host.tap("Licenses"));
        assertTrue(host.waitFor("https://github.com/google/volley", 30000));
    }
}
