/*
 * Lists the addresses of an order as from/to rows in the row_factor_address layout, labelling the
 * first entry with the from string and every later entry with the to string. Each row shows the
 * address text and, in its description line, the address's mobile value. The text views are found
 * once per inflated row and cached in a FactorAddressHolder kept as the view tag.
 */
package co.zalretra.hamloo.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import co.zalretra.hamloo.HamlooApplication;
import co.zalretra.hamloo.R;
import co.zalretra.hamloo.model.AddressBean;

import java.util.ArrayList;

public class FactorAddressAdapter extends BaseAdapter {

    private Activity activity;
    private ArrayList<AddressBean> addresses;
    private FactorAddressHolder holder;

    public FactorAddressAdapter(Activity activity, ArrayList<AddressBean> addresses) {
        this.activity = activity;
        this.addresses = addresses;
    }

    @Override
    public int getCount() {
        return addresses.size();
    }

    @Override
    public Object getItem(int i) {
        return addresses.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int pos, View view, ViewGroup parent) {
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.row_factor_address, parent, false);
            holder = new FactorAddressHolder();
            holder.toView = (TextView) view.findViewById(R.id.to);
            holder.addressView = (TextView) view.findViewById(R.id.to_address);
            holder.descriptionView = (TextView) view.findViewById(R.id.description);
            // The bold typeface is applied once when the row is inflated, and recycled rows keep
            // it.
            holder.toView.setTypeface(HamlooApplication.getInstance().getBoldTypeface());
            view.setTag(holder);
        } else {
            holder = (FactorAddressHolder) view.getTag();
        }
        AddressBean address = addresses.get(pos);
        // The label depends only on position: with three addresses, row 0 reads from and rows 1
        // and 2 read to.
        if (pos == 0) {
            holder.toView.setText(activity.getString(R.string.from));
        } else {
            holder.toView.setText(activity.getString(R.string.to));
        }
        holder.addressView.setText(address.getAddress());
        // The description view displays getMobile.
        holder.descriptionView.setText(address.getMobile());
        return view;
    }

    private static class FactorAddressHolder {
        private TextView toView;
        private TextView addressView;
        private TextView descriptionView;
    }
}
