/*
 * Models one account transaction: ids, a title and description, amount and credit as doubles, a
 * sign, a type string, a status, an order reference and a creation time as text. The nested Type
 * enum gives each transaction kind a fixed display label through toString. The bean can be carried
 * in a Parcel. writeToParcel and the Parcel constructor share one field order that differs from
 * the constructor's argument order, so edits must follow the parcel sequence.
 */
package co.zalretra.hamloo.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TransactionBean implements Parcelable {

    /**
     * Constant names are lower case, so valueOf matches only that exact spelling:
     * Type.valueOf("wage") works, while "WAGE" throws IllegalArgumentException.
     */
    public enum Type {
        deposit, // افزایش موجودی
        clearing, // تسویه حساب
        withdraw, // کاهش موجودی
        wage, // درآمد
        repair; // اصلاح حساب

        @Override
        public String toString() {
            String name = "";
            switch (this) {
                case deposit:
                    name = "\u0627\u0641\u0632\u0627\u06cc\u0634 \u0645\u0648\u062c\u0648\u062f\u06cc";
                    break;
                case clearing:
                    name = "\u062a\u0633\u0648\u06cc\u0647 \u062d\u0633\u0627\u0628";
                    break;
                case withdraw:
                    name = "\u06a9\u0627\u0647\u0634 \u0645\u0648\u062c\u0648\u062f\u06cc";
                    break;
                case wage:
                    name = "\u062f\u0631\u0622\u0645\u062f";
                    break;
                case repair:
                    name = "\u0627\u0635\u0644\u0627\u062d \u062d\u0633\u0627\u0628";
                    break;
            }
            return name;
        }
    }

    private int id, user_id, support_user_id, status;
    /**
     * type is kept as a raw string and is never converted to the Type enum anywhere in this class.
     */
    private String title, description, type, created_at, order_uid;
    private int payment_id;
    private double amount, credit;
    /**
     * sign is stored apart from amount, and this class never applies it to amount or credit.
     */
    private int sign;

    public TransactionBean(int id, String title, String description, int payment_id, double amount, int sign, String type, double credit, int user_id, int support_user_id, int status, String created_at, String order_uid) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.payment_id = payment_id;
        this.amount = amount;
        this.sign = sign;
        this.type = type;
        this.credit = credit;
        this.user_id = user_id;
        this.support_user_id = support_user_id;
        this.status = status;
        this.created_at = created_at;
        this.order_uid = order_uid;
    }

    public int getPayment_id() {
        return payment_id;
    }

    public String getOrder_uid() {
        return order_uid;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Double.intValue truncates toward zero, so 1250.75 gives 1250 and -3.9 gives -3. Fractions
     * are dropped rather than rounded, and values beyond int range clamp to Integer.MAX_VALUE or
     * Integer.MIN_VALUE.
     */
    public int getAmount() {
        return Double.valueOf(amount).intValue();
    }

    public int getSign() {
        return sign;
    }

    public String getType() {
        return type;
    }

    public double getCredit() {
        return credit;
    }

    public int getUser_id() {
        return user_id;
    }

    public int getSupport_user_id() {
        return support_user_id;
    }

    public int getStatus() {
        return status;
    }

    public String getCreated_at() {
        return created_at;
    }

    /**
     * Parses created_at with the pattern yyyy-MM-dd HH:mm:ss in the US locale. If parsing throws,
     * it prints the trace and returns the current time. getCreated_at still hands back the
     * unparsed string.
     */
    public Date getDate() {
        Date date;
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            date = f.parse(created_at);
        } catch (Exception e) {
            e.printStackTrace();
            date = new Date();
        }
        return date;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.title);
        dest.writeString(this.description);
        dest.writeDouble(this.amount);
        dest.writeInt(this.sign);
        dest.writeString(this.type);
        dest.writeDouble(this.credit);
        dest.writeInt(this.user_id);
        dest.writeInt(this.support_user_id);
        dest.writeInt(this.status);
        dest.writeInt(this.payment_id);
        dest.writeString(this.created_at);
        dest.writeString(this.order_uid);
    }

    public static final Creator<TransactionBean> CREATOR = new Creator<TransactionBean>() {
        @Override
        public TransactionBean createFromParcel(Parcel in) {
            return new TransactionBean(in);
        }

        @Override
        public TransactionBean[] newArray(int size) {
            return new TransactionBean[size];
        }
    };

    /**
     * Reads back in exactly the writeToParcel order; any mismatch would shift every later field.
     */
    protected TransactionBean(Parcel in) {
        this.id = in.readInt();
        this.title = in.readString();
        this.description = in.readString();
        this.amount = in.readDouble();
        this.sign = in.readInt();
        this.type = in.readString();
        this.credit = in.readDouble();
        this.user_id = in.readInt();
        this.support_user_id = in.readInt();
        this.status = in.readInt();
        this.payment_id = in.readInt();
        this.created_at = in.readString();
        this.order_uid = in.readString();
    }

}
