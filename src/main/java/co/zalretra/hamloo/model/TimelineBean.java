/*
 * Holds one timeline entry for an order: numeric ids and statuses, a type, a title, a description
 * and a creation time kept as text. The creation text becomes a Date only when getCreated_at is
 * called. The entry can be carried in a Parcel whose field order is fixed by writeToParcel and
 * mirrored by the Parcel constructor.
 */
package co.zalretra.hamloo.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimelineBean implements Parcelable {

    private int id, order_status, user_id, related_id, order_id, status;
    /**
     * created_at stays the raw string and is parsed again on every getter call rather than once at
     * construction.
     */
    private String description, type, created_at, title;

    public TimelineBean(int id, int order_status, String description, int user_id, int related_id, int order_id, String type, int status, String created_at, String title) {
        this.id = id;
        this.order_status = order_status;
        this.description = description;
        this.user_id = user_id;
        this.related_id = related_id;
        this.order_id = order_id;
        this.type = type;
        this.status = status;
        this.created_at = created_at;
        this.title = title;
    }

    public int getId() {
        return id;
    }

    public int getOrder_status() {
        return order_status;
    }

    public String getDescription() {
        return description;
    }

    public int getUser_id() {
        return user_id;
    }

    public int getRelated_id() {
        return related_id;
    }

    public int getOrder_id() {
        return order_id;
    }

    public String getType() {
        return type;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Parses created_at with the pattern year-month-day then 24-hour time to the second, using the
     * US locale so the result does not depend on the device's locale. If parsing throws for any
     * reason, the stack trace is printed and the current time is returned instead. Callers
     * therefore always get a Date, but cannot tell a fallback from a real timestamp.
     */
    public Date getCreated_at() {
        Date date;
        try {
            // A new formatter is built on each call, so no formatter instance is shared between
            // callers on different threads.
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            date = f.parse(created_at);
        } catch (Exception e) {
            e.printStackTrace();
            date = new Date();
        }
        return date;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeInt(this.order_status);
        dest.writeString(this.description);
        dest.writeInt(this.user_id);
        dest.writeInt(this.related_id);
        dest.writeInt(this.order_id);
        dest.writeString(this.type);
        dest.writeInt(this.status);
        dest.writeString(this.created_at);
        dest.writeString(this.title);
    }

    public static final Creator<TimelineBean> CREATOR = new Creator<TimelineBean>() {
        @Override
        public TimelineBean createFromParcel(Parcel in) {
            return new TimelineBean(in);
        }

        @Override
        public TimelineBean[] newArray(int size) {
            return new TimelineBean[size];
        }
    };

    protected TimelineBean(Parcel in) {
        this.id = in.readInt();
        this.order_status = in.readInt();
        this.description = in.readString();
        this.user_id = in.readInt();
        this.related_id = in.readInt();
        this.order_id = in.readInt();
        this.type = in.readString();
        this.status = in.readInt();
        this.created_at = in.readString();
        this.title = in.readString();
    }

}
