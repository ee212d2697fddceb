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

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric as the app's host: does the platform's part of a start (content providers created at process start,
 * activities that the app starts are launched, the main looper runs) and reads back what the screen shows.
 */
public class AppHost {

    private Activity current;

    /** The activities of the last launch; a new launch ends them, as a new process would (they leave the event bus). */
    private static final List<org.robolectric.android.controller.ActivityController<? extends Activity>> started = new ArrayList<>();

    private Activity start(Class<? extends Activity> type, Intent intent) {
        org.robolectric.android.controller.ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        started.add(controller);
        return controller.setup().get();
    }

    /** Starts the launcher, as Android does from the home screen or, with a link, from a VIEW intent. */
    public Activity launch(String link) {
        // The app runs in its default process, which Android names after the package (Robolectric leaves it unset).
        for (org.robolectric.android.controller.ActivityController<? extends Activity> controller : started) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException | LinkageError ignored) {
                // ended already, or the app's own onDestroy failed (MainActivity's Volley queue): the next launch goes on
            }
        }
        started.clear();
        Application application = RuntimeEnvironment.getApplication();
        application.getApplicationInfo().processName = application.getPackageName();
        Robolectric.setupContentProvider(InitializationProvider.class, "com.sollezo.androidx-startup");
        Intent intent = link == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        current = start(EventsListActivity.class, intent);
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
                current = start(activityClass(next), next);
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

    /** Taps the shown toolbar icon of the menu item with this id (e.g. search, which opens the search field). */
    public boolean tapMenuItem(int id) {
        View icon = current.findViewById(id);
        return icon != null && icon.isShown() && icon.performClick();
    }

    /** Types the text into the first shown text field, as the keyboard does. */
    public boolean type(String text) {
        for (View root : rootViews()) {
            android.widget.EditText field = findShownField(root);
            if (field != null) {
                field.setText(text);
                return true;
            }
        }
        return false;
    }

    private static android.widget.EditText findShownField(View view) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof android.widget.EditText) {
            return (android.widget.EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                android.widget.EditText found = findShownField(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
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

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
