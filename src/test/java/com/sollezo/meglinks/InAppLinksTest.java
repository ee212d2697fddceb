/*
 * Covers the app's in-app link forms for the sample event. open hands each link to
 * FragmentLauncher on the current screen and lets it settle, and the assertions then check the
 * screen that opened or the intent handed on. The two parsing tests check Meglink on look-alike
 * links: text containing 'note' or 'all' does not count unless it is its own trailing segment.
 */
package com.sollezo.meglinks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.webkit.WebView;

import com.sollezo.R;
import com.sollezo.fragments.NoteFragment;
import com.sollezo.host.AppHost;
import com.sollezo.main.FragmentLauncher;
import com.sollezo.utils.FragmentUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** In-app links of Fair Expo 2038: each form the app recognises opens its screen or hands on its intent. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class InAppLinksTest {

    /**
     * Set inside the one test that needs a running app; the parsing tests leave it null and never
     * use it.
     */
    private AppHost host;

    private void open(String link) throws InterruptedException {
        FragmentLauncher.handleMeglink(host.current(), new Meglink(link));
        host.run(1500);
    }

    @Test
    public void eachLinkFormOpensItsScreen() throws Exception {
        host = new AppHost();
        host.launchEvent("Fair Expo 2038");
        host.run(2000);

        open("meglink://session/fx-session-2");
        assertTrue(host.visibleTexts().contains("Acme Tools presents its new line of cordless tools."));
        // A link naming the event first still opens the collection screen within that event.
        open("meglink://events/fairexpo/booth/collection");
        assertEquals("Exhibitors", host.current().getTitle().toString());
        open("meglink://sessions");
        assertEquals("Sessions", host.current().getTitle().toString());
        open("meglink://session/fx-session-2/note");
        assertTrue(FragmentUtils.getLastFragmentFromStack(host.current()) instanceof NoteFragment);

        open("https://fairexpo.example/travel");
        assertEquals("https://fairexpo.example/travel", ((WebView) host.current().findViewById(R.id.webview)).getUrl());
        open("mailto:visitors@fairexpo.example");
        // The mail intent is read from the EXTRA_INTENT of the most recently handed-on intent, and
        // its recipient comes from the mailto address.
        Intent mail = host.handedOn.get(host.handedOn.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("visitors@fairexpo.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        open("tel:+49 30 5550100");
        // The spaces of the phone link are removed in the handed-on data.
        assertEquals("tel:+49305550100", host.handedOn.get(host.handedOn.size() - 1).getDataString());
    }

    @Test
    public void onlyANoteSegmentMarksALinkAsANote() {
        // The uuid 'fx-keynote' contains 'note' and a 'notebook' segment starts with it, yet
        // neither is a note. Only the trailing /note segment sets isNote, and it is not part of
        // the uuid.
        Meglink keynote = new Meglink("meglink://session/fx-keynote");
        assertFalse(keynote.isNote());
        assertEquals("fx-keynote", keynote.getUuid());
        Meglink notebook = new Meglink("meglink://sessions/notebook");
        assertFalse(notebook.isNote());
        assertEquals("meglink://sessions/notebook", notebook.getLink());
        Meglink note = new Meglink("meglink://session/fx-session-2/note");
        assertTrue(note.isNote());
        assertEquals("fx-session-2", note.getUuid());
        assertFalse(new Meglink("meglink://notes_only").isNote());
    }

    @Test
    public void onlyAnAllSegmentMarksALinkForAllItems() {
        // 'allround-tools' begins with 'all' but is not that segment. A trailing /all sets
        // allEnabled and is left out of getLink.
        Meglink allround = new Meglink("meglink://booth/allround-tools");
        assertFalse(allround.allEnabled);
        assertEquals("allround-tools", allround.getUuid());
        Meglink all = new Meglink("meglink://session/collection/all");
        assertTrue(all.allEnabled);
        assertEquals("meglink://session/collection", all.getLink());
    }
}
