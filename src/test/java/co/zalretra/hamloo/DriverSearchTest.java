/*
 * Tests the searching screen shown after an order is placed. placeOrder(startApp()) from OrderFlow
 * lands on SearchActivity; the backend is then told what the courier does, and the test checks
 * that the screen reacts. Acceptance reaches the screen either through the screen's own poll or
 * through a push handed to HamlooNotificationExtenderService, and both paths end in the driver
 * dialog found by waitForDriverDialog. Cancel goes through a yes/no dialog, and its outcome
 * appears as a toast.
 */
package co.zalretra.hamloo;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import co.zalretra.hamloo.activity.SearchActivity;
import co.zalretra.hamloo.activity.TimelineActivity;
import co.zalretra.hamloo.service.HamlooNotificationExtenderService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class DriverSearchTest extends OrderFlow {

    @Test
    public void pollSeesTheCourierAcceptAndTheDialogLeadsToTracking() {
        SearchActivity search = placeOrder(startApp());
        String uid = searchedOrder(search).getUid();
        // The first poll has gone out; the courier accepts before the next one, ten seconds later.
        AppHost.idleUntil(() -> false, 1000);
        backend.courierAccept(uid, "رضا", "احمدی", "09120000001", "12ب345-11", 35.7150, 51.4200);

        // 15 seconds covers the ten-second gap to the next poll plus the time for its answer.
        Dialog dialog = waitForDriverDialog(search, 15000);
        assertEquals("رضا احمدی", text(dialog.findViewById(R.id.name)));
        assertEquals(uid, text(dialog.findViewById(R.id.order_uid)));
        // The plate "12ب345-11" is split at the dash: plate1 gets the part before it and plate2
        // the part after.
        assertEquals("12ب345", text(dialog.findViewById(R.id.plate1)));
        assertEquals("11", text(dialog.findViewById(R.id.plate2)));
        assertTrue(text(dialog.findViewById(R.id.time)).endsWith("دقیقه"));
        ImageView avatar = dialog.findViewById(R.id.logo);
        // The avatar loads asynchronously, so it is polled for.
        assertTrue(AppHost.idleUntil(() -> avatar.getDrawable() != null, WAIT));

        dialog.findViewById(R.id.ok).performClick();
        // OK finishes the search screen and starts TimelineActivity, which shows the uid with a
        // "#" prefix.
        assertTrue(search.isFinishing());
        TimelineActivity tracking = AppHost.follow(TimelineActivity.class, WAIT);
        assertEquals("#" + uid, text(tracking.findViewById(R.id.order_uid)));
    }

    @Test
    public void pushOfTheAcceptanceShowsTheDriverAtOnce() {
        SearchActivity search = placeOrder(startApp());
        String uid = searchedOrder(search).getUid();
        // The first poll has had its answer; the next one is ten seconds away.
        AppHost.idleUntil(() -> false, 1000);
        backend.courierAccept(uid, "علی", "محمدی", "09120000002", "23ج456-22", 35.7150, 51.4200);

        // additionalData is a JSON string with the uid, status 2 and the driver's details. The
        // dialog must appear within 6 seconds, before the next poll could bring it, so only the
        // push can have shown it.
        Intent push = new Intent().putExtra("title", "همل").putExtra("body", "پیک سفارش شما را پذیرفت")
                .putExtra("additionalData", "{\"uid\":\"" + uid + "\",\"type\":\"order_status\",\"status\":2,"
                        + "\"driver_name\":\"علی محمدی\",\"plate\":\"23ج456-22\",\"lat\":35.715,\"lon\":51.42,"
                        + "\"avatar_url\":\"https://app.example/api/v1.1/avatar/none\"}");
        // create followed by startCommand hands the intent to the service the way a started
        // service receives it.
        Robolectric.buildService(HamlooNotificationExtenderService.class, push).create().startCommand(0, 1);

        Dialog dialog = waitForDriverDialog(search, 6000);
        assertEquals("علی محمدی", text(dialog.findViewById(R.id.name)));
        assertEquals(uid, text(dialog.findViewById(R.id.order_uid)));
        assertEquals("23ج456", text(dialog.findViewById(R.id.plate1)));
    }

    @Test
    public void cancelAsksFirstThenCancelsTheOrder() {
        SearchActivity search = placeOrder(startApp());

        search.findViewById(R.id.cancel).performClick();
        // Answering no closes the dialog and keeps the search running; answering yes must finish
        // the screen with exactly one toast.
        button(ShadowDialog.getLatestDialog(), "خیر").performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(search.isFinishing());

        search.findViewById(R.id.cancel).performClick();
        button(ShadowDialog.getLatestDialog(), "بله").performClick();
        assertTrue(AppHost.idleUntil(search::isFinishing, WAIT));
        assertEquals("[سفارش لغو شد]", AppHost.toasts(search).toString());
    }

    @Test
    public void cancelOnceTheCourierHasTheParcelShowsTheRefusal() {
        SearchActivity search = placeOrder(startApp());
        String uid = searchedOrder(search).getUid();
        backend.courierAccept(uid, "رضا", "احمدی", "09120000001", "12ب345-11", 35.7570, 51.4090);
        // The order is moved through statuses 3 and 4 before cancel is tried; the server's refusal
        // must show as a toast while the screen stays open.
        backend.courierSetStatus(uid, 3);
        backend.courierSetStatus(uid, 4);

        search.findViewById(R.id.cancel).performClick();
        button(ShadowDialog.getLatestDialog(), "بله").performClick();
        assertTrue(AppHost.idleUntil(() -> !AppHost.toasts(search).isEmpty(), WAIT));
        assertEquals("[لغو این سفارش ممکن نیست]", AppHost.toasts(search).toString());
        assertFalse(search.isFinishing());
    }

    /** The driver's dialog, once the search screen shows it. */
    private static Dialog waitForDriverDialog(SearchActivity search, long timeout) {
        // The dialog counts only if it has a plate1 view, so the cancel confirmation and other
        // dialogs are not mistaken for it.
        assertTrue(AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.plate1) != null, timeout));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return dialog;
    }
}
