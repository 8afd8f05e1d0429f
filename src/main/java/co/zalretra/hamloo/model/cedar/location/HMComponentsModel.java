/*
 * Holds the address parts of one search result: city, country and province as single strings, and
 * districts and localities as string lists. Gson fills it from the "components" object, and it is
 * parceled inside HMSearchResultModel. The two lists are written with writeStringList and rebuilt
 * as new ArrayLists, so an unparceled copy does not share its lists with the original object.
 */
package co.zalretra.hamloo.model.cedar.location;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class HMComponentsModel implements Parcelable {

    @SerializedName(value = "city")
    private String mCity;

    @SerializedName(value = "country")
    private String mCountry;

    /**
     * Stays null when the key is absent from the JSON. The parcel code carries a null list
     * through, and it is read back as null.
     */
    @SerializedName(value = "districts")
    private List<String> mDistricts;

    @SerializedName(value = "localities")
    private List<String> mLocalities;

    @SerializedName(value = "province")
    private String mProvince;

    public HMComponentsModel() {
    }

    /**
     * Stores the given lists by reference, so later changes the caller makes to them show up here.
     */
    public HMComponentsModel(String city, String country, List<String> districts, List<String> localities, String province) {
        this.mCity = city;
        this.mCountry = country;
        this.mDistricts = districts;
        this.mLocalities = localities;
        this.mProvince = province;
    }

    public String getCity() {
        return mCity;
    }

    public void setCity(String city) {
        this.mCity = city;
    }

    public String getCountry() {
        return mCountry;
    }

    public void setCountry(String country) {
        this.mCountry = country;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public List<String> getDistricts() {
        return mDistricts;
    }

    public void setDistricts(List<String> districts) {
        this.mDistricts = districts;
    }

    public List<String> getLocalities() {
        return mLocalities;
    }

    public void setLocalities(List<String> localities) {
        this.mLocalities = localities;
    }

    public String getProvince() {
        return mProvince;
    }

    public void setProvince(String province) {
        this.mProvince = province;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mCity);
        dest.writeString(this.mCountry);
        dest.writeStringList(this.mDistricts);
        dest.writeStringList(this.mLocalities);
        dest.writeString(this.mProvince);
    }

    /**
     * Field order must match writeToParcel: two strings, then two lists, then the province string.
     */
    protected HMComponentsModel(Parcel in) {
        this.mCity = in.readString();
        this.mCountry = in.readString();
        this.mDistricts = in.createStringArrayList();
        this.mLocalities = in.createStringArrayList();
        this.mProvince = in.readString();
    }

    public static final Creator<HMComponentsModel> CREATOR = new Creator<HMComponentsModel>() {
        @Override
        public HMComponentsModel createFromParcel(Parcel source) {
            return new HMComponentsModel(source);
        }

        @Override
        public HMComponentsModel[] newArray(int size) {
            return new HMComponentsModel[size];
        }
    };
}
