/*
 * Holds the courier's name, mobile, uid and position as read from JSON, and carries them between
 * screens as a Parcelable. No field has a setter, so only deserialization or a Parcel fills them.
 * writeToParcel and the Parcel constructor move the four strings and then the location list, in
 * the same order.
 */
package co.zalretra.hamloo.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * The courier of an order, as nested in OrderBean. location holds latitude then longitude as
 * strings.
 */
public class DriverBean implements Parcelable {
    private String first_name;
    private String last_name;
    private String mobile;
    private String uid;
    private ArrayList<String> location;

    public String getFirst_name() {
        return first_name;
    }

    public String getLast_name() {
        return last_name;
    }

    public String getMobile() {
        return mobile;
    }

    public String getUid() {
        return uid;
    }

    /**
     * Returns the bean's own list, so a caller that changes it also changes the bean.
     */
    public ArrayList<String> getLocation() {
        return location;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.first_name);
        dest.writeString(this.last_name);
        dest.writeString(this.mobile);
        dest.writeString(this.uid);
        // A null list is written and read back as null, so a courier with no position still has
        // none after a trip through a Parcel.
        dest.writeStringList(this.location);
    }

    protected DriverBean(Parcel in) {
        this.first_name = in.readString();
        this.last_name = in.readString();
        this.mobile = in.readString();
        this.uid = in.readString();
        this.location = in.createStringArrayList();
    }

    public static final Parcelable.Creator<DriverBean> CREATOR = new Parcelable.Creator<DriverBean>() {
        @Override
        public DriverBean createFromParcel(Parcel source) {
            return new DriverBean(source);
        }

        @Override
        public DriverBean[] newArray(int size) {
            return new DriverBean[size];
        }
    };
}
