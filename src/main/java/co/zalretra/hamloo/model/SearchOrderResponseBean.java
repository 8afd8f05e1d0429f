/*
 * Pairs a numeric search status with the driver found for it and makes both parcelable. The driver
 * is nested with writeParcelable and restored with readParcelable, so this class depends on
 * SearchOrderDriverBean's own CREATOR and field order.
 */
package co.zalretra.hamloo.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SearchOrderResponseBean implements Parcelable {

    private int status;
    private SearchOrderDriverBean driver;

    public SearchOrderResponseBean(int status, SearchOrderDriverBean driver) {
        this.status = status;
        this.driver = driver;
    }

    public int getStatus() {
        return status;
    }

    public SearchOrderDriverBean getDriver() {
        return driver;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.status);
        dest.writeParcelable(this.driver, flags);
    }

    public static final Creator<SearchOrderResponseBean> CREATOR = new Creator<SearchOrderResponseBean>() {
        @Override
        public SearchOrderResponseBean createFromParcel(Parcel in) {
            return new SearchOrderResponseBean(in);
        }

        @Override
        public SearchOrderResponseBean[] newArray(int size) {
            return new SearchOrderResponseBean[size];
        }
    };

    protected SearchOrderResponseBean(Parcel in) {
        this.status = in.readInt();
        // The driver class's loader is passed so the nested type recorded in the Parcel can be
        // resolved when it is read.
        this.driver = in.readParcelable(SearchOrderDriverBean.class.getClassLoader());
    }

}
