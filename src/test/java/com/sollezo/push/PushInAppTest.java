/*
 * Delivers a push while an event screen is in front and expects the message in a snackbar. Tapping
 * the snackbar's Show action must open the message screen and leave the message stored as read.
 */
package com.sollezo.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.sollezo.host.AppHost;
import com.sollezo.nativenetworking.database.MessageQueries;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PushInAppTest {

    @Test
    public void aPushWhileAScreenIsVisibleShowsASnackbarThatOpensTheMessage() throws Exception {
        AppHost host = new AppHost();
        host.launchEvent("Fair Expo 2038");
        host.push(Map.of("uuid", "push-1", "title", "Fair Expo", "message", "Doors open at nine"));
        assertTrue(host.waitFor("Doors open at nine", 30000));

        assertTrue(host.tap("Show"));
        host.run(1500);
        assertEquals("Message", host.current().getTitle().toString());
        assertTrue(host.visibleTexts().contains("Fair Expo"));
        // The cursor is opened in try-with-resources so it closes even when an assertion fails. A
        // READ value of 1 means that opening the message marked it read.
        try (Cursor cursor = MessageQueries.getInstance(host.current()).getMessageCursor("push-1")) {
            assertTrue(cursor.moveToFirst());
            assertEquals(1, cursor.getInt(cursor.getColumnIndexOrThrow(MessageQueries.READ)));
        }
    }
}
