/*
 * Shows reading-list items in an expandable list with an unread group and a read group. Items come
 * from the local database when the current team id equals the private team id. Otherwise they come
 * from an Api request, whose answer arrives in handleApiMessage and is regrouped by setupItems. A
 * child tap either toggles its selection in check mode or marks the item read and opens its URL in
 * MainActivity. Bulk mark and delete write to the database in private mode and reload after a 100
 * ms post, or else send one Api call per item, while the listener receives progress and selection
 * counts.
 */
package io.lanrilix.tm.browser.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import io.lanrilix.tm.browser.R;
import io.lanrilix.tm.browser.adapter.ReadingAdapter;
import io.lanrilix.tm.browser.base.BaseFragment;
import io.lanrilix.tm.browser.common.Common;
import io.lanrilix.tm.browser.data.ReadingItem;
import io.lanrilix.tm.browser.network.Api;
import io.lanrilix.tm.browser.ui.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReadingFragment extends BaseFragment {
    private ReadingFragmentListener listener;
    Api api;
    ExpandableListView lv;
    LinearLayout emptyLayout;
    ArrayList<ReadingItem> list;
    Map<String, List<ReadingItem>> map;
    ArrayList<String> groupNameList;
    ReadingAdapter adapter;

    @Override
    public void onCreateView(Bundle savedInstanceState) {
        // An Api kept from an earlier view is reused and given this fragment through setTarget
        // instead of being rebuilt.
        if (api == null) {
            api = new Api(app, this);
        } else {
            api.setTarget(this);
        }

        emptyLayout = fv(R.id.layout_empty);

        lv = fv(R.id.lv);
        // Returning false leaves group clicks to the ExpandableListView, so groups still expand
        // and collapse.
        lv.setOnGroupClickListener((parent, v, groupPosition, id) -> {
            return false;
        });
        lv.setOnItemClickListener((parent, view, position, id) -> {

        });
        lv.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> {
            // groupNameList and map share keys: the group position picks the key, and the key
            // picks the child list.
            String groupId = groupNameList.get(groupPosition);
            if (adapter.isCheckMode()) {
                adapter.select(groupId, childPosition);
                if (listener != null) {
                    listener.onCheckChanged(adapter.getSelectedItem().size(), adapter.isSelectedAll());
                }
            } else {
                ReadingItem item = map.get(groupId).get(childPosition);
                // Only an unread item is written back, so reopening an item already read sends
                // nothing.
                if (!item.isReadingDone()) {
                    item.setReadingDone(true);
                    if (sp.isPrivateMode()) {
                        db.insertOrUpdateReadingItem(item);
                    } else {
                        api.addOrEditReaded(item);
                    }
                }

                Intent intent = new Intent(getActivity(), MainActivity.class);
                intent.putExtra("browser_open", item.getReadingUrl());
                // CLEAR_TOP brings an existing MainActivity forward and drops activities above it;
                // the URL travels in the "browser_open" extra.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            return false;
        });

        // These must exist before refreshList runs, which returns early while list is null, so a
        // visibility callback before onCreateView does nothing.
        list = new ArrayList<>();
        map = new HashMap<>();
        groupNameList = new ArrayList<>();
        // The adapter holds these same map and list objects, so setupItems refills them in place
        // and only needs notifyDataSetChanged.
        adapter = new ReadingAdapter(getActivity(), map, groupNameList);
        lv.setAdapter(adapter);

        refreshList();
    }

    @Override
    public void handleApiMessage(Message message) {
        super.handleApiMessage(message);
        // Progress is dismissed for every message, whatever its code, before the code is checked.
        if (listener != null) {
            listener.onDismissProgress();
        }


        // Both message codes are handled alike: on a true "result" the list is replaced with the
        // "readings" array, and on false the old items stay.
        if (message.what == 10015
            || message.what == 10016) {
            boolean result = message.getData().getBoolean("result");
            if (result) {
                list.clear();
                // This local shadows the field, so the field is reached through this.list on the
                // next line.
                ArrayList<ReadingItem> list = message.getData().getParcelableArrayList("readings");
                this.list.addAll(list);
                setupItems();
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if (isVisibleToUser) {
            refreshList();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_reading;
    }

    public void refreshList() {
        if (list == null) {
            return;
        }
        // Only this check uses the team id; the edit methods below decide by sp.isPrivateMode().
        if (sp.getCurrentTeamId().equalsIgnoreCase(Common.TMBR_PRIVATE_TEAM_ID)) {
            list.clear();
            list.addAll(db.getReadingItems());
            setupItems();
        } else {
            if (listener != null)
                listener.onShowProgress();
            // Asynchronous: the items arrive later through handleApiMessage.
            api.getReadingList();
        }
    }

    /**
     * Rebuilds the groups from list. Unread is inserted at index 0 and read is appended, so unread
     * comes first. Example: [read A, unread B, read C] gives groupNameList [unread, read], with
     * unread holding [B] and read holding [A, C].
     */
    private void setupItems() {
        groupNameList.clear();
        map.clear();
        for (ReadingItem item : list) {
            if (item.isReadingDone()) {
                // The group keys are localized strings, and they serve both as map keys and as
                // group titles.
                String groupKey = r.s(R.string.group_reading_read);
                int index = groupNameList.indexOf(groupKey);
                if (index < 0) {
                    groupNameList.add(groupKey);
                    map.put(groupKey, new ArrayList<>());
                }
                map.get(groupKey).add(item);
            } else {
                String groupKey = r.s(R.string.group_reading_unread);
                int index = groupNameList.indexOf(groupKey);
                if (index < 0) {
                    groupNameList.add(0, groupKey);
                    map.put(groupKey, new ArrayList<>());
                }
                map.get(groupKey).add(item);
            }
        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();
            // The selection is cleared after a reload because child positions may have shifted.
            if (adapter.isCheckMode()) {
                adapter.clearSelection();
                if (listener != null) {
                    listener.onCheckChanged(adapter.getSelectedItem().size(), adapter.isSelectedAll());
                }
            }
        }

        boolean isEmpty = (list.size() <= 0);

        lv.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        emptyLayout.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        // Every group is expanded after each rebuild.
        for (int i = 0; i < groupNameList.size(); i++) {
            lv.expandGroup(i);
        }
    }

    public void selectModeClick(boolean selectMode) {
        if (adapter != null) {
            adapter.setCheckMode(selectMode);
        }
    }

    public void setListener(ReadingFragmentListener listener) {
        this.listener = listener;
    }

    /**
     * Items already in the requested state are skipped. In private mode, changes go to the
     * database and the list reloads 100 ms later. Otherwise each changed item gets its own Api
     * call and progress request, and handleApiMessage dismisses progress.
     */
    public void markAllReadStatus(boolean read) {
        if (getActivity() == null) {
            return;
        }
        if (sp.isPrivateMode()) {
            if (listener != null) {
                listener.onShowProgress();
            }
        }
        for (ReadingItem item : list) {
            if (item.isReadingDone() == read) {
                continue;
            }
            item.setReadingDone(read);
            if (sp.isPrivateMode()) {
                db.insertOrUpdateReadingItem(item);
            } else {
                if (listener != null) {
                    listener.onShowProgress();
                }
                api.addOrEditReaded(item);
            }
        }

        if (sp.isPrivateMode()) {
            lv.postDelayed(() -> {
               refreshList();
               if (listener != null) {
                   listener.onDismissProgress();
               }
            }, 100);
        }
    }

    /**
     * Same effect as selectModeClick, but ignored while detached from an activity.
     */
    public void setDeleteMode(boolean deleteMode) {
        if (getActivity() == null) {
            return;
        }
        if (adapter != null) {
            adapter.setCheckMode(deleteMode);
        }
    }

    public void setDeleteAllSelected(boolean selected) {
        if (getActivity() == null) {
            return;
        }
        if (adapter != null && adapter.isCheckMode()) {
            if (selected) {
                adapter.setAllSelection();
            } else {
                adapter.clearSelection();
            }
            if (listener != null) {
                listener.onCheckChanged(adapter.getSelectedItem().size(), adapter.isSelectedAll());
            }
        }
    }

    /**
     * Works only in check mode. In private mode, rows are deleted locally and the list reloads
     * after 100 ms. Otherwise one Api delete is sent per selected item.
     */
    public void deleteSelectedItem() {
        if (getActivity() == null) {
            return;
        }
        if (adapter != null && adapter.isCheckMode()) {
            if (sp.isPrivateMode()) {
                if (listener != null)
                    listener.onShowProgress();
            }
            for (ReadingItem item : adapter.getSelectedItem()) {
                if (sp.isPrivateMode()) {
                    db.deleteReadingItem(item);
                } else {
                    if (listener != null)
                        listener.onShowProgress();
                    api.deleteReading(item);
                }
            }
            if (sp.isPrivateMode()) {
                lv.postDelayed(() -> {
                    if (listener != null)
                        listener.onDismissProgress();
                    // Through setupItems, the reload clears the selection in check mode, so the
                    // count reported next reflects the new list.
                    refreshList();
                    if (listener != null)
                        listener.onCheckChanged(adapter.getSelectedItem().size(), adapter.isSelectedAll());
                }, 100);
            }
        }
    }

    public interface ReadingFragmentListener {
        void onCheckChanged(int selectedCount, boolean selectAll);
        void onShowProgress();
        void onDismissProgress();
    }
}
