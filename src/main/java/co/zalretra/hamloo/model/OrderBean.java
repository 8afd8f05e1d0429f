/*
 * Models one order: cost and option values, payment and payer strings, a status, creation and
 * finish timestamps kept as text, an origin stop, a list of destination stops, two drivers, a paid
 * flag, distance, rating and a payment record. Timestamps stay raw strings and become Date objects
 * only through their getters. The whole object graph, including the nested OriginBean, DriverBean
 * and PaymentBean objects, is flattened by writeToParcel and rebuilt by the Parcel constructor
 * through CREATOR. Two nested enums turn payment type and payer into fixed display labels.
 */
package co.zalretra.hamloo.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class OrderBean implements Parcelable {
    private int user_id;
    private String notes;
    private int special_care;
    private int insurance;
    private int express;
    private int total_cost;
    private double gross_worth;
    private int parcel_size_id;
    private int parcel_type_id;
    private int promotion_id;
    private int payment_id;
    private String payment_type;
    private String payer;
    private int status;
    private String created_at;
    private String finished_at;
    private String uid;
    private OriginBean origin;
    /**
     * Destinations form an ordered list of stops. They are parcelled with writeTypedList, so
     * element order is kept and a null list is restored as null.
     */
    private ArrayList<OriginBean> destinations;
    private DriverBean activeDriver;
    private DriverBean heroDriver;
    private boolean paid;
    private double totalDistance;
    private int rate;
    private PaymentBean payment;

    public OrderBean(int user_id, String notes, int special_care, int insurance, int express, int total_cost,
            double gross_worth, int parcel_size_id, int parcel_type_id, int promotion_id,
            int payment_id, String payment_type, String payer, int status, String created_at,
            String finished_at, String uid, OriginBean origin, ArrayList<OriginBean> destinations,
            DriverBean activeDriver, DriverBean heroDriver, boolean paid, double totalDistance,
            int rate, PaymentBean payment) {
        this.user_id = user_id;
        this.notes = notes;
        this.special_care = special_care;
        this.insurance = insurance;
        this.express = express;
        this.total_cost = total_cost;
        this.gross_worth = gross_worth;
        this.parcel_size_id = parcel_size_id;
        this.parcel_type_id = parcel_type_id;
        this.promotion_id = promotion_id;
        this.payment_id = payment_id;
        this.payment_type = payment_type;
        this.payer = payer;
        this.status = status;
        this.created_at = created_at;
        this.finished_at = finished_at;
        this.uid = uid;
        this.origin = origin;
        this.destinations = destinations;
        this.activeDriver = activeDriver;
        this.heroDriver = heroDriver;
        this.paid = paid;
        this.totalDistance = totalDistance;
        this.rate = rate;
        this.payment = payment;
    }

    public DriverBean getActiveDriver() {
        return activeDriver;
    }

    public DriverBean getHeroDriver() {
        return heroDriver;
    }

    public int getUser_id() {
        return user_id;
    }
    public String getNotes() {
        return notes;
    }
    public int getSpecial_care() {
        return special_care;
    }
    public int getInsurance() {
        return insurance;
    }
    public int getExpress() {
        return express;
    }
    public int getTotal_cost() {
        return total_cost;
    }
    public double getGross_worth() {
        return gross_worth;
    }
    public int getParcel_size_id() {
        return parcel_size_id;
    }
    public int getParcel_type_id() {
        return parcel_type_id;
    }
    public int getPromotion_id() {
        return promotion_id;
    }
    public int getPayment_id() {
        return payment_id;
    }
    public String getPayment_type() {
        return payment_type;
    }
    public String getPayer() {
        return payer;
    }
    public int getStatus() {
        return status;
    }
    /**
     * Parses created_at with the pattern year-month-day hour:minute:second in 24-hour form, using
     * Locale.US and the device's default time zone. Each call builds its own SimpleDateFormat, so
     * no formatter is shared between calls. Any exception is printed and the current time is
     * returned instead. Callers therefore never get null, but they cannot tell a bad value from a
     * real one.
     */
    public Date getCreated_at() {
        Date date = null;
        try {
            date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(created_at);
        } catch (Exception e) {
            e.printStackTrace();
            date = new Date();
        }

        return date;
    }
    /**
     * Applies the same parsing and fallback as getCreated_at to finished_at. Text that does not
     * match the pattern, such as a time without seconds, is reported as the moment of the call.
     */
    public Date getFinished_at() {
        Date date = null;
        try {
            date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(finished_at);
        } catch (Exception e) {
            e.printStackTrace();
            date = new Date();
        }

        return date;
    }
    public String getUid() {
        return uid;
    }
    public OriginBean getOrigin() {
        return origin;
    }
    public ArrayList<OriginBean> getDestinations() {
        return destinations;
    }

    public boolean isPaid() {
        return paid;
    }

    public double getTotalDistance() {
        return totalDistance;
    }

    public int getRate() {
        return rate;
    }

    public PaymentBean getPayment() {
        return payment;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.user_id);
        dest.writeString(this.notes);
        dest.writeInt(this.special_care);
        dest.writeInt(this.insurance);
        dest.writeInt(this.express);
        dest.writeInt(this.total_cost);
        dest.writeDouble(this.gross_worth);
        dest.writeInt(this.parcel_size_id);
        dest.writeInt(this.parcel_type_id);
        dest.writeInt(this.promotion_id);
        dest.writeInt(this.payment_id);
        dest.writeString(this.payment_type);
        dest.writeString(this.payer);
        dest.writeInt(this.status);
        dest.writeString(this.created_at);
        dest.writeString(this.finished_at);
        dest.writeString(this.uid);
        dest.writeParcelable(this.origin, flags);
        dest.writeTypedList(this.destinations);
        dest.writeParcelable(this.activeDriver, flags);
        dest.writeParcelable(this.heroDriver, flags);
        // paid is written as a single byte, 1 for true and 0 for false. The reader treats any
        // non-zero byte as true.
        dest.writeByte(this.paid ? (byte) 1 : (byte) 0);
        dest.writeDouble(this.totalDistance);
        dest.writeInt(this.rate);
        dest.writeParcelable(this.payment, flags);
    }

    /**
     * Reads fields back in writeToParcel's order. Each readParcelable gets the class loader of the
     * expected bean so the stored class name can be resolved, and destinations are rebuilt through
     * OriginBean.CREATOR.
     */
    protected OrderBean(Parcel in) {
        this.user_id = in.readInt();
        this.notes = in.readString();
        this.special_care = in.readInt();
        this.insurance = in.readInt();
        this.express = in.readInt();
        this.total_cost = in.readInt();
        this.gross_worth = in.readDouble();
        this.parcel_size_id = in.readInt();
        this.parcel_type_id = in.readInt();
        this.promotion_id = in.readInt();
        this.payment_id = in.readInt();
        this.payment_type = in.readString();
        this.payer = in.readString();
        this.status = in.readInt();
        this.created_at = in.readString();
        this.finished_at = in.readString();
        this.uid = in.readString();
        this.origin = in.readParcelable(OriginBean.class.getClassLoader());
        this.destinations = in.createTypedArrayList(OriginBean.CREATOR);
        this.activeDriver = in.readParcelable(DriverBean.class.getClassLoader());
        this.heroDriver = in.readParcelable(DriverBean.class.getClassLoader());
        this.paid = in.readByte() != 0;
        this.totalDistance = in.readDouble();
        this.rate = in.readInt();
        this.payment = in.readParcelable(PaymentBean.class.getClassLoader());
    }

    public static final Parcelable.Creator<OrderBean> CREATOR = new Parcelable.Creator<OrderBean>() {
        @Override
        public OrderBean createFromParcel(Parcel source) {
            return new OrderBean(source);
        }

        @Override
        public OrderBean[] newArray(int size) {
            return new OrderBean[size];
        }
    };

    /**
     * Constant names stay plain identifiers while toString returns a fixed label, so code that
     * needs the constant text must use name() rather than toString(). OrderRequestBean parcels
     * this enum by ordinal, so reordering the constants changes which one a stored number means.
     */
    public enum PaymentType {
        cash, credit;

        @Override
        public String toString() {
            switch (this) {
                case cash:
                    return "نقدی";
                case credit:
                    return "اعتباری";
                default:
                    return name();
            }
        }
    }

    /**
     * Follows the same scheme as PaymentType: toString gives a label, name() keeps the constant
     * text, and the constant order is part of OrderRequestBean's parcel format.
     */
    public enum Payer {
        sender, recipient;

        @Override
        public String toString() {
            switch (this) {
                case sender:
                    return "فرستنده";
                case recipient:
                    return "گیرنده";
                default:
                    return name();
            }
        }
    }
}
