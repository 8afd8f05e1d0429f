/*
 * Checks that the launcher intent starts HamlooApplication and SplashActivity, then ends the intro
 * video by hand and waits up to 10 s for MainActivity.
 */
package co.zalretra.hamloo;

import android.app.Activity;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import co.zalretra.hamloo.activity.MainActivity;
import co.zalretra.hamloo.activity.SplashActivity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTest {

    @Test
    public void launcherIntentStartsTheApplicationAndTheSplashAsksForTheSystemStatus() {
        Activity splash = AppHost.launch(AppHost.launcherIntent());

        assertTrue(RuntimeEnvironment.getApplication() instanceof HamlooApplication);
        assertTrue(splash instanceof SplashActivity);
        VideoView video = splash.findViewById(R.id.video);
        // The listener is called with no media player; it must have been set by the splash, or
        // this line throws.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        // MainActivity opens only once the system-status answer has come in too.
        AppHost.follow(MainActivity.class, 10000);
    }
}
