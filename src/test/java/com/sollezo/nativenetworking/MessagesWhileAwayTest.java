package com.sollezo.nativenetworking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.sollezo.R;
import com.sollezo.xmpp.XmppServer;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.Test;

import java.util.concurrent.BlockingQueue;

/** Messages outside an open conversation, while the chat server is away and while the app is closed. */
public class MessagesWhileAwayTest extends NetworkingTest {

    @Test
    public void aSnackbarAnnouncesAMessageTheQueueWaitsForTheServerAndTheArchiveBringsWhatTheAppMissed() throws Exception {
        JsonObject dan = signUpElsewhere("dan@example.org", "Dan", "Berg");
        XMPPTCPConnection phone = chatClient(dan);
        openAttendeesSignedUp("eve@example.org");
        // back from the mail client, where she opened the verification link: the app resumes and joins the chat server
        host.home();
        host.front();
        host.run(2000);
        phone.sendStanza(chatMessage("Are you at the fair?", uuid(dan), "Dan Berg", loggedUuid(), "Eve Lee"));
        assertTrue(host.waitFor("New message from Dan Berg", 30000));
        assertTrue(inboxBadgeShown());
        openConversationWithDan();
        assertTrue(host.waitFor("Are you at the fair?", 30000));

        // The chat server goes away: the message waits, and goes once the app has connected again.
        int port = xmpp.port();
        xmpp.stop();
        host.run(1000);
        host.type("See you at ten.");
        host.current().findViewById(R.id.btnSendMessage).performClick();
        assertTrue(host.waitFor("No connection to the message server", 30000));
        xmpp = new XmppServer(port, "127.0.0.1", backend::isSession);
        BlockingQueue<Message> received = inbox(chatClient(dan));
        Message queued = next(received, 20000);
        assertEquals("See you at ten.", queued.getBody());

        // Eve writes from her laptop while the app is closed: the app finds it in the archive when it starts again.
        JsonObject eve = new JsonObject();
        eve.addProperty("uuid", loggedUuid());
        eve.addProperty("session_token", NetworkingManager.getInstance(host.current()).getSessionToken());
        chatClient(eve).sendStanza(chatMessage("Sent from my laptop", loggedUuid(), "Eve Lee", uuid(dan), "Dan Berg"));
        next(received, 5000);
        endProcess();
        host.launch(null);
        host.waitFor("Fair Expo 2038", 30000);
        pointAppAtChatServer();
        host.tap("Fair Expo 2038");
        host.run(3000);
        openConversationWithDan();
        assertTrue(host.waitFor("Sent from my laptop", 30000));
    }

    /** Whether the side menu's inbox entry shows its unread badge. */
    private boolean inboxBadgeShown() {
        ViewGroup menu = host.current().findViewById(R.id.menu_list);
        for (int i = 0; i < menu.getChildCount(); i++) {
            View row = menu.getChildAt(i);
            View title = row.findViewById(android.R.id.title);
            View badge = row.findViewById(R.id.menu_badge);
            if (title instanceof TextView && "Inbox".contentEquals(((TextView) title).getText()) && badge != null) {
                return badge.getVisibility() == View.VISIBLE;
            }
        }
        return false;
    }

    private void openConversationWithDan() throws Exception {
        openAttendees();
        host.tap("Dan Berg");
        host.run(1000);
        assertTrue(host.tap("Send message"));
        host.run(1000);
    }
}
