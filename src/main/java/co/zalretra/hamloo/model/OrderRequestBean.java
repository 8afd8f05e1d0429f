/*
 * Collects the data for creating or pricing an order: origin and destination addresses in two
 * forms, a promotion code, a calculate-only flag, a return flag, a note, a calculation result, a
 * payer and a payment type. The constructor fills only five core fields. The rest start as null or
 * false and are filled through setters before the bean is sent or parcelled. writeToParcel and the
 * Parcel constructor must stay in lock-step, and the two enums cross the parcel as ordinals.
 */
package co.zalretra.hamloo.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class OrderRequestBean implements Parcelable {
    private AddressBean internal_origin;
    private ArrayList<AddressBean> internal_destinations;
    private AddressBean2 origin;
    private AddressBean2 destinations[];
    private String promotion_code;
    private boolean calculate_only;
    private boolean hasReturn;
    private String note;
    private CalculateOrderResponseBean calculate;
    private OrderBean.Payer payer;
    private OrderBean.PaymentType payment_type;

    /**
     * internal_origin, internal_destinations, hasReturn, calculate, payer and payment_type are not
     * set here, so they stay null or false until their setters run.
     */
    public OrderRequestBean(AddressBean2 origin, AddressBean2[] destinations, String promotion_code, boolean calculate_only, String note) {
        this.origin = origin;
        this.destinations = destinations;
        this.promotion_code = promotion_code;
        this.calculate_only = calculate_only;
        this.note = note;
    }

    public AddressBean getInternal_origin() {
        return internal_origin;
    }

    public ArrayList<AddressBean> getInternal_destinations() {
        return internal_destinations;
    }

    public AddressBean2 getOrigin() {
        return origin;
    }

    /**
     * Returns the stored array itself, so changes made through it by the caller are visible in
     * this bean.
     */
    public AddressBean2[] getDestinations() {
        return destinations;
    }

    public String getPromotion_code() {
        return promotion_code;
    }

    public boolean isCalculate_only() {
        return calculate_only;
    }

    public boolean isHasReturn() {
        return hasReturn;
    }

    public String getNote() {
        return note;
    }

    public CalculateOrderResponseBean getCalculate() {
        return calculate;
    }

    public OrderBean.Payer getPayer() {
        return payer;
    }

    public OrderBean.PaymentType getPaymentType() {
        return payment_type;
    }

    public void setInternal_origin(AddressBean internal_origin) {
        this.internal_origin = internal_origin;
    }

    public void setInternal_destinations(ArrayList<AddressBean> internal_destinations) {
        this.internal_destinations = internal_destinations;
    }

    public void setHasReturn(boolean hasReturn) {
        this.hasReturn = hasReturn;
    }

    public void setCalculate(CalculateOrderResponseBean calculate) {
        this.calculate = calculate;
    }

    public void setPayer(OrderBean.Payer payer) {
        this.payer = payer;
    }

    public void setPaymentType(OrderBean.PaymentType paymentType) {
        this.payment_type = paymentType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.internal_origin, flags);
        dest.writeTypedList(this.internal_destinations);
        dest.writeParcelable(this.origin, flags);
        // Writes the array length followed by each element. On read, createTypedArray needs
        // AddressBean2.CREATOR to rebuild the elements.
        dest.writeTypedArray(this.destinations, flags);
        dest.writeString(this.promotion_code);
        dest.writeByte(this.calculate_only ? (byte) 1 : (byte) 0);
        dest.writeByte(this.hasReturn ? (byte) 1 : (byte) 0);
        dest.writeString(this.note);
        dest.writeParcelable(this.calculate, flags);
        // Each enum is sent as its ordinal, with -1 standing for null. For example,
        // Payer.recipient is ordinal 1 and is read back as values()[1]. Writer and reader must use
        // the same constant order.
        dest.writeInt(this.payer == null ? -1 : this.payer.ordinal());
        dest.writeInt(this.payment_type == null ? -1 : this.payment_type.ordinal());
    }

    protected OrderRequestBean(Parcel in) {
        this.internal_origin = in.readParcelable(AddressBean.class.getClassLoader());
        this.internal_destinations = in.createTypedArrayList(AddressBean.CREATOR);
        this.origin = in.readParcelable(AddressBean2.class.getClassLoader());
        this.destinations = in.createTypedArray(AddressBean2.CREATOR);
        this.promotion_code = in.readString();
        this.calculate_only = in.readByte() != 0;
        this.hasReturn = in.readByte() != 0;
        this.note = in.readString();
        this.calculate = in.readParcelable(CalculateOrderResponseBean.class.getClassLoader());
        // A tmpPayer of -1 maps back to null. Any other value indexes values(), so a number
        // outside the enum's range would throw ArrayIndexOutOfBoundsException.
        int tmpPayer = in.readInt();
        this.payer = tmpPayer == -1 ? null : OrderBean.Payer.values()[tmpPayer];
        int tmpPayment_type = in.readInt();
        this.payment_type = tmpPayment_type == -1 ? null : OrderBean.PaymentType.values()[tmpPayment_type];
    }

    public static final Parcelable.Creator<OrderRequestBean> CREATOR = new Parcelable.Creator<OrderRequestBean>() {
        @Override
        public OrderRequestBean createFromParcel(Parcel source) {
            return new OrderRequestBean(source);
        }

        @Override
        public OrderRequestBean[] newArray(int size) {
            return new OrderRequestBean[size];
        }
    };
}
