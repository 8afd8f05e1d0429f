/*
 * Tests InvoiceActivity. For a finished order opened from the orders list, the activity downloads
 * the invoice, writes it under external storage, starts a chooser offering it to a PDF viewer, and
 * then finishes. For an order the server refuses, it shows an error toast, stays open and starts
 * nothing. Setup uses AppTest's helpers together with OrdersListTest's static helpers for the list
 * screen.
 */
package co.zalretra.hamloo;

import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import co.zalretra.hamloo.activity.InvoiceActivity;
import co.zalretra.hamloo.activity.MainActivity;
import co.zalretra.hamloo.model.OrderBean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InvoiceTest extends AppTest {

    @Test
    public void invoiceOfAFinishedOrderIsSavedAndOfferedToAPdfViewer() throws Exception {
        String uid = placeOrder(logIn(), "sender", "خیابان آزادی").get("uid").getAsString();
        backend.courierAccept(uid, "رضا", "احمدی", "09120000001", "12ب345-11", 35.7, 51.4);
        // The order is put in status 8 before the list loads. The switch selects the tab whose
        // first row has the factor button that opens the invoice.
        backend.courierSetStatus(uid, 8);
        MainActivity main = OrdersListTest.main();
        ListView list = OrdersListTest.ordersTab(main);
        main.findViewById(R.id.switch_).performClick();
        OrdersListTest.row(list, 0).findViewById(R.id.factor).performClick();

        InvoiceActivity invoice = AppHost.follow(InvoiceActivity.class, 5000);
        // Finishing follows starting the chooser; 10 seconds allow for the download and the file
        // write.
        assertTrue(AppHost.idleUntil(invoice::isFinishing, 10000));
        Intent chooser = shadowOf(invoice).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("باز کردن با", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The path comes from the view intent's URI and must lie in a "Hamloo" folder of external
        // storage. Its bytes, read as ASCII, must start with %PDF and mention the order uid.
        File file = new File(view.getData().getPath());
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Hamloo"), file.getParentFile());
        String pdf = new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII);
        assertTrue(pdf.startsWith("%PDF") && pdf.contains("Order: " + uid));
    }

    @Test
    public void aRefusedDownloadShowsTheErrorAndOffersNothing() throws Exception {
        // The order is never finished, and is passed as an OrderBean through a Gson round trip so
        // the activity can be launched directly.
        String order = placeOrder(logIn(), "sender", "خیابان آزادی").toString();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InvoiceActivity.class)
                .putExtra("order", new Gson().fromJson(order, OrderBean.class));
        InvoiceActivity invoice = (InvoiceActivity) AppHost.launch(intent);

        assertTrue(AppHost.idleUntil(() -> AppHost.toasts(invoice).contains("خطای نامشخص، دوباره تلاش کنید"), 10000));
        assertFalse(invoice.isFinishing());
        // No chooser may have been started after the refusal.
        assertEquals(null, shadowOf(invoice).getNextStartedActivity());
    }
}
