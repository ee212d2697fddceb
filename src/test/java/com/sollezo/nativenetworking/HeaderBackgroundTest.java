/*
 * Signs up, opens the header background chooser from the profile form, touches the third of its
 * five rows and saves. The toast and the backend's recorded requests show that the choice reached
 * the server.
 */
package com.sollezo.nativenetworking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.sollezo.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class HeaderBackgroundTest extends AccountsTest {

    /** From the profile form: the header background tapped in the list of five is saved on the server. */
    @Test
    public void theTappedBackgroundIsSavedOnTheServer() throws Exception {
        openFromMenu("Attendees");
        signUp("lea@example.org");
        host.waitFor("Edit profile", 30000);
        host.tap("Choose header background");
        // the screen loads the profile first
        host.run(2000);
        RecyclerView list = host.current().findViewById(R.id.profile_header_recycler_view);
        assertEquals(5, list.getAdapter().getItemCount());
        // The third row's choice is expected in the request as profile_header_background_3.
        View third = list.getChildAt(2);
        // Touches the row's centre in the list's coordinates, as a finger does, rather than
        // calling a click.
        host.touch(list, third.getX() + third.getWidth() / 2f, third.getY() + third.getHeight() / 2f);
        host.tap("Save");
        host.run(2000);
        assertEquals("Your profile has been updated.", ShadowToast.getTextOfLatestToast());
        assertTrue(backend.requests.stream().anyMatch(r -> r.contains("/networking/attendees/")
                && r.contains("\"header_background\":\"profile_header_background_3\"")));
    }
}
