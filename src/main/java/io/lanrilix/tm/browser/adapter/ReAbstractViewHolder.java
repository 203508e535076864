/*
 * Base holder for these adapters. It finds child views through a generic cast and sends taps and
 * long presses on the whole row to one OnItemViewClickListener, passing the row's layout position
 * from getPosition. It also stores a list of image views registered as recyclable and hands that
 * list back unchanged.
 */
package io.lanrilix.tm.browser.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class ReAbstractViewHolder extends RecyclerView.ViewHolder {
    public OnItemViewClickListener listener;

    private List<ImageView> recyclableImageViews = new ArrayList<>();

    public ReAbstractViewHolder(View itemView) {
        super(itemView);
    }

    public void setOnCellClickListener(OnItemViewClickListener listener) {
        this.listener = listener;
        if (this.listener == null) return;

        itemView.setOnClickListener((view) -> {
            this.listener.onItemViewClick(getPosition(), this);
        });

        // The return value tells Android whether the long press was consumed. The adapters shown
        // here return false.
        itemView.setOnLongClickListener((view) -> {
            return this.listener.onItemViewLongClick(getPosition(), this);
        });
    }

    public <T extends View> T fv(int id) {
        try {
            return (T) itemView.findViewById(id);
        } catch (ClassCastException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void addRecyclableImageView(ImageView recyclableImageView) {
        recyclableImageViews.add(recyclableImageView);
    }

    public List<ImageView> getRecyclableImageViews() {
        return recyclableImageViews;
    }

    public interface OnItemViewClickListener {
        void onItemViewClick(int position, ReAbstractViewHolder viewHolder);
        boolean onItemViewLongClick(int position, ReAbstractViewHolder viewHolder);
    }
}
