package com.sollezo.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.startup.InitializationProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.work.impl.WorkManagerImpl;

import com.google.android.material.textfield.TextInputLayout;

import com.sollezo.backend.Backend;
import com.sollezo.main.EventsListActivity;
import com.sollezo.xmpp.XmppServer;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import unnamed.ApiClientProvider;

/**
 * Robolectric as the app's host: does the platform's part of a start (content providers created at process start,
 * activities that the app starts are launched, the main looper runs) and reads back what the screen shows.
 */
public class AppHost {

    private static Application lastApplication;
    private Activity current;
    /** The app's activities, top first; static, so that a new launch ends those of an earlier host, as a new process would. */
    private static final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /** The request code each activity on the stack was started with (-1: none), top first. */
    private static final Deque<Integer> requestCodes = new ArrayDeque<>();

    /** The intents the app handed to other apps (no component of its own), e.g. an e-mail chooser. */
    public final List<Intent> handedOn = new ArrayList<>();

    /** Starts the stand-in backend on a free port and points the app's networking and content hosts at it. */
    public static Backend startBackend() throws IOException, InterruptedException {
        Backend backend = new Backend(0, new File("."));
        ApiClientProvider.setNetworkingBaseUrl(backend.url("networking/"));
        ApiClientProvider.setContentBaseUrl(backend.url("content/"));
        return backend;
    }

    /** Starts the launcher, as Android does from the home screen or, with a link, from a VIEW intent. */
    public Activity launch(String link) {
        return start(link == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

    /** Starts the launcher with the given intent, as Android does for a notification or a restart after a crash. */
    public Activity start(Intent intent) {
        // The app runs in its default process, which Android names after the package (Robolectric leaves it unset).
        // A spinner reports a new selection after its next layout, as Android's does (not at once, nor an unchanged one).
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        Application application = RuntimeEnvironment.getApplication();
        application.getApplicationInfo().processName = application.getPackageName();
        if (application != lastApplication) {
            newProcess();
            lastApplication = application;
        }
        // The device is online (over Wi-Fi), as a phone usually is.
        connect(NetworkCapabilities.TRANSPORT_WIFI);
        // It trusts the certificate of the stand-in chat server, as a phone trusts its server's.
        try {
            System.setProperty("javax.net.ssl.trustStore", XmppServer.trustStore().getAbsolutePath());
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("javax.net.ssl.trustStorePassword", XmppServer.PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        Robolectric.setupContentProvider(InitializationProvider.class, "com.sollezo.androidx-startup");
        // A launch on top of a running app (a link, a restart after a crash) starts a new task.
        for (ActivityController<? extends Activity> controller : stack) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException | LinkageError ignored) {
                // ended already, or the app's own onDestroy failed: the new start goes on
            }
        }
        stack.clear();
        requestCodes.clear();
        return open(intent.setClass(application, EventsListActivity.class));
    }

    /** The device is online over this transport (NetworkCapabilities.TRANSPORT_WIFI, TRANSPORT_CELLULAR, ...). */
    public void connect(int transport) {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addTransportType(transport);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    /** A user's first start up to an event's home screen: answers the welcome screen, opens the event, accepts its licence. */
    public Activity launchEvent(String title) throws InterruptedException {
        launch(null);
        waitFor("I agree", 30000);
        tap("I agree");
        waitFor(title, 30000);
        tap(title);
        waitFor("I accept", 30000);
        tap("I accept");
        return run(1000);
    }

    /** The device loses or gets back its network (Wi-Fi), and Android announces the change to the registered receivers. */
    public void setOnline(boolean online) {
        Application application = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = application.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(online ? org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED) : null);
        application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !online));
    }

    /** Starts the activity that the intent names, as Android does for the app or for a tapped notification. */
    public Activity open(Intent intent) {
        setProcessImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        stack.push(Robolectric.buildActivity(activityClass(intent), intent).setup());
        current = stack.peek().get();
        return current;
    }

    /** The user leaves the app with the home button: its screen stops and its process is no longer in the foreground. */
    public void home() {
        stack.peek().pause().stop();
        setProcessImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
    }

    /** The user comes back to the app (from the home screen or the recent apps): its top screen restarts and resumes. */
    public void front() {
        setProcessImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        stack.peek().restart().resume();
    }

    /** Delivers a push message with this data payload to the app's messaging service, as the push service does. */
    public void push(Map<String, String> data) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(RuntimeEnvironment.getApplication().getPackageName());
        data.forEach(intent::putExtra);
        String service = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0).serviceInfo.name;
        try {
            Robolectric.buildService(Class.forName(service).asSubclass(android.app.Service.class), intent).create().startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The device's clock comes to this time (ms since 1970): Android fires the alarms due by then, earliest first. */
    public void fireAlarmsDueBy(long time) {
        ShadowAlarmManager alarms = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
        alarms.getScheduledAlarms().stream().filter(alarm -> alarm.getType() <= AlarmManager.RTC && alarm.getTriggerAtMs() <= time)
                .sorted().forEach(alarms::fireAlarm);
    }

    private static void setProcessImportance(int importance) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                RuntimeEnvironment.getApplication().getPackageName(), android.os.Process.myPid(), null);
        process.importance = importance;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));
    }

    /** Lets the main looper and background work run for the given time, following the activities the app starts. */
    public Activity run(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            step();
        }
        return current;
    }

    /** Runs as run does until the screen shows the text, at most for the given time; whether it shows. */
    public boolean waitFor(String text, long millis) throws InterruptedException {
        return waitUntil(() -> visibleTexts().contains(text), millis);
    }

    /** Runs as run does until the condition holds, at most for the given time; whether it holds. */
    public boolean waitUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            step();
        }
        return condition.getAsBoolean();
    }

    private void step() throws InterruptedException {
        // The main looper's clock follows real time, so delayed messages run when they are due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // Android draws a frame of each window whose views changed, which runs their scrolling (computeScroll), e.g.
        // the side menu's closing; Robolectric draws none.
        for (View root : rootViews()) {
            if (root.isDirty() && root.getWidth() > 0 && root.getHeight() > 0) {
                root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
            }
        }
        ShadowActivity.IntentForResult started = shadowOf(current).getNextStartedActivityForResult();
        Intent next = shadowOf(current).getNextStartedActivity();
        if (next != null && next.getComponent() != null) {
            // The started activity goes on top; the one below is paused, then stopped (or destroyed when it finishes).
            ActivityController<? extends Activity> below = stack.peek();
            below.pause();
            requestCodes.push(started != null ? started.requestCode : -1);
            open(next);
            if (below.get().isFinishing()) {
                below.stop().destroy();
                stack.remove(below);
            } else {
                below.stop();
            }
            return;
        }
        if (current.isFinishing() && stack.size() > 1) {
            // A finished activity leaves the screen to the one below it, which comes back to the front and gets the
            // result when it started the finished one for a result.
            ShadowActivity finished = shadowOf(current);
            stack.pop().pause().stop().destroy();
            int requestCode = requestCodes.isEmpty() ? -1 : requestCodes.pop();
            ActivityController<? extends Activity> back = stack.peek().restart().start();
            if (requestCode >= 0) {
                shadowOf(back.get()).callOnActivityResult(requestCode, finished.getResultCode(), finished.getResultIntent());
            }
            current = back.resume().get();
            return;
        }
        if (next != null) {
            handedOn.add(next);
        }
        Thread.sleep(50);
    }

    /**
     * Each test runs a new process of the app, but the tests share one class loader: what an earlier test's process
     * left in static fields of the libraries (their WorkManager, the event bus bound to its main looper) goes.
     */
    private static void newProcess() {
        WorkManagerImpl.setDelegate(null);
        try {
            Field bus = EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            bus.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Pulls the shown pull-to-refresh list down, as a user does to refresh it; false when none is shown. */
    public boolean pullToRefresh() throws ReflectiveOperationException {
        for (View root : rootViews()) {
            SwipeRefreshLayout layout = findShown(root, SwipeRefreshLayout.class);
            if (layout != null && layout.isEnabled()) {
                Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
                listener.setAccessible(true);
                layout.setRefreshing(true);
                ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
                return true;
            }
        }
        return false;
    }

    private static <T extends View> T findShown(View view, Class<T> type) {
        if (!view.isShown()) {
            return null;
        }
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = findShown(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the shown view whose text is the given one, as a user would; false when there is none. */
    public boolean tap(String text) {
        return tap(text, 0);
    }

    /** Taps the shown view with the given text that comes after as many others with it (0 the first), as tap does. */
    public boolean tap(String text, int skipped) {
        List<View> found = new ArrayList<>();
        for (View root : rootViews()) {
            findShownTexts(root, text, found);
        }
        if (found.size() <= skipped) {
            return false;
        }
        // The tap reaches the first clickable view from the text up, or the list row that holds it.
        for (View view = found.get(skipped); view != null; view = view.getParent() instanceof View ? (View) view.getParent() : null) {
            if (view.isClickable()) {
                return view.performClick();
            }
            if (view.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                return list.performItemClick(view, position, list.getItemIdAtPosition(position));
            }
        }
        return false;
    }

    /**
     * The shown web view's browsing, as Android's does: its last loaded page is fetched and its redirects followed
     * until one leaves the web (an app link), which goes to the web view's client; the app link, or null.
     */
    public String browse() throws IOException {
        for (View root : rootViews()) {
            android.webkit.WebView web = findShown(root, android.webkit.WebView.class);
            if (web != null) {
                String url = shadowOf(web).getLastLoadedUrl();
                while (url != null && url.startsWith("http")) {
                    java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
                    connection.setInstanceFollowRedirects(false);
                    connection.getResponseCode();
                    url = connection.getHeaderField("Location");
                }
                if (url != null) {
                    shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
                }
                return url;
            }
        }
        return null;
    }

    /** Types the text into the shown field with this hint, as a user does after tapping it; false when there is none. */
    public boolean type(String hint, String text) {
        for (View root : rootViews()) {
            EditText field = findField(root, hint);
            if (field != null) {
                field.requestFocus();
                field.setText(text);
                return true;
            }
        }
        return false;
    }

    /** Flips the switch in the row of the shown text, as a user does; false when there is none. */
    public boolean toggle(String text) {
        for (View root : rootViews()) {
            View label = findShownText(root, text);
            if (label != null && label.getParent() instanceof ViewGroup) {
                ViewGroup row = (ViewGroup) label.getParent();
                for (int i = 0; i < row.getChildCount(); i++) {
                    if (row.getChildAt(i) instanceof CompoundButton) {
                        return row.getChildAt(i).performClick();
                    }
                }
            }
        }
        return false;
    }

    /** Picks the option with this text in the shown spinner that offers it, as a user does; false when there is none. */
    public boolean choose(String option) {
        List<android.widget.Spinner> spinners = new ArrayList<>();
        for (View root : rootViews()) {
            findShownSpinners(root, spinners);
        }
        for (android.widget.Spinner spinner : spinners) {
            for (int i = 0; i < spinner.getCount(); i++) {
                if (option.equals(String.valueOf(spinner.getItemAtPosition(i)))) {
                    spinner.setSelection(i);
                    return true;
                }
            }
        }
        return false;
    }

    private static void findShownSpinners(View view, List<android.widget.Spinner> found) {
        if (view instanceof android.widget.Spinner && view.isShown()) {
            found.add((android.widget.Spinner) view);
        } else if (view instanceof ViewGroup && view.isShown()) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                findShownSpinners(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    /** Touches the view at a point of its own and lifts the finger there, as a user's tap on a map or page. */
    public void touch(View view, float x, float y) {
        long time = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Holds a finger on the view for a second, then lifts it, as a user's long press. */
    public void longPress(View view) throws InterruptedException {
        long time = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        run(1000);
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(time, android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_UP, 10, 10, 0));
    }

    /** The user turns the device ("land" or "port"): the screen's orientation changes and the shown activity is told. */
    public void rotate(String orientation) {
        RuntimeEnvironment.setQualifiers("+" + orientation);
        stack.peek().configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        current = stack.peek().get();
    }

    /** Taps the shown toolbar icon of the menu item with this id (e.g. search, which opens the search field). */
    public boolean tapMenuItem(int id) {
        View icon = current.findViewById(id);
        return icon != null && icon.isShown() && icon.performClick();
    }

    /** Types the text into the shown text field that has the focus, or else the first shown one, as a user would. */
    public boolean type(String text) {
        for (View root : rootViews()) {
            View focused = root.findFocus();
            EditText field = focused instanceof EditText && focused.isShown() ? (EditText) focused : findShownField(root);
            if (field != null) {
                field.setText(text);
                return true;
            }
        }
        return false;
    }

    /** Answers the app's last permission request as a user who allows it: Android grants it and tells the activity. */
    public void allowRequestedPermissions() {
        ShadowActivity.PermissionsRequest request = shadowOf(current).getLastRequestedPermission();
        shadowOf(current.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        current.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** The shown view with this id in any window of the app's screen (a dialog's too), or null. */
    public View shown(int id) {
        for (View root : rootViews()) {
            View view = root.findViewById(id);
            if (view != null && view.isShown()) {
                return view;
            }
        }
        return null;
    }

    public Activity current() {
        return current;
    }

    /** The texts of every shown text view, in each window from the bottom one up. */
    public List<String> visibleTexts() {
        List<String> texts = new ArrayList<>();
        for (View root : rootViews()) {
            collectTexts(root, texts);
        }
        return texts;
    }

    /** Draws every window, from the bottom one up, into one PNG file. */
    public void screenshot(String path) throws IOException {
        View decor = current.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        for (View root : rootViews()) {
            if (root.getWidth() > 0 && root.getHeight() > 0) {
                root.draw(canvas);
            }
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The windows of the current activity (its own and its dialogs'), from the bottom one up. */
    @SuppressWarnings("unchecked")
    private List<View> rootViews() {
        List<View> roots = new ArrayList<>();
        roots.add(current.getWindow().getDecorView());
        try {
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Object instance = global.getMethod("getInstance").invoke(null);
            Field views = global.getDeclaredField("mViews");
            views.setAccessible(true);
            for (View root : (List<View>) views.get(instance)) {
                Context context = root.getContext();
                while (!(context instanceof Activity) && context instanceof ContextWrapper) {
                    context = ((ContextWrapper) context).getBaseContext();
                }
                if (context == current && root != roots.get(0)) {
                    roots.add(root);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return roots;
    }

    private static void findShownTexts(View view, String text, List<View> found) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                findShownTexts(((ViewGroup) view).getChildAt(i), text, found);
            }
        }
    }

    private static View findShownText(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findShownText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static EditText findField(View view, String hint) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof EditText) {
            CharSequence shown = view.getParent() != null && view.getParent().getParent() instanceof TextInputLayout
                    ? ((TextInputLayout) view.getParent().getParent()).getHint() : ((EditText) view).getHint();
            return hint.contentEquals(shown != null ? shown : "") ? (EditText) view : null;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findField(((ViewGroup) view).getChildAt(i), hint);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static EditText findShownField(View view) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findShownField(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
