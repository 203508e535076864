/*
 * Shows memos as a conversation in which each row is drawn as either the logged-in user's own memo
 * or someone else's. The choice comes from comparing loginId with the memo's user id, ignoring
 * case. Own memos get right alignment, the main color, the mine background and the date1, team2
 * and myProfile views. Other memos get left alignment and the date2, team1 and profile views. Row
 * taps reach OnItemClick and taps on the memo text reach onMemoClicked, and setDeleteMode shows or
 * hides a check box on every row while clearing the multiple selection.
 */
package io.lanrilix.tm.browser.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.TextUtils;
import android.view.Gravity;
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
import io.lanrilix.tm.browser.data.MemoItem;

import java.util.ArrayList;

public class MemoAdapter extends ReSelectableAdapter<MemoItem, MemoAdapter.MemoHolder> {

    private Context context;
    private String loginId;
    private ArrayList<MemoItem> items = new ArrayList<>();

    private boolean deleteMode = false;

    /**
     * loginId must not be null, because binding calls equalsIgnoreCase on it for every row.
     */
    public MemoAdapter(Context context, int resource, String loginId, ArrayList<MemoItem> data
            , MemoAdapterListener listener) {
        super(resource, data, context);

        this.context = context;
        this.items = data;
        this.listener = listener;
        this.loginId = loginId;

        // CHOICE_MULTIPLE makes each select toggle only its own memo, so several memos can be
        // checked together in delete mode.
        setSelectMode(CHOICE_MULTIPLE);
    }

    @Override
    public MemoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(layoutId, parent, false);
        final MemoHolder holder = new MemoHolder(view);

        // Binding uses the background, both avatar views, name, both dates, memo, header and
        // footer without null checks, so the layout must contain them. The team views and the
        // check box are optional.
        holder.memoBackground = holder.fv(R.id.layout_memo_bg);
        holder.profile = holder.fv(R.id.image_profile);
        holder.myProfile = holder.fv(R.id.image_my_profile);
        holder.name = holder.fv(R.id.text_name);
        holder.date1 = holder.fv(R.id.text_date1);
        holder.date2 = holder.fv(R.id.text_date2);
        holder.team1 = holder.fv(R.id.text_team1);
        holder.team2 = holder.fv(R.id.text_team2);
        holder.memo = holder.fv(R.id.text_memo);

        holder.header = holder.fv(R.id.view_header);
        holder.footer = holder.fv(R.id.view_footer);

        holder.deleteCheck = holder.fv(R.id.check_delete);

        holder.setOnCellClickListener(new ReAbstractViewHolder.OnItemViewClickListener() {
            @Override
            public void onItemViewClick(int position, ReAbstractViewHolder viewHolder) {
                if (MemoAdapter.this.listener == null
                        || items.size() <= position) return;

                listener.OnItemClick(position, items.get(position));
            }

            @Override
            public boolean onItemViewLongClick(int position, ReAbstractViewHolder viewHolder) {
                return false;
            }
        });

        // The memo view must be looked up before this call, since the setter attaches nothing when
        // memo is null.
        holder.setOnMemoClickListener(new ReAbstractViewHolder.OnItemViewClickListener() {
            @Override
            public void onItemViewClick(int position, ReAbstractViewHolder viewHolder) {
                // getPosition can be -1 for a row with no current position, so both ends of the
                // range are checked.
                if (MemoAdapter.this.listener == null
                        || position < 0 || items.size() <= position) return;

                ((MemoAdapterListener) listener).onMemoClicked(position, items.get(position));
            }

            @Override
            public boolean onItemViewLongClick(int position, ReAbstractViewHolder viewHolder) {
                return false;
            }
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(MemoHolder holder, int position) {
        MemoItem item = items.get(position);
        // Example: a loginId of "abc" matches a user id of "ABC". A null user id does not match,
        // and the memo is drawn as someone else's.
        boolean isMine = loginId.equalsIgnoreCase(item.getUserId());

        // With a single memo, position 0 is both first and last, so the header and the footer both
        // show.
        holder.header.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
        holder.footer.setVisibility(position == items.size() - 1 ? View.VISIBLE : View.GONE);

        // The box reflects the item's own selected flag, so the rebind that select triggers shows
        // the new check. Outside delete mode the box stays hidden.
        if (holder.deleteCheck != null) {
            holder.deleteCheck.setChecked(item.isSelected());
            holder.deleteCheck.setVisibility(deleteMode ? View.VISIBLE : View.GONE);
        }

        holder.name.setText(item.getUserName());
        holder.name.setTextColor(ContextCompat.getColor(context,
                isMine ? R.color.main : R.color.gray5_a100));
        holder.name.setGravity(isMine ? Gravity.RIGHT : Gravity.LEFT);
        holder.memo.setText(item.getMemo());
        holder.memo.setGravity(!isMine ? Gravity.LEFT : Gravity.RIGHT);
        // Each date and team pair fills one view and blanks and hides the other, so a recycled row
        // never keeps the other side's values.
        holder.date2.setText(isMine ? "" : item.getRegDate());
        holder.date2.setVisibility(isMine ? View.GONE : View.VISIBLE);
        holder.date1.setText(isMine ? item.getRegDate() : "");
        holder.date1.setVisibility(isMine ? View.VISIBLE : View.GONE);

        if (holder.team1 != null) {
            holder.team1.setText(isMine ? "" : item.getTeamName());
            // A team is shown only when the name is non-empty and the memo is on that view's side.
            holder.team1.setVisibility(!isMine && !TextUtils.isEmpty(item.getTeamName())
                    ? View.VISIBLE : View.GONE);
        }

        if (holder.team2 != null) {
            holder.team2.setText(isMine ? item.getTeamName() : "");
            holder.team2.setVisibility(isMine && !TextUtils.isEmpty(item.getTeamName())
                    ? View.VISIBLE : View.GONE);
        }

        // Exactly one avatar view is visible: myProfile for own memos and profile for the rest.
        holder.profile.setVisibility(isMine ? View.GONE : View.VISIBLE);
        holder.myProfile.setVisibility(!isMine ? View.GONE : View.VISIBLE);
        holder.memoBackground.setBackgroundResource(isMine ? R.drawable.background_memo_mine : R.drawable.background_memo);

        // Glide loads into whichever avatar view is visible. setResource picks the same view from
        // the isMine captured for this bind. A load still pending for the row's earlier item is
        // cancelled first.
        Glide.clear(holder.myProfile);
        Glide.clear(holder.profile);
        // Without a URL, both avatar views get the placeholder, which covers whichever one is
        // visible.
        if (!TextUtils.isEmpty(item.getUserProfile())) {
            Glide.with(context)
                    .load(item.getUserProfile())
                    .asBitmap()
                    .centerCrop()
                    .placeholder(R.drawable.ic_tm_avator_color_48)
                    .into(new BitmapImageViewTarget(isMine ? holder.myProfile : holder.profile) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            RoundedBitmapDrawable circularBitmapDrawable =
                                    RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                            circularBitmapDrawable.setCircular(true);

                            // isMine is the value captured at this bind, so the bitmap goes to the
                            // same view the target was built on.
                            if (isMine) {
                                holder.myProfile.setImageDrawable(circularBitmapDrawable);
                            } else {
                                holder.profile.setImageDrawable(circularBitmapDrawable);
                            }
                        }
                    });
        } else {
            holder.myProfile.setImageResource(R.drawable.ic_tm_avator_color_48);
            holder.profile.setImageResource(R.drawable.ic_tm_avator_color_48);
        }
    }

    /**
     * Ids equal positions and shift whenever memos are inserted or removed.
     */
    @Override public long getItemId(int position) {
        return position;
    }

    public boolean isDeleteMode() {
        return deleteMode;
    }

    /**
     * Clearing first means entering or leaving delete mode always starts with nothing checked. The
     * full refresh then rebinds every row so the check boxes appear or disappear.
     */
    public void setDeleteMode(boolean deleteMode) {
        this.deleteMode = deleteMode;
        clearSelection();
        notifyDataSetChanged();
    }

    public interface MemoAdapterListener extends ReOnItemClickListener<MemoItem> {
        void onMemoClicked(int position, MemoItem item);
    }

    /**
     * Holds the views of one memo row. The adapter fills the fields right after inflation, and the
     * memo text has its own click path apart from the row click.
     */
    public class MemoHolder extends ReAbstractViewHolder {

        ImageView profile;
        ImageView myProfile;
        TextView name;
        TextView date1;
        TextView date2;
        TextView memo;
        TextView team1;
        TextView team2;
        LinearLayout memoBackground;

        CheckBox deleteCheck;

        View footer;
        View header;

        private OnItemViewClickListener memoClickListener;

        public MemoHolder(View itemView) {
            super(itemView);
        }

        /**
         * Taps on the memo text report getPosition, the row's layout position, to the stored
         * listener.
         */
        public void setOnMemoClickListener(OnItemViewClickListener listener) {
            this.memoClickListener = listener;
            if (listener == null || memo == null) return;

            memo.setOnClickListener((view) -> {
                memoClickListener.onItemViewClick(getPosition(), this);
            });
        }
    }
}
