/*
 * Helpers that drive the Robolectric runtime for tests. idleUntil is the single waiting loop: it
 * pumps the main looper in 20 ms steps while real time passes, so Volley's network threads can
 * deliver their answers. follow and launch turn the intents the app starts into live activities.
 * visibleTexts, toasts and viewWithText read what is actually shown on screen, and http sends raw
 * requests from outside the app. Every wait in the tests goes through idleUntil, so its 20 ms step
 * bounds how quickly a condition is noticed.
 */
package co.zalretra.hamloo;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the host's part for runs and tests: launches activities the way the system would, starts
 * the ones the app asks for, and drives the main looper while Volley's answers come in.
 */
public final class AppHost {

    /**
     * Only static helpers; no instances.
     */
    private AppHost() {
    }

    /**
     * Runs the main looper, its clock keeping pace with real time, until the condition holds; false
     * once the deadline passes.
     */
    public static boolean idleUntil(BooleanSupplier condition, long timeoutMillis) {
        // The deadline is measured in wall-clock time because answers come from real threads. The
        // condition is checked at least once even with a zero timeout, and a supplier that is
        // always false makes the call a fixed pause of about timeoutMillis.
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            try {
                // Sleeping gives the network threads real time to run; an interrupt ends the wait
                // as a failure.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Launches the activity the intent resolves to, through its whole start. */
    public static Activity launch(Intent intent) {
        // An explicit component is used as is; otherwise the package manager picks the activity
        // the intent resolves to.
        ComponentName component = intent.getComponent() != null ? intent.getComponent()
                : intent.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager());
        try {
            Class<? extends Activity> type =
                    Class.forName(component.getClassName()).asSubclass(Activity.class);
            // setup() runs create, start, postCreate, resume and visible, so the activity is fully
            // started when it is returned.
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            // Rethrown unchecked so that callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /** The launcher intent of the app, as a home screen would send it. */
    public static Intent launcherIntent() {
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    /** Waits for the app to ask for an activity of the given class, and launches it. */
    public static <T extends Activity> T follow(Class<T> type, long timeoutMillis) {
        // A one-element array, because the lambda can only capture effectively final locals.
        final Intent[] next = new Intent[1];
        boolean started = idleUntil(() -> {
            Intent intent;
            // Drains the started-activity queue on every pump. Intents for other classes, or
            // intents without an explicit component, are consumed and dropped, so they cannot be
            // followed later.
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                    next[0] = intent;
                    return true;
                }
            }
            return false;
        }, timeoutMillis);
        if (!started) {
            // Thrown as an AssertionError so a screen that never opens fails the test like any
            // other assertion.
            throw new AssertionError("the app did not start " + type.getSimpleName());
        }
        return type.cast(launch(next[0]));
    }

    /** The running network threads of the app's Volley queues: four a queue. */
    public static long volleyThreads() {
        // Counts every live NetworkDispatcher thread in the JVM, across all queues.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread instanceof NetworkDispatcher).count();
    }

    /** The texts of the toasts the activity shows (SuperCardToast puts them in card_container). */
    public static List<String> toasts(Activity activity) {
        return visibleTexts(activity.findViewById(R.id.card_container));
    }

    /** The texts of the visible text views under the view, in layout order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // isShown is false when this view or any ancestor is not visible, so hidden subtrees are
        // skipped whole. The walk is depth-first with the parent before its children, and empty
        // texts are left out.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** The shown text view under the view whose text is exactly the given text, or null. */
    public static TextView viewWithText(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        // Only an exact match of the whole text counts, and the first hit in depth-first order
        // wins.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = viewWithText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Plays another client of the servers (a browser, say): sends the JSON body (or none) with the
     * token (or none); the body of the answer, "" for an error status.
     */
    public static String http(String method, String url, String token, String json) {
        try {
            java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
            connection.setRequestMethod(method);
            // A null token sends no Authorization header; a null json sends neither a body nor a
            // content type.
            if (token != null) {
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }
            if (json != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.getOutputStream().write(json.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
            // Any status of 400 or above returns "" without reading the error body, so different
            // errors look the same to the caller.
            if (connection.getResponseCode() >= 400) {
                return "";
            }
            try (java.io.InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            }
        } catch (java.io.IOException e) {
            // I/O failures are rethrown unchecked so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }
}
