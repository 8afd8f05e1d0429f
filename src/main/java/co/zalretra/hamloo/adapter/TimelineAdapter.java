/*
 * Lists TimelineBean entries in row_timeline rows, showing each entry's title in bold and its
 * creation time as hours and minutes. Views are found once per inflated row and cached in a
 * TimelineHolder tag, and each bind rewrites both texts for the requested position.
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
import co.zalretra.hamloo.model.TimelineBean;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class TimelineAdapter extends BaseAdapter {

    private Activity activity;
    private ArrayList<TimelineBean> timeline;
    private TimelineHolder holder;

    public TimelineAdapter(Activity activity, ArrayList<TimelineBean> timeline) {
        this.activity = activity;
        this.timeline = timeline;
    }

    @Override
    public int getCount() {
        return timeline.size();
    }

    @Override
    public Object getItem(int i) {
        return timeline.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position serves as the id.
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.row_timeline, parent, false);
            holder = new TimelineHolder();
            holder.timeView = (TextView) view.findViewById(R.id.time);
            holder.descView = (TextView) view.findViewById(R.id.desc);
            // The bold typeface is set once at inflation, and recycled rows keep it.
            holder.descView.setTypeface(HamlooApplication.getInstance().getBoldTypeface());
            view.setTag(holder);
        } else {
            holder = (TimelineHolder) view.getTag();
        }
        TimelineBean time = timeline.get(position);
        holder.descView.setText(time.getTitle());
        // Only the time of day is shown; the date part of created_at is dropped.
        Calendar cal = Calendar.getInstance();
        cal.setTime(time.getCreated_at());
        // This gives 24-hour format with two-digit padding and Locale.US digits, so 7:03 in the
        // morning reads 07:03 and 7:03 in the evening reads 19:03.
        String timeText = String.format(Locale.US, "%02d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
        holder.timeView.setText(timeText);
        return view;
    }

    private static class TimelineHolder {
        private TextView timeView;
        private TextView descView;
    }
    
}
