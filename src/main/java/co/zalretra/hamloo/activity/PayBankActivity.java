/*
 * Shows a bank payment page in a WebView and turns the page's URL into the activity result for its
 * caller. onCreate reads the redirect URL from the "payBean" parcelable extra and loads it. The
 * WebViewClient then watches every navigation and every finished page: it finishes with RESULT_OK
 * when a URL contains "buysuccessful" and with RESULT_CANCELED when it contains "buyfailed". The
 * back button needs two presses before it cancels.
 */
package co.zalretra.hamloo.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import co.zalretra.hamloo.R;
import co.zalretra.hamloo.model.AddCreditResponseBean;
import co.zalretra.hamloo.util.AppUtils;
import co.zalretra.hamloo.widget.CircularProgress;

public class PayBankActivity extends BaseActivity {

    private CircularProgress progressBar;
    private TextView urlText;
    private WebView webView;

    private AddCreditResponseBean creditBean;
    /**
     * Counts back presses. Only the first press warns, and only the second press resets it to
     * zero, so a second press at any later time cancels.
     */
    private int backPressCount = 0;

    private boolean successRedirected = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_bank);

        // The activity must be started with a "payBean" extra: getExtras() and getRedirect_url()
        // are both called without a null check, so a launch without it throws here.
        creditBean = getIntent().getExtras().getParcelable("payBean");

        progressBar = (CircularProgress) findViewById(R.id.web_progressBar);
        progressBar.setVisibility(View.GONE);

        final String bank_url = creditBean.getRedirect_url();
        AppUtils.log("bank_url = " + bank_url);

        urlText = (TextView) findViewById(R.id.url);
        urlText.setText(bank_url);

        webView =  (WebView) findViewById(R.id.webview);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                urlText.setText(url);
                AppUtils.log("setWebViewClient url = " + url);
                if (url.contains("buysuccessful")) {
                    if (successRedirected) {
                        successRedirected = false;
                    }
                    setResult(RESULT_OK);
                    finish();
                } else if (url.contains("buyfailed")) {
                    setResult(RESULT_CANCELED);
                    finish();
                } else if (url.contains("shaparak.ir")) {
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, String address) {
                urlText.setText(address);
                if (address.contains("buysuccessful")) {
                    if (!successRedirected) {
                        successRedirected = true;
                    }
                    setResult(RESULT_OK);
                    finish();
                }
                view.loadUrl(address); // load url in this webview
                return true;
            }
        });

        webView.loadUrl(bank_url);
    }

    @Override
    public void onBackPressed() {
        if (backPressCount == 0) {
            AppUtils.showToastRes(PayBankActivity.this, R.string.buy_gate2, true);
            backPressCount++;
        } else {
            backPressCount = 0;
            setResult(RESULT_CANCELED);
            finish();
        }
    }
}
