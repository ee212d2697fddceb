package com.sollezo.nativenetworking;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.sollezo.R;
import com.sollezo.backend.Backend;
import com.sollezo.host.AppHost;
import com.sollezo.main.FragmentLauncher;
import com.sollezo.meglinks.Meglink;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;

import unnamed.ApiClientProvider;

/**
 * Attendee accounts through the app's screens against the stand-in backend
 * (stubs/com/sollezo/backend), started on a free local port and set as the app's base URLs;
 * each job in its own class, so that each starts the app once. The screen is tall, so that the
 * side menu's list lays out all its entries (a list view makes rows only for what fits; a user
 * would scroll).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.sollezo.backend", qualifiers = "h2000dp")
public abstract class AccountsTest {

    protected final AppHost host = new AppHost();
    protected Backend backend;
    protected static final String FORM = "Create your networking profile";
    protected static final String PASSWORD = "Create a password (at least 6 characters)";
    protected static final String AGREE = "I agree to the terms of use and the privacy policy.";

    @Before
    public void startBackendAndApp() throws Exception {
        backend = new Backend(port(), new File("."));
        ApiClientProvider.setNetworkingBaseUrl(backend.url("networking/"));
        ApiClientProvider.setContentBaseUrl(backend.url("content/"));
        endProcess();
        host.launchEvent("Fair Expo 2038");
    }

    /** The stand-in's port: any free one. */
    protected int port() {
        return 0;
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Signs up through the shown form and opens the verification link mailed to the address. */
    protected void signUp(String email) throws java.io.IOException, InterruptedException {
        submitSignUp(email);
        openVerificationLink(email);
    }

    /** Fills the shown sign-up form and confirms it and its disclaimer. */
    protected void submitSignUp(String email) throws InterruptedException {
        host.type("E-mail", email);
        host.type("First name", "Ann");
        host.type("Last name", "Lee");
        host.type(PASSWORD, "secret1");
        host.toggle(AGREE);
        host.tap("Sign up", 1);
        host.run(300);
        host.tap("Agree");
        host.run(500);
    }

    /** Waits for the mail this stand-in sends to the address at sign-up, then opens its link. */
    protected void openVerificationLink(String address) throws java.io.IOException, InterruptedException {
        File mail = new File("target/mail/" + address);
        for (int i = 0; i < 100 && !(mail.exists() && java.nio.file.Files.readString(mail.toPath()).contains(backend.url(""))); i++) {
            host.run(100);
        }
        openMailedLink(address);
    }

    /** The link in the last mail to the address, opened as its owner's mail client opens it. */
    public static void openMailedLink(String address) throws java.io.IOException {
        String mail = java.nio.file.Files.readString(new File("target/mail/" + address).toPath());
        new java.net.URL(mail.replaceAll("(?s).*(http\\S+).*", "$1")).openStream().close();
    }

    /** The stand-in's answer to the session's "me" request: 200 while the session is valid, 401 after it ended. */
    protected int meStatus(String token) throws java.io.IOException {
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(backend.url("networking/me")).openConnection();
        connection.setRequestProperty("X-Session-Token", token);
        return connection.getResponseCode();
    }

    /** Logs out through the own profile's button and its dialog. */
    /** Signs up from the side menu's attendees list and opens the new attendee's own profile. */
    protected NetworkingManager signUpAndOpenOwnProfile(String email) throws java.io.IOException, InterruptedException {
        openFromMenu("Attendees");
        signUp(email);
        host.waitFor("Edit profile", 30000);
        NetworkingManager networking = NetworkingManager.getInstance(host.current());
        open("meglink://networking/attendees/" + networking.getLoggedAttendee().getUuid());
        return networking;
    }

    protected void logOut() throws InterruptedException {
        open("meglink://networking/attendees/" + NetworkingManager.getInstance(host.current()).getLoggedAttendee().getUuid());
        host.tap("Log out");
        host.run(300);
        host.tap("Yes");
        host.run(500);
    }

    /** Opens the side menu's entry with this title, as a user does. */
    protected void openFromMenu(String title) throws InterruptedException {
        ((DrawerLayout) host.current().findViewById(R.id.drawerLayout)).openDrawer(GravityCompat.START, false);
        host.run(300);
        host.tap(title);
        host.run(1000);
    }

    /** Opens the link as a link in the app does. */
    protected void open(String link) throws InterruptedException {
        FragmentLauncher.handleMeglink(host.current(), new Meglink(link));
        host.run(1000);
    }

    /** The app's process ends: what it held in memory is gone, what it stored stays. */
    protected static void endProcess() throws ReflectiveOperationException {
        Field instance = NetworkingManager.class.getDeclaredField("sharedInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
