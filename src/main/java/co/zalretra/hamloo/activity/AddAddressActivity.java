/*
 * Lets the user add a new delivery address or edit an existing one by placing a map camera over
 * the spot. When the map moves, the camera target is reverse-geocoded and the result fills the
 * short address label and the read-only long address field. Any intent extras switch the screen
 * into edit mode, which pre-fills the fields, shows the delete button and parks the camera on the
 * stored coordinates instead of following the user's location. Submit sends the form plus the
 * current camera target to HamlooApi as an add or update. Delete, add and update all finish with
 * RESULT_OK on success and open LoginActivity on a 401.
 */
package co.zalretra.hamloo.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.ImageView;

import co.zalretra.hamloo.HamlooApi;
import co.zalretra.hamloo.HamlooApplication;
import co.zalretra.hamloo.R;
import co.zalretra.hamloo.api.ApiClient;
import co.zalretra.hamloo.model.AddressBean;
import co.zalretra.hamloo.model.cedar.search.HMLatLonResultModel;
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
import com.google.android.gms.maps.model.LatLng;

import java.util.Locale;

public class AddAddressActivity extends BaseActivity implements OnMapReadyCallback {

    /**
     * Null until onMapReady runs, so every camera helper checks it first.
     */
    private GoogleMap googleMap;

    private ImageView locationButton;

    private HEditTextView nameInput;
    private HEditTextView longAddressInput;
    private HEditTextView phoneInput;
    private HEditTextView plateInput;
    private HEditTextView unitInput;
    private HEditTextView addDetailInput;

    private HTextView deleteButton;
    private HTextView submitButton;
    private HTextView shortAddressView;
    private TouchableMapFragment mapFragment;

    /**
     * Latest fix from the map's location listener; stays null until the first fix, so the location
     * button does nothing before then.
     */
    private Location userLocation;

    private CircularProgress progressBar;

    /**
     * Filled from the network provider in onMapReady only when no stored location exists and
     * permission is granted.
     */
    private Location lastKnownLocation;

    private ImageView pinImage;
    private com.google.android.gms.maps.model.Marker selectedMarker = null;

    /**
     * Sent as the city with every add or update; submit restores this default if it ever becomes
     * null or empty.
     */
    private String defaultCity = "تهران";
    /**
     * Set only in onCreate, when the intent carries extras; it also stops location fixes from
     * moving the camera.
     */
    private boolean editMode = false;

    /**
     * The address being edited, read from the "address" extra; delete and update use its uid, so
     * it must be set whenever editMode is true.
     */
    private AddressBean address;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The process-wide default becomes Persian (Iran) before the base onCreate runs, so later
        // default-locale formatting uses it; reverseGeocode passes its own locale for that reason.
        Locale l = new Locale("fa", "IR");
        Locale.setDefault(l);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_address);
        mapFragment = (TouchableMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
        locationButton = (ImageView) findViewById(R.id.location);
        nameInput = (HEditTextView) findViewById(R.id.place_name);
        longAddressInput = (HEditTextView) findViewById(R.id.long_address);
        phoneInput = (HEditTextView) findViewById(R.id.phone);
        plateInput = (HEditTextView) findViewById(R.id.plate);
        unitInput = (HEditTextView) findViewById(R.id.unit);
        pinImage = (ImageView) findViewById(R.id.select_address_on_map_pin_iv);
        addDetailInput = (HEditTextView) findViewById(R.id.add_detail_long_address);


        shortAddressView = (HTextView) findViewById(R.id.short_address);

        submitButton = (HTextView) findViewById(R.id.submit);
        deleteButton = (HTextView) findViewById(R.id.delete);
        progressBar = (CircularProgress) findViewById(R.id.progressbar);
        progressBar.setVisibility(View.GONE);


        nameInput.setHint(getString(R.string.name));
        nameInput.setMax(50);
        nameInput.setIconVisible(false);

        longAddressInput.setHint(getString(R.string.long_address));
        longAddressInput.setMax(200);
        longAddressInput.setIconVisible(false);
        // Editing is disabled because the text comes from reverse geocoding or the stored address;
        // extra details go in addDetailInput and are appended on submit.
        longAddressInput.getEditText().setEnabled(false);

        phoneInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        phoneInput.setHint(getString(R.string.phone));
        phoneInput.setMax(20);
        phoneInput.setIconVisible(false);

        plateInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        plateInput.setHint(getString(R.string.plate));
        plateInput.setMax(5);
        plateInput.setIconVisible(false);

        unitInput.setHint(getString(R.string.unit));
        unitInput.setMax(10);
        unitInput.setIconVisible(false);

        addDetailInput.setIconVisible(false);


        locationButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                moveToLocation(userLocation);
            }
        });

        // Any extras at all mean edit mode, and the "address" parcelable is then expected to be
        // present.
        if (getIntent().getExtras() != null) {
            address = getIntent().getExtras().getParcelable("address");
            editMode = true;
            nameInput.setText(address.getTitle());
            longAddressInput.setText(address.getAddress());
            phoneInput.setText(address.getPhone());
            plateInput.setText(address.getPlate());
            unitInput.setText(address.getUnit());
        }

        if (editMode) {
            submitButton.setText(getString(R.string.edit_address));
        } else deleteButton.setVisibility(View.GONE);


        // The listener is attached in both modes, but the button is only visible in edit mode,
        // where address is set.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                progressBar.setVisibility(View.VISIBLE);
                HamlooApi.getInstance().deleteAddress(address.getUid(), new Response.Listener() {
                    public void onResponse(Object response) {

                        progressBar.setVisibility(View.GONE);
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                }, new Response.ErrorListener() {
                    public void onErrorResponse(VolleyError error) {
                        progressBar.setVisibility(View.GONE);

                        // A 401 sends the user to log in, and this activity stays open; any other
                        // failure is shown through AppUtils.
                        if (error.networkResponse != null && error.networkResponse.statusCode == 401) {
                            startActivity(new Intent(AddAddressActivity.this, LoginActivity.class));
                        } else {
                            AppUtils.showVolleyError(AddAddressActivity.this, error);
                        }

                    }
                });
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Detail text is appended after " , " only when non-empty, so long address "A"
                // with detail "B" gives "A , B", and an empty detail leaves "A".
                final String name = nameInput.getText();
                final String longAdress = longAddressInput.getText() +
                                ((addDetailInput.getText().toString().length() > 0) ? (" , " + addDetailInput.getText().toString()) : "");
                final String phone = phoneInput.getText();
                String plate = plateInput.getText();
                String unit = unitInput.getText();

                if (name.length() == 0) {
                    nameInput.setError(getString(R.string.error_empty));
                }

                else if ( googleMap == null || googleMap.getCameraPosition() == null || googleMap.getCameraPosition().target == null) {
                    AppUtils.showToastRes(AddAddressActivity.this, R.string.error_select_position, true);
                }

                else {

                    if(defaultCity == null || defaultCity.length() == 0){
                        defaultCity = "تهران";
                    }

                    progressBar.setVisibility(View.VISIBLE);

                    if(editMode){

                        // The name is passed in two argument positions and an empty string in
                        // another; latitude and longitude come from the live camera target at the
                        // moment of the click.
                        HamlooApi.getInstance().updateAddress(address.getUid(), name, longAdress, plate, unit, name, phone, "" , googleMap.getCameraPosition().target.latitude, googleMap.getCameraPosition().target.longitude,  defaultCity, new Response.Listener() {
                            @Override
                            public void onResponse(Object response) {
                                progressBar.setVisibility(View.GONE);
                                setResult(Activity.RESULT_OK);
                                finish();
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                progressBar.setVisibility(View.GONE);

                                if(error.networkResponse != null && error.networkResponse.statusCode == 401){
                                    startActivity(new Intent(AddAddressActivity.this, LoginActivity.class));
                                } else {
                                    AppUtils.showVolleyError(AddAddressActivity.this, error);
                                }

                            }
                        });

                    } else {

                        HamlooApi.getInstance().addAddress(name, longAdress, plate, unit, name, phone, "" , googleMap.getCameraPosition().target.latitude, googleMap.getCameraPosition().target.longitude,  defaultCity, new Response.Listener() {
                            @Override
                            public void onResponse(Object response) {
                                progressBar.setVisibility(View.GONE);
                                setResult(Activity.RESULT_OK);
                                finish();
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                progressBar.setVisibility(View.GONE);

                                if(error.networkResponse != null && error.networkResponse.statusCode == 401){
                                    startActivity(new Intent(AddAddressActivity.this, LoginActivity.class));
                                } else {
                                    AppUtils.showVolleyError(AddAddressActivity.this, error);
                                }

                            }
                        });

                    }



                }

            }
        });



        // With a missing list, a list whose size is not 2, or a parse failure, the coordinates
        // fall back to 0.0 (lat may already be set if only lng fails); moveCamera does nothing
        // while googleMap is still null, which is why onMapReady repeats this parse.
        if (editMode) {
            double lat = 0.0d;
            double lng = 0.0d;

            try {
                if (address.getLocation() != null && address.getLocation().size() == 2) {
                    lat = Double.parseDouble(address.getLocation().get(0));
                    lng = Double.parseDouble(address.getLocation().get(1));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            moveCamera(new LatLng(lat, lng));
        } else {
            setupNewAddress();
        }



    }

    private void setupNewAddress() {


    }

    /**
     * Ignores a null location, so tapping the location button before any fix has no effect.
     */
    private void moveToLocation(Location userLocation) {
        if (userLocation != null) {
            moveCamera(new LatLng(userLocation.getLatitude(), userLocation.getLongitude()));
        }
    }

    /**
     * Jumps without animation to zoom 15 and then reverse-geocodes the new point so the address
     * text follows the camera.
     */
    private void moveCamera(LatLng latLng) {
        if (googleMap != null) {

            if (latLng != null) {
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
                reverseGeocode(latLng.latitude, latLng.longitude);
            }
        }
    }

    /**
     * Same as moveCamera but animated; the geocode request is sent at once, before the animation
     * ends.
     */
    private void animateCamera(LatLng latLng) {
        if (googleMap != null) {
            if (latLng != null) {
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
                reverseGeocode(latLng.latitude, latLng.longitude);
            }
        }
    }

    /**
     * Builds the lat,lon path segment for ApiClient.geocodeLatLon and writes the joined district,
     * locality and address into both address views.
     */
    private void reverseGeocode(double lat, double lon) {

        // An explicit locale keeps the fa-IR default from altering the number format; %f gives six
        // decimals, so 12.5 and 40.25 become "12.500000,40.250000.json?".
        Locale englishLocale = new Locale("en_EN");
        String xy = String.format(englishLocale, "%f,%f.json?", lat, lon);

        ApiClient.getInstance(getApplicationContext()).geocodeLatLon(xy, 1, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                onAddressResult((HMLatLonResultModel) response);
            }


            public void onAddressResult( HMLatLonResultModel hmAddressResultModel) {
                // District and locality are always joined with " , "; the street part is added
                // only when non-empty.
                final String shortAddress = hmAddressResultModel.getDistirict() + " , " + hmAddressResultModel.getLocality() +
                        ((hmAddressResultModel.getAddress().length() > 0) ? (" , " + hmAddressResultModel.getAddress()) : "");

                shortAddressView.setText(shortAddress);
                longAddressInput.setText(shortAddress);
            }
        }, new Response.ErrorListener() {
            // Failures are ignored, so the address text keeps its previous value.
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });

    }


    @Override
    public void onMapReady(GoogleMap gm) {
        googleMap = gm;
        // The blue location dot is kept, but the built-in button is hidden because locationButton
        // does the same job through moveToLocation.
        googleMap.setMyLocationEnabled(true);

        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        googleMap.getUiSettings().setCompassEnabled(false);
        googleMap.getUiSettings().setZoomControlsEnabled(false);

        final LatLng startLL = new LatLng(35.6892, 51.3890);

        // Fixed start point at zoom 12 so the map shows something before a stored, last-known or
        // live location moves it.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(startLL, 12));
        googleMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
            @Override
            public void onMyLocationChange(Location loc) {

                // Follows the user only on the first fix or after a move of more than 500 metres,
                // and never in edit mode, so small GPS jitter does not pull the camera off a spot
                // the user chose; the fix is stored either way.
                if((userLocation == null || userLocation.distanceTo(loc) > 500) && !editMode) {
                    moveToLocation(loc);
                }
                userLocation = loc;
            }
        });

        // Only onIdle does work: each time the camera settles, whether by drag, tap or code, its
        // target is reverse-geocoded.
        new CameraIdleWatcher(googleMap, this.mapFragment, this) {

            @Override
            public void onGestureStart() {
            }

            @Override
            public void onIdle() {
                reverseGeocode(googleMap.getCameraPosition().target.latitude, googleMap.getCameraPosition().target.longitude);
            }

            @Override
            public void onMove() {
            }

            @Override
            public void onGestureEnd() {
            }
        };


        if (editMode) {
            double lat = 0.0d;
            double lng = 0.0d;

            try {
                if (address.getLocation() != null && address.getLocation().size() == 2) {
                    lat = Double.parseDouble(address.getLocation().get(0));
                    lng = Double.parseDouble(address.getLocation().get(1));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            animateCamera(new LatLng(lat, lng));
        } else {
            // A stored last-known location wins; otherwise one is read from the network provider,
            // and any exception there is caught and printed.
            if (lastKnownLocation != null) {
                animateCamera(new LatLng(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude()));

            } else {
                try {
                    // Without any location permission the map stays at the start point; the map
                    // click listener below is set all the same.
                    if (android.support.v4.app.ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || android.support.v4.app.ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        this.lastKnownLocation = HamlooApplication.getInstance().getLocationManager().getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        animateCamera(new LatLng(this.lastKnownLocation.getLatitude(), this.lastKnownLocation.getLongitude()));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        }


        // Tapping the map recentres the camera on the tapped point and geocodes it.
        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

            public void onMapClick(LatLng latLng) {
                moveCamera(latLng);
            }
        });
    }


    @Override
    protected void onStop() {
        super.onStop();

        // Calls cancelAll on the shared VolleyManager when the screen stops, which includes
        // requests from this activity that are still pending.
        VolleyManager.getInstance().cancelAll();
    }

}
