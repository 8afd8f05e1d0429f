/*
 * Backs a ListView of wallet transactions, one row per TransactionBean in the list passed in. Rows
 * are recycled through a ViewHolder stored as the view's tag, and each row shows the date with an
 * hour:minute time, the amount with thousands separators and the currency label, a description
 * built from the transaction type and optional order uid, and a plus or minus icon from the sign.
 */
package co.zalretra.hamloo.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import co.zalretra.hamloo.HamlooApplication;
import co.zalretra.hamloo.R;
import co.zalretra.hamloo.model.TransactionBean;
import co.zalretra.hamloo.util.AppUtils;
import co.zalretra.hamloo.util.CalendarFormatter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class TransactionAdapter extends BaseAdapter {

    /**
     * The caller's list is kept by reference, so changes to it show up on the next getView or
     * notifyDataSetChanged.
     */
    private ArrayList<TransactionBean> transactions;
    private Activity activity;

    public TransactionAdapter (Activity activity, ArrayList<TransactionBean> transactions) {
        super();
        this.activity = activity;
        this.transactions = transactions;
    }

    @Override
    public int getCount() {
        return transactions.size();
    }

    @Override
    public Object getItem(int position) {
        return transactions.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when the list changes.
        return position;
    }

    private static class ViewHolder {
        private TextView amount;
        private TextView date;
        private TextView description;
        private ImageView signIcon;
    }

    /**
     * Shared across calls and reassigned at the start of every getView, so it is only meaningful
     * within a single call.
     */
    private ViewHolder holder;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.row_transaction, parent, false);

            holder = new ViewHolder();
            holder.date = (TextView) convertView.findViewById(R.id.date);
            holder.amount = (TextView) convertView.findViewById(R.id.income);
            holder.amount.setTypeface(HamlooApplication.getInstance().getBoldTypeface());
            holder.description = (TextView) convertView.findViewById(R.id.desc);
            holder.signIcon = (ImageView) convertView.findViewById(R.id.is_increase);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        TransactionBean transaction = transactions.get(position);

        // valueOf throws IllegalArgumentException when the stored type string matches no Type
        // constant.
        String type = TransactionBean.Type.valueOf(transaction.getType()).toString();

        Calendar cal = Calendar.getInstance();
        cal.setTime(transaction.getDate());

        // Locale.US keeps Latin digits and zero padding whatever the default locale is, so 9:05
        // becomes "09:05".
        String time = String.format(Locale.US, "%02d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
        holder.date.setText(new CalendarFormatter(cal).getDateString() + " " + activity.getString(R.string.clock) + " " + time);

        holder.amount.setText(AppUtils.formatThousands("" + transaction.getAmount()) + " " + activity.getString(R.string.tooman));

        String uid = transaction.getOrder_uid();
        String suffix;

        // With order uid "A1" the description is the type plus the transaction_for text and " A1";
        // with no uid only a single space is appended.
        if (uid != null) {
            suffix = activity.getString(R.string.transaction_for) + " " + uid;
        } else {
            suffix = " ";
        }

        holder.description.setText(type + suffix);

        // Only a positive sign gets the plus icon, so zero is shown with the minus icon.
        if (transaction.getSign() > 0) {
            holder.signIcon.setImageResource(R.drawable.plus3);
        } else {
            holder.signIcon.setImageResource(R.drawable.minus);
        }

        return convertView;
    }
}
