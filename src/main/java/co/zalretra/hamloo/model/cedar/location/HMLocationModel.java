/*
 * Groups a bounding box and a center string, read from the JSON keys "bb" and "center", for one
 * search result. The box is nested as its own Parcelable, so the outer parcel holds the HMBBModel
 * class name and its two strings, followed by the center.
 */
package co.zalretra.hamloo.model.cedar.location;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class HMLocationModel implements Parcelable {

    @SerializedName(value = "bb")
    private HMBBModel mBBModel;

    @SerializedName(value = "center")
    private String mCenter;

    public HMLocationModel() {
    }

    public HMLocationModel(HMBBModel bbModel, String center) {
        this.mBBModel = bbModel;
        this.mCenter = center;
    }

    public HMBBModel getBBModel() {
        return mBBModel;
    }

    public void setBBModel(HMBBModel BBModel) {
        this.mBBModel = BBModel;
    }

    public String getCenter() {
        return mCenter;
    }

    public void setCenter(String center) {
        this.mCenter = center;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.mBBModel, flags);
        dest.writeString(this.mCenter);
    }

    /**
     * HMBBModel's class loader is passed so that readParcelable can resolve the nested class by
     * name. A null box written by writeParcelable is read back as null.
     */
    protected HMLocationModel(Parcel in) {
        this.mBBModel = in.readParcelable(HMBBModel.class.getClassLoader());
        this.mCenter = in.readString();
    }

    public static final Parcelable.Creator<HMLocationModel> CREATOR = new Parcelable.Creator<HMLocationModel>() {
        @Override
        public HMLocationModel createFromParcel(Parcel source) {
            return new HMLocationModel(source);
        }

        @Override
        public HMLocationModel[] newArray(int size) {
            return new HMLocationModel[size];
        }
    };
}
