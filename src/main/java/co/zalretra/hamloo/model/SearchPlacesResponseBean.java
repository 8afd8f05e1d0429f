/*
 * Wraps a list of PlaceBean results so it can travel in a Parcel. writeTypedList stores only each
 * item's data and no class names. Reading it back therefore needs PlaceBean.CREATOR, passed to
 * createTypedArrayList.
 */
package co.zalretra.hamloo.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class SearchPlacesResponseBean implements Parcelable {

    private ArrayList<PlaceBean> content;

    public SearchPlacesResponseBean(ArrayList<PlaceBean> content) {
        this.content = content;
    }

    /**
     * Returns the stored list itself, so changes the caller makes to it also show up in this
     * object.
     */
    public ArrayList<PlaceBean> getContent() {
        return content;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(this.content);
    }

    public static final Creator<SearchPlacesResponseBean> CREATOR = new Creator<SearchPlacesResponseBean>() {
        @Override
        public SearchPlacesResponseBean createFromParcel(Parcel in) {
            return new SearchPlacesResponseBean(in);
        }

        @Override
        public SearchPlacesResponseBean[] newArray(int size) {
            return new SearchPlacesResponseBean[size];
        }
    };

    protected SearchPlacesResponseBean(Parcel in) {
        // Builds a new ArrayList with one entry per written item, each rebuilt by
        // PlaceBean.CREATOR.
        this.content = in.createTypedArrayList(PlaceBean.CREATOR);
    }

}
