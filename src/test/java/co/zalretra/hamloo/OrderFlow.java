/*
 * Shared steps for the order tests, each acting on screens as a user would. The @Before hook
 * pauses frames and records every resumed activity; the @After hook stops the polling screens
 * among them. startApp leads to main, openOrderForm to the form, and openPicker, drag and confirm
 * fill an address. deliver then hands each finished activity's result back by hand, since nothing
 * else passes it on. The form helpers find views inside the OrderFragment by its tag, so they need
 * that fragment attached, not the review.
 */
package co.zalretra.hamloo;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import co.zalretra.hamloo.activity.MainActivity;
import co.zalretra.hamloo.activity.OrderActivity;
import co.zalretra.hamloo.activity.SearchActivity;
import co.zalretra.hamloo.activity.SelectAddressActivity;
import co.zalretra.hamloo.activity.TimelineActivity;
import co.zalretra.hamloo.fragment.FactorFragment;
import co.zalretra.hamloo.fragment.OrderFragment;
import co.zalretra.hamloo.model.OrderBean;
import co.zalretra.hamloo.widget.HEditTextView;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The steps of the order jobs as a user takes them, shared by their tests. */
abstract class OrderFlow extends AppTest {

    /**
     * The time limit, in ms, for every wait in the order tests.
     */
    static final long WAIT = 10000;
    /** The device's location: by Vanak square. */
    static final double DEVICE_LAT = 35.7570, DEVICE_LNG = 51.4090;
    /** Finger drags on the picker's map at zoom 15 that take Vanak to Tajrish, and Tajrish to Milad tower. */
    static final float TO_TAJRISH = 1100, TO_MILAD_X = 1366, TO_MILAD_Y = -1387;

    /**
     * Appended on every resume, so one activity can appear more than once and then gets onStop
     * more than once.
     */
    private final List<Activity> shown = new ArrayList<>();

    /**
     * The search screen's magnifier wanders without end: frames come as the clock moves, not at
     * once. The screens shown are noted, for the end of the test.
     */
    @Before
    public void pauseFramesAndNoteScreens() {
        ShadowChoreographer.setPaused(true);
        // Registered before any launch, so the first screen's resume is recorded too.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle state) { }
            @Override public void onActivityStarted(Activity activity) { }
            @Override public void onActivityResumed(Activity activity) { shown.add(activity); }
            @Override public void onActivityPaused(Activity activity) { }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
            @Override public void onActivityDestroyed(Activity activity) { }
        });
    }

    /** The search and tracking screens poll on threads of their own: they stop as the user leaves them. */
    @After
    public void leaveScreens() {
        // Only search and timeline screens are stopped, the ones that poll on their own threads.
        for (Activity activity : shown) {
            if (activity instanceof SearchActivity) {
                ((SearchActivity) activity).onStop();
            } else if (activity instanceof TimelineActivity) {
                ((TimelineActivity) activity).onStop();
            }
        }
    }

    /** Grants the permissions the app asks for, sets the device's location, and starts the app logged in. */
    MainActivity startApp() {
        logIn();
        // The permissions are granted before launch, so the app finds them already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(DEVICE_LAT);
        location.setLongitude(DEVICE_LNG);
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        // The last known network location is by Vanak, where the picker opens.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
        Activity splash = AppHost.launch(AppHost.launcherIntent());
        // Ends the splash video the way LaunchTest does, so the app moves on to main.
        shadowOf((VideoView) splash.findViewById(R.id.video)).getOnCompletionListener().onCompletion(null);
        return AppHost.follow(MainActivity.class, WAIT);
    }

    /** Touches the home tab's order control, and returns the order screen it opens. */
    OrderActivity openOrderForm(MainActivity main) {
        // Sent as touch events, so a disabled order control opens nothing and follow times out.
        tap(main.findViewById(R.id.confirm));
        return AppHost.follow(OrderActivity.class, WAIT);
    }

    /** A finger's tap, which a disabled view ignores. */
    static void tap(View view) {
        // DOWN and UP at the same point make the view's own touch handling produce a click.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    /** The user presses back, and the system stops and destroys the screen. */
    static void leave(Activity activity) {
        // Back first, then stop and destroy, in the order the system would call them.
        activity.onBackPressed();
        new Instrumentation().callActivityOnStop(activity);
        new Instrumentation().callActivityOnDestroy(activity);
    }

    /** Taps the view and returns the address picker it opens, once its map shows an address. */
    SelectAddressActivity openPicker(View trigger) {
        trigger.performClick();
        SelectAddressActivity picker = AppHost.follow(SelectAddressActivity.class, WAIT);
        // A non-empty short address shows the map has resolved its point.
        assertTrue(AppHost.idleUntil(() -> !shortAddress(picker).isEmpty(), WAIT));
        return picker;
    }

    /** Drags a finger by (dx, dy) pixels over the picker's map, and waits for the new address. */
    void drag(SelectAddressActivity picker, float dx, float dy) {
        String before = shortAddress(picker);
        swipe(picker, dx, dy);
        // The address must change as well as be non-empty; a drag that lands on the same address
        // fails after WAIT.
        assertTrue(AppHost.idleUntil(() -> !shortAddress(picker).isEmpty() && !shortAddress(picker).equals(before), WAIT));
    }

    /** A finger drag by (dx, dy) pixels over the picker's map. */
    static void swipe(SelectAddressActivity picker, float dx, float dy) {
        // Events go to the map fragment view's parent, starting at its centre. For TO_TAJRISH, dx
        // is 0 and dy is 1100, so the finger moves 1100 px down.
        View map = (View) picker.getSupportFragmentManager().findFragmentById(R.id.map).getView().getParent();
        float x = map.getWidth() / 2f, y = map.getHeight() / 2f;
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // The move is stamped 10 ms and the up 20 ms after the down.
        map.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    /** Confirms the map's point (opening the form), then the form, and hands the result to the host. */
    String confirm(Activity host, SelectAddressActivity picker) {
        View confirm = picker.findViewById(R.id.confirm);
        confirm.performClick();
        // Read between the clicks, once the first click has filled the long address on the
        // picker's form.
        String address = ((HEditTextView) picker.findViewById(R.id.long_address)).getText();
        confirm.performClick();
        // The second click must have finished the picker, or there is no result to deliver.
        assertTrue(picker.isFinishing());
        deliver(host, picker);
        return address;
    }

    /** Plays the host's part: the finished activity's result goes back to the one that started it. */
    static void deliver(Activity host, Activity finished) {
        // Passes the starting intent, result code and result data on to the host, as the system
        // would.
        shadowOf(host).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        // 50 ms for the host to handle the result.
        AppHost.idleUntil(() -> false, 50);
    }

    /** Picks the origin at the device's location and one destination dragged to Tajrish. */
    void fillRoute(OrderActivity order) {
        confirm(order, openPicker(order.findViewById(R.id.from_address)));
        SelectAddressActivity picker = openPicker(destinationRow(order, 0));
        drag(picker, 0, TO_TAJRISH);
        confirm(order, picker);
        // Waits until the route is priced, for example "12,500 تومان".
        assertTrue(AppHost.idleUntil(() -> text(view(order, R.id.total_amount)).matches("[\\d,]+ تومان"), WAIT));
    }

    /** Fills the form as a sender paying cash, continues to the review and submits it; returns the search screen. */
    SearchActivity placeOrder(MainActivity main) {
        OrderActivity order = openOrderForm(main);
        fillRoute(order);
        view(order, R.id.sender).performClick();
        view(order, R.id.cont).performClick();
        Fragment review = waitForReview(order);
        review.getView().findViewById(R.id.cont).performClick();
        assertTrue(AppHost.idleUntil(order::isFinishing, WAIT));
        deliver(main, order);
        return AppHost.follow(SearchActivity.class, WAIT);
    }

    /** Opens the orders tab and returns the list's row of the newest order, once shown. */
    static View newestOrderRow(MainActivity main) {
        // Taps the orders tab and waits until its list exists and has a row; row 0 is returned.
        main.findViewById(R.id.tab2).performClick();
        assertTrue(AppHost.idleUntil(() -> main.findViewById(R.id.listView) != null
                && ((ListView) main.findViewById(R.id.listView)).getChildCount() > 0, WAIT));
        return ((ListView) main.findViewById(R.id.listView)).getChildAt(0);
    }

    /** The map of the screen's map fragment. */
    static GoogleMap map(FragmentActivity activity) {
        // The callback writes into a one-element array because a lambda cannot assign a local; the
        // wait ends once it has run.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(ready -> map[0] = ready);
        assertTrue(AppHost.idleUntil(() -> map[0] != null, WAIT));
        return map[0];
    }

    /** The positions of the markers on the screen's map, as "lat,lng". */
    static List<String> markers(FragmentActivity activity) {
        try {
            // Reads GoogleMap's private "markers" field, so this only works with a GoogleMap class
            // that has that field. Any reflective failure is rethrown as IllegalStateException.
            Field field = GoogleMap.class.getDeclaredField("markers");
            field.setAccessible(true);
            List<String> positions = new ArrayList<>();
            for (Object marker : (List<?>) field.get(map(activity))) {
                LatLng position = ((Marker) marker).getPosition();
                // Plain double concatenation, for example "35.757,51.409".
                positions.add(position.latitude + "," + position.longitude);
            }
            return positions;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The order form's view with that id. */
    static View view(OrderActivity order, int id) {
        // Throws NullPointerException when no fragment has the OrderFragment tag, such as while
        // the review is shown.
        return order.getSupportFragmentManager().findFragmentByTag(OrderFragment.TAG).getView().findViewById(id);
    }

    /** The address text of the destination row, the view a user taps to pick it. */
    static View destinationRow(OrderActivity order, int row) {
        ListView list = (ListView) view(order, R.id.destinations_listview);
        // The wait is not asserted; if the row never appears, getChildAt gives null and the lookup
        // throws.
        AppHost.idleUntil(() -> list.getChildCount() > row, WAIT);
        return list.getChildAt(row).findViewById(R.id.to_address);
    }

    static List<String> destinationTexts(OrderActivity order) {
        ListView list = (ListView) view(order, R.id.destinations_listview);
        // Waits until every adapter row has a child view. Only child views are read, so this
        // assumes all rows are laid out.
        AppHost.idleUntil(() -> list.getChildCount() == list.getAdapter().getCount(), WAIT);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(text(list.getChildAt(i).findViewById(R.id.to_address)));
        }
        return texts;
    }

    static Fragment waitForReview(OrderActivity order) {
        String tag = FactorFragment.class.getCanonicalName();
        // Needs both the fragment added and its view created, since a transaction can add it
        // before onCreateView runs.
        assertTrue(AppHost.idleUntil(() -> order.getSupportFragmentManager().findFragmentByTag(tag) != null
                && order.getSupportFragmentManager().findFragmentByTag(tag).getView() != null, WAIT));
        return order.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The orders the app stored in its local database, as their JSON texts. */
    static List<String> storedOrders() {
        List<String> orders = new ArrayList<>();
        try (Cursor cursor = HamlooApplication.getInstance().getStore().getReadableDatabase()
                .rawQuery("SELECT json FROM `order`", null)) {
            while (cursor.moveToNext()) {
                orders.add(cursor.getString(0));
            }
        }
        return orders;
    }

    static OrderBean searchedOrder(SearchActivity search) {
        // The order the form handed to the search screen in its "order" extra.
        return search.getIntent().getParcelableExtra("order");
    }

    static String shortAddress(SelectAddressActivity picker) {
        return text(picker.findViewById(R.id.short_address));
    }

    /** The dialog's button with that text. */
    static View button(Dialog dialog, String text) {
        ArrayList<View> found = new ArrayList<>();
        // Collects every view under the dialog's decor view whose text matches, and returns the
        // first that is a Button.
        dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view instanceof Button) {
                return view;
            }
        }
        // No Button matched, so the test fails here with the text it looked for.
        throw new AssertionError("no button " + text);
    }

    static String text(View view) {
        // Only for TextViews and their subclasses; any other view throws ClassCastException.
        return ((TextView) view).getText().toString();
    }
}
