/*
 * Sends a password-reset request for an email address or phone number typed into one field. The
 * input must be non-empty and pass either AppUtils.isValidEmail or AppUtils.isValidPhone before
 * HamlooApi.resetPassword is called, while a progress bar is shown. Success shows a toast but
 * leaves the screen open; the back link simply finishes it.
 */
package co.zalretra.hamloo.activity;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import co.zalretra.hamloo.HamlooApi;
import co.zalretra.hamloo.HamlooApplication;
import co.zalretra.hamloo.R;
import co.zalretra.hamloo.util.AppUtils;
import co.zalretra.hamloo.util.VolleyManager;
import co.zalretra.hamloo.widget.CircularProgress;
import co.zalretra.hamloo.widget.HEditTextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public class ForgotPassActivity extends BaseActivity {

    private HEditTextView emailInput;
    private TextView submitButton;
    private TextView backLink;
    private CircularProgress progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_pass);

        emailInput = (HEditTextView) findViewById(R.id.email);
        submitButton = (TextView) findViewById(R.id.login_button);
        backLink = (TextView) findViewById(R.id.login);


        backLink.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               finish();
            }
        });

        progressBar = (CircularProgress) findViewById(R.id.progressbar);
        progressBar.setVisibility(View.GONE);
        backLink.setTypeface(HamlooApplication.getInstance().getBoldTypeface());

        emailInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailInput.setHint(getString(R.string.email_phone));
        emailInput.setIcon(R.drawable.email2);
        // The email field drops the custom typeface, unlike the other HEditTextView inputs in this
        // package.
        emailInput.clearTypeface();
        emailInput.setMax(50);

        submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppUtils.hideKeyboard(submitButton);
                // Trimmed text is both checked and sent, so surrounding spaces never reach the
                // server.
                final String email = emailInput.getText().trim();
                if (TextUtils.isEmpty(email)) {
                    emailInput.setError(getString(R.string.empty_email_number));
                } else {
                    boolean validEmail = AppUtils.isValidEmail(email);
                    boolean validPhone = AppUtils.isValidPhone(email);
                    // Input that passes either check is accepted, so the same field serves email
                    // addresses and phone numbers.
                    if (!validEmail && !validPhone) {
                        emailInput.setError(getString(R.string.number_email_validation_error));
                    } else {
                        progressBar.setVisibility(View.VISIBLE);
                        HamlooApi.getInstance().resetPassword(email, new Response.Listener() {
                            public void onResponse(Object response) {
                                progressBar.setVisibility(View.GONE);
                                // The screen stays open after success so the user can read the
                                // toast or go back with the link.
                                AppUtils.showToastRes(ForgotPassActivity.this, R.string.success_forgot_pass, false);
                            }
                        }, new Response.ErrorListener() {
                            public void onErrorResponse(VolleyError error) {
                                progressBar.setVisibility(View.GONE);
                                AppUtils.showVolleyError(ForgotPassActivity.this, error);
                            }
                        });
                    }
                }
            }
        });


    }

    @Override
    protected void onStop() {
        super.onStop();

        // Calls cancelAll on VolleyManager when the screen stops, so a pending reset request is
        // included.
        VolleyManager.getInstance().cancelAll();
    }
}
