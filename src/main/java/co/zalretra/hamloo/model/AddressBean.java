/*
 * Carries an address between the JSON layer, the screens and Parcels. The three constructors fill
 * different subsets: the no-argument one makes a blank row, the ten-argument one a map pick, and
 * the sixteen-argument one a full book entry. Fields that a constructor skips stay null, or 0 for
 * the ints. A Parcel carries no keys, so a field added to writeToParcel must go at the same place
 * in the Parcel constructor, and the reverse.
 */
package co.zalretra.hamloo.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A saved or picked address. Gson reads it from the address book and the stored origin, and
 * writes it inside OrderRequestBean, so the field names are the JSON keys.
 */
public class AddressBean implements Parcelable {
    private String title;
    private String name;
    private String address;
    private String city;
    private String province;
    private String phone;
    private String mobile;
    private String plate;
    private String unit;
    private String more;
    private String type;
    /**
     * status, user_id and district_id have no getters; they only pass through JSON and Parcels.
     */
    private int status;
    private int user_id;
    private int district_id;
    /**
     * Latitude then longitude, as strings. Null for a blank entry.
     */
    private ArrayList<String> location;
    /**
     * uid is set only by the sixteen-argument constructor and desc only by the map-pick one;
     * otherwise JSON or a Parcel fills them.
     */
    private String uid;
    private String desc;

    /**
     * A blank destination row: the address is "" and the location null, which is what the order
     * screen checks for.
     */
    public AddressBean() {
        this.address = "";
    }

    /**
     * An address picked on the map.
     */
    public AddressBean(String desc, String title, String name, String address, String city, String phone,
            String more, String plate, String unit, ArrayList<String> location) {
        // Leaves province, mobile, type and uid null and the three ints at 0, so getMobile() and
        // getUid() return null for a map pick.
        this.desc = desc;
        this.title = title;
        this.name = name;
        this.address = address;
        this.city = city;
        this.phone = phone;
        this.more = more;
        this.plate = plate;
        this.unit = unit;
        this.location = location;
    }

    /**
     * Sets every field except desc, which stays null, so getDesc() returns null for an entry built
     * here.
     */
    public AddressBean(String title, String name, String address, String city, String province, String phone,
            String mobile, String plate, String unit, String more, String type, int status,
            int user_id, int district_id, ArrayList<String> location, String uid) {
        this.title = title;
        this.name = name;
        this.address = address;
        this.city = city;
        this.province = province;
        this.phone = phone;
        this.mobile = mobile;
        this.plate = plate;
        this.unit = unit;
        this.more = more;
        this.type = type;
        this.status = status;
        this.user_id = user_id;
        this.district_id = district_id;
        this.location = location;
        this.uid = uid;
    }

    public String getTitle() {
        return title;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getCity() {
        return city;
    }

    public String getPhone() {
        return phone;
    }

    public String getMobile() {
        return mobile;
    }

    public String getPlate() {
        return plate;
    }

    public String getUnit() {
        return unit;
    }

    public ArrayList<String> getLocation() {
        return location;
    }

    public String getUid() {
        return uid;
    }

    public String getDesc() {
        return desc;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The strings go first, then the three ints, then the list, then uid and desc. The Parcel
        // constructor must read in exactly this order, or values land in the wrong fields.
        dest.writeString(this.title);
        dest.writeString(this.name);
        dest.writeString(this.address);
        dest.writeString(this.city);
        dest.writeString(this.province);
        dest.writeString(this.phone);
        dest.writeString(this.mobile);
        dest.writeString(this.plate);
        dest.writeString(this.unit);
        dest.writeString(this.more);
        dest.writeString(this.type);
        dest.writeInt(this.status);
        dest.writeInt(this.user_id);
        dest.writeInt(this.district_id);
        // A null list comes back as null, so a blank entry stays blank.
        dest.writeStringList(this.location);
        dest.writeString(this.uid);
        dest.writeString(this.desc);
    }

    /**
     * Mirrors writeToParcel field for field.
     */
    protected AddressBean(Parcel in) {
        this.title = in.readString();
        this.name = in.readString();
        this.address = in.readString();
        this.city = in.readString();
        this.province = in.readString();
        this.phone = in.readString();
        this.mobile = in.readString();
        this.plate = in.readString();
        this.unit = in.readString();
        this.more = in.readString();
        this.type = in.readString();
        this.status = in.readInt();
        this.user_id = in.readInt();
        this.district_id = in.readInt();
        // The list is built anew from the Parcel, so the rebuilt bean does not share its location
        // list with the one that was written.
        this.location = in.createStringArrayList();
        this.uid = in.readString();
        this.desc = in.readString();
    }

    /**
     * Android looks up this field by the name CREATOR when it unparcels an AddressBean, for
     * example from an intent's extras.
     */
    public static final Parcelable.Creator<AddressBean> CREATOR = new Parcelable.Creator<AddressBean>() {
        @Override
        public AddressBean createFromParcel(Parcel source) {
            return new AddressBean(source);
        }

        @Override
        public AddressBean[] newArray(int size) {
            return new AddressBean[size];
        }
    };
}
