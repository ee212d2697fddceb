/*
 * Opens the Fair Expo 2038 event, then the more tab's list through its app link. It checks that
 * one entry shows a local HTML page in the web view and another loads an external URL. It also
 * checks that the imprint shows its publisher and hands on a mail to them.
 */
package com.sollezo.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.sollezo.R;
import com.sollezo.host.AppHost;
import com.sollezo.main.FragmentLauncher;
import com.sollezo.meglinks.Meglink;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The more tab's entries (a page's HTML text, a link in a web view) and the imprint of Fair Expo 2038. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class MoreTabAndImprintTest {

    @Test
    public void moreTabEntriesShowTheirPageAndTheImprintItsPublisher() throws Exception {
        AppHost host = new AppHost();
        host.launchEvent("Fair Expo 2038");
        host.run(2000);

        FragmentLauncher.handleMeglink(host.current(), new Meglink("meglink://more_tab/collection"));
        host.run(1500);
        assertTrue(host.visibleTexts().containsAll(Arrays.asList("About the Fair", "Getting There", "Visitor Hotline")));
        assertTrue(host.tap("About the Fair"));
        host.run(1500);
        assertEquals("About the Fair", host.current().getTitle().toString());
        // The web view's URL points at a local file, so the page's text is checked by reading that
        // file rather than through the web view.
        String page = ((WebView) host.current().findViewById(R.id.more_tab_webview)).getUrl();
        assertTrue(new String(Files.readAllBytes(new File(Uri.parse(page).getPath()).toPath())).contains("Fair Expo brings together suppliers"));

        // The list is opened again before the next entry, since the last tap left the About the
        // Fair page on screen.
        FragmentLauncher.handleMeglink(host.current(), new Meglink("meglink://more_tab/collection"));
        host.run(1500);
        assertTrue(host.tap("Getting There"));
        host.run(1500);
        // This entry loads its web link itself instead of a local page.
        assertEquals("https://fairexpo.example/travel", ((WebView) host.current().findViewById(R.id.more_tab_webview)).getUrl());

        // The side menu's imprint entry.
        FragmentLauncher.handleMeglink(host.current(), new Meglink("meglink://general/about_this_app"));
        host.run(1500);
        assertEquals("About this app", host.current().getTitle().toString());
        // The shown texts are the failure message, so a failing run shows what the imprint
        // displayed instead.
        assertTrue(host.visibleTexts().toString(), host.visibleTexts().containsAll(Arrays.asList("Jane Doe", "eventapp@publisher.example")));
        assertTrue(host.current().findViewById(R.id.btnEmail).performClick());
        host.run(500);
        // The e-mail button's intent names no component of the app, so AppHost records it in
        // handedOn. Its last entry wraps the mail intent with the address in EXTRA_INTENT.
        Intent mail = host.handedOn.get(host.handedOn.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("eventapp@publisher.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }
}
