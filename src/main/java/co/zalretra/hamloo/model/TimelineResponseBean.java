/*
 * Wraps a list of TimelineBean entries for passing in a Parcel. Unlike the typed-list wrappers, it
 * uses writeList, which records each element's class along with its data. Reading therefore needs
 * a class loader that can find TimelineBean.
 */
package co.zalretra.hamloo.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class TimelineResponseBean implements Parcelable {

    private ArrayList<TimelineBean> content;

    public TimelineResponseBean(ArrayList<TimelineBean> content) {
        this.content = content;
    }

    public ArrayList<TimelineBean> getContent() {
        return content;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(this.content);
    }

    public static final Creator<TimelineResponseBean> CREATOR = new Creator<TimelineResponseBean>() {
        @Override
        public TimelineResponseBean createFromParcel(Parcel in) {
            return new TimelineResponseBean(in);
        }

        @Override
        public TimelineResponseBean[] newArray(int size) {
            return new TimelineResponseBean[size];
        }
    };

    protected TimelineResponseBean(Parcel in) {
        // An empty list is created first because readList appends into an existing list rather
        // than returning a new one.
        content = new ArrayList<TimelineBean>();
        // TimelineBean's class loader lets the Parcel resolve each recorded class name to
        // TimelineBean and its CREATOR.
        in.readList(content, TimelineBean.class.getClassLoader());
    }
}
