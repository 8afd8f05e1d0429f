/*
 * Robolectric test of the referral screen against numbers the backend computes. It logs in, reads
 * the user's referral code and share message through direct HTTP calls, signs two friends up with
 * that code and verifies one of them. It then walks from the splash to the profile tab's invite
 * button and checks the counters, copying the code to the clipboard, the share chooser with the
 * server's message, and that opening the screen again reuses the same request queue.
 */
package co.zalretra.hamloo;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import co.zalretra.hamloo.activity.MainActivity;
import co.zalretra.hamloo.activity.ReferralActivity;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ReferralTest extends AppTest {

    private static final String API = "https://samplecorp.example/api/v1.1/";

    @Test
    public void referralShowsTheServersNumbersCopiesTheCodeAndSharesTheMessage() {
        String token = logIn();
        // The profile's referral_code is the value the screen must show and the code the friends
        // sign up with.
        String code = json(AppHost.http("GET", API + "users/profile", token, null)).get("referral_code").getAsString();
        // two friends sign up with the code; one of them verifies, which earns the bonus
        signUp("09350000001", "a@example.com", code);
        signUp("09350000002", "b@example.com", code);
        // Only the first friend is verified, with the activation code the backend recorded for
        // that mobile, so two sign-ups count but only one code is used; the added credit expected
        // is 5000.
        AppHost.http("POST", API + "users/verify", null, "{\"mobile\":\"09350000001\",\"activation_code\":\""
                + backend.activationCode("09350000001") + "\"}");
        // The activity endpoint's message is the text the share intent must carry unchanged.
        String message = json(AppHost.http("GET", API + "users/activity", token, null)).get("message").getAsString();

        Activity splash = AppHost.launch(AppHost.launcherIntent());
        // The splash moves on only when its intro video ends, so the completion listener is fired
        // by hand with no media player.
        shadowOf((VideoView) splash.findViewById(R.id.video)).getOnCompletionListener().onCompletion(null);
        MainActivity main = AppHost.follow(MainActivity.class, 10000);
        main.findViewById(R.id.tab3).performClick();
        // executePendingTransactions makes the tab's fragment attach now, so invite_friends exists
        // before it is clicked.
        main.getSupportFragmentManager().executePendingTransactions();
        main.findViewById(R.id.invite_friends).performClick();
        ReferralActivity referral = AppHost.follow(ReferralActivity.class, 5000);
        // The code fills in once the server answer arrives; the counters are then read without
        // waiting again.
        assertTrue(AppHost.idleUntil(() -> text(referral, R.id.invitation_code).equals(code), 10000));
        assertEquals("2", text(referral, R.id.invite_count));
        assertEquals("1", text(referral, R.id.invite_used_codes));
        assertEquals("5000", text(referral, R.id.invite_added_credit));

        referral.findViewById(R.id.invitation_code).performClick();
        ClipboardManager clipboard = (ClipboardManager) referral.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Tapping the code puts it in the clipboard as the first item of the primary clip and
        // shows a confirming toast.
        assertEquals("کد معرف کپی شد", ShadowToast.getTextOfLatestToast());

        referral.findViewById(R.id.invite_share).performClick();
        // Sharing starts a chooser whose EXTRA_INTENT is the plain-text ACTION_SEND intent.
        Intent chooser = shadowOf(referral).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(message, send.getStringExtra(Intent.EXTRA_TEXT));

        // Opening the screen again asks again on the same queue.
        long threads = AppHost.volleyThreads();
        main.findViewById(R.id.invite_friends).performClick();
        ReferralActivity again = AppHost.follow(ReferralActivity.class, 5000);
        assertTrue(AppHost.idleUntil(() -> text(again, R.id.invitation_code).equals(code), 10000));
        // A new request queue would start its own worker threads, so an equal thread count means
        // the second screen used the existing one.
        assertEquals(threads, AppHost.volleyThreads());
    }

    private static void signUp(String mobile, String email, String code) {
        // The body is built by concatenation, so mobile, email and code must contain no quote
        // characters; every friend gets the same names and password.
        AppHost.http("POST", API + "users/signup", null, "{\"first_name\":\"دوست\",\"last_name\":\"تازه\",\"mobile\":\""
                + mobile + "\",\"email\":\"" + email + "\",\"password\":\"secret2\",\"referral_code\":\"" + code + "\"}");
    }

    private static JsonObject json(String text) {
        // Parses a response body into a JsonObject so single fields can be read with get.
        return new Gson().fromJson(text, JsonObject.class);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
