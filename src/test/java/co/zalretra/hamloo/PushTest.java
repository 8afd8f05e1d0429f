/*
 * Feeds pushes to the app's notification extender service and checks what follows: notifications
 * posted, screens opened, and an order kept pending for later. push() builds the service with a
 * title, body and data and starts it once. notifications() reads everything the
 * NotificationManager has posted, and open() fires a notification's content intent as a tap would.
 * Orders are placed through HamlooApi and advanced with backend calls, so each push carries data
 * the backend built for that order. startAgain() creates a second HamlooApplication on the running
 * app's base context, so token registration can be observed on a later start.
 */
package co.zalretra.hamloo;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import co.zalretra.hamloo.activity.MainActivity;
import co.zalretra.hamloo.activity.RateActivity;
import co.zalretra.hamloo.activity.SearchActivity;
import co.zalretra.hamloo.fragment.OrdersFragment;
import co.zalretra.hamloo.model.AddressBean2;
import co.zalretra.hamloo.model.OrderBean;
import co.zalretra.hamloo.model.OrderRequestBean;
import co.zalretra.hamloo.service.HamlooNotificationExtenderService;
import co.zalretra.hamloo.util.AppUtils;
import co.zalretra.hamloo.util.VolleyManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends AppTest {

    /**
     * The courier's mobile, passed to every courierAccept in these tests.
     */
    private static final String COURIER = "09120000001";

    @Test
    public void pushTokenIsKeptAtStartAndRegisteredOrUpdatedAtTheStartsAfterLogIn() {
        SharedPreferences prefs = HamlooApplication.getInstance().getPreferences();
        // Logged out at start: the token is kept and nothing is sent.
        assertTrue(AppHost.idleUntil(() -> prefs.contains("PREF_ONESIGNAL_TOKEN"), 5000));
        String token = prefs.getString("PREF_ONESIGNAL_TOKEN", null);

        logIn();
        // Logging in alone registers no device on the backend; registration happens at the next
        // start.
        assertEquals(Collections.emptyList(), backend.deviceTokens(MOBILE));
        startAgain();
        assertTrue(AppHost.idleUntil(() -> prefs.contains("PREF_DEVICE_ID"), 10000));
        assertEquals(Collections.singletonList(token), backend.deviceTokens(MOBILE));
        // Once the device is registered, the kept token is removed from the preferences.
        assertFalse(prefs.contains("PREF_ONESIGNAL_TOKEN"));
        // The number of Volley threads after the first registration is kept, to compare with the
        // number after the update.
        long threads = AppHost.volleyThreads();

        // With a device id, a start with a new token (the push service lost its data) updates that device.
        String deviceId = prefs.getString("PREF_DEVICE_ID", null);
        // Clearing the push service's own preferences makes the next start come up with a token
        // different from the registered one.
        RuntimeEnvironment.getApplication().getSharedPreferences("OneSignal", Context.MODE_PRIVATE).edit().clear().commit();
        startAgain();
        assertTrue(AppHost.idleUntil(() -> !prefs.contains("PREF_ONESIGNAL_TOKEN")
                && !backend.deviceTokens(MOBILE).contains(token), 10000));
        // The backend still holds one token for the user and the device id is unchanged, so the
        // device was updated rather than registered again.
        assertEquals(1, backend.deviceTokens(MOBILE).size());
        assertEquals(deviceId, prefs.getString("PREF_DEVICE_ID", null));
        assertEquals("the update goes on the device call's queue", threads, AppHost.volleyThreads());
    }

    @Test
    public void plainPushShowsItsTitleAndBodyAndOpensMainActivity() {
        push("سلام", "تخفیف ویژه امروز", null);

        List<Notification> shown = notifications();
        assertEquals(1, shown.size());
        assertEquals("سلام", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("تخفیف ویژه امروز", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
        // a notification with no channel is shown only below target 26
        assertNull(shown.get(0).getChannelId());
        assertTrue(RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion < 26);
        // Opening the notification must start MainActivity.
        open(shown.get(0));
        AppHost.follow(MainActivity.class, 5000);
    }

    @Test
    public void courierFoundPushShowsTheCourierOnTheSearchScreen() {
        logIn();
        OrderBean order = placeOrder();
        // The first poll is answered before the courier is assigned. The next poll is ten seconds
        // away and the wait below is eight, so the dialog can only come from the push.
        launchSearch(order);

        backend.courierAccept(order.getUid(), "رضا", "احمدی", COURIER, "12ب345-11", 35.7600, 51.4100);
        push(null, "پیک پیدا شد", backend.push(order.getUid()));

        assertTrue(AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() != null, 8000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("رضا احمدی", text(dialog.findViewById(R.id.name)));
        assertEquals(order.getUid(), text(dialog.findViewById(R.id.order_uid)));
        // plate1 holds the plate up to its dash: 12ب345-11 gives 12ب345.
        assertEquals("12ب345", text(dialog.findViewById(R.id.plate1)));
        // Only the push's own notification is posted; the courier dialog adds none.
        assertEquals(1, notifications().size());
    }

    @Test
    public void deliveryPushOpensTheRateScreenAndPostsTheSignatureAndParcelPictures() {
        logIn();
        OrderBean order = deliveredOrder();
        // MainActivity is running when the push arrives, unlike in the next test.
        AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));

        push(null, "بسته تحویل شد", backend.push(order.getUid()));

        RateActivity rate = AppHost.follow(RateActivity.class, 5000);
        assertTrue(text(rate.findViewById(R.id.name)).contains("رضا احمدی"));
        // Exactly two notifications are expected, each with a big picture and either the signature
        // or the parcel title.
        assertTrue(AppHost.idleUntil(() -> notifications().size() == 2, 10000));
        Set<String> titles = new HashSet<>();
        for (Notification notification : notifications()) {
            titles.add(notification.extras.getString(Notification.EXTRA_TITLE_BIG));
            assertNotNull(notification.extras.get(Notification.EXTRA_PICTURE));
        }
        // The titles are gathered in a set because the order of the notifications is not checked.
        assertEquals(new HashSet<>(Arrays.asList(rate.getString(R.string.signature), rate.getString(R.string.parcel))), titles);
        // With the rate screen opened, no order is left pending.
        assertNull(AppUtils.getPendingOrder());
    }

    @Test
    public void deliveryPushWhileAwayIsKeptPendingAndItsNotificationOpensOrdersAndRating() {
        logIn();
        OrderBean order = deliveredOrder();

        // No activity is running, so the app keeps the order pending instead of opening the rate
        // screen.
        push(null, "بسته تحویل شد", backend.push(order.getUid()));

        assertEquals(order.getUid(), AppUtils.getPendingOrder().getUid());
        assertTrue(AppHost.idleUntil(() -> notifications().size() == 2, 10000));
        // Tapping one of the picture notifications opens MainActivity on the orders fragment. That
        // screen then opens the rate screen and clears the pending order.
        open(notifications().get(0));
        MainActivity main = AppHost.follow(MainActivity.class, 5000);
        AppHost.follow(RateActivity.class, 5000);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.home_container) instanceof OrdersFragment);
        assertNull(AppUtils.getPendingOrder());
        // the orders come in before the user leaves
        assertTrue(AppHost.idleUntil(() -> ((ListView) main.findViewById(R.id.listView)).getCount() == 1, 10000));
    }

    @Test
    public void orderPushIsDroppedWhenLoggedOutOrUnreadable() {
        // While logged out, even a well-formed order push posts nothing and stores no pending
        // order.
        String delivered = "{\"uid\":\"AB12CD34\",\"status\":7,\"driver_name\":\"رضا احمدی\",\"sign\":\"sign-AB12CD34.png\"}";
        push(null, "بسته تحویل شد", delivered);
        assertEquals(0, notifications().size());
        assertNull(AppUtils.getPendingOrder());

        logIn();
        // Here the status is a string rather than a number, and after logging in nothing is posted
        // for such data either.
        push(null, "بسته تحویل شد", "{\"uid\":\"AB12CD34\",\"status\":\"delivered\"}");
        assertEquals(0, notifications().size());
    }

    /** The push host delivering one push to the app's extender service. */
    private static void push(String title, String body, String additionalData) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HamlooNotificationExtenderService.class)
                .putExtra("title", title).putExtra("body", body).putExtra("additionalData", additionalData);
        // create runs the service's onCreate, and startCommand hands the intent to onStartCommand
        // with no flags and start id 1.
        Robolectric.buildService(HamlooNotificationExtenderService.class, intent).create().startCommand(0, 1);
    }

    private static List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    /** The user tapping the notification. */
    private static void open(Notification notification) {
        try {
            // A cancelled PendingIntent is turned into an AssertionError, so the test fails at the
            // tap.
            notification.contentIntent.send();
        } catch (PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
    }

    /** A new process of the app on the same stored data, its application created as the host does. */
    private static void startAgain() {
        HamlooApplication application = new HamlooApplication();
        // Application.attach cannot be called from here, so it is invoked by reflection with the
        // running app's base context. The new instance therefore works on the same stored
        // preferences.
        ReflectionHelpers.callInstanceMethod(Application.class, application, "attach",
                ClassParameter.from(Context.class, RuntimeEnvironment.getApplication().getBaseContext()));
        application.onCreate();
    }

    /** An order placed through the app's API, as the order screen places it. */
    private static OrderBean placeOrder() {
        // The one-element array lets the response lambda hand back the order. The error listener
        // does nothing, so a failed request shows up as the timed-out assertion below.
        OrderBean[] placed = new OrderBean[1];
        HamlooApi.getInstance().createOrderWithLog(new OrderRequestBean(
                new AddressBean2("خانه", "سارا", "ونک", "تهران", MOBILE, MOBILE, "1", "2", 35.7575, 51.4100),
                new AddressBean2[]{new AddressBean2("دفتر", "علی", "تجریش", "تهران", MOBILE, MOBILE, "3", "4", 35.8040, 51.4330)},
                null, false, null), (Response.Listener<OrderBean>) order -> placed[0] = order, error -> { });
        assertTrue(AppHost.idleUntil(() -> placed[0] != null, 10000));
        return placed[0];
    }

    private OrderBean deliveredOrder() {
        OrderBean order = placeOrder();
        backend.courierAccept(order.getUid(), "رضا", "احمدی", COURIER, "12ب345-11", 35.7600, 51.4100);
        // The courier accepts the order and it is then set to status 7, the state the delivery
        // push tests start from.
        backend.courierSetStatus(order.getUid(), 7);
        return order;
    }

    /**
     * Launches the driver search screen as the home screen does, and waits until the app has the
     * answer of the screen's first poll (the next is 10 s away).
     */
    private static void launchSearch(OrderBean order) {
        AtomicInteger answered = new AtomicInteger();
        // The listener counts every finished request on the queue, not only the search poll.
        RequestQueue.RequestEventListener listener = (request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
                answered.incrementAndGet();
            }
        };
        // The queue is read from VolleyManager's private field, so the listener sits on the same
        // queue the app's requests use.
        RequestQueue queue = ReflectionHelpers.getField(VolleyManager.getInstance(), "requestQueue");
        queue.addRequestEventListener(listener);
        // The magnifier wanders until a courier is found: its frames must keep pace with the clock.
        ShadowChoreographer.setPaused(true);
        AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class).putExtra("order", order));
        assertTrue(AppHost.idleUntil(() -> answered.get() > 0, 10000));
        // Removing the listener leaves the queue without it for the rest of the test.
        queue.removeRequestEventListener(listener);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
