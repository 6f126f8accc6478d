/*
 * Extends SimpleAdapter's key-to-view binding by highlighting the row at play_position with a
 * selected background. Every other row gets the unselected background. play_position is public,
 * and a new value shows on the next getView; -1 highlights no row.
 */
package si.elsaza.rtv.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import si.elsaza.rtv.R;

public class RadioProgramsListViewAdapter extends SimpleAdapter {

    private int[] colors = new int[] { 0x30FF0000, 0x300000FF };
    public int play_position = -1;

    private LayoutInflater mInflater;

    ArrayList<HashMap<String, Object>> menuItems;

    public RadioProgramsListViewAdapter(Context context, ArrayList<HashMap<String, Object>> items, int resource,
                        String[] from, int[] to, int play_position) {

        super(context, items, resource, from, to);
        this.play_position = play_position;
        menuItems = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        // SimpleAdapter fills the mapped views from the item map first, and only the background is
        // changed afterwards.
        View view = super.getView(position, convertView, parent);

        if (position == play_position) {
            Log.d("Specialadapter", "setting position: " + position + " ; " + play_position);
            view.setBackgroundResource(R.drawable.list_item_background_selected);
        } else {
            view.setBackgroundResource(R.drawable.list_item_background_unselected);
        }

        return view;
    }
}
