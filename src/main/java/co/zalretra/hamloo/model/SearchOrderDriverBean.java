/*
 * Carries a driver's position, plate, name, avatar link and phone as strings so they can be passed
 * between Android components in a Parcel. writeToParcel writes the six fields in one fixed
 * sequence. The Parcel constructor, reached through CREATOR, reads them back in that same
 * sequence, so the two must always change together.
 */
package co.zalretra.hamloo.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SearchOrderDriverBean implements Parcelable {

    /**
     * Coordinates are kept as strings like everything else, so callers must parse lat and lon
     * themselves before treating them as numbers.
     */
    private String lat, lon, plate, driver_name, avatar_url, phone;

    public SearchOrderDriverBean(String lat, String lon, String plate, String driver_name, String avatar_url, String phone) {
        this.lat = lat;
        this.lon = lon;
        this.plate = plate;
        this.driver_name = driver_name;
        this.avatar_url = avatar_url;
        this.phone = phone;
    }

    public String getLat() {
        return lat;
    }

    public String getLon() {
        return lon;
    }

    public String getPlate() {
        return plate;
    }

    public String getDriver_name() {
        return driver_name;
    }

    public String getAvatar_url() {
        return avatar_url;
    }

    public String getPhone() {
        return phone;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.lat);
        dest.writeString(this.lon);
        dest.writeString(this.plate);
        dest.writeString(this.driver_name);
        dest.writeString(this.avatar_url);
        dest.writeString(this.phone);
    }

    /**
     * Android finds this static field by name to rebuild instances; newArray only allocates an
     * array of nulls of the requested size.
     */
    public static final Creator<SearchOrderDriverBean> CREATOR = new Creator<SearchOrderDriverBean>() {
        @Override
        public SearchOrderDriverBean createFromParcel(Parcel in) {
            return new SearchOrderDriverBean(in);
        }

        @Override
        public SearchOrderDriverBean[] newArray(int size) {
            return new SearchOrderDriverBean[size];
        }
    };

    protected SearchOrderDriverBean(Parcel in) {
        this.lat = in.readString();
        this.lon = in.readString();
        this.plate = in.readString();
        this.driver_name = in.readString();
        this.avatar_url = in.readString();
        this.phone = in.readString();
    }
}
