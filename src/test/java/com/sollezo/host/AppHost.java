package com.sollezo.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import android.widget.TextView;

import androidx.startup.InitializationProvider;

import com.sollezo.main.EventsListActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.stream.Stream;

/**
 * Robolectric as the app's host: does the platform's part of a start (content providers created at process start,
 * activities that the app starts are launched, the main looper runs) and reads back what the screen shows.
 */
public class AppHost {

    private Activity current;
    private boolean processStarted;
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();

    /** Starts the launcher, as Android does from the home screen or, with a link, from a VIEW intent. */
    public Activity launch(String link) {
        return start(link == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

    /** Starts the launcher with the given intent, as Android does for a notification or a restart after a crash. */
    public Activity start(Intent intent) {
        // The app runs in its default process, which Android names after the package (Robolectric leaves it unset).
        Application application = RuntimeEnvironment.getApplication();
        application.getApplicationInfo().processName = application.getPackageName();
        Robolectric.setupContentProvider(InitializationProvider.class, "com.sollezo.androidx-startup");
        // A launch on top of a running app (a link, a restart after a crash) starts a new task.
        stack.clear();
        if (!processStarted) {
            startProcess();
        }
        stack.push(Robolectric.buildActivity(EventsListActivity.class, intent).setup());
        current = stack.peek().get();
        return current;
    }

    /** Lets the main looper and background work run for the given time, following the activities the app starts. */
    public Activity run(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // The main looper's clock follows real time, so delayed messages run when they are due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent next = shadowOf(current).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                // The started activity goes on top; the one below is paused, then stopped (or destroyed when it finishes).
                ActivityController<? extends Activity> below = stack.peek();
                below.pause();
                stack.push(Robolectric.buildActivity(activityClass(next), next).setup());
                current = stack.peek().get();
                if (below.get().isFinishing()) {
                    below.stop().destroy();
                    stack.remove(below);
                } else {
                    below.stop();
                }
                continue;
            }
            if (current.isFinishing() && stack.size() > 1) {
                // A finished activity leaves the screen to the one below it, which comes back to the front.
                stack.pop().pause().stop().destroy();
                current = stack.peek().restart().start().resume().get();
                continue;
            }
            Thread.sleep(50);
        }
        return current;
    }

    /** Taps the shown view whose text is the given one, as a user would; false when there is none. */
    public boolean tap(String text) {
        for (View root : rootViews()) {
            // The tap reaches the first clickable view from the text up, or the list row that holds it.
            for (View view = findShownText(root, text); view != null; view = view.getParent() instanceof View ? (View) view.getParent() : null) {
                if (view.isClickable()) {
                    return view.performClick();
                }
                if (view.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) view.getParent();
                    int position = list.getPositionForView(view);
                    return list.performItemClick(view, position, list.getItemIdAtPosition(position));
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

    /**
     * The app starts in a new process: its singletons (static fields named instance) begin empty, as they do on a
     * device. Robolectric keeps the app's classes loaded from one test to the next, so the host clears those that a
     * test before left.
     */
    private void startProcess() {
        processStarted = true;
        Path classes = Paths.get("target/classes");
        try (Stream<Path> files = Files.walk(classes.resolve("com/sollezo"))) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                String name = classes.relativize(file).toString().replace(File.separatorChar, '.').replaceAll("\\.class$", "");
                Class<?> type = Class.forName(name, false, getClass().getClassLoader());
                for (Field field : type.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (field.getName().equals("instance") && Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)) {
                        field.setAccessible(true);
                        // The application object itself is this test's own, made at the process start.
                        if (field.get(null) != RuntimeEnvironment.getApplication()) {
                            field.set(null, null);
                        }
                    }
                }
            }
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException(e);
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
