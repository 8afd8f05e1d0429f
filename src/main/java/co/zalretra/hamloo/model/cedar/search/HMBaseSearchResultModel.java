/*
 * Adds a "results" array of HMSearchResultModel entries to the inherited "status" field for search
 * replies parsed by Gson. Parceling writes the status first through the parent, then the list as a
 * typed list.
 */
package co.zalretra.hamloo.model.cedar.search;

import android.os.Parcel;
import android.os.Parcelable;

import co.zalretra.hamloo.model.cedar.HMBaseCedarResponseModel;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class HMBaseSearchResultModel extends HMBaseCedarResponseModel implements Parcelable {

    @SerializedName(value = "results")
    private List<HMSearchResultModel> mSearchResultModelList;

    public HMBaseSearchResultModel() {
    }

    public HMBaseSearchResultModel(List<HMSearchResultModel> searchResultModelList) {
        this.mSearchResultModelList = searchResultModelList;
    }

    public List<HMSearchResultModel> getSearchResultModelList() {
        return mSearchResultModelList;
    }

    public void setSearchResultModelList(List<HMSearchResultModel> searchResultModelList) {
        this.mSearchResultModelList = searchResultModelList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // writeTypedList stores each element's fields without a class name, so every entry is read
        // back as an HMSearchResultModel through its CREATOR.
        dest.writeTypedList(this.mSearchResultModelList);
    }

    /**
     * HMBaseLatLonResultModel calls this through super(in) before it reads its own field.
     */
    protected HMBaseSearchResultModel(Parcel in) {
        super(in);
        this.mSearchResultModelList = in.createTypedArrayList(HMSearchResultModel.CREATOR);
    }
}
