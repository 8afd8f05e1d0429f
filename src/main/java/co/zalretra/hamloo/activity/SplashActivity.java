/*
 * Plays an intro video while asking the server for system status, and opens MainActivity once both
 * have finished. Before that, onCreate may send the user elsewhere: a "hamloo" scheme deep link
 * goes straight to MainActivity with purchase-result extras, and a stored non-empty mobile number
 * leads to VerifyMobileActivity. The video completion listener and the status response handler
 * share the mainReady flag, and whichever runs second starts MainActivity. A failed status request
 * is retried once before the error layout and its retry button appear. A force-update response
 * shows a dialog that cannot be cancelled instead.
 */
package co.zalretra.hamloo.activity;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.VideoView;

import co.zalretra.hamloo.HamlooApi;
import co.zalretra.hamloo.R;
import co.zalretra.hamloo.model.SystemStatusModel;
import co.zalretra.hamloo.widget.HTextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public class SplashActivity extends BaseActivity {

    private ProgressBar progressBar;
    private LinearLayout connectionErrorLayout;
    private String logTag = "SplashActivity";
    private HTextView retryButton;
    // set by whichever finishes first of the intro video and the status check; the second one opens MainActivity
    private boolean mainReady;
    Uri intentData;
    String email, mobile;
    // the status check is retried once before the connection error is shown
    private boolean retryPending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // Both values come from the private "EMAIL" preferences and are null if they were never
        // stored.
        SharedPreferences prefs = getSharedPreferences("EMAIL",MODE_PRIVATE);
        email = prefs.getString("email" ,null);
        mobile = prefs.getString("mobile" ,null);

        progressBar = (ProgressBar) findViewById(R.id.splash_network_pb);
        connectionErrorLayout = (LinearLayout) findViewById(R.id.splash_connection_error_ll);
        retryButton = (HTextView) findViewById(R.id.try_again_btn);

        // Starting true lets the first failed status request trigger exactly one automatic retry.
        retryPending = true;

        final VideoView videoHolder = (VideoView) findViewById(R.id.video);
        final ImageView hideImage = (ImageView) findViewById(R.id.hide);
        try {
            // Null for a normal launcher start, and set to the URI when the activity is opened by
            // a link.
            intentData = getIntent().getData();
            Log.d(logTag, "data: " + intentData);
            if (intentData != null) {

                String scheme = intentData.getScheme();
                String host = intentData.getHost();
                // A "hamloo" link skips the splash. MainActivity gets addCredit=true, and
                // "success" is true for host "buysuccessful", false for "buyfailed", and absent
                // for any other host. The return skips the video setup below.
                if (scheme.equals("hamloo")) {
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.putExtra("addCredit",true);
                    if (host.equals("buysuccessful")) {
                        intent.putExtra("success", true);
                    } else if(host.equals("buyfailed")) {
                        intent.putExtra("success", false);
                    }
                    startActivity(intent);
                    finish();
                    return;
                }
            }
            else {
                Log.d(logTag, "email1: "+email);
                Log.d(logTag, "mobile1: "+mobile);
                // Both null and "" count as no stored number, so only a real value redirects to
                // verification.
                if (mobile!=null && !mobile.equals("")) {
                    Log.d(logTag, "email2: "+email);
                    Log.d(logTag, "mobile2: "+mobile);
                    Intent intent =new Intent(this,VerifyMobileActivity.class);
                    intent.putExtra("email",email);
                    intent.putExtra("mobile",mobile);
                    startActivity(intent);
                    finish();
                Log.d(logTag, "email3: "+email);
                Log.d(logTag, "mobile3: "+mobile);

                }
            }
        }
        catch (Exception e){
            // Any exception while reading the link, such as a URI without a scheme making equals
            // throw, is only printed, and the splash continues normally.
            e.printStackTrace();
        }

        hideImage.setVisibility(View.GONE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // The info listener can only be attached once the video is prepared, and only on API
            // 17 or later, which this check and the inner one guard.
            videoHolder.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer player) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        videoHolder.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                            @Override
                            public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
                                // Hides the placeholder image as soon as the first video frame is
                                // drawn. Returning true marks this info event as handled.
                                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                                    hideImage.setVisibility(View.GONE);
                                    return true;
                                }
                                return false;
                            }
                        });
                    }
                }
            });
        } else {
            hideImage.setVisibility(View.GONE);
        }
        try {
            // The raw resource is addressed by an android.resource URI built from the package name
            // and the numeric resource id.
            Uri video = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.anim);
            videoHolder.setVideoURI(video);
            videoHolder.start();
            videoHolder.setOnCompletionListener(
                    new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer player) {
                            // If the status check has already succeeded, the end of the video
                            // opens MainActivity. Otherwise it only sets the flag, and the later
                            // status response opens it.
                            if (mainReady) {
                                startActivity(new Intent(SplashActivity.this, MainActivity.class));
                                finish();
                            }

                            mainReady = true;
                        }
                    });
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();


        // The retry button runs the full check again, and showLoading hides the error layout
        // first.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkSystemStatus();
            }
        });

        // Runs on every resume, so coming back to the activity always starts a fresh check, 300 ms
        // later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                checkSystemStatus();
            }
        }, 300);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Shows the progress bar and asks HamlooApi for the system status. A success either blocks
     * startup with the update dialog or completes the status half of the mainReady handshake. A
     * failure retries or shows the error layout.
     */
    private void checkSystemStatus() {
        showLoading();

        HamlooApi.getInstance(this).getSystemStatus(new Response.Listener<SystemStatusModel>() {
            @Override
            public void onResponse(SystemStatusModel model) {
                handleSystemStatus(model);
            }

            public void handleSystemStatus(final SystemStatusModel model) {
                // Both conditions must hold. A response with the flag set and a version of 56
                // takes the normal path, while 57 or higher shows the dialog.
                if (model.isForceUpdate() && 57 <= model.getForceUpdateVersion()) {
                    new AlertDialog.Builder(SplashActivity.this).setTitle(R.string.force_update_dialog_title_txt).setMessage(R.string.force_update_dialog_body_txt)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    final String appPackageName = getPackageName();
                                    try {
                                        // Opens the URL sent by the server. If no app can handle
                                        // it, it falls back to the Play Store page for this
                                        // package. Startup never goes on to MainActivity from this
                                        // dialog.
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(model.getUrl())));
                                    } catch (ActivityNotFoundException anfe) {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                    }

                                }
                            })
                            .setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert).show();
                } else {
                    // Same handshake as the video completion listener: the second of the two to
                    // finish starts MainActivity.
                    if (mainReady) {
                        startActivity(new Intent(SplashActivity.this, MainActivity.class));
                        finish();
                    }

                    mainReady = true;
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // The flag is cleared after the first failure, so only that failure retries.
                // Because nothing sets it back, checks started later from the retry button show
                // the error on their first failure.
                if (retryPending) {
                    checkSystemStatus();
                } else {
                    showConnectionError();
                }

                retryPending = false;
            }
        });
    }

    /**
     * Hides the error layout and shows the progress bar.
     */
    private void showLoading() {
        connectionErrorLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the progress bar and shows the error layout with its retry button.
     */
    private void showConnectionError() {
        progressBar.setVisibility(View.GONE);
        connectionErrorLayout.setVisibility(View.VISIBLE);
    }
}
