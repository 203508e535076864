/*
 * A RecyclerView adapter for bookmarks that allows several rows to be selected at once. Each row
 * shows a name plus either a folder icon or a thumbnail over an initial letter, with an optional
 * quick checkbox and delete checkbox. Thumbnails are loaded by Glide and drawn as circles; when no
 * image is available the initial is shown instead. setEditMode and setDeleteMode switch which
 * checkboxes appear and rebind every row. Row taps are passed to the listener with the item.
 */
package io.lanrilix.tm.browser.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;

import io.lanrilix.tm.browser.R;
import io.lanrilix.tm.browser.data.BookmarkItem;

import java.util.ArrayList;

public class BookmarkAdapter extends ReSelectableAdapter<BookmarkItem, BookmarkAdapter.BookmarkHolder> {

    private ArrayList<BookmarkItem> items = new ArrayList<>();
    private Context context;

    private boolean editMode = false;
    private boolean deleteMode = false;

    public BookmarkAdapter(final Context context, final int layoutId, final ArrayList<BookmarkItem> items, final BookmarkAdapterListener listener) {
        super(layoutId, items, context);
        this.context = context;
        // Rows are read from this same list object, so changes the caller makes show up after a
        // notify call.
        this.items = items;
        this.listener = listener;

        setSelectMode(CHOICE_MULTIPLE);
    }

    public interface BookmarkAdapterListener extends ReAdapter.ReOnItemClickListener<BookmarkItem> {

    }

    @Override
    public long getItemId(final int position) {
        // Ids are just positions, so an item's id changes when rows before it are inserted or
        // removed.
        return position;
    }

    @Override
    public void onBindViewHolder(final BookmarkHolder holder, int position) {
        BookmarkItem item = items.get(position);

        holder.name.setText(item.getName());
        holder.initial.setText(item.getInitial());

        boolean isFolder = item.isFolder();

        holder.thumbnail.setVisibility(isFolder ? View.GONE : View.VISIBLE);
        holder.initial.setVisibility(isFolder ? View.GONE : View.VISIBLE);
        holder.folder.setVisibility(isFolder ? View.VISIBLE : View.GONE);

        // Either checkbox field may be null for a layout; its step is then skipped.
        if (holder.quickCheck != null) {
            // Shown only in edit mode and only for non-folders. The checked state is set on every
            // bind so a recycled row never keeps the previous item's tick.
            holder.quickCheck.setVisibility(editMode && !item.isFolder() ?  View.VISIBLE : View.GONE);
            holder.quickCheck.setChecked(item.isQuick());
        }

        if (holder.deleteCheck != null) {
            // The delete tick follows the item's selected flag, and the box is visible only in
            // delete mode.
            holder.deleteCheck.setChecked(item.isSelected());
            holder.deleteCheck.setVisibility(deleteMode ? View.VISIBLE : View.GONE);
        }

        // Folders skip image loading, because their thumbnail and initial were already hidden
        // above. A load still pending from the row's earlier item is cancelled first.
        Glide.clear(holder.thumbnail);
        if (!isFolder) {
            if (!TextUtils.isEmpty(item.getThumbnailUrl())) {
                // The placeholder shows while loading. The bitmap is center-cropped before it is
                // made circular.
                Glide.with(context).load(item.getThumbnailUrl())
                        .asBitmap().centerCrop()
                        .placeholder(R.drawable.ic_tm_avator_color_48)
                        .into(new BitmapImageViewTarget(holder.thumbnail) {
                            @Override
                            protected void setResource(Bitmap bitmap) {
                                // A null bitmap means there is no image to draw, so the row falls
                                // back to the initial letter.
                                if (bitmap == null) {
                                    holder.thumbnail.setVisibility(View.GONE);
                                    holder.initial.setVisibility(View.VISIBLE);
                                } else {
                                    // setCircular sets the corner radius to half the shorter side,
                                    // giving a round avatar.
                                    RoundedBitmapDrawable circularBitmapDrawable =
                                            RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
                                    circularBitmapDrawable.setCircular(true);

                                    holder.thumbnail.setImageDrawable(circularBitmapDrawable);
                                    holder.thumbnail.setVisibility(View.VISIBLE);
                                    holder.initial.setVisibility(View.GONE);
                                }
                            }
                        });
            } else {
                // With no thumbnail URL the row shows only the initial.
                holder.thumbnail.setVisibility(View.GONE);
                holder.initial.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public BookmarkHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);

        // Passing the parent with false applies the parent's layout params, while RecyclerView
        // attaches the view itself.
        BookmarkHolder holder = new BookmarkHolder(inflater.inflate(layoutId, parent, false));

        holder.root = holder.fv(R.id.layout_root);
        holder.folder = holder.fv(R.id.image_folder);
        holder.thumbnail = holder.fv(R.id.image_thumbnail);
        holder.name = holder.fv(R.id.text_name);
        holder.initial = holder.fv(R.id.text_initial);
        holder.line = holder.fv(R.id.view_line);

        holder.quickCheck = holder.fv(R.id.check_quick);
        holder.deleteCheck = holder.fv(R.id.check_delete);

        holder.setOnCellClickListener(new ReAbstractViewHolder.OnItemViewClickListener() {
            @Override
            public void onItemViewClick(int position, ReAbstractViewHolder viewHolder) {
                if (listener != null) {
                    // Ignores a click whose position is past the end of the list, such as a click
                    // arriving after rows were removed.
                    if (items.size() > position) {
                        listener.OnItemClick(position, items.get(position));
                    }
                }
            }

            @Override
            public boolean onItemViewLongClick(int position, ReAbstractViewHolder viewHolder) {
                // Returning false leaves long clicks unconsumed.
                return false;
            }
        });

        return holder;
    }

    public class BookmarkHolder extends ReAbstractViewHolder {
        LinearLayout root;
        ImageView folder;
        ImageView thumbnail;
        TextView name;
        TextView initial;
        View line;
        CheckBox quickCheck;
        CheckBox deleteCheck;

        public BookmarkHolder(View itemView) {
            super(itemView);

        }
    }



    public boolean isEditMode() {
        return editMode;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;

        // A full rebind is needed because every non-folder row's quick checkbox visibility depends
        // on this flag.
        notifyDataSetChanged();
    }

    public boolean isDeleteMode() {
        return deleteMode;
    }

    public void setDeleteMode(boolean deleteMode) {
        this.deleteMode = deleteMode;

        // The selection is cleared both when entering and when leaving delete mode, so old ticks
        // never carry over.
        clearSelection();

        notifyDataSetChanged();
    }


}
