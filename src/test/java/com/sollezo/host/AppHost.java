package com.sollezo.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.startup.InitializationProvider;
import com.google.android.material.textfield.TextInputLayout;

import com.sollezo.main.EventsListActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Robolectric as the app's host: does the platform's part of a start (content providers created at process start,
 * activities that the app starts are launched, the main looper runs) and reads back what the screen shows.
 */
public class AppHost {

    private Activity current;
    private ActivityController<? extends Activity> controller;

    /** Starts the launcher, as Android does from the home screen or, with a link, from a VIEW intent. */
    public Activity launch(String link) {
        // The app runs in its default process, which Android names after the package (Robolectric leaves it unset).
        Application application = RuntimeEnvironment.getApplication();
        application.getApplicationInfo().processName = application.getPackageName();
        Robolectric.setupContentProvider(InitializationProvider.class, "com.sollezo.androidx-startup");
        Intent intent = link == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        return open(intent.setClass(application, EventsListActivity.class));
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

    /** Starts the activity that the intent names, as Android does for the app or for a tapped notification. */
    public Activity open(Intent intent) {
        setProcessImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        controller = Robolectric.buildActivity(activityClass(intent), intent).setup();
        current = controller.get();
        return current;
    }

    /** The user leaves the app with the home button: its screen stops and its process is no longer in the foreground. */
    public void home() {
        controller.pause().stop();
        setProcessImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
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
        long end = System.currentTimeMillis() + millis;
        while (!visibleTexts().contains(text) && System.currentTimeMillis() < end) {
            step();
        }
        return visibleTexts().contains(text);
    }

    private void step() throws InterruptedException {
        // The main looper's clock follows real time, so delayed messages run when they are due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Intent next = shadowOf(current).getNextStartedActivity();
        if (next != null && next.getComponent() != null) {
            open(next);
        } else {
            Thread.sleep(50);
        }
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
