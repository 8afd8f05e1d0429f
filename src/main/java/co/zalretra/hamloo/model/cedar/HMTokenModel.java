/*
 * Carries the three fields of a JSON token reply, "access_token", "expires_in" and "token_type",
 * filled through Gson, and lets the object travel inside an Android Parcel. writeToParcel and the
 * Parcel constructor must handle the fields in the same order: string, long, string.
 */
package co.zalretra.hamloo.model.cedar;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class HMTokenModel implements Parcelable {

    @SerializedName(value = "access_token")
    private String mCedarAccessToken;

    /**
     * Kept as a long exactly as received; nothing here applies a unit or converts it.
     */
    @SerializedName(value = "expires_in")
    private long mExpiresIn;

    /**
     * Filled from the "token_type" key, whatever the field name suggests.
     */
    @SerializedName(value = "token_type")
    private String mBearer;

    public HMTokenModel() {
    }

    public HMTokenModel(String cedarAccessToken, long expiresIn, String bearer) {
        this.mCedarAccessToken = cedarAccessToken;
        this.mExpiresIn = expiresIn;
        this.mBearer = bearer;
    }

    public String getCedarAccessToken() {
        return mCedarAccessToken;
    }

    public void setCedarAccessToken(String cedarAccessToken) {
        this.mCedarAccessToken = cedarAccessToken;
    }

    public long getExpiresIn() {
        return mExpiresIn;
    }

    public void setExpiresIn(long expiresIn) {
        this.mExpiresIn = expiresIn;
    }

    public String getBearer() {
        return mBearer;
    }

    public void setBearer(String bearer) {
        this.mBearer = bearer;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mCedarAccessToken);
        dest.writeLong(this.mExpiresIn);
        dest.writeString(this.mBearer);
    }

    /**
     * Reads in the exact order writeToParcel wrote. Moving the long ahead of a string would shift
     * and misread every value after it.
     */
    protected HMTokenModel(Parcel in) {
        this.mCedarAccessToken = in.readString();
        this.mExpiresIn = in.readLong();
        this.mBearer = in.readString();
    }

    /**
     * Lets the platform rebuild single instances and typed arrays of them from a Parcel.
     */
    public static final Creator<HMTokenModel> CREATOR = new Creator<HMTokenModel>() {
        @Override
        public HMTokenModel createFromParcel(Parcel source) {
            return new HMTokenModel(source);
        }

        @Override
        public HMTokenModel[] newArray(int size) {
            return new HMTokenModel[size];
        }
    };
}
