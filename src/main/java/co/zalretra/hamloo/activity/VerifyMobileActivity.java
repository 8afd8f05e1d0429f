/*
 * Confirms a user's mobile number with a six-digit code and lets the user ask for a new code once
 * a two-minute countdown ends. onCreate sets up the views and click handlers, reads the email and
 * mobile from the launching Intent, and builds the first countdown thread. onStart starts that
 * thread along with the stopwatch rotation, and onStop cancels queued Volley requests and stops
 * it. The countdown thread and the UI thread share remainingSeconds and timerFinished: the thread
 * sleeps and posts ticks, and each tick decrements the count on the UI thread. On a successful
 * verify, the login flag and token are stored, the user is saved, a stored push token is sent to
 * register or update the device, and MainActivity replaces this screen.
 */
package co.zalretra.hamloo.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import co.zalretra.hamloo.HamlooApplication;
import co.zalretra.hamloo.R;
import co.zalretra.hamloo.HamlooApi;
import co.zalretra.hamloo.model.AddDeviceTokenBean;
import co.zalretra.hamloo.model.LoginResponseBean;
import co.zalretra.hamloo.util.VolleyManager;
import co.zalretra.hamloo.util.AppUtils;
import co.zalretra.hamloo.widget.CircularProgress;
import co.zalretra.hamloo.widget.HEditTextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.Locale;

public class VerifyMobileActivity extends BaseActivity {
    private HEditTextView codeInput;
    private TextView verifyButton;
    private TextView timerText;
    private CircularProgress progressBar;
    private ImageView backImage;
    private ImageView stopwatchImage;
    private Animation rotateAnimation;
    /**
     * Seconds left in the countdown. createTimer sets it to 120, each UI-thread tick decrements
     * it, and the stopwatch listener stops restarting the rotation once it reads 0.
     */
    private int remainingSeconds;
    /**
     * Loop flag read by the countdown thread. It is set true by the tick that reaches zero or by
     * stopTimer, and cleared only by createTimer.
     */
    private boolean timerFinished;
    /**
     * Current countdown thread. A Java thread can be started once only, so each new countdown
     * needs a fresh one from createTimer.
     */
    private Thread timerThread;
    private TextView resendText;
    /**
     * Both values come from the launching Intent and are sent with the resend and verify requests.
     */
    private String email;
    private String mobile;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_mobile);

        progressBar = (CircularProgress) findViewById(R.id.progressbar);
        progressBar.setVisibility(View.GONE);

        backImage = (ImageView) findViewById(R.id.backimg);

        timerText = (TextView) findViewById(R.id.timer);
        timerText.setText("");
        resendText = (TextView) findViewById(R.id.resend);
        verifyButton = (TextView) findViewById(R.id.verify_button);
        codeInput = (HEditTextView) findViewById(R.id.code);
        stopwatchImage = (ImageView) findViewById(R.id.stopwatch);

        codeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        codeInput.setHint(getString(R.string.verify_code));
        codeInput.setIcon(R.drawable.code);
        // Six characters, the same length the verify handler requires before it sends the code.
        codeInput.setMax(6);
        codeInput.getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);

        // The stopwatch keeps rotating, with a short pause between turns, while the countdown runs
        rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate);
        rotateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(final Animation animation) {
                // A background thread waits 500 ms so the UI thread is not blocked, then restarts
                // the same animation on the UI thread. It skips the restart once remainingSeconds
                // is 0, so the rotation stops when the countdown ends and resumes only when
                // startTimer runs again.
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (remainingSeconds != 0) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    stopwatchImage.startAnimation(animation);
                                }
                            });
                        }
                    }
                }).start();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // The launching Intent must carry extras. getExtras() returns null when it has none, and
        // the chained getString calls would then throw.
        email = getIntent().getExtras().getString("email");
        mobile = getIntent().getExtras().getString("mobile");

        resendText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressBar.setVisibility(View.VISIBLE);
                // Resend shows the progress bar until the reply arrives. On success it hides the
                // resend link again and replaces the countdown with a fresh two-minute one.
                HamlooApi.getInstance().resendActivation(email, mobile, new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        progressBar.setVisibility(View.GONE);
                        resendText.setVisibility(View.INVISIBLE);
                        // stopTimer has to run before createTimer overwrites timerThread, because
                        // after that the old thread can no longer be reached to interrupt it.
                        // startTimer then starts the new thread.
                        stopTimer();
                        createTimer();
                        startTimer();
                        AppUtils.showToastRes(VerifyMobileActivity.this, R.string.success_resend, false);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressBar.setVisibility(View.GONE);
                        AppUtils.showVolleyError(VerifyMobileActivity.this, error);
                    }
                });

            }
        });

        // The resend link stays hidden until the countdown tick that reaches zero shows it.
        resendText.setVisibility(View.INVISIBLE);

        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.hideKeyboard(verifyButton);
                String code = codeInput.getText();

                // Only a code of exactly six characters is sent. For example, "" gets the empty
                // error, "12345" gets the invalid-code error, and "123456" goes to verifyAccount.
                if (code.length() == 0) {
                    codeInput.setError(getString(R.string.error_empty));
                } else if (code.length() != 6) {
                    codeInput.setError(getString(R.string.error_invalid_code));
                } else {
                    progressBar.setVisibility(View.VISIBLE);

                    HamlooApi.getInstance().verifyAccount(email, mobile, code, new Response.Listener<LoginResponseBean>() {
                        @Override
                        public void onResponse(LoginResponseBean bean) {
                            progressBar.setVisibility(View.GONE);

                            // A successful reply without a token still counts as failure, and the
                            // user stays on this screen to try again.
                            if (bean.getToken() == null || bean.getToken().length() == 0) {
                                AppUtils.showToastRes(VerifyMobileActivity.this, R.string.error_unknown, true);
                            } else {
                                // Login state and token are saved before the device call below
                                // reads the token and before switching screens; finish() keeps
                                // back from returning here.
                                SharedPreferences.Editor editor = HamlooApplication.getInstance().getPreferences().edit();
                                editor.putBoolean("PREF_LOGGED_IN", true);
                                editor.putString("PREF_TOKEN", bean.getToken());
                                editor.commit();

                                AppUtils.saveUser(bean.getUser());

                                // An empty string means no push token is stored, so both device
                                // calls are skipped.
                                String onesignalToken = HamlooApplication.getInstance().getPreferences().getString("PREF_ONESIGNAL_TOKEN", "");

                                if (!onesignalToken.equals("")) {
                                    String deviceId = HamlooApplication.getInstance().getPreferences().getString("PREF_DEVICE_ID", "");

                                    // With no stored device id the device is registered; otherwise
                                    // the existing registration is updated with the push token.
                                    if (deviceId.equals("")) {
                                        // On success, the returned device id is stored and the
                                        // push token removed, so it is not sent again. On error
                                        // nothing changes and the token stays stored.
                                        HamlooApi.getInstance().registerDevice(onesignalToken, new Response.Listener<AddDeviceTokenBean>() {
                                            @Override
                                            public void onResponse(AddDeviceTokenBean bean) {
                                                SharedPreferences.Editor editor = HamlooApplication.getInstance().getPreferences().edit();
                                                editor.putString("PREF_DEVICE_ID", bean.getDevice_id());
                                                editor.putBoolean("PREF_LOGGED_IN", true);
                                                editor.remove("PREF_ONESIGNAL_TOKEN");
                                                editor.commit();
                                            }
                                        }, new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {

                                            }
                                        });
                                    } else {
                                        HamlooApi.getInstance().updateDevice(onesignalToken, new Response.Listener<AddDeviceTokenBean>() {
                                            @Override
                                            public void onResponse(AddDeviceTokenBean bean) {
                                                // A null reply leaves the stored device id and push
                                                // token as they were.
                                                if (bean != null) {
                                                    SharedPreferences.Editor editor = HamlooApplication.getInstance().getPreferences().edit();
                                                    editor.putString("PREF_DEVICE_ID", bean.getDevice_id());
                                                    editor.remove("PREF_ONESIGNAL_TOKEN");
                                                    editor.commit();
                                                }
                                            }
                                        }, new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {

                                            }
                                        });
                                    }
                                }

                                // MainActivity opens as soon as the device request is queued,
                                // without waiting for its reply.
                                Intent intent = new Intent(VerifyMobileActivity.this, MainActivity.class);
                                startActivity(intent);
                                finish();
                            }

                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            progressBar.setVisibility(View.GONE);
                            AppUtils.showVolleyError(VerifyMobileActivity.this, error);
                        }
                    });
                }
            }
        });


        // The thread is only built here. onStart starts it, so the first countdown begins when the
        // screen becomes visible.
        createTimer();

        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens LoginActivity without finishing this activity.
                Intent intent = new Intent(VerifyMobileActivity.this, LoginActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs each time the screen becomes visible, including after onStop has stopped the
        // previous countdown.
        startTimer();
    }

    private void createTimer() {
        // Countdown of 120 seconds, updated once a second on the UI thread; shows the resend link at zero
        remainingSeconds = 120;

        timerFinished = false;
        // The loop sleeps before posting, so the first tick lands one second after start.
        // remainingSeconds is changed only inside the posted runnable, on the UI thread.
        timerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!timerFinished) {

                    try {
                        // An interrupt from stopTimer cuts the sleep short. The loop still posts
                        // that tick, then sees timerFinished and exits.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {

                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Minutes and zero-padded seconds: 120 shows "2:00", 65 shows "1:05"
                            // and 1 shows "0:01". The text is set before the decrement, so "0:01"
                            // is the last value shown.
                            String timerString = String.format(Locale.US, "%d:%02d",
                                    remainingSeconds / 60, remainingSeconds % 60);
                            timerText.setText(timerString);
                            remainingSeconds--;
                            // The tick that brings 1 down to 0 shows the resend link and ends the
                            // loop.
                            if (remainingSeconds == 0) {
                                resendText.setVisibility(View.VISIBLE);
                                timerFinished = true;
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();

        // Cancels the requests queued through VolleyManager once this screen is no longer visible.
        VolleyManager.getInstance().cancelAll();

        stopTimer();
    }

    private void startTimer() {
        // Restarts the stopwatch rotation, which the end listener keeps repeating while
        // remainingSeconds is not 0.
        stopwatchImage.startAnimation(rotateAnimation);

        // A thread can only be started once; if starting fails, create a new one and start that
        if (timerThread != null && !timerThread.isAlive()) {
            try {
                timerThread.start();
            } catch (Exception e) {
                timerThread = null;
                createTimer();

                if (timerThread != null && !timerThread.isAlive()) {
                    try {
                        timerThread.start();
                    } catch (Exception ee) {

                    }
                }
            }
        }
    }

    private void stopTimer() {
        //age ثرد هست و تموم نشده و اینتراپتش نکرده باشن
        if (timerThread != null && timerThread.isAlive() && !timerThread.isInterrupted()) {
            try {
                timerFinished = true;
                timerThread.interrupt();
            } catch (Exception e) {

            }
        }
    }

}
