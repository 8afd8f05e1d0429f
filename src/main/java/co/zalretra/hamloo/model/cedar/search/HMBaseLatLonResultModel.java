/*
 * Extends the search response with a single "result" object alongside the inherited "status" and
 * "results" fields. Its parcel layout is the parent's status and result list, followed by one
 * nested HMLatLonResultModel. It also supplies the CREATOR used to rebuild it.
 */
package co.zalretra.hamloo.model.cedar.search;

import android.os.Parcel;

import com.google.gson.annotations.SerializedName;

public class HMBaseLatLonResultModel extends HMBaseSearchResultModel {

    @SerializedName(value = "result")
    private HMLatLonResultModel mLatLonResultModel;

    /**
     * Leaves the result null until Gson or the setter fills it.
     */
    public HMBaseLatLonResultModel() {
    }

    public HMLatLonResultModel getLatLonResultModel() {
        return mLatLonResultModel;
    }

    public void setLatLonResultModel(HMLatLonResultModel latLonResultModel) {
        this.mLatLonResultModel = latLonResultModel;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parent's fields must be written first because the Parcel constructor reads them
        // first through super(in).
        super.writeToParcel(dest, flags);
        dest.writeParcelable(this.mLatLonResultModel, flags);
    }

    protected HMBaseLatLonResultModel(Parcel in) {
        super(in);
        this.mLatLonResultModel = in.readParcelable(HMLatLonResultModel.class.getClassLoader());
    }

    public static final Creator<HMBaseLatLonResultModel> CREATOR = new Creator<HMBaseLatLonResultModel>() {
        @Override
        public HMBaseLatLonResultModel createFromParcel(Parcel source) {
            return new HMBaseLatLonResultModel(source);
        }

        @Override
        public HMBaseLatLonResultModel[] newArray(int size) {
            return new HMBaseLatLonResultModel[size];
        }
    };
}
