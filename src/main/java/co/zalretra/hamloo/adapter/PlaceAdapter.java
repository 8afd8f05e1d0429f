/*
 * Lists PlaceBean search results in row_search_location rows, each showing only the place's
 * display name. The single text view is found once per inflated row and kept in a PlaceHolder tag
 * for reuse.
 */
package co.zalretra.hamloo.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import co.zalretra.hamloo.R;
import co.zalretra.hamloo.model.PlaceBean;

import java.util.ArrayList;

public class PlaceAdapter extends BaseAdapter {

    private Activity activity;
    private ArrayList<PlaceBean> places;
    /**
     * Overwritten on each getView call with the holder of the row being bound.
     */
    private PlaceHolder holder;

    public PlaceAdapter(Activity activity, ArrayList<PlaceBean> places) {
        this.activity = activity;
        this.places = places;
    }

    @Override
    public int getCount() {
        return places.size();
    }

    @Override
    public Object getItem(int i) {
        return places.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Positions serve as ids, so an id stays valid only until the list changes.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup parent) {
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.row_search_location, parent, false);
            holder = new PlaceHolder();
            holder.addressView = (TextView) view.findViewById(R.id.address);
            view.setTag(holder);
        } else {
            holder = (PlaceHolder) view.getTag();
        }
        PlaceBean place = places.get(i);
        // Every bind rewrites the text, so a reused row never shows the previous place.
        holder.addressView.setText(place.getDisplay_name());
        return view;
    }

    private static class PlaceHolder {
        private TextView addressView;
    }

}
