/*
 * Holds a pair of integers, an order id and an address id, and parcels them as two ints in that
 * order. OriginBean carries it as a nested parcelable that may be null.
 */
package co.zalretra.hamloo.model;

import android.os.Parcel;
import android.os.Parcelable;

public class PivotBean implements Parcelable {
    private int order_id;
    private int address_id;

    public PivotBean(int order_id, int address_id) {
        this.order_id = order_id;
        this.address_id = address_id;
    }

    public int getOrder_id() {
        return order_id;
    }

    public int getAddress_id() {
        return address_id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.order_id);
        dest.writeInt(this.address_id);
    }

    protected PivotBean(Parcel in) {
        this.order_id = in.readInt();
        this.address_id = in.readInt();
    }

    public static final Parcelable.Creator<PivotBean> CREATOR = new Parcelable.Creator<PivotBean>() {
        @Override
        public PivotBean createFromParcel(Parcel source) {
            return new PivotBean(source);
        }

        @Override
        public PivotBean[] newArray(int size) {
            return new PivotBean[size];
        }
    };
}
