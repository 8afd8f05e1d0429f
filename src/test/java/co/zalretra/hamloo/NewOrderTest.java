/*
 * Takes the new-order jobs end to end with the OrderFlow steps. The app starts logged in at the
 * device location, and the home tab opens the order form. Addresses come from the picker, which
 * either confirms the map point or, after a finger drag, a new one. The form then prices the
 * route. Continue adds the FactorFragment review, and submitting it finishes the form. Its result
 * is delivered to main, which opens the search screen. Tests check the toasts of refused steps,
 * the rows of the destination list, the server's order list, the app's local order table and the
 * layout of long addresses.
 */
package co.zalretra.hamloo;

import android.animation.AnimationHandler;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import com.google.gson.Gson;
import com.google.gson.JsonArray;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import co.zalretra.hamloo.activity.MainActivity;
import co.zalretra.hamloo.activity.OrderActivity;
import co.zalretra.hamloo.activity.SearchActivity;
import co.zalretra.hamloo.activity.SelectAddressActivity;
import co.zalretra.hamloo.fragment.FactorFragment;
import co.zalretra.hamloo.fragment.OrderFragment;
import co.zalretra.hamloo.model.OrderBean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NewOrderTest extends OrderFlow {

    @Test
    public void newOrderFromTheHomeTabIsPricedReviewedSubmittedStoredAndSearched() {
        MainActivity main = startApp();
        OrderActivity order = openOrderForm(main);

        // The origin is taken where the picker opens, at the device location, with no drag.
        String origin = confirm(order, openPicker(order.findViewById(R.id.from_address)));
        assertEquals(origin, text(view(order, R.id.from_address)));
        SelectAddressActivity picker = openPicker(destinationRow(order, 0));
        drag(picker, 0, TO_TAJRISH);
        String destination = confirm(order, picker);
        assertTrue(destination.contains("تجریش"));
        // The total shows as ASCII digits and commas followed by the currency word, once the route
        // is priced.
        assertTrue(AppHost.idleUntil(() -> text(view(order, R.id.total_amount)).matches("[\\d,]+ تومان"), WAIT));
        String price = text(view(order, R.id.total_amount));

        ((EditText) view(order, R.id.note)).setText("زنگ دوم");
        // The payer is the sender; payment stays at its default, which the review shows as cash.
        view(order, R.id.sender).performClick();
        view(order, R.id.cont).performClick();

        View review = waitForReview(order).getView();
        // The review's destination text fills later than its view, so the test waits for it before
        // reading all texts.
        assertTrue(AppHost.idleUntil(() -> AppHost.visibleTexts(review).contains(destination), WAIT));
        List<String> texts = AppHost.visibleTexts(review);
        assertTrue(texts.toString(), texts.contains(origin) && texts.contains(destination) && texts.contains(price));
        assertTrue(texts.contains("زنگ دوم"));
        assertTrue(texts.contains("پرداخت کننده: فرستنده") && texts.contains("نوع پرداخت: نقدی"));
        // The distance is written with Persian digits and decimal sign, with two decimals.
        assertTrue(texts.toString(), text(review.findViewById(R.id.distance)).matches("مسافت: [۰-۹]+٫[۰-۹]{2} کیلومتر"));

        // A second tap before the answer places nothing more.
        tap(review.findViewById(R.id.cont));
        // tap sends touch events, which the submit button ignores once disabled, unlike
        // performClick. The single order checked below shows the second tap placed nothing.
        tap(review.findViewById(R.id.cont));
        assertTrue(AppHost.idleUntil(order::isFinishing, WAIT));
        // The finished form's result reaches main, which then opens the search screen.
        deliver(main, order);
        SearchActivity search = AppHost.follow(SearchActivity.class, WAIT);
        String token = HamlooApplication.getInstance().getPreferences().getString("PREF_TOKEN", "");
        // The server must list exactly one order for this user's token.
        assertEquals(1, new Gson().fromJson(AppHost.http("GET", "https://samplecorp.example/api/v1.1/orders/mine",
                token, null), JsonArray.class).size());
        OrderBean placed = searchedOrder(search);
        assertEquals(1, placed.getStatus());
        assertEquals("sender", placed.getPayer());
        List<String> stored = storedOrders();
        assertEquals(1, stored.size());
        // The one locally stored order's JSON carries the uid of the order the search screen got.
        assertTrue(stored.get(0).contains(placed.getUid()));
    }

    @Test
    public void continueRefusesAMissingOriginFirstDestinationOrPaymentChoice() {
        OrderActivity order = openOrderForm(startApp());

        view(order, R.id.cont).performClick();
        // The checks run in order: origin first, then destination, then payer and payment; each
        // refusal here is the only toast expected.
        assertEquals("[آدرس مبدا را انتخاب کنید]", AppHost.toasts(order).toString());
        destinationRow(order, 0).performClick();
        // With no origin, tapping a destination starts no activity.
        assertNull("a destination waits for the origin", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        confirm(order, openPicker(order.findViewById(R.id.from_address)));
        view(order, R.id.cont).performClick();
        assertEquals("[آدرس مقصد را انتخاب کنید]", AppHost.toasts(order).toString());
        view(order, R.id.add_destination).performClick();
        // A second row is refused while the first is blank, so the count stays 1.
        assertEquals("[ابتدا آدرس مقصد قبلی را وارد کنید]", AppHost.toasts(order).toString());
        assertEquals(1, destinationTexts(order).size());

        SelectAddressActivity picker = openPicker(destinationRow(order, 0));
        drag(picker, 0, TO_TAJRISH);
        confirm(order, picker);
        view(order, R.id.cont).performClick();
        assertEquals("[پرداخت کننده و نوع پرداخت را انتخاب کنید]", AppHost.toasts(order).toString());
        // No review fragment was added while a choice was missing.
        assertNull(order.getSupportFragmentManager().findFragmentByTag(FactorFragment.class.getCanonicalName()));
    }

    @Test
    public void rowsAreAddedAndRemovedWithTheirPriceAndTheRecipientPaysCashForOneDestinationOnly() {
        OrderActivity order = openOrderForm(startApp());
        fillRoute(order);
        // The single-destination total and origin, compared against after rows change.
        String one = total(order), origin = text(view(order, R.id.from_address));

        view(order, R.id.add_destination).performClick();
        // The new row shows the placeholder until an address is picked.
        assertEquals("آدرس مقصد", destinationTexts(order).get(1));
        SelectAddressActivity picker = openPicker(destinationRow(order, 1));
        // The picker opens at the previous destination, so this drag goes from Tajrish to Milad
        // tower.
        drag(picker, TO_MILAD_X, TO_MILAD_Y);
        String milad = confirm(order, picker);
        assertTrue(milad.contains("برج میلاد"));
        // price(one) parses the earlier text, and the two-destination price must exceed it.
        assertTrue(AppHost.idleUntil(() -> price(order) > price(one), WAIT));

        view(order, R.id.receipent).performClick();
        view(order, R.id.credit_image).performClick();
        // With the recipient paying, tapping credit leaves cash selected.
        assertEquals(R.drawable.cash_selected, shadowOf(((ImageView) view(order, R.id.cash_image)).getDrawable()).getCreatedFromResId());
        view(order, R.id.cont).performClick();
        // Recipient payment is refused while two destinations exist.
        assertEquals("[پرداخت توسط گیرنده فقط برای یک مقصد ممکن است]", AppHost.toasts(order).toString());

        // Called for its wait only, so that child 1 exists before the delete button is looked up.
        destinationRow(order, 1);
        ((ListView) view(order, R.id.destinations_listview)).getChildAt(1).findViewById(R.id.delete_dst_ib).performClick();
        assertEquals(1, destinationTexts(order).size());
        // Removing the row brings the total back to exactly the single-destination text.
        assertTrue(AppHost.idleUntil(() -> total(order).equals(one), WAIT));

        // The price asked for by the return drops a row left blank, from the list shown too.
        view(order, R.id.add_destination).performClick();
        // The new second row is still blank.
        assertEquals(2, destinationTexts(order).size());
        view(order, R.id.return_checkbox).performClick();
        assertTrue(AppHost.idleUntil(() -> price(order) > price(one), WAIT));
        assertEquals(1, destinationTexts(order).size());
        view(order, R.id.cont).performClick();
        View review = waitForReview(order).getView();
        assertTrue(AppHost.idleUntil(() -> AppHost.visibleTexts(review).contains("پرداخت کننده: گیرنده"), WAIT));
        List<String> texts = AppHost.visibleTexts(review);
        // The review lists the origin twice, at the start and as the return point.
        assertEquals("origin, destination, origin again", 2, Collections.frequency(texts, origin));
        assertTrue(texts.contains("نوع پرداخت: نقدی"));
    }

    @Test
    public void aCreditOrderBeyondTheBalanceShowsTheServersRefusalAndStoresNothing() {
        OrderActivity order = openOrderForm(startApp());
        fillRoute(order);
        String origin = text(view(order, R.id.from_address));
        ((EditText) view(order, R.id.promotion)).setText("HAMLOO10");
        // Credit as payment is offered to the sender, and it shows the add-credit row.
        view(order, R.id.sender).performClick();
        view(order, R.id.credit_image).performClick();
        assertEquals(View.VISIBLE, view(order, R.id.add_credit_rel).getVisibility());
        view(order, R.id.cont).performClick();

        View review = waitForReview(order).getView();
        assertTrue(AppHost.idleUntil(() -> AppHost.visibleTexts(review).contains("نوع پرداخت: اعتباری"), WAIT));
        review.findViewById(R.id.cont).performClick();
        // Waits for any toast, then requires it to be the balance refusal alone.
        assertTrue(AppHost.idleUntil(() -> !AppHost.toasts(order).isEmpty(), WAIT));
        assertEquals("[اعتبار شما برای پرداخت این سفارش کافی نیست]", AppHost.toasts(order).toString());
        // The form stays open and the local order table stays empty.
        assertFalse(order.isFinishing());
        assertTrue(storedOrders().isEmpty());

        // Back from the review returns to the form as it was filled.
        order.onBackPressed();
        // Back swaps the review for the form, so the test waits until OrderFragment is attached
        // and its views exist again.
        assertTrue(AppHost.idleUntil(() -> order.getSupportFragmentManager().findFragmentByTag(OrderFragment.TAG) != null
                && view(order, R.id.promotion) != null, WAIT));
        assertEquals(origin, text(view(order, R.id.from_address)));
        assertEquals("HAMLOO10", text(view(order, R.id.promotion)));
        assertEquals(1, destinationTexts(order).size());
        // One pulse running shows going to the review and back did not add a second one.
        assertEquals("the box pulses once through the steps", 1, pulses(order));
    }

    /** The pulses of the step indicator's box that are running. */
    private static long pulses(OrderActivity order) {
        // Reads the private list of running animation callbacks from AnimationHandler through
        // reflection. It counts the AnimatorSets whose first child animates the box view, so the
        // count depends on that field name.
        List<?> running = ReflectionHelpers.getField(AnimationHandler.getInstance(), "mAnimationCallbacks");
        View box = order.findViewById(R.id.box);
        return running.stream().filter(animation -> animation instanceof AnimatorSet && ((ObjectAnimator)
                ((AnimatorSet) animation).getChildAnimations().get(0)).getTarget() == box).count();
    }

    @Test
    public void reorderFromTheOrdersListOpensTheFormFilledFromThatOrder() {
        MainActivity main = startApp();
        OrderActivity order = openOrderForm(main);
        fillRoute(order);
        String one = total(order), origin = text(view(order, R.id.from_address));
        List<String> destinations = destinationTexts(order);
        // The first order is placed with the return to origin checked, so the reorder must bring
        // that back.
        view(order, R.id.return_checkbox).performClick();
        assertTrue(AppHost.idleUntil(() -> price(order) > price(one), WAIT));
        String price = total(order);
        ((EditText) view(order, R.id.note)).setText("زنگ دوم");
        view(order, R.id.sender).performClick();
        view(order, R.id.cont).performClick();
        waitForReview(order).getView().findViewById(R.id.cont).performClick();
        assertTrue(AppHost.idleUntil(order::isFinishing, WAIT));
        deliver(main, order);
        AppHost.follow(SearchActivity.class, WAIT);

        // Row 0 of the orders tab is taken as the order just placed; its reorder button opens a
        // new form.
        newestOrderRow(main).findViewById(R.id.reorder).performClick();
        OrderActivity again = AppHost.follow(OrderActivity.class, WAIT);
        assertEquals(origin, text(view(again, R.id.from_address)));
        assertEquals(destinations, destinationTexts(again));
        assertTrue(((CheckBox) view(again, R.id.return_checkbox)).isChecked());
        assertEquals("زنگ دوم", text(view(again, R.id.note)));

        // The payer is chosen again before continuing.
        view(again, R.id.sender).performClick();
        view(again, R.id.cont).performClick();
        View review = waitForReview(again).getView();
        // The review of the reorder shows the same price as the first order with its return.
        assertTrue(AppHost.idleUntil(() -> AppHost.visibleTexts(review).contains(price), WAIT));
        review.findViewById(R.id.cont).performClick();
        assertTrue(AppHost.idleUntil(again::isFinishing, WAIT));
        deliver(main, again);
        AppHost.follow(SearchActivity.class, WAIT);
        // Both orders, the first and the reorder, are in the local table.
        assertEquals(2, storedOrders().size());
    }

    @Test
    public void leavingTheFormRightAfterAPickDropsThePriceItWouldAskFor() {
        OrderActivity order = openOrderForm(startApp());
        confirm(order, openPicker(order.findViewById(R.id.from_address)));
        confirm(order, openPicker(destinationRow(order, 0)));
        // Leaving comes before the form's delayed price request; the second that follows lets that
        // delay pass with the screen destroyed.
        leave(order);
        AppHost.idleUntil(() -> false, 1000);
        assertTrue(order.isDestroyed());
    }

    @Test
    public void atMostTenDestinationRowsCanBeAdded() {
        OrderActivity order = openOrderForm(startApp());
        fillRoute(order);
        // Rows 1 to 9 are added on top of the row fillRoute filled, making 10.
        for (int row = 1; row < 10; row++) {
            assertEquals(View.VISIBLE, view(order, R.id.add_destination).getVisibility());
            view(order, R.id.add_destination).performClick();
            // The picker opens at the last destination, taken as it is; the form asks for the new
            // price 0.7 s later, and the user waits for it before adding the next row.
            confirm(order, openPicker(destinationRow(order, row)));
            // 800 ms is longer than the form's 0.7 s price delay.
            AppHost.idleUntil(() -> false, 800);
        }
        assertEquals(10, destinationTexts(order).size());
        // At 10 rows both the add button and its description hide.
        assertEquals(View.GONE, view(order, R.id.add_destination).getVisibility());
        assertEquals(View.GONE, view(order, R.id.add_destination_desc).getVisibility());

        ((ListView) view(order, R.id.destinations_listview)).getChildAt(9).findViewById(R.id.delete_dst_ib).performClick();
        // Deleting the tenth row shows the add button again.
        assertEquals(9, destinationTexts(order).size());
        assertEquals(View.VISIBLE, view(order, R.id.add_destination).getVisibility());
    }

    /** Real glyph widths, so that a long address would wrap as on a phone. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void destinationRowsWithLongAddressesAreWhollyShownOnTheFormAndTheReview() {
        // Saves one address with a long text on the server for this user, so the picker's address
        // book holds exactly one entry.
        MainActivity main = startApp();
        String token = HamlooApplication.getInstance().getPreferences().getString("PREF_TOKEN", "");
        AppHost.http("POST", "https://samplecorp.example/api/v1.1/addresses", token, "{\"title\":\"خانه\",\"name\":\"خانه\","
                + "\"address\":\"تهران، خیابان ولیعصر، بالاتر از میدان ونک، کوچه شهید نیلوفر، پلاک ۱۲، ساختمان نگین، طبقه سوم، واحد ۹\","
                + "\"plate\":\"12\",\"unit\":\"9\",\"phone\":\"021\",\"latitude\":35.7575,\"longitude\":51.4096,\"city\":\"تهران\"}");
        OrderActivity order = openOrderForm(main);
        confirm(order, openPicker(order.findViewById(R.id.from_address)));
        // Row 0 exists from the start, and rows 1 and 2 are added first.
        for (int row = 0; row < 3; row++) {
            if (row > 0) {
                view(order, R.id.add_destination).performClick();
            }
            SelectAddressActivity picker = openPicker(destinationRow(order, row));
            picker.findViewById(R.id.address_book).performClick();
            // The address book opens as a dialog holding the list.
            ListView book = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
            assertTrue(AppHost.idleUntil(() -> book.getChildCount() == 1, WAIT));
            book.performItemClick(book.getChildAt(0), 0, 0);
            // Picking from the book fills the form, so one confirm finishes the picker, unlike
            // confirm(), which clicks twice.
            picker.findViewById(R.id.confirm).performClick();
            deliver(order, picker);
            // the form asks for the price 0.7 s later; the user waits for it
            ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS);
            assertTrue(AppHost.idleUntil(() -> view(order, R.id.progressbar).getVisibility() == View.GONE, WAIT));
        }
        // The form's list must hold all three long rows with none cut off.
        assertRowsInside((ListView) view(order, R.id.destinations_listview), 3);

        view(order, R.id.sender).performClick();
        view(order, R.id.cont).performClick();
        // The review's list has one row more than the form's three.
        assertRowsInside(waitForReview(order).getView().findViewById(R.id.destinations_listview), 4);
    }

    /**
     * Waits for the row count and then asserts it, so a timeout fails here with the real count.
     * Only each row's bottom is checked against the list's height.
     */
    private static void assertRowsInside(ListView list, int rows) {
        AppHost.idleUntil(() -> list.getChildCount() == rows, WAIT);
        assertEquals(rows, list.getChildCount());
        for (int i = 0; i < rows; i++) {
            assertTrue("row " + i, list.getChildAt(i).getBottom() <= list.getHeight());
        }
    }

    private static String total(OrderActivity order) {
        return text(view(order, R.id.total_amount));
    }

    private static int price(OrderActivity order) {
        return price(total(order));
    }

    /**
     * Keeps only ASCII digits, so "12,500 تومان" gives "12500" and then 12500. A text with no
     * digits, such as the empty total before pricing, gives 0.
     */
    private static int price(String total) {
        String digits = total.replaceAll("[^0-9]", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
