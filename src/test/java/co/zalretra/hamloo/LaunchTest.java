/*
 * Drives the app from its launcher entry or a deep link through the splash screen, against the
 * backend inherited from AppTest. Each test launches the splash with AppHost, finishes the intro
 * video by firing the VideoView's completion listener, and then waits for the next activity with
 * AppHost.follow. startsWithin first drains activity starts already recorded on the application's
 * shadow. That way only starts made after the call count. One test swaps the JVM-wide
 * ProxySelector and must restore it before any later launch.
 */
package co.zalretra.hamloo;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import co.zalretra.hamloo.activity.MainActivity;
import co.zalretra.hamloo.activity.SplashActivity;
import co.zalretra.hamloo.activity.VerifyMobileActivity;
import co.zalretra.hamloo.fragment.HomeFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LaunchTest extends AppTest {

    /**
     * The application whose shadow records every activity start; startsWithin and the store-intent
     * check read that record.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Calls the listener the splash set on its VideoView, with a null player, so the splash reacts
     * as when playback ends without waiting for it. The splash must have set a listener, or this
     * throws.
     */
    private static void endVideo(Activity splash) {
        VideoView video = splash.findViewById(R.id.video);
        shadowOf(video).getOnCompletionListener().onCompletion(null);
    }

    /** Whether the app asks for a new activity within the time. */
    private boolean startsWithin(long millis) {
        // Each call removes one recorded start, so the loop leaves the record empty and the peek
        // below sees only new starts.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // drops the ones asked for before
        }
        // Peeking leaves the start recorded, so a caller can still take it, as the store check
        // does with getNextStartedActivity.
        return AppHost.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null, millis);
    }

    @Test
    public void mainOpensOnlyOnceTheVideoHasEndedAndTheStatusIsIn() {
        logIn();
        Activity splash = AppHost.launch(AppHost.launcherIntent());

        // 1.5 s of play with no start proves the video, not the status check, holds the splash.
        assertFalse("nothing opens while the video plays", startsWithin(1500));
        endVideo(splash);
        MainActivity main = AppHost.follow(MainActivity.class, 10000);
        assertTrue(AppHost.idleUntil(() ->
                main.getSupportFragmentManager().findFragmentById(R.id.home_container) instanceof HomeFragment, 2000));
    }

    @Test
    public void forcedUpdateFromVersion57ShowsTheUpdateDialogAndStaysThere() {
        // Threshold 56 must let the app through to main, while 57 below must stop it at the
        // dialog; the pair pins the boundary.
        backend.setForceUpdate(true, 56);
        endVideo(AppHost.launch(AppHost.launcherIntent()));
        AppHost.follow(MainActivity.class, 10000);
        assertNull("an update below 57 is not forced", ShadowDialog.getLatestDialog());

        backend.setForceUpdate(true, 57);
        Activity splash = AppHost.launch(AppHost.launcherIntent());
        // The dialog shows while the video still plays; ending the video afterwards must not move
        // the app on.
        assertTrue(AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() != null, 10000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(AppHost.visibleTexts(dialog.getWindow().getDecorView())
                .contains(app.getString(R.string.force_update_dialog_title_txt)));
        endVideo(splash);
        assertFalse("the app does not go on", startsWithin(500));

        ((android.support.v7.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Tapping the positive button starts exactly the activity read next, a VIEW intent for the
        // app's store page.
        assertTrue(startsWithin(1000));
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=co.zalretra.hamloo"), store.getData());
    }

    @Test
    public void aFailedCheckIsRetriedOnceThenTheErrorOffersAWorkingRetry() {
        AtomicInteger attempts = new AtomicInteger();
        // The JVM default, restored in finally; without that, every later connection in the run
        // would still go to the closed port.
        ProxySelector network = ProxySelector.getDefault();
        // The network is down: every connection goes to a closed port.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Counts each connection the app opens; 2 means the first status check plus one
                // retry, with no third attempt.
                attempts.incrementAndGet();
                // The host comes from the "backend.address" system property, or loopback when it
                // is unset.
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP,
                        new InetSocketAddress(System.getProperty("backend.address", "127.0.0.1"), 9)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        Activity splash;
        try {
            splash = AppHost.launch(AppHost.launcherIntent());
            // Waits up to 10 s for the connection error layout to show after the retry also fails.
            assertTrue(AppHost.idleUntil(() -> splash.findViewById(R.id.splash_connection_error_ll).isShown(), 10000));
            assertEquals(2, attempts.get());
        } finally {
            ProxySelector.setDefault(network);
        }

        // The real selector is back by now, so this retry reaches the backend. The error layout
        // hides at once, before any idling.
        splash.findViewById(R.id.try_again_btn).performClick();
        assertFalse(splash.findViewById(R.id.splash_connection_error_ll).isShown());
        endVideo(splash);
        AppHost.follow(MainActivity.class, 10000);
    }

    @Test
    public void aStoredPendingMobileOpensTheVerifyScreen() {
        // A stored mobile with an empty email makes the splash open verification within 2 s,
        // without the video being ended.
        app.getSharedPreferences("EMAIL", 0).edit().putString("mobile", MOBILE).putString("email", "").commit();

        AppHost.launch(AppHost.launcherIntent());

        VerifyMobileActivity verify = AppHost.follow(VerifyMobileActivity.class, 2000);
        assertEquals(MOBILE, verify.getIntent().getStringExtra("mobile"));
    }

    @Test
    public void bankLinksOpenMainWithTheAddCreditResult() {
        logIn();
        // Each pair holds a bank deep link and the message main must show for it.
        for (String[] link : new String[][] {{"hamloo://buysuccessful", app.getString(R.string.success_add_credit)},
                {"hamloo://buyfailed", app.getString(R.string.error_add_credit)}}) {
            Activity splash = AppHost.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link[0])));
            assertTrue(splash instanceof SplashActivity);

            AppHost.follow(MainActivity.class, 2000);
            Dialog dialog = ShadowDialog.getLatestDialog();
            List<String> texts = AppHost.visibleTexts(dialog.getWindow().getDecorView());
            // The result dialog's first visible text is its title and the second its message.
            assertEquals(app.getString(R.string.add_credit), texts.get(0));
            assertEquals(link[1], texts.get(1));
        }
    }
}
