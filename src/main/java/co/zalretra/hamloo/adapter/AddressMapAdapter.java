/*
 * Shows each AddressBean in a row_address row that carries the title, name and address text plus
 * an embedded MapView with a pin at the address's coordinates. getView creates the map once per
 * inflated row through MapHolder.initMap, which requests the GoogleMap asynchronously. The
 * coordinates for the current position are always stored as the MapView's tag. Whichever happens
 * later draws the pin: if the map is already available, getView calls showLocationOnMap directly;
 * otherwise MapHolder.onMapReady reads the tag when the map arrives.
 */
package co.zalretra.hamloo.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import co.zalretra.hamloo.HamlooApplication;
import co.zalretra.hamloo.R;
import co.zalretra.hamloo.model.AddressBean;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

public class AddressMapAdapter extends BaseAdapter {

    private Activity activity;
    private ArrayList<AddressBean> addresses;
    private MapHolder holder;

    public AddressMapAdapter(Activity activity, ArrayList<AddressBean> addresses) {
        this.activity = activity;
        this.addresses = addresses;
    }

    @Override
    public int getCount() {
        return addresses.size();
    }

    @Override
    public Object getItem(int i) {
        return addresses.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int pos, View view, ViewGroup parent) {
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.row_address, parent, false);
            holder = new MapHolder();
            holder.placeNameView = (TextView) view.findViewById(R.id.place_name);
            holder.nameView = (TextView) view.findViewById(R.id.name);
            holder.addressView = (TextView) view.findViewById(R.id.address);
            holder.mapView = (MapView) view.findViewById(R.id.map);
            holder.placeNameView.setTypeface(HamlooApplication.getInstance().getBoldTypeface());
            holder.initMap();
            view.setTag(holder);
        } else {
            holder = (MapHolder) view.getTag();
        }
        AddressBean address = addresses.get(pos);
        holder.nameView.setText(address.getName());
        holder.addressView.setText(address.getAddress());
        holder.placeNameView.setText(address.getTitle());
        // Coordinates default to 0,0 and stay there when the location is null, does not have
        // exactly two entries, or either entry fails to parse. For example, ["35.7", "51.4"]
        // yields LatLng(35.7, 51.4), while ["35.7"] leaves 0,0.
        double lat = 0;
        double lng = 0;
        try {
            if (address.getLocation() != null && address.getLocation().size() == 2) {
                lat = Double.parseDouble(address.getLocation().get(0));
                lng = Double.parseDouble(address.getLocation().get(1));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        LatLng latlng = new LatLng(lat, lng);
        // The position is stored even when the map is not ready yet, so onMapReady draws the
        // latest position bound to a recycled row rather than the one the row was created for.
        holder.mapView.setTag(latlng);
        if (holder.googleMap != null) {
            showLocationOnMap(holder.googleMap, latlng);
        }
        return view;
    }

    private static void showLocationOnMap(GoogleMap googleMap, LatLng latlng) {
        // A recycled row's map still holds the pin of the address it showed before.
        googleMap.clear();
        // Zoom level 15 centers the camera on the point before the marker is added.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, 15));
        MarkerOptions myMarker = new MarkerOptions();
        myMarker.position(latlng);
        myMarker.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin));
        googleMap.addMarker(myMarker);
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
    }

    private static class MapHolder implements OnMapReadyCallback {
        private MapView mapView;
        private TextView placeNameView;
        private TextView nameView;
        private TextView addressView;
        private GoogleMap googleMap;

        public void initMap() {
            if (mapView != null) {
                // The MapView gets onCreate before getMapAsync, and no saved state is passed.
                mapView.onCreate(null);
                mapView.getMapAsync(this);
            }
        }

        @Override
        public void onMapReady(GoogleMap googleMap) {
            this.googleMap = googleMap;
            // Reads the coordinates that getView stored last; nothing is drawn while no tag has
            // been set.
            LatLng latlng = (LatLng) mapView.getTag();
            if (latlng != null) {
                showLocationOnMap(this.googleMap, latlng);
            }
        }
    }

}
