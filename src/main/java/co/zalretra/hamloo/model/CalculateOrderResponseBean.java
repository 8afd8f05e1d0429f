/*
 * Holds two numbers, filled from total_cost and total_distance, and carries them between screens
 * as a Parcelable. Nothing in code sets them, so only deserialization or a Parcel gives them
 * values.
 */
package co.zalretra.hamloo.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Price of an order request: the cost in whole tomans and the distance in kilometres.
 */
public class CalculateOrderResponseBean implements Parcelable {

    /**
     * This is an int, so it cannot hold a cost with a fractional part.
     */
    private int total_cost;
    private double total_distance;

    public int getTotal_cost() {
        return total_cost;
    }

    public double getTotal_distance() {
        return total_distance;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The int is written before the double, and the Parcel constructor reads them in that
        // order.
        dest.writeInt(this.total_cost);
        dest.writeDouble(this.total_distance);
    }

    protected CalculateOrderResponseBean(Parcel in) {
        this.total_cost = in.readInt();
        this.total_distance = in.readDouble();
    }

    public static final Creator<CalculateOrderResponseBean> CREATOR = new Creator<CalculateOrderResponseBean>() {
        @Override
        public CalculateOrderResponseBean createFromParcel(Parcel in) {
            return new CalculateOrderResponseBean(in);
        }

        @Override
        public CalculateOrderResponseBean[] newArray(int size) {
            return new CalculateOrderResponseBean[size];
        }
    };
}
