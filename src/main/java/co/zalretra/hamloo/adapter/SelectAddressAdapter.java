/*
 * Shows a list of addresses as row_select_address rows, each with a label, the address text and a
 * delete button, and forwards taps to an optional OnAddressActionListener. On every call, getView
 * fills in the text, decides whether the delete button is shown, and rebinds three click handlers.
 * The handlers look up the item through getItem at click time and pass it along with its position.
 */
package co.zalretra.hamloo.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import co.zalretra.hamloo.R;
import co.zalretra.hamloo.model.AddressBean;

import java.util.ArrayList;

public class SelectAddressAdapter extends BaseAdapter {

    private Activity activity;
    private ArrayList<AddressBean> addresses;
    private SelectAddressHolder holder;
    private OnAddressActionListener listener;

    public SelectAddressAdapter(Activity activity, ArrayList<AddressBean> addresses) {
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
    public View getView(final int position, View view, ViewGroup parent) {
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.row_select_address, parent, false);
            holder = new SelectAddressHolder();
            holder.addressView = (TextView) view.findViewById(R.id.to_address);
            holder.deleteButton = (ImageButton) view.findViewById(R.id.delete_dst_ib);
            holder.toView = (TextView) view.findViewById(R.id.to);
            view.setTag(holder);
        } else {
            holder = (SelectAddressHolder) view.getTag();
        }
        final AddressBean address = addresses.get(position);
        // An empty address text is replaced by the to_address string as a placeholder.
        if (address.getAddress().length() == 0) {
            holder.addressView.setText(activity.getString(R.string.to_address));
        } else {
            holder.addressView.setText(address.getAddress());
        }
        // The delete button is hidden only for the first row while that row has no location. Every
        // other row, including a first row that has a location, shows it.
        if (address.getLocation() == null && position == 0) {
            holder.deleteButton.setVisibility(View.GONE);
        } else {
            holder.deleteButton.setVisibility(View.VISIBLE);
        }
        // Handlers are replaced on each bind because the captured position changes when a row is
        // recycled.
        holder.addressView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a listener, taps are ignored.
                if (listener != null) {
                    listener.onAddressClick((AddressBean) getItem(position), position);
                }
            }
        });
        // The label and the address text trigger the same onAddressClick callback.
        holder.toView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onAddressClick((AddressBean) getItem(position), position);
                }
            }
        });
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onDeleteClick((AddressBean) getItem(position), position);
                }
            }
        });
        return view;
    }

    /**
     * The listener may be set after the adapter is attached, because the handlers read this field
     * at click time and existing rows pick it up.
     */
    public void setListener(OnAddressActionListener listener) {
        this.listener = listener;
    }

    public interface OnAddressActionListener {
        void onDeleteClick(AddressBean address, int position);

        void onAddressClick(AddressBean address, int position);
    }

    private static class SelectAddressHolder {
        private TextView toView;
        private TextView addressView;
        private ImageButton deleteButton;
    }

}
