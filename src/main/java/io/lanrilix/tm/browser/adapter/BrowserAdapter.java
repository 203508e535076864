/*
 * A RecyclerView adapter for open browsers in which only one row can be selected at a time. Each
 * row shows the team name, title and full URL, plus either a thumbnail decoded by ImageUtil or the
 * first letter of the URL's host. selectedIndex marks one row with the main color on its line and
 * title and shows its selection view. Row taps go to OnItemClick and close-button taps go to
 * onCloseButtonClicked. removeBrowserItem deletes a row by browser id and notifies the list.
 */
package io.lanrilix.tm.browser.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import io.lanrilix.tm.browser.R;
import io.lanrilix.tm.browser.common.ImageUtil;
import io.lanrilix.tm.browser.data.BrowserItem;

import java.util.ArrayList;

public class BrowserAdapter extends ReSelectableAdapter<BrowserItem, BrowserAdapter.BrowserHolder> {

    private ArrayList<BrowserItem> items = new ArrayList<>();
    private Context context;

    /**
     * -1 means no row is highlighted. This index is kept apart from the base class selection and
     * is changed only by setSelectedIndex.
     */
    private int selectedIndex = -1;

    public BrowserAdapter(Context context, int layoutId, ArrayList<BrowserItem> items, BrowserAdapterListener listener) {
        super(layoutId, items, context);
        this.context = context;
        this.items = items;
        this.listener = listener;

        setSelectMode(CHOICE_SINGLE);
    }

    public interface BrowserAdapterListener extends ReAdapter.ReOnItemClickListener<BrowserItem> {
        void onCloseButtonClicked(int position, BrowserItem item);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(final BrowserHolder holder, int position) {
        BrowserItem item = items.get(position);

        holder.team.setText(item.getBrowserTeamName());
        holder.title.setText(item.getBrowserTitle());

        String url = item.getBrowserUrl();
        holder.url.setText(url);
        url = url.replace("http://", "");
        url = url.replace("https://", "");
        url = url.replace("www.", "");
        url = url.replace("m.", "");

        // split never returns null or an empty array for a non-empty separator match. An empty URL
        // gives [""], so host becomes "".
        String[] arr = url.split("/");
        String host = url;
        if (arr != null && arr.length > 0)
            host = arr[0];

        // The initial is the first character before the first "/"; an empty url leaves it empty.
        holder.initial.setText(host.isEmpty() ? "" : host.substring(0, 1));

        // The highlighted row gets the main color on its line and title; every other row gets the
        // gray line and black title.
        holder.line.setBackgroundResource(position == selectedIndex ? R.color.main : R.color.gray3_a100);
        holder.title.setTextColor(ContextCompat.getColor(context, position != selectedIndex ? R.color.black_a100 : R.color.main));
        holder.selView.setVisibility(position == selectedIndex ? View.VISIBLE : View.GONE);

        // The stored thumbnail is decoded on each bind. Without one, the image is set to
        // transparent so a recycled row does not show the previous item's picture.
        if (item.getBrowserThumbnail() != null) {
            holder.thumbnail.setImageBitmap(ImageUtil.getImage(item.getBrowserThumbnail()));
            holder.initial.setVisibility(View.GONE);
        } else {
            holder.thumbnail.setImageResource(R.color.transparent);
            holder.initial.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public BrowserHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);

        BrowserHolder holder = new BrowserHolder(inflater.inflate(layoutId, parent, false));

        holder.line = holder.fv(R.id.view_line_browser);
        holder.thumbnail = holder.fv(R.id.image_icon);
        holder.initial = holder.fv(R.id.text_initial);
        holder.selView = holder.fv(R.id.view_select);
        holder.team = holder.fv(R.id.text_team);
        holder.title = holder.fv(R.id.text_title);
        holder.url = holder.fv(R.id.text_url);
        holder.closeButton = holder.fv(R.id.button_close);
        holder.setOnCellClickListener(new ReAbstractViewHolder.OnItemViewClickListener() {
            @Override
            public void onItemViewClick(int position, ReAbstractViewHolder viewHolder) {
                if (listener != null) {
                    if (items.size() > position) {
                        listener.OnItemClick(position, items.get(position));
                    }
                }
            }

            @Override
            public boolean onItemViewLongClick(int position, ReAbstractViewHolder viewHolder) {
                return false;
            }
        });

        holder.setOnCloseButtonClickListener(new ReAbstractViewHolder.OnItemViewClickListener() {
            @Override
            public void onItemViewClick(int position, ReAbstractViewHolder viewHolder) {
                if (listener != null) {
                    // getAdapterPosition returns -1 while a holder is detached or awaiting layout,
                    // hence the lower bound. The cast relies on the constructor receiving a
                    // BrowserAdapterListener.
                    if (items.size() > position && position >= 0) {
                        ((BrowserAdapterListener) listener).onCloseButtonClicked(position, items.get(position));
                    }
                }
            }

            @Override
            public boolean onItemViewLongClick(int position, ReAbstractViewHolder viewHolder) {
                return false;
            }
        });

        return holder;
    }

    public class BrowserHolder extends ReAbstractViewHolder {
        View line;
        ImageView thumbnail;
        TextView team;
        TextView title;
        TextView url;
        TextView initial;
        ImageButton closeButton;

        View selView;

        private ReAbstractViewHolder.OnItemViewClickListener closeButtonClickListener;

        public BrowserHolder(View itemView) {
            super(itemView);
        }

        /**
         * closeButton must already be assigned, as onCreateViewHolder does before calling this;
         * otherwise no click handler is set.
         */
        public void setOnCloseButtonClickListener(final ReAbstractViewHolder.OnItemViewClickListener listener) {
            this.closeButtonClickListener = listener;

            if (closeButtonClickListener != null && closeButton != null) {
                closeButton.setOnClickListener(view -> {
                    // The position is read at click time, so it reflects any rows removed since
                    // the holder was bound.
                    closeButtonClickListener.onItemViewClick(getAdapterPosition(), BrowserHolder.this);
                });
            }
        }
    }

    /**
     * Removes only the first item whose id matches, ignoring case. After notifyItemRemoved, the
     * item that shifted into slot i is rebound. For example, removing index 2 of 5 rebinds the old
     * index 3, now at 2.
     */
    public void removeBrowserItem(String browserId) {
        if (items == null)
            return;

        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getBrowserId().equalsIgnoreCase(browserId)) {
                items.remove(i);

                notifyItemRemoved(i);

                if (i < items.size()) {
                    notifyItemChanged(i);
                }

                return;
            }
        }
    }

    /**
     * A full rebind updates both the previously highlighted row and the new one.
     */
    public void setSelectedIndex(int index) {
        this.selectedIndex = index;

        notifyDataSetChanged();
    }

}
