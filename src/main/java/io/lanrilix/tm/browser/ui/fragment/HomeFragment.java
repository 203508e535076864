/*
 * Builds the browser home screen: a quickmark grid, a team selector and a feed of recent videos,
 * bookmarks, readings and memos. refreshMainList picks the source. In private mode it reads
 * everything synchronously from db. Otherwise it sends API requests whose replies arrive in
 * handleApiMessage, where each feed reply appends to feedingList, re-sorts it newest first and
 * copies at most 15 items into list, the list given to FeedingAdapter. initView creates the views
 * and adapters that refreshMainList touches, so it must run first; onCreateView makes that order.
 * Navigation and team changes go to the host through the HomeFragmentListener given to
 * setListener.
 */
package io.lanrilix.tm.browser.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.SwipeDismissBehavior;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.lanrilix.tm.browser.R;
import io.lanrilix.tm.browser.adapter.FeedingAdapter;
import io.lanrilix.tm.browser.adapter.QuickmarkAdapter;
import io.lanrilix.tm.browser.adapter.ReAdapter;
import io.lanrilix.tm.browser.adapter.TeamAdapter;
import io.lanrilix.tm.browser.base.BaseFragment;
import io.lanrilix.tm.browser.base.ExpandLayout;
import io.lanrilix.tm.browser.common.Common;
import io.lanrilix.tm.browser.common.Util;
import io.lanrilix.tm.browser.data.BookmarkItem;
import io.lanrilix.tm.browser.data.FeedingItem;
import io.lanrilix.tm.browser.data.MemoItem;
import io.lanrilix.tm.browser.data.ReadingItem;
import io.lanrilix.tm.browser.data.TeamItem;
import io.lanrilix.tm.browser.data.VideoItem;
import io.lanrilix.tm.browser.network.Api;
import io.lanrilix.tm.browser.ui.ContentActivity;
import io.lanrilix.tm.browser.ui.TeamActivity;

import java.util.ArrayList;
import java.util.Collections;

public class HomeFragment extends BaseFragment
{
	/**
	 * Handles quickmark taps: the placeholder item opens the add-bookmark screen, a non-folder
	 * bookmark opens its URL through the listener, and a folder tap does nothing.
	 */
	ReAdapter.ReOnItemClickListener quickmarkListener = new ReAdapter.ReOnItemClickListener()
	{
		@Override
		public void OnItemClick(int position, Object item)
		{
			BookmarkItem bookmarkItem = (BookmarkItem)item;
			// The placeholder carries only this id; refreshMainList always appends it in private
			// mode, and the 10003 reply appends it only for team leaders.
			if(bookmarkItem.getBookmarkId().equalsIgnoreCase(Common.TMBR_BOOKMAKR_ADD_ID))
			{
				// Opens ContentActivity as content type 5, targeting the root folder of the
				// current team; it is started from the activity with request code 1005, so the
				// activity gets the result.
				Intent addBookmark = new Intent(getActivity(), ContentActivity.class);
				addBookmark.putExtra("parent_idx", Common.TMBR_BOOKMARK_FOLDER_ROOT_ID); // for folder id
				addBookmark.putExtra("content_type", 5); // content type
				addBookmark.putExtra("team_idx", sp.getCurrentTeamId()); // current team id
				getActivity().startActivityForResult(addBookmark, 1005);
				// Returns early so the placeholder, which has no URL set, never reaches
				// goToBrowser.
				return;
			}
			if(!bookmarkItem.isFolder() && listener != null)
				listener.goToBrowser(bookmarkItem.getUrl());
		}

		@Override
		public void OnItemLongClick(int position, Object item)
		{

		}
	};

	/**
	 * Team selection: stores the tapped team as current in sp, tells the host, then highlights the
	 * id read back from sp and folds the team panel with its arrow reset.
	 */
	TeamAdapter.TeamAdapterListener teamListener = new TeamAdapter.TeamAdapterListener()
	{
		@Override
		public void OnItemClick(int position, TeamItem item)
		{
			sp.setCurrentTeamId(item.getTeamId());

			if(listener != null)
				listener.onHomeSelected(item.getTeamId());
			teamAdapter.setSelectedId(sp.getCurrentTeamId());
			// The null check covers a tap arriving before initView has assigned the panel.
			if(teamExpandLayout != null) {
				teamExpandLayout.collapse(true);
				teamExpandImage.setImageResource(R.drawable.ic_round_expand_more_gray_4_24);
			}
		}

		@Override
		public void OnItemLongClick(int position, TeamItem item)
		{

		}

		@Override
		public void onInfoButtonClicked(int position, TeamItem item)
		{

		}
	};

	/**
	 * Routes feed taps by item type; an item whose matching payload is null is ignored.
	 */
	FeedingAdapter.FeedingAdapterListener feedListener = new FeedingAdapter.FeedingAdapterListener()
	{
		@Override
		public void OnItemClick(int position, FeedingItem feedingItem)
		{
			if(feedingItem == null)
				return;

			// feed types: 0 video, 1 bookmark, 2 reading, 3 memo
			switch(feedingItem.getType())
			{
				case FeedingItem.TYPE_VIDEO:
					// Videos open ContentActivity as content type 0 with the video URL, started
					// from the fragment with no result expected.
					if(feedingItem.getVideoItem() != null)
					{
						VideoItem videoItem = feedingItem.getVideoItem();
						Intent videoDetail = new Intent(getActivity(), ContentActivity.class);
						videoDetail.putExtra("content_type", 0);
						videoDetail.putExtra("video_url", videoItem.getUrl());
						startActivity(videoDetail);
					}
					break;
				case FeedingItem.TYPE_BOOKMARK:
					if(listener != null && feedingItem.getBookmarkItem() != null)
					{
						BookmarkItem bookmarkItem = feedingItem.getBookmarkItem();
						// Folders and bookmarks with an empty URL are skipped, so only real links
						// reach the browser.
						if(!bookmarkItem.isFolder() && !TextUtils.isEmpty(bookmarkItem.getUrl()))
							listener.goToBrowser(bookmarkItem.getUrl());
					}
					break;
				case FeedingItem.TYPE_READING:
					if(listener != null && feedingItem.getReadingItem() != null)
					{
						final ReadingItem item = feedingItem.getReadingItem();
						if(!TextUtils.isEmpty(item.getReadingUrl()))
						{
							// update
							if(!item.isReadingDone())
							{
								item.setReadingDone(true);
								if(sp.isPrivateMode())
									db.insertOrUpdateReadingItem(item);
								else
									api.addOrEditReaded(item);
							}
							listener.goToBrowser(item.getReadingUrl());
						}
					}
					break;
				case FeedingItem.TYPE_MEMO:
					// Memos open ContentActivity as content type 3.
					if(feedingItem.getMemoItem() != null)
					{
						MemoItem memoItem = feedingItem.getMemoItem();
						Intent memoDetail = new Intent(getActivity(), ContentActivity.class);
						memoDetail.putExtra("content_type", 3);
						startActivity(memoDetail);
					}
					break;
			}
		}

		@Override
		public void OnItemLongClick(int position, FeedingItem item)
		{

		}
	};

	/**
	 * Creates a new fragment on every call; none is kept in a static field.
	 */
	public static HomeFragment newInstance()
	{
		return new HomeFragment();
	}

	/**
	 * Its spinner is turned off in setMainTeam, not in the refresh callback.
	 */
	SwipeRefreshLayout refreshLayout;
	HomeFragmentListener listener;
	TeamAdapter	teamAdapter;
	RecyclerView teamLv;
	LinearLayoutManager teamManager;
	/**
	 * The list passed to TeamAdapter; after setMainTeam its entry 0 is always the private
	 * pseudo-team.
	 */
	ArrayList<TeamItem> teamList;

	QuickmarkAdapter bookmarkAdapter;
	RecyclerView bookmarkLv;
	LinearLayoutManager bookmarkManager;
	/**
	 * The list passed to QuickmarkAdapter: quick bookmarks, sometimes followed by the add
	 * placeholder.
	 */
	ArrayList<BookmarkItem> bookmarkList;

	FeedingAdapter feedAdapter;
	RecyclerView feedLv;
	LinearLayoutManager feedManager;
	/**
	 * All feed items gathered since the last refresh, without a size limit; refreshMainList clears
	 * it in team mode and the API replies add to it.
	 */
	ArrayList<FeedingItem> feedingList;
	/**
	 * At most 15 newest feed items. This is the instance given to FeedingAdapter in initView, so
	 * code clears and refills it in place rather than assigning a new list.
	 */
	ArrayList<FeedingItem> list;

	LinearLayout emptyFeedLayout;
	ExpandLayout feedExpand;
	ImageButton feedHandleButton;


	// banner
	CardView bannerCardView;
	RelativeLayout bannerLayout;
	Button bannerTryButton;
	ImageButton bannerCloseButton;

	// header
	ImageButton menuButton;
	Button searchButton;

	// team
	LinearLayout teamInfoLayout;
	TextView teamNameText;
	TextView teamCountText;
	ImageButton teamSettingButton;
	LinearLayout teamExpandButton;
	ImageView teamExpandImage;
	ExpandLayout teamExpandLayout;

	LinearLayout teamFeedLayout;

	/**
	 * Created once per fragment instance; on view re-creation it is retargeted, so replies keep
	 * reaching this fragment's handleApiMessage.
	 */
	Api api;

	/**
	 * Callbacks to the host activity; every call site checks listener for null first, so the
	 * fragment works without a host listener.
	 */
	public interface HomeFragmentListener
	{
		void onHomeSelected(String teamId);
		void onMenuButtonClicked();
		void onRefreshButtonClicked();
		void visibleUrlLayout(boolean isVisible, String url);
		void goToBrowser(String url);
	}

	@Override
	public int getLayoutId()
	{
		return R.layout.fragment_home;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
	}

	@Override
	public void onCreateView(Bundle savedInstanceState)
	{
		// The first view creation builds the Api; later ones reuse it and only call setTarget with
		// this fragment.
		if(api == null)
			api = new Api(app, this);
		else
			api.setTarget(this);
		// initView must follow the Api setup, because it ends in refreshMainList, which in team
		// mode sends requests through api.
		initView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		super.setUserVisibleHint(isVisibleToUser);
		// Reloads the home content each time the fragment becomes visible, once its views exist.
		if(isVisibleToUser && getView() != null)
			refreshMainList();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Handles API replies by msg.what. Each branch acts only when the reply's "result" flag is
	 * true; a failed reply leaves the lists and views unchanged.
	 */
	@Override
	public void handleApiMessage(Message msg)
	{
		super.handleApiMessage(msg);

		// The current team is looked up once; only the quickmark branch uses it, to decide whether
		// to add the placeholder.
		TeamItem team = app.getMyTeam(sp.getCurrentTeamId());

		if(msg.what == 10003)
		{
			// Quickmark reply: rebuilds bookmarkList from the items flagged quick, so bookmarks
			// without the flag are dropped.
			if(msg.getData().getBoolean("result"))
			{
				bookmarkList.clear();
				ArrayList<BookmarkItem> list = msg.getData().getParcelableArrayList("bookmarks");
				if(list != null && list.size() > 0)
				{
					for(BookmarkItem item : list)
					{
						if(item.isQuick())
							bookmarkList.add(item);
					}
				}
				if(team.isTeamLeader())
					bookmarkList.add(new BookmarkItem().setBookmarkId(Common.TMBR_BOOKMAKR_ADD_ID));
				bookmarkAdapter.notifyDataSetChanged();
			}
		}
		else if(msg.what == 10018)
		{
			// Feed bookmark reply: folders are skipped, and each bookmark becomes a TYPE_BOOKMARK
			// feed item dated by its registration date.
			if(msg.getData().getBoolean("result"))
			{
				ArrayList<BookmarkItem> list = msg.getData().getParcelableArrayList("bookmarks");
				if(list != null && list.size() > 0)
				{
					for(BookmarkItem item : list)
					{
						if(!item.isFolder())
						{
							FeedingItem feedingItem = new FeedingItem();
							feedingItem.setTeamId(sp.getCurrentTeamId());
							feedingItem.setType(FeedingItem.TYPE_BOOKMARK);
							feedingItem.setRegDate(item.getRegDate());
							feedingItem.setBookmarkItem(item);
							feedingList.add(feedingItem);
						}
					}
				}
				// The four feed replies can arrive in any order, so each one re-sorts the whole
				// list and re-trims it. Example: 10 videos and then 10 bookmarks leave the 15
				// newest of the 20 on screen once both have arrived.
				Collections.sort(feedingList, FeedingItem.FEED_REG_DATE_DESC);

				if(this.list == null)
					this.list = new ArrayList<>();
				this.list.clear();
				for(FeedingItem item : feedingList)
				{
					// The loop still walks every item, but nothing is added once 15 are present;
					// null items are skipped.
					if(item != null && this.list.size() < 15)
						this.list.add(item);
				}

				if(feedAdapter != null)
					feedAdapter.notifyDataSetChanged();

				// With no items, the empty placeholder shows and the feed list is hidden;
				// otherwise the reverse.
				emptyFeedLayout.setVisibility(this.list.size()> 0 ? View.GONE: View.VISIBLE);
				feedLv.setVisibility(this.list.size() > 0 ? View.VISIBLE : View.GONE);
			}
		}
		else if(msg.what == 10015)
		{
			// Reading reply: each reading becomes a TYPE_READING feed item dated by getRegDate.
			if(msg.getData().getBoolean("result"))
			{
				ArrayList<ReadingItem> list = msg.getData().getParcelableArrayList("readings");
				if(list != null && list.size() > 0)
				{
					for(ReadingItem item : list)
					{
						FeedingItem feedingItem = new FeedingItem();
						feedingItem.setTeamId(sp.getCurrentTeamId());
						feedingItem.setType(FeedingItem.TYPE_READING);
						feedingItem.setRegDate(item.getRegDate());
						feedingItem.setReadingItem(item);
						feedingList.add(feedingItem);
					}
				}
				Collections.sort(feedingList, FeedingItem.FEED_REG_DATE_DESC);

				if(this.list == null)
					this.list = new ArrayList<>();
				this.list.clear();
				for(FeedingItem item : feedingList)
				{
					if(item != null && this.list.size() < 15)
						this.list.add(item);
				}

				if(feedAdapter != null)
					feedAdapter.notifyDataSetChanged();

				emptyFeedLayout.setVisibility(this.list.size()> 0 ? View.GONE: View.VISIBLE);
				feedLv.setVisibility(this.list.size() > 0 ? View.VISIBLE : View.GONE);
			}
		}
		else if(msg.what == 10006)
		{
			// Memo reply. Memos reach the feed only this way; refreshPrivateFeedList reads no
			// memos.
			if(msg.getData().getBoolean("result"))
			{
				ArrayList<MemoItem> list = msg.getData().getParcelableArrayList("memos");
				if(list != null && list.size() > 0)
				{
					for(MemoItem item : list)
					{
						FeedingItem feedingItem = new FeedingItem();
						feedingItem.setTeamId(sp.getCurrentTeamId());
						feedingItem.setType(FeedingItem.TYPE_MEMO);
						feedingItem.setRegDate(item.getRegDate());
						feedingItem.setMemoItem(item);
						feedingList.add(feedingItem);
					}
				}
				Collections.sort(feedingList, FeedingItem.FEED_REG_DATE_DESC);

				if(this.list == null)
					this.list = new ArrayList<>();
				this.list.clear();
				for(FeedingItem item : feedingList)
				{
					if(item != null && this.list.size() < 15)
						this.list.add(item);
				}

				if(feedAdapter != null)
					feedAdapter.notifyDataSetChanged();

				emptyFeedLayout.setVisibility(this.list.size()> 0 ? View.GONE: View.VISIBLE);
				feedLv.setVisibility(this.list.size() > 0 ? View.VISIBLE : View.GONE);
			}
		}
		else if(msg.what == 10020)
		{
			// Video reply: the same merge, sort and 15-item trim as the other feed replies.
			if(msg.getData().getBoolean("result"))
			{
				ArrayList<VideoItem> list = msg.getData().getParcelableArrayList("videos");
				if(list != null && list.size() > 0)
				{
					for(VideoItem item : list)
					{
						FeedingItem feedingItem = new FeedingItem();
						feedingItem.setTeamId(sp.getCurrentTeamId());
						feedingItem.setType(FeedingItem.TYPE_VIDEO);
						feedingItem.setRegDate(item.getRegDate());
						feedingItem.setVideoItem(item);
						feedingList.add(feedingItem);
					}
				}
				Collections.sort(feedingList, FeedingItem.FEED_REG_DATE_DESC);

				if(this.list == null)
					this.list = new ArrayList<>();
				this.list.clear();
				for(FeedingItem item : feedingList)
				{
					if(item != null && this.list.size() < 15)
						this.list.add(item);
				}

				if(feedAdapter != null)
					feedAdapter.notifyDataSetChanged();

				emptyFeedLayout.setVisibility(this.list.size()> 0 ? View.GONE: View.VISIBLE);
				feedLv.setVisibility(this.list.size() > 0 ? View.VISIBLE : View.GONE);
			}
		}
	}

	/**
	 * Looks up the views with fv, wires their listeners, builds the three lists and adapters, and
	 * ends with refreshMainList, which needs all of these assigned.
	 */
	private void initView()
	{
		refreshLayout = fv(R.id.swipe_refresh_layout);
		// Pull-to-refresh reloads the content and then tells the host.
		refreshLayout.setOnRefreshListener(() ->
		{
			refreshMainList();
			if(listener != null)
				listener.onRefreshButtonClicked();
		});

		bannerCardView = fv(R.id.cardview_banner);
		// Must follow the bannerCardView lookup, because it reads the card's layout params.
		implementSwipeDismiss();

		bannerLayout = fv(R.id.layout_banner);

		bannerTryButton = fv(R.id.button_banner_try);
		// Launches the package named by Common.PACKAGE_TM_FILEMANAGER; refreshMainList shows the
		// banner only while that package is not installed.
		bannerTryButton.setOnClickListener(v -> Util.launchApp(getActivity(), Common.PACKAGE_TM_FILEMANAGER));

		bannerCloseButton = fv(R.id.button_banner_close);
		bannerCloseButton.setOnClickListener(v -> bannerClose());

		menuButton = fv(R.id.button_menu);
		menuButton.setVisibility(View.VISIBLE);
		menuButton.setOnClickListener(view ->
		{
			if(listener != null)
				listener.onMenuButtonClicked();
		});

		searchButton = fv(R.id.button_search);
		searchButton.setOnClickListener(view ->
		{
			if(listener != null)
				listener.visibleUrlLayout(true, "");
		});

		teamInfoLayout = fv(R.id.layout_team_info);
		// Hidden at first; refreshMainList shows it only for logged-in users.
		teamInfoLayout.setVisibility(View.GONE);

		teamNameText = fv(R.id.text_team_name);
		teamCountText = fv(R.id.text_team_member_count);

		teamSettingButton = fv(R.id.button_team_setting);
		teamSettingButton.setOnClickListener(view ->
		{
			// go to team setting page
			Intent intent = new Intent(getActivity(), TeamActivity.class);
			intent.putExtra("team_id", sp.getCurrentTeamId());
			getActivity().startActivityForResult(intent, 1003);
		});

		teamLv = fv(R.id.lv_team);
		// A GridLayoutManager with a span of 1 lays items out as a single vertical column.
		teamManager = new GridLayoutManager(getActivity(), 1);
		teamLv.setLayoutManager(teamManager);
		teamList = new ArrayList<>();
		teamAdapter = new TeamAdapter(getActivity(), R.layout.item_team, teamList, teamListener);
		teamAdapter.setEmail(sp.getLoginEmail());
		teamLv.setAdapter(teamAdapter);
		teamLv.setHasFixedSize(true);

		bookmarkLv = fv(R.id.lv_bookmark_private);
		bookmarkList = new ArrayList<>();
		// The number of quickmark columns comes from the quickmark_count integer resource.
		bookmarkManager = new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.quickmark_count));
		bookmarkLv.setLayoutManager(bookmarkManager);
		bookmarkAdapter = new QuickmarkAdapter(getActivity(), R.layout.item_quickmark, bookmarkList, quickmarkListener);
		bookmarkLv.setAdapter(bookmarkAdapter);

		teamFeedLayout = fv(R.id.layout_team_feed);
		teamFeedLayout.setVisibility(View.GONE);

		feedLv = fv(R.id.lv_team_feeding);
		feedingList = new ArrayList<>();
		list = new ArrayList<>();
		feedManager = new GridLayoutManager(getActivity(), 1);
		feedLv.setLayoutManager(feedManager);
		// The adapter gets the trimmed list, not feedingList, so at most 15 items are shown.
		feedAdapter = new FeedingAdapter(getActivity(), R.layout.item_feed, sp.getLoginEmail(), list, feedListener);
		feedLv.setAdapter(feedAdapter);
		emptyFeedLayout = fv(R.id.layout_feed_empty);

		feedExpand = fv(R.id.expand_team_feed);
		// Without animation, the feed panel starts expanded and the team panel starts collapsed.
		feedExpand.expand(false);
		feedHandleButton = fv(R.id.button_feed_handle);
		feedHandleButton.setOnClickListener(view ->
		{
			if(feedExpand.isExpanded())
				feedExpand.collapse(true);
			else
				feedExpand.expand(true);

			feedHandleButton.setImageResource(feedExpand.isExpanded() ? R.drawable.ic_round_expand_more_gray_4_24 : R.drawable.ic_round_expand_less_gray_4_24);
		});

		teamExpandButton = fv(R.id.layout_team_select);
		// The lambda uses teamExpandLayout and teamExpandImage, which are assigned just below;
		// this works because it runs only on a later click.
		teamExpandButton.setOnClickListener(view ->
		{
			if(teamExpandLayout.isExpanded())
			{
				teamExpandLayout.collapse(true);
				teamExpandImage.setImageResource(R.drawable.ic_round_expand_more_gray_4_24);
			}
			else
			{
				teamExpandLayout.expand(true);
				teamExpandImage.setImageResource(R.drawable.ic_round_expand_less_gray_4_24);
			}
		});
		teamExpandImage = fv(R.id.image_team_select);
		teamExpandLayout = fv(R.id.layout_expend_team);
		teamExpandLayout.collapse(false);

		refreshMainList();
	}

	/**
	 * Stops the refresh spinner and rebuilds teamList with the private pseudo-team at index 0
	 * ahead of the given teams. A null list leaves only the private entry. The current team from
	 * sp is then marked selected.
	 */
	public void setMainTeam(ArrayList<TeamItem> list)
	{
		if(refreshLayout != null)
		{
			if(refreshLayout.isRefreshing())
				refreshLayout.setRefreshing(false);
		}

		if(teamList == null)
			teamList = new ArrayList<>();
		else
			teamList.clear();

		if(list != null)
			teamList.addAll(list);
		teamList.add(0, new TeamItem().setName("me (private)").setMyRole("leader").setTeamId(Common.TMBR_PRIVATE_TEAM_ID));
		teamAdapter.setSelectedId(sp.getCurrentTeamId());
	}

	/**
	 * Refreshes the banner, quickmarks, feed and team header for the current mode.
	 */
	public void refreshMainList()
	{
		boolean hasTMFileManagerPackage = Util.isPackageInstalled(getActivity(), Common.PACKAGE_TM_FILEMANAGER);
		// main banner
		if(!hasTMFileManagerPackage && sp.isDelayedShowADTMFileManager() && sp.isPrivateMode())
			bannerLayout.setVisibility(View.VISIBLE);
		else
			bannerLayout.setVisibility(View.GONE);

		// quickmark, feed list
		if(sp.isPrivateMode())
		{
			// In private mode quickmarks come from db, and the add placeholder is always appended,
			// unlike team mode, where only leaders get it.
			if(bookmarkList == null)
				bookmarkList = new ArrayList<>();
			bookmarkList.clear();
			bookmarkList.addAll(db.getQuickmarkItems());
			bookmarkList.add(new BookmarkItem().setBookmarkId(Common.TMBR_BOOKMAKR_ADD_ID));
			bookmarkAdapter.notifyDataSetChanged();

			refreshPrivateFeedList();

			if(teamNameText != null)
			{
				teamNameText.setVisibility(View.VISIBLE);
				teamNameText.setText("me (private)");
			}

			// When logged out, the team list is reset to the private entry alone.
			if(!sp.isLogined())
				setMainTeam(null); // refresh team list
		}
		else
		{
			// The sources list is cleared here so the coming replies build on an empty list; the
			// displayed list keeps its old items until the first reply refills it.
			if(feedingList == null)
				feedingList = new ArrayList<>();
			feedingList.clear();

			// The five requests below are sent one after another without waiting; their results
			// come back through handleApiMessage in whatever order they arrive.
			TeamItem currentTeamItem = app.getMyTeam(sp.getCurrentTeamId());
			// request public bookmarks
			api.getBookmarkList("", currentTeamItem.getTeamId()); // quickmark

			// request video, bookmark, reading, memo list
			api.getVideoList();
			api.getBookmarkList(currentTeamItem.getTeamId());
			api.getReadingList();
			api.getMemoList();

			if(teamNameText != null)
			{
				teamNameText.setVisibility(View.VISIBLE);
				teamNameText.setText(currentTeamItem.getName());
			}
			// A team leader sees the settings icon; other members see the info icon.
			teamSettingButton.setImageResource(currentTeamItem.isTeamLeader() ? R.drawable.ic_round_setting_gray_4_24 : R.drawable.ic_round_info_gray_4_24);

			if(teamCountText != null)
				teamCountText.setText("" + currentTeamItem.getMemberCount());
		}
		// In private mode the member count and the settings button are hidden, whichever branch
		// ran.
		teamCountText.setVisibility(sp.isPrivateMode() ? View.GONE : View.VISIBLE);
		teamSettingButton.setVisibility(sp.isPrivateMode() ? View.GONE : View.VISIBLE);

		teamFeedLayout.setVisibility(View.VISIBLE);
		teamInfoLayout.setVisibility(sp.isLogined() ? View.VISIBLE : View.GONE);
	}

	/**
	 * Builds the private feed synchronously from db: videos, non-folder bookmarks and readings,
	 * merged, sorted newest first by FEED_REG_DATE_DESC and trimmed to 15, as in the API path.
	 */
	public void refreshPrivateFeedList()
	{
		if(feedingList == null)
			feedingList = new ArrayList<>();
		feedingList.clear();

		// get videos
		ArrayList<VideoItem> videoItemList = new ArrayList<>();
		videoItemList.addAll(db.getVideoItems());
		if(videoItemList.size() > 0)
		{
			for(VideoItem videoItem : videoItemList)
			{
				FeedingItem feedingItem = new FeedingItem();
				feedingItem.setTeamId(sp.getCurrentTeamId());
				feedingItem.setType(FeedingItem.TYPE_VIDEO);
				feedingItem.setRegDate(videoItem.getRegDate());
				feedingItem.setVideoItem(videoItem);
				feedingList.add(feedingItem);
			}
		}

		// get bookmarks
		ArrayList<BookmarkItem> bookmarks = new ArrayList<>();
		bookmarks.addAll(db.getBookmarkItems());
		if(bookmarks.size() > 0)
		{
			for(BookmarkItem bookmarkItem : bookmarks)
			{
				if(!bookmarkItem.isFolder())
				{
					FeedingItem feedingItem = new FeedingItem();
					feedingItem.setTeamId(sp.getCurrentTeamId());
					feedingItem.setType(FeedingItem.TYPE_BOOKMARK);
					feedingItem.setRegDate(bookmarkItem.getRegDate());
					feedingItem.setBookmarkItem(bookmarkItem);
					feedingList.add(feedingItem);
				}
			}
		}

		// get readings
		ArrayList<ReadingItem> readings = new ArrayList<>();
		readings.addAll(db.getReadingItems());
		if(readings.size() > 0)
		{
			for(ReadingItem readingItem : readings)
			{
				FeedingItem feedingItem = new FeedingItem();
				feedingItem.setTeamId(sp.getCurrentTeamId());
				feedingItem.setType(FeedingItem.TYPE_READING);
				// Readings are dated by getReadingAt, turned into a string for setRegDate, unlike
				// the other types, which use getRegDate.
				feedingItem.setRegDate("" + readingItem.getReadingAt());
				feedingItem.setReadingItem(readingItem);
				feedingList.add(feedingItem);
			}
		}

		// sort
		Collections.sort(feedingList, FeedingItem.FEED_REG_DATE_DESC);

		// 최신 15개만
		if(list == null)
			list = new ArrayList<>();
		list.clear();
		for(FeedingItem item : feedingList)
		{
			if(item != null && list.size() < 15)
				list.add(item);
		}

		if(feedAdapter != null)
			feedAdapter.notifyDataSetChanged();

		// The empty placeholder and the feed list show in turn, as in handleApiMessage.
		emptyFeedLayout.setVisibility(list.size()> 0 ? View.GONE: View.VISIBLE);
		feedLv.setVisibility(list.size() > 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * Makes the banner card swipe-dismissible from start to end. Dismissing records the delay
	 * through sp and hides the card. The cast requires the card's parent to be a
	 * CoordinatorLayout, or it throws ClassCastException.
	 */
	private void implementSwipeDismiss()
	{
		SwipeDismissBehavior<CardView> swipe = new SwipeDismissBehavior<>();
		swipe.setSwipeDirection(SwipeDismissBehavior.SWIPE_DIRECTION_START_TO_END);
		swipe.setListener(new SwipeDismissBehavior.OnDismissListener()
		{
			@Override
			public void onDismiss(View view)
			{
				sp.setDelayShowAdTMFileManager();
				bannerCardView.setVisibility(View.GONE);
			}

			@Override
			public void onDragStateChanged(int state)
			{

			}
		});

		CoordinatorLayout.LayoutParams coordinatorLayoutParams = (CoordinatorLayout.LayoutParams) bannerCardView.getLayoutParams();
		coordinatorLayoutParams.setBehavior(swipe);
	}

	/**
	 * The close button slides the banner out to the right. Only when the animation ends does it
	 * record the delay through sp and hide the card, as a swipe does.
	 */
	private void bannerClose()
	{
		Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right);
		animation.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationEnd(Animation animation)
			{
				sp.setDelayShowAdTMFileManager();
				bannerCardView.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{

			}

			@Override
			public void onAnimationStart(Animation animation)
			{
			}
		});

		bannerCardView.startAnimation(animation);
	}

	/**
	 * Sets the host callback used by every tap and refresh handler; until it is set, those calls
	 * are skipped.
	 */
	public void setListener(HomeFragmentListener listener)
	{
		this.listener = listener;
	}
}
