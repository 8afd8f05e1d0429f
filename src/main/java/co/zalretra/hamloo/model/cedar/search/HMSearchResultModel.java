/*
 * Describes one search hit: a numeric id, the address, name and type strings, and nested address
 * components and location. Gson fills it from each object in a "results" array, and
 * HMBaseSearchResultModel parcels a list of these. writeToParcel and the Parcel constructor walk
 * the same six fields in the same order. The two nested models are written as self-describing
 * Parcelables, so either one can be null.
 */
package co.zalretra.hamloo.model.cedar.search;

import android.os.Parcel;
import android.os.Parcelable;

import co.zalretra.hamloo.model.cedar.location.HMComponentsModel;
import co.zalretra.hamloo.model.cedar.location.HMLocationModel;

import com.google.gson.annotations.SerializedName;

public class HMSearchResultModel implements Parcelable {

    /**
     * Because this is a primitive int, a missing "id" key leaves it at 0 rather than null.
     */
    @SerializedName(value = "id")
    private int mId;

    @SerializedName(value = "address")
    private String mAddress;

    @SerializedName(value = "name")
    private String mName;

    @SerializedName(value = "type")
    private String mType;

    @SerializedName(value = "components")
    private HMComponentsModel mComponentsModel;

    @SerializedName(value = "location")
    private HMLocationModel mLocationModel;

    public HMSearchResultModel() {
    }

    /**
     * The nested models are stored by reference, not copied.
     */
    public HMSearchResultModel(int id, String address, String name, String type, HMComponentsModel componentsModel, HMLocationModel locationModel) {
        this.mId = id;
        this.mAddress = address;
        this.mName = name;
        this.mType = type;
        this.mComponentsModel = componentsModel;
        this.mLocationModel = locationModel;
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        this.mId = id;
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String address) {
        this.mAddress = address;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        this.mType = type;
    }

    public HMComponentsModel getComponentsModel() {
        return mComponentsModel;
    }

    public void setComponentsModel(HMComponentsModel componentsModel) {
        this.mComponentsModel = componentsModel;
    }

    public HMLocationModel getLocationModel() {
        return mLocationModel;
    }

    public void setLocationModel(HMLocationModel locationModel) {
        this.mLocationModel = locationModel;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.mId);
        dest.writeString(this.mAddress);
        dest.writeString(this.mName);
        dest.writeString(this.mType);
        // writeParcelable records the class name before the fields, unlike the typed list used for
        // the outer list. The stored name lets the reader find the right CREATOR.
        dest.writeParcelable(this.mComponentsModel, flags);
        dest.writeParcelable(this.mLocationModel, flags);
    }

    protected HMSearchResultModel(Parcel in) {
        this.mId = in.readInt();
        this.mAddress = in.readString();
        this.mName = in.readString();
        this.mType = in.readString();
        // Each nested read passes its own class loader. The two reads must stay in the order used
        // when writing: components first, then location.
        this.mComponentsModel = in.readParcelable(HMComponentsModel.class.getClassLoader());
        this.mLocationModel = in.readParcelable(HMLocationModel.class.getClassLoader());
    }

    /**
     * HMBaseSearchResultModel passes this to createTypedArrayList to rebuild each entry its
     * writeTypedList call wrote.
     */
    public static final Creator<HMSearchResultModel> CREATOR = new Creator<HMSearchResultModel>() {
        @Override
        public HMSearchResultModel createFromParcel(Parcel source) {
            return new HMSearchResultModel(source);
        }

        @Override
        public HMSearchResultModel[] newArray(int size) {
            return new HMSearchResultModel[size];
        }
    };
}
