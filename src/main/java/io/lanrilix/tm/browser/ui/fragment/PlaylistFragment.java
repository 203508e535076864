/*
 * Shows a playlist of videos in a RecyclerView and decides which video id plays next from its
 * repeat and shuffle modes. refreshList fills both the shown rows (list) and the play order
 * (videoIds). loaded marks the playing row, shows its title and channel, and starts GetChannelData
 * to fetch channel details from the mobile watch page when the row has no channel id.
 * getNextVideoId walks videoIds from curIndex. Drag and swipe reorder or delete rows while keeping
 * videoIds and curIndex in step. initView must have run before refreshList or loaded, since both
 * use the adapter and views it sets up.
 */
package io.lanrilix.tm.browser.ui.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;

import io.lanrilix.tm.browser.R;
import io.lanrilix.tm.browser.adapter.ReAbstractViewHolder;
import io.lanrilix.tm.browser.adapter.VideoAdapter;
import io.lanrilix.tm.browser.base.BaseFragment;
import io.lanrilix.tm.browser.common.LogUtil;
import io.lanrilix.tm.browser.common.Util;
import io.lanrilix.tm.browser.data.VideoItem;

import java.util.ArrayList;
import java.util.Collections;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class PlaylistFragment extends BaseFragment{
    /**
     * Values of modeShuffle. setShuffleMode treats every value other than SHUFFLE_OFF as on.
     */
    public static final int SHUFFLE_OFF = 0;
    public static final int SHUFFLE_ON = 1;
    /**
     * Values of modeRepeat. With NONE getNextVideoId returns "", ONCE stops with "" past the end
     * of videoIds, and LOOP wraps to index 0.
     */
    public static final int REPEAT_NONE = 0;
    public static final int REPEAT_ONCE = 1;
    public static final int REPEAT_LOOP = 2;
    int modeRepeat = REPEAT_NONE;
    int modeShuffle = SHUFFLE_OFF;
    
    RecyclerView recyclerView;
    LinearLayoutManager manager;
    VideoAdapter adapter;
    /**
     * The same instance is handed to the adapter, so refreshList and moveItem change it in place
     * rather than replacing it.
     */
    ArrayList<VideoItem> list;
    int selectedIndex;
    
    ImageButton miniButton;
    ImageButton repeatButton;
    ImageButton shuffleButton;
    TextView mainText;
    LinearLayout channelLayout;
    ImageView channelImage;
    TextView channelText;

    PlaylistFragmentListener listener;
    
    /**
     * Play order as item URL strings: either list order or a shuffle of it. curIndex is a position
     * in this list, not in list.
     */
    ArrayList<String> videoIds = new ArrayList<>();
    /**
     * Set by loaded only when list is non-empty. deleteItem refuses to remove this id, and
     * moveItem finds curIndex again from it.
     */
    String curVideoId = "";
    int curIndex = 0;
    
    ItemTouchHelper helper;
    /**
     * Shared by every onChildDraw call. The color, alignment and size are set again before each
     * draw, so no earlier setting leaks through.
     */
    private Paint paint = new Paint();

    /**
     * After loaded this is the matching row, or null when none matched; with an empty list it
     * keeps its old value.
     */
    VideoItem currentItem;
    
    @Override
    public void onCreateView(Bundle savedInstanceState) {
        initView();
    }
    
    private void initView() {
        recyclerView = fv(R.id.lv);
        list = new ArrayList<>();
        // create layoutmanager for recyclerview
        manager = new GridLayoutManager(getActivity(), 1);
        recyclerView.setLayoutManager(manager);
        
        // The adapter receives the same list instance, and its callback handles taps, long presses
        // and the start of a drag from a row handle.
        adapter = new VideoAdapter(getActivity(), R.layout.item_video_list, sp.getLoginEmail(), list, new VideoAdapter.VideoAdapterListener() {
            @Override
            public void OnItemClick(int index, VideoItem item) {
                if (item == null) {
                    return;
                }
                // The row's place in the play order is recorded before the listener is told, so
                // getNextVideoId continues from the tapped row.
                curIndex = videoIds.indexOf(item.getUrl());
                if (listener != null) {
                    listener.onChangedVideo(item.getUrl());
                }
            }

            @Override
            public void OnItemLongClick(int index, VideoItem item) {
                
            }

            @Override
            public void onStartDrag(ReAbstractViewHolder holder) {
                // helper is assigned later in initView, but this runs only on user interaction,
                // after initView has finished.
                helper.startDrag(holder);
            }
        });
        recyclerView.setAdapter(adapter);

        helper = new ItemTouchHelper(createHelperCallback());
        helper.attachToRecyclerView(recyclerView);

        mainText = fv(R.id.text_main);
        miniButton = fv(R.id.button_mini);
        miniButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onMiniButtonClick();
            }
        });
        
        repeatButton = fv(R.id.button_loop);
        // Each tap cycles NONE to LOOP to ONCE and back to NONE. The new value is passed to sp
        // before the icon is updated.
        repeatButton.setOnClickListener(v -> {
            switch (modeRepeat) {
                case REPEAT_NONE:
                    modeRepeat = REPEAT_LOOP;
                    break;
                case REPEAT_ONCE:
                    modeRepeat = REPEAT_NONE;
                    break;
                case REPEAT_LOOP:
                    modeRepeat = REPEAT_ONCE;
                    break;
            }
            sp.setPlayerRepeatMode(modeRepeat);
            setRepeatMode();
        });
        modeRepeat = sp.getPlayerRepeatMode();
        setRepeatMode();

        shuffleButton = fv(R.id.button_shuffle);
        shuffleButton.setOnClickListener(v -> {
            // Each switch to on shuffles videoIds again, and each switch to off restores list
            // order, both through setShuffleMode.
            modeShuffle = ((modeShuffle == SHUFFLE_OFF) ? SHUFFLE_ON : SHUFFLE_OFF);
            sp.setPlayerShuffleMode(modeShuffle);
            setShuffleMode();
        });
        // Only the mode is read here. videoIds stays empty until the first refreshList, and that
        // call sets the shuffle icon.
        modeShuffle = sp.getPlayerShuffleMode();
        
        channelLayout = fv(R.id.layout_channel);
        channelImage = fv(R.id.image_channel_thumbnail);
        channelText = fv(R.id.text_channel_title);
    }
    
    /**
     * Refills the list instance the adapter was built with, so notifyDataSetChanged shows the new
     * rows. videos must not be null.
     */
    public void refreshList(ArrayList<VideoItem> videos) {
        if (list == null) {
            list = new ArrayList<>();
        } else {
            list.clear();
        }
        list.addAll(videos);
        
        adapter.notifyDataSetChanged();
        
        // The play order is rebuilt in list order first; setShuffleMode then keeps that order or
        // shuffles it and sets the icon. curIndex is left as it was.
        if (videoIds == null) {
            videoIds = new ArrayList<>();
        } else {
            videoIds.clear();
        }

        for (VideoItem item : list) {
            videoIds.add(item.getUrl());
        }
        setShuffleMode();
    }
    
    /**
     * A null or empty id clears currentItem and nothing else. Otherwise the rows are searched in
     * order by URL. For example, with rows a, b, c and loaded("b"), index 0 leaves currentItem
     * null, index 1 matches, the title and channel are shown, row 1 is selected and the loop
     * stops.
     */
    public void loaded(String videoId) {
        if (TextUtils.isEmpty(videoId)) {
            currentItem = null;
            return;
        }
        int len = list.size();
        for (int i = 0; i < len; i++) {
            curVideoId = videoId;
            VideoItem item = list.get(i);
            currentItem = videoId.equals(item.getUrl()) ? item : null;
            if (videoId.equals(item.getUrl())) {
                if (!TextUtils.isEmpty(item.getTitle())) {
                    mainText.setText(Util.parseSpacial(item.getTitle()));
                }
                // The channel block shows only when the channel id is known. When it is missing,
                // the block is hidden and GetChannelData fetches it; onPostExecute shows the block
                // again if an id was found.
                channelLayout.setVisibility(TextUtils.isEmpty(item.getChannelId()) ? View.GONE : View.VISIBLE);
                if (TextUtils.isEmpty(item.getChannelId())) {
                    new GetChannelData().execute(item);
                } else {
                    if (!TextUtils.isEmpty(item.getChannelTitle())) {
                        channelText.setText(item.getChannelTitle());
                    }
                    if (!TextUtils.isEmpty(item.getChannelThumbnailUrl())) {
                        // Glide loads the thumbnail as a center-cropped bitmap, and the target
                        // wraps it in a circular RoundedBitmapDrawable before setting it.
                        Glide.with(getActivity()).load(item.getChannelThumbnailUrl()).asBitmap().centerCrop().into(
                                new BitmapImageViewTarget(channelImage) {
                                    @Override
                                    protected void setResource(Bitmap resource) {
                                        RoundedBitmapDrawable circularBitmapDrawable =
                                                RoundedBitmapDrawableFactory.create(getActivity().getResources(), resource);
                                        circularBitmapDrawable.setCircular(true);
                                        channelImage.setImageDrawable(circularBitmapDrawable);
                                    }
                                });
                    }
                }
                adapter.setSelectedIndex(i);
                break;
            }
        }
    }
    
    /**
     * Runs with one VideoItem. doInBackground reads the mobile watch page for the item's URL
     * string. It writes the header link's href, image alt and data-thumb back onto that same
     * object when they are non-empty. onPostExecute then fills the channel views on the UI thread.
     * Because the item itself is changed, a later loaded call for it finds the channel id and
     * skips the fetch.
     */
    private class GetChannelData extends AsyncTask<VideoItem, Void, VideoItem> {
        
        @Override
        protected VideoItem doInBackground(VideoItem... params) {
            VideoItem res = params[0];

            if (res == null) {
                return null;
            }

            Document doc;
            try {
                doc = Jsoup.connect("https://m.youtube.com/watch?v=" + res.getUrl()).get();

                if (doc == null) {
                    return null;
                }

                // Only the first matching header div is read. If it is absent, the item comes back
                // without channel data and the block stays hidden.
                Element headerElement = doc.select("div[id=watch7-user-header]").first();
                if (headerElement != null) {
                    String channelId = headerElement.select("a").attr("href");
                    String channelTitle = headerElement.select("img").attr("alt");
                    String channelThumbnail = headerElement.select("img").attr("data-thumb");

                    if (!TextUtils.isEmpty(channelId)) {
                        res.setChannelId(channelId);
                    }
                    if (!TextUtils.isEmpty(channelTitle)) {
                        res.setChannelTitle(channelTitle);
                    }
                    if (!TextUtils.isEmpty(channelThumbnail)) {
                        res.setChannelThumbnailUrl(channelThumbnail);
                    }
                }
            } catch (Exception e) {
                LogUtil.log(e.getMessage());
            }

            return res;
        }

        @Override
        protected void onPostExecute(VideoItem item) {
            // getActivity returns null once the fragment is detached; the views and Glide need it,
            // so the update is dropped.
            if (item == null || getActivity() == null) {
                return;
            }

            channelLayout.setVisibility(TextUtils.isEmpty(item.getChannelId()) ? View.GONE : View.VISIBLE);
            if (!TextUtils.isEmpty(item.getChannelTitle())) {
                channelText.setText(item.getChannelTitle());
            }
            if (!TextUtils.isEmpty(item.getChannelThumbnailUrl())) {
                Glide.with(getActivity()).load(item.getChannelThumbnailUrl()).asBitmap().centerCrop().into(
                        new BitmapImageViewTarget(channelImage) {
                            @Override
                            protected void setResource(Bitmap resource) {
                                RoundedBitmapDrawable circularBitmapDrawable =
                                        RoundedBitmapDrawableFactory.create(getActivity().getResources(), resource);
                                circularBitmapDrawable.setCircular(true);
                                channelImage.setImageDrawable(circularBitmapDrawable);
                            }
                        });
            }
        }
    }
    
    /**
     * Advances curIndex and returns the id there. For example, with three ids and curIndex 2, LOOP
     * moves to 3, wraps to 0 and returns videoIds[0]. ONCE returns "" and leaves curIndex at 3.
     * NONE returns "" without moving. In LOOP mode videoIds must be non-empty, since index 0 is
     * read after the wrap.
     */
    public String getNextVideoId() {
        if (modeRepeat == REPEAT_NONE) {
            return "";
        }
        curIndex++;
        if (curIndex >= videoIds.size()) {
            if (modeRepeat == REPEAT_ONCE) {
                return "";
            } else {
                curIndex = 0;
            }
        }
        return videoIds.get(curIndex);
    }

    public void setListener(PlaylistFragmentListener listener) {
        this.listener = listener;
    }

    /**
     * The host's hooks. In this code onChangedVideo fires on a row tap and onMiniButtonClick on
     * the mini button.
     */
    public interface PlaylistFragmentListener {
        void onChangedVideo(String videoId);
        void onChangedPlaylist(ArrayList<String> videoIds);
        void onMiniButtonClick();
        boolean isPlaying();
    }
    
    private void setRepeatMode() {
        // Starts from the off icon, so a stored mode outside the three constants shows as off.
        int imageResId = R.drawable.ic_repeat_white_off_24;
        switch (modeRepeat) {
            case REPEAT_NONE: imageResId = R.drawable.ic_repeat_white_off_24; break;
            case REPEAT_ONCE: imageResId = R.drawable.ic_repeat_one_white_on_24; break;
            case REPEAT_LOOP: imageResId = R.drawable.ic_repeat_white_on_24; break;
        }
        repeatButton.setImageResource(imageResId);
    }
    
    /**
     * Off rebuilds videoIds in list order; on shuffles the current videoIds in place. curIndex is
     * not moved, so afterwards it points into the new order.
     */
    private void setShuffleMode() {
        boolean off = (modeShuffle == SHUFFLE_OFF);
        shuffleButton.setImageResource(off ? R.drawable.ic_shuffle_white_off_24 : R.drawable.ic_shuffle_white_on_24);

        if (off) {
            videoIds.clear();
            for (VideoItem item : list) {
                videoIds.add(item.getUrl());
            }
        } else {
            Collections.shuffle(videoIds);
        }
    }
    
    /**
     * Removing and then inserting at to leaves the row at index to in the final list, matching
     * notifyItemMoved. For example, a, b, c moved from 0 to 2 becomes b, c then b, c, a. onMove
     * calls this for each step of a drag.
     */
    private void moveItem(int from, int to) {
        VideoItem temp = list.get(from);
        list.remove(from);
        list.add(to, temp);
        adapter.notifyItemMoved(from, to);
        
        // The play order is rebuilt in list order, so any shuffled order is dropped until
        // setShuffleMode runs again; curIndex follows the playing video.
        videoIds.clear();
        for (VideoItem item : list) {
            videoIds.add(item.getUrl());
        }
        curIndex = videoIds.indexOf(curVideoId);
    }
    
    /**
     * Called when a row is swiped away. The id is compared ignoring case with curVideoId, and the
     * playing row is never removed.
     */
    private void deleteItem(int pos) {
        VideoItem item = list.get(pos);
        String videoId = item.getUrl();

        if (videoId.equalsIgnoreCase(curVideoId)) {
            // The swiped row has already slid out, so a full refresh draws it back in place before
            // the toast.
            adapter.notifyDataSetChanged();
            Toast.makeText(getActivity(), "재생중입니다.", Toast.LENGTH_SHORT).show();
            return;
        }

        adapter.removeItem(videoId);
        // Ids before the current one shift down, so curIndex follows them.
        if (videoIds.indexOf(videoId) < curIndex) {
            curIndex--;
        }
        // For example, with videoIds a, b, c, d and curIndex 2 (c), deleting a moves curIndex to
        // 1, and b, c, d still has c at 1.
        videoIds.remove(videoId);
    }
    
    private ItemTouchHelper.Callback createHelperCallback() {
        // Drag is allowed in all four directions so the grid layout manager accepts moves; a swipe
        // toward start or end deletes the row.
        ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, ItemTouchHelper.START | ItemTouchHelper.END) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Adapter positions are read at call time, so repeated moves during one drag use
                // the row's current place.
                int fromPos = viewHolder.getAdapterPosition();
                int toPos = target.getAdapterPosition();

                moveItem(fromPos, toPos);
                // move item in `fromPos` to `toPos` in adapter.
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                int position = viewHolder.getAdapterPosition();
                // remove from adapter
                deleteItem(position);
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dx, float dy, int actionState, boolean isCurrentlyActive) {
                // Paints only while swiping, not while dragging, in the strip the row uncovers on
                // the side it moves toward.
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    View swipedView = viewHolder.itemView;
                    // One third of the row height sets the icon's size and inset. For a 90px row,
                    // the margin is 30, so a 30 by 30 icon sits 30px from the edge in the middle
                    // third, with the label centred 30px past its inner side.
                    float iconMargin = ((float) swipedView.getBottom() - swipedView.getTop()) / 3f;

                    // A positive dx is a swipe toward the right, so the strip grows from the left
                    // edge. The else branch mirrors it from the right edge for a negative dx.
                    if (dx > 0) {
                        paint.setColor(ContextCompat.getColor(getActivity(), R.color.main));
                        RectF bg = new RectF(swipedView.getLeft(), swipedView.getTop(), dx, swipedView.getBottom());
                        c.drawRect(bg, paint);

                        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_round_delete_white_18);
                        RectF iconDest = new RectF((float) swipedView.getLeft() + iconMargin, (float) swipedView.getTop() + iconMargin, (float) swipedView.getLeft() + 2 * iconMargin, (float) swipedView.getBottom() - iconMargin);
                        c.drawBitmap(icon, null, iconDest, paint);

                        paint.setColor(Color.WHITE);
                        paint.setTextAlign(Paint.Align.CENTER);
                        paint.setTextSize(Util.convertDpToPixel(10f, getActivity()));
                        // The 6dp drop below the icon's centre puts the text baseline near the
                        // icon's middle.
                        c.drawText(r.s(R.string.delete), iconDest.right + iconMargin, iconDest.centerY() + Util.convertDpToPixel(6f, getActivity()), paint);
                    } else {
                        paint.setColor(ContextCompat.getColor(getActivity(), R.color.main));
                        RectF bg = new RectF((float) swipedView.getRight() + dx, swipedView.getTop(), (float) swipedView.getRight(), swipedView.getBottom());
                        c.drawRect(bg, paint);

                        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_round_delete_white_18);
                        RectF iconDest = new RectF((float) swipedView.getRight() - 2 * iconMargin, (float) swipedView.getTop() + iconMargin, (float) swipedView.getRight() - iconMargin, (float) swipedView.getBottom() - iconMargin);
                        c.drawBitmap(icon, null, iconDest, paint);

                        paint.setColor(Color.WHITE);
                        paint.setTextAlign(Paint.Align.CENTER);
                        paint.setTextSize(Util.convertDpToPixel(10f, getActivity()));
                        c.drawText(r.s(R.string.delete), iconDest.left - iconMargin, iconDest.centerY() + Util.convertDpToPixel(6f, getActivity()), paint);
                    }
                }

                // The parent call moves the row by dx and dy, so the painted strip shows in the
                // gap the row leaves.
                super.onChildDraw(c, recyclerView, viewHolder, dx, dy, actionState, isCurrentlyActive);
            }

            @Override
            public boolean isItemViewSwipeEnabled() {
                return true;
            }

            @Override
            public boolean isLongPressDragEnabled() {
                // Long-press drag is on as well as the handle drag started through onStartDrag.
                return true;
            }
        };
        return simpleItemTouchCallback;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_playlist;
    }
}
