package io.lanrilix.tm.browser.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import java.util.List;

/**
 * RecyclerView adapter base: the row layout, the backing list and the click listener. Subclasses
 * create and bind the holders.
 */
public abstract class ReAdapter<T, VH extends ReAbstractViewHolder> extends RecyclerView.Adapter<VH> {
    protected int layoutId;
    protected List<T> items;
    protected ReOnItemClickListener<T> listener;

    public ReAdapter(int layoutId, List<T> items, Context context) {
        this.layoutId = layoutId;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    public interface ReOnItemClickListener<T> {
        void OnItemClick(int position, T item);

        void OnItemLongClick(int position, T item);
    }
}
