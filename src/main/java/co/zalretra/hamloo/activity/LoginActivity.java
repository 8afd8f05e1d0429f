/*
 * Runs a combined sign-in and sign-up screen. onCreate binds and configures the views, wires the
 * tab, submit and forgot-password listeners, and then plays the register form's entry animation,
 * so the screen opens in register mode. The registerMode flag records which form is showing, and
 * the tab listeners switch forms only when the other form is active. Login checks the input, calls
 * HamlooApi.login, stores the returned token and user in shared preferences, sends any stored
 * device token, and then opens MainActivity. Sign-up checks its fields, calls signUp and opens
 * VerifyMobileActivity. onStop asks VolleyManager to cancel pending requests.
 */
package co.zalretra.hamloo.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.zalretra.hamloo.HamlooApi;
import co.zalretra.hamloo.HamlooApplication;
import co.zalretra.hamloo.R;
import co.zalretra.hamloo.model.AddDeviceTokenBean;
import co.zalretra.hamloo.model.ErrorResponseBean;
import co.zalretra.hamloo.model.LoginResponseBean;
import co.zalretra.hamloo.util.AppUtils;
import co.zalretra.hamloo.util.VolleyManager;
import co.zalretra.hamloo.widget.CircularProgress;
import co.zalretra.hamloo.widget.HEditTextView;
import co.zalretra.hamloo.widget.HEditTextViewPassword;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;

/**
 * One activity holds both forms in a single layout. Switching between them only changes visibility
 * and animations, so the views and whatever the user typed persist across switches.
 */
public class LoginActivity extends BaseActivity {

    /**
     * Tag for the Log.d calls in the register flow and its callbacks.
     */
    String logTag = "LoginActivity";

    /**
     * Layout with id lin. animateInRegisterForm hides it and then slides it in second, right after
     * the logo.
     */
    private RelativeLayout container;
    private ImageView logo;

    /**
     * True while the register form is showing. animateInRegisterForm and animateToRegisterForm set
     * it true and animateToLoginForm sets it false. The tab listeners read it, so tapping the tab
     * that is already active starts no animation.
     */
    private boolean registerMode;
    /**
     * emailField is the only text field of the login form. The other five belong to the register
     * form, which never reads emailField.
     */
    private HEditTextView nameField, lastNameField, mobileField, emailField, registerEmailField, referralField;
    /**
     * passwordField is used by login and registerPasswordField by sign-up. Both are masked and
     * both take the IME done action.
     */
    private HEditTextViewPassword passwordField, registerPasswordField;
    private boolean registerError;

    private TextView loginButton, registerButton;
    private TextView loginTab, signupButton;
    private TextView forgotPassButton;

    /**
     * Shown while a login or sign-up request is in flight. Each success and error path of those
     * requests hides it again.
     */
    private CircularProgress progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        container = findViewById(R.id.lin);
        logo = findViewById(R.id.logo);
        nameField = findViewById(R.id.name);
        lastNameField = findViewById(R.id.last_name);
        mobileField = findViewById(R.id.mobile);

        emailField = findViewById(R.id.email);
        registerEmailField = findViewById(R.id.register_email);
        passwordField = findViewById(R.id.password);
        registerPasswordField = findViewById(R.id.register_password);
        referralField = findViewById(R.id.register_referral);

        loginButton = findViewById(R.id.login_button);
        registerButton = findViewById(R.id.register_button);
        loginTab = findViewById(R.id.login);
        signupButton = findViewById(R.id.signup);
        forgotPassButton = findViewById(R.id.forgot_pass);

        progressBar = findViewById(R.id.progressbar);
        // Starts hidden. Only the two submit handlers make it visible.
        progressBar.setVisibility(View.GONE);

        // The same bold typeface from the application instance goes on both tabs and on all four
        // action buttons, including the two Google buttons found here by id.
        loginTab.setTypeface(HamlooApplication.getInstance().getBoldTypeface());
        signupButton.setTypeface(HamlooApplication.getInstance().getBoldTypeface());
        loginButton.setTypeface(HamlooApplication.getInstance().getBoldTypeface());
        TextView loginGoogleButton = findViewById(R.id.login_google_button);
        loginGoogleButton.setTypeface(HamlooApplication.getInstance().getBoldTypeface());
        registerButton.setTypeface(HamlooApplication.getInstance().getBoldTypeface());
        TextView registerGoogleButton = findViewById(R.id.register_google_button);
        registerGoogleButton.setTypeface(HamlooApplication.getInstance().getBoldTypeface());

        // Each tab starts a transition only from the other mode. For example, tapping the login
        // tab while the login form shows does nothing, which avoids restarting the staggered
        // animations.
        loginTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (registerMode) animateToLoginForm();
            }
        });
        signupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!registerMode) animateToRegisterForm();
            }
        });


        // The password is the last input of each form, so both get the done action instead of
        // next.
        passwordField.getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);
        registerPasswordField.getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);

        // Capitalises each word of the first name. setMax receives 50, the same value given to the
        // other text fields apart from mobile.
        nameField.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_CLASS_TEXT);
        nameField.setHint(getString(R.string.name));
        nameField.setIcon(R.drawable.name3);
        nameField.setMax(50);

        lastNameField.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_CLASS_TEXT);
        lastNameField.setHint(getString(R.string.last_name));
        lastNameField.setIcon(R.drawable.name3);
        lastNameField.setMax(50);

        mobileField.setHint(getString(R.string.mobile));
        mobileField.setIcon(R.drawable.mobile2);
        // The mobile field takes digits only and is given 11 as its setMax value.
        mobileField.setInputType(InputType.TYPE_CLASS_NUMBER);
        mobileField.setMax(11);

        // The login identifier may be an email or a phone number. The hint says so, and the login
        // handler accepts either format.
        emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailField.setHint(getString(R.string.email_phone));
        emailField.setIcon(R.drawable.email2);
        emailField.clearTypeface();
        emailField.setMax(50);

        registerEmailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // The register email uses the optional-email hint, which matches the sign-up handler: it
        // skips the email check when this field is empty.
        registerEmailField.setHint(getString(R.string.email_opt));
        registerEmailField.setIcon(R.drawable.email2);
        registerEmailField.clearTypeface();
        registerEmailField.setMax(50);

        passwordField.setIcon(R.drawable.password2);
        // Both password fields are masked and get the same icon, hint and limit, so the login and
        // register versions look the same.
        passwordField.maskPassword();
        passwordField.setHint(getString(R.string.password));
        passwordField.clearTypeface();
        passwordField.setMax(50);

        registerPasswordField.setIcon(R.drawable.password2);
        registerPasswordField.maskPassword();
        registerPasswordField.setHint(getString(R.string.password));
        registerPasswordField.clearTypeface();
        registerPasswordField.setMax(50);

        referralField.setIcon(R.drawable.register_referral);
        // The referral field gets only an icon and a hint here, with no input type or setMax call,
        // so it keeps the widget defaults.
        referralField.setHint(getString(R.string.register_referral));
        

        // Login handler: hides the keyboard, checks the identifier and password in a fixed order,
        // and sends a request only if every check passes.
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.hideKeyboard(loginButton);

                // Both values are trimmed, so spaces around the password never reach the server
                // and do not count toward the six-character minimum.
                final String email = emailField.getText().trim();
                String password = passwordField.getText().trim();

                // Both format checks run on the same identifier. Passing either one is enough to
                // continue.
                boolean isEmail = AppUtils.isValidEmail(email);
                boolean isPhone = AppUtils.isValidPhone(email);

                if (TextUtils.isEmpty(email)) {
                    emailField.setError(getString(R.string.empty_email_number));
                } else if (!isPhone && !isEmail) {
                    emailField.setError(getString(R.string.number_email_validation_error));
                } else if (password.length() == 0) {
                    passwordField.setError(getString(R.string.error_empty));
                } else if (password.length() < 6) {
                    passwordField.setError(getString(R.string.error_password_length));
                } else {
                    // The progress bar stays visible until either listener below hides it.
                    progressBar.setVisibility(View.VISIBLE);
                    // Sends the trimmed identifier and password. The success listener deals with a
                    // missing token, and the error listener reacts to HTTP status codes.
                    HamlooApi.getInstance().login(email, password, new Response.Listener<LoginResponseBean>() {
                                @Override
                                public void onResponse(LoginResponseBean response) {
                                    handleLoginResponse(response);
                                }

                                // Hides progress first. The two checks on the token are exact
                                // opposites, so exactly one branch runs: a toast for a missing or
                                // empty token, or saving the session and leaving the screen.
                                public void handleLoginResponse(LoginResponseBean response) {
                                    progressBar.setVisibility(View.GONE);
                                    if (response.getToken() == null || response.getToken().length() == 0) {
                                        AppUtils.showToastRes(LoginActivity.this, R.string.login_user_pass_error, true);
                                    }
                                    if (response.getToken() != null && response.getToken().length() != 0) {
                                        // commit() writes synchronously, so the logged-in flag,
                                        // the session token and the saved user are on disk before
                                        // the device call below reads the token and before
                                        // MainActivity starts. That call runs alongside and may
                                        // finish after this screen is gone.
                                        SharedPreferences.Editor e = HamlooApplication.getInstance().getPreferences().edit();
                                        e.putBoolean("PREF_LOGGED_IN", true);
                                        e.putString("PREF_TOKEN", response.getToken());
                                        e.commit();
                                        // The user object is saved after the token commit, as a
                                        // separate step through AppUtils.
                                        AppUtils.saveUser(response.getUser());

                                        // A missing key and an empty string are treated the same,
                                        // so the device call is made only when a non-empty token
                                        // was stored before this login.
                                        String savedToken = HamlooApplication.getInstance().getPreferences().getString("PREF_ONESIGNAL_TOKEN", "");
                                        if (!savedToken.equals("")) {

                                            // A stored device id decides the request: with no id
                                            // the token is registered as a new device, and with an
                                            // id the existing device is updated.
                                            String oldDeviceId = HamlooApplication.getInstance().getPreferences().getString("PREF_DEVICE_ID", "");

                                            if (oldDeviceId.equals("")) {

                                                // On success the returned device id is stored, the
                                                // logged-in flag is written again, and the stored
                                                // token is removed, so a later login does not send
                                                // it again. The error listener does nothing, so the
                                                // token stays stored and the next login sends it
                                                // again.
                                                HamlooApi.getInstance().registerDevice(savedToken, new Response.Listener<AddDeviceTokenBean>() {
                                                            @Override
                                                            public void onResponse(AddDeviceTokenBean response) {
                                                                handleRegisterDeviceResponse(response);
                                                            }

                                                            // Unlike the update handler, this one reads
                                                            // getDevice_id from the response without a null
                                                            // check.
                                                            public void handleRegisterDeviceResponse(AddDeviceTokenBean response) {
                                                                SharedPreferences.Editor e = HamlooApplication.getInstance().getPreferences().edit();
                                                                e.putString("PREF_DEVICE_ID", response.getDevice_id());
                                                                e.putBoolean("PREF_LOGGED_IN", true);
                                                                e.remove("PREF_ONESIGNAL_TOKEN");
                                                                e.commit();
                                                            }
                                                        },
                                                        new Response.ErrorListener() {
                                                            // A failed registration is ignored. The user has
                                                            // already been sent on to MainActivity regardless.
                                                            @Override
                                                            public void onErrorResponse(VolleyError error) {
                                                            }
                                                        });
                                            } else {
                                                // Sends the same stored token through updateDevice.
                                                // The device id read above only chooses this branch
                                                // and is not passed in.
                                                HamlooApi.getInstance().updateDevice(savedToken, new Response.Listener<AddDeviceTokenBean>() {
                                                            @Override
                                                            public void onResponse(AddDeviceTokenBean response) {
                                                                handleUpdateDeviceResponse(response);
                                                            }

                                                            public void handleUpdateDeviceResponse(AddDeviceTokenBean response) {
                                                                // A null response leaves all preferences unchanged,
                                                                // including the stored token, so the next login
                                                                // repeats the update.
                                                                if (response != null) {
                                                                    SharedPreferences.Editor e = HamlooApplication.getInstance().getPreferences().edit();
                                                                    e.putString("PREF_DEVICE_ID", response.getDevice_id());
                                                                    e.remove("PREF_ONESIGNAL_TOKEN");
                                                                    e.commit();
                                                                }

                                                            }
                                                        }, new Response.ErrorListener() {
                                                            // A failed update is ignored and the stored token is
                                                            // kept.
                                                            @Override
                                                            public void onErrorResponse(VolleyError error) {
                                                            }
                                                        });
                                            }
                                        }

                                        // MainActivity starts as soon as the device request is
                                        // queued, without waiting for its reply. finish removes
                                        // this screen, so Back from MainActivity does not return
                                        // to the login form.
                                        startActivity(new Intent(LoginActivity.this, MainActivity.class));

                                        finish();
                                    }

                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // Progress is hidden before any error handling, including the
                                    // 401 path that returns early.
                                    progressBar.setVisibility(View.GONE);

                                    // networkResponse is null when no HTTP reply arrived, such as
                                    // on a timeout. That case, like any status other than 401,
                                    // goes straight to the generic showVolleyError call below.
                                    final NetworkResponse response = error.networkResponse;
                                    if (response != null && response.data != null) {
                                        switch (response.statusCode) {
                                            case 401:
                                                // 401: the body is decoded with the charset from the
                                                // response headers, parsed as ErrorResponseBean, and
                                                // each server message is shown as its own toast.
                                                // return skips the generic error display, even if
                                                // decoding or parsing failed and nothing was shown.
                                                Gson gson = new GsonBuilder().create();
                                                String json;
                                                ErrorResponseBean errorResponse;
                                                try {
                                                    json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                                                    errorResponse = gson.fromJson(json, ErrorResponseBean.class);
                                                    for (int i = 0; i < errorResponse.getErrors().size(); i++) {
                                                        AppUtils.showToast(LoginActivity.this, errorResponse.getErrors().get(i), true);
                                                    }
                                                } catch (UnsupportedEncodingException | JsonSyntaxException e) {
                                                    e.printStackTrace();
                                                }
                                                return;
                                            case 403:
                                                // unverified account: open mobile verification after a short delay
                                                new Thread(new Runnable() {
                                                    public void run() {
                                                        try {
                                                            // The one-second wait runs on a new thread, so the
                                                            // UI thread is not blocked. An interrupt only logs a
                                                            // stack trace, and the verify screen still opens.
                                                            Thread.sleep(1000);
                                                        } catch (InterruptedException e) {
                                                            e.printStackTrace();
                                                        }

                                                        runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                // The typed identifier goes into both the email and
                                                                // the mobile extras, since the login field does not
                                                                // say which kind it is.
                                                                Intent intent = new Intent(LoginActivity.this, VerifyMobileActivity.class);
                                                                intent.putExtra("email", email);
                                                                intent.putExtra("mobile", email);
                                                                startActivity(intent);
                                                                finish();
                                                            }
                                                        });
                                                    }
                                                }).start();
                                                // break, unlike the 401 return, falls through to
                                                // showVolleyError, so a 403 also shows the generic
                                                // error before the verify screen opens.
                                                break;
                                        }
                                    }
                                    // Reached for a missing network response, for any status other
                                    // than 401, and after a 403.
                                    AppUtils.showVolleyError(LoginActivity.this, error);

                                }
                            }
                    );
                }
            }
        });

        // Sign-up handler: trims all six inputs, stores the email and mobile, checks the required
        // fields in order, and then calls signUp.
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.hideKeyboard(registerButton);

                // Last name and referral are never checked, so both may be sent as empty strings.
                final String name = nameField.getText().trim();
                final String lastName = lastNameField.getText().trim();
                final String mobile = mobileField.getText().trim();
                final String email = registerEmailField.getText().trim();
                final String pass = registerPasswordField.getText().trim();
                final String register_referral = referralField.getText().trim();


                // Email and mobile are written to the EMAIL preferences before any check, so even
                // invalid input is stored. Each value uses its own editor, and apply saves it in
                // the background.
                SharedPreferences prefs = getSharedPreferences(
                        "EMAIL", Context.MODE_PRIVATE);
                prefs.edit().putString("email", email).apply();
                prefs.edit().putString("mobile", mobile).apply();
                Log.d(logTag, "email" + email);
                Log.d(logTag, "mobile" + mobile);

                // Order of checks: name not empty, mobile not empty, mobile format, email only if
                // given, then password. For example, name "Sara" with an empty mobile stops at the
                // mobile-empty error. Every error shown here means no request is sent.
                if (name.length() == 0) {
                    nameField.setError(getString(R.string.error_empty));
                    registerError = true;
                } else if (TextUtils.isEmpty(mobile)) {
                    mobileField.setError(getString(R.string.error_empty));
                    registerError = true;
                } else if (!AppUtils.isValidPhone(mobile)) {
                    mobileField.setError(getString(R.string.error_invalid_mobile));
                    registerError = true;
                } else {
                    // The email is optional. An empty value skips this block. A non-empty value
                    // that fails the email check shows an error and returns. A valid one moves on
                    // to the password checks.
                    if (email.length() > 0) {
                        if (!AppUtils.isValidEmail(email)) {
                            registerEmailField.setError(getString(R.string.error_invalid_email));
                            return;
                        }
                        registerError = true;
                    }

                    // Same password rules as login: not empty after trimming and at least 6
                    // characters.
                    if (pass.length() == 0) {
                        registerPasswordField.setError(getString(R.string.error_empty));
                        registerError = true;
                    } else if (pass.length() < 6) {
                        registerPasswordField.setError(getString(R.string.error_password_length));
                        registerError = true;
                    } else {
                        progressBar.setVisibility(View.VISIBLE);
                        // Sends all six trimmed values, including an empty email or referral when
                        // those fields were left blank.
                        HamlooApi.getInstance().signUp(name, lastName, mobile, email, pass, register_referral,
                                new Response.Listener<Object>() {
                                    @Override
                                    public void onResponse(Object response) {


                                        Log.d(logTag, "repetionResponse: " + response);
                                        progressBar.setVisibility(View.GONE);
                                        Intent intent = new Intent(LoginActivity.this, VerifyMobileActivity.class);

                                        intent.putExtra("email", email);
                                        intent.putExtra("mobile", mobile);
                                        Log.d(logTag, "finished");
                                        startActivity(intent);
                                        finish();
                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {


                                        Log.d(logTag, "error.networkResponse.statusCode: " + error.toString());
                                        // For a 400 only, the email and mobile stored before the
                                        // request are cleared. Putting null has the same effect as
                                        // removing the key. Other failures leave both values
                                        // stored.
                                        if (error.networkResponse != null && error.networkResponse.statusCode == 400) {

                                            Log.d(logTag, "repetionError: " + error.networkResponse);
                                            SharedPreferences prefs = getSharedPreferences(
                                                    "EMAIL", Context.MODE_PRIVATE);
                                            prefs.edit().putString("email", null).apply();
                                            prefs.edit().putString("mobile", null).apply();
                                        }
                                        // Every failure ends here: progress is hidden and the
                                        // error is shown through AppUtils.
                                        progressBar.setVisibility(View.GONE);
                                        AppUtils.showVolleyError(LoginActivity.this, error);


                                    }
                                });

                    }
                }

            }
        });


        // Forgot password opens its own screen without finishing this one, so Back returns here.
        forgotPassButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, ForgotPassActivity.class));
            }
        });

        // Plays the register entry animation, so the first screen shown is the register form with
        // registerMode true.
        animateInRegisterForm();


    }

    /**
     * Entry animation. It sets register mode and the register tab styling and hides the logo,
     * container, register views, forgot button and login views. A worker thread then slides in ten
     * views from the right, 160 ms apart: logo, container, name, last name, mobile, email,
     * password, referral, register button and forgot button. The nine waits put the last start
     * about 1440 ms after the first. The login views stay hidden.
     */
    private void animateInRegisterForm() {
        registerMode = true;
        logo.setVisibility(View.INVISIBLE);
        container.setVisibility(View.INVISIBLE);
        nameField.setVisibility(View.INVISIBLE);
        lastNameField.setVisibility(View.INVISIBLE);
        mobileField.setVisibility(View.INVISIBLE);
        registerEmailField.setVisibility(View.INVISIBLE);
        registerPasswordField.setVisibility(View.INVISIBLE);
        referralField.setVisibility(View.INVISIBLE);
        registerButton.setVisibility(View.INVISIBLE);
        forgotPassButton.setVisibility(View.INVISIBLE);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.BELOW, R.id.register_password);

        // Uses the same tab backgrounds and text colours as animateToRegisterForm, so both ways
        // into register mode look the same.
        loginTab.setBackgroundResource(R.drawable.background_rect12);
        loginTab.setTextColor(getResources().getColor(R.color.colorPrimary));
        signupButton.setBackgroundResource(R.drawable.background_rect11);
        signupButton.setTextColor(getResources().getColor(android.R.color.white));

        emailField.setVisibility(View.INVISIBLE);
        passwordField.setVisibility(View.INVISIBLE);
        loginButton.setVisibility(View.INVISIBLE);


        // The sleeps run on this worker thread, and each step goes to the UI thread through
        // runOnUiThread. Each view is set visible right after its animation starts, so it stays on
        // screen once the slide ends.
        new Thread(new Runnable() {
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Animation fromRtoLAnim1 = AnimationUtils.loadAnimation(LoginActivity.this, R.anim.enter_from_right);
                        logo.startAnimation(fromRtoLAnim1);
                        logo.setVisibility(View.VISIBLE);
                    }
                });

                try {
                    Thread.sleep(160);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Animation fromRtoLAnim1 = AnimationUtils.loadAnimation(LoginActivity.this, R.anim.enter_from_right);
                        container.startAnimation(fromRtoLAnim1);
                        container.setVisibility(View.VISIBLE);
                    }


                });
                try {
                    Thread.sleep(160);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Animation fromRtoLAnim2 = AnimationUtils.loadAnimation(LoginActivity.this, R.anim.enter_from_right);
                        nameField.startAnimation(fromRtoLAnim2);
                        nameField.setVisibility(View.VISIBLE);
                    }
                });
                try {
                    Thread.sleep(160);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Animation fromRtoLAnim3 = AnimationUtils.loadAnimation(LoginActivity.this, R.anim.enter_from_right);
                        lastNameField.startAnimation(fromRtoLAnim3);
                        lastNameField.setVisibility(View.VISIBLE);
                    }
                });
                try {
                    Thread.sleep(160);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Animation fromRtoLAnim4 = AnimationUtils.loadAnimation(LoginActivity.this, R.anim.enter_from_right);
                        mobileField.startAnimation(fromRtoLAnim4);
                        mobileField.setVisibility(View.VISIBLE);
                    }
                });
                try {
                    Thread.sleep(160);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }


                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Animation fromRtoLAnim5 = AnimationUtils.loadAnimation(LoginActivity.this, R.anim.enter_from_right);
                        registerEmailField.startAnimation(fromRtoLAnim5);
                        registerEmailField.setVisibility(View.VISIBLE);
                    }
                });
                try {
                    Thread.sleep(160);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Animation fromRtoLAnim6 = AnimationUtils.loadAnimation(LoginActivity.this, R.anim.enter_from_right);
                        registerPasswordField.startAnimation(fromRtoLAnim6);
                        registerPasswordField.setVisibility(View.VISIBLE);
                    }
                });
                try {
                    Thread.sleep(160);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Animation fromRtoLAnim7 = AnimationUtils.loadAnimation(LoginActivity.this, R.anim.enter_from_right);
                        referralField.startAnimation(fromRtoLAnim7);
                        referralField.setVisibility(View.VISIBLE);
                    }
                });
                try {
                    Thread.sleep(160);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Animation fromRtoLAnim8 = AnimationUtils.loadAnimation(LoginActivity.this, R.anim.enter_from_right);
                        registerButton.startAnimation(fromRtoLAnim8);
                        registerButton.setVisibility(View.VISIBLE);
                    }
                });
                try {
                    Thread.sleep(160);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Animation fromRtoLAnim9 = AnimationUtils.loadAnimation(LoginActivity.this, R.anim.enter_from_right);
                        forgotPassButton.startAnimation(fromRtoLAnim9);
                        forgotPassButton.setVisibility(View.VISIBLE);
                    }
                });
            }
        }).start();
    }

    /**
     * Switches to the login form. It clears registerMode, restyles the tabs and hides the login
     * views. A worker thread then starts seven slide-outs 160 ms apart. The first three are
     * paired: the end of a register view's slide-out hides it and starts the matching login view's
     * slide-in. The forgot button is left as it is.
     */
    private void animateToLoginForm() {
        registerMode = false;

        // The tab styling is the reverse of the register mode styling: the login tab gets the
        // filled look and white text.
        loginTab.setBackgroundResource(R.drawable.background_rect5);
        loginTab.setTextColor(getResources().getColor(android.R.color.white));
        signupButton.setBackgroundResource(R.drawable.background_rect4);
        signupButton.setTextColor(getResources().getColor(R.color.colorPrimary));

        // Hidden here and made visible only when each one's slide-in ends, inside the listeners
        // below.
        emailField.setVisibility(View.INVISIBLE);
        passwordField.setVisibility(View.INVISIBLE);
        loginButton.setVisibility(View.INVISIBLE);


        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.BELOW, R.id.password);


        new Thread(new Runnable() {
            public void run() {
                // Pair one: the name field leaves, and the login email field enters in its place
                // once the exit ends.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Animation exitLeftToRightAnim1 = AnimationUtils.loadAnimation(LoginActivity.this, R.anim.exit_to_left);
                        exitLeftToRightAnim1.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // Hiding at exit end keeps the name field from reappearing where
                                // it was once its animation is over.
                                nameField.setVisibility(View.INVISIBLE);
                                Animation fromRtoLAnim1 = AnimationUtils.loadAnimation(LoginActivity.this, R.anim.enter_from_right);
                                fromRtoLAnim1.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        // The email field is marked visible only after its
                                        // slide-in finishes, not when the slide-in starts.
                                        emailField.setVisibility(View.VISIBLE);
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {

                                    }
                                });
                                emailField.startAnimation(fromRtoLAnim1);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                        nameField.startAnimation(exitLeftToRightAnim1);

                    }
                });
                try {
                    Thread.sleep(160);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Pair two, 160 ms later: the last name field leaves and the login password field
                // takes its place.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        Animation exitLeftToRightAnim2 = AnimationUtils.loadAnimation(LoginActivity.this, R.anim.exit_to_left);
                        exitLeftToRightAnim2.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                lastNameField.setVisibility(View.INVISIBLE);
                                Animation fromRtoLAnim2 = AnimationUtils.loadAnimation(LoginActivity.this, R.anim.enter_from_right);
                                fromRtoLAnim2.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        passwordField.setVisibility(View.VISIBLE);
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {

                                    }
                                });
                                passwordField.startAnimation(fromRtoLAnim2);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                        lastNameField.startAnimation(exitLeftToRightAnim2);

                    }
                });
                try {
                    Thread.sleep(160);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }


                // Pair three: the mobile field leaves and the login button enters at the end of
                // that exit.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Animation exitLeftToRightAnim3 = AnimationUtils.loadAnimation(LoginActivity.this, R.anim.exit_to_left);
                        exitLeftToRightAnim3.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                mobileField.setVisibility(View.INVISIBLE);
                                Animation fromRtoLAnim3 = AnimationUtils.loadAnimation(LoginActivity.this, R.anim.enter_from_right);
                                fromRtoLAnim3.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        loginButton.setVisibility(View.VISIBLE);
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {

                                    }
                                });
                                loginButton.startAnimation(fromRtoLAnim3);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                        mobileField.startAnimation(exitLeftToRightAnim3);

                    }
                });
                try {
                    Thread.sleep(160);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // The remaining register views only slide out and hide. No login view replaces
                // them, because the login form has three views.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Animation exitLeftToRightAnim4 = AnimationUtils.loadAnimation(LoginActivity.this, R.anim.exit_to_left);
                        exitLeftToRightAnim4.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                registerEmailField.setVisibility(View.INVISIBLE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                        registerEmailField.startAnimation(exitLeftToRightAnim4);

                    }
                });
                try {
                    Thread.sleep(160);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Animation exitLeftToRightAnim5 = AnimationUtils.loadAnimation(LoginActivity.this, R.anim.exit_to_left);
                        exitLeftToRightAnim5.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                registerPasswordField.setVisibility(View.INVISIBLE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                        registerPasswordField.startAnimation(exitLeftToRightAnim5);

                    }
                });
                try {
                    Thread.sleep(160);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // The referral field leaves second to last.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Animation exitLeftToRightAnim6 = AnimationUtils.loadAnimation(LoginActivity.this, R.anim.exit_to_left);
                        exitLeftToRightAnim6.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                referralField.setVisibility(View.INVISIBLE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                        referralField.startAnimation(exitLeftToRightAnim6);
                    }

                });
                try {
                    Thread.sleep(160);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // The register button leaves last. animateToRegisterForm brings it back as the
                // partner of the login button's exit.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Animation exitLeftToRightAnim7 = AnimationUtils.loadAnimation(LoginActivity.this, R.anim.exit_to_left);
                        exitLeftToRightAnim7.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                registerButton.setVisibility(View.INVISIBLE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                        registerButton.startAnimation(exitLeftToRightAnim7);
                    }

                });
            }
        }).start();

    }

    /**
     * Switches to the register form. It sets registerMode and the register tab styling and hides
     * the six register fields. A worker thread then runs three paired swaps: email for name,
     * password for last name, and login button for register button. Next come plain slide-ins for
     * mobile, email, password and referral. The register button is not hidden first; it is already
     * hidden from the login transition.
     */
    private void animateToRegisterForm() {
        registerMode = true;

        loginTab.setBackgroundResource(R.drawable.background_rect12);
        loginTab.setTextColor(getResources().getColor(R.color.colorPrimary));
        signupButton.setBackgroundResource(R.drawable.background_rect11);
        signupButton.setTextColor(getResources().getColor(android.R.color.white));

        nameField.setVisibility(View.INVISIBLE);
        lastNameField.setVisibility(View.INVISIBLE);
        mobileField.setVisibility(View.INVISIBLE);
        registerEmailField.setVisibility(View.INVISIBLE);
        registerPasswordField.setVisibility(View.INVISIBLE);
        referralField.setVisibility(View.INVISIBLE);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.BELOW, R.id.register_password);


        new Thread(new Runnable() {
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Pair one: the login email field leaves, and at the end of that exit the
                        // name field slides in.
                        Animation exitLeftToRightAnim1 = AnimationUtils.loadAnimation(LoginActivity.this, R.anim.exit_to_left);
                        exitLeftToRightAnim1.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                emailField.setVisibility(View.INVISIBLE);
                                Animation from1 = AnimationUtils.loadAnimation(LoginActivity.this, R.anim.enter_from_right);
                                from1.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        nameField.setVisibility(View.VISIBLE);
                                        // Focus goes to the name field once it is visible, so
                                        // typing starts at the first register input.
                                        nameField.requestFocus();
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {

                                    }
                                });
                                nameField.startAnimation(from1);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                        emailField.startAnimation(exitLeftToRightAnim1);
                    }
                });
                try {
                    Thread.sleep(160);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Animation exitLeftToRightAnim2 = AnimationUtils.loadAnimation(LoginActivity.this, R.anim.exit_to_left);
                        exitLeftToRightAnim2.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                passwordField.setVisibility(View.INVISIBLE);
                                Animation from2 = AnimationUtils.loadAnimation(LoginActivity.this, R.anim.enter_from_right);
                                // The slide-in starts before its listener is attached. Both calls
                                // happen in the same UI-thread callback, so the listener is in
                                // place before any frame of the animation runs.
                                lastNameField.startAnimation(from2);
                                from2.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        lastNameField.setVisibility(View.VISIBLE);
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {

                                    }
                                });
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                        passwordField.startAnimation(exitLeftToRightAnim2);
                    }

                });
                try {
                    Thread.sleep(160);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Pair three: the login button leaves and the register button slides in when that
                // exit ends.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Animation exitLeftToRightAnim4 = AnimationUtils.loadAnimation(LoginActivity.this, R.anim.exit_to_left);
                        exitLeftToRightAnim4.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                loginButton.setVisibility(View.INVISIBLE);
                                Animation from3 = AnimationUtils.loadAnimation(LoginActivity.this, R.anim.enter_from_right);
                                from3.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        registerButton.setVisibility(View.VISIBLE);
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {

                                    }
                                });
                                registerButton.startAnimation(from3);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                        loginButton.startAnimation(exitLeftToRightAnim4);

                    }
                });

                // No wait comes before this step, so the mobile field starts in the same beat as
                // the login button exit. The transition needs three waits before its last step,
                // not four.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Animation from4 = AnimationUtils.loadAnimation(LoginActivity.this, R.anim.enter_from_right);
                        mobileField.startAnimation(from4);
                        mobileField.setVisibility(View.VISIBLE);
                    }
                });

                try {
                    Thread.sleep(160);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // The register email, password and referral fields follow at 160 ms intervals and
                // are set visible as their animations start, the same way as the entry animation.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Animation from5 = AnimationUtils.loadAnimation(LoginActivity.this, R.anim.enter_from_right);
                        registerEmailField.startAnimation(from5);
                        registerEmailField.setVisibility(View.VISIBLE);
                    }
                });
                try {
                    Thread.sleep(160);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Animation from6 = AnimationUtils.loadAnimation(LoginActivity.this, R.anim.enter_from_right);
                        registerPasswordField.startAnimation(from6);
                        registerPasswordField.setVisibility(View.VISIBLE);
                    }
                });
                try {
                    Thread.sleep(160);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Animation from7 = AnimationUtils.loadAnimation(LoginActivity.this, R.anim.enter_from_right);
                        referralField.startAnimation(from7);
                        referralField.setVisibility(View.VISIBLE);
                    }
                });

            }
        }).start();

    }

    /**
     * Each time the screen stops, including when MainActivity, VerifyMobileActivity or
     * ForgotPassActivity covers it, this calls cancelAll on the VolleyManager instance after the
     * default onStop work.
     */
    @Override
    protected void onStop() {
        super.onStop();
        VolleyManager.getInstance().cancelAll();
    }

}
