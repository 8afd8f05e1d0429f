/*
 * Downloads the PDF invoice for the order passed in the "order" extra and hands it to an app
 * chooser. fetchInvoice shows the progress bar, builds an authenticated GET with OkHttp and
 * enqueues it. The callbacks run off the main thread, so each view change and toast is posted with
 * runOnUiThread. On success the body is copied to a new .pdf file, a chooser is started for it and
 * the activity finishes. On failure or a non-success status a toast is shown and the activity
 * stays open.
 */
package co.zalretra.hamloo.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import co.zalretra.hamloo.HamlooApplication;
import co.zalretra.hamloo.R;
import co.zalretra.hamloo.model.OrderBean;
import co.zalretra.hamloo.util.AppUtils;
import co.zalretra.hamloo.util.VolleyManager;
import co.zalretra.hamloo.widget.CircularProgress;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;

public class InvoiceActivity extends BaseActivity {

    /**
     * Hidden at start and shown while a download is in flight. Every callback path hides it again.
     */
    private CircularProgress progressBar;
    private OrderBean order;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invoice);

        //Fetch intent extras
        order = getIntent().getParcelableExtra("order");

        // Hidden here because fetchInvoice shows it as its first step.
        progressBar = (CircularProgress) findViewById(R.id.progressbar);
        progressBar.setVisibility(View.GONE);

        //Fetch invoice
        fetchInvoice();
    }

    /**
     * Needs order to be non-null, because its uid is read while the request URL is built.
     */
    private void fetchInvoice() {
        //Show progress
        progressBar.setVisibility(View.VISIBLE);

        //Get Token
        final String token = HamlooApplication.getInstance().getPreferences().getString("PREF_TOKEN", "");
        // Logs only whether a stored token exists, so the token value itself never reaches the
        // log.
        AppUtils.log("token present = " + !token.isEmpty());

        //Create an OkHttp client
        OkHttpClient client = new OkHttpClient();

        // The order uid is appended as the last path segment, and the stored token is sent as a
        // Bearer credential.
        Request request = new Request.Builder()
                .url("https://shop.example/api/v1.1/orders/invoice/" + order.getUid())
                .addHeader("Authorization", "Bearer " + token)
                .build();

        // enqueue returns at once. Exactly one of onFailure or onResponse runs later on an OkHttp
        // worker thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(final Request request, final IOException e) {
                // onFailure covers network-level errors such as no connection or a timeout. HTTP
                // error statuses arrive in onResponse instead.
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        AppUtils.showToastRes(InvoiceActivity.this, R.string.error_unknown, true);
                    }
                });
            }

            @Override
            public void onResponse(final Response response) throws IOException {
                // isSuccessful is true only for status codes 200 to 299. Any other status, such as
                // 401 or 404, takes this branch.
                if (!response.isSuccessful()) {
                    AppUtils.log("onResponse !success");
                    // The unread body is closed so the underlying connection is released.
                    response.body().close();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                            AppUtils.showToastRes(InvoiceActivity.this, R.string.error_unknown, true);
                        }
                    });
                } else {
                    AppUtils.log("onResponse success");
                    // The file is created and the body copied on the worker thread, before posting
                    // to the UI, so the disk write stays off the main thread.
                    final File file = AppUtils.createImageFile(".pdf");
                    AppUtils.copyStreamToFile(InvoiceActivity.this, response.body().byteStream(), file);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                            AppUtils.showToastRes(InvoiceActivity.this, R.string.success_invoice, false);
                            Intent target = new Intent(Intent.ACTION_VIEW);
                            target.setDataAndType(Uri.fromFile(file), "application/pdf");
                            // NO_HISTORY keeps the viewer activity out of the back stack once the
                            // user leaves it.
                            target.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            Intent intent = Intent.createChooser(target, getString(R.string.open));
                            startActivity(intent);
                            // Finishes right after starting the chooser, so leaving the viewer
                            // returns to the screen before this one.
                            finish();
                        }
                    });
                }
            }
        });

    }

    @Override
    protected void onStop() {
        super.onStop();
        VolleyManager.getInstance().cancelAll();
    }
}
