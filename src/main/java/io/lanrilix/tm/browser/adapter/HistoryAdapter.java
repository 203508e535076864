/*
 * Feeds an expandable list of browsing history grouped under string keys. groupNameList fixes the
 * order and labels of the groups, and map supplies each group's children by the same key. Child
 * rows show URL, title and time, plus either a circular icon built from the stored icon data or a
 * colored circle with an initial. Group headers gain a today or yesterday label. Recycled views
 * are reused, and every field is set again on each call.
 */
package io.lanrilix.tm.browser.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import io.lanrilix.tm.browser.R;
import io.lanrilix.tm.browser.common.ImageUtil;
import io.lanrilix.tm.browser.common.Util;
import io.lanrilix.tm.browser.data.HistoryItem;

import java.util.List;
import java.util.Map;

public class HistoryAdapter extends BaseExpandableListAdapter {
	private Context context;
    private LayoutInflater li;
    private List<String> groupNameList;
    private Map<String,List<HistoryItem>> map;

    public HistoryAdapter(Activity context, Map<String, List<HistoryItem>> map, List<String> groupNameList) {
        this.context = context;
        this.map = map;
        this.groupNameList = groupNameList;
        li = context.getLayoutInflater();
    }

    @Override
    public int getGroupCount() {
        return groupNameList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        String key = groupNameList.get(groupPosition);
        // Every name in groupNameList needs a list in map; a missing key makes map.get return null
        // and this throws NullPointerException.
        return map.get(key).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupNameList.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        String key = groupNameList.get(groupPosition);
        return map.get(key).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are positions within their group, so they restart at 0 in every group.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View v = convertView;
        // Inflation happens only when no recycled view is given. Because each branch below sets
        // both image and background, a reused row keeps nothing from its earlier entry.
        if (v == null) {
            v = li.inflate(R.layout.item_history, parent, false);
        }

        HistoryItem currentChild = (HistoryItem)getChild(groupPosition, childPosition);
        
        TextView textUrl = (TextView) v.findViewById(R.id.text_url);
        TextView textTitle = (TextView) v.findViewById(R.id.text_title);
        TextView textDate = (TextView) v.findViewById(R.id.text_date2);
        TextView textInitial = (TextView) v.findViewById(R.id.text_initial);
        ImageView imageIcon = (ImageView) v.findViewById(R.id.image_icon);

        textUrl.setText(currentChild.getHistoryUrl());
        textTitle.setText(currentChild.getHistoryTitle());
        textDate.setText(Util.getTimeString(currentChild.getHistoryAt()));

        // The stored icon goes through ImageUtil.getImage and is drawn as a circle. The background
        // is made transparent so the fallback circle from a recycled row does not show behind it.
        if(currentChild.getHistoryIcon() != null) {
            RoundedBitmapDrawable circularBitmapDrawable =
                    RoundedBitmapDrawableFactory.create(context.getResources(), ImageUtil.getImage(currentChild.getHistoryIcon()));
            circularBitmapDrawable.setCircular(true);
            imageIcon.setImageDrawable(circularBitmapDrawable);
            imageIcon.setBackgroundResource(R.color.transparent);

            textInitial.setVisibility(View.GONE);
        } else {
            // With no icon, the image is cleared to transparent over the circle_main background,
            // and the entry's initial is shown on top.
            imageIcon.setImageResource(R.color.transparent);
            imageIcon.setBackgroundResource(R.drawable.circle_main);

            textInitial.setVisibility(View.VISIBLE);
            textInitial.setText(currentChild.getHistoryInitial());
        }

        View line = v.findViewById(R.id.line_history);
        // The last child hides the inner divider but keeps its space, and shows the second line.
        // Other children show the inner divider and remove the second line from layout.
        line.setVisibility(isLastChild?View.INVISIBLE:View.VISIBLE);
        View line2 = v.findViewById(R.id.line);
        line2.setVisibility(isLastChild?View.VISIBLE:View.GONE);

        return v;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View v = convertView;
        if(v == null) {
            v = li.inflate(R.layout.group_history, parent, false);
        }

        TextView textGroup = (TextView)v.findViewById(R.id.text_group);

        String title = (String) getGroup(groupPosition);

        // The group name is tested with Util.isToday and Util.isYesterday. A match puts the label
        // and a space in front of the name shown in the header.
        if(Util.isToday(title)) {
            title = context.getString(R.string.today) + " " + title;
        }

        if(Util.isYesterday(title)) {
            title = context.getString(R.string.yesterday) + " " + title;
        }

        textGroup.setText(title);

        return v;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
