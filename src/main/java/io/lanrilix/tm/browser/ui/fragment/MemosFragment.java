/*
 * Shows the user's memos in a list fetched through Api and sorted newest first, with a delete mode
 * where rows can be selected and removed. onCreateView builds the list, then requests memos. Each
 * Api reply arrives in handleApiMessage, which refills the list and reports the selection through
 * onCheckChanged. Requests raise progress through the listener and every reply dismisses it.
 */
package io.lanrilix.tm.browser.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import io.lanrilix.tm.browser.R;
import io.lanrilix.tm.browser.adapter.MemoAdapter;
import io.lanrilix.tm.browser.base.BaseFragment;
import io.lanrilix.tm.browser.data.MemoItem;
import io.lanrilix.tm.browser.network.Api;

import java.util.ArrayList;
import java.util.Collections;

public class MemosFragment extends BaseFragment {

	MemoFragmentListener listener;
	public interface MemoFragmentListener {
		public void onShowProgress();
		public void onDismissProgress();
		public void onCheckChanged(int count, boolean isAllSelected);
	}

	Api api;

	@Override
	public int getLayoutId() { return R.layout.fragment_memos; }

	LinearLayout emptyLayout;
	RecyclerView lv;
	LinearLayoutManager manager;
	MemoAdapter adapter;
	ArrayList<MemoItem> list;

	@Override public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override public void onCreateView(Bundle savedInstanceState) {
		// Api is created once; when the view is rebuilt it is pointed back at this fragment so
		// replies reach the current instance. initView runs before the request so the list and
		// adapter exist when results arrive.
		if (api == null) api = new Api(app, this);
		else api.setTarget(this);
		initView();
		api.getMemoList();
		if (listener != null) listener.onShowProgress();
	}

	@Override public void setUserVisibleHint(boolean isVisibleToUser) {
		// Refetches each time the page becomes visible. refreshList does nothing until
		// onCreateView has created api.
		if (isVisibleToUser) refreshList();
	}

	@SuppressWarnings("unchecked") @Override public void handleApiMessage(Message msg) {
		super.handleApiMessage(msg);
		// Progress is dismissed for every reply, whatever its code.
		if (listener != null) listener.onDismissProgress();
		switch (msg.what) {
			// Both codes carry a memos list; a failed result leaves the current list untouched.
			case 10006 : case 10007 :
				if (msg.getData().getBoolean("result")) {
					list.clear();
					ArrayList<MemoItem> memos = msg.getData().getParcelableArrayList("memos");
					list.addAll(memos);
					Collections.sort(list, MemoItem.COMPARATOR_DATE_DESC);
					adapter.notifyDataSetChanged();
					// A refill can change which memo sits at each position, so any selection is
					// cleared and the new count is reported.
					if (adapter.isDeleteMode()) {
						adapter.clearSelection();
						if (listener != null) listener.onCheckChanged(adapter.getSelectedList().size(), adapter.isSelectedAll());
					}
					emptyLayout.setVisibility(list.size() > 0 ? View.GONE : View.VISIBLE);
				}
			break;
		}
	}

	private void initView() {
		emptyLayout = fv(R.id.layout_empty);
		lv = fv(R.id.lv);
		list = new ArrayList<>();
		manager = new GridLayoutManager(getActivity(), 1);
		lv.setLayoutManager(manager);
		adapter = new MemoAdapter(getActivity(), R.layout.item_memo, sp.getLoginEmail(), list, new MemoAdapter.MemoAdapterListener() {
			@Override public void OnItemClick(int position, MemoItem item) {
				// Taps do nothing outside delete mode. Inside it, the position goes to
				// adapter.select and the new count and all-selected state are reported.
				if (adapter.isDeleteMode()) {
					adapter.select(position);
					if (listener != null) listener.onCheckChanged(adapter.getSelectedList().size(), adapter.isSelectedAll());
				}
			}

			@Override public void OnItemLongClick(int position, MemoItem item) {

			}

			@Override public void onMemoClicked(int position, MemoItem item) {
			}
		});
		lv.setAdapter(adapter);

	}



	public void refreshList() {
		if (api == null) return;
		api.getMemoList();
		if (listener != null) listener.onShowProgress();
	}

	public void setDeleteMode(boolean isDeleteMode) {
		// Ignored while detached or before initView has built the adapter.
		if (getActivity() == null) return;
		if (adapter == null) return;
		adapter.setDeleteMode(isDeleteMode);
	}

	public void setDeleteAllSelected(boolean isAllSelected) {
		if (getActivity() == null) return;
		if (adapter == null) return;
		if (!adapter.isDeleteMode()) return;

		// Acts only in delete mode: it selects or clears every row, then reports the resulting
		// count.
		if (isAllSelected) {
			adapter.setAllSelection();
		} else {
			adapter.clearSelection();
		}
		if (listener != null) listener.onCheckChanged(adapter.getSelectedList().size(), adapter.isSelectedAll());

	}

	public void deleteSelectedItem() {
		if (getActivity() == null) return;
		if (adapter == null) return;
		if (!adapter.isDeleteMode()) return;

		// Sends one delete request, with one progress call, per selected memo; with nothing
		// selected no request is made.
		for (MemoItem item : adapter.getSelectedList()) {
			if (listener != null) listener.onShowProgress();
			api.deleteMemo(item);
		}
	}

	public void setListener(MemoFragmentListener listener) {
		this.listener = listener;
	}
}
