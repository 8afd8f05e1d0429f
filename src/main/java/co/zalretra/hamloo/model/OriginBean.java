/*
 * Describes one stop of an order; OrderBean uses it both as the origin and as each destination. A
 * stop holds contact and address text, a status and several ids, creation, start and finish times
 * kept as strings, a list of location strings, and a nested PivotBean pairing an order id with an
 * address id. Values are fixed at construction and exposed only through getters. The bean is
 * parcelled field by field, with writeToParcel and the Parcel constructor kept in the same order,
 * and the nested PivotBean travels through writeParcelable.
 */
package co.zalretra.hamloo.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class OriginBean implements Parcelable {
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
    private int status;
    private int user_id;
    private int district_id;
    private String created_at;
    /**
     * location holds strings, not numbers, so callers must parse any numeric content themselves.
     * It is parcelled with writeStringList and rebuilt by createStringArrayList, which keeps
     * element order.
     */
    private ArrayList<String> location;
    private String start_datetime;
    private String finish_datetime;
    /**
     * idx, order_id and address_id are stored separately from the values inside pivot. The two are
     * kept independently, and nothing here checks that they agree.
     */
    private int idx;
    private int order_id;
    private int address_id;
    private String uid;
    private PivotBean pivot;


    public OriginBean(String title, String name, String address, String city, String province, String phone,
            String mobile, String plate, String unit, String more, String type, int status,
            int user_id, int district_id, String created_at, ArrayList<String> location,
            String start_datetime, String finish_datetime, int idx, int order_id, int address_id,
            String uid, PivotBean pivot) {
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
        this.created_at = created_at;
        this.location = location;
        this.start_datetime = start_datetime;
        this.finish_datetime = finish_datetime;
        this.idx = idx;
        this.order_id = order_id;
        this.address_id = address_id;
        this.uid = uid;
        this.pivot = pivot;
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

    public String getProvince() {
        return province;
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

    public String getMore() {
        return more;
    }

    public String getType() {
        return type;
    }

    public int getStatus() {
        return status;
    }

    public int getUser_id() {
        return user_id;
    }

    public int getDistrict_id() {
        return district_id;
    }

    public String getCreated_at() {
        return created_at;
    }

    /**
     * Returns the stored list itself, not a copy, so edits by the caller change this bean.
     */
    public ArrayList<String> getLocation() {
        return location;
    }

    public String getStart_datetime() {
        return start_datetime;
    }

    public String getFinish_datetime() {
        return finish_datetime;
    }

    public int getIdx() {
        return idx;
    }

    public int getOrder_id() {
        return order_id;
    }

    public int getAddress_id() {
        return address_id;
    }

    public String getUid() {
        return uid;
    }

    public PivotBean getPivot() {
        return pivot;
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
        dest.writeString(this.created_at);
        dest.writeStringList(this.location);
        dest.writeString(this.start_datetime);
        dest.writeString(this.finish_datetime);
        dest.writeInt(this.idx);
        dest.writeInt(this.order_id);
        dest.writeInt(this.address_id);
        dest.writeString(this.uid);
        // pivot may be null. writeParcelable records either the class name or a null marker, and
        // readParcelable with PivotBean's class loader restores either case.
        dest.writeParcelable(this.pivot, flags);
    }

    protected OriginBean(Parcel in) {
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
        this.created_at = in.readString();
        // createStringArrayList matches writeStringList and returns null when null was written.
        this.location = in.createStringArrayList();
        this.start_datetime = in.readString();
        this.finish_datetime = in.readString();
        this.idx = in.readInt();
        this.order_id = in.readInt();
        this.address_id = in.readInt();
        this.uid = in.readString();
        this.pivot = in.readParcelable(PivotBean.class.getClassLoader());
    }

    /**
     * OrderBean also uses this through createTypedArrayList(OriginBean.CREATOR) to rebuild its
     * destination list.
     */
    public static final Parcelable.Creator<OriginBean> CREATOR = new Parcelable.Creator<OriginBean>() {
        @Override
        public OriginBean createFromParcel(Parcel source) {
            return new OriginBean(source);
        }

        @Override
        public OriginBean[] newArray(int size) {
            return new OriginBean[size];
        }
    };
}
