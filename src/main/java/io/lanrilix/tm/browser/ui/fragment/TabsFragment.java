/*
 * Manages two panes: the open browser tabs and the browsing history. Tabs load from the database
 * into a RecyclerView that supports tap-to-select, swipe or close to delete, add new, and clear
 * all. Each change writes the database and mirrors the tab count and current index into sp.
 * History loads from the database into an ExpandableListView grouped by date string, and a tapped
 * entry hands its URL to the listener. refreshList reloads both panes and runs from initView,
 * onResume, setTabMode and clearing history, while the listener tells the host about tab
 * selection, creation, deletion and pane switches.
 */
package io.lanrilix.tm.browser.ui.fragment;

import android.app.Activity;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import io.lanrilix.tm.browser.R;
import io.lanrilix.tm.browser.adapter.BrowserAdapter;
import io.lanrilix.tm.browser.adapter.HistoryAdapter;
import io.lanrilix.tm.browser.base.BaseFragment;
import io.lanrilix.tm.browser.common.LogUtil;
import io.lanrilix.tm.browser.common.Util;
import io.lanrilix.tm.browser.data.BrowserItem;
import io.lanrilix.tm.browser.data.HistoryItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class TabsFragment extends BaseFragment {

    TabsFragmentListener listener;

    // Tabs
    ScrollView tabsScroll;
    LinearLayout clearTabsButton;
    RecyclerView tabsLv;
    LinearLayout newLayout;
    LinearLayoutManager browserManager;
    /**
     * Filled from the database in initView, then replaced by a fresh list that becomes the
     * adapter's data. refreshList later fills that second list.
     */
    ArrayList<BrowserItem> browserList;
    BrowserAdapter browserAdapter;

    //History
    ExpandableListView historyLv;
    LinearLayout clearLayout;
    LinearLayout historyEmptyLayout;

    ArrayList<HistoryItem> historyList;
    /**
     * Shared with HistoryAdapter: historyDateList orders the date groups, and map holds each
     * group's items under the same date string.
     */
    Map<String, List<HistoryItem>> map;
    ArrayList<String> historyDateList;
    HistoryAdapter historyAdapter;

    FrameLayout tabsButton;
    ImageView tabsImage;
    TextView tabsText;
    View tabsLine;
    FrameLayout historyButton;
    ImageView historyImage;
    View historyLine;

    /**
     * newInstance hands out a new instance every time, so no fields or listener carry over
     * between callers.
     */
    public static TabsFragment newInstance() {
        return new TabsFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreateView(Bundle savedInstanceState) {
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshList();
    }

    /**
     * Api messages are ignored here.
     */
    @Override
    public void handleApiMessage(Message msg) {
    }

    @Override
    public void setInitialSavedState(SavedState state) {
        super.setInitialSavedState(state);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void initView() {
        browserList = new ArrayList<>();
        browserList.addAll(db.getBrowserItems());

        tabsScroll = fv(R.id.scroll_tabs);
        clearTabsButton = fv(R.id.layout_clear_all_tabs);
        // Deletes every stored tab, then creates one "HOME" tab selected at index 0, so the tab
        // count after clearing is 1.
        clearTabsButton.setOnClickListener(v -> {
            db.deleteAllBrowserItems();
            browserList.clear();

            BrowserItem item = new BrowserItem();
            // A random UUID with the dashes removed and upper-cased: 32 hex characters.
            item.setBrowserId(UUID.randomUUID().toString().replace("-", "").toUpperCase());
            item.setBrowserTitle("HOME");
            item.setBrowserUrl("HOME");
            item.setBrowserPrivacy(false);
            item.setBrowserOrder((int) db.getNextDBId("browser"));
            item.setBrowserAt(System.currentTimeMillis());
            item.setBrowserTeamId(sp.getCurrentTeamId());
            if (sp.isPrivateMode()) {
                item.setBrowserTeamName("Private");
            } else {
                // In team mode, the team name comes from the app's team lookup for the current
                // team id.
                item.setBrowserTeamName(app.getMyTeam(sp.getCurrentTeamId()).getName());
            }
            browserList.add(item);
            sp.setBrowserTabCount(browserList.size());
            sp.setCurrentBrowserIndex(0);
            browserAdapter.setSelectedIndex(0);
            db.insertOrUpdateBrowserItem(item);
            tabsText.setText("" + browserList.size());
            if (listener != null) {
                listener.clearTabButtonClicked();
            }
        });

        tabsLv = fv(R.id.lv_tab);
        // A span count of 1 lays the tabs out in one column. The field is typed as
        // LinearLayoutManager, which GridLayoutManager extends.
        browserManager = new GridLayoutManager(getActivity(), 1);
        tabsLv.setLayoutManager(browserManager);
        browserList = new ArrayList<>();
        browserAdapter = new BrowserAdapter(getActivity(), R.layout.item_browser, browserList, new BrowserAdapter.BrowserAdapterListener() {
            @Override
            public void onCloseButtonClicked(int position, BrowserItem item) {
                deleteBrowserTabItem(position);
            }

            @Override
            public void OnItemClick(int position, BrowserItem item) {
                browserAdapter.setSelectedIndex(position);
                sp.setCurrentBrowserIndex(position);
                sp.setBrowserTabCount(browserList.size());
                tabsText.setText("" + browserList.size());
                if (listener != null) {
                    listener.selectBrowserTab(position);
                }
            }

            @Override
            public void OnItemLongClick(int position, BrowserItem item) {

            }
        });

        tabsLv.setAdapter(browserAdapter);
        new ItemTouchHelper(createHelperCallback()).attachToRecyclerView(tabsLv);

        historyEmptyLayout = fv(R.id.layout_history_empty);
        historyEmptyLayout.setVisibility(View.GONE);
        historyLv = fv(R.id.lv_history);
        historyLv.setOnGroupClickListener((parent, v, groupPosition, id) -> {
            return false;
        });
        historyLv.setOnItemClickListener((parent, v, position, id) -> {

        });
        // The tapped child's date group gives its map list. The URL then goes to the listener
        // before the new-tab layout is hidden.
        historyLv.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> {
            String historyDate = historyDateList.get(groupPosition);
            HistoryItem item = map.get(historyDate).get(childPosition);
            String url = item.getHistoryUrl();
            if (listener != null) {
                listener.goToBrowser(url);
                listener.visibleNewTabLayout(false, false);
            }
            return false;
        });
        historyList = new ArrayList<>();
        map = new HashMap<>();
        historyDateList = new ArrayList<>();
        historyAdapter = new HistoryAdapter(getActivity(), map, historyDateList);
        historyLv.setAdapter(historyAdapter);

        // The new tab is appended and selected at the last index. With 3 tabs, it becomes index 3
        // and the count becomes 4.
        newLayout = fv(R.id.layout_new);
        newLayout.setOnClickListener(view -> {
            BrowserItem item = new BrowserItem();
            item.setBrowserId(UUID.randomUUID().toString().replace("-", "").toUpperCase());
            item.setBrowserTitle("HOME");
            item.setBrowserUrl("HOME");
            item.setBrowserPrivacy(false);
            item.setBrowserOrder((int) db.getNextDBId("browser"));
            item.setBrowserAt(System.currentTimeMillis());
            item.setBrowserTeamId(sp.getCurrentTeamId());
            if (sp.isPrivateMode()) {
                item.setBrowserTeamName("Private");
            } else {
                item.setBrowserTeamName(app.getMyTeam(sp.getCurrentTeamId()).getName());
            }

            browserList.add(item);
            browserAdapter.notifyDataSetChanged();
            sp.setBrowserTabCount(browserList.size());
            sp.setCurrentBrowserIndex(browserList.size() - 1);
            browserAdapter.setSelectedIndex(browserList.size() - 1);
            tabsText.setText("" + browserList.size());
            db.insertOrUpdateBrowserItem(item);
            if (listener != null) {
                listener.newTabButtonClicked(item);
            }
        });
        clearLayout = fv(R.id.layout_clear);
        // Deletes all history rows. refreshList then rebuilds empty groups, and the list is
        // swapped for the empty layout.
        clearLayout.setOnClickListener(view -> {
            db.deleteAllHistoryItems();
            refreshList();
            historyLv.setVisibility(View.GONE);
            historyEmptyLayout.setVisibility(View.VISIBLE);
        });

        tabsButton = fv(R.id.layout_tabs);
        tabsButton.setOnClickListener(view -> {
            setTabMode(true);
        });
        tabsImage = fv(R.id.image_tabs);
        tabsText = fv(R.id.text_tabs);
        tabsLine = fv(R.id.view_sel_tabs);

        historyButton = fv(R.id.layout_history);
        historyButton.setOnClickListener(view -> {
            setTabMode(false);
        });
        historyImage = fv(R.id.image_history);
        historyLine = fv(R.id.view_sel_history);

        refreshList();
    }

    /**
     * Reloads both panes from the database on every call. tabsText must already be bound, so
     * initView calls this last.
     */
    private void refreshList() {
        if (browserList == null) {
            browserList = new ArrayList<>();
        }
        browserList.clear();
        browserList.addAll(db.getBrowserItems());
        sp.setBrowserTabCount(browserList.size());
        if (browserAdapter != null) {
            // Restores the highlighted tab from the index stored in sp.
            browserAdapter.setSelectedIndex(sp.getCurrentBrowserIndex());
        }
        tabsText.setText("" + sp.getBrowserTabCount());

        if (historyList == null) {
            historyList = new ArrayList<>();
        }
        historyList.clear();
        historyList.addAll(db.getHistoryItems());

        historyDateList.clear();
        map.clear();
        for (HistoryItem item : historyList) {
            // Groups follow the database order of first appearance for each date string, and each
            // item joins the group for its timestamp's date.
            String dateString = Util.getDateString(item.getHistoryAt());
            int index = historyDateList.indexOf(dateString);
            if (index < 0) {
                historyDateList.add(dateString);
                map.put(dateString, new ArrayList<>());
            }
            map.get(dateString).add(item);
        }
        historyAdapter.notifyDataSetChanged();
        for (int i = 0; i < historyDateList.size(); i++) {
            historyLv.expandGroup(i);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_tabs;
    }

    public void setListener(TabsFragmentListener listener) {
        this.listener = listener;
    }

    /**
     * true shows the tab pane, false the history pane. The history list is hidden first, and after
     * the reload, history mode shows the list or the empty layout depending on whether any items
     * exist.
     */
    public void setTabMode(boolean tabs) {
        if (listener != null) {
            listener.showHistory(!tabs);
        }
        tabsScroll.setVisibility(tabs ? View.VISIBLE : View.GONE);
        newLayout.setVisibility(tabs ? View.VISIBLE : View.GONE);

        tabsImage.setImageResource(tabs ? R.drawable.ic_crop_din_peacock_24 : R.drawable.ic_crop_din_gray_4_24);
        tabsText.setTextColor(ContextCompat.getColor(getActivity(), tabs ? R.color.main : R.color.gray6_100));
        tabsLine.setVisibility(tabs ? View.VISIBLE : View.GONE);

        historyEmptyLayout.setVisibility(tabs ? View.GONE : View.VISIBLE);
        historyLv.setVisibility(View.GONE);

        clearLayout.setVisibility(tabs ? View.GONE : View.VISIBLE);

        historyImage.setImageResource(tabs ? R.drawable.ic_history_gray_4_24 : R.drawable.ic_history_peacock_24);
        historyLine.setVisibility(tabs ? View.GONE : View.VISIBLE);

        refreshList();
        if (!tabs) {
            boolean isListEmpty = historyList.size() <= 0;
            historyLv.setVisibility(isListEmpty ? View.GONE : View.VISIBLE);
            historyEmptyLayout.setVisibility(isListEmpty ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Removes the tab at position from the adapter, the database and the host. The list is then
     * reloaded and the current index kept in sp is re-highlighted.
     */
    private void deleteBrowserTabItem(int position) {
        BrowserItem item = browserList.get(position);
        if (item == null) {
            return;
        }
        browserAdapter.removeBrowserItem(item.getBrowserId());
        // A current index at or after the removed position moves down one, floored at 0. Examples:
        // current 2, delete 1 gives 1; current 0, delete 0 stays 0; current 1, delete 3 is
        // unchanged.
        if (sp.getCurrentBrowserIndex() >= position) {
            sp.setCurrentBrowserIndex(sp.getCurrentBrowserIndex() == 0 ? 0 : sp.getCurrentBrowserIndex() - 1);
        }
        db.deleteBrowserItem(item);
        if (listener != null) {
            listener.deleteBrowserItem(item);
        }
        browserList.clear();
        browserList.addAll(db.getBrowserItems());
        sp.setBrowserTabCount(browserList.size());
        browserAdapter.setSelectedIndex(sp.getCurrentBrowserIndex());
        // Setting the same adapter again makes the RecyclerView rebind every row from the reloaded
        // list.
        tabsLv.setAdapter(browserAdapter);
        tabsText.setText("" + sp.getBrowserTabCount());
    }

    private ItemTouchHelper.Callback createHelperCallback() {
        // Zero drag flags and LEFT|RIGHT swipe flags: rows can be swiped either way but never
        // dragged, so onMove's result has no effect.
        return new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean isItemViewSwipeEnabled() {
                return true;
            }

            @Override
            public boolean isLongPressDragEnabled() {
                return false;
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // The holder's adapter position picks which tab gets deleted.
                int position = viewHolder.getAdapterPosition();
                deleteBrowserTabItem(position);
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE){
                    View itemView = viewHolder.itemView;
                    // The row fades as the swipe grows: alpha is 1 minus the swipe share of the
                    // row width. With a width of 400, dX = -100 gives 0.75, and dX = 400 gives 0.
                    // The outer abs keeps alpha non-negative if the swipe exceeds the width.
                    float alpha =  Math.abs(1.0f - Math.abs(dX) / (float) itemView.getWidth());
                    LogUtil.log("" + Math.abs(1.0 - (double) (Math.abs(dX) / itemView.getWidth())));
                    itemView.setAlpha(alpha);
                }
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
        };
    }

    public interface TabsFragmentListener {
        void visibleBrowser(boolean visible);
        void selectBrowserTab(int index);
        void showHistory(boolean history);
        void newTabButtonClicked(BrowserItem item);
        void clearTabButtonClicked();
        void deleteBrowserItem(BrowserItem item);
        void visibleNewTabLayout(boolean visible, boolean immediate);
        void goToBrowser(String url);
    }
}
