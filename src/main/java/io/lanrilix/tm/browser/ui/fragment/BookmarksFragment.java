/*
 * Shows a bookmark list for the current folder, with a horizontal breadcrumb of opened folders
 * above it. The list can be filled from two sources: the local database in private mode, or an Api
 * request whose reply arrives in handleApiMessage. The folder id in parentIdx and the breadcrumb
 * in folderList are shared state that folder taps, breadcrumb taps, refreshList and openFolder all
 * change before a reload. Delete, select-all and edit actions work on the BookmarkAdapter's
 * selection and report counts and progress through the optional listener.
 */
package io.lanrilix.tm.browser.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import io.lanrilix.tm.browser.R;
import io.lanrilix.tm.browser.adapter.BookmarkAdapter;
import io.lanrilix.tm.browser.adapter.FolderAdapter;
import io.lanrilix.tm.browser.adapter.ReAdapter;
import io.lanrilix.tm.browser.base.BaseFragment;
import io.lanrilix.tm.browser.common.Common;
import io.lanrilix.tm.browser.data.BookmarkItem;
import io.lanrilix.tm.browser.network.Api;
import io.lanrilix.tm.browser.ui.MainActivity;

import java.util.ArrayList;
import java.util.Collections;

public class BookmarksFragment extends BaseFragment {
    RecyclerView lv;
    BookmarkAdapter adapter;
    ArrayList<BookmarkItem> list;
    LinearLayoutManager manager;

    RecyclerView folderLv;
    FolderAdapter folderAdapter;
    ArrayList<BookmarkItem> folderList;
    LinearLayoutManager folderManager;

    Api api;

    public interface BookmarkFragmentListener {
        void onShowProgress();
        void onDismissProgress();
        void onCheckChanged(int count, boolean allSelection);
    }

    /**
     * Id of the folder whose contents are shown; every reload queries by this value, so it must be
     * updated before a load is started.
     */
    String parentIdx = Common.TMBR_BOOKMARK_FOLDER_ROOT_ID;

    /**
     * Only read in initView, where a value of 5 turns on the adapter's edit mode; setCurrentType
     * therefore takes effect only if called before the view is built.
     */
    int currentType = 1;
    LinearLayout emptyLayout;
    BookmarkFragmentListener listener;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_bookmarks;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }

    @Override
    public void onCreateView(Bundle savedInstanceState) {
        // The Api object is reused across view recreation and only retargeted, so replies are
        // delivered to this fragment instance.
        if(api == null) api = new Api(app, this);
        else api.setTarget(this);
        // initView must run first because refreshList uses folderList and folderAdapter, which it
        // creates.
        initView();
        refreshList(true);
    }

    @Override
    public void handleApiMessage(Message msg) {
        super.handleApiMessage(msg);
        // Progress is dismissed for every message, even ones this method otherwise ignores.
        if(listener != null) listener.onDismissProgress();
        // Only these three reply codes carry a bookmark list; when result is false the current
        // list is left unchanged.
        if(msg.what == 10003 || msg.what == 10001 || msg.what == 10004) {
            boolean result = msg.getData().getBoolean("result");
            if(result) {
                list.clear();
                ArrayList<BookmarkItem> bookmarks = msg.getData().getParcelableArrayList("bookmarks");
                list.addAll(bookmarks);
                Collections.sort(list, BookmarkItem.BOOKMARK_TEAM_DESC);
                adapter.notifyDataSetChanged();
                // A reload can leave selected positions pointing at different items, so in delete
                // mode the selection is cleared and the new count is reported.
                if(adapter.isDeleteMode()) {
                    adapter.clearSelection();
                    if(listener != null) listener.onCheckChanged(adapter.getSelectedList().size(), adapter.isSelectedAll());
                }
                // For example, an empty reply leaves size 0, so the empty layout is shown and the
                // list area is blank.
                emptyLayout.setVisibility(list.size() > 0 ? View.GONE : View.VISIBLE);

                // Redraws the breadcrumb, which folder taps and breadcrumb taps change without
                // notifying the adapter themselves.
                if(folderAdapter != null) folderAdapter.notifyDataSetChanged();
            }
        }
    }

    private void initView() {
        emptyLayout = fv(R.id.layout_empty);
        lv = fv(R.id.lv);
        list = new ArrayList<>();
        // A one-column grid behaves like a vertical list.
        manager = new GridLayoutManager(getActivity(), 1);

        lv.setLayoutManager(manager);
        adapter = new BookmarkAdapter(getActivity(), R.layout.item_bookmark, list, new BookmarkAdapter.BookmarkAdapterListener() {
            @Override
            public void OnItemClick(int position, BookmarkItem data) {
                // In delete mode a tap only toggles selection; it never opens folders or links.
                if(adapter.isDeleteMode()) {
                    adapter.select(position);
                    if(listener != null) listener.onCheckChanged(adapter.getSelectedList().size(), adapter.isSelectedAll());
                } else {
                    if(data.isFolder()) {
                        // Opening a folder pushes it onto the breadcrumb and makes it the current
                        // parent before loading its contents.
                        parentIdx = String.valueOf(data.getBookmarkId());
                        folderList.add(data);

                        if(sp.isPrivateMode()) {
                            setPrivateList();
                            if(folderAdapter != null) folderAdapter.notifyDataSetChanged();
                        } else {
                            if(listener != null) listener.onShowProgress();
                            api.getBookmarkList(String.valueOf(data.getBookmarkId()), sp.getCurrentTeamId());
                        }
                    } else {
                        if(adapter.isEditMode()) {
                            // In edit mode a tap flips the quick flag on the item in place.
                            // Private mode saves it to the database and redraws one row. Team mode
                            // sends it with the current folder id and waits for the reply to
                            // reload the list.
                            data.setQuick(!data.isQuick());
                            if(sp.isPrivateMode()) {
                                db.updateQuickItem(data);
                                adapter.notifyItemChanged(position);
                            } else {
                                if(listener != null) listener.onShowProgress();
                                api.addOrEditBookmark(data, parentIdx, true);
                            }
                        } else {
                            // CLEAR_TOP brings an existing MainActivity to the front with the URL
                            // in the "browser_open" extra, instead of stacking a new one.
                            Intent intent = new Intent(getActivity(), MainActivity.class);
                            intent.putExtra("browser_open", data.getUrl());
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }
                    }
                }
            }

            @Override
            public void OnItemLongClick(int position, BookmarkItem data) {

            }
        });
        adapter.setEditMode(currentType == 5);
        lv.setAdapter(adapter);

        folderLv = fv(R.id.lv_folder);
        folderList = new ArrayList<>();
        folderList.add(new BookmarkItem().setName("Root").setBookmarkId(Common.TMBR_BOOKMARK_FOLDER_ROOT_ID));
        folderManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        folderLv.setLayoutManager(folderManager);
        folderAdapter = new FolderAdapter(getActivity(), R.layout.item_folder, folderList, new ReAdapter.ReOnItemClickListener() {
            @Override
            public void OnItemClick(int position, Object data) {
                BookmarkItem item = (BookmarkItem) data;
                // Walks the breadcrumb from its end, removing entries until the tapped one is
                // found, then reloads that folder. For example, with Root, A, B, C and a tap on A,
                // C and B are removed, A stays, and A's contents are loaded.
                for(int i = folderList.size() - 1; i >= 0; --i) {
                    if (!folderList.get(i).getBookmarkId().equals(item.getBookmarkId())) {
                        folderList.remove(i);
                    } else {
                        parentIdx = String.valueOf(item.getBookmarkId());
                        if(sp.isPrivateMode()) setPrivateList();
                        else {
                            if(listener != null) listener.onShowProgress();
                            api.getBookmarkList(String.valueOf(item.getBookmarkId()), sp.getCurrentTeamId());
                        }
                        break;
                    }
                }
            }

            @Override
            public void OnItemLongClick(int position, Object data) {

            }
        });
        folderLv.setAdapter(folderAdapter);
    }

    /**
     * With resetToRoot set, navigation resets to Root; otherwise the currently open folder is reloaded.
     */
    public void refreshList(boolean resetToRoot) {
        // Returns early when the fragment is detached, since the list and db access need an
        // activity.
        if(getActivity() == null) return;
        if(resetToRoot) {
            parentIdx = Common.TMBR_BOOKMARK_FOLDER_ROOT_ID;
            folderList.clear();
            folderList.add(new BookmarkItem().setName("Root").setBookmarkId(parentIdx));
            folderAdapter.notifyDataSetChanged();
        }

        // The private test here compares the team id, while the other paths call
        // sp.isPrivateMode().
        if(sp.getCurrentTeamId().equalsIgnoreCase(Common.TMBR_PRIVATE_TEAM_ID)) setPrivateList();
        else {
            if(listener != null) listener.onShowProgress();
            api.getBookmarkList(parentIdx, sp.getCurrentTeamId());
        }
    }

    /**
     * Loads the current folder synchronously from the database and sorts it with the private
     * comparator, not the team one used for Api replies.
     */
    public void setPrivateList() {
        if(getActivity() == null) return;
        if(list == null) list = new ArrayList<>();
        list.clear();

        list.addAll(db.getBookmarkItemsByFolders(parentIdx));
        Collections.sort(list, BookmarkItem.BOOKMARK_PRIVATE_DESC);

        if(adapter != null) {
            adapter.notifyDataSetChanged();
            // The selection is cleared after the notify call; unlike handleApiMessage, no
            // selection count is reported to the listener here.
            adapter.clearSelection();
        }

        emptyLayout.setVisibility(list.size() > 0 ? View.GONE : View.VISIBLE);

        if(folderAdapter != null) folderAdapter.notifyDataSetChanged();
    }

    /**
     * Jumps straight to a folder one level below Root, replacing the whole breadcrumb. It always
     * loads through the Api.
     */
    public void openFolder(BookmarkItem data) {
        if(listener != null) listener.onShowProgress();
        folderList.clear();
        folderList.add(new BookmarkItem().setName("Root").setBookmarkId(Common.TMBR_BOOKMARK_FOLDER_ROOT_ID));
        folderList.add(data);
        parentIdx = String.valueOf(data.getBookmarkId());
        api.getBookmarkList(parentIdx, sp.getCurrentTeamId());
    }

    /**
     * Does nothing until the adapter exists, so a call made before onCreateView is lost.
     */
    public void setDeleteMode(boolean isDelete) {
        if(getActivity() != null) {
            if(adapter != null) adapter.setDeleteMode(isDelete);
        }
    }

    /**
     * Ignored outside delete mode; otherwise it selects or clears every item and reports the
     * resulting count.
     */
    public void setDeleteAllSelected(boolean isSelected) {
        if(getActivity() != null) {
            if (adapter != null && adapter.isDeleteMode()) {
                if (isSelected) adapter.setAllSelection();
                else adapter.clearSelection();

                if(listener != null) listener.onCheckChanged(adapter.getSelectedList().size(), adapter.isSelectedAll());
            }
        }
    }

    public void deleteSelectedItem() {
        if(getActivity() != null) {
            if(adapter != null && adapter.isDeleteMode()) {
                if(sp.isPrivateMode()) {
                    if(listener != null) listener.onShowProgress();
                }
                // Private mode deletes each selected item from the database immediately. Team mode
                // sends one Api request per item and does not reload the list here.
                for(BookmarkItem data : adapter.getSelectedList()) {
                    if(sp.isPrivateMode()) db.deleteBookmarkItem(data);
                    else {
                        if(listener != null) listener.onShowProgress();
                        api.deleteBookmarkItem(data);
                    }
                }

                if(sp.isPrivateMode()) {
                    // After a 100 ms delay, progress is dismissed and the folder is reloaded from
                    // the database; setPrivateList clears the selection, so the reported count
                    // reflects that.
                    lv.postDelayed(() -> {
                        if (listener != null) listener.onDismissProgress();
                        setPrivateList();
                        if (listener != null) listener.onCheckChanged(adapter.getSelectedList().size(), adapter.isSelectedAll());
                    }, 100);

                }
            }
        }
    }

    public int getCurrentType() {
        return currentType;
    }

    public void setCurrentType(int currentType) {
        this.currentType = currentType;
    }

    public String getParentIdx() {
        return parentIdx;
    }

    /**
     * True also when the list has not been created yet.
     */
    public boolean isEmpty() {
        return list == null || list.size() <= 0;
    }

    public void setListener(BookmarkFragmentListener listener) {
        this.listener = listener;
    }
}
