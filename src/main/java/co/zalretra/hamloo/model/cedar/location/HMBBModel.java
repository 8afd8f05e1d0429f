/*
 * Holds two corner strings from the JSON keys "ne" and "sw" and parcels them in that order.
 * HMLocationModel nests it under "bb" and writes it with writeParcelable.
 */
package co.zalretra.hamloo.model.cedar.location;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class HMBBModel implements Parcelable {

    /**
     * Kept as a raw string; nothing here parses or checks its contents.
     */
    @SerializedName(value = "ne")
    private String mNortEast;

    @SerializedName(value = "sw")
    private String mSouthWest;

    public HMBBModel() {
    }

    public HMBBModel(String nortEast, String southWest) {
        this.mNortEast = nortEast;
        this.mSouthWest = southWest;
    }

    public String getNortEast() {
        return mNortEast;
    }

    public void setNortEast(String nortEast) {
        this.mNortEast = nortEast;
    }

    public String getSouthWest() {
        return mSouthWest;
    }

    public void setSouthWest(String southWest) {
        this.mSouthWest = southWest;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mNortEast);
        dest.writeString(this.mSouthWest);
    }

    /**
     * Reads the northeast string first, then the southwest one, matching writeToParcel. A null
     * string written there comes back as null.
     */
    protected HMBBModel(Parcel in) {
        this.mNortEast = in.readString();
        this.mSouthWest = in.readString();
    }

    /**
     * readParcelable in HMLocationModel locates this field from the class name stored in the
     * parcel.
     */
    public static final Creator<HMBBModel> CREATOR = new Creator<HMBBModel>() {
        @Override
        public HMBBModel createFromParcel(Parcel source) {
            return new HMBBModel(source);
        }

        @Override
        public HMBBModel[] newArray(int size) {
            return new HMBBModel[size];
        }
    };
}
