/*
 * Wraps a list of TransactionBean entries for a Parcel. writeTypedList stores only each item's
 * fields, with no class name. The reader must therefore name the element type by passing
 * TransactionBean.CREATOR to createTypedArrayList.
 */
package co.zalretra.hamloo.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class TransactionResponseBean implements Parcelable {

    private ArrayList<TransactionBean> content;

    public TransactionResponseBean(ArrayList<TransactionBean> content) {
        this.content = content;
    }

    /**
     * Hands out the stored list itself, not a copy.
     */
    public ArrayList<TransactionBean> getContent() {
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

    public static final Creator<TransactionResponseBean> CREATOR = new Creator<TransactionResponseBean>() {
        @Override
        public TransactionResponseBean createFromParcel(Parcel in) {
            return new TransactionResponseBean(in);
        }

        @Override
        public TransactionResponseBean[] newArray(int size) {
            return new TransactionResponseBean[size];
        }
    };

    protected TransactionResponseBean(Parcel in) {
        // Produces a new ArrayList holding one rebuilt TransactionBean per written item.
        this.content = in.createTypedArrayList(TransactionBean.CREATOR);
    }
}
