/*
 * Maps the three strings of a reverse-geocode result from the JSON keys address, district and
 * locality onto the m-prefixed fields, and carries them between screens as a Parcelable. Because
 * the annotations tie the keys to the fields, a field can be renamed, but each annotation value
 * must match the reply. writeToParcel and the Parcel constructor move the three strings in the
 * same order.
 */
package co.zalretra.hamloo.model.cedar.search;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * The "result" of a reverse geocode: the street address and the district and locality it lies
 * in.
 */
public class HMLatLonResultModel implements Parcelable {

    @SerializedName(value = "address")
    private String mAddress;

    @SerializedName(value = "district")
    private String mDistrict;

    @SerializedName(value = "locality")
    private String mLocality;

    /**
     * A no-argument constructor for deserialization; all three fields stay null until they are
     * filled.
     */
    public HMLatLonResultModel() {
    }

    public String getAddress() {
        return mAddress;
    }

    public String getDistirict() {
        return mDistrict;
    }

    public String getLocality() {
        return mLocality;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mAddress);
        dest.writeString(this.mDistrict);
        dest.writeString(this.mLocality);
    }

    protected HMLatLonResultModel(Parcel in) {
        this.mAddress = in.readString();
        this.mDistrict = in.readString();
        this.mLocality = in.readString();
    }

    public static final Creator<HMLatLonResultModel> CREATOR = new Creator<HMLatLonResultModel>() {
        @Override
        public HMLatLonResultModel createFromParcel(Parcel source) {
            return new HMLatLonResultModel(source);
        }

        @Override
        public HMLatLonResultModel[] newArray(int size) {
            return new HMLatLonResultModel[size];
        }
    };
}
