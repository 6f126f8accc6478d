/*
 * Binds a list of Program entries to rows of the given layout. Each row shows an indent marker, a
 * formatted time and a title, and the title is dimmed once the program's end time has passed. Rows
 * are reused through a view holder kept in the row's tag, so findViewById runs only when a row is
 * first inflated. getView reads the current time from the static EPG helper on every bind.
 */
package si.elsaza.rtv.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import si.elsaza.rtv.R;
import si.elsaza.rtv.objects.Program;
import si.elsaza.rtv.util.EPG;

public class AdvancedEpgAdapter extends ArrayAdapter<Program>{
    private Context mContext;
    private int layoutResourceId;
    EPG epg;
    private ArrayList<Program> programs;

    // Set up the view holder which stores references to our view, so that we can
    // quickly scroll through the list and not have to looksup the views.
    static class ProgramHolder {
        TextView atString;
        TextView time;
        TextView title;
    }

    /**
     * The context must be an Activity, because getView casts it to reach the layout inflater.
     */
    public AdvancedEpgAdapter(Context context, int resource, ArrayList<Program> programs) {
        super(context, resource, programs);
        this.mContext = context;
        this.programs = programs;
        this.layoutResourceId = resource;

        epg = new EPG(context);
    }

    public Program getItem(int position) {
        return programs.get(position);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ProgramHolder holder = null;

        if (row == null) {
            // If the adapter was built with a non-Activity context, this cast throws
            // ClassCastException.
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new ProgramHolder();

            holder.atString = (TextView) row.findViewById(R.id.advanced_epg_at_string);
            holder.time = (TextView) row.findViewById(R.id.advanced_epg_time);
            holder.title = (TextView) row.findViewById(R.id.advanced_epg_current_show);

            row.setTag(holder);
        } else {
            holder = (ProgramHolder) row.getTag();
        }

        Program program = programs.get(position);

        holder.atString.setText(mContext.getResources().getString(R.string.now_show_details));
        // An indent of 1 pads the row with six spaces and any other value leaves it empty. Either
        // branch replaces the resource string set on the line above.
        if (program.getIndent() == 1){
            holder.atString.setText("      ");
        } else {
            holder.atString.setText("");
        }

        // time
        holder.time.setText(program.getPrettyTime());

        holder.title.setText(program.getTitle());

        // shows that already ended are dimmed
        int currentUnixTimeInSeconds = EPG.GetUnixCurrentDateTime(0L);
        // Both branches set a colour so that a recycled row never keeps the dimming of the program
        // it last showed.
        if (program.getEnd() < currentUnixTimeInSeconds){
            holder.title.setTextColor(mContext.getResources().getColor(R.color.list_gray_dark));
        } else {
            holder.title.setTextColor(mContext.getResources().getColor(R.color.list_white));
        }

        return row;
    }
}
