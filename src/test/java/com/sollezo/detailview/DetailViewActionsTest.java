package com.sollezo.detailview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.webkit.WebView;

import com.sollezo.R;

import com.sollezo.favorites.FavoritesManager;
import com.sollezo.host.AppHost;
import com.sollezo.main.FragmentLauncher;
import com.sollezo.map.MapParentViewFragment;
import com.sollezo.meglinks.Meglink;
import com.sollezo.utils.FragmentUtils;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Detail views of Fair Expo 2038: sections in order, row taps and action buttons; add to contacts asks first. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class DetailViewActionsTest {

    private AppHost host;

    private List<String> open(String link) throws InterruptedException {
        FragmentLauncher.handleMeglink(host.current(), new Meglink(link));
        host.run(1500);
        return host.visibleTexts();
    }

    private Intent tapForIntent(String text) throws InterruptedException {
        int before = host.handedOn.size();
        assertTrue(text, host.tap(text));
        host.run(1000);
        assertEquals(text, before + 1, host.handedOn.size());
        Intent intent = host.handedOn.get(before);
        return Intent.ACTION_CHOOSER.equals(intent.getAction()) ? intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
    }

    private static void assertInOrder(List<String> texts, String... expected) {
        int last = -1;
        for (String text : expected) {
            int index = texts.subList(last + 1, texts.size()).indexOf(text);
            assertTrue(text + " in order in " + texts, index != -1);
            last += index + 1;
        }
    }

    @Test
    public void sectionsRowsAndActionsActOnTheShownItem() throws Exception {
        host = new AppHost();
        // The user has allowed the app to add contacts and calendar entries before.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_CONTACTS, Manifest.permission.WRITE_CALENDAR);
        host.launchEvent("Fair Expo 2038");
        host.run(2000);

        // An exhibitor: header, actions, description, address, contact, social networks, contact person, sessions.
        assertInOrder(open("meglink://booth/fx-booth-1"), "Acme Tools", "Add to my plan", "Location", "Description",
                "Acme Tools makes hand and power tools for workshops of every size.", "Address", "Contact",
                "info@acme-tools.example", "+49 30 1234567", "Social networks", "Contact person", "Anna Berg", "Sessions", "New Cordless Tools");
        Intent mail = tapForIntent("info@acme-tools.example");
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("info@acme-tools.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("tel:+49301234567", tapForIntent("+49 30 1234567").getDataString());
        // A related row opens its own detail.
        assertTrue(host.tap("Anna Berg"));
        host.run(1500);
        assertInOrder(host.visibleTexts(), "Anna Berg", "Add to contacts", "Description", "Anna has worked in the tool trade for fifteen years.");
        Intent contact = tapForIntent("Add to contacts");
        assertEquals(ContactsContract.Intents.Insert.ACTION, contact.getAction());
        assertEquals("Anna Berg", contact.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("Acme Tools", contact.getStringExtra(ContactsContract.Intents.Insert.COMPANY));

        // A product: locating it shows its booth on the map; favourite and share still act on the product.
        assertInOrder(open("meglink://product/fx-product-1"), "Cordless Drill CD-18", "Add to my plan", "Location", "Description",
                "Companies", "Acme Tools", "Documents", "Acme Tools Catalogue", "Share");
        assertTrue(host.tap("Location"));
        host.run(1000);
        // The booth has two locations: the user backs out of the choice and marks the product instead.
        assertTrue(host.visibleTexts().containsAll(List.of("Hall 1 / A12", "Hall 2 / B04")));
        ShadowDialog.getLatestDialog().cancel();
        host.run(500);
        assertTrue(host.tap("Add to my plan"));
        host.run(1000);
        FavoritesManager favorites = FavoritesManager.getInstance(host.current());
        assertTrue(favorites.isFavorited("fx-product-1"));
        assertFalse(favorites.isFavorited("fx-booth-1"));
        Intent share = tapForIntent("Share");
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).contains("Cordless Drill CD-18"));
        assertTrue(host.tap("Location"));
        host.run(1000);
        assertTrue(host.tap("Hall 2 / B04"));
        host.run(1500);
        assertTrue(FragmentUtils.getLastFragmentFromStack(host.current()) instanceof MapParentViewFragment);

        // A session: people by role, documents; add to calendar and the question link.
        assertInOrder(open("meglink://session/fx-session-1"), "Opening Keynote: The Future of Supply", "Forum Stage", "Add to calendar",
                "Ask a question", "Description", "People", "Speakers", "Dana Novak", "Moderators", "Erik Lund", "Documents", "Keynote Slides");
        Intent calendar = tapForIntent("Add to calendar");
        assertEquals(CalendarContract.Events.CONTENT_URI, calendar.getData());
        assertEquals("Opening Keynote: The Future of Supply", calendar.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals(2151828000000L, calendar.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertTrue(host.tap("Ask a question"));
        host.run(1500);
        // The question button opens its link in the app's web view.
        assertEquals("https://qa.example/fx-keynote", ((WebView) host.current().findViewById(R.id.webview)).getUrl());
    }

    @Test
    public void addToContactsAsksForThePermissionFirst() throws Exception {
        host = new AppHost();
        host.launchEvent("Fair Expo 2038");
        host.run(2000);
        open("meglink://person/fx-person-1");
        // Not yet allowed, and Android gives no rationale: the app's notice with its settings button, no contact yet.
        assertTrue(host.tap("Add to contacts"));
        assertTrue(host.waitFor("Open Settings", 30000));
        assertTrue(host.visibleTexts().contains("This app needs access to your contacts to save contact details."));
        assertTrue(host.handedOn.isEmpty());
        // Its OK asks Android for the permission (Android's request screen, no contact yet); allowing it hands the contact on.
        assertTrue(host.tap("OK"));
        host.run(500);
        assertEquals(Manifest.permission.WRITE_CONTACTS, shadowOf(host.current()).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, host.handedOn.get(0).getAction());
        host.allowRequestedPermissions();
        host.run(1000);
        assertEquals(2, host.handedOn.size());
        Intent contact = host.handedOn.get(1);
        assertEquals("Anna Berg", contact.getStringExtra(ContactsContract.Intents.Insert.NAME));
        // With what the page's contact section shows.
        assertEquals("anna.berg@acme-tools.example", contact.getStringExtra(ContactsContract.Intents.Insert.EMAIL));
        assertEquals("+49 30 1234570", contact.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        // Refused for good (taken back in the settings; Android gives no rationale then): the notice again, no contact.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_CONTACTS);
        assertTrue(host.tap("Add to contacts"));
        assertTrue(host.waitFor("Open Settings", 30000));
        assertEquals(2, host.handedOn.size());
    }
}
