/*
 * Tracks one order, passed in as the "order" parcelable extra. It shows a map with pickup and
 * drop-off pins, a timeline list, and a footer with the assigned driver. A background thread,
 * created in onCreate and started in onStart, calls refreshTimeline every 15 seconds until onStop
 * sets stopRequested and interrupts it. Pull-to-refresh calls refreshTimeline directly. Each
 * refresh sends two independent requests: the history fills the list, and the details choose the
 * driver, move the driver pin, load the avatar with OkHttp, and show or hide the footer by status.
 * The call and location buttons read the driver and driverMarker fields these callbacks set.
 */
package co.zalretra.hamloo.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.zalretra.hamloo.HamlooApi;
import co.zalretra.hamloo.HamlooApplication;
import co.zalretra.hamloo.R;
import co.zalretra.hamloo.adapter.TimelineAdapter;
import co.zalretra.hamloo.model.DriverBean;
import co.zalretra.hamloo.model.OrderBean;
import co.zalretra.hamloo.model.TimelineResponseBean;
import co.zalretra.hamloo.util.AppUtils;
import co.zalretra.hamloo.util.VolleyManager;
import co.zalretra.hamloo.widget.CircularProgress;
import co.zalretra.hamloo.widget.HTextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import java.io.IOException;
import java.util.Locale;

public class TimelineActivity extends BaseActivity implements OnMapReadyCallback {

    private HTextView orderNumberText;
    private TextView orderUidText;
    private HTextView driverNameText;
    private ImageView avatarView;

    private ListView listView;
    private CircularProgress progressBar;

    private OrderBean order;
    private DriverBean driver;

    private GoogleMap map;
    private Marker driverMarker;

    private ImageView callButton;
    private ImageView locationButton;

    private RelativeLayout footer;

    private boolean stopRequested;
    private Thread refreshThread;

    private SwipeRefreshLayout swipeRefresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Locale.setDefault changes the default for the whole process, not just this screen, and
        // it is done before the layout is inflated.
        Locale locale = new Locale("fa", "IR");
        Locale.setDefault(locale);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timeline);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady is called later and asynchronously, so the pins are placed there rather than
        // here.
        mapFragment.getMapAsync(this);

        footer = (RelativeLayout) findViewById(R.id.footer);

        progressBar = (CircularProgress) findViewById(R.id.progressbar);
        progressBar.setVisibility(View.GONE);

        orderUidText = (TextView) findViewById(R.id.order_uid);
        orderNumberText = (HTextView) findViewById(R.id.order_uid2);
        driverNameText = (HTextView) findViewById(R.id.driver_name);

        listView = (ListView) findViewById(R.id.listView);
        callButton = (ImageView) findViewById(R.id.call);
        locationButton = (ImageView) findViewById(R.id.location);
        avatarView = (ImageView) findViewById(R.id.avatar);

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.refresh_track_view_sl);

        orderNumberText.setTypeface(HamlooApplication.getInstance().getNormalTypeface());
        driverNameText.setTypeface(HamlooApplication.getInstance().getNormalTypeface());

        // The "order" parcelable extra is required. Its uid keys both refresh requests.
        order = getIntent().getExtras().getParcelable("order");
        orderUidText.setText("#" + order.getUid());

        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (driver != null) {
                    // Does nothing until a refresh has set driver. The stored number is trimmed
                    // before dialing.
                    AppUtils.dialPhone(TimelineActivity.this, driver.getMobile().trim());
                }
            }
        });

        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (driverMarker != null) {
                    // Centres on the last driver pin placed by a refresh, if there is one.
                    moveCameraTo(driverMarker.getPosition());
                }
            }
        });

        // Only builds the polling thread. onStart is what starts it.
        startPolling();

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // refreshTimeline only sends asynchronous requests and returns, so the swipe
                // spinner is cleared at once and the progress bar shows the load instead.
                refreshTimeline();
                swipeRefresh.setRefreshing(false);
            }
        });
    }

    // creates, but does not start, the thread that refreshes the timeline every 15 seconds
    private void startPolling() {
        stopRequested = false;

        refreshThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The loop ends once stopRequested is true. onStop also interrupts the thread, so
                // a pending sleep ends early and the flag is checked again.
                while (!stopRequested) {
                    refreshTimeline();

                    try {
                        // An interrupt during the sleep is swallowed, and the loop re-checks
                        // stopRequested.
                        Thread.sleep(15000);
                    } catch (InterruptedException ex) {
                    }
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        // The thread is started only if it is not already running.
        if (refreshThread != null && !refreshThread.isAlive()) {
            try {
                refreshThread.start();
            } catch (Exception ex) {
                // a finished thread cannot be started again, so a new one is created
                refreshThread = null;
                // Building a new thread also resets stopRequested, which onStop set to true.
                // Without the reset, the new loop would exit at once.
                startPolling();

                if (refreshThread != null && !refreshThread.isAlive()) {
                    try {
                        refreshThread.start();
                    } catch (Exception startException) {
                    }
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Pending requests are cancelled through VolleyManager when the activity leaves the
        // screen.
        VolleyManager.getInstance().cancelAll();

        if (refreshThread != null && refreshThread.isAlive() && !refreshThread.isInterrupted()) {
            try {
                // The flag is set before the interrupt, so the loop exits when the interrupted
                // sleep returns.
                stopRequested = true;
                refreshThread.interrupt();
            } catch (Exception ex) {
            }
        }
    }

    private void refreshTimeline() {
        // This method can run on the polling thread, so the view change is posted to the UI
        // thread.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.VISIBLE);
            }
        });
        
        // Only the history callbacks hide the progress bar. The details request below does not
        // touch it.
        HamlooApi.getInstance().getOrderHistory(order.getUid(),
                new Response.Listener<TimelineResponseBean>() {
                    @Override
                    public void onResponse(TimelineResponseBean bean) {
                        handleTimeline(bean);
                    }

                    public void handleTimeline(TimelineResponseBean bean) {
                        progressBar.setVisibility(View.GONE);
                        
                        TimelineAdapter adapter = new TimelineAdapter(TimelineActivity.this, bean.getContent());
                        listView.setAdapter(adapter);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        progressBar.setVisibility(View.GONE);

                        // A 401 opens LoginActivity. Every other error is shown through AppUtils.
                        if (volleyError.networkResponse != null && volleyError.networkResponse.statusCode == 401) {
                            startActivity(new Intent(TimelineActivity.this, LoginActivity.class));
                        } else {
                            AppUtils.showVolleyError(TimelineActivity.this, volleyError);
                        }
                    }
                });

        HamlooApi.getInstance().getOrderDetails(order.getUid(),
                new Response.Listener<OrderBean>() {
                    @Override
                    public void onResponse(OrderBean bean) {
                        handleOrder(bean);
                    }

                    public void handleOrder(OrderBean bean) {
                        // Prefers the active driver from the fresh response. If there is none, it
                        // falls back to the hero driver of the order passed in the intent, not of
                        // this response.
                        DriverBean tempDriver = bean.getActiveDriver();
                        if (tempDriver == null) {
                            tempDriver = order.getHeroDriver();
                        }

                        TimelineActivity.this.driver = tempDriver;

                        if (driver != null) {
                            try {
                                // The location is a list of strings with latitude at index 0 and
                                // longitude at index 1. A parse failure, a short list or a map
                                // that is not ready yet is caught here, which skips the pin while
                                // the name and avatar are still updated.
                                double lattitude = Double.parseDouble(driver.getLocation().get(0));
                                double longitude = Double.parseDouble(driver.getLocation().get(1));

                                MarkerOptions markerOptions = new MarkerOptions();
                                markerOptions.position(new LatLng(lattitude, longitude));
                                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.driver_pin));

                                // The previous pin is removed first, so at most one driver pin
                                // stays on the map.
                                if (driverMarker != null) {
                                    driverMarker.remove();
                                }

                                driverMarker = map.addMarker(markerOptions);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            driverNameText.setText(driver.getFirst_name() + " " + driver.getLast_name());

                            SharedPreferences prefs = HamlooApplication.getInstance().getPreferences();
                            // The saved "PREF_TOKEN" value, or an empty string if none is saved,
                            // is sent as a Bearer token.
                            String token = prefs.getString("PREF_TOKEN", "");

                            OkHttpClient client = new OkHttpClient();

                            Request request = new Request.Builder()
                                    .url("https://app.example/api/v1.1/avatar/" + driver.getUid())
                                    .addHeader("Authorization", "Bearer " + token)
                                    .build();

                            // enqueue delivers the result on an OkHttp worker thread, so the
                            // bitmap is posted back to the UI thread.
                            client.newCall(request).enqueue(new Callback() {
                                @Override
                                public void onFailure(Request request, IOException e) {
                                    e.printStackTrace();
                                }

                                @Override
                                public void onResponse(com.squareup.okhttp.Response response) throws IOException {
                                    if (response.isSuccessful()) {
                                        // decodeStream returns null when the body is not a
                                        // decodable image, and the current avatar is then kept.
                                        final Bitmap bitmap = BitmapFactory.decodeStream(response.body().byteStream());

                                        if (bitmap != null) {
                                            TimelineActivity.this.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    avatarView.setImageBitmap(bitmap);
                                                }
                                            });
                                        }
                                    }
                                    // The body is closed for every response, successful or not.
                                    response.body().close();
                                }
                            });
                        }

                        // driver footer and marker are only shown for order statuses 2 to 7
                        if (bean.getStatus() < 2 || bean.getStatus() > 7) {
                            // For example, status 1 or 8 hides the footer and the location button
                            // and removes the driver pin. The driverMarker field still refers to
                            // the removed pin.
                            footer.setVisibility(View.GONE);
                            locationButton.setVisibility(View.GONE);

                            if (driverMarker != null) {
                                driverMarker.remove();
                            }
                        } else {
                            footer.setVisibility(View.VISIBLE);
                            locationButton.setVisibility(View.VISIBLE);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {

                    }
                });
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.clear();

        // Every pin that is placed is added to the bounds, so the camera later fits all of them.
        final LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

        try {
            // If the origin fails to parse, its pin is skipped, but the destinations are still
            // placed.
            double sourceLat = Double.parseDouble(order.getOrigin().getLocation().get(0));
            double sourceLng = Double.parseDouble(order.getOrigin().getLocation().get(1));
            LatLng latLng = new LatLng(sourceLat, sourceLng);

            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(latLng);
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_from));

            map.addMarker(markerOptions);
            boundsBuilder.include(latLng);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Exactly one destination gets the plain pin_to icon. An empty list goes to the loop,
        // which then adds nothing.
        if (order.getDestinations().size() == 1) {
            try {
                double destinationLat = Double.parseDouble(order.getDestinations().get(0).getLocation().get(0));
                double destinationLng = Double.parseDouble(order.getDestinations().get(0).getLocation().get(1));
                LatLng latLng = new LatLng(destinationLat, destinationLng);

                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(latLng);
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_to));

                map.addMarker(markerOptions);
                boundsBuilder.include(latLng);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            // several destinations get numbered markers
            for (int i = 0; i < order.getDestinations().size(); i++) {
                try {
                    double destinationLat = Double.parseDouble(order.getDestinations().get(i).getLocation().get(0));
                    double destinationLng = Double.parseDouble(order.getDestinations().get(i).getLocation().get(1));
                    LatLng latLng = new LatLng(destinationLat, destinationLng);

                    MarkerOptions markerOptions = new MarkerOptions();
                    markerOptions.position(latLng);
                    // Numbers start at 1, so three destinations get icons 1, 2 and 3 in list
                    // order.
                    markerOptions.icon(AppUtils.createMarkerIcon(getApplicationContext(), i + 1));

                    map.addMarker(markerOptions);
                    boundsBuilder.include(latLng);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        
        // Bounds-based camera updates need the map's size, so the fit waits for the load callback;
        // 40 is the padding in pixels. With no marker placed there is nothing to fit, and build()
        // throws.
        map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                try {
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 40);
                    map.moveCamera(cameraUpdate);
                } catch (IllegalStateException ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Animates to the point at zoom 15. It does nothing until the map is ready or when the point
     * is null.
     */
    private void moveCameraTo(LatLng latLng) {
        if (map != null && latLng != null) {
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15.0f));
        }
    }
}
