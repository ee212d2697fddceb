package com.sollezo.nativenetworking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.sollezo.R;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.junit.Test;
import org.jxmpp.jid.impl.JidCreate;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The conversation with another attendee over the chat server. */
public class MessagingTest extends NetworkingTest {

    @Test
    public void aMessageGoesToTheOtherAttendeeAndTheirAnswerShowsInTheConversation() throws Exception {
        JsonObject dan = signUpElsewhere("dan@example.org", "Dan", "Berg");
        XMPPTCPConnection phone = chatClient(dan);
        BlockingQueue<Message> received = new LinkedBlockingQueue<>();
        phone.addAsyncStanzaListener(stanza -> received.add((Message) stanza), stanza -> stanza instanceof Message);
        openAttendeesSignedUp("eve@example.org");
        host.tap("Dan Berg");
        host.run(1000);
        assertTrue(host.tap("Send message"));
        host.run(1000);
        host.type("Hello Dan, shall we meet?");
        host.current().findViewById(R.id.btnSendMessage).performClick();
        Message message = null;
        for (int i = 0; i < 100 && message == null; i++) {
            host.run(100);
            message = received.poll();
        }
        assertEquals("Hello Dan, shall we meet?", message.getBody());

        Message answer = new Message(message.getFrom(), Message.Type.chat);
        answer.setBody("Yes, at ten.");
        answer.addExtension(StandardExtensionElement.builder("message_info", "http://meg-xmpp-extensions")
                .addElement("date_sent", Long.toString(System.currentTimeMillis() / 1000)).build());
        answer.addExtension(attendee("sender_attendee", uuid(dan), "Dan Berg"));
        answer.addExtension(attendee("recipient_attendee", NetworkingManager.getInstance(host.current()).getLoggedAttendee().getUuid(), "Eve Lee"));
        phone.sendStanza(answer);
        assertTrue(host.waitFor("Yes, at ten.", 5000));
    }

    private static StandardExtensionElement attendee(String element, String uuid, String fullName) {
        return StandardExtensionElement.builder(element, "http://meg-xmpp-extensions").addElement("uuid", uuid)
                .addElement("full_name", fullName).build();
    }

    /** The other attendee's phone signs in to the chat server. */
    private XMPPTCPConnection chatClient(JsonObject attendee) throws Exception {
        XMPPTCPConnection connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setUsernameAndPassword(attendee.get("uuid").getAsString(), attendee.get("session_token").getAsString())
                .setXmppDomain("127.0.0.1").setHostAddressByNameOrIp("127.0.0.1").setPort(xmpp.port())
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).build());
        connection.connect().login();
        return connection;
    }
}
