/*
 * Binds team rows for a RecyclerView that is reused across several item layouts, where each layout
 * holds only some of the views. onCreateViewHolder looks up every possible view and leaves the
 * missing ones null, and onBindViewHolder styles only the views that exist. The constructor,
 * setEmail and setSelectedId set the state the bind step reads. That state is the selected team
 * id, the signed-in user's email and the orientation. The team dashboard layout shows up to 5
 * member avatars in portrait or 8 in landscape, with a "more" overlay when a team has more members
 * than slots. Row taps and info-button taps are sent to the TeamAdapterListener.
 */
package io.lanrilix.tm.browser.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;

import io.lanrilix.tm.browser.BaseApplication;
import io.lanrilix.tm.browser.R;
import io.lanrilix.tm.browser.common.Common;
import io.lanrilix.tm.browser.data.MemberItem;
import io.lanrilix.tm.browser.data.TeamItem;

import java.util.ArrayList;

public class TeamAdapter extends ReSelectableAdapter<TeamItem, TeamAdapter.TeamHolder> {

    private Context context;
    private ArrayList<TeamItem> items = new ArrayList<>();
    private int index = -1;
    private int checkedIndex = -1;
    private String email;

    private boolean isPortrate;
    private String selectedId;

    /**
     * Orientation is read once here, so every bind uses the orientation the adapter was built in.
     * The listener is kept as TeamAdapterListener so the info-button handler can cast it back.
     */
    public TeamAdapter(Context context, int resource, ArrayList<TeamItem> items, TeamAdapterListener listener) {
        super(resource, items, context);
        this.context = context;
        this.items = items;
        this.listener = listener;

        setSelectMode(CHOICE_SINGLE);
        isPortrate = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    @Override
    public void onBindViewHolder(TeamHolder holder, int position) {
        TeamItem item = items.get(position);
        // Read again on every bind, so the drawer highlight follows the stored current team
        // without a call to this adapter.
        String currentTeamId = ((BaseApplication)context.getApplicationContext()).getSPController().getCurrentTeamId();

        holder.title.setText(item.getName());
        // Leaders get the main color here, but the selection, drawer and dialog blocks below can
        // set the title color again, and the last one that runs wins.
        holder.title.setTextColor(ContextCompat.getColor(context, item.isTeamLeader() ? R.color.main : R.color.gray5_a100));

        if (holder.countText != null) {
            // Singular and plural labels: a count of 1 gives "1" plus text_member, 3 gives "3"
            // plus text_members, and a count of 0 hides the label.
            holder.countText.setText(item.getMemberCount() + " " + context.getString(item.getMemberCount() > 1 ? R.string.text_members : R.string.text_member));
            holder.countText.setVisibility(item.getMemberCount() > 0 ? View.VISIBLE : View.GONE);
        }

        if (holder.icon != null) {
            holder.icon.setImageResource(item.isTeamLeader() ? R.drawable.ic_group_circle_peacock_48 : R.drawable.ic_group_circle_gray_24);

            // The private team id overrides the icon set above, whatever the leader flag is.
            if (item.getTeamId().equalsIgnoreCase(Common.TMBR_PRIVATE_TEAM_ID)) {
                holder.icon.setImageResource(R.drawable.ic_user_circle_gray_24);
            }
        }

        if (holder.infoButton != null) {
            holder.infoButton.setVisibility(View.VISIBLE);
            holder.infoButton.setImageResource(item.isTeamLeader() ? R.drawable.ic_round_setting_gray_4_24 : R.drawable.ic_round_info_gray_4_24);

            // The private team has no settings or info screen, so its button is hidden after being
            // made visible above.
            if (item.getTeamId().equalsIgnoreCase(Common.TMBR_PRIVATE_TEAM_ID)) {
                holder.infoButton.setVisibility(View.GONE);
            }
        }

        if (holder.email != null) {
            // Shows the email of the first member whose role is "leader", ignoring case. If no
            // member has that role, the text stays empty.
            holder.email.setVisibility(item.getMemberItems() == null ? View.GONE : View.VISIBLE);
            holder.email.setText("");
            if (item.getMemberItems() != null) {
                for (MemberItem mi : item.getMemberItems()) {
                    if (mi.getRole().equalsIgnoreCase("leader")) {
                        holder.email.setText(mi.getEmail());
                        break;
                    }
                }
            }
        }

        if (holder.line != null) {
            // Hides the divider on the last row only; for a list of 4 items, position 3 has no
            // line.
            holder.line.setVisibility(position == (items.size() - 1) ? View.GONE : View.VISIBLE);
        }

        // This block runs only once a selection exists; with no selected id the root background
        // and check mark are left as they are.
        if (holder.root != null && !TextUtils.isEmpty(selectedId)) {
            boolean isSelected = item.getTeamId().equalsIgnoreCase(selectedId);
            holder.root.setBackgroundResource(isSelected ? R.drawable.ripple_effect_main_gray : R.drawable.ripple_effect_main_transparent);

            if (holder.selectedImage != null) {
                holder.selectedImage.setVisibility(isSelected ? View.VISIBLE : View.GONE);
            }

            holder.title.setTextColor(ContextCompat.getColor(context, isSelected ? R.color.main : R.color.black_a100));
        }

        // Highlights the team that matches the stored current team id rather than the adapter's
        // own selection.
        if (holder.drawerRoot != null) {
            holder.drawerRoot.setBackgroundResource(item.getTeamId().equalsIgnoreCase(currentTeamId) ? R.drawable.ripple_effect_main_alpha : R.drawable.ripple_effect_main_trans_round);
            holder.title.setTextColor(ContextCompat.getColor(context, item.getTeamId().equalsIgnoreCase(currentTeamId) ? R.color.main : R.color.black_a80));
        }

        // If selectedId is null, equalsIgnoreCase returns false, so every dialog row shows an
        // unchecked radio.
        if (holder.dialogRoot != null) {
            boolean isSelected = item.getTeamId().equalsIgnoreCase(selectedId);
            holder.dialogRoot.setBackgroundResource(!isSelected ? R.drawable.ripple_effect_main_transparent : R.drawable.ripple_effect_main_alpha);
            holder.radio.setImageResource(isSelected ? R.drawable.ic_radio_button_checked_gray_4_24 : R.drawable.ic_radio_button_unchecked_gray_4_24);
            holder.title.setTextColor(ContextCompat.getColor(context, isSelected ? R.color.main : R.color.black_a100));
        }

        if (holder.layoutDash != null) {
            boolean isSelected = item.getTeamId().equalsIgnoreCase(selectedId);
            holder.layoutDash.setBackgroundResource(!isSelected ? R.drawable.ripple_effect_main_transparent : R.drawable.ripple_effect_main_gray);
            int max = isPortrate ? MAX_PORT : MAX_LAND;
            // showCount is the smaller of the slot limit and the member count. Landscape with 10
            // members gives 8, and portrait with 3 members gives 3.
            int showCount = max <= item.getMemberCount() ? max : item.getMemberCount();
            // The "more" overlays show again below only when this team has more members than slots.
            holder.moreImage1.setVisibility(View.GONE);
            holder.moreImage2.setVisibility(View.GONE);
            // Walks all 8 slots even in portrait so slots from showCount up are hidden, including
            // ones left visible by an earlier bind of a recycled holder.
            for (int i=MAX_LAND-1; i >= 0; --i) {
                if (showCount <= i) {
                    holder.layouts[i].setVisibility(isPortrate ? View.GONE : View.GONE);
                } else {
                    holder.layouts[i].setVisibility(View.VISIBLE);
                    // Member i fills slot i, so the avatars follow the order of the team's member
                    // list.
                    MemberItem mi = item.getMemberItems().get(i);
                    if (mi != null) {
                        // The current user's own avatar gets the main-colored circle and stroke;
                        // with no email set, no member matches.
                        boolean isMe = !TextUtils.isEmpty(email) && email.equalsIgnoreCase(mi.getEmail());
                        holder.layouts[i].setBackgroundResource(isMe ? R.drawable.circle_main : R.drawable.circle_gray);
                        holder.frames[i].setImageResource(isMe ? R.drawable.circle_stroke_main : R.color.transparent);
                        // Shows at most the first two characters as initials, so "Alex" shows "Al"
                        // and a one-letter name shows whole.
                        if (mi.getName().length() > 1) {
                            holder.names[i].setText(mi.getName().substring(0,2));
                        } else {
                            holder.names[i].setText(mi.getName());
                        }

                        if (!TextUtils.isEmpty(mi.getProfileUrl())){
                            // Copied into a final local so the anonymous target below writes to
                            // the slot it was started for.
                            final int slot = i;
                            Glide.with(context)
                                    .load(mi.getProfileUrl())
                                    .asBitmap()
                                    .centerCrop()
                                    .placeholder(R.drawable.ic_tm_avator_color_48)
                                    .into(new BitmapImageViewTarget(holder.profiles[i]) {
                                        @Override
                                        protected void setResource(Bitmap resource) {
                                            // A null bitmap falls back to the colored circle with
                                            // initials; a loaded bitmap is cropped to a circle,
                                            // shown with its frame, and hides the initials.
                                            if (resource == null) {
                                                holder.profiles[slot].setImageResource(isMe ? R.drawable.circle_main : R.drawable.circle_gray);
                                                holder.frames[slot].setVisibility(View.GONE);
                                                holder.names[slot].setVisibility(View.VISIBLE);
                                            } else {
                                                RoundedBitmapDrawable circularBitmapDrawable =
                                                        RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                                                circularBitmapDrawable.setCircular(true);
                                                holder.profiles[slot].setImageDrawable(circularBitmapDrawable);
                                                holder.frames[slot].setVisibility(View.VISIBLE);
                                                holder.names[slot].setVisibility(View.GONE);
                                            }
                                        }
                                    });
                        } else {
                            // Cancels any image load still pending for this recycled view so an
                            // older member's photo cannot land in this slot.
                            Glide.clear(holder.profiles[i]);
                            holder.profiles[i].setImageResource(isMe ? R.drawable.circle_main : R.drawable.circle_gray);
                            holder.frames[i].setVisibility(View.GONE);
                            holder.names[i].setVisibility(View.VISIBLE);
                        }

                        // The last visible slot gets the "more" overlay when there are more members than slots
                        int slotCount = isPortrate ? MAX_PORT : MAX_LAND;
                        // For example, portrait with 7 members gives slotCount = 5, so slot index 4
                        // carries the overlay. With exactly 5 members there is no overlay.
                        boolean moreVisible = slotCount < item.getMemberCount() ? (i == (slotCount - 1)) : false;

                        // The frame view is drawn over the last avatar as a dimmed layer. Only one
                        // of the two "more" images is shown, the first in portrait and the second
                        // in landscape.
                        if (moreVisible) {
                            holder.frames[i].setVisibility(View.VISIBLE);
                            holder.frames[i].setImageResource(isMe ? R.drawable.circle_stroke_main : R.drawable.circle_gray_dim);
                            holder.moreImage1.setVisibility(isPortrate ? View.VISIBLE : View.GONE);
                            holder.moreImage2.setVisibility(isPortrate ? View.GONE : View.VISIBLE);
                        }
                    }
                }
            }
        }
    }

    @Override
    public TeamHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Each fv lookup gives null when the inflated layout lacks that id, which is why binding
        // checks each view before use.
        final TeamHolder holder = new TeamHolder(LayoutInflater.from(context).inflate(layoutId, viewGroup, false));
        holder.icon = holder.fv(R.id.image_icon);
        holder.title = holder.fv(R.id.text_title);
        holder.infoButton = holder.fv(R.id.button_info);
        holder.root = holder.fv(R.id.layout_root);
        holder.drawerRoot = holder.fv(R.id.layout_root_drawer);
        holder.email = holder.fv(R.id.text_email);
        holder.selectedImage = holder.fv(R.id.image_select);
        holder.line = holder.fv(R.id.view_line);
        holder.layoutDash = holder.fv(R.id.layout_team_dash);

        // The slot arrays are always sized for landscape; portrait uses only the first 5 entries.
        holder.layouts = new FrameLayout[MAX_LAND];
        holder.profiles = new ImageView[MAX_LAND];
        holder.frames = new ImageView[MAX_LAND];
        holder.names = new TextView[MAX_LAND];
        for (int i=0; i < MAX_LAND; ++i) {
            holder.layouts[i] = holder.fv(layoutIds[i]);
            holder.profiles[i] = holder.fv(profileIds[i]);
            holder.frames[i] = holder.fv(frameIds[i]);
            holder.names[i] = holder.fv(nameIds[i]);
        }

        holder.moreText1 = holder.fv(R.id.text_more1);
        holder.moreText2 = holder.fv(R.id.text_more2);
        holder.moreImage1 = holder.fv(R.id.image_more1);
        holder.moreImage2 = holder.fv(R.id.image_more2);
        holder.countText = holder.fv(R.id.text_team_member_count);
        holder.dialogRoot = holder.fv(R.id.layout_root_dialog);
        holder.radio = holder.fv(R.id.image_radio);

        holder.setOnCellClickListener(new ReAbstractViewHolder.OnItemViewClickListener() {
            @Override
            public void onItemViewClick(int position, ReAbstractViewHolder holder) {
                // Skips clicks whose position falls outside the current list.
                if (listener != null && items.size() > position) {
                    listener.OnItemClick(position, items.get(position));
                }
            }

            @Override
            public boolean onItemViewLongClick(int position, ReAbstractViewHolder holder) {
                return false;
            }
        });

        holder.setOnInfoButtonClickListener(new ReAbstractViewHolder.OnItemViewClickListener() {
            @Override
            public void onItemViewClick(int position, ReAbstractViewHolder holder) {
                // Also rejects negative positions, which a holder can report when it is not bound
                // to an adapter position.
                if (listener != null && items.size() > position && position >= 0) {
                    ((TeamAdapterListener)listener).onInfoButtonClicked(position, items.get(position));
                }
            }

            @Override
            public boolean onItemViewLongClick(int position, ReAbstractViewHolder holder) {
                return false;
            }
        });

        return holder;
    }

    /**
     * MAX_LAND also sets the length of the four id arrays below and of the holder's slot arrays.
     */
    private static final int MAX_LAND = 8;
    private static final int MAX_PORT = 5;
    /**
     * The four id arrays are index-aligned, so entry i of each names a view of avatar slot i.
     */
    private int[] layoutIds = new int[] { R.id.layout_team_1, R.id.layout_team_2, R.id.layout_team_3, R.id.layout_team_4, R.id.layout_team_5,
            R.id.layout_team_6, R.id.layout_team_7, R.id.layout_team_8 };
    private int[] profileIds = new int[] { R.id.image_team_1, R.id.image_team_2, R.id.image_team_3, R.id.image_team_4, R.id.image_team_5,
            R.id.image_team_6, R.id.image_team_7, R.id.image_team_8 };
    private int[] frameIds = new int[] { R.id.image_frame_1, R.id.image_frame_2, R.id.image_frame_3, R.id.image_frame_4, R.id.image_frame_5,
            R.id.image_frame_6, R.id.image_frame_7, R.id.image_frame_8 };
    private int[] nameIds = new int[] { R.id.text_team_1, R.id.text_team_2, R.id.text_team_3, R.id.text_team_4, R.id.text_team_5,
            R.id.text_team_6, R.id.text_team_7, R.id.text_team_8 };

    /**
     * Stored without a refresh; the new email takes effect on the next bind.
     */
    public void setEmail(String email) {
        this.email = email;
    }

    public String getSelectedId() {
        return selectedId;
    }

    /**
     * Rebinds every row so the old and new selections both redraw.
     */
    public void setSelectedId(String selectedId) {
        this.selectedId = selectedId;
        notifyDataSetChanged();
    }

    /**
     * Adds the info-button callback to the base item-click listener; it receives the row position
     * and its team.
     */
    public interface TeamAdapterListener extends ReAdapter.ReOnItemClickListener<TeamItem> {
        void onInfoButtonClicked(int index, TeamItem item);
    }

    @Override
    public long getItemId(int position) {
        // Uses the row position as the stable id, so ids follow position and not team identity.
        return position;
    }

    /**
     * Holds every view any team layout may contain; the fields a given layout lacks stay null.
     */
    public class TeamHolder extends ReAbstractViewHolder {
        LinearLayout root;
        LinearLayout drawerRoot;
        LinearLayout layoutDash;
        TextView title;
        TextView countText;
        View line;
        ImageView icon;
        ImageView selectedImage;
        ImageButton infoButton;
        TextView email;
        FrameLayout[] layouts;
        ImageView[] frames;
        TextView[] names;
        ImageView[] profiles;
        TextView moreText1;
        TextView moreText2;
        ImageView moreImage1;
        ImageView moreImage2;
        LinearLayout dialogRoot;
        ImageView radio;

        public TeamHolder(View view) {
            super(view);
        }

        private ReAbstractViewHolder.OnItemViewClickListener infoButtonClickListener;
        /**
         * The click is wired only if infoButton is already found, so this must be called after
         * infoButton is assigned; onCreateViewHolder does that earlier.
         */
        public void setOnInfoButtonClickListener(ReAbstractViewHolder.OnItemViewClickListener listener) {
            this.infoButtonClickListener = listener;
            if (infoButtonClickListener != null && infoButton != null) {
                infoButton.setOnClickListener((v) -> infoButtonClickListener.onItemViewClick(getPosition(), this));
            }
        }
    }
}
