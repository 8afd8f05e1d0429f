/*
 * Lets the user pick a point on a map and describe it, then returns an AddressBean built from the
 * camera target and the form fields to the calling activity. Each camera change clears the address
 * fields and schedules a reverse geocode of the new target 500 ms later, which fills them again;
 * in from mode it also reloads nearby driver markers. A search mode shows geocoding results in a
 * list, and an address-book dialog lists saved addresses; both move the camera and so feed the
 * same reverse-geocode path. Confirming the slide-up form reads the camera target at that moment
 * and finishes the activity. The map is only available after onMapReady, and the form methods use
 * it directly.
 */
package co.zalretra.hamloo.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.zalretra.hamloo.HamlooApi;
import co.zalretra.hamloo.HamlooApplication;
import co.zalretra.hamloo.R;
import co.zalretra.hamloo.adapter.AddressListAdapter;
import co.zalretra.hamloo.adapter.PlaceAdapter;
import co.zalretra.hamloo.api.ApiClient;
import co.zalretra.hamloo.model.AddressBean;
import co.zalretra.hamloo.model.AddressesResponseBean;
import co.zalretra.hamloo.model.GetDriversBean;
import co.zalretra.hamloo.model.PlaceBean;
import co.zalretra.hamloo.model.UserBean;
import co.zalretra.hamloo.model.cedar.search.HMBaseSearchResultModel;
import co.zalretra.hamloo.model.cedar.search.HMLatLonResultModel;
import co.zalretra.hamloo.model.cedar.search.HMSearchResultModel;
import co.zalretra.hamloo.util.AppUtils;
import co.zalretra.hamloo.util.VolleyManager;
import co.zalretra.hamloo.widget.CameraIdleWatcher;
import co.zalretra.hamloo.widget.CircularProgress;
import co.zalretra.hamloo.widget.HEditTextView;
import co.zalretra.hamloo.widget.HTextView;
import co.zalretra.hamloo.widget.TouchableMapFragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;

public class SelectAddressActivity extends BaseActivity implements OnMapReadyCallback
{
    /**
     * Log tag for this activity.
     */
    private static final String TAG = SelectAddressActivity.class.getSimpleName();
    /**
     * Holds the detail field's text, copied when the form is confirmed.
     */
    public String description;
    /**
     * City put into every returned AddressBean; the confirm handler resets it to this same string
     * if it is ever null or empty.
     */
    private String defaultCity = "تهران";
    /**
     * Last device fix, taken from the GPS listener, the map's my-location listener or the last
     * known network location. The location button animates to it.
     */
    private Location currentLocation;
    private TouchableMapFragment mapFragment;
    private HEditTextView longAddressField;
    private HEditTextView nameField;
    private HEditTextView phoneField;
    private HEditTextView plateField;
    private HEditTextView unitField;
    private HEditTextView detailField;
    private HTextView confirmButton;
    /**
     * Short-address text saved on entering search mode, and restored when back leaves search mode.
     */
    private String previousText;
    /**
     * Origin passed in the intent. It is drawn as marker 0 and is the starting point when there
     * are fewer than two to-addresses.
     */
    private AddressBean fromAddress;
    private CircularProgress progressBar;
    private HTextView driversCountView;
    private ImageView pinImage;
    private ImageView locationButton;
    private ImageView addressBookButton;
    private ImageView searchButton;
    private EditText shortAddressField;
    private RelativeLayout footer;
    private ListView resultsList;
    /**
     * Address picked in the address-book dialog. When it is non-null, showAddressForm fills the
     * fields from it instead of blanking them. The confirm button, the pin and closeAddressForm
     * clear it.
     */
    private AddressBean selectedAddress;
    private Location selectedLocation;
    /**
     * Watcher of the current search session. It is removed on exit so that typing outside search
     * mode sends no queries.
     */
    private TextWatcher searchWatcher;
    /**
     * From the "isFrom" extra. It chooses the pin image, shows the drivers count, turns on driver
     * lookups and pre-fills the saved user's name and phone.
     */
    private boolean fromMode;
    /**
     * The "pos" extra, -1 when absent, echoed back unchanged in the result intent.
     */
    private int position;
    private ImageView overlay;
    /**
     * True unless the intent supplied a starting point. While it is false, device location fixes
     * never move the camera.
     */
    private boolean autoCenter;
    /**
     * Starting point taken from the intent extras. onMapReady moves the camera there once the map
     * exists.
     */
    private Location initialLocation;
    /**
     * Destinations passed in the intent, drawn as markers numbered from 1.
     */
    private ArrayList<AddressBean> toAddresses;
    /**
     * Toggled by the bookmark button and returned as the "bookmarked" extra.
     */
    private boolean bookmarked;
    private GoogleMap map;
    /**
     * Main-thread handler created in onCreate that runs the delayed camera-idle work.
     */
    private Handler handler;
    /**
     * Only the most recently scheduled camera-idle task. Earlier posted tasks are no longer
     * referenced, so they can't be cancelled through this field.
     */
    private Runnable idleRunnable;
    private ApiClient apiClient;
    /**
     * The GPS listener of startLocationUpdates, removed at destroy if no fix has removed it.
     */
    private LocationListener locationListener;

    /**
     * Sends the current short-address text to apiClient.geocode and turns the results into a
     * clickable PlaceAdapter list. It runs from the IME search action or 300 ms after a text
     * change.
     */
    private Runnable searchRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // handler is set in onCreate, so this normally runs. It drops a delayed post of this
            // same runnable so that a search started from the keyboard doesn't run a second time
            // from the text watcher.
            if (handler != null)
            {
                shortAddressField.removeCallbacks(searchRunnable);
            }
            // Hidden again by the error listener or by a response whose list is non-null.
            progressBar.setVisibility(View.VISIBLE);
            String query = shortAddressField.getText().toString();
            apiClient.geocode(query, 10, new Response.Listener<HMBaseSearchResultModel>()
            {
                @Override
                public void onResponse(HMBaseSearchResultModel searchResult)
                {
                    handleSearchResult(searchResult);
                }

                public void handleSearchResult(HMBaseSearchResultModel searchResult)
                {
                    ArrayList<PlaceBean> list = new ArrayList<PlaceBean>();

                    // When the list is null nothing below runs, so the earlier results and the
                    // progress indicator stay as they were. An empty list empties the results.
                    if (searchResult.getSearchResultModelList() != null)
                    {
                        for (HMSearchResultModel hmSearchResultModel : searchResult.getSearchResultModelList())
                        {
                            // The center string is split on commas and its first two parts go to
                            // PlaceBean after the name; for "a,b", locs is ["a","b"]. A center
                            // with fewer than two parts fails at the PlaceBean line.
                            String locs[] = hmSearchResultModel.getLocationModel().getCenter().split(",");
                            // Display name: the result name, then its first district if any, then
                            // every locality, comma-separated. Name "X", districts ["D1","D2"] and
                            // localities ["L"] give "X, D1, L".
                            String name = hmSearchResultModel.getName() + (hmSearchResultModel.getComponentsModel().getDistricts().size()>0?(", "+hmSearchResultModel.getComponentsModel().getDistricts().get(0)):"");
                            for (String locality : hmSearchResultModel.getComponentsModel().getLocalities())
                            {
                                name += ", "+locality;
                            }

                            Log.d(TAG, "locs: " + locs + " - name: " + name);
                            AppUtils.logKeyValue(TAG + "::onResponse", "name= " + name);

                            list.add(new PlaceBean(name, locs[0], locs[1]));
                        }
                        progressBar.setVisibility(View.GONE);
                        // A new adapter on each response replaces the earlier results.
                        PlaceAdapter adapter = new PlaceAdapter(SelectAddressActivity.this, list);

                        resultsList.setAdapter(adapter);
                        resultsList.setOnItemClickListener(new AdapterView.OnItemClickListener()
                        {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                            {
                                try
                                {
                                    PlaceBean bean = (PlaceBean) parent.getItemAtPosition(position);
                                    selectedLocation = new Location(LocationManager.NETWORK_PROVIDER);
                                    // Setting the text while the watcher is still attached posts
                                    // another delayed search; exitSearchMode below removes both
                                    // the watcher and that post, so the order matters.
                                    shortAddressField.setText(bean.getDisplay_name());
                                    // If either coordinate doesn't parse, the catch below takes
                                    // over before exitSearchMode, so the list stays open with the
                                    // chosen name in the field.
                                    double lat = Double.parseDouble(bean.getLat());
                                    double lon = Double.parseDouble(bean.getLon());
                                    selectedLocation.setLatitude(lat);
                                    selectedLocation.setLongitude(lon);
                                    exitSearchMode();

                                    // Animating the camera fires onCameraChange, which clears the
                                    // fields and reverse-geocodes the new target 500 ms later.
                                    animateToLocation(selectedLocation);
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }

                            }
                        });

                    }
                }
            }, new Response.ErrorListener()
            {
                @Override
                public void onErrorResponse(VolleyError volleyError)
                {
                    // Only the indicator is hidden; the earlier results stay in the list.
                    progressBar.setVisibility(View.GONE);
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Runs before super.onCreate and changes the JVM-wide default locale for the whole
        // process. For that reason reverseGeocode passes its own Locale to String.format.
        Locale.setDefault(new Locale("fa", "IR"));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_address);
        mapFragment = (TouchableMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // The map arrives later in onMapReady; until then map is null and the form methods must
        // not run.
        mapFragment.getMapAsync(this);
        handler = new Handler();
        apiClient = ApiClient.getInstance(this);
        progressBar = (CircularProgress) findViewById(R.id.progressbar);
        progressBar.setVisibility(View.GONE);
        resultsList = (ListView) findViewById(R.id.listView);
        resultsList.setVisibility(View.GONE);
        longAddressField = (HEditTextView) findViewById(R.id.long_address);
        nameField = (HEditTextView) findViewById(R.id.name);
        phoneField = (HEditTextView) findViewById(R.id.phone);
        plateField = (HEditTextView) findViewById(R.id.plate);
        unitField = (HEditTextView) findViewById(R.id.unit);
        detailField = (HEditTextView) findViewById(R.id.detail_long_address);
        detailField.setIconVisible(false);
        footer = (RelativeLayout) findViewById(R.id.footer);
        pinImage = (ImageView) findViewById(R.id.pin);
        locationButton = (ImageView) findViewById(R.id.location);
        addressBookButton = (ImageView) findViewById(R.id.address_book);
        searchButton = (ImageView) findViewById(R.id.search);
        overlay = (ImageView) findViewById(R.id.overlay);
        overlay.setVisibility(View.GONE);
        confirmButton = (HTextView) findViewById(R.id.confirm);
        driversCountView = (HTextView) findViewById(R.id.drivers_count);
        shortAddressField = (EditText) findViewById(R.id.short_address);
        shortAddressField.setTypeface(HamlooApplication.getInstance().getNormalTypeface());
        // The field stays enabled but shows no cursor until search mode, so a tap reaches the
        // click listener that enters search mode.
        shortAddressField.setEnabled(true);
        shortAddressField.setCursorVisible(false);
        shortAddressField.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(final TextView v, int actionId, KeyEvent event)
            {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH)
                {
                    // The keyboard's search action runs the query on the next pass of the message
                    // loop, without the 300 ms delay that typing uses.
                    shortAddressField.post(searchRunnable);
                    handled = true;
                }
                return handled;
            }
        });
        final ImageView bookmarkButton = (ImageView) findViewById(R.id.address_bookmark);
        bookmarkButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Only the icon and the flag change; the flag is read when the result is built.
                if (bookmarked)
                {
                    bookmarkButton.setImageResource(R.drawable.ic_bookmark_border);
                    bookmarked = false;
                }
                else
                {
                    bookmarkButton.setImageResource(R.drawable.ic_bookmark);
                    bookmarked = true;
                }
            }
        });
        footer.setVisibility(View.GONE);
        driversCountView.setTypeface(HamlooApplication.getInstance().getBoldTypeface());

        longAddressField.setHint(getString(R.string.long_address));
        detailField.setHint("توضیحات");
        longAddressField.setMax(200);
        longAddressField.setIconVisible(false);
        // The long address can't be typed into directly; reverse geocoding, the short-address text
        // or a saved address fills it.
        longAddressField.getEditText().setEnabled(false);

        nameField.setHint(getString(R.string.sender_name));
        nameField.setMax(50);
        nameField.setIconVisible(false);

        phoneField.setInputType(InputType.TYPE_CLASS_NUMBER);
        phoneField.setHint(getString(R.string.phone));
        phoneField.setMax(20);
        phoneField.setIconVisible(false);

        plateField.setInputType(InputType.TYPE_CLASS_NUMBER);
        plateField.setHint(getString(R.string.plate));
        plateField.setMax(5);
        plateField.setIconVisible(false);

        unitField.setHint(getString(R.string.unit));
        unitField.setInputType(InputType.TYPE_CLASS_NUMBER);
        unitField.setMax(10);
        unitField.setIconVisible(false);

        fromMode = getIntent().getBooleanExtra("isFrom", false);
        position = getIntent().getIntExtra("pos", -1);

        // From mode uses the pin_from image and keeps the drivers count visible; otherwise the
        // pin_to image is used and the count is hidden.
        if (fromMode)
        {
            pinImage.setImageResource(R.drawable.pin_from);
        }
        else
        {
            pinImage.setImageResource(R.drawable.pin_to);
            driversCountView.setVisibility(View.GONE);
        }

        autoCenter = true;

        // Chooses the starting point. With two or more to-addresses it uses the second-to-last;
        // for three, that is index 1. Otherwise it falls back to fromAddress. Either choice turns
        // off auto-centering.
        if (getIntent().getExtras() != null)
        {
            toAddresses = (ArrayList<AddressBean>) getIntent().getExtras().get("to_addresses");
            fromAddress = (AddressBean) getIntent().getExtras().get("from_address");
            if (toAddresses.size() > 1)
            {
                autoCenter = false;
                LatLng location = AppUtils.toLatLng(toAddresses.get(toAddresses.size() - 2));
                initialLocation = new Location("");
                initialLocation.setLatitude(location.latitude);
                initialLocation.setLongitude(location.longitude);
            }
            else if (fromAddress != null)
            {
                autoCenter = false;
                LatLng location = AppUtils.toLatLng(fromAddress);
                initialLocation = new Location("");
                initialLocation.setLatitude(location.latitude);
                initialLocation.setLongitude(location.longitude);
            }
        }


        locationButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Nothing happens while currentLocation is still null, because animateToLocation
                // checks for it.
                animateToLocation(currentLocation);
            }
        });

        addressBookButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showAddressBook();
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                enterSearchMode();
            }
        });

        // In this first state the confirm button opens the form with blank fields. showAddressForm
        // later replaces this listener with the one that submits.
        confirmButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                selectedAddress = null;
                showAddressForm();
            }
        });

        shortAddressField.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                enterSearchMode();
            }
        });

        // Tapping the overlay, which covers the map while the form is open, closes the form.
        overlay.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                closeAddressForm();
            }
        });
        // Starts a GPS fix request right away, without waiting for the map.
        startLocationUpdates();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        // Unregisters the GPS listener in case no permitted fix arrived to unregister it.
        HamlooApplication.getInstance().getLocationManager().removeUpdates(locationListener);
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        // Back closes the open form first, then leaves search mode, and finishes only when neither
        // is showing.
        if (footer.getVisibility() == View.VISIBLE)
        {
            closeAddressForm();
        }
        else if (resultsList.getVisibility() == View.VISIBLE)
        {
            // The saved text is put back before exitSearchMode; the search this text change posts
            // is dropped by exitSearchMode.
            shortAddressField.setText(previousText);
            exitSearchMode();
        }
        else
        {
            finish();
        }
    }

    private void enterSearchMode()
    {
        // Already searching: the typed query and its watcher stay as they are.
        if (resultsList.getVisibility() == View.VISIBLE)
        {
            return;
        }
        // The text is saved and then cleared before the watcher is attached, so clearing it starts
        // no search.
        previousText = shortAddressField.getText().toString();
        closeAddressForm();
        shortAddressField.setEnabled(true);
        shortAddressField.setCursorVisible(true);
        shortAddressField.setText("");
        resultsList.setVisibility(View.VISIBLE);
        searchWatcher = new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                // A search is scheduled only for three or more characters. Each keystroke removes
                // the pending post and reposts it, so for "abc" then "abcd" one search runs 300 ms
                // after the "d". Shorter text only hides the indicator and leaves the old results
                // listed.
                if (editable.toString().length() > 2)
                {
                    if (searchRunnable != null)
                    {
                        shortAddressField.removeCallbacks(searchRunnable);
                    }
                    shortAddressField.postDelayed(searchRunnable, 300);
                }
                else
                {
                    progressBar.setVisibility(View.GONE);
                }
            }
        };
        shortAddressField.addTextChangedListener(searchWatcher);
    }

    private void exitSearchMode()
    {
        // The field stays enabled but loses its cursor, so the next tap enters search mode again.
        resultsList.setVisibility(View.GONE);
        shortAddressField.setEnabled(true);
        shortAddressField.setCursorVisible(false);
        if (searchWatcher != null)
        {
            shortAddressField.removeTextChangedListener(searchWatcher);
        }
        // A search the last text change posted is dropped too.
        shortAddressField.removeCallbacks(searchRunnable);
    }

    private void closeAddressForm()
    {
        overlay.setVisibility(View.GONE);
        // Gestures were turned off while the form was open; map must already be set.
        map.getUiSettings().setAllGesturesEnabled(true);
        selectedAddress = null;
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.exit_to_bottom);
        footer.startAnimation(animation);
        // The exit animation starts on a view that is hidden right away.
        footer.setVisibility(View.GONE);
        // Puts the confirm button back into its first role of opening the form with blank fields.
        confirmButton.setText(getString(R.string.enter_address_detail));
        confirmButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                selectedAddress = null;
                showAddressForm();
            }
        });
    }

    private void showAddressForm()
    {
        // A saved address fills every field from the bean. Otherwise the long address copies the
        // short-address text and the other fields are blanked; in from mode the saved user's name
        // and mobile then fill them.
        if (selectedAddress != null)
        {
            longAddressField.setText(selectedAddress.getAddress());
            nameField.setText(selectedAddress.getName());
            phoneField.setText(selectedAddress.getPhone());
            plateField.setText(selectedAddress.getPlate());
            unitField.setText(selectedAddress.getUnit());
        }
        else
        {
            longAddressField.setText(shortAddressField.getText().toString());
            nameField.setText("");
            phoneField.setText("");
            plateField.setText("");
            unitField.setText("");
            if (fromMode)
            {
                UserBean user = AppUtils.getSavedUser();
                if (user != null)
                {
                    nameField.setText(user.getFirst_name() + " " + user.getLast_name());
                    phoneField.setText(user.getMobile());
                }
            }
        }

        footer.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.enter_from_bottom);
        footer.startAnimation(animation);

        // With gestures off, the camera target that confirm reads can't be dragged while the form
        // is open.
        map.getUiSettings().setAllGesturesEnabled(false);
        animation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {

            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                // The overlay appears only after the slide-in finishes, so a tap during the
                // animation doesn't close the form.
                overlay.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }
        });
        // From here the button submits the form; closeAddressForm restores its first role.
        confirmButton.setText(getString(R.string.confirm));
        confirmButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.d(TAG, "long_address: " + longAddressField.getText() + " - boolean: " + longAddressField.getText().contains("[0-9]+"));
                Log.d(TAG, "desc: " + detailField.getText().toString());
                description = detailField.getText().toString();
                String address = longAddressField.getText();
                String name = nameField.getText();
                Log.d(TAG, "sname: " + name);
                String desc = detailField.getText().toString();
                String phone = phoneField.getText();
                String plate = plateField.getText();
                String unit = unitField.getText();

                // An empty long address shows an error and keeps the form open. The other fields
                // may stay empty.
                if (address.length() == 0)
                {
                    longAddressField.setError(getString(R.string.error_empty));
                    return;
                }

                if (defaultCity == null || defaultCity.length() == 0)
                {
                    defaultCity="تهران";
                }


                ArrayList<String> location = new ArrayList<String>();
                // The coordinates are taken from map.getCameraPosition().target when confirming. Whatever
                // selectedLocation held from search or the address book is replaced.
                selectedLocation = new Location(LocationManager.NETWORK_PROVIDER);
                selectedLocation.setLatitude(map.getCameraPosition().target.latitude);
                selectedLocation.setLongitude(map.getCameraPosition().target.longitude);
                location.add("" + selectedLocation.getLatitude());
                location.add("" + selectedLocation.getLongitude());

                // desc and address each fill two constructor slots; defaultCity and the
                // two-element location list go in as well.
                AddressBean addresBean = new AddressBean(desc, address, name, address, defaultCity, phone, desc, plate, unit, location);
                Log.d(TAG, "addressBean.getDesc(): " + addresBean.getDesc());
                Intent intent = new Intent();
                intent.putExtra("addressBean", addresBean);
                intent.putExtra("pos", position);
                intent.putExtra("bookmarked", bookmarked);
                // The caller receives the bean under "addressBean" along with the "pos" and
                // "bookmarked" extras.
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    private void startLocationUpdates()
    {
        // Asks for GPS updates with zero minimum time and distance. The listener is stored in a
        // field so that onDestroy can unregister it.
        HamlooApplication.getInstance().getLocationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener = new LocationListener()
        {
            @Override
            public void onLocationChanged(Location location)
            {
                try
                {
                    // Without either location permission, a fix is ignored and the listener stays
                    // registered, so a later fix tries again.
                    if (ActivityCompat.checkSelfPermission(SelectAddressActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                            ActivityCompat.checkSelfPermission(SelectAddressActivity.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    {
                        AppUtils.log(TAG + "::getCurrentLocation::onLocationChanged");
                        // The camera is re-centered only when auto-centering is on and there is
                        // no location yet or the distance passes 500 metres.
                        if (autoCenter && (currentLocation == null || currentLocation.distanceTo(location) > 500))
                        {
                            moveToLocation(location);
                        }
                        currentLocation = location;
                        HamlooApplication.getInstance().getLocationManager().removeUpdates(this);
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras)
            {
            }

            @Override
            public void onProviderEnabled(String provider)
            {
            }

            @Override
            public void onProviderDisabled(String provider)
            {
            }
        });
    }

    /**
     * Opens a full-screen cancelable dialog and loads the user's saved addresses through
     * HamlooApi. The dialog's progress indicator shows until the response or error arrives.
     */
    private void showAddressBook()
    {
        //set dialog custom view...
        final Dialog dialog = new Dialog(this, R.style.Theme_Dialog);
        dialog.setContentView(R.layout.dialog_select_address);
        dialog.setCancelable(true);
        dialog.show();

        Window window = dialog.getWindow();
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        window.setGravity(Gravity.CENTER);

        final ListView addressList = (ListView) dialog.findViewById(R.id.listView);
        final CircularProgress dialogProgress = (CircularProgress) dialog.findViewById(R.id.progressbar);


        HamlooApi.getInstance().getAddresses(
                new Response.Listener<AddressesResponseBean>()
                {
                    @Override
                    public void onResponse(AddressesResponseBean addressesResponseBean)
                    {
                        handleAddresses(addressesResponseBean);
                    }

                    public void handleAddresses(AddressesResponseBean addressesResponseBean)
                    {
                        dialogProgress.setVisibility(View.GONE);
                        // With no saved addresses, a toast is shown and the dialog stays open and
                        // empty.
                        if (addressesResponseBean.getContent().size() == 0)
                        {
                            AppUtils.showToast(SelectAddressActivity.this, getString(R.string.error_no_addresses), true);
                        }
                        else
                        {

                            AddressListAdapter adapter = new AddressListAdapter(SelectAddressActivity.this, addressesResponseBean.getContent());
                            addressList.setAdapter(adapter);
                            addressList.setOnItemClickListener(new AdapterView.OnItemClickListener()
                            {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                                {
                                    // The dialog is dismissed before parsing, so it closes even if
                                    // the coordinates fail to parse.
                                    dialog.dismiss();
                                    try
                                    {
                                        // selectedAddress is set before showAddressForm, so the
                                        // form fills from the saved address. Its location list is
                                        // read as latitude at index 0 and longitude at index 1.
                                        selectedAddress = (AddressBean) parent.getItemAtPosition(position);
                                        selectedLocation = new Location(LocationManager.NETWORK_PROVIDER);
                                        double lat = Double.parseDouble(selectedAddress.getLocation().get(0));
                                        double lon = Double.parseDouble(selectedAddress.getLocation().get(1));
                                        selectedLocation.setLatitude(lat);
                                        selectedLocation.setLongitude(lon);
                                        animateToLocation(selectedLocation);
                                        showAddressForm();
                                    }
                                    catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError volleyError)
                    {
                        dialogProgress.setVisibility(View.GONE);
                        // A 401 response opens LoginActivity; any other error goes to
                        // AppUtils.showVolleyError. In both cases the dialog stays open.
                        if (volleyError.networkResponse != null && volleyError.networkResponse.statusCode == 401)
                        {
                            startActivity(new Intent(SelectAddressActivity.this, LoginActivity.class));
                        }
                        else
                        {
                            AppUtils.showVolleyError(SelectAddressActivity.this, volleyError);
                        }
                    }
                }
        );

    }

    /**
     * Animated move at zoom 15 with no reverse geocode of its own; the camera-change listener
     * handles that once it is registered.
     */
    private void animateToLocation(Location location)
    {
        if (map != null && location != null)
        {
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 15));
        }
    }

    /**
     * Instant move at zoom 15 plus an explicit reverse geocode. This covers the moves made in
     * onMapReady before the camera-change listener exists. Null map or location does nothing.
     */
    private void moveToLocation(Location location)
    {
        AppUtils.logKeyValue(TAG + "::moveToLocation", "Is caleld");
        if (map != null && location != null)
        {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 15));
            reverseGeocode(location.getLatitude(), location.getLongitude());
        }
    }

    private void reverseGeocode(double latitude, double longitude)
    {
        // Formats with six decimals and a dot separator whatever the default locale; 1.5, 2.25
        // gives "1.500000,2.250000.json?".
        String location = String.format(new Locale("en_EN"), "%f,%f.json?", latitude, longitude);
        apiClient.geocodeLatLon(location, 1, new Response.Listener<HMLatLonResultModel>()
        {
            @Override
            public void onResponse(HMLatLonResultModel hmLatLonResultModel)
            {
                handleReverseResult(hmLatLonResultModel);
            }

            public void handleReverseResult(HMLatLonResultModel data)
            {
                // Builds "district , locality" plus " , address" when the address is non-empty. If
                // district or locality is empty, both fields get null.
                String name = data.getDistirict() + " , " + data.getLocality() + (data.getAddress().length() > 0 ? " , " + data.getAddress() : "");
                if (data.getDistirict().length() == 0 || data.getLocality().length() == 0)
                {
                    name = null;
                }
                Log.d(TAG, "short_address: " + data.getDistirict());


                shortAddressField.setText(name);
                longAddressField.setText(name);
            }
        }, new Response.ErrorListener()
        {
            // On failure the fields stay as scheduleUpdate cleared them.
            @Override
            public void onErrorResponse(VolleyError volleyError)
            {

            }
        });
    }

    @Override
    public void onMapReady(final GoogleMap map)
    {
        // Stored first, because drawMarkers and moveToLocation read the field.
        this.map = map;
        drawMarkers(map);
        // Fixed starting camera at zoom 12, shown until a starting point or device fix replaces
        // it.
        this.map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(35.6892, 51.389), 12));
        if (initialLocation != null)
        {
            moveToLocation(initialLocation);
        }
        // A gesture start cancels only the latest scheduled reverse geocode; the other callbacks
        // only log.
        new CameraIdleWatcher(this.map, mapFragment, this)
        {
            @Override
            public void onGestureStart()
            {
                AppUtils.logKeyValue(TAG + "::onMapReady::onMapTouched", "touched");
                if (idleRunnable != null)
                    handler.removeCallbacks(idleRunnable);
            }

            @Override
            public void onGestureEnd()
            {
                AppUtils.logKeyValue(TAG + "::onMapReady::onMapReleased", "released");
            }

            @Override
            public void onMove()
            {
                AppUtils.logKeyValue(TAG + "::onMapReady::onMapUnsettled", "unsettled");
            }

            @Override
            public void onIdle()
            {
                AppUtils.logKeyValue(TAG + "::onMapReady::onMapSettled", "settled");
            }
        };

        this.map.getUiSettings().setMyLocationButtonEnabled(false);
        this.map.getUiSettings().setCompassEnabled(false);
        this.map.getUiSettings().setZoomControlsEnabled(false);
        // Turns on the map's own location layer. The listener below takes a single fix and then
        // unregisters itself.
        this.map.setMyLocationEnabled(true);
        this.map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener()
        {
            @Override
            public void onMyLocationChange(Location location)
            {
                AppUtils.logKeyValue(TAG + "::onMapReady::onMyLocationChange", "Location changed");
                // The camera moves only with auto-centering on, and only when no fix is stored yet
                // or, in from mode, when the new fix is more than 500 m from the stored one.
                if ((currentLocation == null || (fromMode && location.distanceTo(currentLocation) > 500)) && autoCenter)
                {
                    moveToLocation(location);
                }
                currentLocation = location;
                map.setOnMyLocationChangeListener(null);
            }
        });

        // Can be null right after the layer is turned on; moveToLocation then does nothing, and
        // the fallback below tries the last known network fix.
        currentLocation = this.map.getMyLocation();

        if (autoCenter)
        {
            moveToLocation(currentLocation);
        }

        // Every camera change, whether by drag, animation or move, clears both address fields and
        // schedules a reverse geocode 500 ms later.
        this.map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener()
        {
            @Override
            public void onCameraChange(CameraPosition cameraPosition)
            {
                scheduleUpdate(cameraPosition.target);
            }
        });

        // Tapping the pin opens the form with blank fields for the current camera target.
        pinImage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                selectedAddress = null;
                showAddressForm();
            }
        });

        if (autoCenter)
        {
            // If there is no map fix yet, the last known network fix is used, but only when a
            // location permission is granted; that fix may be null too.
            if (currentLocation != null)
            {
                moveToLocation(currentLocation);
            }
            else
            {
                try
                {
                    if (ActivityCompat.checkSelfPermission(SelectAddressActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                            ActivityCompat.checkSelfPermission(SelectAddressActivity.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    {
                        currentLocation = HamlooApplication.getInstance().getLocationManager().getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        moveToLocation(currentLocation);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The from-address marker is numbered 0 and the destinations 1 upward.
     */
    private void drawMarkers(GoogleMap map)
    {
        if (fromAddress != null)
        {
            addMarker(map, fromAddress, 0);
        }

        drawToAddresses(map);
    }

    private void drawToAddresses(GoogleMap map)
    {
        if (toAddresses != null && toAddresses.size() > 0)
        {
            if (toAddresses != null)
            {
                for (AddressBean address : toAddresses)
                {
                    // Numbers come from indexOf, so distinct addresses get 1, 2, 3 in list order.
                    addMarker(map, address, toAddresses.indexOf(address) + 1);
                }
            }
        }
    }

    private void addMarker(GoogleMap map, AddressBean address, int number)
    {
        // Addresses without a location list are skipped and draw no marker.
        if (address.getLocation() != null)
        {
            AppUtils.addMarker(map, AppUtils.toLatLng(address), AppUtils.createMarkerIcon(this, number));
        }
    }

    /**
     * Clears both fields at once and posts a new task 500 ms later. Earlier tasks posted by this
     * method stay queued and run unless they were removed before a newer one replaced
     * idleRunnable.
     */
    private void scheduleUpdate(final LatLng latLng)
    {
        shortAddressField.setText("");
        longAddressField.setText("");

        idleRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                reverseGeocode(latLng.latitude, latLng.longitude);

                // Only from mode fetches nearby drivers for the same target.
                if (fromMode)
                {
                    HamlooApi.getInstance().getCloseDrivers("" + latLng.latitude, "" + latLng.longitude,
                            new Response.Listener<String>()
                            {
                                @Override
                                public void onResponse(String response)
                                {
                                    handleDrivers(response);
                                }

                                public void handleDrivers(String response)
                                {
                                    // Expects a JSON array of number arrays; [[1.0,2.0],[3.0,4.0]]
                                    // gives two beans. A parse error keeps the beans read before
                                    // it, and the count shown is that number.
                                    ArrayList<GetDriversBean> getDriversBeanArrayList = new ArrayList<>();
                                    try
                                    {
                                        JSONArray jso = new JSONArray(response);
                                        for (int i = 0; i < jso.length(); i++)
                                        {
                                            ArrayList<Double> pos = new ArrayList<>();
                                            JSONArray ja = jso.getJSONArray(i);
                                            for (int j = 0; j < ja.length(); j++)
                                            {
                                                pos.add(ja.getDouble(j));
                                            }
                                            getDriversBeanArrayList.add(new GetDriversBean(pos));
                                        }


                                    }
                                    catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }
                                    driversCountView.setText(getDriversBeanArrayList.size() + " " + getString(R.string.drivers_count));

                                    // clear() also removes the from and to markers, so drawMarkers
                                    // redraws them after the driver pins.
                                    map.clear();
                                    for (GetDriversBean getDriversBean : getDriversBeanArrayList)
                                    {
                                        MarkerOptions markerOptions = new MarkerOptions();
                                        // The first two numbers of each entry are used as latitude
                                        // and longitude.
                                        markerOptions.position(new LatLng(getDriversBean.getPos().get(0), getDriversBean.getPos().get(1)));
                                        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.driver_pin));
                                         map.addMarker(markerOptions);
                                    }

                                    drawMarkers(map);
                                }
                            }, new Response.ErrorListener()
                            {
                                @Override
                                public void onErrorResponse(VolleyError volleyError)
                                {
                                }
                            }
                    );
                }
            }
        };

        handler.postDelayed(idleRunnable, 500);

    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Cancels all pending requests through VolleyManager when the activity stops.
        VolleyManager.getInstance().cancelAll();
    }
}
