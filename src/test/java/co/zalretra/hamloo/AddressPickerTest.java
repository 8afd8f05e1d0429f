/*
 * Drives the address picker screen through the order flow. Each test starts the app, opens the
 * order form, opens the picker for the origin or a destination, and checks what the screen shows
 * once the backend's answers arrive. Any move of the map must re-geocode its centre into the short
 * address and recount the nearby couriers: a drag, a swipe, the location button, a picked search
 * result or an address book entry. Location tests feed positions through Robolectric's shadow
 * LocationManager and then check which listeners are still registered. Results come in
 * asynchronously, so they are awaited with AppHost.idleUntil and the inherited WAIT timeout.
 */
package co.zalretra.hamloo;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashSet;

import co.zalretra.hamloo.activity.MainActivity;
import co.zalretra.hamloo.activity.OrderActivity;
import co.zalretra.hamloo.activity.SelectAddressActivity;
import co.zalretra.hamloo.model.AddressBean;
import co.zalretra.hamloo.widget.HEditTextView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AddressPickerTest extends OrderFlow {

    /**
     * The exact short-address strings the picker shows for the two points the tests move between;
     * every comparison is exact, so any change to how the address parts are joined breaks all
     * tests using them.
     */
    private static final String VANAK = "منطقه ۳ , ونک , تهران، خیابان ولیعصر، میدان ونک";
    private static final String TAJRISH = "منطقه ۱ , تجریش , تهران، خیابان ولیعصر، میدان تجریش";

    @Test
    public void theMapsPositionIsGeocodedAndNearbyCouriersAreCountedAndPinned() {
        OrderActivity order = openOrderForm(startApp());
        SelectAddressActivity picker = openPicker(order.findViewById(R.id.from_address));

        // Checked without waiting, so this relies on openPicker returning only once the first
        // geocoded address is on screen.
        assertEquals(VANAK, shortAddress(picker));
        assertTrue(AppHost.idleUntil(() -> text(picker.findViewById(R.id.drivers_count)).equals("2 پیک در اطراف شما"), WAIT));
        // Compared as sets so the order in which the markers arrive does not matter; each marker
        // reads "lat,lng".
        assertEquals(new HashSet<>(Arrays.asList("35.715,51.42", "35.758,51.41")), new HashSet<>(markers(picker)));

        // After dragging to TO_TAJRISH the count must drop from 2 to 1 and exactly one marker must
        // remain.
        drag(picker, 0, TO_TAJRISH);
        assertEquals(TAJRISH, shortAddress(picker));
        assertTrue(AppHost.idleUntil(() -> text(picker.findViewById(R.id.drivers_count)).equals("1 پیک در اطراف شما"), WAIT));
        assertEquals(Arrays.asList("35.8,51.43"), markers(picker));

        // The location button takes the map back to the device.
        picker.findViewById(R.id.location).performClick();
        // Polled because both the camera move and the geocode of the device position finish
        // asynchronously.
        assertTrue(AppHost.idleUntil(() -> VANAK.equals(shortAddress(picker)), WAIT));
    }

    @Test
    public void aFixFarFromTheLastRecentresTheOriginPicker() {
        OrderActivity order = openOrderForm(startApp());
        SelectAddressActivity picker = openPicker(order.findViewById(R.id.from_address));
        // A GPS position at 35.8043, 51.4339, near the TAJRISH point rather than the VANAK one, so
        // the shown address can only change if the picker recentres on it.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.8043);
        fix.setLongitude(51.4339);
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).simulateLocation(fix);

        assertTrue(AppHost.idleUntil(() -> TAJRISH.equals(shortAddress(picker)), WAIT));
    }

    @Test
    public void withoutALocationTheFirstFixCentresThePickerAndNoPickerKeepsListening() {
        MainActivity main = startApp();
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        // With no last known network location the picker has no position to open on, so only the
        // simulated location can centre it.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
        OrderActivity order = openOrderForm(main);
        order.findViewById(R.id.from_address).performClick();
        SelectAddressActivity picker = AppHost.follow(SelectAddressActivity.class, WAIT);
        map(picker);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.8043);
        fix.setLongitude(51.4339);
        shadowOf(locationManager).simulateLocation(fix);
        assertTrue(AppHost.idleUntil(() -> TAJRISH.equals(shortAddress(picker)), WAIT));
        // Once the single location update has been used, no listener declared in
        // SelectAddressActivity may still be registered.
        assertFalse("the one fix is taken", pickerListens(locationManager));

        // A picker left before any fix stops listening once it is gone.
        order.findViewById(R.id.from_address).performClick();
        // This picker is left before any location arrives; after leave returns, its listener must
        // already be removed.
        SelectAddressActivity left = AppHost.follow(SelectAddressActivity.class, WAIT);
        leave(left);
        assertFalse(pickerListens(locationManager));
    }

    /**
     * Matches by class-name prefix, so inner and anonymous listener classes of
     * SelectAddressActivity count too, while listeners of any other class are ignored.
     */
    private static boolean pickerListens(LocationManager locationManager) {
        for (LocationListener listener : shadowOf(locationManager).getLocationUpdateListeners()) {
            if (listener.getClass().getName().startsWith(SelectAddressActivity.class.getName())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void threeLettersSearchPlacesAndAPickedOneMovesTheMap() {
        OrderActivity order = openOrderForm(startApp());
        SelectAddressActivity picker = openPicker(order.findViewById(R.id.from_address));
        ListView results = picker.findViewById(R.id.listView);
        EditText field = picker.findViewById(R.id.short_address);
        // The map has settled: its last address and couriers have come in.
        assertTrue(AppHost.idleUntil(() -> !text(picker.findViewById(R.id.drivers_count)).isEmpty(), WAIT));
        // A condition that is never true turns idleUntil into a plain pause: about half a second
        // of pumping so late answers land before the search starts.
        AppHost.idleUntil(() -> false, 500);

        picker.findViewById(R.id.search).performClick();
        // With two letters nothing is searched: after a second of pumping the list still has no
        // adapter at all. The third letter is what starts the search.
        field.setText("بر");
        AppHost.idleUntil(() -> false, 1000);
        assertNull(results.getAdapter());
        field.setText("برج");
        assertTrue(AppHost.idleUntil(() -> results.getChildCount() == 1, WAIT));
        // A second tap on the field keeps the query; a query that matches nothing empties the list.
        field.performClick();
        assertEquals("برج", field.getText().toString());
        field.setText("ققق");
        // A query with no matches sets an empty adapter rather than none, and the progress bar
        // must be hidden afterwards.
        assertTrue(AppHost.idleUntil(() -> results.getAdapter().isEmpty(), WAIT));
        assertEquals(View.GONE, picker.findViewById(R.id.progressbar).getVisibility());
        field.setText("برج");
        assertTrue(AppHost.idleUntil(() -> results.getChildCount() == 1, WAIT));
        assertEquals("برج میلاد, منطقه ۲, گیشا", text(results.getChildAt(0).findViewById(R.id.address)));

        // Picking the row hides the list and moves the camera to latitude 35.7448 (checked to
        // within 1e-6), and the re-geocoded address then contains the place name.
        results.performItemClick(results.getChildAt(0), 0, 0);
        assertEquals(View.GONE, results.getVisibility());
        assertTrue(AppHost.idleUntil(() -> shortAddress(picker).contains("برج میلاد"), WAIT));
        assertEquals(35.7448, map(picker).getCameraPosition().target.latitude, 1e-6);
        // Another second of pumping, so that answers arriving late cannot bring the progress bar
        // back unnoticed.
        AppHost.idleUntil(() -> false, 1000);
        assertEquals(View.GONE, picker.findViewById(R.id.progressbar).getVisibility());
    }

    @Test
    public void theFormReturnsItsFieldsTheBookmarkSavesAndTheAddressBookFillsTheForm() {
        OrderActivity order = openOrderForm(startApp());
        SelectAddressActivity picker = openPicker(order.findViewById(R.id.from_address));
        // With nothing saved, the address book shows a toast and a dialog; the dialog is dismissed
        // so that the later getLatestDialog call finds the second book.
        picker.findViewById(R.id.address_book).performClick();
        assertTrue(AppHost.idleUntil(() -> AppHost.toasts(picker).contains("آدرسی ثبت نشده است"), WAIT));
        ShadowDialog.getLatestDialog().dismiss();

        // The first confirm opens the detail form, prefilled from the logged-in user with MOBILE
        // as the phone; the second confirm returns the result.
        picker.findViewById(R.id.confirm).performClick();
        assertEquals("سارا کاظمی", field(picker, R.id.name).getText());
        assertEquals(MOBILE, field(picker, R.id.phone).getText());
        field(picker, R.id.plate).setText("12");
        field(picker, R.id.unit).setText("3");
        field(picker, R.id.detail_long_address).setText("زنگ دوم");
        picker.findViewById(R.id.address_bookmark).performClick();
        picker.findViewById(R.id.confirm).performClick();
        // The result carries the AddressBean under "addressBean" and the bookmark flag under
        // "bookmarked".
        Intent result = shadowOf(picker).getResultIntent();
        AddressBean origin = result.getParcelableExtra("addressBean");
        assertEquals(Arrays.asList(VANAK, "سارا کاظمی", MOBILE, "12", "3", "زنگ دوم"), Arrays.asList(origin.getAddress(),
                origin.getName(), origin.getPhone(), origin.getPlate(), origin.getUnit(), origin.getDesc()));
        assertTrue(result.getBooleanExtra("bookmarked", false));
        // deliver hands the picker's result back to the order form, whose origin row must then
        // show VANAK.
        deliver(order, picker);
        assertEquals(VANAK, text(view(order, R.id.from_address)));

        // The bookmark saved above must now be the only row of the book; subList(1, 3) takes the
        // second and third visible texts of that row, the name and the address.
        SelectAddressActivity second = openPicker(destinationRow(order, 0));
        second.findViewById(R.id.address_book).performClick();
        ListView book = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        assertTrue(AppHost.idleUntil(() -> book.getChildCount() == 1, WAIT));
        assertEquals(Arrays.asList("سارا کاظمی", VANAK).toString(),
                AppHost.visibleTexts(book.getChildAt(0)).subList(1, 3).toString());
        // Choosing the entry fills name, phone, plate and unit and moves the map back to VANAK; a
        // single confirm then finishes the picker.
        book.performItemClick(book.getChildAt(0), 0, 0);
        assertEquals(Arrays.asList("سارا کاظمی", MOBILE, "12", "3"), Arrays.asList(field(second, R.id.name).getText(),
                field(second, R.id.phone).getText(), field(second, R.id.plate).getText(), field(second, R.id.unit).getText()));
        assertTrue(AppHost.idleUntil(() -> VANAK.equals(shortAddress(second)), WAIT));
        second.findViewById(R.id.confirm).performClick();
        assertTrue(second.isFinishing());
    }

    @Test
    public void anEmptyAddressIsRefused() {
        OrderActivity order = openOrderForm(startApp());
        SelectAddressActivity picker = openPicker(order.findViewById(R.id.from_address));
        // Confirm is pressed twice before the swiped point's address has come back, so the long
        // address is still empty and the picker must stay open.
        swipe(picker, 0, TO_TAJRISH);
        // The new point's address has not come back yet.
        picker.findViewById(R.id.confirm).performClick();
        picker.findViewById(R.id.confirm).performClick();

        assertFalse(picker.isFinishing());
        assertEquals("این فیلد نباید خالی باشد", field(picker, R.id.long_address).getEditText().getError().toString());
    }

    /**
     * Typed lookup, so callers use getText, setText and getEditText on HEditTextView without
     * casting.
     */
    private static HEditTextView field(SelectAddressActivity picker, int id) {
        return picker.findViewById(id);
    }
}
