/*
 * Shows bookmark items as single-choice rows and forwards row clicks to the listener with the
 * position and item. The last item in the list is drawn in the main color, and its icon is hidden
 * while still taking its space; all other rows are black with a visible icon.
 */
package io.lanrilix.tm.browser.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import io.lanrilix.tm.browser.R;
import io.lanrilix.tm.browser.data.BookmarkItem;

import java.util.ArrayList;

public class FolderAdapter extends ReSelectableAdapter<BookmarkItem, FolderAdapter.FolderHolder> {
	private Context context;
	private ArrayList<BookmarkItem> items = new ArrayList<>();

	public FolderAdapter(Context context, int layoutId, ArrayList<BookmarkItem> items, ReAdapter.ReOnItemClickListener listener) {
		super(layoutId, items, context);

		this.context = context;
		this.items = items;
		this.listener = listener;

		setSelectMode(CHOICE_SINGLE);
	}

	@Override
	public void onBindViewHolder(final FolderHolder holder, int position) {
		BookmarkItem item = items.get(position);
		holder.name.setText(item.getName());
		// Worked case: with 3 items, position 2 gets R.color.main and an invisible icon, and
		// positions 0 and 1 get black text and a visible icon.
		holder.name.setTextColor(ContextCompat.getColor(context, (items.size() - 1 == position)?R.color.main:R.color.black_a100));

		holder.icon.setVisibility(items.size() - 1 == position?View.INVISIBLE:View.VISIBLE);
	}

	@Override
	public FolderHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		FolderHolder holder =  new FolderHolder(LayoutInflater.from(context).inflate(layoutId, parent, false));
		holder.name = holder.fv(R.id.text_name);
		holder.icon = holder.fv(R.id.image_icon);

		holder.setOnCellClickListener(new ReAbstractViewHolder.OnItemViewClickListener() {
			@Override
			public void onItemViewClick(int position, ReAbstractViewHolder viewHolder) {
				// Positions past the end of the list are ignored instead of throwing from
				// items.get.
				if(listener != null && items.size() > position) {
					listener.OnItemClick(position, items.get(position));
				}
			}

			@Override
			public boolean onItemViewLongClick(int position, ReAbstractViewHolder viewHolder) {
				return false;
			}
		});

		return holder;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public class FolderHolder extends ReAbstractViewHolder {
		TextView name;
		ImageView icon;

		public FolderHolder(View itemView) {
			super(itemView);
		}
	}
}
