/*
 * Runs the app from the launcher intent and acts for the system until no further screen opens,
 * printing each screen's visible texts on the way. start loops over one activity at a time: it
 * lets the app idle, prints, ends the intro video if the screen has one, idles again and launches
 * the next activity the app asked for. When no activity was asked for, the last screen is drawn to
 * a PNG if graphics work on the machine.
 */
package co.zalretra.hamloo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import backend.HamlooBackend;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start as a user sees it (the README's start command runs this, not the test suite):
 * starts the backend stand-in, sends the launcher intent, plays the host's part (the media player's
 * end of the intro video, the activities the app starts) until the screen settles, and prints each
 * screen's visible texts; the last screen is written to target/start.png where the machine can draw.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // This class does not extend AppTest, so it starts the backend itself before the app sends
        // anything.
        HamlooBackend.start();
        Activity activity = AppHost.launch(AppHost.launcherIntent());
        // The loop ends only when a screen starts no further activity within its idle time; an app
        // that keeps opening screens would loop for ever.
        while (true) {
            // A condition that is never true makes idleUntil a fixed 1500 ms wait.
            AppHost.idleUntil(() -> false, 1500);
            print(activity);
            VideoView video = activity.findViewById(R.id.video);
            // Only a screen with a video and a set completion listener is moved on; others are
            // left as they are.
            if (video != null && shadowOf(video).getOnCompletionListener() != null) {
                shadowOf(video).getOnCompletionListener().onCompletion(null);
            }
            AppHost.idleUntil(() -> false, 1500);
            // getNextStartedActivity removes the intent from the recorded list, so each started
            // activity is launched once; the earlier activity is not finished.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null) {
                screenshot(activity);
                return;
            }
            activity = AppHost.launch(next);
        }
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        for (String text : AppHost.visibleTexts(activity.getWindow().getDecorView())) {
            System.out.println("   " + text);
        }
    }

    private static void screenshot(Activity activity) {
        try {
            View root = activity.getWindow().getDecorView();
            // createBitmap throws for a width or height of 0, which the catch below turns into a
            // printed message.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            // White is laid under the view so parts it does not draw are not transparent in the
            // PNG.
            bitmap.eraseColor(Color.WHITE);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                // PNG is lossless, so the quality 100 has no effect on it.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen written to target/start.png");
        } catch (Throwable e) {
            System.out.println("no screenshot on this machine: " + e);
        }
    }
}
