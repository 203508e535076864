/*
 * Shows a tabbed content screen (videos, bookmarks, readings, and a memos tab for non-private
 * teams) together with a draggable YouTube player that has a playlist beneath it. onCreate builds
 * the team list with a private entry at the front and restores or picks the current team. It then
 * runs initView, initFragment, setupTitle and initPlaylist in that order, because each step reads
 * fields the earlier ones set. Page fragments report back through listener callbacks: selection
 * counts redraw the title bar, progress requests are counted in requestCount, and onVideoPlay
 * passes a list and a video id to the playlist and the player. Player state callbacks move through
 * the playlist when a video ends and keep the fullscreen flag in step with the back button.
 */
package io.lanrilix.tm.browser.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.github.pedrovgs.DraggableListener;
import com.github.pedrovgs.DraggablePanel;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

import io.lanrilix.tm.browser.R;
import io.lanrilix.tm.browser.adapter.TeamAdapter;
import io.lanrilix.tm.browser.base.BaseActivity;
import io.lanrilix.tm.browser.base.ExpandLayout;
import io.lanrilix.tm.browser.common.Common;
import io.lanrilix.tm.browser.common.LogUtil;
import io.lanrilix.tm.browser.common.Util;
import io.lanrilix.tm.browser.data.BookmarkItem;
import io.lanrilix.tm.browser.data.TeamItem;
import io.lanrilix.tm.browser.data.VideoItem;
import io.lanrilix.tm.browser.network.Api;
import io.lanrilix.tm.browser.ui.dialog.ContentMenuPopup;
import io.lanrilix.tm.browser.ui.dialog.MessageDialog;
import io.lanrilix.tm.browser.ui.fragment.BookmarksFragment;
import io.lanrilix.tm.browser.ui.fragment.MemosFragment;
import io.lanrilix.tm.browser.ui.fragment.PlaylistFragment;
import io.lanrilix.tm.browser.ui.fragment.ReadingFragment;
import io.lanrilix.tm.browser.ui.fragment.VideosFragment;

import java.util.ArrayList;
import java.util.List;

public class ContentActivity extends BaseActivity implements ReadingFragment.ReadingFragmentListener, VideosFragment.VideoFragmentListener, BookmarksFragment.BookmarkFragmentListener,MemosFragment.MemoFragmentListener, YouTubePlayer.PlayerStateChangeListener, YouTubePlayer.OnFullscreenListener, PlaylistFragment.PlaylistFragmentListener {
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate, so the team list, the
     * current team and the delete-selection state survive recreation of the activity.
     */
    private static final String KEY_TEAM_LIST = "team_list";
    private static final String KEY_CURRENT_TEAM = "current_team";
    private static final String KEY_SELECTED_MODE = "selected_mode";
    private static final String KEY_SELECTED_COUNT = "selected_count";
    private static final String KEY_SELECTED_ALL = "selected_all";

    ImageButton backButton, selectButton, trashButton, expandButton, moreButton;
    TextView titleText;
    TabLayout  tabLayout;
    ViewPager viewPager;

    ExpandLayout teamExpandLayout;
    RecyclerView teamLv;
    LinearLayoutManager manager;

    Api api;
    TeamAdapter teamAdapter;
    VideosFragment videosFragment;
    BookmarksFragment bookmarksFragment;
    ReadingFragment readingFragment;
    MemosFragment memosFragment;

    ViewPagerAdapter pagerAdapter;
    Dialog progress;

    DraggablePanel draggablePanel;
    YouTubePlayerSupportFragment youTubePlayerSupportFragment;
    PlaylistFragment playlistFragment;
    YouTubePlayer player;

    ArrayList<TeamItem> teamList;
    TeamItem currentTeam;

    /**
     * Content mode taken from the "content_type" extra. Values 0 to 3 double as pager positions, 4
     * opens the bookmarks page at a folder, and 5 hides the tabs and skips the readings and memos
     * pages. onPageSelected overwrites it with the page position, so 4 or 5 lasts only until the
     * first page change.
     */
    int currentType = 1;

    /**
     * Number of onShowProgress calls not yet matched by onDismissProgress. The one dialog closes
     * only when this reaches zero or below.
     */
    int requestCount = 0;

    /**
     * Delete-selection state drawn by setupTitle. selectedCount and selectedAll are updated from
     * the active fragment through onCheckChanged and are reset whenever the mode is switched.
     */
    boolean selectedMode = false;
    int selectedCount = 0;
    boolean selectedAll = false;

    /**
     * Mirrors the player's fullscreen state through onFullscreen, so onBackPressed can leave
     * fullscreen before it finishes the activity.
     */
    boolean isFullScreen = false;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On SDK levels above 19 the status bar is drawn in the app's main color; the NewApi lint
        // suppression on onCreate covers these window calls.
        if (Build.VERSION.SDK_INT > 19) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.main));
        }
        setContentView(R.layout.activity_content);

        // An existing Api object is reused and only has its callback target pointed at this
        // activity.
        if (api == null) {
            api = new Api(app, this);
        } else {
            api.setTarget(this);
        }

        if (getIntent() != null) {
            // Without the extra the mode defaults to 1, which opens the bookmarks page.
            currentType = getIntent().getIntExtra("content_type", 1);
        }

        if (savedInstanceState == null) {
            // Works on a copy of the app's team list, so inserting the private entry below does
            // not change the app's own list.
            teamList = app.getMyTeams() == null ? null : new ArrayList<>(app.getMyTeams());
            if (teamList == null) {
                teamList = new ArrayList<>();
            }
            teamList.add(0, new TeamItem()
                    .setName("me (private)")
                    .setMyRole("leader")
                    .setTeamId(Common.TMBR_PRIVATE_TEAM_ID));

            // The team id stored in sp is looked up among the app's teams. If nothing is found, a
            // private placeholder is built the same way as the list's first entry.
            currentTeam = app.getMyTeam(sp.getCurrentTeamId());
            if (currentTeam == null) {
                currentTeam = new TeamItem()
                        .setName("me (private)")
                        .setMyRole("leader")
                        .setTeamId(Common.TMBR_PRIVATE_TEAM_ID);
            }
        } else {
            // On recreation the saved list already holds the private entry, so it is not added a
            // second time.
            teamList = savedInstanceState.getParcelableArrayList(KEY_TEAM_LIST);
            currentTeam = savedInstanceState.getParcelable(KEY_CURRENT_TEAM);

            selectedMode = savedInstanceState.getBoolean(KEY_SELECTED_MODE);
            selectedCount = savedInstanceState.getInt(KEY_SELECTED_COUNT);
            selectedAll = savedInstanceState.getBoolean(KEY_SELECTED_ALL);
        }

        // initView needs teamList and currentTeam for the adapter, initFragment needs currentTeam
        // to decide on the memos page, and setupTitle reads views created by both, so this order
        // must be kept.
        initView();
        initFragment();

        setupTitle(false, false);

        if (currentType == 5) {
            // Quick-mark mode is handed to the bookmarks fragment, which exists only after
            // initFragment has run.
            bookmarksFragment.setCurrentType(currentType);
        }

        // open the folder passed by intent
        if (currentType == 4) {
            BookmarkItem parent = getIntent().getParcelableExtra("parent_idx");
            // Deferred by 100 ms rather than called at once, giving the pager time to show the
            // bookmarks page. The null check covers the case where the fragment reference is gone
            // by then.
            viewPager.postDelayed(() -> {
                if (bookmarksFragment != null) {
                    bookmarksFragment.openFolder(parent);
                }
            }, 100);
        }

        // The player panel is set up last. A video id passed in the intent is played from the
        // player's init callback once the player exists.
        initPlaylist();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList(KEY_TEAM_LIST, teamList);
        outState.putParcelable(KEY_CURRENT_TEAM, currentTeam);

        outState.putBoolean(KEY_SELECTED_MODE, selectedMode);
        outState.putInt(KEY_SELECTED_COUNT, selectedCount);
        outState.putBoolean(KEY_SELECTED_ALL, selectedAll);
    }

    @Override
    public void onBackPressed() {
        // Back is handled in priority order: first minimize a visible, maximized panel, then leave
        // fullscreen, and only then finish.
        if (draggablePanel != null && draggablePanel.getVisibility() == View.VISIBLE && draggablePanel.isMaximized()) {
            draggablePanel.minimize();
        } else if (player != null && isFullScreen) {
            player.setFullscreen(false);
        } else {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // refresh list
        if (viewPager.getCurrentItem() == 0 && videosFragment != null) {
            // setUserVisibleHint(true) is used as the reload trigger for these fragments.
            // Bookmarks are refreshed when their page is current or in quick-mark mode, but only
            // if page 0 did not match first.
            videosFragment.setUserVisibleHint(true);
        } else if ((viewPager.getCurrentItem() == 1 || currentType == 5) && bookmarksFragment != null) {
            bookmarksFragment.refreshList(false);
        } else if (viewPager.getCurrentItem() == 2 && readingFragment != null) {
            readingFragment.setUserVisibleHint(true);
        } else if (viewPager.getCurrentItem() == 3 && memosFragment != null) {
            memosFragment.setUserVisibleHint(true);
        }
    }

    @Override
    public void onCheckChanged(int count, boolean allChecked) {
        // Stores the counts reported by the fragment and redraws the title without changing the
        // selection mode.
        selectedCount = count;
        selectedAll = allChecked;

        setupTitle(true, false);
    }

    @Override
    public void onShowProgress() {
        // Example: two fragments each call show, so the count is 2. The first dismissal brings it
        // to 1 and the dialog stays; the second brings it to 0 and closes it.
        requestCount++;
        showProgress();
    }

    @Override
    public void onDismissProgress() {
        requestCount--;
        if (requestCount <= 0)
            dismissProgress();
    }

    @Override
    public void onVideoPlay(ArrayList<VideoItem> list, String url) {
        // Collapses the team picker, if it is open, and resets its arrow icon before playback
        // starts.
        if (teamExpandLayout != null && teamExpandLayout.isExpanded()) {
            teamExpandLayout.collapse(true);
            expandButton.setImageResource(R.drawable.ic_round_expand_more_gray_4_24);
        }

        if (playlistFragment != null)
            playlistFragment.refreshList(list);

        // player is null until initialization succeeds; the intent-driven call is made only from
        // the success callback.
        if (player != null) {
            player.loadVideo(url);
        }

        // The first play reveals the hidden panel; later plays maximize the panel, which is
        // already visible.
        if (draggablePanel.getVisibility() == View.GONE) {
            draggablePanel.setVisibility(View.VISIBLE);
        } else {
            draggablePanel.maximize();
        }

        // Closes any progress dialog directly and leaves requestCount unchanged.
        dismissProgress();
    }

    /**
     * When changeSelectedMode is true, selected becomes the new mode and the counts are reset;
     * otherwise the title bar is only redrawn from the current fields. Example: the popup's
     * select-delete action calls (true, true) to enter the mode, and the back button calls (false,
     * true) to leave it.
     */
    final void setupTitle(boolean selected, boolean changeSelectedMode) {
        if (changeSelectedMode) {
            selectedMode = selected;
            selectedCount = 0;
            selectedAll = false;

            // After 100 ms, the new delete mode is passed to whichever fragment holds the current
            // page.
            viewPager.postDelayed(() -> {
                // change selected mode
                if (viewPager.getCurrentItem() == 0 && videosFragment != null) {
                    videosFragment.setDeleteMode(selected);
                } else if (viewPager.getCurrentItem() == 0 && bookmarksFragment != null) {
                    readingFragment.setDeleteMode(selected);
                } else if (viewPager.getCurrentItem() == 1 && bookmarksFragment != null) {
                    bookmarksFragment.setDeleteMode(selected);
                } else if (viewPager.getCurrentItem() == 2 && readingFragment != null) {
                    readingFragment.setDeleteMode(selected);
                } else if (viewPager.getCurrentItem() == 3 && memosFragment != null) {
                    memosFragment.setDeleteMode(selected);
                }
            }, 100);
        }

        // list or selected mode
        tabLayout.setVisibility(selectedMode || currentType == 5 ? View.GONE : View.VISIBLE);
        titleText.setVisibility(View.VISIBLE);

        // The team expand button is shown only outside selection mode, outside quick-mark mode,
        // and when the user is logged in.
        expandButton.setVisibility(!selectedMode && currentType != 5 && sp.isLogined() ? View.VISIBLE : View.GONE);
        // The more button is hidden only on the videos or readings page when private mode is off
        // and the user does not lead the current team. Example: position 2, private mode off, not
        // leader, so it is hidden. The same rule is repeated in the team click handler and
        // onPageSelected, and all three must be kept in step.
        boolean showMoreButton = (viewPager.getCurrentItem() == 2 || viewPager.getCurrentItem() == 0) && !sp.isPrivateMode() && !currentTeam.isTeamLeader() ? false : true;
        moreButton.setVisibility(!selectedMode && showMoreButton ? View.VISIBLE : View.GONE);

        selectButton.setVisibility(selectedMode ? View.VISIBLE : View.GONE);
        trashButton.setVisibility(selectedMode ? View.VISIBLE : View.GONE);

        if (selectedMode) {
            // With a count above zero the formatted string shows the number; otherwise a generic
            // prompt is shown.
            titleText.setText(selectedCount > 0?String.format(r.s(R.string.title_selected), selectedCount) : r.s(R.string.title_selected_items));
            // The select button sends !selectedAll, so when everything is selected it shows the
            // unchecked icon and a tap clears the selection.
            selectButton.setImageResource(selectedAll ? R.drawable.ic_playlist_unchecked_gray_4_24 : R.drawable.ic_playlist_checked_gray_4_24);
        } else {
            if (currentTeam != null) {
                // Quick-mark mode uses a fixed title instead of the team name.
                titleText.setText(currentType == 5 ? r.s(R.string.title_add_quickmark) : currentTeam.getName());
            } else {
                titleText.setText(r.s(R.string.tm_browser));
            }
        }
    }

    private void initView() {
        backButton = fv(R.id.button_back);
        backButton.setVisibility(View.VISIBLE);
        // While selecting, back leaves selection mode instead of leaving the screen.
        backButton.setOnClickListener(v -> {
            if (selectedMode)
                setupTitle(false, true);
            else
                onBackPressed();
        });

        titleText = fv(R.id.text_title);

        selectButton = fv(R.id.button_select);
        selectButton.setOnClickListener(v -> {
            // Toggles select-all on the fragment of the current page. The new count is expected to
            // return through onCheckChanged.
            if (viewPager.getCurrentItem() == 0 && videosFragment != null) {
                videosFragment.setDeleteAllSelected(!selectedAll);
            } else if (viewPager.getCurrentItem() == 1 && bookmarksFragment != null) {
                bookmarksFragment.setDeleteAllSelected(!selectedAll);
            } else if (viewPager.getCurrentItem() == 2 && readingFragment != null) {
                readingFragment.setDeleteAllSelected(!selectedAll);
            } else if (viewPager.getCurrentItem() == 3 && memosFragment != null) {
                memosFragment.setDeleteAllSelected(!selectedAll);
            }
        });

        trashButton = fv(R.id.button_trash);
        trashButton.setOnClickListener(v -> {
            // The dialog message depends on the current page and on whether anything is selected.
            // With nothing selected, only a negative "ok" label is set.
            MessageDialog dlg = MessageDialog.newInstance(MessageDialog.TAG);
            if (viewPager.getCurrentItem() == 0 && videosFragment != null) {
                dlg.setMessage(selectedCount > 0 ?r.s(R.string.message_delete_video) :r.s(R.string.message_no_selected_video));
            }
            if (viewPager.getCurrentItem() == 1 && bookmarksFragment != null) {
                dlg.setMessage(selectedCount > 0 ? r.s(R.string.message_delete_bookmark) : r.s(R.string.message_no_selected_bookmark));
            } else if (viewPager.getCurrentItem() == 2 && readingFragment != null) {
                dlg.setMessage(selectedCount > 0 ? r.s(R.string.message_delete_reading) : r.s(R.string.message_no_selected_reading));
            } else if (viewPager.getCurrentItem() == 3 && memosFragment != null) {
                dlg.setMessage(selectedCount > 0 ? r.s(R.string.message_delete_memo) : r.s(R.string.message_no_selected_memo));
            }
            if (selectedCount > 0) {
                dlg.setNegativeLabel(r.s(R.string.cancel));
                dlg.setPositiveLabel(r.s(R.string.delete));
            } else {
                dlg.setNegativeLabel(r.s(R.string.ok));
            }
            // On confirm, the selected items on the current page are deleted and the title is
            // redrawn. Selection mode stays on because changeSelectedMode is false.
            dlg.setPositiveListener((fragment, obj) -> {
                if (viewPager.getCurrentItem() == 0 && videosFragment != null) {
                    videosFragment.deleteSelectedItem();
                } else if (viewPager.getCurrentItem() == 1 && bookmarksFragment != null) {
                    bookmarksFragment.deleteSelectedItem();
                } else if (viewPager.getCurrentItem() == 2 && readingFragment != null) {
                    readingFragment.deleteSelectedItem();
                } else if (viewPager.getCurrentItem() == 3 && memosFragment != null) {
                    memosFragment.deleteSelectedItem();
                }
                setupTitle(false, false);
            });
            sdf(dlg);
        });

        expandButton = fv(R.id.button_expand);
        // Toggles the team picker and swaps the arrow icon to match its state.
        expandButton.setOnClickListener(v -> {
            if (teamExpandLayout.isExpanded()) {
                teamExpandLayout.collapse(true);
                expandButton.setImageResource(R.drawable.ic_round_expand_more_gray_4_24);
            } else {
                teamExpandLayout.expand(true);
                expandButton.setImageResource(R.drawable.ic_round_expand_less_gray_4_24);
            }
        });
        expandButton.setImageResource(R.drawable.ic_round_expand_more_gray_4_24);

        teamLv = fv(R.id.lv_team);
        // A grid with a span of 1 lays the teams out as a single-column list.
        manager = new GridLayoutManager(this, 1);
        teamLv.setLayoutManager(manager);
        teamAdapter = new TeamAdapter(this, R.layout.item_team_content, teamList, new TeamAdapter.TeamAdapterListener() {
            @Override
            public void OnItemClick(int idx, TeamItem item) {
                // Tapping the team that is already current does nothing, and ids are compared
                // ignoring case. The new id is stored in sp, and onCreate reads it on the next
                // launch.
                if (!item.getTeamId().equalsIgnoreCase(currentTeam.getTeamId())) {
                    currentTeam = item;
                    sp.setCurrentTeamId(currentTeam.getTeamId());

                    teamAdapter.setSelectedId(currentTeam.getTeamId());

                    teamExpandLayout.collapse(true);
                    expandButton.setImageResource(R.drawable.ic_round_expand_more_gray_4_24);

                    titleText.setText(item.getName());

                    // The page index is saved before pages are added or removed, so it can be
                    // restored afterwards.
                    int curPosition = viewPager.getCurrentItem();

                    // refresh team board
                    if (videosFragment != null) {
                        videosFragment.refreshList();
                    }
                    if (bookmarksFragment != null) {
                        bookmarksFragment.refreshList(true);
                    }
                    if (readingFragment != null) {
                        readingFragment.refreshList();
                    }
                    // Non-private teams get memos as a fourth page. It is added only when the
                    // pager has fewer than 4 pages, and an existing memos fragment is reused.
                    if (!currentTeam.getTeamId().equalsIgnoreCase(Common.TMBR_PRIVATE_TEAM_ID)) {
                        if (pagerAdapter.getCount() < 4) {
                            if (memosFragment == null) {
                                memosFragment = new MemosFragment();
                                memosFragment.setListener(ContentActivity.this);
                            }
                            pagerAdapter.addFrag(memosFragment, r.s(R.string.tab_memos));
                            pagerAdapter.notifyDataSetChanged();
                        }
                        if (memosFragment != null) {
                            memosFragment.refreshList();
                        }
                        viewPager.setCurrentItem(curPosition);
                    } else {
                        // remove memo page
                        if (pagerAdapter.getCount() > 3) {
                            pagerAdapter.removeFrag(3);
                            pagerAdapter.notifyDataSetChanged();
                        }
                        viewPager.setCurrentItem(curPosition > 1 ? 0 : curPosition);
                    }
                    // Recomputes the more button's visibility for the new team and page. Unlike
                    // setupTitle, this does not check selectedMode.
                    boolean showMoreButton = (viewPager.getCurrentItem() == 2 || viewPager.getCurrentItem() == 0) && !sp.isPrivateMode() && !currentTeam.isTeamLeader() ? false : true;
                    moreButton.setVisibility(showMoreButton ? View.VISIBLE : View.GONE);
                }
            }

            @Override
            public void OnItemLongClick(int idx, TeamItem item) {

            }

            @Override
            public void onInfoButtonClicked(int idx, TeamItem item) {

            }
        });
        teamLv.setAdapter(teamAdapter);
        // Highlights the current team when the list first appears.
        teamAdapter.setSelectedId(currentTeam.getTeamId());

        moreButton = fv(R.id.button_more);
        moreButton.setOnClickListener(v -> {
            // A new popup is built only when the lookup by ContentMenuPopup.TAG returns null,
            // which keeps two popups from stacking.
            ContentMenuPopup popup = fdf(ContentMenuPopup.TAG);
            if (popup == null) {
                if (teamExpandLayout.isExpanded()) {
                    teamExpandLayout.collapse(true);
                    expandButton.setImageResource(R.drawable.ic_round_expand_more_gray_4_24);
                }

                // Select-delete is enabled only on the bookmarks page and only when it has items.
                boolean enableSelectDeleteButton = viewPager.getCurrentItem() == 1 && !bookmarksFragment.isEmpty();
                popup = ContentMenuPopup.newInstance(ContentMenuPopup.TAG, currentType, enableSelectDeleteButton);
                popup.setListener(new ContentMenuPopup.ContentMenuPopupListener() {
                    @Override
                    public void onNewFolderButtonClicked() {
                        // Each add action opens ContentAddActivity with the bookmarks fragment's
                        // current parent folder and the current team id. Folders use type 4 with
                        // request 2002, bookmarks use type 1 with request 2001 and the quick flag,
                        // and memos use type 3 with request 2001.
                        Intent addIntent = new Intent(ContentActivity.this, ContentAddActivity.class);
                        addIntent.putExtra("parent_idx", bookmarksFragment.getParentIdx());
                        addIntent.putExtra("content_type", 4);
                        addIntent.putExtra("team_idx", currentTeam.getTeamId());
                        startActivityForResult(addIntent, 2002);
                    }

                    @Override
                    public void onNewBookmarkButtonClicked() {
                        Intent addIntent = new Intent(ContentActivity.this, ContentAddActivity.class);
                        addIntent.putExtra("parent_idx", bookmarksFragment.getParentIdx());
                        addIntent.putExtra("content_type", 1);
                        addIntent.putExtra("add_quick", currentType == 5);
                        addIntent.putExtra("team_idx", currentTeam.getTeamId());
                        startActivityForResult(addIntent, 2001);
                    }

                    @Override
                    public void onNewMemoButtonClicked() {
                        Intent addIntent = new Intent(ContentActivity.this, ContentAddActivity.class);
                        addIntent.putExtra("parent_idx", bookmarksFragment.getParentIdx());
                        addIntent.putExtra("content_type", 3);
                        addIntent.putExtra("team_idx", currentTeam.getTeamId());
                        startActivityForResult(addIntent, 2001);
                    }

                    @Override
                    public void onSelectDeleteButtonClicked() {
                        // Enters selection mode with zero selected.
                        setupTitle(true, true);
                    }

                    @Override
                    public void onAllDeleteButtonClicked() {

                    }

                    @Override
                    public void onAllReadButtonClicked() {
                        // readingFragment is null in quick-mark mode, so these actions do nothing
                        // there.
                        if (readingFragment != null) {
                            readingFragment.markAllReadStatus(true);
                        }
                    }

                    @Override
                    public void onAllUnreadButtonClicked() {
                        if (readingFragment != null) {
                            readingFragment.markAllReadStatus(false);
                        }
                    }

                    @Override
                    public void onEditButtonClicked() {

                    }
                });
                sdf(popup);
            }
        });

        teamExpandLayout = fv(R.id.layout_expend_team);
        // The team picker starts collapsed, without animation.
        teamExpandLayout.collapse(false);
    }

    private void initFragment() {
        viewPager = fv(R.id.viewpager);
        // Keeps up to five pages on each side alive, more than the four pages this pager can hold,
        // so no page fragment is destroyed while off screen.
        viewPager.setOffscreenPageLimit(5);
        setupViewPager(viewPager);

        tabLayout = fv(R.id.tabs_content);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setVisibility(selectedMode || currentType == 5 ? View.GONE : View.VISIBLE);

        if (currentType == 4) {
            // Mode 4 maps to the bookmarks page. Other modes are used as the index directly; in
            // mode 5 the pager has two pages, and ViewPager clamps the index to the last one,
            // which is bookmarks.
            viewPager.setCurrentItem(1);
        } else {
            viewPager.setCurrentItem(currentType);
        }

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Arriving on the bookmarks page refreshes its list. currentType then follows the
                // page position.
                if (position == 1 && bookmarksFragment != null) {
                    bookmarksFragment.refreshList(false);
                }
                currentType = position;

                boolean showMoreButton = (position == 2 || position == 0) && !sp.isPrivateMode() && !currentTeam.isTeamLeader() ? false : true;
                moreButton.setVisibility(showMoreButton ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Builds the player panel, with the YouTube fragment on top and the playlist below. The panel
     * stays hidden until onVideoPlay first shows it.
     */
    private void initPlaylist() {
        draggablePanel = fv(R.id.draggable_panel);
        youTubePlayerSupportFragment = YouTubePlayerSupportFragment.newInstance();
        youTubePlayerSupportFragment.initialize("YOUR_YOUTUBE_API_KEY", new YouTubePlayer.OnInitializedListener() {
            @Override
            public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean b) {
                // Once player is stored, the null-guarded play, pause and load calls elsewhere
                // start taking effect.
                player = youTubePlayer;
                player.setPlayerStyle(YouTubePlayer.PlayerStyle.DEFAULT);

                player.setPlayerStateChangeListener(ContentActivity.this);
                player.setOnFullscreenListener(ContentActivity.this);

                // play the video passed by intent
                if (getIntent() != null) {
                    // The "video_url" extra is passed to loadVideo as a video id. The videos
                    // fragment's current list is used as the playlist.
                    String videoId = getIntent().getStringExtra("video_url");
                    if (!TextUtils.isEmpty(videoId)) {
                        ArrayList<VideoItem> list = new ArrayList<>();
                        if (videosFragment != null)
                            list.addAll(videosFragment.getList());
                        onVideoPlay(list, videoId);
                    }
                }
            }

            // Failure is not handled, so player stays null and every player call guarded by a null
            // check is skipped.
            @Override
            public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {
            }
        });

        // The fragment manager and both fragments are given to the panel before initializeView
        // builds it from them.
        draggablePanel.setFragmentManager(getSupportFragmentManager());
        draggablePanel.setTopFragment(youTubePlayerSupportFragment);
        playlistFragment = new PlaylistFragment();
        playlistFragment.setListener(this);
        draggablePanel.setBottomFragment(playlistFragment);
        draggablePanel.initializeView();
        draggablePanel.setVisibility(View.GONE);
        hookDraggablePanelListeners();
    }

    /**
     * Page order is videos 0, bookmarks 1, readings 2, memos 3, and every position check in this
     * class relies on it. Quick-mark mode creates only the first two pages. Memos are added only
     * when the current team is not the private one.
     */
    private void setupViewPager(ViewPager viewPager) {
        pagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());

        videosFragment = new VideosFragment();
        videosFragment.setListener(this);
        pagerAdapter.addFrag(videosFragment, r.s(R.string.tab_videos));

        bookmarksFragment = new BookmarksFragment();
        bookmarksFragment.setListener(this);
        pagerAdapter.addFrag(bookmarksFragment, r.s(R.string.tab_bookmarks));

        if (currentType != 5) {
            readingFragment = new ReadingFragment();
            readingFragment.setListener(this);
            pagerAdapter.addFrag(readingFragment, r.s(R.string.tab_readings));

            if (!currentTeam.getTeamId().equalsIgnoreCase(Common.TMBR_PRIVATE_TEAM_ID)) {
                memosFragment = new MemosFragment();
                memosFragment.setListener(this);
                pagerAdapter.addFrag(memosFragment, r.s(R.string.tab_memos));
            }
        }

        viewPager.setAdapter(pagerAdapter);
    }

    /**
     * Keeps parallel lists of fragments and titles that must stay aligned by index; each add or
     * remove changes both lists.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFrag(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        public void removeFrag(Fragment fragment, String title) {
            mFragmentList.remove(fragment);
            mFragmentTitleList.remove(title);
        }

        /**
         * Removing by position drops the same index from both lists, which keeps them aligned.
         */
        public void removeFrag(int position) {
            mFragmentList.remove(position);
            mFragmentTitleList.remove(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }

    private void showProgress() {
        // At most one dialog exists at a time, created on first request.
        if (progress == null) {
            progress = Util.Progress(this, r.s(R.string.tm_browser), false);
            progress.show();
        }
    }

    private void dismissProgress() {
        if (progress != null) {
            progress.dismiss();
            // Clearing the reference lets the next showProgress create a fresh dialog.
            progress = null;
        }
    }

    private void hookDraggablePanelListeners() {
        // Maximizing the panel resumes playback and closing it to either side pauses it.
        // Minimizing leaves the video playing.
        draggablePanel.setDraggableListener(new DraggableListener() {
            @Override
            public void onMaximized() {
                playVideo();
            }

            @Override
            public void onMinimized() {

            }

            @Override
            public void onClosedToLeft() {
                pauseVideo();
            }

            @Override
            public void onClosedToRight() {
                pauseVideo();
            }
        });
    }

    private void pauseVideo() {
        // Does nothing when there is no player or it is already paused.
        if (player != null && player.isPlaying()) {
            player.pause();
        }
    }

    private void playVideo() {
        // Does nothing when there is no player or it is already playing.
        if (player != null && !player.isPlaying()) {
            player.play();
        }
    }

    @Override
    public boolean isPlaying() {
        return false;
    }

    @Override
    public void onMiniButtonClick() {
        // The playlist's mini button minimizes the panel unless it is already minimized.
        if (!draggablePanel.isMinimized()) {
            draggablePanel.minimize();
        }
    }

    @Override
    public void onChangedVideo(String videoId) {
        // A video picked in the playlist is loaded; onLoading and onLoaded then start playback.
        if (player != null) {
            player.loadVideo(videoId);
        }
    }

    @Override
    public void onVideoStarted() {

    }

    @Override
    public void onVideoEnded() {
        // When a video ends, the playlist supplies the next id. An empty or null id ends playback
        // there.
        String nextVideoId = playlistFragment.getNextVideoId();
        if (!TextUtils.isEmpty(nextVideoId)) {
            player.loadVideo(nextVideoId);
        }
    }

    @Override
    public void onAdStarted() {

    }

    @Override
    public void onLoading() {
        // Starts playback as soon as loading begins, if the player is not already playing.
        if (player != null && !player.isPlaying()) {
            player.play();
        }
    }

    @Override
    public void onLoaded(String videoId) {
        // Plays only while the panel is visible, then tells the playlist which id has loaded.
        if (draggablePanel.getVisibility() == View.VISIBLE) {
            player.play();
        }

        if (playlistFragment != null)
            playlistFragment.loaded(videoId);
    }

    @Override
    public void onError(YouTubePlayer.ErrorReason errorReason) {
        // Player errors are only logged, by their enum name.
        LogUtil.log("Browser YOUTUBE ERROR " + errorReason.name());
    }

    @Override
    public void onFullscreen(boolean isFullscreen) {
        // Keeps the flag read by onBackPressed in step with the player.
        isFullScreen = isFullscreen;
    }

    @Override
    public void onChangedPlaylist(ArrayList<String> list) {

    }

}
