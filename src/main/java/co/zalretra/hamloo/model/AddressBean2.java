/*
 * A flat stop record: the text fields of an address plus two numeric coordinates. The only public
 * constructor sets all of them at once, and nothing changes them afterwards. The record can also
 * travel in a Parcel; writeToParcel and the Parcel constructor move the eight strings first and
 * the two doubles last, and the two must keep that order.
 */
package co.zalretra.hamloo.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One stop of an order request as the server takes it. Gson writes the field names as keys; the
 * coordinates go as the numbers "latitude" and "longitude", as addAddress sends them.
 */
public class AddressBean2 implements Parcelable {
    private String title;
    private String name;
    private String address;
    private String city;
    private String phone;
    private String mobile;
    private String plate;
    private String unit;
    /**
     * These are primitive doubles, so they are never null; every instance carries a number for
     * both.
     */
    private double latitude;
    private double longitude;

    /**
     * Latitude comes before longitude. Both are double, so a swapped call still compiles; callers
     * must keep the order, for example 35.7 then 51.4 for a point in Tehran.
     */
    public AddressBean2(String title, String name, String address, String city, String phone, String mobile,
            String plate, String unit, double latitude, double longitude) {
        this.title = title;
        this.name = name;
        this.address = address;
        this.city = city;
        this.phone = phone;
        this.mobile = mobile;
        this.plate = plate;
        this.unit = unit;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        dest.writeString(this.name);
        dest.writeString(this.address);
        dest.writeString(this.city);
        dest.writeString(this.phone);
        dest.writeString(this.mobile);
        dest.writeString(this.plate);
        dest.writeString(this.unit);
        // Doubles are written at full precision after the strings, so the coordinates come back
        // unchanged.
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
    }

    /**
     * Reads in the same order that writeToParcel writes: eight strings, then latitude, then
     * longitude.
     */
    protected AddressBean2(Parcel in) {
        this.title = in.readString();
        this.name = in.readString();
        this.address = in.readString();
        this.city = in.readString();
        this.phone = in.readString();
        this.mobile = in.readString();
        this.plate = in.readString();
        this.unit = in.readString();
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
    }

    /**
     * OrderRequestBean reads its destinations through this creator with createTypedArray.
     */
    public static final Parcelable.Creator<AddressBean2> CREATOR = new Parcelable.Creator<AddressBean2>() {
        @Override
        public AddressBean2 createFromParcel(Parcel source) {
            return new AddressBean2(source);
        }

        @Override
        public AddressBean2[] newArray(int size) {
            return new AddressBean2[size];
        }
    };
}
