/*
 * Shows bookmarks as tiles with a title and either an image or a letter badge. One special entry,
 * whose id matches Common.TMBR_BOOKMAKR_ADD_ID, is drawn as an add button. Every tile tap,
 * including the add entry, goes to the listener's OnItemClick with the bookmark at that position,
 * so the listener tells the add entry apart by its id. Binding picks one of four looks: add
 * button, folder icon, round thumbnail, or the initial on a colored circle. A failed thumbnail
 * load switches the tile to the initial.
 */
package io.lanrilix.tm.browser.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;

import io.lanrilix.tm.browser.R;
import io.lanrilix.tm.browser.common.Common;
import io.lanrilix.tm.browser.data.BookmarkItem;

import java.util.ArrayList;

public class QuickmarkAdapter extends ReSelectableAdapter<BookmarkItem, QuickmarkAdapter.QuickmarkHolder> {

    private Context context;
    private ArrayList<BookmarkItem> items = new ArrayList<>();

    /**
     * CHOICE_SINGLE means selecting a second bookmark replaces the first, and selecting the same
     * one again does nothing.
     */
    public QuickmarkAdapter(Context context, int resource, ArrayList<BookmarkItem> data
            , ReOnItemClickListener listener) {
        super(resource, data, context);

        this.context = context;
        this.items = data;
        this.listener = listener;

        setSelectMode(CHOICE_SINGLE);
    }

    @Override
    public QuickmarkHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(layoutId, parent, false);
        final QuickmarkHolder holder = new QuickmarkHolder(view);

        // Binding uses frame, icon, title and initial without null checks, so the layout must
        // provide them.
        holder.root = holder.fv(R.id.layout_root);
        holder.frame = holder.fv(R.id.layout_frame);
        holder.icon = holder.fv(R.id.image_icon);
        holder.title = holder.fv(R.id.text_title);
        holder.initial = holder.fv(R.id.text_initial);

        holder.setOnCellClickListener(new ReAbstractViewHolder.OnItemViewClickListener() {
            @Override
            public void onItemViewClick(int position, ReAbstractViewHolder viewHolder) {
                if (QuickmarkAdapter.this.listener == null
                        || items.size() <= position) return;

                listener.OnItemClick(position, items.get(position));
            }

            @Override
            public boolean onItemViewLongClick(int position, ReAbstractViewHolder viewHolder) {
                return false;
            }
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(QuickmarkHolder holder, int position) {
        BookmarkItem item = items.get(position);
        boolean isFolder = item.isFolder();
        // A thumbnail load still pending from the holder's earlier item must not land on this one.
        Glide.clear(holder.icon);

        // Every bookmark id must be non-null, since equalsIgnoreCase is called on it. Case is
        // ignored when matching the add entry.
        if (item.getBookmarkId().equalsIgnoreCase(Common.TMBR_BOOKMAKR_ADD_ID)) { // 추가 버튼
            holder.title.setText(context.getString(R.string.add));

            // Each branch sets backgrounds, images and icon and initial visibility, because a
            // recycled holder may come from a tile of another kind.
            holder.frame.setBackgroundResource(R.color.transparent);
            holder.icon.setVisibility(View.VISIBLE);
            holder.icon.setBackgroundResource(R.drawable.circle_gray_fill);
            holder.icon.setImageResource(R.drawable.ic_add_peacock_24);
            holder.icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            holder.initial.setVisibility(View.GONE);
        } else {
            holder.title.setText(item.getName());

            holder.frame.setBackgroundResource(R.color.transparent);
            holder.icon.setBackgroundResource(R.color.transparent);

            holder.initial.setVisibility(View.VISIBLE);
            holder.initial.setBackgroundResource(R.drawable.circle_main);

            holder.icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The initial is filled even when an icon will cover it, so the failure fallback has
            // text ready.
            holder.initial.setText(item.getInitial());

            if (!isFolder) {
                // A bookmark that is not a folder shows its thumbnail when a URL exists, and
                // otherwise shows only the initial badge.
                if (!TextUtils.isEmpty(item.getThumbnailUrl())) {
                    Glide.with(context)
                            .load(item.getThumbnailUrl())
                            .asBitmap()
                            .centerCrop()
                            .placeholder(R.drawable.ic_tm_avator_color_48)
                            .into(new BitmapImageViewTarget(holder.icon) {
                                @Override
                                protected void setResource(Bitmap resource) {
                                    RoundedBitmapDrawable circularBitmapDrawable =
                                            RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                                    circularBitmapDrawable.setCircular(true);
                                    holder.icon.setImageDrawable(circularBitmapDrawable);
                                }

                                // After the default failure handling, the tile swaps the icon for
                                // the initial badge instead of leaving the placeholder in view.
                                @Override
                                public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                    super.onLoadFailed(e, errorDrawable);
                                    holder.icon.setVisibility(View.GONE);
                                    holder.initial.setVisibility(View.VISIBLE);
                                }
                            });

                    // The icon is shown with its placeholder while the load runs.
                    holder.icon.setVisibility(View.VISIBLE);
                    holder.initial.setVisibility(View.GONE);
                } else {
                    holder.icon.setVisibility(View.GONE);
                    holder.initial.setVisibility(View.VISIBLE);
                }
            } else {
                // Folders get a fixed icon with no network load.
                holder.icon.setImageResource(R.drawable.ic_round_folder_preacock_24);
                holder.icon.setVisibility(View.VISIBLE);
                holder.initial.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Ids equal positions, so they shift when bookmarks are added or removed.
     */
    @Override public long getItemId(int position) {
        return position;
    }

    /**
     * Holds the views of one bookmark tile, filled by the adapter right after inflation.
     */
    public class QuickmarkHolder extends ReAbstractViewHolder {

        LinearLayout root;
        LinearLayout frame;
        ImageView icon;
        TextView title;

        TextView initial;

        public QuickmarkHolder(View itemView) {
            super(itemView);
        }
    }
}
