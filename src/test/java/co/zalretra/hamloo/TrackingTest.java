/*
 * Robolectric tests of TimelineActivity, the order tracking screen. openTracking places an order
 * through the UI, has a courier accept it, opens tracking from the newest order row and keeps the
 * uid in a field so a test can move the order's status on the backend. The tests check the
 * timeline titles, the courier footer, the map markers, the dial intent and the location button,
 * and whether a new status appears through the timer refresh or through pull, a drag on the
 * SwipeRefreshLayout ending in a forced animation end. A last test starts the screen directly with
 * an order whose points have no coordinates.
 */
package co.zalretra.hamloo;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import co.zalretra.hamloo.activity.MainActivity;
import co.zalretra.hamloo.activity.TimelineActivity;
import co.zalretra.hamloo.model.OrderBean;
import co.zalretra.hamloo.model.TimelineBean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TrackingTest extends OrderFlow {

    /**
     * The courier's accepted coordinates 35.7150, 51.4200 in the lat,lng text form markers()
     * compares with.
     */
    private static final String COURIER_AT = "35.715,51.42";

    /**
     * The order under test; set before the backend is told to move it, so courierAccept and
     * courierSetStatus reach the same order.
     */
    private String uid;

    /** Places an order, lets a courier accept it and opens its tracking from the orders tab. */
    private TimelineActivity openTracking() {
        MainActivity main = startApp();
        uid = searchedOrder(placeOrder(main)).getUid();
        backend.courierAccept(uid, "رضا", "احمدی", "09120000001", "12ب345-11", 35.7150, 51.4200);
        newestOrderRow(main).findViewById(R.id.timeline).performClick();
        TimelineActivity tracking = AppHost.follow(TimelineActivity.class, WAIT);
        // The accepted title shows the screen has loaded the order after the courier took it.
        assertTrue(AppHost.idleUntil(() -> timeline(tracking).contains("قبول توسط پیک"), WAIT));
        return tracking;
    }

    @Test
    public void trackingShowsTheTimelineTheCourierAndRefreshesEveryFifteenSeconds() {
        TimelineActivity tracking = openTracking();

        assertTrue(timeline(tracking).contains("در انتظار پیک"));
        assertTrue(AppHost.idleUntil(() -> text(tracking.findViewById(R.id.driver_name)).equals("رضا احمدی"), WAIT));
        ImageView avatar = tracking.findViewById(R.id.avatar);
        assertTrue(AppHost.idleUntil(() -> avatar.getDrawable() instanceof BitmapDrawable, WAIT));
        assertTrue(markers(tracking).contains(COURIER_AT));
        // Three markers: origin, destination and the courier.
        assertEquals(3, markers(tracking).size());

        tracking.findViewById(R.id.call).performClick();
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial intent carries the phone number given to courierAccept; ACTION_DIAL only opens
        // the dialer and needs no call permission.
        assertEquals("tel:09120000001", dial.getDataString());

        tracking.findViewById(R.id.location).performClick();
        // The location button centres the map exactly on the courier, so the tolerance is 1e-9.
        assertEquals(35.715, map(tracking).getCameraPosition().target.latitude, 1e-9);
        assertEquals(51.42, map(tracking).getCameraPosition().target.longitude, 1e-9);

        backend.courierSetStatus(uid, 3);
        // Nothing pulls here, so only the timed refresh can bring status 3; 18000 ms leaves room
        // over a fifteen-second period.
        assertTrue(AppHost.idleUntil(() -> timeline(tracking).contains("پیک در مبدا"), 18000));
    }

    @Test
    public void pullToRefreshShowsTheNewStatusAndTheCourierHidesOnceDone() {
        TimelineActivity tracking = openTracking();
        for (int status = 3; status <= 8; status++) {
            // The statuses are applied one by one from 3 to 8, so the order ends done.
            backend.courierSetStatus(uid, status);
        }

        pull(tracking.findViewById(R.id.refresh_track_view_sl));
        // 3000 ms is well under the fifteen-second refresh, so the new title must come from the
        // pull.
        assertTrue(AppHost.idleUntil(() -> timeline(tracking).contains("انجام شده"), 3000));
        // Once done, the courier footer, the location button and the courier's marker go away.
        assertTrue(AppHost.idleUntil(() -> tracking.findViewById(R.id.footer).getVisibility() == View.GONE, WAIT));
        assertEquals(View.GONE, tracking.findViewById(R.id.location).getVisibility());
        assertEquals("origin and destination only", 2, markers(tracking).size());
    }

    @Test
    public void trackingAWaitingOrderShowsTheCourierOnceOneAccepts() {
        MainActivity main = startApp();
        uid = searchedOrder(placeOrder(main)).getUid();
        newestOrderRow(main).findViewById(R.id.timeline).performClick();
        TimelineActivity tracking = AppHost.follow(TimelineActivity.class, WAIT);
        // A waiting order has no courier yet, so the footer is hidden.
        assertTrue(AppHost.idleUntil(() -> tracking.findViewById(R.id.footer).getVisibility() == View.GONE, WAIT));

        backend.courierAccept(uid, "رضا", "احمدی", "09120000001", "12ب345-11", 35.7150, 51.4200);
        pull(tracking.findViewById(R.id.refresh_track_view_sl));
        // The accept is shown within 3000 ms, so again the pull and not the timer brought it.
        assertTrue(AppHost.idleUntil(() -> timeline(tracking).contains("قبول توسط پیک"), 3000));
        assertTrue(AppHost.idleUntil(() -> tracking.findViewById(R.id.footer).isShown(), WAIT));
        assertTrue(AppHost.idleUntil(() -> text(tracking.findViewById(R.id.driver_name)).equals("رضا احمدی"), WAIT));
        assertTrue(tracking.findViewById(R.id.location).isShown());
    }

    @Test
    public void anOrderWhosePointsLackCoordinatesIsTrackedWithoutPins() throws Exception {
        JsonObject placed = placeOrder(logIn(), "sender", "میدان تجریش");
        // The location is removed from the origin and the first destination before the JSON
        // becomes an OrderBean, so the screen gets points with no coordinates.
        placed.getAsJsonObject("origin").remove("location");
        placed.getAsJsonArray("destinations").get(0).getAsJsonObject().remove("location");
        OrderBean order = new Gson().fromJson(placed, OrderBean.class);

        TimelineActivity tracking = (TimelineActivity) AppHost.launch(new Intent(RuntimeEnvironment.getApplication(),
                TimelineActivity.class).putExtra("order", order));
        assertTrue(AppHost.idleUntil(() -> timeline(tracking).contains("در انتظار پیک"), WAIT));
        assertTrue(markers(tracking).isEmpty());
    }

    /** The titles the timeline list holds (only the first rows fit on the screen). */
    private static String timeline(TimelineActivity tracking) {
        Adapter adapter = ((ListView) tracking.findViewById(R.id.listView)).getAdapter();
        List<String> titles = new ArrayList<>();
        // Before the adapter is set the result is "[]"; afterwards the titles are joined by
        // List.toString, and the tests check for one title with contains.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            titles.add(((TimelineBean) adapter.getItem(i)).getTitle());
        }
        return titles.toString();
    }

    /**
     * A finger pulling the list down far, then lifting; the display's part is played too: the
     * frame that ends the spinner's settling animation tells the spinner, which asks for the refresh.
     */
    private static void pull(SwipeRefreshLayout view) {
        float x = view.getWidth() / 2f;
        // Down at y 10, then moves every 60 pixels from 40 to 1000, 17 in all, with the event time
        // equal to y, then up at 1000.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 40; y <= 1000; y += 60) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, x, 1000, 0));
        // The spinner is whichever of the first two children is not the list.
        View spinner = view.getChildAt(0) instanceof ListView ? view.getChildAt(1) : view.getChildAt(0);
        // The spinner's settling animation must be over or absent before its end is reported.
        assertTrue(AppHost.idleUntil(() -> spinner.getAnimation() == null || spinner.getAnimation().hasEnded(), WAIT));
        try {
            // onAnimationEnd is protected on View, so it is reached by reflection; invoke
            // dispatches to the spinner's own override.
            Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
            animationEnd.setAccessible(true);
            animationEnd.invoke(spinner);
        } catch (ReflectiveOperationException e) {
            // A reflection failure is rethrown unchecked so the test fails instead of going on
            // without a refresh.
            throw new IllegalStateException(e);
        }
    }
}
