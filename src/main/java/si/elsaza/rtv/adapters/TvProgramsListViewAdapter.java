/*
 * Shows one row per channel from a list of maps. Each map holds prebuilt strings for the current
 * and next programme plus two drawable resource ids. The list is kept here instead of being given
 * to ArrayAdapter, and getCount and getItem are overridden to read it, so ArrayAdapter's add and
 * clear do not change what is shown. Rows are recycled through a view holder stored in each row's
 * tag.
 */
package si.elsaza.rtv.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import si.elsaza.rtv.R;

public class TvProgramsListViewAdapter extends ArrayAdapter<HashMap<String, Object>>{
    private final String TAG = "ProgramsListViewAdapter";

    private ArrayList<HashMap<String, Object>> epgArray;
    private int layoutResourceId;
    private Activity activity;

    // Set up the view holder which stores references to our view, so that we can
    // quickly scroll through the list and not have to looksup the views.
    static class ProgramHolder {
        TextView current_time;
        TextView current_title;
        TextView current_no_title;

        TextView now_string;
        TextView next_string;

        TextView next_title;
        TextView next_no_title;

        TextView next_time;

        ImageView program_icon;
        ImageView program_icon_status;
    }

    public TvProgramsListViewAdapter(Activity activity, int resource, ArrayList<HashMap<String, Object>> epgArray) {
        // The superclass receives no list, so its internal list stays empty. Changes made to
        // epgArray appear after notifyDataSetChanged.
        super(activity, resource);

        this.epgArray = epgArray;
        layoutResourceId = resource;

        this.activity = activity;
    }

    @Override
    public HashMap<String, Object> getItem(int position) {
        return epgArray.get(position);
    }

    @Override
    public int getCount() {
        return epgArray.size();
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent)
    {
        View row = convertView;
        ProgramHolder holder = null;

        if (row == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new ProgramHolder();
            holder.current_time = (TextView)row.findViewById(R.id.current_time);
            holder.current_title = (TextView)row.findViewById(R.id.current_title);
            holder.current_no_title = (TextView)row.findViewById(R.id.current_no_title);

            holder.now_string = (TextView)row.findViewById(R.id.now_string);
            holder.next_string = (TextView)row.findViewById(R.id.next_string);

            holder.next_title = (TextView)row.findViewById(R.id.next_title);
            holder.next_no_title = (TextView)row.findViewById(R.id.next_no_title);

            holder.next_time = (TextView)row.findViewById(R.id.next_time);

            holder.program_icon = (ImageView)row.findViewById(R.id.program_icon);
            holder.program_icon_status = (ImageView)row.findViewById(R.id.program_icon_status);

            row.setTag(holder);
        } else {
            holder = (ProgramHolder)row.getTag();
        }

        // Text values are cast to String, so a value of another type throws ClassCastException. A
        // missing text key gives null, which TextView shows as empty.
        final HashMap<String, Object> epg = epgArray.get(pos);

        // Every view is set on every bind, so a recycled row never shows another channel's data.
        holder.current_time.setText((String)epg.get("current_time"));
        holder.current_title.setText((String)epg.get("current_title"));
        holder.current_no_title.setText((String)epg.get("current_no_title"));

        holder.now_string.setText((String)epg.get("now_string"));
        holder.next_string.setText((String)epg.get("next_string"));

        holder.next_title.setText((String)epg.get("next_title"));
        holder.next_no_title.setText((String)epg.get("next_no_title"));

        holder.next_time.setText((String)epg.get("next_time"));

        // Both icon keys must hold an Integer. A missing key makes the unboxing throw
        // NullPointerException.
        holder.program_icon.setImageResource((Integer)epg.get("program_icon"));
        holder.program_icon_status.setImageResource((Integer)epg.get("program_icon_status"));

        return row;
    }
}
