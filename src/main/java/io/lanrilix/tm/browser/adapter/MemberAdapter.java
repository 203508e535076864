/*
 * Binds a list of members to rows showing a round avatar, name, email, delete button and divider,
 * with single selection. onCreateViewHolder inflates a row, looks up its child views and wires two
 * click paths: a tap on the row goes to the listener's OnItemClick, and a tap on the delete button
 * goes to onDeleteButtonClick. Each path passes the position and the member at that index of the
 * list given to the constructor. onBindViewHolder reads the same list, so rows, clicks and binding
 * all index into one shared list.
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;

import io.lanrilix.tm.browser.R;
import io.lanrilix.tm.browser.data.MemberItem;

import java.util.ArrayList;

public class MemberAdapter extends ReSelectableAdapter<MemberItem, MemberAdapter.MemberHolder> {

    private static final int MAX_LAND = 8;
    private static final int MAX_PORT = 5;

    private Context context;
    private ArrayList<MemberItem> items = new ArrayList<>();

    private int index = -1;
    private int checkedIndex = -1;

    /**
     * The list passed in is kept by reference and indexed directly by the click handlers and by
     * binding.
     */
    public MemberAdapter(Context context, int resource, ArrayList<MemberItem> data
            , MemberAdapterListener listener) {
        super(resource, data, context);

        this.context = context;
        this.items = data;
        this.listener = listener;

        // In CHOICE_SINGLE mode, selecting the member that is already selected does nothing, and
        // selecting another member replaces the old one.
        setSelectMode(CHOICE_SINGLE);
    }

    @Override
    public MemberHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing parent with attachToRoot false gives the row its layout params but leaves
        // attaching to the RecyclerView.
        View view = LayoutInflater.from(context).inflate(layoutId, parent, false);
        final MemberHolder holder = new MemberHolder(view);

        // findViewById returns null when the layout has no such id, so binding checks each of
        // these views before use.
        holder.profile = holder.fv(R.id.image_profile);
        holder.name = holder.fv(R.id.text_name);
        holder.email = holder.fv(R.id.text_email);
        holder.deleteButton = holder.fv(R.id.button_delete);
        holder.line = holder.fv(R.id.view_line);

        // The delete button must already be looked up at this point, because the setter attaches
        // nothing when deleteButton is null.
        holder.setOnDeleteButtonClickListener(new ReAbstractViewHolder.OnItemViewClickListener() {
            @Override
            public void onItemViewClick(int position, ReAbstractViewHolder viewHolder) {
                // The delete handler passes getAdapterPosition, which is -1 while the row is being
                // removed or rebound, so a negative or past-the-end position is dropped rather
                // than indexing the list.
                if (MemberAdapter.this.listener == null
                        || items.size() <= position || position < 0) return;

                ((MemberAdapterListener) listener).onDeleteButtonClick(position, items.get(position));
            }

            @Override
            public boolean onItemViewLongClick(int position, ReAbstractViewHolder viewHolder) {
                return false;
            }
        });

        // Row taps come through getPosition in the base holder, and this guard rejects only
        // positions past the end of the list.
        holder.setOnCellClickListener(new ReAbstractViewHolder.OnItemViewClickListener() {
            @Override
            public void onItemViewClick(int position, ReAbstractViewHolder viewHolder) {
                if (MemberAdapter.this.listener == null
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
    public void onBindViewHolder(MemberHolder holder, int position) {
        MemberItem item = items.get(position);

        if (holder.name != null) holder.name.setText(item.getName());
        if (holder.email != null) holder.email.setText(item.getEmail());
        if (holder.profile != null) {
            // A null or empty URL skips Glide and shows the placeholder at once. A load still
            // pending for the row's earlier member is cancelled first.
            Glide.clear(holder.profile);
            if (!TextUtils.isEmpty(item.getProfileUrl())) {
                Glide.with(context)
                        .load(item.getProfileUrl())
                        .asBitmap()
                        .centerCrop()
                        .placeholder(R.drawable.ic_tm_avator_color_48)
                        .into(new BitmapImageViewTarget(holder.profile) {
                            @Override
                            protected void setResource(Bitmap resource) {
                                // Only the loaded bitmap is wrapped in a circular drawable; the
                                // placeholder is shown as it is.
                                RoundedBitmapDrawable circularBitmapDrawable =
                                        RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                                circularBitmapDrawable.setCircular(true);
                                holder.profile.setImageDrawable(circularBitmapDrawable);
                            }
                        });
            } else {
                holder.profile.setImageResource(R.drawable.ic_tm_avator_color_48);
            }
        }

        if (holder.line != null) {
            // With 3 members, position 2 hides the divider and positions 0 and 1 show it. Both
            // branches are needed because a recycled row keeps its old visibility.
            if (items.size() - 1 == position) { //마지막 라인 없앰.
                holder.line.setVisibility(View.GONE);
            } else {
                holder.line.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Ids equal positions, so after deleting position 1 of 3, the member formerly at 2 reports id
     * 1.
     */
    @Override public long getItemId(int position) {
        return position;
    }

    /**
     * Adds the delete-button callback to the item-click callback. The constructor requires this
     * type, so the cast in the delete handler holds.
     */
    public interface MemberAdapterListener extends ReOnItemClickListener<MemberItem> {
        void onDeleteButtonClick(int position, MemberItem item);
    }

    public class MemberHolder extends ReAbstractViewHolder {

        ImageButton deleteButton;
        TextView name;
        TextView email;
        ImageView profile;
        View line;

        private OnItemViewClickListener deleteButtonClickListener;

        public MemberHolder(View itemView) { super(itemView); }

        /**
         * The listener is stored even when nothing is attached. It is attached only if
         * deleteButton was found before this call.
         */
        public void setOnDeleteButtonClickListener(OnItemViewClickListener listener) {
            this.deleteButtonClickListener = listener;
            if (listener == null || deleteButton == null) return;

            deleteButton.setOnClickListener((view) -> {
                deleteButtonClickListener.onItemViewClick(getAdapterPosition(), this);
            });
        }
    }
}
