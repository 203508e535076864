/*
 * Shows the current team's videos in a list and handles selection and deletion for a host that
 * implements VideoFragmentListener. refreshList chooses the source. The private team reads from db
 * synchronously. Any other team asks Api, and the answer comes back through handleApiMessage. Both
 * paths refill the same list object the adapter holds. Delete mode is set from outside. The
 * adapter tracks selected items, and every change in selection is reported through onCheckChanged.
 */
package io.lanrilix.tm.browser.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import io.lanrilix.tm.browser.R;
import io.lanrilix.tm.browser.adapter.ReAbstractViewHolder;
import io.lanrilix.tm.browser.adapter.VideoAdapter;
import io.lanrilix.tm.browser.base.BaseFragment;
import io.lanrilix.tm.browser.common.Common;
import io.lanrilix.tm.browser.data.VideoItem;
import io.lanrilix.tm.browser.network.Api;

import java.util.ArrayList;
import java.util.Collections;

public class VideosFragment extends BaseFragment {
    Api api;

    LinearLayout emptyLayout;

    RecyclerView lv;
    LinearLayoutManager manager;
    VideoAdapter adapter;
    ArrayList<VideoItem> list;

    /**
     * currentType starts at 1 and is only stored and returned here.
     */
    int currentType = 1;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_videos;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreateView(Bundle savedInstanceState) {
        // api
        if( api == null ) api = new Api(app, this);
        else api.setTarget(this);

        initView();
        refreshList();
    }

    @Override
    public void handleApiMessage(Message msg) {
        super.handleApiMessage(msg);
        // Progress is dismissed for every message, whether or not it is a video list.
        if( listener != null ) listener.onDismissProgress();

        // 10020 / 10021: video list results
        if( msg.what == 10020 || msg.what == 10021 ){
            boolean result = msg.getData().getBoolean("result");
            // When the result is false, the list and the empty view are left as they were.
            if(result ){
                list.clear();
                final ArrayList<VideoItem> items = msg.getData().getParcelableArrayList("videos");
                list.addAll(items);
                adapter.notifyDataSetChanged();
                if( adapter.isDeleteMode() ){
                    // Positions refer to new items after a reload, so the selection is cleared and
                    // the zero count is reported.
                    adapter.clearSelection();
                    if( listener != null ) listener.onCheckChanged(adapter.getSelectedList().size(), adapter.isSelectedAll());
                }
                emptyLayout.setVisibility(list.size() > 0 ? View.GONE : View.VISIBLE);
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Each time the page becomes visible it reloads, so changes made elsewhere appear.
        if( isVisibleToUser ) refreshList();
    }

    private void initView(){
        emptyLayout = fv(R.id.layout_empty);

        lv = fv(R.id.lv);
        list = new ArrayList<VideoItem>();
        manager = new GridLayoutManager(getActivity(),1);
        lv.setLayoutManager(manager);
        adapter = new VideoAdapter(getActivity(),
                R.layout.item_video,
                sp.getLoginEmail(),
                list,
                new VideoAdapter.VideoAdapterListener() {
                    @Override
                    public void OnItemClick(int position, VideoItem item) {
                        // In delete mode a tap toggles selection instead of playing the video.
                        if( adapter.isDeleteMode() ){
                            adapter.select(position);
                            if( listener != null ) listener.onCheckChanged(adapter.getSelectedList().size(), adapter.isSelectedAll());
                        }else {
                            // The whole list is passed along with the tapped URL.
                            if (listener != null) listener.onVideoPlay(list, item.getUrl());
                        }
                    }

                    @Override
                    public void OnItemLongClick(int position, VideoItem item) {

                    }

                    @Override
                    public void onStartDrag(ReAbstractViewHolder holder) {

                    }
                });
        lv.setAdapter(adapter);
    }

    public ArrayList<VideoItem> getList(){
        // This returns the live list the adapter shows, not a copy.
        return list;
    }

    public void refreshList(){
        // This guard makes calls before attachment, or after detachment, do nothing.
        if( getActivity() == null ) return;

        if( sp.getCurrentTeamId().equalsIgnoreCase(Common.TMBR_PRIVATE_TEAM_ID)){
            setPrivateList();
        }else{
            if( listener != null ) listener.onShowProgress();
            api.getVideoList();
        }
    }

    public void setPrivateList(){
        if( getActivity() == null ) return;
        if( list == null ) list = new ArrayList<>();
        list.clear();
        list.addAll(db.getVideoItems());
        // Sorted with VIDEO_REG_DESC, so the order matches that comparator.
        Collections.sort(list, VideoItem.VIDEO_REG_DESC);
        emptyLayout.setVisibility(list.size() > 0 ? View.GONE : View.VISIBLE);
        if( adapter != null ) {
            adapter.notifyDataSetChanged();
            adapter.clearSelection();
        }
    }

    public void setDeleteMode(boolean isDeleteMode){
        if( getActivity() == null ) return;
        if( adapter != null ) adapter.setDeleteMode(isDeleteMode);
    }

    public void setDeleteAllSelected(boolean isAll){
        if( getActivity() == null ) return;
        if( adapter != null && adapter.isDeleteMode()){
            if( isAll ) adapter.setAllSelection();
            else adapter.clearSelection();
            if( listener != null ) listener.onCheckChanged(adapter.getSelectedList().size(), adapter.isSelectedAll());
        }
    }

    public void deleteSelectedItem(){
        if( getActivity() == null ) return;
        if( adapter != null && adapter.isDeleteMode() ){
            if( sp.isPrivateMode() ){
                if( listener != null ) listener.onShowProgress();
            }

            // In private mode each item is deleted from db. Otherwise one Api delete request is
            // sent per selected item, and each shows progress.
            for( VideoItem item : adapter.getSelectedList() ){
                if( sp.isPrivateMode() ){
                    db.deleteVideoItem(item);
                }else {
                    if( listener != null ) listener.onShowProgress();
                    api.deleteVideo(item);
                }
            }

            if( sp.isPrivateMode() ) {
                // The 100 ms post delays the list reload and the new selection count until after
                // this call returns.
                lv.postDelayed(() -> {
                    if( listener != null ) listener.onDismissProgress();
                    refreshList();
                    if( listener != null ) listener.onCheckChanged(adapter.getSelectedList().size(), adapter.isSelectedAll());
                }, 100);
            }
        }
    }

    public int getCurrentType() {
        return currentType;
    }

    public void setCurrentType(int currentType) {
        this.currentType = currentType;
    }

    public boolean isEmpty(){
        // A list that does not exist yet counts as empty.
        return list == null || list.size() <= 0;
    }

    VideoFragmentListener listener;
    public void setListener(VideoFragmentListener listener){
        this.listener = listener;
    }
    public interface VideoFragmentListener {
        void onShowProgress();
        void onDismissProgress();
        void onVideoPlay(ArrayList<VideoItem> list, String playUrl);
        void onCheckChanged(int selectedCount, boolean isSelectedAll);
    }
}
