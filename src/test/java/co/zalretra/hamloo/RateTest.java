/*
 * Robolectric tests for rating a finished order, reached from the orders list, from RateActivity
 * launched directly, and from a delivery push handled by HamlooNotificationExtenderService. Each
 * test first builds an order with finishedOrder, which places it, has a courier accept it and sets
 * its status on the backend. rateScreen opens the rating screen for any uid with the same driver
 * name, so the tests can also cover an unknown uid and a token the backend rejects. drawable reads
 * which resource each star and the avatar were inflated from, so pictures are compared by
 * R.drawable id.
 */
package co.zalretra.hamloo;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import co.zalretra.hamloo.activity.LoginActivity;
import co.zalretra.hamloo.activity.MainActivity;
import co.zalretra.hamloo.activity.RateActivity;
import co.zalretra.hamloo.service.HamlooNotificationExtenderService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RateTest extends AppTest {

    @Test
    public void aFinishedOrderIsRatedFromTheList() throws Exception {
        // Status 8 makes the order finished, so its first row in the orders tab offers rating; the
        // uid is not needed because the list finds the order itself.
        finishedOrder(logIn(), 8);
        MainActivity main = OrdersListTest.main();
        ListView list = OrdersListTest.ordersTab(main);
        main.findViewById(R.id.switch_).performClick();
        // On a finished row the control with id cancel is the one that opens RateActivity, which
        // the follow below checks.
        OrdersListTest.row(list, 0).findViewById(R.id.cancel).performClick();

        // follow waits up to 5000 ms for RateActivity to be started and returns it.
        RateActivity rate = AppHost.follow(RateActivity.class, 5000);
        // The prompt carries the courier's first and last name, as passed to courierAccept, joined
        // by a space.
        assertEquals("به رضا احمدی چه امتیازی می‌دهید؟", ((TextView) rate.findViewById(R.id.name)).getText().toString());
        rate.findViewById(R.id.rate5).performClick();
        rate.findViewById(R.id.rate).performClick();
        // The screen finishes only after the backend accepts the rating, so isFinishing turning
        // true within 10 s means the score was saved.
        assertTrue(AppHost.idleUntil(rate::isFinishing, 10000));

        // The list does not reload by itself after rating; the refresh click fetches the order
        // again so its row can show the score 5.
        main.findViewById(R.id.refresh).performClick();
        assertTrue(AppHost.idleUntil(() -> AppHost.visibleTexts(OrdersListTest.row(list, 0)).contains("امتیاز: 5"), 10000));
    }

    @Test
    public void starsSetPictureAndScoreAndAScoreUnderFiveNeedsANote() throws Exception {
        RateActivity rate = rateScreen(finishedOrder(logIn(), 8));

        // Three stars: the avatar switches to rate3, stars 1 to 3 turn on, 4 and 5 stay off, and
        // the counter reads 3/5.
        rate.findViewById(R.id.rate3).performClick();
        assertEquals(R.drawable.rate3, drawable(rate, R.id.avatar));
        assertEquals(Arrays.asList(R.drawable.rate_on, R.drawable.rate_on, R.drawable.rate_on, R.drawable.rate_off,
                R.drawable.rate_off), Arrays.asList(drawable(rate, R.id.rate1), drawable(rate, R.id.rate2),
                drawable(rate, R.id.rate3), drawable(rate, R.id.rate4), drawable(rate, R.id.rate5)));
        assertEquals("3/5", ((TextView) rate.findViewById(R.id.rate_tv)).getText().toString());

        EditText note = rate.findViewById(R.id.note);
        rate.findViewById(R.id.rate).performClick();
        assertEquals("لطفا امتیاز را انتخاب کنید", String.valueOf(note.getError()));
        // A score under five with an empty note sets an error on the note field and sends nothing,
        // so the screen stays open and idleUntil runs out its 1000 ms and returns false.
        assertFalse(AppHost.idleUntil(rate::isFinishing, 1000));

        note.setText("دیر رسید");
        rate.findViewById(R.id.rate).performClick();
        // With a note, the same score of 3 is accepted and the screen closes.
        assertTrue(AppHost.idleUntil(rate::isFinishing, 10000));
    }

    @Test
    public void aSecondRatingIsADuplicateAnUnknownOrderIsNotFoundAndAnExpiredSessionLogsInAgain() throws Exception {
        String uid = finishedOrder(logIn(), 8);
        RateActivity first = rateScreen(uid);
        first.findViewById(R.id.rate5).performClick();
        first.findViewById(R.id.rate).performClick();
        assertTrue(AppHost.idleUntil(first::isFinishing, 10000));

        // The same uid is rated a second time; the backend refuses it and the screen only shows a
        // toast instead of closing.
        RateActivity second = rateScreen(uid);
        second.findViewById(R.id.rate5).performClick();
        second.findViewById(R.id.rate).performClick();
        assertTrue(AppHost.idleUntil(() -> AppHost.toasts(second).contains("این سفارش قبلا امتیاز گرفته است"), 10000));

        // A uid the backend has no order for is answered with a not-found toast.
        RateActivity unknown = rateScreen("no-such-order");
        unknown.findViewById(R.id.rate5).performClick();
        unknown.findViewById(R.id.rate).performClick();
        assertTrue(AppHost.idleUntil(() -> AppHost.toasts(unknown).contains("سفارش برای امتیاز دادن پیدا نشد"), 10000));

        // commit writes the token synchronously, so the next screen already sends a token the
        // backend does not know; the rating call is then refused and the app must open
        // LoginActivity within 10 s.
        HamlooApplication.getInstance().getPreferences().edit().putString("PREF_TOKEN", "expired").commit();
        RateActivity expired = rateScreen(uid);
        expired.findViewById(R.id.rate5).performClick();
        expired.findViewById(R.id.rate).performClick();
        AppHost.follow(LoginActivity.class, 10000);
    }

    @Test
    public void aDeliveredOrderPushOpensTheRatingThatTheBackendTakes() throws Exception {
        String uid = finishedOrder(logIn(), 7);
        MainActivity main = OrdersListTest.main();
        // additionalData is the JSON payload of a push: the order's uid, type order_status, status
        // 7 and the courier's name, which the service turns into the rating screen.
        Intent push = new Intent().putExtra("title", "هملو").putExtra("body", "بسته شما تحویل شد")
                .putExtra("additionalData", "{\"uid\":\"" + uid + "\",\"type\":\"order_status\",\"status\":7,"
                        + "\"driver_name\":\"رضا احمدی\"}");
        // create then startCommand with flags 0 and start id 1 runs the service on the push the
        // way the system would.
        Robolectric.buildService(HamlooNotificationExtenderService.class, push).create().startCommand(0, 1);

        RateActivity rate = AppHost.follow(RateActivity.class, 5000);
        assertEquals("به رضا احمدی چه امتیازی می‌دهید؟", ((TextView) rate.findViewById(R.id.name)).getText().toString());
        rate.findViewById(R.id.rate5).performClick();
        rate.findViewById(R.id.rate).performClick();
        assertTrue(AppHost.idleUntil(rate::isFinishing, 10000));
        // The success toast is checked after the screen closed, so it belongs to the accepted
        // rating.
        assertTrue(AppHost.toasts(rate).contains("امتیاز شما ثبت شد"));
    }

    /** An order the courier Reza has taken to the given status (7 delivered, 8 done); its uid. */
    private String finishedOrder(String token, int status) throws Exception {
        // placeOrder answers with the created order as JSON; only its uid is kept.
        String uid = placeOrder(token, "sender", "خیابان آزادی").get("uid").getAsString();
        backend.courierAccept(uid, "رضا", "احمدی", "09120000001", "12ب345-11", 35.7, 51.4);
        // The status is set directly, so the order goes from accepted to 7 or 8 in one step.
        backend.courierSetStatus(uid, status);
        return uid;
    }

    private static RateActivity rateScreen(String orderUid) {
        // RateActivity gets the courier's name and the order's uid as extras; the uid is sent as
        // given, even if no order has it.
        return (RateActivity) AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), RateActivity.class)
                .putExtra("driver_name", "رضا احمدی").putExtra("order_uid", orderUid));
    }

    private static int drawable(RateActivity rate, int id) {
        // getCreatedFromResId returns the R.drawable id the ImageView's drawable was loaded from.
        return shadowOf(((ImageView) rate.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
