/*
 * Lets the user pick one team to share with and can show a video preview. The list starts with a
 * private "me (private)" entry followed by app.getMyTeams(), shown through a TeamAdapter. Its
 * selection starts at the current team id and moves to whichever row is tapped; Share hands
 * adapter.getSelectedId() to the positive listener and closes. setVideoLayout stores a title and
 * thumbnail and, once the views exist, shows the preview. refreshList re-applies the stored pair
 * at the end of onCreateView, and the pair plus the video flag are kept in the saved state.
 */
package io.lanrilix.tm.browser.ui.dialog;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import io.lanrilix.tm.browser.R;
import io.lanrilix.tm.browser.adapter.TeamAdapter;
import io.lanrilix.tm.browser.base.BaseDialogFragment;
import io.lanrilix.tm.browser.common.Common;
import io.lanrilix.tm.browser.common.LogUtil;
import io.lanrilix.tm.browser.common.Util;
import io.lanrilix.tm.browser.data.TeamItem;

import java.util.ArrayList;

public class ShareWithDialog  extends BaseDialogFragment {
    public static final String TAG = ShareWithDialog.class.getSimpleName();
    private static final String TAG_IS_VIDEO = "is_video";
    private static final String TAG_VIDEO_THUMBNAIL = "thumbnail";
    private static final String TAG_VIDEO_TITLE = "title";

    Button cancelButton;
    Button shareButton;

    RecyclerView lv;
    TeamAdapter adapter;
    LinearLayoutManager manager;

    ArrayList<TeamItem> list;

    LinearLayout videoLayout;
    ImageView videoThumbnail;
    TextView videoTitle;

    String title;
    String thumbnail;
    /**
     * True only when both title and thumbnail are non-empty; setVideoLayout recomputes it on every
     * call.
     */
    boolean video = false;

    public static ShareWithDialog newInstance(String reqDialogId) {

        ShareWithDialog d = new ShareWithDialog();
        d.createArguments(reqDialogId);
        return d;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            video = savedInstanceState.getBoolean(TAG_IS_VIDEO);
            title = savedInstanceState.getString(TAG_VIDEO_TITLE);
            thumbnail = savedInstanceState.getString(TAG_VIDEO_THUMBNAIL);
        } else {
            video = false;
        }
    }

    @Override
    public void onCreateView(Bundle savedInstanceState) {

        cancelButton = fv(R.id.btn_negative);
        shareButton = fv(R.id.btn_positive);

        shareButton.setOnClickListener((v)->{
            LogUtil.log(TAG+" :: "+adapter.getSelectedId());
            if (positiveListener != null) {
                // The selected team id, not tag, is passed as the second argument; it can be the
                // private team id from the first row.
                positiveListener.onDialogPositive(this, adapter.getSelectedId());
            }
            dismiss();
        });
        cancelButton.setOnClickListener((v) -> {
            dismiss();
        });

        lv = fv(R.id.lv);
        list = new ArrayList<>();
        // A one-column grid, which lays the rows out like a vertical list.
        manager = new GridLayoutManager(getActivity(),1);
        lv.setLayoutManager(manager);

        adapter = new TeamAdapter(getActivity(), R.layout.item_team_dialog, list,
                new TeamAdapter.TeamAdapterListener() {
                    @Override
                    public void OnItemClick(int position, TeamItem item) {
                        // Tapping a row only moves the selection; long click and the info button
                        // do nothing in this dialog.
                        adapter.setSelectedId(item.getTeamId());
                    }

                    @Override
                    public void OnItemLongClick(int position, TeamItem item) {
                    }

                    @Override
                    public void onInfoButtonClicked(int position, TeamItem item) {
                    }

                });
        lv.setAdapter(adapter);
        // Preselects the current team before the list is filled by refreshList below.
        adapter.setSelectedId(sp.getCurrentTeamId());

        videoLayout = fv(R.id.layout_video);
        videoThumbnail = fv(R.id.image_video_thumbnail);
        videoTitle = fv(R.id.text_video_title);

        refreshList();
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_share_with;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!Util.isTablet(getActivity())) {
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
            params.width = (int) (metrics.widthPixels * 0.8f);
            getDialog().getWindow().setAttributes(params);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(TAG_IS_VIDEO, video);
        outState.putString(TAG_VIDEO_TITLE, title);
        outState.putString(TAG_VIDEO_THUMBNAIL, thumbnail);
    }

    public ShareWithDialog setVideoLayout(String title, String thumbnail) {
        // For example, title "Clip" with an empty thumbnail gives false, so the preview stays
        // hidden although the title is still stored.
        video = !TextUtils.isEmpty(title) && !TextUtils.isEmpty(thumbnail);

        this.title = title;
        this.thumbnail = thumbnail;

        // Before onCreateView the views are null, so only the values are stored; refreshList
        // applies them later.
        if (videoLayout == null) {
            return this;
        }

        videoLayout.setVisibility(video ? View.VISIBLE : View.GONE);
        // The placeholder image is set whenever thumbnail is empty, even though the layout is
        // hidden in that case because video is false.
        if (!TextUtils.isEmpty(thumbnail)) {
            Glide.with(getActivity()).load(thumbnail).into(videoThumbnail);
        } else {
            videoThumbnail.setImageResource(R.drawable.ic_tm_avator_color_48);
        }
        videoTitle.setText(title);

        return this;
    }

    private void refreshList(){
        if(list==null) list = new ArrayList<TeamItem>();
        // Cleared and refilled in place rather than replaced, since this same list object was
        // passed to the TeamAdapter constructor.
        list.clear();
        // The private entry always comes first and is marked as leader, so the selection can land
        // on it like any other team.
        TeamItem privateTeam = new TeamItem()
                .setName("me (private)")
                .setMyRole("leader")
                .setTeamId(Common.TMBR_PRIVATE_TEAM_ID);
        list.add(privateTeam);
        list.addAll(app.getMyTeams());

        adapter.notifyDataSetChanged();

        // Runs once the views exist, applying any title and thumbnail set earlier or restored from
        // the saved state.
        setVideoLayout(title, thumbnail);
    }
}
