/*
 * Feeds an expandable list of reading entries grouped by name: groupNameList fixes the order and
 * count of groups, and map supplies each group's children, looked up by that name. Child rows show
 * a delete checkbox only while check mode is on. Selection is kept in two places, each item's
 * selected flag and selectedList. The selection methods change both together, and
 * updateSelectedItems rebuilds the list from the flags after they were changed elsewhere.
 */
package io.lanrilix.tm.browser.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;

import io.lanrilix.tm.browser.R;
import io.lanrilix.tm.browser.common.Common;
import io.lanrilix.tm.browser.common.ImageUtil;
import io.lanrilix.tm.browser.common.Util;
import io.lanrilix.tm.browser.data.ReadingItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ReadingAdapter extends BaseExpandableListAdapter {

    private Context context;
    private LayoutInflater li;
    /**
     * Every name in groupNameList needs an entry here, because getChild, getChildrenCount and the
     * selection loops call get on the result without a null check.
     */
    private Map<String, List<ReadingItem>> map;
    private List<String> groupNameList;
    /**
     * Holds the same items whose selected flag is true; it is used as the lock for most selection
     * changes.
     */
    private List<ReadingItem> selectedList;

    public static final int CHOICE_SINGLE = 0;
    public static final int CHOICE_SINGLE_ENABLE_OFF = 1;
    public static final int CHOICE_MULTIPLE = 2;
    /**
     * Read only by select. CHOICE_SINGLE keeps a selected item selected when it is chosen again,
     * CHOICE_SINGLE_ENABLE_OFF lets it toggle off, and both clear every other selection before
     * adding.
     */
    private int selectMode = CHOICE_MULTIPLE;

    private boolean checkMode = false;

    public ReadingAdapter(Activity context, Map<String, List<ReadingItem>> map, List<String> groupNameList) {
        this.context = context;
        this.map = map;
        this.groupNameList = groupNameList;
        this.selectedList = new ArrayList<>();

        li = context.getLayoutInflater();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        String groupName = groupNameList.get(groupPosition);
        return map.get(groupName).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The id is the position inside its group, so the same id recurs in each group.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = li.inflate(R.layout.item_reading, parent, false);
        }

        ReadingItem childItem = (ReadingItem) getChild(groupPosition, childPosition);

        LinearLayout listLayout = (LinearLayout) convertView.findViewById(R.id.layout_list);
        CheckBox deleteCheck = (CheckBox) convertView.findViewById(R.id.check_delete);
        ImageView thumbnailImage = (ImageView) convertView.findViewById(R.id.image_thumbnail);
        TextView title = (TextView) convertView.findViewById(R.id.text_title);
        TextView contents = (TextView) convertView.findViewById(R.id.text_contents);
        TextView url = (TextView) convertView.findViewById(R.id.text_url);
        TextView readAt = (TextView) convertView.findViewById(R.id.text_date);

        // The inner divider turns INVISIBLE on the last child so the row keeps its height, while
        // the bottom line below is GONE for every other child.
        convertView.findViewById(R.id.line_reading).setVisibility(isLastChild?View.INVISIBLE:View.VISIBLE);
        deleteCheck.setVisibility(isCheckMode() ? View.VISIBLE : View.GONE);
        deleteCheck.setChecked(childItem.isSelected());

        title.setText(childItem.getReadingTitle());
        url.setText(childItem.getReadingUrl().replace("http://", "").replace("https://", ""));
        contents.setText(childItem.getReadingContents());

        // Stored thumbnail data wins over the path; with neither, the gray icon is shown so no
        // stale image from a recycled row stays, nor a load still pending for it.
        Glide.clear(thumbnailImage);
        if (childItem.getReadingThumbnail() != null) {
            thumbnailImage.setImageBitmap(
                    ImageUtil.getImage(childItem.getReadingThumbnail())
            );
        } else if (!TextUtils.isEmpty(childItem.getReadingThumbnailPath())) {
            Glide
                    .with(context)
                    .load(childItem.getReadingThumbnailPath())
                    .asBitmap()
                    .centerCrop()
                    .placeholder(R.drawable.ic_tm_browser_gray_4_64)
                    .into(new BitmapImageViewTarget(thumbnailImage));
        } else {
            thumbnailImage.setImageResource(R.drawable.ic_tm_browser_gray_4_64);
        }

        // team open
        if (!TextUtils.isEmpty(childItem.getTeamId())
                && !childItem.getTeamId().equalsIgnoreCase(Common.TMBR_PRIVATE_TEAM_ID)) {
            readAt.setText(childItem.getRegDate());
        } else {
            readAt.setText(Util.getFullDateString(childItem.getReadingAt()));
        }
        convertView.findViewById(R.id.line).setVisibility(isLastChild?View.VISIBLE:View.GONE);

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        String groupName = groupNameList.get(groupPosition);
        return map.get(groupName).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupNameList.get(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = li.inflate(R.layout.group_read, parent, false);
        }

        String groupName = (String) getGroup(groupPosition);
        TextView group = (TextView) convertView.findViewById(R.id.text_group);
        group.setText(groupName);

        return convertView;
    }

    @Override
    public int getGroupCount() {
        return groupNameList.size();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }


    /**
     * Returns the adapter's own list, not a copy, so a caller that changes it changes the
     * adapter's selection.
     */
    public List<ReadingItem> getSelectedItem() {
        return selectedList;
    }
    public void clearSelection() {
        // Flags are reset before the list is emptied so the next getChildView draws every checkbox
        // unchecked.
        synchronized (selectedList) {
            for (ReadingItem item : selectedList) {
                item.setSelected(false);
            }
            selectedList.clear();
        }
        notifyDataSetChanged();
    }

    // 전체 선택
    public void setAllSelection() {
        // Clearing first keeps items that were already selected from being added a second time.
        selectedList.clear();
        for (String groupName : groupNameList) {
            for (ReadingItem item : map.get(groupName)) {
                item.setSelected(true);
                selectedList.add(item);
            }
        }
        notifyDataSetChanged();
    }

    public void select(String groupName, int childPos) {
        ReadingItem item = null;
        // A group name with no map entry or an out-of-range position lands here, and the method
        // returns without changing anything.
        try {
            item = map.get(groupName).get(childPos);
        } catch (Exception e) {
            return;
        }

        synchronized (selectedList) {
            if (selectedList.contains(item)) {
                if (selectMode == CHOICE_SINGLE) {
                    return;
                }
                item.setSelected(false);
                selectedList.remove(item);
            } else {
                // Example in CHOICE_SINGLE_ENABLE_OFF: with A selected, choosing B clears A and
                // then adds B, and choosing B again removes it, leaving nothing selected. Calling
                // clearSelection here works inside the block because Java monitors are reentrant.
                if (selectMode != CHOICE_MULTIPLE) {
                    clearSelection();
                }
                item.setSelected(true);
                selectedList.add(item);
            }
        }

        // The list is refreshed here only for enabled items, though the selection state above has
        // already changed either way.
        if (item != null && item.isEnabled()) {
            notifyDataSetChanged();
        }
    }

    /**
     * Adds each flagged item that is missing from selectedList and removes each unflagged item
     * that is in it, so no item is added twice.
     */
    public void updateSelectedItems() {
        for (String groupName : groupNameList) {
            for (ReadingItem item : map.get(groupName)) {
                updateSelectedItem(item);
            }
        }
        notifyDataSetChanged();
    }

    private void updateSelectedItem(ReadingItem item) {
        synchronized (selectedList) {
            boolean isContains = selectedList.contains(item);
            if (item.isSelected() && !isContains) {
                selectedList.add(item);
            } else if (!item.isSelected() && isContains) {
                selectedList.remove(item);
            }
        }
    }

    public boolean isCheckMode() {
        return checkMode;
    }

    /**
     * Switching check mode either way drops the whole selection.
     */
    public void setCheckMode(boolean checkMode) {
        this.checkMode = checkMode;
        clearSelection();
        notifyDataSetChanged();
    }

    /**
     * Returns true when there are no items at all, because the loops never reach the false branch.
     */
    public boolean isSelectedAll() {
        for (String groupName : groupNameList) {
            for (ReadingItem item : map.get(groupName)) {
                if (!item.isSelected()) {
                    return false;
                }
            }
        }
        return true;
    }
}
