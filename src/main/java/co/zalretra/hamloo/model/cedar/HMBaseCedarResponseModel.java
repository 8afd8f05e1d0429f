/*
 * Holds the "status" string that the response models extending it share. Gson maps it from JSON,
 * and it is flattened into an Android Parcel as a single string.
 */
package co.zalretra.hamloo.model.cedar;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class HMBaseCedarResponseModel implements Parcelable {

    @SerializedName(value = "status")
    private String mResponseStatus;

    public HMBaseCedarResponseModel() {
    }

    public HMBaseCedarResponseModel(String responseStatus) {
        this.mResponseStatus = responseStatus;
    }

    public String getResponseStatus() {
        return mResponseStatus;
    }

    public void setResponseStatus(String responseStatus) {
        this.mResponseStatus = responseStatus;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mResponseStatus);
    }

    /**
     * Subclass parcel constructors call this first through super(in), so the status string has to
     * stay the first value written and the first value read.
     */
    protected HMBaseCedarResponseModel(Parcel in) {
        this.mResponseStatus = in.readString();
    }

}
