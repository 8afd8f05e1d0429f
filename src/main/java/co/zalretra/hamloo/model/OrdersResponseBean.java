/*
 * Wraps a list of OrderBean objects as one parcelable response, so a whole set of orders can pass
 * between components in a single Parcel.
 */
package co.zalretra.hamloo.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class OrdersResponseBean implements Parcelable {
    private ArrayList<OrderBean> content;

    public OrdersResponseBean(ArrayList<OrderBean> content) {
        this.content = content;
    }

    public ArrayList<OrderBean> getContent() {
        return content;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeList tags each element with its type, so the reader needs OrderBean's class loader
        // to rebuild the elements.
        dest.writeList(this.content);
    }

    protected OrdersResponseBean(Parcel in) {
        // The list is created first because readList fills an existing list rather than returning
        // a new one.
        this.content = new ArrayList<OrderBean>();
        in.readList(this.content, OrderBean.class.getClassLoader());
    }

    public static final Parcelable.Creator<OrdersResponseBean> CREATOR = new Parcelable.Creator<OrdersResponseBean>() {
        @Override
        public OrdersResponseBean createFromParcel(Parcel source) {
            return new OrdersResponseBean(source);
        }

        @Override
        public OrdersResponseBean[] newArray(int size) {
            return new OrdersResponseBean[size];
        }
    };
}
