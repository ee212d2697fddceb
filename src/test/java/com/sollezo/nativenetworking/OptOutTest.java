package com.sollezo.nativenetworking;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CompoundButton;

import com.sollezo.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class OptOutTest extends AccountsTest {

    /** The own profile's switch opts out after the warning; the attendees list then asks to join again, which opts back in. */
    @Test
    public void optOutOnTheProfileAndBackInFromTheList() throws Exception {
        NetworkingManager networking = signUpAndOpenOwnProfile("gil@example.org");
        host.toggle("Visible to other attendees");
        host.run(300);
        host.tap("Yes");
        host.run(2000);
        assertTrue(networking.isLoggedAttendeeOptedOut());

        openFromMenu("Attendees");
        host.tap("Join networking again");
        host.run(2000);
        assertFalse(networking.isLoggedAttendeeOptedOut());
        assertTrue(host.visibleTexts().contains("Ann Lee"));
    }

    /** Back on the warning keeps the profile visible; once opted out, the attendees link (not only the menu's) asks to join again. */
    @Test
    public void backOnTheWarningKeepsTheProfileVisibleAndTheAttendeesLinkAsksToJoinAgain() throws Exception {
        NetworkingManager networking = signUpAndOpenOwnProfile("hal@example.org");
        host.toggle("Visible to other attendees");
        host.run(300);
        ShadowDialog.getLatestDialog().onBackPressed();
        host.run(300);
        assertTrue(((CompoundButton) host.shown(R.id.swtOptInOut)).isChecked());

        host.toggle("Visible to other attendees");
        host.run(300);
        host.tap("Yes");
        host.run(2000);
        assertTrue(networking.isLoggedAttendeeOptedOut());
        open("meglink://networking/attendees");
        assertTrue(host.visibleTexts().contains("Join networking again"));
        assertFalse(host.visibleTexts().contains("Ann Lee"));
    }
}
