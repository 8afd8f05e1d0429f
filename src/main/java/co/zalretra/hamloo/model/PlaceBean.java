/*
 * Keeps a place's label and its latitude and longitude text exactly as received, and carries them
 * between screens as a Parcelable. The three strings are set once, by the constructor or from a
 * Parcel, and never changed.
 */
package co.zalretra.hamloo.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One search hit shown in the place list. The coordinates are kept as strings; callers parse
 * them.
 */
public class PlaceBean implements Parcelable {

    /**
     * lat and lon are text such as "35.6892"; Double.parseDouble throws NumberFormatException on
     * text that is not a number and NullPointerException on null.
     */
    private String display_name, lat, lon;

    public PlaceBean(String display_name, String lat, String lon) {
        this.display_name = display_name;
        this.lat = lat;
        this.lon = lon;
    }

    public String getDisplay_name() {
        return display_name;
    }

    public String getLat() {
        return lat;
    }

    public String getLon() {
        return lon;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order is display_name, lat, lon, and the Parcel constructor below reads in that same
        // order.
        dest.writeString(this.display_name);
        dest.writeString(this.lat);
        dest.writeString(this.lon);
    }

    public static final Creator<PlaceBean> CREATOR = new Creator<PlaceBean>() {
        @Override
        public PlaceBean createFromParcel(Parcel in) {
            return new PlaceBean(in);
        }

        @Override
        public PlaceBean[] newArray(int size) {
            return new PlaceBean[size];
        }
    };

    protected PlaceBean(Parcel in) {
        this.display_name = in.readString();
        this.lat = in.readString();
        this.lon = in.readString();
    }
}
