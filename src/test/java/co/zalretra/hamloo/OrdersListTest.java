/*
 * Drives the orders tab of the home screen against the test backend. Orders are created with
 * placeOrder and backend calls, and the rows are read back as their visible texts. Each test logs
 * in and seeds orders, then reaches the tab either through the splash screen or by launching
 * MainActivity directly with main(). ordersTab() then waits for the list's first answer before any
 * row is read. row() scrolls a position into view before reading it, and the dialog helpers find
 * buttons by their label, searching the dialog's view tree depth first.
 */
package co.zalretra.hamloo;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import co.zalretra.hamloo.activity.LoginActivity;
import co.zalretra.hamloo.activity.MainActivity;
import co.zalretra.hamloo.activity.OrderActivity;
import co.zalretra.hamloo.activity.TimelineActivity;
import co.zalretra.hamloo.model.OrderBean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OrdersListTest extends AppTest {

    @Test
    public void ordersTabListsActiveOrdersAndTheSwitchAddsFinishedOnes() throws Exception {
        String token = logIn();
        String done = placeOrder(token, "sender", "خیابان آزادی").get("uid").getAsString();
        backend.courierAccept(done, "رضا", "احمدی", "09120000001", "12ب345-11", 35.7, 51.4);
        backend.courierSetStatus(done, 8);
        // The two orders set to status 8 get placed-at times twenty minutes apart across midnight,
        // so their expected labels differ in day, month and year. The waiting order gets the
        // earliest time of the three.
        backend.setPlacedAt(done, "2025-03-20 23:50:00");
        String newYear = placeOrder(token, "sender", "میدان انقلاب").get("uid").getAsString();
        backend.courierAccept(newYear, "رضا", "احمدی", "09120000001", "12ب345-11", 35.7, 51.4);
        backend.courierSetStatus(newYear, 8);
        backend.setPlacedAt(newYear, "2025-03-21 00:10:00");
        JsonObject waiting = placeOrder(token, "recipient", "میدان تجریش", "بازار تهران");
        backend.setPlacedAt(waiting.get("uid").getAsString(), "2023-08-03 14:05:00");

        Activity splash = AppHost.launch(AppHost.launcherIntent());
        // The splash moves on only when its video finishes, so its completion listener is called
        // by hand.
        shadowOf((VideoView) splash.findViewById(R.id.video)).getOnCompletionListener().onCompletion(null);
        MainActivity main = AppHost.follow(MainActivity.class, 10000);
        ListView list = ordersTab(main);

        // By default only the waiting order is listed; the two orders moved to status 8 appear
        // only after the switch.
        assertEquals(1, list.getCount());
        // Texts are compared in layout order. The cost is expected with Locale.US grouping, so a
        // total_cost of 25000 must appear as 25,000.
        assertEquals(Arrays.asList("12 مرداد 1402 ساعت 14:05", "مبدا: میدان ونک", "مقصد 1 : میدان تجریش",
                "مقصد 2 : بازار تهران", "وضعیت: در انتظار پیک", "پرداخت نشده", "گیرنده", "نقدی",
                waiting.get("total_distance").getAsString(),
                String.format(Locale.US, "%,d", waiting.get("total_cost").getAsInt()),
                "فاکتور", "پیگیری", "سفارش مجدد", "لغو سفارش"), AppHost.visibleTexts(row(list, 0)));

        main.findViewById(R.id.switch_).performClick();
        // After the switch the waiting order stays at row 0 and the other two follow, later
        // placed-at first, although the waiting order has the earliest time of all.
        assertTrue(AppHost.idleUntil(() -> list.getCount() == 3, 5000));
        assertTrue(AppHost.visibleTexts(row(list, 1)).containsAll(Arrays.asList("1 فروردین 1404 ساعت 00:10", "مقصد 1 : میدان انقلاب")));
        assertTrue(AppHost.visibleTexts(row(list, 2)).containsAll(Arrays.asList("30 اسفند 1403 ساعت 23:50",
                "مقصد 1 : خیابان آزادی", "وضعیت: انجام شده", "پرداخت شده", "فرستنده", "امتیاز به پیک")));
    }

    @Test
    public void anEmptyListSaysSoAndRefreshReloadsIt() throws Exception {
        String token = logIn();
        MainActivity main = main();
        ListView list = ordersTab(main);
        TextView noData = main.findViewById(R.id.no_data);
        // With no orders on the backend, the no-data text shows in place of rows.
        assertTrue(noData.isShown());
        assertEquals("سفارشی وجود ندارد", noData.getText().toString());

        placeOrder(token, "sender", "میدان تجریش");
        // Refresh loads from the backend again, so the order placed after the screen opened
        // appears and the empty message hides.
        main.findViewById(R.id.refresh).performClick();
        assertTrue(AppHost.idleUntil(() -> list.getCount() == 1, 10000));
        assertFalse(noData.isShown());
    }

    @Test
    public void aSessionTheBackendNoLongerKnowsOpensLogin() {
        logIn();
        // reset wipes the backend's state, so the token saved by logIn is no longer known there.
        // Opening the orders tab must then lead to LoginActivity.
        backend.reset();
        MainActivity main = main();
        main.findViewById(R.id.tab2).performClick();
        AppHost.follow(LoginActivity.class, 10000);
    }

    @Test
    public void invoiceNeedsAFinishedOrderWhileTimelineAndReorderOpenTheirScreens() throws Exception {
        String uid = placeOrder(logIn(), "sender", "میدان تجریش").get("uid").getAsString();
        MainActivity main = main();
        View row = row(ordersTab(main), 0);

        // A fresh order is not finished, so the invoice button only shows a toast, and the null
        // check proves no screen was started.
        row.findViewById(R.id.factor).performClick();
        assertTrue(AppHost.idleUntil(() -> AppHost.toasts(main).contains("فاکتور فقط برای سفارش انجام شده موجود است"), 5000));
        // getNextStartedActivity takes the intent off the queue, so each later check sees only the
        // screen its own click started.
        assertEquals(null, shadowOf(main).getNextStartedActivity());

        row.findViewById(R.id.timeline).performClick();
        Intent timeline = shadowOf(main).getNextStartedActivity();
        assertEquals(TimelineActivity.class.getName(), timeline.getComponent().getClassName());
        assertEquals(uid, timeline.<OrderBean>getParcelableExtra("order").getUid());

        row.findViewById(R.id.reorder).performClick();
        ShadowActivity.IntentForResult reorder = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(OrderActivity.class.getName(), reorder.intent.getComponent().getClassName());
        // Reorder opens the order screen for a result with request code 1000, passing the same
        // order.
        assertEquals(1000, reorder.requestCode);
        assertEquals(uid, reorder.intent.<OrderBean>getParcelableExtra("order").getUid());
    }

    @Test
    public void cancelAsksFirstAndARefusedStateShowsTheServersAnswer() throws Exception {
        String token = logIn();
        String pickedUp = placeOrder(token, "sender", "خیابان آزادی").get("uid").getAsString();
        backend.courierAccept(pickedUp, "رضا", "احمدی", "09120000001", "12ب345-11", 35.7, 51.4);
        backend.courierSetStatus(pickedUp, 4);
        placeOrder(token, "sender", "میدان تجریش");
        MainActivity main = main();
        ListView list = ordersTab(main);

        // The first cancel is refused in the dialog, which must close and leave the order in
        // place.
        row(list, 0).findViewById(R.id.cancel).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> texts = AppHost.visibleTexts(dialog.getWindow().getDecorView());
        assertTrue(texts.containsAll(Arrays.asList("لغو سفارش", "آیا از لغو این سفارش اطمینان دارید؟")));
        click(dialog, "خیر");
        assertFalse(dialog.isShowing());

        // Rows are fetched again before each click because the list may rebind its views. The test
        // expects row 0 to cancel and row 1 to be refused with the server's message.
        row(list, 0).findViewById(R.id.cancel).performClick();
        click(ShadowDialog.getLatestDialog(), "بله");
        assertTrue(AppHost.idleUntil(() -> AppHost.toasts(main).contains("سفارش لغو شد"), 10000));

        row(list, 1).findViewById(R.id.cancel).performClick();
        click(ShadowDialog.getLatestDialog(), "بله");
        assertTrue(AppHost.idleUntil(() -> AppHost.toasts(main).contains("لغو این سفارش ممکن نیست"), 10000));

        // The cancelled order leaves the active list and keeps its label among all orders.
        main.findViewById(R.id.refresh).performClick();
        assertTrue(AppHost.idleUntil(() -> list.getCount() == 1, 10000));
        main.findViewById(R.id.switch_).performClick();
        assertTrue(AppHost.visibleTexts(row(list, 0)).containsAll(Arrays.asList("وضعیت: لغو شده", "لغو شده")));
    }

    /** The home screen, started with the permissions it asks for already granted. */
    static MainActivity main() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Launching MainActivity directly skips the splash video that the first test plays
        // through.
        return (MainActivity) AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    /** Opens the orders tab of the home screen and waits for the list's answer. */
    static ListView ordersTab(MainActivity main) {
        main.findViewById(R.id.tab2).performClick();
        // The first wait is for the fragment's list to be inflated. The second wait is for its
        // first answer: an adapter set, or the no-data text shown. Only the second result is
        // asserted.
        AppHost.idleUntil(() -> main.findViewById(R.id.listView) != null, 5000);
        ListView list = main.findViewById(R.id.listView);
        View noData = main.findViewById(R.id.no_data);
        assertTrue(AppHost.idleUntil(() -> list.getAdapter() != null || noData.isShown(), 10000));
        return list;
    }

    /** The row of the list at the position, scrolled into view. */
    static View row(ListView list, int position) {
        list.setSelection(position);
        // The scroll from setSelection takes effect on a later layout pass, so the looper runs
        // until the position lies between the first and last visible rows.
        AppHost.idleUntil(() -> list.getFirstVisiblePosition() <= position && position <= list.getLastVisiblePosition(), 5000);
        // Children are indexed from the first visible row: with rows 1 to 3 on screen, position 2
        // is child 1.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static void click(Dialog dialog, String text) {
        // performClick returns true only when a click listener ran, so a label with no handler
        // fails the assertion. A label that is not found makes withText return null, and the call
        // then throws.
        assertTrue(withText(dialog.getWindow().getDecorView(), text).performClick());
    }

    private static View withText(View view, String text) {
        // The search is depth first in child order and returns the first TextView whose whole text
        // equals the label. The loop condition also stops at views that are not groups.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
