package com.sollezo.nativenetworking;

import static org.junit.Assert.assertTrue;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sollezo.R;
import com.sollezo.eventsmanager.AppConfigurationProvider;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.nativenetworking.messaging.NetworkingMessagingManager;
import com.sollezo.xmpp.XmppServer;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.After;
import org.junit.Before;
import org.jxmpp.jid.impl.JidCreate;
import org.json.JSONObject;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Networking between attendees: the app's attendee against other attendees, who use the stand-in backend
 * and the stand-in chat server (stubs/com/sollezo/xmpp, on a free port, set as the app's XMPP port) from their own phones.
 */
@Config(instrumentedPackages = {"com.sollezo.backend", "com.sollezo.xmpp"})
public abstract class NetworkingTest extends AccountsTest {

    protected XmppServer xmpp;

    @Before
    public void startChatServer() throws Exception {
        xmpp = new XmppServer(0, "127.0.0.1", backend::isSession);
        backend.setMessaging(xmpp);
    }

    /**
     * Sets the chat server's port in the app's installed configuration (read again after the start's updates) and in
     * the loaded one; the messaging manager takes it when it is made.
     */
    protected void pointAppAtChatServer() throws Exception {
        File installed = new File(EventsManager.getInstance().getAppPackageDirectory(), "config.json");
        JSONObject config = new JSONObject(Files.readString(installed.toPath()));
        config.getJSONObject("config").getJSONObject("networking").put("xmpp_port", xmpp.port());
        Files.writeString(installed.toPath(), config.toString());
        AppConfigurationProvider.getNetworkingValues().put("xmpp_port", xmpp.port());
        Field instance = NetworkingMessagingManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void stopChatServer() throws Exception {
        xmpp.stop();
    }

    /** Signs up in the app, then opens the attendees from the side menu. */
    protected void openAttendeesSignedUp(String email) throws Exception {
        open("meglink://networking/attendees");
        // after the start's content updates, which load the configuration again
        pointAppAtChatServer();
        host.type("E-mail", email);
        host.type("First name", "Eve");
        host.type("Last name", "Lee");
        host.type(PASSWORD, "secret1");
        host.toggle(AGREE);
        host.tap("Sign up", 1);
        host.run(300);
        host.tap("Agree");
        openVerificationLink(email);
        host.waitFor("Edit profile", 30000);
        openAttendees();
    }

    /** Opens the attendees from the side menu. */
    protected void openAttendees() throws Exception {
        // The user swipes the side menu open and taps its entry.
        ((DrawerLayout) host.current().findViewById(R.id.drawerLayout)).openDrawer(GravityCompat.START, false);
        host.run(300);
        // the menu's entry comes after the screen's title, when that is the same
        assertTrue(host.tap("Attendees", Collections.frequency(host.visibleTexts(), "Attendees") - 1));
        host.waitFor("Eve Lee", 30000);
        host.run(1000);
    }

    /** Another attendee signs up with the server from their own phone; the answer with their session token. */
    protected JsonObject signUpElsewhere(String email, String first, String last) throws Exception {
        JsonObject session = call("POST", "auth/email/signup", null, "{\"email\":\"" + email + "\",\"password\":\"secret1\",\"first_name\":\""
                + first + "\",\"last_name\":\"" + last + "\"}");
        openMailedLink(email);
        JsonObject me = call("GET", "me", session, null);
        me.add("session_token", session.get("session_token"));
        return me;
    }

    protected static String uuid(JsonObject attendee) {
        return attendee.get("uuid").getAsString();
    }

    /** A call of another attendee's phone to the networking server. */
    protected JsonObject call(String method, String path, JsonObject session, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(backend.url("networking/" + path)).openConnection();
        connection.setRequestMethod(method);
        if (session != null) {
            connection.setRequestProperty("X-Session-Token", session.get("session_token").getAsString());
        }
        if (body != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        String answer = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return answer.isBlank() ? new JsonObject() : JsonParser.parseString(answer).getAsJsonObject();
    }

    /** A chat message of the app's form (its extensions) from one attendee to another. */
    protected static Message chatMessage(String body, String senderUuid, String senderName, String recipientUuid, String recipientName)
            throws Exception {
        Message message = new Message(JidCreate.from(recipientUuid + "@127.0.0.1"), Message.Type.chat);
        message.setBody(body);
        message.addExtension(StandardExtensionElement.builder("message_info", "http://meg-xmpp-extensions")
                .addElement("date_sent", Long.toString(System.currentTimeMillis() / 1000)).build());
        message.addExtension(attendee("sender_attendee", senderUuid, senderName));
        message.addExtension(attendee("recipient_attendee", recipientUuid, recipientName));
        return message;
    }

    private static StandardExtensionElement attendee(String element, String uuid, String fullName) {
        return StandardExtensionElement.builder(element, "http://meg-xmpp-extensions").addElement("uuid", uuid)
                .addElement("full_name", fullName).build();
    }

    protected String loggedUuid() {
        return NetworkingManager.getInstance(host.current()).getLoggedAttendee().getUuid();
    }

    /** An attendee's phone (uuid and session token given) signs in to the chat server. */
    protected XMPPTCPConnection chatClient(JsonObject attendee) throws Exception {
        XMPPTCPConnection connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setUsernameAndPassword(attendee.get("uuid").getAsString(), attendee.get("session_token").getAsString())
                .setXmppDomain("127.0.0.1").setHostAddressByNameOrIp("127.0.0.1").setPort(xmpp.port())
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).build());
        connection.connect().login();
        return connection;
    }

    /** The messages the phone receives from now on. */
    protected static BlockingQueue<Message> inbox(XMPPTCPConnection phone) {
        BlockingQueue<Message> received = new LinkedBlockingQueue<>();
        phone.addAsyncStanzaListener(stanza -> received.add((Message) stanza), stanza -> stanza instanceof Message);
        return received;
    }

    /** The next message received while the app runs, at most for the given time; null when none came. */
    protected Message next(BlockingQueue<Message> received, long millis) throws InterruptedException {
        Message message = received.poll();
        for (long waited = 0; message == null && waited < millis; waited += 100) {
            host.run(100);
            message = received.poll();
        }
        return message;
    }
}
