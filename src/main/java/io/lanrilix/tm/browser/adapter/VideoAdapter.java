/*
 * Binds a list of VideoItem to list rows. Each row shows a title, a description and a thumbnail,
 * and may also show a channel name with a circular channel avatar, a delete checkbox that is
 * visible only in delete mode, and a marker on the one row whose position equals the selected
 * index. onCreateViewHolder looks up each row's views once and wires two things: a click that
 * forwards the item to the listener, and a touch on the order handle that asks the listener to
 * start a drag. removeItem deletes from the caller's list in place, while setDeleteMode and
 * setSelectedIndex redraw every row.
 */
package io.lanrilix.tm.browser.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;

import io.lanrilix.tm.browser.R;
import io.lanrilix.tm.browser.data.VideoItem;

import java.util.ArrayList;

public class VideoAdapter extends ReSelectableAdapter<VideoItem, VideoAdapter.VideoHolder> {

    /**
     * The click listener, plus a drag hook that fires on the first touch-down on a row's order
     * handle.
     */
    public interface VideoAdapterListener extends ReAdapter.ReOnItemClickListener<VideoItem> {
        void onStartDrag(ReAbstractViewHolder holder);
    }

    private Context context;
    private ArrayList<VideoItem> items = new ArrayList<>();
    private boolean deleteMode = false;
    /**
     * Position of the row that shows its selected marker. The default of -1 matches no position,
     * so no row is marked.
     */
    private int index = -1;
    private String loginId;

    public VideoAdapter(Context context, int layoutResId, String loginId, ArrayList<VideoItem> items, VideoAdapterListener listener) {
        super(layoutResId, items, context);
        this.context = context;
        this.items = items;
        this.listener = listener;
        this.loginId = loginId;

        // Sets the inherited selection mode to CHOICE_MULTIPLE, so more than one item can be
        // selected at once, as delete mode needs.
        setSelectMode(CHOICE_MULTIPLE);
    }

    @Override
    public void onBindViewHolder(VideoHolder holder, int position) {
        VideoItem item = items.get(position);
        loginId.equalsIgnoreCase(item.getUserId());

        holder.title.setText(item.getTitle());
        holder.description.setText(item.getDescription());

        // The optional row parts are null-checked because the adapter takes its layout from the
        // caller, and a layout may not contain every view.
        if (holder.delCheck != null) {
            holder.delCheck.setChecked(item.isSelected());
            holder.delCheck.setVisibility(deleteMode ? View.VISIBLE : View.GONE);
        }

        // Rows are recycled, so both branches set an image. Otherwise a reused row would keep the
        // previous item's thumbnail; a load still pending for that item is cancelled first.
        Glide.clear(holder.thumbnail);
        if (!TextUtils.isEmpty(item.getThumbnailUrl())) {
            Glide.with(context)
                    .load(item.getThumbnailUrl())
                    .into(holder.thumbnail);
        } else {
            holder.thumbnail.setImageResource(R.drawable.ic_tm_avator_color_48);
        }

        if (holder.channelLayout != null) {
            // The channel row is hidden when the channel title is empty. Its name text is set only
            // when there is a title, so a hidden row may still hold older text, which is never
            // shown.
            holder.channelLayout.setVisibility(TextUtils.isEmpty(item.getChannelTitle()) ? View.GONE : View.VISIBLE);
            if (!TextUtils.isEmpty(item.getChannelTitle())) {
                holder.channelName.setText(item.getChannelTitle());
            }

            // A pending avatar load for the row's previous item is cleared for the same recycling
            // reason as the main thumbnail.
            Glide.clear(holder.channelThumbnail);
            if (!TextUtils.isEmpty(item.getChannelThumbnailUrl())) {
                Glide.with(context)
                        .load(item.getChannelThumbnailUrl())
                        .asBitmap()
                        .centerCrop()
                        .placeholder(R.drawable.ic_tm_avator_color_48)
                        .into(new BitmapImageViewTarget(holder.channelThumbnail) {
                            // The loaded bitmap is wrapped in a circular drawable instead of being
                            // set directly, so the centre-cropped avatar shows as a circle.
                            @Override
                            protected void setResource(Bitmap resource) {
                                RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                                circularBitmapDrawable.setCircular(true);
                                holder.channelThumbnail.setImageDrawable(circularBitmapDrawable);
                            }
                        });
            } else {
                holder.channelThumbnail.setImageResource(R.drawable.ic_tm_avator_color_48);
            }
        }

        if (holder.selectedLayout != null) {
            // Only the row whose position equals index shows the marker. For example, with index
            // 2, rows 0, 1 and 3 hide it.
            holder.selectedLayout.setVisibility(index == position ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public VideoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        VideoHolder holder = new VideoHolder(LayoutInflater.from(context).inflate(layoutId, parent, false));
        holder.root = holder.fv(R.id.layout_root);
        holder.line = holder.fv(R.id.view_line);
        holder.title = holder.fv(R.id.text_title);
        holder.description = holder.fv(R.id.text_description);
        holder.thumbnail = holder.fv(R.id.image_thumbnail);
        holder.channelLayout = holder.fv(R.id.layout_channel);
        holder.channelName = holder.fv(R.id.text_channel_name);
        holder.channelThumbnail = holder.fv(R.id.image_channel_thumbnail);
        holder.selectedLayout = holder.fv(R.id.layout_select);
        holder.delCheck = holder.fv(R.id.check_delete);
        holder.order = holder.fv(R.id.image_order);
        // The size check skips a click that arrives for a position beyond the list's end, for
        // example just after a removal.
        holder.setOnCellClickListener(new ReAbstractViewHolder.OnItemViewClickListener() {
            @Override
            public void onItemViewClick(int position, ReAbstractViewHolder holder) {
                if (listener != null && items.size() > position) {
                    listener.OnItemClick(position, items.get(position));
                }
            }

            @Override
            public boolean onItemViewLongClick(int position, ReAbstractViewHolder holder) {
                // Long clicks are not consumed and are not forwarded.
                return false;
            }
        });

        if (holder.order != null) {
            // The drag starts on the first touch-down on the handle. Returning false leaves the
            // touch for other handlers. The cast is valid only while listener holds the
            // VideoAdapterListener given to the constructor.
            holder.order.setOnTouchListener((view, event) -> {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN && listener != null) {
                    ((VideoAdapterListener) listener).onStartDrag(holder);
                }

                return false;
            });
        }

        return holder;
    }

    @Override
    public long getItemId(int position) {
        // The id equals the position, so an item's id changes whenever an earlier item is removed.
        return position;
    }

    public boolean isDeleteMode() {
        return deleteMode;
    }

    /**
     * The selection is cleared when the mode changes, and every row is rebound so that its
     * checkbox shows or hides and reflects the cleared state.
     */
    public void setDeleteMode(boolean deleteMode) {
        this.deleteMode = deleteMode;
        clearSelection();
        notifyDataSetChanged();
    }

    /**
     * Every row is rebound because the previously marked row must also hide its marker. Passing -1
     * clears the marker.
     */
    public void setSelectedIndex(int index) {
        this.index = index;
        notifyDataSetChanged();
    }

    /**
     * Removes only the first item whose URL matches, ignoring case, and animates just that row. It
     * does nothing when no item matches.
     */
    public void removeItem(String videoUrl) {
        if (items == null) {
            return;
        }

        for (int index = 0; index < items.size(); index++) {
            if (items.get(index).getUrl().equalsIgnoreCase(videoUrl)) {
                items.remove(index);
                notifyItemRemoved(index);
                return;
            }
        }
    }

    /**
     * View references for one row. onCreateViewHolder fills them once, and each bind reuses them.
     */
    public class VideoHolder extends ReAbstractViewHolder {
        LinearLayout root;
        View line;
        TextView title;
        TextView description;
        ImageView thumbnail;
        LinearLayout channelLayout;
        TextView channelName;
        ImageView channelThumbnail;
        LinearLayout selectedLayout;
        CheckBox delCheck;
        ImageView order;

        public VideoHolder(View itemView) {
            super(itemView);
        }
    }
}
