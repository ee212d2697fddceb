package com.sollezo.favorites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.sollezo.R;
import com.sollezo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.sollezo.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

/** Favourites and notes from the app's start: mark, note, overview, kind list, export, restart, unmark, list modes, delete. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class FavoritesAndNotesTest {

    private static final String OVERVIEW = "meglink://events/fairexpo/favorites_and_notes";

    @Test
    public void markWriteListExportAndUnmarkAcrossARestart() throws Exception {
        AppHost host = new AppHost();
        host.launch(null);
        host.run(3000);
        host.tap("I agree");
        host.run(1500);
        host.tap("Fair Expo 2038");
        host.run(3000);
        host.tap("I accept");
        host.run(1000);
        openAcmeTools(host);

        // Mark in the detail view, write a note and edit it, each save confirmed.
        assertTrue(host.tap("Add to my plan"));
        assertTrue(host.waitFor("Remove from my plan", 30000));
        host.launch("meglink://events/fairexpo/booth/collection");
        assertTrue(host.waitFor("Acme Tools", 30000));
        assertTrue(starShown(host, "Acme Tools"));
        assertFalse(starShown(host, "Brightline Lighting"));
        assertTrue(host.tap("Acme Tools"));
        assertTrue(host.waitFor("Add note", 30000));
        assertTrue(host.tap("Add note"));
        saveNote(host, "Ask about the drill");
        assertTrue(host.tap("Ask about the drill"));
        host.run(1000);
        host.current().findViewById(R.id.edit).performClick();
        saveNote(host, "Ask about the cordless drill");

        // The overview counts the exhibitor; its mail holds the item with its note.
        host.launch(OVERVIEW);
        assertTrue(host.waitFor("Exhibitors", 30000));
        assertTrue(host.visibleTexts().contains("1"));
        host.current().findViewById(R.id.floating_action_button).performClick();
        host.run(2000);
        assertEquals(1, host.handedOn.size());
        Intent mail = host.handedOn.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/html", mail.getType());
        String html = mail.getStringExtra(Intent.EXTRA_HTML_TEXT);
        assertTrue(html.contains("1. Acme Tools") && html.contains("Ask about the cordless drill"));

        // Pulling to sync while logged out reminds the user to log in.
        assertTrue(host.pullToRefresh());
        assertTrue(host.waitFor("Log in to sync your favorites and notes across devices.", 30000));
        assertTrue(host.tap("Cancel"));

        // A restart: the activities finish, the process's memory goes, the stored data stays.
        host.current().finish();
        host.run(300);
        FavoritesManager.instance = null;
        NotesManager.instance = null;
        host.launch(OVERVIEW);
        assertTrue(host.waitFor("Exhibitors", 30000));
        assertTrue(host.tap("Exhibitors"));
        assertTrue(host.waitFor("Acme Tools", 30000));
        assertTrue(host.visibleTexts().contains("Alphabetically"));
        assertFalse(host.visibleTexts().contains("Brightline Lighting"));
        // The kind's own export mails its items.
        host.current().findViewById(R.id.floating_action_button).performClick();
        host.run(2000);
        assertEquals(2, host.handedOn.size());
        Intent kindMail = host.handedOn.get(1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(kindMail.getStringExtra(Intent.EXTRA_HTML_TEXT).contains("1. Acme Tools"));

        // Unmark: the note stays, so the exhibitor is listed under notes only, no more under favourites only.
        assertTrue(host.tap("Acme Tools"));
        assertTrue(host.waitFor("Remove from my plan", 30000));
        assertTrue(host.tap("Remove from my plan"));
        assertTrue(host.waitFor("Add to my plan", 30000));
        host.launch("meglink://events/fairexpo/favorites_only");
        assertTrue(host.waitFor("Favorites", 30000));
        host.run(1000);
        assertFalse(host.visibleTexts().contains("Exhibitors"));
        host.launch("meglink://events/fairexpo/notes_only");
        assertTrue(host.waitFor("Exhibitors", 30000));
        assertTrue(host.tap("Exhibitors"));
        assertTrue(host.waitFor("Acme Tools", 30000));
        assertTrue(host.tap("Acme Tools"));

        // Delete the note after confirming.
        assertTrue(host.waitFor("Ask about the cordless drill", 30000));
        assertTrue(host.tap("Ask about the cordless drill"));
        host.run(1000);
        host.current().findViewById(R.id.delete).performClick();
        assertTrue(host.waitFor("Delete this note?", 30000));
        assertTrue(host.tap("Yes"));
        host.run(1000);
        assertFalse(FavoritesManager.getInstance(host.current()).isFavorited("fx-booth-1"));
        assertFalse(NotesManager.getInstance(host.current()).hasNote("fx-booth-1"));

        // A favourite whose item the content no longer has: no mail.
        FavoritesManager.getInstance(host.current()).setFavorite(DatabaseEntityAliases.PRODUCT, "gone", true, 1L, true);
        new ExportFavoritesTask(host.current(), DatabaseEntityAliases.PRODUCT).execute();
        host.run(2000);
        assertEquals(2, host.handedOn.size());
    }

    /** Whether the list row that shows the title shows the favourite star. */
    private static boolean starShown(AppHost host, String title) {
        ListView list = host.current().findViewById(android.R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            ArrayList<View> found = new ArrayList<>();
            row.findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                return row.findViewById(R.id.favorite_star).isShown();
            }
        }
        throw new AssertionError(title + " not listed");
    }

    private static void openAcmeTools(AppHost host) throws Exception {
        host.launch("meglink://events/fairexpo/booth/collection");
        assertTrue(host.waitFor("Acme Tools", 30000));
        assertTrue(host.tap("Acme Tools"));
        assertTrue(host.waitFor("My note", 30000));
    }

    private static void saveNote(AppHost host, String text) throws Exception {
        host.run(1000);
        ((EditText) host.current().findViewById(R.id.edt_note_body)).setText(text);
        host.current().findViewById(R.id.save).performClick();
        assertTrue(host.waitFor("Save your note before leaving?", 30000));
        assertTrue(host.tap("Save"));
        // The editor closes onto the detail view, which shows the note in its note row.
        assertTrue(host.waitFor("My note", 30000));
        assertTrue(host.visibleTexts().contains(text));
    }
}
