/*
 * Feeds a two-level navigation drawer. Top-level entries come from the header list, and each
 * header's children are looked up in the map keyed by that header object. Group and child views
 * are inflated from drawer layouts, reused when the list hands a view back, and styled by each
 * model's selected flag. A header with children gets an arrow that expands or collapses its group
 * through the parent ExpandableListView. DrawerExpandedMenuModel does not override equals or
 * hashCode, so lookups match by identity: children must be stored under the same header instance
 * that appears in the header list.
 */
package si.elsaza.rtv.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import si.elsaza.rtv.R;

public class DrawerExpandableListAdapter extends BaseExpandableListAdapter{
    private final String TAG = "DrawerExpanListAdapter";

    private Context mContext;
    private List<DrawerExpandedMenuModel> mListDataHeader; // header titles
    // child data in format of header title, child title
    private HashMap<DrawerExpandedMenuModel, List<DrawerExpandedMenuModel>> mListDataChild;
    ExpandableListView expandList;

    public DrawerExpandableListAdapter(Context context, List<DrawerExpandedMenuModel> listDataHeader,
                                       HashMap<DrawerExpandedMenuModel, List<DrawerExpandedMenuModel>> listChildData, ExpandableListView expandList) {
        this.mContext = context;
        this.mListDataHeader = listDataHeader;
        this.mListDataChild = listChildData;
        this.expandList = expandList;
    }

    @Override
    public int getGroupCount() {
        this.mListDataHeader.size();
        return this.mListDataHeader.size();
    }

    @Override
    public int getChildrenCount(int i) {
        int count;
        List<DrawerExpandedMenuModel> childList;
        // A header missing from the map counts as zero children rather than throwing. That zero
        // also hides the expand arrow in getGroupView.
        childList = this.mListDataChild.get(this.mListDataHeader.get(i));
        if (childList != null) {
            count = childList.size();
        } else {
            count = 0;
        }

        return count;
    }

    @Override
    public Object getGroup(int i) {
        return this.mListDataHeader.get(i);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Unlike getChildrenCount, this has no null check. It relies on the list asking only for
        // child positions below getChildrenCount, which is zero for a header that is absent from
        // the map.
        return this.mListDataChild.get(this.mListDataHeader.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int i) {
        // Ids are plain positions, so child ids repeat across groups. hasStableIds returns false,
        // so the list does not rely on ids staying the same across data changes.
        return i;
    }

    @Override
    public long getChildId(int i, int i1) {
        return i1;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(final int groupPosition, final boolean isExpanded, View view, final ViewGroup viewGroup) {

        final DrawerExpandedMenuModel headerTitle = (DrawerExpandedMenuModel) getGroup(groupPosition);
        if (view == null) {
            LayoutInflater layoutInflater = (LayoutInflater) this.mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The layout is inflated with a null parent, so the layout_ attributes on the root of
            // the layout file are ignored.
            view = layoutInflater.inflate(R.layout.drawer_list_menu, null);
        }
        TextView headerTextMenu = (TextView) view.findViewById(R.id.menu);
        ImageView headerIcon = (ImageView) view.findViewById(R.id.headerIcon);
        ImageView expandIcon = (ImageView) view.findViewById(R.id.expandIcon);

        // change expand icon based on "isExpanded" flag
        expandIcon.setImageResource(isExpanded?R.drawable.button_drawer_arr_up : R.drawable.button_drawer_arr_down);

        headerTextMenu.setText(headerTitle.getIconName());
        // -1 is the model's default meaning no resource id. A Drawable set on the model is applied
        // afterwards, so it wins when both are present.
        if (headerTitle.getIconImg() != -1){
            headerIcon.setImageResource(headerTitle.getIconImg());
        }
        if (headerTitle.getIconImgDrawable() != null) {
            headerIcon.setImageDrawable(headerTitle.getIconImgDrawable());
        }

        // handle expand icon visibility
        if (getChildrenCount(groupPosition) == 0){
            expandIcon.setVisibility(View.GONE);
        } else {
            expandIcon.setVisibility(View.VISIBLE);
            // The listener captures isExpanded from this bind, so a click toggles relative to the
            // state the view was last drawn with. viewGroup is cast to ExpandableListView, so this
            // adapter must be attached to one.
            expandIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(isExpanded){
                        ((ExpandableListView) viewGroup).collapseGroup(groupPosition);
                    }
                    else {
                        ((ExpandableListView) viewGroup).expandGroup(groupPosition, true);
                    }

                }
            });
        }

        // Background and text colour are set in both branches so a recycled view never keeps the
        // highlight of the row it showed before.
        if (headerTitle.isSelected()) {
            view.setBackgroundColor(mContext.getResources().getColor(R.color.drawer_background));
            headerTextMenu.setTextColor(mContext.getResources().getColor(R.color.drawer_text_selected));
        } else {
            view.setBackgroundColor(mContext.getResources().getColor(R.color.transparent));
            headerTextMenu.setTextColor(mContext.getResources().getColor(R.color.drawer_text));
        }

        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup viewGroup) {
        final DrawerExpandedMenuModel childText = (DrawerExpandedMenuModel) getChild(groupPosition, childPosition);

        if (view == null) {
            LayoutInflater layoutInflater = (LayoutInflater) this.mContext.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(R.layout.drawer_list_submenu, null);
        }

        TextView child_Text = (TextView) view.findViewById(R.id.submenu);
        ImageView child_Icon = (ImageView) view.findViewById(R.id.childIcon);

        child_Text.setText(childText.getIconName());
        // For children the icon resource id is applied unconditionally and the Drawable field is
        // ignored. A child therefore needs a valid iconImg.
        child_Icon.setImageResource(childText.getIconImg());

        if (childText.isSelected()) {
            view.setBackgroundColor(mContext.getResources().getColor(R.color.drawer_background));
            child_Text.setTextColor(mContext.getResources().getColor(R.color.drawer_text_selected));
        } else {
            view.setBackgroundColor(mContext.getResources().getColor(R.color.transparent));
            child_Text.setTextColor(mContext.getResources().getColor(R.color.drawer_text));
        }

        return view;
    }

    @Override
    public boolean isChildSelectable(int i, int i1) {
        // Every child row can be clicked.
        return true;
    }
}
