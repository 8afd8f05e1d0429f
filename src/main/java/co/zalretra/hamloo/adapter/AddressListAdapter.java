/*
 * Binds a list of AddressBean objects to rows of the row_address_simple layout, one row per entry,
 * showing each address's title, name and address text. getView inflates a row only when the list
 * view offers none to reuse, and caches the row's three text views in an AddressHolder stored as
 * the view tag. On every call it rebinds the texts for the requested position, so a recycled row
 * never keeps the previous address.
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

public class AddressListAdapter extends BaseAdapter {

    private Activity activity;
    private ArrayList<AddressBean> addresses;
    private AddressHolder holder;

    public AddressListAdapter(Activity activity, ArrayList<AddressBean> addresses) {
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
        // The row position doubles as the id, so ids shift whenever entries are inserted or
        // removed.
        return i;
    }

    @Override
    public View getView(int pos, View view, ViewGroup parent) {
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.row_address_simple, parent, false);
            holder = new AddressHolder();
            holder.placeNameView = (TextView) view.findViewById(R.id.place_name);
            holder.nameView = (TextView) view.findViewById(R.id.name);
            holder.addressView = (TextView) view.findViewById(R.id.address);
            // The typeface is set once at inflation and recycled rows keep it, so only the texts
            // need rebinding on later calls.
            holder.placeNameView.setTypeface(HamlooApplication.getInstance().getBoldTypeface());
            view.setTag(holder);
        } else {
            holder = (AddressHolder) view.getTag();
        }
        AddressBean address = addresses.get(pos);
        holder.nameView.setText(address.getName());
        holder.addressView.setText(address.getAddress());
        holder.placeNameView.setText(address.getTitle());
        return view;
    }

    private static class AddressHolder {
        private TextView placeNameView;
        private TextView nameView;
        private TextView addressView;
    }

}
