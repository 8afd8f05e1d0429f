package co.zalretra.hamloo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import co.zalretra.hamloo.activity.AddCreditActivity;
import co.zalretra.hamloo.activity.MainActivity;
import co.zalretra.hamloo.activity.PayBankActivity;
import co.zalretra.hamloo.model.AddCreditResponseBean;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WalletTest extends AppTest {

    /**
     * Base of the API the transactions test calls directly with the logIn token, without going
     * through any screen.
     */
    private static final String API = "https://samplecorp.example/api/v1.1/";

    @Test
    public void addCreditGoesToTheBankAndItsLinkBringsBackTheOutcome() {
        logIn();
        AddCreditActivity credit = openAddCredit(openProfile());
        EditText amount = credit.findViewById(R.id.amount);
        assertEquals("10,000", amount.getText().toString());
        // A preset button replaces the amount rather than adding to it: fifty and then twenty
        // leaves 20,000, not 70,000.
        credit.findViewById(R.id.fifty).performClick();
        assertEquals("50,000", amount.getText().toString());
        credit.findViewById(R.id.twenty).performClick();
        assertEquals("20,000", amount.getText().toString());

        // the bank stand-in answers unpaid: the failure dialog, and the credit stays
        credit.findViewById(R.id.bank).performClick();
        // Nothing marked this payment paid, so the link on its page leads to the failure dialog.
        MainActivity failed = followBankLink(bankPage());
        // AddCreditActivity has already finished by the time the app returns from the bank.
        assertTrue(credit.isFinishing());
        assertEquals("افزایش اعتبار انجام نشد", dialogMessage());
        // The credit is read only once the progress bar is hidden, so the check sees the value
        // loaded on return, not an earlier one.
        assertTrue(AppHost.idleUntil(() -> !progressShown(failed), 10000));
        assertEquals("0 تومان", text(failed, R.id.credit));

        // a typed amount, marked paid by the bank: the success dialog and the new credit
        AddCreditActivity again = openAddCredit(failed);
        EditText typed = again.findViewById(R.id.amount);
        // setText rather than key events, so the grouping to 1,234,567 must come from a
        // text-change hook on the field, not from key handling.
        typed.setText("1234567");
        assertEquals("1,234,567", typed.getText().toString());
        again.findViewById(R.id.bank).performClick();
        Uri page = bankPage();
        // The payment id is the page URL's last path segment. It is marked paid before the page is
        // fetched, so the page's link carries the success outcome.
        backend.markPaid(page.getLastPathSegment());
        MainActivity paid = followBankLink(page);
        assertEquals("اعتبار شما افزایش یافت", dialogMessage());
        // Polled for up to 10 s because the credit text updates after a load, not at once.
        assertTrue(AppHost.idleUntil(() -> text(paid, R.id.credit).equals("1,234,567 تومان"), 10000));
    }

    @Test
    public void decimalOrZeroAmountIsRefusedWithTheFieldErrorAndNoDeposit() {
        logIn();
        // Launched directly rather than from the profile tab, since this test needs no
        // MainActivity.
        Activity credit = AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), AddCreditActivity.class));
        EditText amount = credit.findViewById(R.id.amount);
        for (String typed : new String[]{"7500.5", "0"}) {
            // The error and the text are cleared every round, so the second value cannot pass on
            // the first round's leftover error.
            amount.setError(null);
            amount.setText("");
            // Typed as virtual-keyboard key events, so any key listener or input filter on the
            // field sees each character, including the '.' of "7500.5".
            for (KeyEvent key : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(typed.toCharArray())) {
                amount.dispatchKeyEvent(key);
            }
            credit.findViewById(R.id.bank).performClick();
            // A decimal and zero both get the same field error.
            assertEquals("مبلغ وارد شده معتبر نیست", String.valueOf(amount.getError()));
            // a deposit request would show the progress at once
            assertFalse(progressShown(credit));
        }
        // A refused amount leaves the screen open for another try.
        assertFalse(credit.isFinishing());
    }

    @Test
    public void bankPageShowsTheGatewayReportsTheOutcomeAndLeavesOnASecondBack() {
        // Passed to PayBankActivity as the redirect_url of an AddCreditResponseBean; see openBank.
        String url = "https://samplecorp.example/bank/pay/1000";
        PayBankActivity bank = openBank(url);
        WebView web = bank.findViewById(R.id.webview);
        assertEquals(url, text(bank, R.id.url));
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // An ordinary https link loads in the same WebView and does not end the activity.
        client.shouldOverrideUrlLoading(web, "https://samplecorp.example/bank/confirm");
        assertEquals("https://samplecorp.example/bank/confirm", shadowOf(web).getLastLoadedUrl());
        assertFalse(bank.isFinishing());
        client.onPageFinished(web, "hamloo://buysuccessful");
        assertTrue(bank.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(bank).getResultCode());

        PayBankActivity failing = openBank(url);
        WebView failingWeb = failing.findViewById(R.id.webview);
        shadowOf(failingWeb).getWebViewClient().onPageFinished(failingWeb, "hamloo://buyfailed");
        assertTrue(failing.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(failing).getResultCode());

        PayBankActivity leaving = openBank(url);
        // The first back press only shows a toast, polled for up to 5 s. The second press finishes
        // the activity as cancelled.
        leaving.onBackPressed();
        assertTrue(AppHost.idleUntil(() -> AppHost.toasts(leaving)
                .contains("برای خروج از درگاه پرداخت، دوباره دکمه بازگشت را بزنید"), 5000));
        assertFalse(leaving.isFinishing());
        leaving.onBackPressed();
        assertTrue(leaving.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(leaving).getResultCode());
    }

    @Test
    public void transactionsShowTypeDateAmountSignAndOrder() {
        String token = logIn();
        // a paid deposit of 30,000, then an order paid from the credit
        String payment = new Gson().fromJson(AppHost.http("POST", API + "transactions/deposit", token,
                "{\"amount\":30000}"), JsonObject.class).get("payment_id").getAsString();
        // The deposit of 30,000 is made over HTTP and its payment_id is marked paid. The bank page
        // is then fetched as a browser would, as in the first test's paid path.
        backend.markPaid(payment);
        AppHost.http("GET", "https://samplecorp.example/bank/pay/" + payment, null, null);
        // An order paid from the credit. Its reply gives the uid and total_cost that the
        // withdrawal row is checked against.
        JsonObject order = new Gson().fromJson(AppHost.http("POST", API + "orders/create", token,
                "{\"origin\":{\"lat\":35.70,\"lng\":51.39},\"destinations\":[{\"lat\":35.7575,\"lng\":51.4096}],"
                        + "\"payment_type\":\"credit\"}"), JsonObject.class);

        MainActivity main = openProfile();
        main.findViewById(R.id.transactions).performClick();
        // Exactly two rows, the withdrawal and the deposit, are awaited before any child is read.
        assertTrue(AppHost.idleUntil(() -> rows(main) == 2, 10000));
        // The newest entry comes first: child 0 is the later order withdrawal and child 1 the
        // earlier deposit.
        View withdraw = ((ListView) main.findViewById(R.id.listview)).getChildAt(0);
        assertEquals("کاهش موجودی برای سفارش " + order.get("uid").getAsString(), text(withdraw, R.id.desc));
        // The withdrawal shows no minus sign, only the minus drawable. Its amount is grouped with
        // Locale.US, so a total_cost of 12345 must read "12,345 تومان".
        assertEquals(String.format(Locale.US, "%,d تومان", order.get("total_cost").getAsInt()), text(withdraw, R.id.income));
        assertEquals(R.drawable.minus, shadowOf(((ImageView) withdraw.findViewById(R.id.is_increase)).getDrawable())
                .getCreatedFromResId());
        // A four-digit year starting with 14, then a two-digit month and day, the word "ساعت" and
        // a two-digit hour and minute.
        assertTrue(text(withdraw, R.id.date).matches("14\\d\\d/\\d\\d/\\d\\d ساعت \\d\\d:\\d\\d"));
        View deposit = ((ListView) main.findViewById(R.id.listview)).getChildAt(1);
        // The deposit description is matched exactly, including its trailing space.
        assertEquals("افزایش موجودی ", text(deposit, R.id.desc));
        assertEquals("30,000 تومان", text(deposit, R.id.income));
        assertEquals(R.drawable.plus3, shadowOf(((ImageView) deposit.findViewById(R.id.is_increase)).getDrawable())
                .getCreatedFromResId());
    }

    @Test
    public void noTransactionsSaysSo() {
        logIn();
        MainActivity main = openProfile();
        main.findViewById(R.id.transactions).performClick();
        // An empty history gives a toast instead of rows.
        assertTrue(AppHost.idleUntil(() -> AppHost.toasts(main).contains("تراکنشی ثبت نشده است"), 10000));
    }

    private MainActivity openProfile() {
        // Started from the launcher intent so the splash screen runs as it does for a user.
        Activity splash = AppHost.launch(AppHost.launcherIntent());
        VideoView video = splash.findViewById(R.id.video);
        // The splash moves on only when its video completes, so the completion listener is fired
        // by hand with a null player.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        MainActivity main = AppHost.follow(MainActivity.class, 10000);
        // tab3 holds the add_credit button. The result of the 2 s wait is not asserted, so a slow
        // tab surfaces later as a null view.
        main.findViewById(R.id.tab3).performClick();
        AppHost.idleUntil(() -> main.findViewById(R.id.add_credit) != null, 2000);
        return main;
    }

    private static AddCreditActivity openAddCredit(MainActivity main) {
        main.findViewById(R.id.add_credit).performClick();
        // AppHost.follow waits up to 5 s for the AddCreditActivity started by the click.
        return AppHost.follow(AddCreditActivity.class, 5000);
    }

    /** The page the app hands to the browser. */
    private static Uri bankPage() {
        // A one-element array lets the polling lambda hand the found intent out.
        Intent[] view = new Intent[1];
        assertTrue(AppHost.idleUntil(() -> {
            // getNextStartedActivity removes each intent it returns, so any started intent that is
            // not ACTION_VIEW is discarded while polling.
            view[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return view[0] != null && Intent.ACTION_VIEW.equals(view[0].getAction());
        }, 10000));
        return view[0].getData();
    }

    /** Plays the browser: loads the bank page and follows its link back into the app. */
    private static MainActivity followBankLink(Uri page) {
        // The page is fetched without a token, as a browser would. Only the first href with the
        // hamloo scheme is followed.
        Matcher link = Pattern.compile("href=\"(hamloo://[^\"]+)\"").matcher(AppHost.http("GET", page.toString(), null, null));
        assertTrue(link.find());
        // CATEGORY_BROWSABLE is added as a browser does when following a link, so only links the
        // app accepts from a browser match.
        AppHost.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link.group(1))).addCategory(Intent.CATEGORY_BROWSABLE));
        return AppHost.follow(MainActivity.class, 5000);
    }

    private static String dialogMessage() {
        // The most recent dialog is taken to be the outcome dialog, and it must still be showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(R.id.message)).getText().toString();
    }

    private static PayBankActivity openBank(String url) {
        // Built from JSON so only redirect_url is set on the bean.
        AddCreditResponseBean bean = new Gson().fromJson("{\"redirect_url\":\"" + url + "\"}", AddCreditResponseBean.class);
        // setup() takes the activity through create, start and resume, so the WebView has already
        // loaded the URL when it is returned.
        return Robolectric.buildActivity(PayBankActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PayBankActivity.class).putExtra("payBean", bean)).setup().get();
    }

    private static int rows(MainActivity main) {
        ListView list = main.findViewById(R.id.listview);
        // Gives 0 until the list is inflated, so polling before the list appears does not throw.
        // getChildCount counts only rows that have been laid out.
        return list == null ? 0 : list.getChildCount();
    }

    private static boolean progressShown(Activity activity) {
        // Every activity passed here must have a progressbar view, or this throws.
        return activity.findViewById(R.id.progressbar).getVisibility() == View.VISIBLE;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
