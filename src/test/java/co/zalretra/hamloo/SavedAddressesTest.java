/*
 * Robolectric tests of the saved-addresses list and the add and edit screen behind it. Before each
 * test the location permissions are granted and a last-known network fix is set, which the add
 * screen uses as its starting position. openAddresses goes from the splash to the profile tab's
 * addresses list, and openRow opens the first row in AddAddressActivity. Robolectric does not send
 * an activity's result back, so each test keeps the request of the started screen and passes its
 * result to MainActivity with receiveResult, which makes the list reload.
 */
package co.zalretra.hamloo;

import android.Manifest;
import android.app.Activity;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import co.zalretra.hamloo.activity.AddAddressActivity;
import co.zalretra.hamloo.activity.MainActivity;
import co.zalretra.hamloo.model.AddressBean;
import co.zalretra.hamloo.widget.HEditTextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SavedAddressesTest extends AppTest {

    /**
     * The address text the app fills in for points near the fix; MELLAT is the one for the point a
     * tap moves to, 100 pixels north.
     */
    private static final String VANAK = "منطقه ۳ , ونک , تهران، خیابان ولیعصر، میدان ونک";
    private static final String MELLAT = "منطقه ۳ , ونک , تهران، خیابان ولیعصر، پارک ملت";

    @Before
    public void userIsNearVanak() {
        // the user allowed the location permission; the device's last fix lies between Vanak square and Mellat park,
        // nearer Vanak
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(35.7660);
        fix.setLongitude(51.4136);
        // Without setTime the fix would carry time 0.
        fix.setTime(System.currentTimeMillis());
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
        // From here getLastKnownLocation for the network provider returns this fix.
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
    }

    @Test
    public void addressIsAddedAtTheUsersPositionAndListedWithItsMap() {
        logIn();
        MainActivity main = openAddresses();
        // An empty list is reported with a toast, not with an empty row.
        assertTrue(AppHost.idleUntil(() -> AppHost.toasts(main).contains("آدرسی ثبت نشده است"), 10000));

        main.findViewById(R.id.add).performClick();
        AddAddressActivity add = AppHost.follow(AddAddressActivity.class, 5000);
        // The request is taken now, while it is the newest started for a result, so its intent can
        // be handed back with the result later.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // the map comes up at the user's position and its address is filled in
        assertTrue(AppHost.idleUntil(() -> VANAK.equals(input(add, R.id.long_address)), 10000));
        assertEquals(VANAK, text(add, R.id.short_address));
        // A new address has nothing to delete, so the delete button is hidden.
        assertFalse(add.findViewById(R.id.delete).isShown());

        add.findViewById(R.id.submit).performClick();
        // A submit with an empty place name only sets this error on its field and does not close
        // the screen.
        assertEquals("این فیلد نباید خالی باشد",
                String.valueOf(((HEditTextView) add.findViewById(R.id.place_name)).getEditText().getError()));
        ((HEditTextView) add.findViewById(R.id.place_name)).setText("خانه");
        ((HEditTextView) add.findViewById(R.id.add_detail_long_address)).setText("طبقه ۲");
        ((HEditTextView) add.findViewById(R.id.phone)).setText("02188888888");
        add.findViewById(R.id.submit).performClick();
        assertTrue(AppHost.idleUntil(add::isFinishing, 10000));
        // The add screen's result code and data are fed into MainActivity's result handling, which
        // reloads the list.
        shadowOf(main).receiveResult(request.intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());

        assertTrue(AppHost.idleUntil(() -> rows(main) == 1, 10000));
        View row = list(main).getChildAt(0);
        assertEquals("خانه", text(row, R.id.place_name));
        assertEquals("خانه", text(row, R.id.name));
        // The row shows the long address and the detail line joined by " , ".
        assertEquals(VANAK + " , طبقه ۲", text(row, R.id.address));
        // A one-element array lets the callback store the camera target for the checks after it.
        LatLng[] shown = new LatLng[1];
        ((MapView) row.findViewById(R.id.map)).getMapAsync(map -> shown[0] = map.getCameraPosition().target);
        assertTrue(AppHost.idleUntil(() -> shown[0] != null, 5000));
        assertEquals(35.7660, shown[0].latitude, 1e-6);
        assertEquals(51.4136, shown[0].longitude, 1e-6);
    }

    @Test
    public void tappedAddressIsMovedByMapTapAndLocationButtonThenEditedAndDeleted() {
        String token = logIn();
        AppHost.http("POST", "https://samplecorp.example/api/v1.1/addresses", token, "{\"title\":\"کار\",\"name\":\"کار\","
                + "\"address\":\"" + VANAK + "\",\"plate\":\"12\",\"unit\":\"3\",\"phone\":\"021\",\"latitude\":35.7575,"
                + "\"longitude\":51.4096,\"city\":\"تهران\"}");
        MainActivity main = openAddresses();
        // The address was created through the API at 35.7575, 51.4096, away from the fix, so the
        // edit screen's starting point can be told apart from the user's position.
        assertTrue(AppHost.idleUntil(() -> rows(main) == 1, 10000));

        AddAddressActivity edit = openRow(main);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("کار", ((HEditTextView) edit.findViewById(R.id.place_name)).getText());
        assertEquals("12", ((HEditTextView) edit.findViewById(R.id.plate)).getText());
        assertEquals("3", ((HEditTextView) edit.findViewById(R.id.unit)).getText());
        // For an existing address the submit button carries the edit wording.
        assertEquals("ویرایش آدرس", text(edit, R.id.submit));
        GoogleMap map = map(edit);
        assertTrue(AppHost.idleUntil(() -> VANAK.equals(input(edit, R.id.long_address)), 10000));
        // The camera starts at the stored latitude 35.7575, not at the fix.
        assertEquals(35.7575, map.getCameraPosition().target.latitude, 1e-6);

        // the location button moves to the user's fix, a tap 100 pixels above the centre moves on from there
        edit.findViewById(R.id.location).performClick();
        assertEquals(35.7660, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(51.4136, map.getCameraPosition().target.longitude, 1e-6);
        // Touches go to the parent of the map fragment's view, which is where the screen listens
        // for taps.
        View mapView = (View) edit.getSupportFragmentManager().findFragmentById(R.id.map).getView().getParent();
        tap(mapView, mapView.getWidth() / 2f, mapView.getHeight() / 2f - 100);
        // A move of 100 pixels is worked out with 360 degrees spread over 256·2^15 pixels:
        // 100·360/8388608 ≈ 0.0042915, so the new centre is about 35.7702915; up on the screen
        // means north, so the latitude grows.
        assertEquals(35.7660 + 100 * 360 / (256 * Math.pow(2, 15)), map.getCameraPosition().target.latitude, 1e-6);
        // The new centre is looked up again and gives the Mellat address.
        assertTrue(AppHost.idleUntil(() -> MELLAT.equals(input(edit, R.id.long_address)), 10000));

        ((HEditTextView) edit.findViewById(R.id.place_name)).setText("دفتر");
        edit.findViewById(R.id.submit).performClick();
        assertTrue(AppHost.idleUntil(edit::isFinishing, 10000));
        shadowOf(main).receiveResult(request.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        // Both count and name are waited for, since the old row can still show until the reload
        // finishes.
        assertTrue(AppHost.idleUntil(() -> rows(main) == 1 && text(list(main).getChildAt(0), R.id.place_name).equals("دفتر"), 10000));
        assertEquals(MELLAT, text(list(main).getChildAt(0), R.id.address));
        // The plate was not touched during the edit and is kept; this opens a screen that is never
        // closed.
        assertEquals("12", ((HEditTextView) openRow(main).findViewById(R.id.plate)).getText());

        // openRow first drops the request of the screen opened just above, so again is the request
        // of this delete screen.
        AddAddressActivity delete = openRow(main);
        ShadowActivity.IntentForResult again = shadowOf(main).getNextStartedActivityForResult();
        delete.findViewById(R.id.delete).performClick();
        assertTrue(AppHost.idleUntil(delete::isFinishing, 10000));
        shadowOf(main).receiveResult(again.intent, shadowOf(delete).getResultCode(), shadowOf(delete).getResultIntent());
        // After deleting the only address the list is empty and the empty toast shows again.
        assertTrue(AppHost.idleUntil(() -> AppHost.toasts(main).contains("آدرسی ثبت نشده است"), 10000));
        assertEquals(0, rows(main));
    }

    @Test
    public void aScrolledListShowsOnEachMapOnlyItsOwnAddress() {
        String token = logIn();
        for (int i = 0; i < 4; i++) {
            // Four addresses at latitudes 35.70, 35.71, 35.72 and 35.73 with the same longitude,
            // so every row's pin can be told apart by latitude.
            AppHost.http("POST", "https://samplecorp.example/api/v1.1/addresses", token, "{\"title\":\"آدرس " + i
                    + "\",\"name\":\"سارا\",\"address\":\"" + VANAK + "\",\"plate\":\"1\",\"unit\":\"1\",\"phone\":\"021\","
                    + "\"latitude\":" + (35.70 + 0.01 * i) + ",\"longitude\":51.41,\"city\":\"تهران\"}");
        }
        MainActivity main = openAddresses();
        assertTrue(AppHost.idleUntil(() -> rows(main) > 0, 10000));
        // The list must not fit all four rows, so scrolling reuses row views and their maps.
        assertTrue("the rows do not all fit", rows(main) < 4);
        // the maps of the rows shown come up
        AppHost.idleUntil(() -> false, 500);

        list(main).smoothScrollToPosition(3);
        assertTrue(AppHost.idleUntil(() -> list(main).getLastVisiblePosition() == 3, 5000));
        for (int i = 0; i < rows(main); i++) {
            // Child i of the list shows adapter position first visible + i, so this is the address
            // that row must show.
            AddressBean address = (AddressBean) list(main).getItemAtPosition(list(main).getFirstVisiblePosition() + i);
            List<?>[] pins = new List<?>[1];
            ((MapView) list(main).getChildAt(i).findViewById(R.id.map)).getMapAsync(map -> pins[0] = ReflectionHelpers.getField(map, "markers"));
            assertTrue(AppHost.idleUntil(() -> pins[0] != null, 5000));
            assertEquals(1, pins[0].size());
            // The address's location holds the latitude as a string at index 0.
            assertEquals(Double.parseDouble(address.getLocation().get(0)),
                    ((Marker) pins[0].get(0)).getPosition().latitude, 1e-6);
        }
    }

    private MainActivity openAddresses() {
        Activity splash = AppHost.launch(AppHost.launcherIntent());
        shadowOf((VideoView) splash.findViewById(R.id.video)).getOnCompletionListener().onCompletion(null);
        MainActivity main = AppHost.follow(MainActivity.class, 10000);
        main.findViewById(R.id.tab3).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        main.findViewById(R.id.addresses).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        return main;
    }

    private static AddAddressActivity openRow(MainActivity main) {
        // The record of any earlier started screen is dropped, so the caller's next
        // getNextStartedActivityForResult returns the one this click starts.
        shadowOf(main).getNextStartedActivityForResult();
        ListView list = list(main);
        // Clicks row 0 with position 0 and id 0, as a finger on the first visible row would.
        list.performItemClick(list.getChildAt(0), 0, 0);
        return AppHost.follow(AddAddressActivity.class, 5000);
    }

    private static GoogleMap map(AddAddressActivity activity) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(ready -> map[0] = ready);
        assertTrue(AppHost.idleUntil(() -> map[0] != null, 5000));
        return map[0];
    }

    private static void tap(View view, float x, float y) {
        // Down and up at the same point 50 ms apart make a tap, not a drag.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static ListView list(MainActivity main) {
        return main.findViewById(R.id.listView);
    }

    private static int rows(MainActivity main) {
        // The list view is null until the addresses fragment shows it; the count is of row views
        // on screen, not of adapter items.
        return list(main) == null ? 0 : list(main).getChildCount();
    }

    private static String input(Activity activity, int id) {
        // HEditTextView returns its text as a String.
        return ((HEditTextView) activity.findViewById(id)).getText();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Same as the activity version, but looks the view up inside a single row.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
