/*
 * Lets the user choose or type a credit amount and start a deposit through HamlooApi. Three preset
 * buttons highlight themselves, reset the other two and write their amount into the input; the
 * first preset is clicked on start so the field is never empty at first. The bank button reparses
 * the input, rejects amounts with a decimal point or that parse to zero, and on success opens the
 * returned redirect URL and finishes.
 */
package co.zalretra.hamloo.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import co.zalretra.hamloo.HamlooApi;
import co.zalretra.hamloo.HamlooApplication;
import co.zalretra.hamloo.R;
import co.zalretra.hamloo.model.AddCreditResponseBean;
import co.zalretra.hamloo.util.AppUtils;
import co.zalretra.hamloo.util.ThousandsSeparatorWatcher;
import co.zalretra.hamloo.widget.CircularProgress;
import co.zalretra.hamloo.widget.HTextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public class AddCreditActivity extends BaseActivity{

    private HTextView tenButton;
    private HTextView twentyButton;
    private HTextView fiftyButton;
    private HTextView bankButton;

    private EditText amountInput;
    private CircularProgress progressBar;
    /**
     * Written by the presets and then overwritten by the bank button's parse, so a typed amount
     * replaces the preset value.
     */
    private int selectedAmount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_credit);
        amountInput = (EditText) findViewById(R.id.amount);
        amountInput.setTypeface(HamlooApplication.getInstance().getBoldTypeface());
        amountInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Every change to the text passes through ThousandsSeparatorWatcher, including the text
        // the presets set.
        amountInput.addTextChangedListener(new ThousandsSeparatorWatcher(amountInput));

        tenButton = (HTextView) findViewById(R.id.ten);
        twentyButton = (HTextView) findViewById(R.id.twenty);
        fiftyButton = (HTextView) findViewById(R.id.fifty);
        bankButton = (HTextView) findViewById(R.id.bank);
        progressBar = (CircularProgress) findViewById(R.id.progressbar);
        progressBar.setVisibility(View.GONE);

        // Each preset uses background_circle1 with white text for itself and background_circle2
        // with black text for the other two, so exactly one looks selected.
        tenButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                tenButton.setBackgroundResource(R.drawable.background_circle1);
                tenButton.setTextColor(getResources().getColor(android.R.color.white));


                twentyButton.setBackgroundResource(R.drawable.background_circle2);
                twentyButton.setTextColor(getResources().getColor(android.R.color.black));


                fiftyButton.setBackgroundResource(R.drawable.background_circle2);
                fiftyButton.setTextColor(getResources().getColor(android.R.color.black));

                selectedAmount = 10000;
                amountInput.setText(Integer.toString(selectedAmount) );
            }
        });
        twentyButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                twentyButton.setBackgroundResource(R.drawable.background_circle1);
                twentyButton.setTextColor(getResources().getColor(android.R.color.white));


                tenButton.setBackgroundResource(R.drawable.background_circle2);

                tenButton.setTextColor(getResources().getColor(android.R.color.black));

                fiftyButton.setBackgroundResource(R.drawable.background_circle2);
                fiftyButton.setTextColor(getResources().getColor(android.R.color.black));


                selectedAmount = 20000;
                amountInput.setText(Integer.toString(selectedAmount) );
            }
        });

        fiftyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                fiftyButton.setBackgroundResource(R.drawable.background_circle1);
                fiftyButton.setTextColor(getResources().getColor(android.R.color.white));



                twentyButton.setBackgroundResource(R.drawable.background_circle2);
                twentyButton.setTextColor(getResources().getColor(android.R.color.black));


                tenButton.setBackgroundResource(R.drawable.background_circle2);
                tenButton.setTextColor(getResources().getColor(android.R.color.black));


                selectedAmount = 50000;
                amountInput.setText(Integer.toString(selectedAmount) );

            }
        });
        // Selects 10000 as the starting amount before the bank listener exists; the click only
        // touches the preset views and the input.
        tenButton.performClick();

        bankButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {


                // A decimal point is rejected before parsing, so input such as "10.5" never
                // reaches parseDigits.
                if (amountInput.getText().toString().contains(".")){
                    AppUtils.showFieldError(R.string.error_invalid_amount, amountInput);
                    return;
                }

                // A result of zero, from empty or non-numeric text or a literal zero, is reported
                // as an invalid amount and no request is sent.
                selectedAmount = AppUtils.parseDigits(amountInput.getText().toString().trim());

                if (selectedAmount == 0) {
                    AppUtils.showFieldError(R.string.error_invalid_amount, amountInput);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    HamlooApi.getInstance().depositCredit(selectedAmount, new Response.Listener() {
                        @Override
                        public void onResponse(Object response) {
                            onCreditResponse((AddCreditResponseBean) response);
                        }

                        public void onCreditResponse(AddCreditResponseBean response) {
                            progressBar.setVisibility(View.GONE);

                            // The redirect URL from the deposit response is opened with
                            // ACTION_VIEW and this screen finishes straight away, so it does not
                            // wait for the payment to finish.
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(response.getRedirect_url()));
                            startActivity(i);
                            finish();

                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            progressBar.setVisibility(View.GONE);

                            // A 401 opens LoginActivity without finishing this screen; other
                            // failures are shown through AppUtils.
                            if (error.networkResponse != null && error.networkResponse.statusCode == 401) {
                                startActivity(new Intent(AddCreditActivity.this, LoginActivity.class));
                            } else {
                                AppUtils.showVolleyError(AddCreditActivity.this, error);
                            }

                        }
                    });
                }
            }

        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 1000 is handled: OK shows a success toast, CANCELED shows an error
        // toast, and any other result or request code is ignored.
        switch (requestCode) {

            case 1000:
                switch(resultCode)
                {
                    case RESULT_OK:
                        AppUtils.showToastRes(this, R.string.success_add_credit, false);
                        break;

                    case RESULT_CANCELED:
                        AppUtils.showToastRes(this, R.string.error_unknown, true);
                        break;
                }
                break;

            default:

        }

    }

    @Override
    public void onBackPressed() {
        // Back always reports RESULT_CANCELED to the caller before closing.
        setResult(RESULT_CANCELED);
        finish();
    }
}
