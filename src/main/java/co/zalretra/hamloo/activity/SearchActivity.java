/*
 * Shows a searching animation while an order waits for a driver, then presents the driver's
 * details and moves on to the timeline screen. Two sources feed onNotifOrder: HamlooApplication's
 * listeners, registered in onResume, and a background thread that calls HamlooApi.getOrder every
 * 10 seconds. When status 2 arrives, onNotifOrder stops both sources, stores the driver's details
 * and requests directions for an ETA; either outcome of that request sets driverArrived. The
 * magnifier animation loop checks this flag after each move and then shows the driver dialog,
 * whose OK button opens TimelineActivity. onStop unregisters the listener, cancels requests and
 * stops the thread.
 */
package co.zalretra.hamloo.activity;

import android.animation.Animator;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import co.zalretra.hamloo.HamlooApplication;
import co.zalretra.hamloo.R;
import co.zalretra.hamloo.HamlooApi;
import co.zalretra.hamloo.listener.OnNotifOrderListener;
import co.zalretra.hamloo.model.NotifOrderBean;
import co.zalretra.hamloo.model.OrderBean;
import co.zalretra.hamloo.model.SearchOrderResponseBean;
import co.zalretra.hamloo.model.TimeDistanceBean;
import co.zalretra.hamloo.util.VolleyManager;
import co.zalretra.hamloo.util.AppUtils;
import co.zalretra.hamloo.widget.CircularProgress;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.model.LatLng;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import ui.widget.dialog.MessageDialog;

public class SearchActivity extends BaseActivity implements OnNotifOrderListener {

    private ImageView cityView;
    private ImageView magnifierView;
    private TextView cancelView;
    private CircularProgress progressBar;

    /**
     * Taken from the notification rather than from the intent's order, and shown in the driver
     * dialog.
     */
    private String orderUid;
    private OrderBean order;
    /**
     * Checked by the poll loop before each fetch. It is set by onStop and onNotifOrder and cleared
     * by startPolling.
     */
    private boolean stopRequested;
    /**
     * A Thread can be started only once, so startPolling builds a fresh one before each start.
     */
    private Thread pollThread;
    private Random random = new Random();

    private LatLng origin;
    private LatLng driverLocation;
    private String eta;
    private String driverName;
    private String plate1;
    private String plate2;
    private String avatarUrl;
    /**
     * Becomes true once the ETA lookup ends, whether it succeeds or not. The wandering animation
     * stops and shows the dialog only after this is true.
     */
    private boolean driverArrived = false;

    @Override
    protected void onResume() {
        super.onResume();
        // Builds a new, unstarted thread each time the screen resumes, replacing the one from
        // onCreate or from an earlier resume.
        startPolling();
        HamlooApplication.getInstance().addListener(this);
        // start throws IllegalThreadStateException on a thread that was already started. The catch
        // rebuilds the thread once and tries again, ignoring a second failure.
        if (pollThread != null && !pollThread.isAlive()) {
            try {
                pollThread.start();
            } catch (Exception e) {
                pollThread = null;
                startPolling();
                if (pollThread != null && !pollThread.isAlive()) {
                    try {
                        pollThread.start();
                    } catch (Exception ex) {
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        cityView = (ImageView) findViewById(R.id.city);
        magnifierView = (ImageView) findViewById(R.id.magnifier);
        cancelView = (TextView) findViewById(R.id.cancel);
        progressBar = (CircularProgress) findViewById(R.id.progressbar);
        progressBar.setVisibility(View.GONE);

        // Hours 6 through 17 inclusive choose the day background: 17:59 is day, while 18:00 and
        // 05:59 are night.
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(System.currentTimeMillis()));
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        if (hour >= 6 && hour <= 17) {
            Picasso.with(SearchActivity.this).load(R.drawable.background_city_day).into(cityView);
        } else {
            Picasso.with(SearchActivity.this).load(R.drawable.background_city_night).into(cityView);
        }
        Picasso.with(SearchActivity.this).load(R.drawable.background_magnifier).into(magnifierView);

        // The order must be present: its uid is used for polling and cancelling, and its origin
        // for the ETA request.
        order = getIntent().getParcelableExtra("order");

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final MessageDialog builder = new MessageDialog(SearchActivity.this);
                builder.setTitle(getString(R.string.cancel_order));
                builder.setMessage(getString(R.string.cancel_order_desc));
                builder.setPositiveButton(getString(R.string.yes), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        progressBar.setVisibility(View.VISIBLE);
                        // On success the order is cancelled and this screen closes. Error codes
                        // map to toasts, 401 opens the login screen, and errors with no network
                        // response show the generic error.
                        HamlooApi.getInstance().cancelOrder(order.getUid(), new Response.Listener() {
                            @Override
                            public void onResponse(Object response) {
                                progressBar.setVisibility(View.GONE);
                                AppUtils.showToastRes(SearchActivity.this, R.string.success_order_cancel, false);
                                finish();
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                progressBar.setVisibility(View.GONE);
                                if (error != null && error.networkResponse != null) {
                                    switch (error.networkResponse.statusCode) {
                                        case 404:
                                            AppUtils.showToastRes(SearchActivity.this, R.string.error_order_not_found, true);
                                            break;
                                        case 403:
                                            AppUtils.showToastRes(SearchActivity.this, R.string.error_order_cancel_not_allowed, true);
                                            break;
                                        case 401:
                                            startActivity(new Intent(SearchActivity.this, LoginActivity.class));
                                            break;
                                        default:
                                            AppUtils.showVolleyError(SearchActivity.this, error);
                                            break;
                                    }
                                } else {
                                    AppUtils.showToastRes(SearchActivity.this, R.string.error_unknown, true);
                                }
                            }
                        });
                    }
                });
                builder.setNegativeButton(getString(R.string.no), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        builder.dismiss();
                    }
                });
                builder.show();
                builder.setMessageTypeface(HamlooApplication.getInstance().getNormalTypeface());
                builder.setTitleTypeface(HamlooApplication.getInstance().getNormalTypeface());
                builder.setButtonTypeface(HamlooApplication.getInstance().getNormalTypeface());
            }
        });

        // First step: the magnifier grows to 1.8 times its size over one second, and the end of
        // that growth starts the wandering loop.
        final ViewPropertyAnimator animator = magnifierView.animate().setDuration(1000).setInterpolator(new LinearInterpolator());
        animator.scaleX(1.8f).scaleY(1.8f);
        animator.setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // magnifierView.animate() returns the same animator each time, so this listener
                // replaces the outer one and is reused by every later move.
                final ViewPropertyAnimator animator1 = magnifierView.animate().setDuration(1500).setInterpolator(new LinearInterpolator());
                animator1.x(randomOffset()).y(randomOffset());
                animator1.setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // Keep wandering until the driver info is ready, then show it
                        if (!driverArrived) {
                            // Starting a new move on the same animator keeps this listener, so
                            // each 1.5-second move to a random x and y ends back here. The loop
                            // runs until driverArrived is true.
                            animator1.x(randomOffset()).y(randomOffset());
                        } else {
                            // Returning to 0,0 with the listener removed ends the loop, so the
                            // dialog is shown only once.
                            animator1.x(0.0f).y(0.0f).setListener(null);
                            final Dialog dialog = new Dialog(SearchActivity.this, R.style.Theme_Dialog_NO_DIM);
                            dialog.setContentView(R.layout.dialog_driver_info);
                            dialog.setCancelable(true);
                            dialog.show();
                            Window window = dialog.getWindow();
                            window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
                            window.setGravity(Gravity.CENTER);
                            TextView okView = (TextView) dialog.findViewById(R.id.ok);
                            okView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // The screen finishes before the timeline starts, so pressing
                                    // back in the timeline does not return here. The order is
                                    // passed on under the same "order" key.
                                    dialog.dismiss();
                                    finish();
                                    Bundle bundle = new Bundle();
                                    bundle.putParcelable("order", order);
                                    Intent i = new Intent(SearchActivity.this, TimelineActivity.class);
                                    i.putExtras(bundle);
                                    startActivity(i);
                                }
                            });

                            TextView name = (TextView) dialog.findViewById(R.id.name);
                            name.setText(driverName);
                            TextView orderUidText = (TextView) dialog.findViewById(R.id.order_uid);
                            orderUidText.setText(orderUid);
                            TextView pl1 = (TextView) dialog.findViewById(R.id.plate1);
                            pl1.setText(plate1);
                            TextView pl2 = (TextView) dialog.findViewById(R.id.plate2);
                            pl2.setText(plate2);
                            TextView time = (TextView) dialog.findViewById(R.id.time);
                            time.setText(eta);
                            ImageView logo = (ImageView) dialog.findViewById(R.id.logo);
                            Picasso picasso;
                            // A separate Picasso instance with an OkHttp downloader loads the
                            // remote avatar; the local drawables above use the default
                            // Picasso.with instance.
                            OkHttpClient client = new OkHttpClient();
                            picasso = new Picasso.Builder(SearchActivity.this)
                                    .downloader(new OkHttpDownloader(client))
                                    .build();

                            picasso.load(avatarUrl).into(logo);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                });
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });

        // Builds the poll thread without starting it; onResume, which always follows onCreate,
        // replaces this thread and starts the new one.
        startPolling();
    }

    // Prepares a thread that polls the order status every 10 seconds until stopped
    private void startPolling() {
        stopRequested = false;
        pollThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Fetches at once and then every 10 seconds. An interrupt wakes the sleep
                // immediately, while stopRequested alone takes effect only at the next check.
                while (!stopRequested) {
                    fetchOrderStatus();
                    try {
                        Thread.sleep(10000);
                    } catch (InterruptedException e) {
                        // Every interrupt asks this thread to stop; onResume may already have
                        // cleared stopRequested for the next thread.
                        return;
                    }
                }
            }
        });
    }

    /**
     * Runs on the poll thread and hands the request to HamlooApi. The response callback builds a
     * NotifOrderBean from the driver data and calls onNotifOrder, so polling and listener
     * notifications share one path.
     */
    private void fetchOrderStatus() {
        HamlooApi.getInstance().getOrder(order.getUid(), new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleStatus((SearchOrderResponseBean) response);
            }

            public void handleStatus(SearchOrderResponseBean bean) {
                // Any status other than 2 is ignored, and the next poll asks again.
                if (bean.getStatus() == 2) {
                    String name = "";
                    String avatar = "";
                    double longitude = 0.0d;
                    double latitude = 0.0d;
                    String plate = "";
                    // Without driver data the defaults stay: an empty name, avatar and plate, and
                    // a 0,0 location. An unparsable coordinate also leaves 0.0, and if the
                    // latitude parses but the longitude fails, only the latitude is kept.
                    if (bean.getDriver() != null) {
                        name = bean.getDriver().getDriver_name();
                        avatar = bean.getDriver().getAvatar_url();
                        plate = bean.getDriver().getPlate();
                        try {
                            latitude = Double.parseDouble(bean.getDriver().getLat());
                            longitude = Double.parseDouble(bean.getDriver().getLon());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    NotifOrderBean notif = new NotifOrderBean(order.getUid(), "", bean.getStatus(), name,
                            avatar, longitude, latitude, plate, 0, 0, "", "");
                    onNotifOrder(notif);
                }
            }
        }, new Response.ErrorListener() {
            // Poll errors are ignored; the loop simply asks again after its next sleep.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        VolleyManager.getInstance().cancelAll();
        HamlooApplication.getInstance().removeListener(this);
        // Stops polling and unregisters, so no status arrives while the screen is stopped;
        // onResume registers again and starts a new thread.
        if (pollThread != null && pollThread.isAlive() && !pollThread.isInterrupted()) {
            try {
                stopRequested = true;
                pollThread.interrupt();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns a pixel offset between -199 and 198: odd draws are negated and even ones kept, so 37
     * gives -37 and 42 gives 42. Because x() and y() take absolute positions, the magnifier
     * wanders near the parent's top-left corner.
     */
    private int randomOffset() {
        int num = random.nextInt(200);
        if (num % 2 != 0) {
            return -1 * num;
        }
        return num;
    }

    @Override
    public void onNotifOrder(NotifOrderBean bean) {
        // Only status 2 is acted on; other notifications are ignored.
        if (bean.getStatus() == 2) {
            // Unregisters and stops the poll thread first, so no further notifications are
            // received and no new poll is started once a driver is known.
            HamlooApplication.getInstance().removeListener(this);
            if (pollThread != null && pollThread.isAlive() && !pollThread.isInterrupted()) {
                try {
                    stopRequested = true;
                    pollThread.interrupt();
                } catch (Exception e) {
                }
            }
            driverName = bean.getDriver_name();
            plate1 = "";
            plate2 = "";
            // The plate is split on "-" only when the split yields exactly two parts. "12-345"
            // gives "12" and "345", while "1-2-3" or a plate without a dash leaves both parts
            // empty.
            if (bean.getPlate().contains("-")) {
                String[] parts = bean.getPlate().split("-");
                if (parts.length == 2) {
                    plate1 = parts[0];
                    plate2 = parts[1];
                }
            }
            avatarUrl = bean.getAvatar_url();
            orderUid = bean.getUid();
            driverLocation = new LatLng(bean.getLat(), bean.getLon());
            double startLat = 0.0d;
            double startLng = 0.0d;
            try {
                // The origin's location list holds the latitude at index 0 and the longitude at
                // index 1; a missing or unparsable value leaves 0.0.
                startLat = Double.parseDouble(order.getOrigin().getLocation().get(0));
                startLng = Double.parseDouble(order.getOrigin().getLocation().get(1));
            } catch (Exception e) {
                e.printStackTrace();
            }
            origin = new LatLng(startLat, startLng);
            // Cleared so that a failed or unparsable directions reply shows an empty time.
            eta = "";
            HamlooApi.getInstance().getDirections(origin, driverLocation, new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    handleDistance((String) response);
                }

                public void handleDistance(String str) {
                    TimeDistanceBean bean = AppUtils.parseDistanceTime(str);
                    if (bean != null) {
                        eta = bean.getTime();
                    }
                    // Set in both callbacks, so the dialog appears even without an ETA; the
                    // animation loop picks up the flag at the end of its current move.
                    driverArrived = true;
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    driverArrived = true;
                }
            });
        }
    }
}
