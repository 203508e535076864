/*
 * Runs the browser's main screen: it creates the drawer, home, url, tabs and browser fragments,
 * receives their callbacks, and shows or hides each container to move between home, url entry, tab
 * list and browser. Four boolean flags mirror which overlays are showing; the visible methods set
 * them, onSaveInstanceState stores them, and onResume applies them again. Browser tabs are rebuilt
 * from getBrowserItems into one BrowserFragment each, and the fragment at the current tab index is
 * put into the browser container. Toolbar buttons and the back key act on whichever layout is on
 * top, and the team list is fetched from the network when logged in.
 */
package io.lanrilix.tm.browser.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.lanrilix.tm.browser.R;
import io.lanrilix.tm.browser.base.BaseActivity;
import io.lanrilix.tm.browser.common.Common;
import io.lanrilix.tm.browser.common.LogUtil;
import io.lanrilix.tm.browser.common.Util;
import io.lanrilix.tm.browser.data.BrowserItem;
import io.lanrilix.tm.browser.data.TeamItem;
import io.lanrilix.tm.browser.network.TMB_network;
import io.lanrilix.tm.browser.ui.dialog.CreateTeamDialog;
import io.lanrilix.tm.browser.ui.dialog.HomeMenuPopup;
import io.lanrilix.tm.browser.ui.dialog.MessageDialog;
import io.lanrilix.tm.browser.ui.dialog.ShareWithDialog;
import io.lanrilix.tm.browser.ui.fragment.BrowserFragment;
import io.lanrilix.tm.browser.ui.fragment.DrawerFragment;
import io.lanrilix.tm.browser.ui.fragment.HomeFragment;
import io.lanrilix.tm.browser.ui.fragment.TabsFragment;
import io.lanrilix.tm.browser.ui.fragment.UrlFragment;

import java.util.ArrayList;
import java.util.UUID;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Serves as listener for every fragment it creates, so fragment callbacks such as goToBrowser or
 * visibleNewTabLayout come back here and change the shared flags and views.
 */
public class MainActivity extends BaseActivity implements HomeFragment.HomeFragmentListener,
        UrlFragment.UrlFragmentListener, TabsFragment.TabsFragmentListener,
        BrowserFragment.BrowserFragmentListener, DrawerFragment.DrawerFragmentListener {

    /**
     * Bundle keys pairing each value written in onSaveInstanceState with the read of it in
     * onCreate.
     */
    private static final String KEY_SHOW_LAYOUT_URL = "show_layout_url";
    private static final String KEY_CURRENT_URL = "current_url";
    private static final String KEY_SHOW_LAYOUT_TABS = "show_layout_tabs";
    private static final String KEY_SHOW_LAYOUT_BROWSER = "show_layout_browser";
    private static final String KEY_BROWSER_URL = "browser_url";
    private static final String KEY_SHOW_LAYOUT_HISTORY = "show_layout_history";

    DrawerLayout drawerLayout;
    View drawer;
    DrawerFragment drawerFragment;

    // url layout
    LinearLayout urlLayout;
    UrlFragment urlFragment;

    /**
     * Refilled in place by refreshTeamList; starts empty in initView.
     */
    ArrayList<TeamItem> teamItems;
    TeamItem currentTeam;
    /**
     * Non-null only while a progress dialog is showing; dismissProgress sets it back to null.
     */
    Dialog progress;

    // fragment layout
    LinearLayout tabsLayout;
    LinearLayout browserLayout;
    HomeFragment homeFragment;
    TabsFragment tabsFragment;
    BrowserFragment currentBrowserFragment;
    /**
     * One fragment per stored browser item, in the order getBrowserItems returns;
     * currentBrowserFragment is the element at the current tab index after refreshBrowserList or
     * selectBrowserTab.
     */
    ArrayList<BrowserFragment> browserFragments;

    // toolbar icon
    ImageButton prevButton;
    ImageButton nextButton;
    ImageButton homeButton;
    ImageButton tabButton;
    TextView tabsText;
    ImageButton moreButton;

    /**
     * Text of the url layout and page of the browser, captured when the state is saved and
     * restored in onCreate; browserUrl is cleared once onResume has reloaded it.
     */
    String currentUrl = "";
    String browserUrl = "";
    /**
     * Mirror which overlay is showing; they must change together with the views, because onResume
     * rebuilds the screen from them.
     */
    boolean showUrlLayout = false;
    boolean showTabsLayout = false;
    boolean showBrowserLayout = false;
    boolean showHistoryLayout = false;

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Above API 19 the window draws its own status bar background in the main colour instead
        // of a translucent status bar; the NewApi suppression covers the calls inside this check.
        if (android.os.Build.VERSION.SDK_INT > 19) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.main));
        }

        setContentView(R.layout.activity_main);

        // A fresh start always begins in the private team; a recreated activity keeps the team id
        // already set.
        if (savedInstanceState == null) {
            sp.setCurrentTeamId(Common.TMBR_PRIVATE_TEAM_ID);
        }

        // Views and fragments exist before the flags are restored, so onResume can apply those
        // flags to real layouts.
        initView();
        initViewSideAppbar();

        // browserUrl is only used after a TextUtils.isEmpty check, which treats a missing null
        // value as empty.
        if (savedInstanceState != null) {
            showUrlLayout = savedInstanceState.getBoolean(KEY_SHOW_LAYOUT_URL);
            showBrowserLayout = savedInstanceState.getBoolean(KEY_SHOW_LAYOUT_BROWSER);
            showTabsLayout = savedInstanceState.getBoolean(KEY_SHOW_LAYOUT_TABS);
            showHistoryLayout = savedInstanceState.getBoolean(KEY_SHOW_LAYOUT_HISTORY);
            currentUrl = savedInstanceState.getString(KEY_CURRENT_URL);
            browserUrl = savedInstanceState.getString(KEY_BROWSER_URL);
        } else {
            showHistoryLayout = false;
        }

        // An intent extra browser_open opens that address; goToBrowser runs 100 ms later on the
        // main thread rather than inside onCreate, after the fragment transactions queued above.
        if (getIntent() != null) {
            String url = getIntent().getStringExtra("browser_open");
            if (!TextUtils.isEmpty(url)) {
                browserLayout.postDelayed(() -> goToBrowser(url), 100);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Marks each fragment created in this activity as visible to the user on every resume.
        if (drawerFragment != null) {
            drawerFragment.setUserVisibleHint(true);
        }
        if (homeFragment != null) {
            homeFragment.setUserVisibleHint(true);
        }
        if (tabsFragment != null) {
            tabsFragment.setUserVisibleHint(true);
        }
        if (urlFragment != null) {
            urlFragment.setUserVisibleHint(true);
        }

        // The team list is only fetched when logged in; otherwise teamItems keeps its contents.
        if (sp.isLogined()) {
            getMyTeamList();
        }

        // Re-applies the stored layout flags each time the activity resumes. Only the page restored
        // from the saved state is loaded again; otherwise the browser keeps its page.
        visibleNewTabLayout(showTabsLayout, showHistoryLayout);
        if (showBrowserLayout && !TextUtils.isEmpty(browserUrl)) {
            goToBrowser(browserUrl);
            // Cleared so a later resume does not load the same restored page again.
            browserUrl = "";
        } else {
            visibleBrowser(showBrowserLayout);
        }
        visibleUrlLayout(showUrlLayout, currentUrl);
    }

    @Override
    public void onBackPressed() {
        // Back is handled in priority order: an installed OnBackPressedListener, the open drawer,
        // the url layout, the tabs layout, the browser, then an exit prompt in private mode or
        // home otherwise; only the first matching case runs.
        if (onBackPressedListener != null) {
            onBackPressedListener.doBack();
        } else if (drawerLayout.isDrawerOpen(drawer)) {
            drawerLayout.closeDrawers();
        } else if (isUrlVisibility()) {
            visibleUrlLayout(false, "");
        } else if (isTabsVisibility()) {
            visibleNewTabLayout(false, false);
        } else if (isBrowserVisibility()) {
           // When onPrevButtonClicked returns false the browser layout is hidden, which brings the
           // home screen back.
           if (!currentBrowserFragment.onPrevButtonClicked()) {
               visibleBrowser(false);
           }
        } else if (sp.isPrivateMode()) {
            MessageDialog dialog = MessageDialog.newInstance(MessageDialog.TAG);
            dialog.setMessage(r.s(R.string.message_exit));
            dialog.setPositiveListener((item, tag) -> {
                finish();
            });
            dialog.setPositiveLabel(r.s(R.string.quit));
            dialog.setNegativeLabel(r.s(R.string.cancel));
            sdf(dialog);
        } else {
            onHomeButtonClicked();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_SHOW_LAYOUT_URL, showUrlLayout);
        outState.putBoolean(KEY_SHOW_LAYOUT_TABS, showTabsLayout);
        outState.putBoolean(KEY_SHOW_LAYOUT_BROWSER, showBrowserLayout);
        outState.putBoolean(KEY_SHOW_LAYOUT_HISTORY, showHistoryLayout);
        // The URLs are read from the fragments rather than the fields, so the typed text and
        // current page survive recreation; both fragments are created in initViewSideAppbar during
        // onCreate.
        outState.putString(KEY_CURRENT_URL, urlFragment.getCurrentUrl());
        outState.putString(KEY_BROWSER_URL, currentBrowserFragment.getCurrentUrl());
    }

    private void initView() {
        // initHome runs first so homeFragment exists before any team list arrives.
        initHome();
        teamItems = new ArrayList<>();
        prevButton = fv(R.id.button_menu_back);
        // Back and forward only act on the browser while it is showing and the url layout is not
        // covering it.
        prevButton.setOnClickListener(v -> {
            if (currentBrowserFragment != null && browserLayout != null
                    && isBrowserVisibility()
                    && urlLayout != null
                    && !isUrlVisibility()) {
                currentBrowserFragment.onPrevButtonClicked();
            }
        });
        nextButton = fv(R.id.button_menu_next);
        nextButton.setOnClickListener(v -> {
            if (currentBrowserFragment != null && browserLayout != null
                    && isBrowserVisibility()
                    && urlLayout != null
                    && !isUrlVisibility()) {
                currentBrowserFragment.onNextButtonClicked();
            }
        });
        homeButton = fv(R.id.button_menu_home);
        // Home saves the page state with setHomeData before hiding the browser, closes the url
        // layout and reselects the current team; the tab index is left unchanged.
        homeButton.setOnClickListener(v -> {
            if (isBrowserVisibility()) {
                currentBrowserFragment.setHomeData();
                visibleBrowser(false);
            }
            visibleUrlLayout(false, "");
            onHomeSelected(sp.getCurrentTeamId());
        });
        tabButton = fv(R.id.button_menu_tabs);
        // With the browser showing the page is saved with saveBrowserItem(true) and the tabs
        // layout is not opened here; savedBrowserItem opens it when called. Otherwise the tabs
        // layout opens directly in tab mode.
        tabButton.setOnClickListener(v -> {
            if (isBrowserVisibility() && currentBrowserFragment != null) {
                currentBrowserFragment.saveBrowserItem(true);
            } else {
                visibleNewTabLayout(true, false);
            }
        });
        tabsText = fv(R.id.text_menu_tabs);
        tabsText.setText(sp.getBrowserTabCount() + "");
        moreButton = fv(R.id.button_menu_more);
        moreButton.setOnClickListener(v -> {
            if (fdf(HomeMenuPopup.TAG) == null) {
                // The menu is given whether the browser is showing and whether a reading item can
                // be added, both computed at the moment of the tap.
                HomeMenuPopup dialog = HomeMenuPopup.newInstance(HomeMenuPopup.TAG, MainActivity.this,
                        isBrowserVisibility(), isPossibleAddReading());
                dialog.setListener(new HomeMenuPopup.HomeMenuPopupListener() {
                    @Override
                    public void onNewTabButtonClicked() {
                        // The current page is saved with false before a new HOME tab is made; the
                        // tab count grows by one and the index points to the new last slot, e.g. 3
                        // tabs become 4 with index 3.
                        if (isBrowserVisibility() && currentBrowserFragment != null) {
                            currentBrowserFragment.saveBrowserItem(false);
                        }
                        BrowserItem item = new BrowserItem();
                        // Tab id is a random UUID with dashes removed and upper-cased, 32 hex
                        // characters.
                        item.setBrowserId(UUID.randomUUID().toString().replace("-", "").toUpperCase());
                        item.setBrowserTitle("HOME");
                        item.setBrowserUrl("HOME");
                        item.setBrowserPrivacy(false);
                        item.setBrowserOrder((int) db.getNextDBId("browser"));
                        item.setBrowserAt(System.currentTimeMillis());
                        item.setBrowserTeamId(sp.getCurrentTeamId());
                        // In private mode the team name is the literal Private; otherwise it comes
                        // from getMyTeam for the current team id.
                        if (sp.isPrivateMode()) {
                            item.setBrowserTeamName("Private");
                        } else {
                            item.setBrowserTeamName(app.getMyTeam(sp.getCurrentTeamId()).getName());
                        }
                        int browserTabCount = sp.getBrowserTabCount();
                        sp.setBrowserTabCount(++browserTabCount);
                        sp.setCurrentBrowserIndex(browserTabCount - 1);
                        db.insertOrUpdateBrowserItem(item);

                        // newTabButtonClicked rebuilds the fragments from stored items, so the new
                        // item must be inserted first.
                        newTabButtonClicked(item);
                    }

                    @Override
                    public void onAddBookmarkButtonClicked() {
                        if (currentBrowserFragment == null) {
                            return;
                        }
                        // Logged-out users bookmark straight into the private team; logged-in
                        // users pick a team in ShareWithDialog, whose tag argument is passed on as
                        // the team id.
                        if (!sp.isLogined()) {
                            currentBrowserFragment.addBookmarkItem(Common.TMBR_PRIVATE_TEAM_ID);
                        } else if (fdf(ShareWithDialog.TAG) == null) {
                            ShareWithDialog dialog = ShareWithDialog.newInstance(ShareWithDialog.TAG);
                            dialog.setPositiveListener((item, tag) -> {
                                currentBrowserFragment.addBookmarkItem(tag);
                            });
                            sdf(dialog);
                        }
                    }

                    @Override
                    public void onAddReadingButtonClicked() {
                        if (currentBrowserFragment == null) {
                            return;
                        }
                        if (!sp.isLogined()) {
                            currentBrowserFragment.addReadingItem(Common.TMBR_PRIVATE_TEAM_ID);
                        } else if (fdf(ShareWithDialog.TAG) == null) {
                            ShareWithDialog dialog = ShareWithDialog.newInstance(ShareWithDialog.TAG);
                            dialog.setPositiveListener((item, tag) -> {
                                currentBrowserFragment.addReadingItem(tag);
                            });
                            sdf(dialog);
                        }
                    }

                    @Override
                    public void onVideosButtonClicked() {
                        // content_type selects the ContentActivity section: 0 videos, 1 bookmarks,
                        // 2 reading, 3 memos, one per menu button.
                        Intent i = new Intent(MainActivity.this, ContentActivity.class);
                        i.putExtra("content_type", 0);
                        startActivity(i);
                    }

                    @Override
                    public void onBookmarksButtonClicked() {
                        Intent i = new Intent(MainActivity.this, ContentActivity.class);
                        i.putExtra("content_type", 1);
                        startActivity(i);
                    }

                    @Override
                    public void onReadingButtonClicked() {
                        Intent i = new Intent(MainActivity.this, ContentActivity.class);
                        i.putExtra("content_type", 2);
                        startActivity(i);
                    }

                    @Override
                    public void onMemosButtonClicked() {
                        Intent i = new Intent(MainActivity.this, ContentActivity.class);
                        i.putExtra("content_type", 3);
                        startActivity(i);
                    }
                });
                sdf(dialog);
            }
        });
        tabsText = fv(R.id.text_menu_tabs);
    }

    private void initViewSideAppbar() {
        drawerLayout = fv(R.id.layout_drawer);
        drawer = fv(R.id.drawer);
        // Each fragment is created, given this activity as listener and put into its container
        // with replace, so a recreated activity swaps out whatever fragment sits in that
        // container.
        drawerFragment = new DrawerFragment();
        drawerFragment.setListener(this);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.drawer, drawerFragment)
                .commit();
        urlLayout = fv(R.id.layout_url);
        urlFragment = new UrlFragment();
        urlFragment.setListener(this);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.layout_url, urlFragment)
                .commit();
        tabsLayout = fv(R.id.layout_tabs);
        tabsFragment = new TabsFragment();
        tabsFragment.setListener(this);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.layout_tabs, tabsFragment)
                .commit();
        browserLayout = fv(R.id.layout_fragment_browser);
        browserFragments = new ArrayList<>();
        // This browser fragment is replaced at once by refreshBrowserList, which picks the
        // fragment for the stored tab index.
        currentBrowserFragment = new BrowserFragment();
        currentBrowserFragment.setListener(this);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.layout_fragment_browser, currentBrowserFragment)
                .commit();
        refreshBrowserList();
    }

    private void initHome() {
        homeFragment = new HomeFragment();
        homeFragment.setListener(this);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.layout_content, homeFragment)
                .commit();
    }

    private void refreshTeamList(ArrayList<TeamItem> items) {
        // A null list leaves the previous teams and the drawer and home fragments unchanged.
        if (items != null) {
            if (teamItems != null) {
                teamItems.clear();
            } else {
                teamItems = new ArrayList<>();
            }
            // teamItems keeps its own list of the entries, while the drawer and home fragments
            // receive the caller's list.
            teamItems.addAll(items);
            if (drawerFragment != null) {
                drawerFragment.setTeamItems(items);
            }
            if (homeFragment != null) {
                homeFragment.setMainTeam(items);
            }
        }
    }

    private void getMyTeamList() {
        // Filled inside the subscriber and handed on only when the response reports success.
        ArrayList<TeamItem> items = new ArrayList<>();
        try {
            // The progress dialog is dismissed on success, on error, and if building the chain
            // throws.
            showProgress();
            TMB_network.getHomeData()
                    .flatMap(pair -> Observable.just(pair))
                    .doOnError(throwable -> {
                        dismissProgress();
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(response -> {
                        dismissProgress();
                        // response.first flags success; then second is a JSON object whose result
                        // array holds one team per element, otherwise second is the message shown
                        // as a toast.
                        if (response.first) {
                            JsonArray result = ((JsonObject) response.second).getAsJsonArray("result");
                            for (int i = 0; i < result.size(); i++) {
                                items.add(new TeamItem((JsonObject) result.get(i)));
                            }
                            refreshTeamList(items);
                            app.setMyTeams(items);
                        } else {
                            Util.showToast(this, (String) response.second, false);
                        }
                    }, throwable -> {
                        dismissProgress();
                        throwable.printStackTrace();
                    });
        } catch (Exception e) {
            dismissProgress();
            LogUtil.log(e.getMessage());
        }
    }

    /**
     * Rebuilds every browser fragment from the stored items and commits the one at the current
     * index. With nothing stored it creates, stores and selects a HOME tab at index 0, so at least
     * one tab always exists afterwards.
     */
    private void refreshBrowserList() {
        if (browserFragments == null) {
            browserFragments = new ArrayList<>();
        }
        browserFragments.clear();
        ArrayList<BrowserItem> browserItems = new ArrayList<>();
        browserItems.addAll(db.getBrowserItems());
        if (browserItems.size() <= 0) {
            BrowserItem item = new BrowserItem();
            item.setBrowserId(UUID.randomUUID().toString().replace("-", "").toUpperCase());
            item.setBrowserTitle("HOME");
            item.setBrowserUrl("HOME");
            item.setBrowserPrivacy(false);
            item.setBrowserOrder((int) db.getNextDBId("browser"));
            item.setBrowserAt(System.currentTimeMillis());
            item.setBrowserTeamId(sp.getCurrentTeamId());
            if (sp.isPrivateMode()) {
                item.setBrowserTeamName("Private");
            } else {
                item.setBrowserTeamName(app.getMyTeam(sp.getCurrentTeamId()).getName());
            }
            browserItems.add(item);

            currentBrowserFragment = new BrowserFragment();
            currentBrowserFragment.setListener(this);
            currentBrowserFragment.setBrowserItem(item);
            browserFragments.add(currentBrowserFragment);
            sp.setCurrentBrowserIndex(0);
            db.insertOrUpdateBrowserItem(item);
        } else {
            for (BrowserItem b : browserItems) {
                BrowserFragment f = new BrowserFragment();
                f.setBrowserItem(b);
                f.setListener(this);
                browserFragments.add(f);
            }
            int index = sp.getCurrentBrowserIndex();
            // An out-of-range index is reset and stored as 0, e.g. index 5 with 3 items, so the
            // get calls below stay within the list.
            if (index < 0 || index >= browserItems.size()) {
                index = 0;
                sp.setCurrentBrowserIndex(index);
            }
            currentBrowserFragment = browserFragments.get(sp.getCurrentBrowserIndex());
        }
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        BrowserItem currentItem = browserItems.get(sp.getCurrentBrowserIndex());
        // The fragment is tagged with its item's browser id.
        transaction.replace(R.id.layout_fragment_browser, currentBrowserFragment, currentItem.getBrowserId());
        transaction.commit();
        // The tab count and its label are set from the number of items on every rebuild.
        sp.setBrowserTabCount(browserItems.size());
        tabsText.setText(sp.getBrowserTabCount() + "");
    }

    /**
     * index goes unchecked into browserFragments.get, so callers must pass a value between 0 and
     * the fragment count minus one.
     */
    @Override
    public void selectBrowserTab(int index) {
        sp.setCurrentBrowserIndex(index);
        currentBrowserFragment = browserFragments.get(sp.getCurrentBrowserIndex());
        BrowserItem currentItem = currentBrowserFragment.getBrowserItem();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.layout_fragment_browser, currentBrowserFragment, currentItem.getBrowserId());
        transaction.commit();
        tabsText.setText(sp.getBrowserTabCount() + "");
        visibleNewTabLayout(false, false);
        currentItem = currentBrowserFragment.getBrowserItem();
        // A tab whose title is HOME shows the home screen; any other title shows the browser.
        if (currentItem != null && currentItem.getBrowserTitle().equals("HOME")) {
            visibleBrowser(false);
        } else {
            visibleBrowser(true);
        }
    }

    @Override
    public void deleteBrowserItem(BrowserItem item) {
        // The item argument is not used; the whole tab list is rebuilt from getBrowserItems.
        refreshBrowserList();
    }

    @Override
    public void showHistory(boolean show) {
        // Only records the flag; the tabs view changes the next time visibleNewTabLayout runs, for
        // example from onResume.
        showHistoryLayout = show;
    }

    @Override
    public void onMenuButtonClicked() {
        drawerLayout.openDrawer(drawer);
    }

    @Override
    public void onHomeSelected(String teamId) {
        if (drawerLayout != null) {
            drawerLayout.closeDrawers();
        }
        if (drawerFragment != null) {
            drawerFragment.setTeamItem(teamId);
        }
        if (homeFragment != null) {
            homeFragment.refreshMainList();
        }
    }

    @Override
    public void visibleUrlLayout(boolean show, String url) {
        // With no url layout nothing is recorded. The fragment is only called when showing; hiding
        // just sets the flag and visibility.
        if (urlLayout == null) {
            return;
        }
        showUrlLayout = show;
        urlLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        if (urlFragment != null && show) {
            urlFragment.visible(show, url);
        }
    }

    @Override
    public void savedBrowserItem() {
        visibleNewTabLayout(true, false);
    }

    @Override
    public void visibleNewTabLayout(boolean show, boolean showHistory) {
        // Both flags are stored even when hiding, so visibleNewTabLayout(false, false) also clears
        // the history flag; setTabMode gets true for tabs and false for history.
        showTabsLayout = show;
        showHistoryLayout = showHistory;
        tabsLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            tabsFragment.setTabMode(!showHistory);
        }
    }

    @Override
    public void onRefreshButtonClicked() {
        getMyTeamList();
    }

    @Override
    public void onHomeButtonClicked() {
        sp.setCurrentTeamId(Common.TMBR_PRIVATE_TEAM_ID);
        onHomeSelected(Common.TMBR_PRIVATE_TEAM_ID);
        if (sp.isLogined()) {
            getMyTeamList();
        }
    }

    @Override
    public void onLoginButtonClicked() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawers();
        }
        Intent i = new Intent(MainActivity.this, LoginActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    @Override
    public void onAccountManagerButtonClicked() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawers();
        }
        startActivityForResult(new Intent(MainActivity.this, AccountManageActivity.class), 1001);
    }

    @Override
    public void onTeamManagerButtonClicked(String teamId) {
        if (drawerLayout != null) {
            drawerLayout.closeDrawers();
        }
        Intent i = new Intent(MainActivity.this, TeamActivity.class);
        i.putExtra("team_id", teamId);
        startActivity(i);
    }

    @Override
    public void onTeamSearchButtonClicked() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawers();
        }
        startActivityForResult(new Intent(MainActivity.this, TeamSearchActivity.class), 1002);
    }

    @Override
    public void onTeamCreateButtonClicked() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawers();
        }
        if (sp.isLogined()) {
            if (fdf(CreateTeamDialog.TAG) == null) {
                CreateTeamDialog d = CreateTeamDialog.newInstance(CreateTeamDialog.TAG);
                d.setPositiveListener((item, tag) -> {
                    getMyTeamList();
                });
                sdf(d);
            }
        } else {
            Intent i = new Intent(MainActivity.this, LoginActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }
    }

    @Override
    public void onSettingButtonClicked() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawers();
        }
        startActivity(new Intent(MainActivity.this, SettingActivity.class));
    }

    @Override
    public void goToBrowser(String url) {
        if (!url.contains("http://") && !url.contains("https://")) {
            url = "http://" + url;
        }
        visibleUrlLayout(false, "");
        visibleBrowser(true);
        currentBrowserFragment.goUrl(url);
    }

    @Override
    public void visibleBrowser(boolean show) {
        // Hiding stops loading and calls clearCurrData on the current fragment; showing calls that
        // fragment's onResume directly.
        showBrowserLayout = show;
        browserLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        if (!show) {
            if (currentBrowserFragment != null) {
                currentBrowserFragment.stopWebViewLoading();
                currentBrowserFragment.clearCurrData();
            }
        } else {
            if (currentBrowserFragment != null) {
                currentBrowserFragment.onResume();
            }
        }
    }

    @Override
    public void newTabButtonClicked(BrowserItem item) {
        // The item argument is not used; the list is rebuilt from stored items and the index the
        // caller set, then the home screen shows with the tabs layout closed.
        refreshBrowserList();
        visibleBrowser(false);
        visibleNewTabLayout(false, false);
    }

    @Override
    public void clearTabButtonClicked() {
        refreshBrowserList();
    }

    /**
     * When set, this listener takes every back press before any other case in onBackPressed.
     */
    protected OnBackPressedListener onBackPressedListener;

    public interface OnBackPressedListener {
        void doBack();
    }

    public void setOnBackPressedListener(OnBackPressedListener onBackPressedListener) {
        this.onBackPressedListener = onBackPressedListener;
    }

    private void showProgress() {
        // A second call while a dialog is showing does nothing; because dismissProgress nulls the
        // field, the next call creates a fresh dialog.
        if (progress == null) {
            progress = Util.Progress(this, r.s(R.string.title_my_team), false);
            progress.show();
        }
    }

    private void dismissProgress() {
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }
    }

    /**
     * Reads the view's visibility, not showBrowserLayout, so it reflects the screen even when the
     * flag was only restored.
     */
    final boolean isBrowserVisibility() {
        return (browserLayout.getVisibility() == View.VISIBLE);
    }

    /**
     * Reading can only be added while the browser is showing and its fragment also reports it
     * possible.
     */
    private boolean isPossibleAddReading() {
        if (!isBrowserVisibility()) {
            return false;
        }
        return currentBrowserFragment != null && currentBrowserFragment.isPossibleAddReading();
    }

    private boolean isUrlVisibility() {
        return (urlLayout.getVisibility() == View.VISIBLE);
    }

    private boolean isTabsVisibility() {
        return (tabsLayout.getVisibility() == View.VISIBLE);
    }

}
