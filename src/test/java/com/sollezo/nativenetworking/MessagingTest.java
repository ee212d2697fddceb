/*
 * Has another attendee sign up with the server and sign in to the chat server from their own
 * phone. The app's attendee then sends them a message from their detail view. The test checks the
 * body that arrives, that the app's chat connection is secured, and that the phone's answer shows
 * in the open conversation.
 */
package com.sollezo.nativenetworking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.sollezo.R;
import com.sollezo.nativenetworking.messaging.NetworkingMessagingManager;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.Test;

import java.lang.reflect.Field;
import java.util.concurrent.BlockingQueue;

/** The conversation with another attendee over the chat server. */
public class MessagingTest extends NetworkingTest {

    @Test
    public void aMessageGoesToTheOtherAttendeeAndTheirAnswerShowsInTheConversation() throws Exception {
        JsonObject dan = signUpElsewhere("dan@example.org", "Dan", "Berg");
        XMPPTCPConnection phone = chatClient(dan);
        // The listener is added before the app sends, so that the message is queued and not
        // missed.
        BlockingQueue<Message> received = inbox(phone);
        openAttendeesSignedUp("eve@example.org");
        host.tap("Dan Berg");
        host.run(1000);
        assertTrue(host.tap("Send message"));
        host.run(1000);
        host.type("Hello Dan, shall we meet?");
        host.current().findViewById(R.id.btnSendMessage).performClick();
        // next keeps the app running while it polls, for up to 10 s.
        Message message = next(received, 10000);
        assertEquals("Hello Dan, shall we meet?", message.getBody());
        // The app's session (its token is the password) and its messages go over TLS.
        Field connection = NetworkingMessagingManager.class.getDeclaredField("connection");
        connection.setAccessible(true);
        assertTrue(((AbstractXMPPConnection) connection.get(NetworkingMessagingManager.getInstance(host.current()))).isSecureConnection());

        phone.sendStanza(chatMessage("Yes, at ten.", uuid(dan), "Dan Berg", loggedUuid(), "Eve Lee"));
        assertTrue(host.waitFor("Yes, at ten.", 30000));
    }
}
