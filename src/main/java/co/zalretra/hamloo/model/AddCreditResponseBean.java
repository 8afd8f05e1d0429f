/*
 * Holds one string, filled from the reply's redirect_url key, and carries it between screens as a
 * Parcelable. writeToParcel writes that string, the Parcel constructor reads it back, and CREATOR
 * is how Android rebuilds the object. Nothing in code sets the field, so only deserialization or a
 * Parcel gives it a value.
 */
package co.zalretra.hamloo.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Reply of a deposit: the payment page to open. PayBankActivity reads it from its extras under
 * "payBean".
 */
public class AddCreditResponseBean implements Parcelable {

    private String redirect_url;

    public String getRedirect_url() {
        return redirect_url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.redirect_url);
    }

    protected AddCreditResponseBean(Parcel in) {
        this.redirect_url = in.readString();
    }

    public static final Creator<AddCreditResponseBean> CREATOR = new Creator<AddCreditResponseBean>() {
        @Override
        public AddCreditResponseBean createFromParcel(Parcel in) {
            return new AddCreditResponseBean(in);
        }

        @Override
        public AddCreditResponseBean[] newArray(int size) {
            return new AddCreditResponseBean[size];
        }
    };
}
