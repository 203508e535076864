/*
 * Runs one browser tab on an Android WebView. It loads URLs, tracks the current page's title, URL,
 * icon and head meta tags, and records each visited URL as history and a favorite count. It saves
 * bookmarks, reading items and videos either locally, for the private team id, or through Api,
 * whose replies arrive in handleApiMessage. The tab's back-forward state is marshalled into the
 * BrowserItem and restored from it in onCreateView, so setBrowserItem must run before the view is
 * created. Popup windows that pages open go to a child WebView overlay, and vertical scrolls
 * collapse or expand the URL bar.
 */
package io.lanrilix.tm.browser.ui.fragment;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcel;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.lanrilix.tm.browser.R;
import io.lanrilix.tm.browser.base.BaseFragment;
import io.lanrilix.tm.browser.base.ExpandLayout;
import io.lanrilix.tm.browser.common.Common;
import io.lanrilix.tm.browser.common.ImageUtil;
import io.lanrilix.tm.browser.common.LogUtil;
import io.lanrilix.tm.browser.common.Util;
import io.lanrilix.tm.browser.data.BookmarkItem;
import io.lanrilix.tm.browser.data.BrowserItem;
import io.lanrilix.tm.browser.data.FavoriteItem;
import io.lanrilix.tm.browser.data.HistoryItem;
import io.lanrilix.tm.browser.data.MemberItem;
import io.lanrilix.tm.browser.data.ReadingItem;
import io.lanrilix.tm.browser.data.TeamItem;
import io.lanrilix.tm.browser.data.VideoItem;
import io.lanrilix.tm.browser.network.Api;
import io.lanrilix.tm.browser.ui.dialog.ShareWithDialog;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Acts as its own gesture listener, so every touch on the web view is passed through detector;
 * only onScroll does anything.
 */
public class BrowserFragment extends BaseFragment implements GestureDetector.OnGestureListener {

    /**
     * Prefix for the store link that doFallback builds from a parsed intent's package name.
     */
    public static final String URI_SCHEME_MARKET = "market://details?id=";
    /**
     * Compared against the lowercased URL, so "Intent:" and "INTENT:" also count as intent URIs.
     */
    public static final String INTENT_URI_START = "intent:";
    /**
     * Extra read from a parsed intent URI; doFallback loads it only when it is an http or https
     * URL.
     */
    public static final String INTENT_FALLBACK_URL = "browser_fallback_url";
    /**
     * Stripped from mailto links in shouldOverrideUrlLoading and added back in openEmail.
     */
    public static final String MAIL_TO = "mailto:";

    private LinearLayout rootLayout;

    /**
     * Lifecycle methods null-check this field because they can run before initView has assigned
     * it.
     */
    public WebView webView;
    ExpandLayout urlExpand;
    TextView urlEdit;
    ImageButton refreshButton;
    ProgressBar loadingProgress;
    ImageButton plusButton;
    LinearLayout mainTopLayout;

    private RelativeLayout browserLayout;
    private RelativeLayout childLayout;

    private ImageButton mainCloseButton;
    private TextView titleText;
    GestureDetector detector;

    /**
     * Holds the tab's saved URL, title, icon, thumbnail and history bytes. The page callbacks,
     * setHomeData and saveBrowserItem use it without a null check, so it must be set first.
     */
    BrowserItem item;
    ImageButton bookmarkButton;

    BrowserFragmentListener listener;
    Api api;

    /**
     * Last URL passed to addHistoryList; clearCurrData resets it on every page start.
     */
    String addHistoryUrl;
    String checkUrl = "";
    /**
     * currentIcon, currentTitle and currentSite are filled by the chrome client and onPageFinished
     * and cleared on every page start; bookmarks, reading items and history read them.
     */
    Bitmap currentIcon;
    String currentTitle;
    String currentSite;
    boolean bookmark = false;

    /**
     * Filled by MyJavascriptInterface.getHeader from the page's head meta tags after each page
     * finishes loading.
     */
    String readingTitle;
    String readingUrl;
    String readingDescription;
    String readingImage;
    ArrayList<String> readingTags;

    /**
     * Set by onLoadResource when a loaded resource URL yields an id from Util.extractYTId. A
     * non-empty value is what lets plusButton start AddVideoItem.
     */
    String videoId;
    String channelId;

    /**
     * Starts at -1 and holds the distanceY of the last scroll that toggled the URL bar; onScroll
     * compares each new scroll delta against it.
     */
    float initialY = -1;

    /**
     * The returned fragment has no BrowserItem yet; call setBrowserItem before the view is
     * created.
     */
    public static BrowserFragment newInstance() {

        return new BrowserFragment();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) {
            webView.resumeTimers();
            webView.onResume();
            webView.reload();
        }
        if (urlExpand != null) {
            // Collapses without animation so a returning user sees the page and not the URL bar.
            urlExpand.collapse(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (webView != null) {
            webView.onPause();
            webView.pauseTimers();
            webView.stopLoading();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (webView != null) {
            webView.onPause();
            webView.pauseTimers();
            webView.stopLoading();
        }
    }

    @Override
    public void onDestroy() {
        if (webView != null) {
            webView.stopLoading();
            webView.onPause();
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    /**
     * distanceY is the change since the previous scroll event, so the threshold compares two
     * successive deltas, not the total drag. Example: with initialY -1 and distanceY 120, |-1-120|
     * is 121, which is above 100, so an expanded bar collapses and initialY becomes 120. A later
     * distanceY of -5 gives 125 and expands it again. Returning true makes the touch listener
     * consume that move event.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (urlExpand.isExpanded() && distanceY > 0 && Math.abs(initialY - distanceY) > 100) {
            urlExpand.collapse(true);
            initialY = distanceY;
            return true;
        } else if (!urlExpand.isExpanded() && distanceY < 0 && Math.abs(initialY - distanceY) > 100) {
            urlExpand.expand(true);
            initialY = distanceY;
            return true;
        }
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    /**
     * Returns true when the back press was used here and false when the caller should handle it.
     * An open popup overlay comes first: its web view, the only child of browserLayout, goes back,
     * or the overlay closes when it has no history left.
     */
    public boolean onPrevButtonClicked() {
        if (childLayout != null && childLayout.getVisibility() == View.VISIBLE) {
            WebView rootChild = (WebView) browserLayout.getChildAt(0);
            if (rootChild != null && rootChild.canGoBack()) {
                rootChild.goBack();
            } else {
                closeChild();
            }
            return true;
        }

        if (webView != null && webView.canGoBack()) {
            webView.goBack();

            // The video id found on the page being left no longer applies, so the add button is
            // hidden.
            if (plusButton != null) {
                plusButton.setVisibility(View.GONE);
            }
            return true;
        }
        return false;
    }

    public void onNextButtonClicked() {
        if (webView != null) {
            webView.goForward();
        }
    }

    /**
     * urlEdit is assigned only in initView, so this must run after the view has been created.
     */
    public void setURLString(String url) {
        urlEdit.setText(url);
    }

    public void setListener(BrowserFragmentListener listener) {
        this.listener = listener;
    }

    public BrowserItem getBrowserItem() {
        return item;
    }

    public void setBrowserItem(BrowserItem item) {
        // A null item is ignored and the previous item stays in place.
        if (item == null) {
            return;
        }
        this.item = item;
    }

    /**
     * Expands the URL bar at once, but posts the text change and the load to the views' message
     * queues so they run on the UI thread. onResume comes before loadUrl because touching urlEdit
     * or calling stopWebViewLoading pauses the view.
     */
    public void goUrl(final String url) {
        if (urlExpand != null && !urlExpand.isExpanded()) {
            urlExpand.expand(false);
        }
        if (urlEdit != null) {
            urlEdit.post(() -> urlEdit.setText(url));
        }

        if (webView != null) {
            webView.post(() -> {
                webView.onResume();
                webView.loadUrl(url);
            });
        }
    }

    /**
     * Reverses the restore done in onCreateView. The web view's back-forward state is saved into a
     * Bundle, written to a Parcel and marshalled to bytes that are stored in the item together
     * with a screenshot. isEdit picks UpdateBrowserItem, which also tells the listener, over
     * UnderUpdateBrowserItem. Both encode the icon in the background and write the item
     * afterwards.
     */
    public void saveBrowserItem(boolean isEdit) {
        Bundle bundle = new Bundle();
        webView.saveState(bundle);

        Parcel parcel = Parcel.obtain();
        bundle.writeToParcel(parcel, 0);
        byte[] parcelBytes = parcel.marshall();
        parcel.recycle();
        if (parcelBytes != null) {
            item.setBrowserHistory(parcelBytes);
        }
        item.setBrowserThumbnail(ImageUtil.getScreenShotByteArray(getActivity(), webView));

        if (isEdit) {
            new UpdateBrowserItem().execute(item);
        } else {
            new UnderUpdateBrowserItem().execute(item);
        }
    }

    /**
     * Called from doUpdateVisitedHistory, which also fires on reloads, so the same URL can be
     * recorded many times. currentTitle may still be empty here because the title arrives later;
     * AddHistoryItem then uses the host as the title.
     */
    private void addHistoryList(String site) {
        if (TextUtils.isEmpty(site)) {
            return;
        }

        addHistoryUrl = site;

        HistoryItem historyItem = new HistoryItem();
        // The random UUID with its dashes removed and upper-cased gives a 32-character hex id; the
        // bookmark, reading and video paths build ids the same way.
        historyItem.setHistoryId(UUID.randomUUID().toString().replace("-", "").toUpperCase());
        historyItem.setHistoryUrl(site);
        historyItem.setHistoryTitle(currentTitle);
        historyItem.setHistoryAt(System.currentTimeMillis());
        historyItem.setHistoryTeamId(sp.getCurrentTeamId());

        new AddHistoryItem().execute(historyItem);
    }

    /**
     * A null item shows the failure toast. For the private team id the item is stored locally with
     * a new id and a millisecond timestamp string, and the result toast shows at once. Any other
     * team id gets team and member data filled in and goes to Api, and the toast then comes from
     * handleApiMessage. teamId must not be null.
     */
    public void addVideoItem(String teamId, VideoItem item) {
        if (item == null) {
            Util.showToast(getActivity(), r.s(R.string.toast_message_failed_video), false);
            return;
        }

        if (teamId.equalsIgnoreCase(Common.TMBR_PRIVATE_TEAM_ID)) {
            boolean res;
            item.setVideoId(UUID.randomUUID().toString().replace("-", "").toUpperCase());
            item.setRegDate(System.currentTimeMillis() + "");

            res = db.insertOrUpdateVideoItem(item);
            Util.showToast(getActivity(), (res ? r.s(R.string.toast_message_added_video) : r.s(R.string.toast_message_failed_video)), false);
        } else {
            TeamItem teamItem = app.getMyTeam(teamId);
            item.setTeamId(teamItem.getTeamId());
            item.setTeamName(teamItem.getName());

            MemberItem memberItem = db.getMyInfo();
            item.setUserId(memberItem.getEmail());
            item.setUserName(memberItem.getName());

            api.addOrEditVideo(item);
        }
    }

    /**
     * Needs both currentSite and currentTitle, which the chrome client fills and each page start
     * clears. The private team id stores the bookmark locally under the root folder; other teams
     * send it through Api under the root folder.
     */
    public void addBookmarkItem(String teamId) {
        if (currentSite == null || currentTitle == null || currentSite.isEmpty() || currentTitle.isEmpty()) {
            Util.showToast(getActivity(), r.s(R.string.toast_message_failed_bookmark), false);
            return;
        }
        BookmarkItem bItem = new BookmarkItem();
        bItem.setUrl(currentSite);
        bItem.setName(currentTitle);
        bItem.setFolder(false);
        bItem.setRegDate(System.currentTimeMillis() + "");
        bItem.setTeamId(teamId);

        String favIconUrl = Uri.parse(currentSite).getHost() + "/favicon.ico";
        if (!favIconUrl.contains("http://") && !favIconUrl.contains("https://")) {
            favIconUrl = "http://" + favIconUrl;
        }
        bItem.setThumbnailUrl(favIconUrl);

        // First character of the page title, which the empty check above guarantees exists.
        bItem.setInitial(currentTitle.substring(0, 1));
        if (teamId.equalsIgnoreCase(Common.TMBR_PRIVATE_TEAM_ID)) {
            bItem.setBookmarkId(UUID.randomUUID().toString().replace("-", "").toUpperCase());
            bItem.setParentIdx(Common.TMBR_BOOKMARK_FOLDER_ROOT_ID);
            if (!db.insertOrUpdateBookmarkItem(bItem)) {
                Util.showToast(getActivity(), r.s(R.string.toast_message_failed_bookmark), false);
            } else {
                Util.showToast(getActivity(), r.s(R.string.toast_message_added_bookmark), false);
            }
        } else {
            TeamItem teamItem = app.getMyTeam(teamId);
            bItem.setTeamName(teamItem.getName());

            MemberItem memberItem = db.getMyInfo();
            bItem.setUserId(memberItem.getEmail());
            bItem.setUserName(memberItem.getName());

            api.addOrEditBookmark(bItem, Common.TMBR_BOOKMARK_FOLDER_ROOT_ID, false);
        }
    }

    /**
     * Uses the meta title taken from the page head but the page URL from currentSite, not the meta
     * URL. For the private team id, AddReadingItem downloads the thumbnail before storing; other
     * teams send only the image path through Api.
     */
    public void addReadingItem(String teamId) {
        if (readingTitle == null || currentSite == null || readingTitle.isEmpty() || currentSite.isEmpty()) {
            Util.showToast(getActivity(), r.s(R.string.toast_message_failed_reading), false);
            return;
        }

        // This local item hides the tab's BrowserItem field of the same name inside this method.
        ReadingItem item = new ReadingItem();
        item.setReadingUrl(currentSite);
        item.setReadingTitle(readingTitle);
        item.setReadingContents(readingDescription);
        item.setReadingThumbnailPath(readingImage);
        item.setReadingAt(System.currentTimeMillis());

        if (teamId.equalsIgnoreCase(Common.TMBR_PRIVATE_TEAM_ID)) {
            item.setReadingId(UUID.randomUUID().toString().replace("-", "").toUpperCase());

            new AddReadingItem().execute(item);
        } else {
            TeamItem teamItem = app.getMyTeam(teamId);
            item.setTeamId(teamItem.getTeamId());
            item.setTeamName(teamItem.getName());

            MemberItem memberItem = db.getMyInfo();
            item.setUserId(memberItem.getEmail());
            item.setUserName(memberItem.getName());

            api.addOrEditReading(item);
        }
    }

    /**
     * Resets the item to the "HOME" marker with no icon, thumbnail or history bytes and writes it
     * straight to storage. Because the history bytes are now null, onCreateView skips restoring
     * state for this tab.
     */
    public void setHomeData() {
        if (webView == null) {
            return;
        }
        webView.clearHistory();
        item.setBrowserUrl("HOME");
        item.setBrowserTitle("HOME");
        item.setBrowserIcon((byte[]) null);
        item.setBrowserThumbnail((byte[]) null);
        item.setBrowserHistory((byte[]) null);
        db.updateBrowser(item);
    }

    /**
     * Runs on every page start and when about:blank becomes visible, so no title, meta data or
     * video id from the previous page reaches a bookmark or reading item. readingTags is left
     * alone; getHeader replaces it.
     */
    public void clearCurrData() {
        readingTitle = "";
        readingUrl = "";
        readingDescription = "";
        readingImage = "";
        currentIcon = null;

        currentTitle = "";
        currentSite = "";
        addHistoryUrl = "";
        videoId = "";
        channelId = "";

        if (plusButton != null) {
            plusButton.setVisibility(View.GONE);
        }
    }

    /**
     * Only pauses the view; goUrl calls onResume again before its next load.
     */
    public void stopWebViewLoading() {
        if (webView != null) {
            webView.onPause();
        }
    }

    /**
     * Returns the text shown in the URL bar, not webView.getUrl(), and "" before initView has run.
     */
    public String getCurrentUrl() {
        if (urlEdit != null) {
            return urlEdit.getText().toString();
        }
        return "";
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Handles an intent URI that failed to parse or start. A network fallback URL in the intent is
     * loaded first. Otherwise, when the intent names a package, its store page is opened. Returns
     * false when parsing failed and intent is still null, or when neither is present.
     */
    private boolean doFallback(WebView view, Intent intent) {
        if (intent == null) {
            return false;
        }
        String fallbackUrl = intent.getStringExtra(INTENT_FALLBACK_URL);
        if (fallbackUrl != null && URLUtil.isNetworkUrl(fallbackUrl)) {
            view.loadUrl(fallbackUrl);
            return true;
        }
        String packageName = intent.getPackage();
        if (packageName != null) {
            Intent marketIntent = new Intent(Intent.ACTION_VIEW);
            marketIntent.setData(Uri.parse(URI_SCHEME_MARKET + packageName));
            startActivity(marketIntent);
            return true;
        }
        return false;
    }

    /**
     * Adds the browsable category and clears the explicit component and the selector. The parsed
     * intent can then resolve only to activities that accept links from a browser, not to a
     * component named inside the URI. setSelector exists only from API 15.
     */
    private void restrictToBrowsable(Intent intent) {
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            intent.setSelector(null);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void handleApiMessage(Message msg) {
        // Each message carries its outcome in the "result" boolean. Message codes other than the
        // three below are ignored.
        boolean res = msg.getData().getBoolean("result");
        // bookmark, reading and video add results
        if (msg.what == 10001) {
            Util.showToast(getActivity(), (res ? r.s(R.string.toast_message_added_bookmark) : r.s(R.string.toast_message_failed_bookmark)), false);
        } else if (msg.what == 10014) {
            Util.showToast(getActivity(), (res ? r.s(R.string.toast_message_added_reading) : r.s(R.string.toast_message_failed_reading)), false);
        } else if (msg.what == 10019) {
            Util.showToast(getActivity(), (res ? r.s(R.string.toast_message_added_video) : r.s(R.string.toast_message_failed_video)), false);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_browser;
    }

    @Override
    public void onCreateView(Bundle savedInstanceState) {
        // Creates Api once and re-targets it when the view is created again, so replies reach this
        // fragment.
        if (api == null) {
            api = new Api(app, this);
        } else {
            api.setTarget(this);
        }

        initView();

        this.detector = new GestureDetector(getActivity(), this);
        if (webView == null) {
            return;
        }
        // The saved history is restored only when the web view has no back-forward entries yet and
        // the item holds history bytes. An existing history means the view already has its state.
        if (webView.copyBackForwardList() != null) {
            if (webView.copyBackForwardList().getSize() > 0) {
                return;
            }
            if (item == null || item.getBrowserHistory() == null) {
                return;
            }
        }
        // Skips restoring when the view already shows the item's saved URL.
        if (webView.getOriginalUrl() != null && webView.getOriginalUrl().equalsIgnoreCase(item.getBrowserUrl())) {
            return;
        }
        byte[] parcelHistoryBytes = item.getBrowserHistory();
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(parcelHistoryBytes, 0, parcelHistoryBytes.length);
        // Moves the read position back to the start after unmarshall so readBundle reads from the
        // first byte.
        parcel.setDataPosition(0);
        Bundle bundle = parcel.readBundle();
        parcel.recycle();

        webView.restoreState(bundle);

        if (webView.getUrl() != null) {
            urlEdit.setText(webView.getUrl());
        }
    }

    private void initView() {
        // Turns on remote debugging of web contents only in debug mode, and only on KitKat or
        // later where the call exists.
        if (LogUtil.isDebugMode() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        rootLayout = fv(R.id.layout_root);

        urlExpand = fv(R.id.layout_expend_url);
        urlExpand.expand(false);

        browserLayout = fv(R.id.mainBrowserLayout);
        childLayout = fv(R.id.mainAdChildLayout);
        titleText = fv(R.id.mainTitleText);
        mainTopLayout = fv(R.id.mainLinearLayout);
        mainCloseButton = fv(R.id.mainCloseButton);
        // Closes the popup overlay that openChild shows.
        mainCloseButton.setOnClickListener(v -> closeChild());

        webView = fv(R.id.webview);

        // Preference Based Web Settings
        if (!sp.isSavePasswords()) {
            CookieSyncManager.createInstance(webView.getContext());
            CookieManager manager = CookieManager.getInstance();
            manager.setAcceptCookie(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                manager.removeSessionCookies(null);
                manager.removeAllCookies(null);
            } else {
                manager.removeSessionCookie();
                manager.removeAllCookie();
            }
            CookieSyncManager.getInstance().sync();
        }

        // Allows pinch zoom without the on-screen zoom buttons.
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);
        // LOAD_NO_CACHE skips the HTTP cache on every load; database, app cache, DOM storage,
        // saved passwords and form data all follow the isSavePasswords flag.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setDatabaseEnabled(sp.isSavePasswords());
        webView.getSettings().setAppCacheEnabled(sp.isSavePasswords());
        webView.getSettings().setDomStorageEnabled(sp.isSavePasswords());
        webView.getSettings().setSavePassword(sp.isSavePasswords());
        webView.getSettings().setSaveFormData(sp.isSavePasswords());

        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // With multiple windows on, window.open and target links go through onCreateWindow instead
        // of loading in place.
        webView.getSettings().setSupportMultipleWindows(true);

        webView.setWebViewClient(new MyWebViewClient());
        // The detector's return value decides whether the web view sees the event; it is true only
        // when onScroll toggled the URL bar.
        webView.setOnTouchListener((v, event) -> detector.onTouchEvent(event));
        webView.requestFocus();

        // Exposes MyJavascriptInterface to pages as window.Android, which onPageFinished calls
        // through a javascript: URL.
        webView.addJavascriptInterface(new MyJavascriptInterface(), "Android");
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                currentTitle = title;
                currentSite = view.getOriginalUrl();

                item.setBrowserTitle(currentTitle);
                item.setBrowserUrl(currentSite);
            }

            @Override
            public void onReceivedIcon(WebView view, Bitmap icon) {
                super.onReceivedIcon(view, icon);
                currentIcon = icon;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress arrives as 0 to 100.
                loadingProgress.setProgress(newProgress);
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                WebView.HitTestResult result = view.getHitTestResult();
                String data = result.getExtra();

                if (TextUtils.isEmpty(data)) {
                    Message msg = view.getHandler().obtainMessage();
                    view.requestFocusNodeHref(msg);

                    data = msg.getData().getString("url");
                    if (TextUtils.isEmpty(data)) {
                        openChild(resultMsg);
                        return true;
                    }
                }
                if (result.getType() == WebView.HitTestResult.EMAIL_TYPE) {
                    openEmail(data);
                    return false;
                } else if (Uri.parse(data).getScheme().equals("market") || data.contains("https://play.google.com/store/apps/")) {
                    if (childLayout != null && childLayout.getVisibility() == View.VISIBLE) {
                        closeChild();
                    }
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(data)));
                    return false;
                } else if (data.toLowerCase().startsWith(INTENT_URI_START)) {
                    Intent intent = null;
                    try {
                        intent = Intent.parseUri(data, 0);
                        restrictToBrowsable(intent);
                        startActivity(intent);
                    } catch (ActivityNotFoundException | URISyntaxException ex) {
                        return doFallback(view, intent);
                    }
                } else {
                    openChild(resultMsg);
                }
                return true;
            }
        });

        urlEdit = fv(R.id.text_url);
        // A touch on the URL text pauses the page and asks the listener to show URL entry with the
        // current URL. Returning false lets the text view still handle the touch.
        urlEdit.setOnTouchListener((v, event) -> {
            if (webView != null) {
                webView.onPause();
            }

            if (listener != null) {
                listener.visibleUrlLayout(true, webView.getUrl());
            }

            return false;
        });

        refreshButton = fv(R.id.button_url_refresh);
        refreshButton.setOnClickListener(v -> webView.reload());

        loadingProgress = fv(R.id.progress_url);

        plusButton = fv(R.id.button_plus);
        // Stays hidden until onLoadResource finds a video id; onPrevButtonClicked and
        // clearCurrData hide it again.
        plusButton.setVisibility(View.GONE);
        plusButton.setOnClickListener(v -> {
            if (!TextUtils.isEmpty(videoId)) {
                new AddVideoItem().execute();
            }
        });
    }

    /**
     * compareText holds the URL of the last finished page.
     */
    private class MyWebViewClient extends WebViewClient {

        String compareText = "";

        @Override
        public void onFormResubmission(WebView view, Message dontResend, Message resend) {
            resend.sendToTarget();
        }

        @Override
        public void onPageCommitVisible(WebView view, String url) {
            if (url.equals("about:blank")) {
                urlEdit.setText("");
                clearCurrData();
            }
            super.onPageCommitVisible(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            loadingProgress.setVisibility(View.VISIBLE);
            urlExpand.collapse(false);
            clearCurrData();
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Sends the head markup to MyJavascriptInterface.getHeader on every finish, including
            // repeats, so the reading fields always match the page that finished.
            view.loadUrl("javascript:window.Android.getHeader(document.getElementsByTagName('head')[0].innerHTML);");

            compareText = url;
            loadingProgress.setVisibility(View.INVISIBLE);

            if (url.equals("about:blank") || Common.SITE.equals(compareText)) {
                return;
            }

            Common.SITE = url;
            // Record Data
            sp.setBrowserUrl(url);
            item.setBrowserUrl(url);
            urlEdit.setText(url);
            currentSite = url;
            urlExpand.collapse(false);
            super.onPageFinished(view, url);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            String videoId = Util.extractYTId(url);
            if (!TextUtils.isEmpty(videoId)) {
                BrowserFragment.this.videoId = videoId;
                String.format("https://i.ytimg.com/vi/%s/hqdefault.jpg", videoId);
                plusButton.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            // Fires for each history update, including reloads, so every one of them adds a
            // history row and raises the favorite count.
            super.doUpdateVisitedHistory(view, url, isReload);
            addHistoryList(url);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (Uri.parse(url).getScheme().equals("market") || url.contains("https://play.google.com/store/apps/")) {
                if (childLayout != null && childLayout.getVisibility() == View.VISIBLE) {
                    closeChild();
                }
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            } else if (url.toLowerCase().startsWith(INTENT_URI_START)) {
                Intent intent = null;
                try {
                    intent = Intent.parseUri(url, 0);
                    restrictToBrowsable(intent);
                    startActivity(intent);
                    return true;
                } catch (ActivityNotFoundException | URISyntaxException ex) {
                    return doFallback(view, intent);
                }
            } else if (url.startsWith(MAIL_TO)) {
                openEmail(url.substring(MAIL_TO.length()));
                return true;
            } else {
                view.loadUrl(url);
            }
            return false;
        }
    }

    /**
     * Its methods are called by the page's script on a thread other than the UI thread, and they
     * write the reading fields that UI code later reads.
     */
    private class MyJavascriptInterface {
        @JavascriptInterface
        public void getHeader(String html) {
            // Reset first, so a page without matching tags leaves them empty and
            // isPossibleAddReading returns false.
            readingTitle = "";
            readingUrl = "";
            readingDescription = "";
            readingImage = "";
            readingTags = new ArrayList<>();

            // Matches only meta tags whose property attribute comes before content; group 2 is the
            // property and group 4 the content. DOTALL lets a tag span several lines. Example:
            // <meta property="og:title" content="A &quot;B&quot;"> gives name og:title and content
            // A "B".
            Pattern REGEX_META = Pattern.compile("(<meta.*?property=\")(.*?)(\".*?content=\")(.*?)(\".*?>)", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
            Matcher matcher = REGEX_META.matcher(html);
            while (matcher.find()) {
                String name = matcher.group(2);
                // Only the &quot; entity is decoded.
                String content = matcher.group(4).replace("&quot;", "\"");

                // Names are compared without case. A later tag with the same name overwrites the
                // earlier value, while tags are collected into a list.
                if (name.equalsIgnoreCase(Common.META_NAME_NAME)) {
                    readingTitle = content;
                }
                if (name.equalsIgnoreCase(Common.META_NAME_URL)) {
                    readingUrl = content;
                }
                if (name.equalsIgnoreCase(Common.META_NAME_DESCRIPTION)) {
                    readingDescription = content;
                }
                if (name.equalsIgnoreCase(Common.META_NAME_IMAGE)) {
                    readingImage = content;
                }
                if (name.equalsIgnoreCase(Common.META_NAME_TAG)) {
                    readingTags.add(content);
                }
                LogUtil.log("Reading Item name : " + name + "  content : " + content);
            }
        }
    }

    /**
     * doInBackground returns null only when there is no video id. It builds the thumbnail URL from
     * the id, then loads the mobile watch page with Jsoup and reads the channel link, name,
     * thumbnail and title through CSS selectors. Any failure is printed, and the partly filled
     * item is still returned, so the title may be empty.
     */
    private class AddVideoItem extends AsyncTask<Void, Void, VideoItem> {

        @Override
        protected VideoItem doInBackground(Void... params) {
            if (TextUtils.isEmpty(videoId)) {
                return null;
            }
            VideoItem item = new VideoItem();
            item.setUrl(BrowserFragment.this.videoId);
            item.setThumbnailUrl(String.format("https://i.ytimg.com/vi/%s/hqdefault.jpg", BrowserFragment.this.videoId));
            try {
                Document doc = Jsoup.connect("https://m.youtube.com/watch?v=" + videoId).get();
                if (doc == null) {
                    return null;
                }
                Element body = doc.body();
                Element topView = body.select("div[id=watch7-user-header]").first();
                if (topView != null) {
                    String channelId = topView.select("a").attr("href");
                    String channelName = topView.select("img").attr("alt");
                    String channelThumbnailUrl = topView.select("img").attr("data-thumb");

                    if (!TextUtils.isEmpty(channelId)) {
                        item.setChannelId(channelId);
                    }
                    if (!TextUtils.isEmpty(channelName)) {
                        item.setChannelTitle(channelName);
                    }
                    if (!TextUtils.isEmpty(channelThumbnailUrl)) {
                        item.setChannelThumbnailUrl(channelThumbnailUrl);
                    }
                }
                // Elements.text() gives "" when the selector matches nothing.
                item.setTitle(body.select("h1[class=watch-title-container]").text());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return item;
        }

        @Override
        protected void onPostExecute(final VideoItem item) {
            // A user who is not logged in gets the video saved to the private team. Otherwise a
            // team-picker dialog opens, unless one with the same tag is already showing. Picking a
            // team saves the video and hides the add button.
            if (item != null) {
                if (!sp.isLogined()) {
                    addVideoItem(Common.TMBR_PRIVATE_TEAM_ID, item);
                } else if (fdf(ShareWithDialog.TAG) == null) {
                    ShareWithDialog dialog = ShareWithDialog.newInstance(ShareWithDialog.TAG);
                    dialog.setPositiveListener((fg, teamId) -> {
                        addVideoItem(teamId, item);
                        plusButton.setVisibility(View.GONE);
                    });
                    dialog.setVideoLayout(item.getTitle(), item.getThumbnailUrl());
                    sdf(dialog);
                }
            }
        }
    }

    /**
     * doInBackground fetches the host's favicon over the network. If that fails it uses
     * currentIcon, which belongs to whatever page is current when the task runs.
     */
    class AddHistoryItem extends AsyncTask<HistoryItem, Void, HistoryItem> {
        @Override
        protected HistoryItem doInBackground(HistoryItem... params) {
            HistoryItem item = params[0];
            String url = item.getHistoryUrl();
            if (TextUtils.isEmpty(url)) {
                return null;
            }

            String favIconUrl = Uri.parse(url).getHost() + "/favicon.ico";
            if (!favIconUrl.contains("http://") && !favIconUrl.contains("https://")) {
                favIconUrl = "http://" + favIconUrl;
            }
            Bitmap iconBitmap = ImageUtil.getImageFromURLNonTask(favIconUrl);
            if (iconBitmap != null) {
                item.setHistoryIcon(ImageUtil.getImageBytes(iconBitmap));
            } else if (currentIcon != null) {
                item.setHistoryIcon(ImageUtil.getImageBytes(currentIcon));
            }

            return item;
        }

        @Override
        protected void onPostExecute(HistoryItem historyItem) {
            String url = historyItem.getHistoryUrl().replace("http://", "").replace("https://", "").replace("www.", "").replace("m.", "");
            String[] urls = url.split("/");
            String host;
            if (urls != null && urls.length > 0) {
                host = urls[0];
            } else {
                host = url;
            }
            if (TextUtils.isEmpty(historyItem.getHistoryTitle())) {
                historyItem.setHistoryTitle(host);
            }
            historyItem.setHistoryInitial(host.substring(0, 1));
            db.insertOrUpdateHistoryItem(historyItem);

            // Favorites are keyed by the stripped URL, path included. An existing entry has its
            // count raised by one, and each visit overwrites its site, title, icon and time.
            FavoriteItem favoriteItem = db.getFavoriteItem(url);
            if (favoriteItem != null) {
                favoriteItem.setFavoriteCount(favoriteItem.getFavoriteCount() + 1);
            } else {
                favoriteItem = new FavoriteItem();
            }

            favoriteItem.setFavoriteUrl(url);
            favoriteItem.setFavoriteSite(historyItem.getHistoryUrl());
            favoriteItem.setFavoriteInitial(historyItem.getHistoryInitial());
            favoriteItem.setFavoriteTitle(historyItem.getHistoryTitle());
            favoriteItem.setFavoriteIcon(historyItem.getHistoryIcon());
            favoriteItem.setFavoriteAt(historyItem.getHistoryAt());
            db.insertOrUpdateFavoriteItem(favoriteItem);
        }
    }

    /**
     * Derives the favicon URL the same way as addBookmarkItem and fetches the image, but keeps
     * only the URL. The result is written afterwards, and a toast shows only while a listener is
     * set.
     */
    class AddBookmarkItem extends AsyncTask<BookmarkItem, Void, BookmarkItem> {
        @Override
        protected BookmarkItem doInBackground(BookmarkItem... params) {
            BookmarkItem item = params[0];

            String url = item.getUrl();
            if (TextUtils.isEmpty(url)) {
                return null;
            }

            String favIconUrl = Uri.parse(url).getHost() + "/favicon.ico";
            if (!favIconUrl.contains("http://") && !favIconUrl.contains("https://")) {
                favIconUrl = "http://" + favIconUrl;
            }
            item.setThumbnailUrl(favIconUrl);
            ImageUtil.getImageFromURLNonTask(favIconUrl);
            return item;
        }

        @Override
        protected void onPostExecute(BookmarkItem item) {
            boolean res = db.insertOrUpdateBookmarkItem(item);
            if (listener != null) {
                if (item == null || !res) {
                    Util.showToast(getActivity(), r.s(R.string.toast_message_failed_bookmark), false);
                } else {
                    Util.showToast(getActivity(), r.s(R.string.toast_message_added_bookmark), false);
                }
            }
        }
    }

    class AddReadingItem extends AsyncTask<ReadingItem, Void, ReadingItem> {
        @Override
        protected ReadingItem doInBackground(ReadingItem... params) {
            ReadingItem item = params[0];

            // Reads the fragment's readingImage field when the task runs, not the path stored on
            // the item; the thumbnail bytes are set only when the download succeeds.
            if (!readingImage.isEmpty()) {
                Bitmap bitmap = ImageUtil.getImageFromURLNonTask(readingImage);
                if (bitmap != null) {
                    item.setReadingThumbnail(ImageUtil.getImageBytes(bitmap));
                }
            }
            return item;
        }

        @Override
        protected void onPostExecute(ReadingItem item) {
            // Stores the item and shows the result toast, but only while a listener is set.
            boolean res = db.insertOrUpdateReadingItem(item);
            if (listener != null) {
                if (item == null || !res) {
                    Util.showToast(getActivity(), r.s(R.string.toast_message_failed_reading), false);
                } else {
                    Util.showToast(getActivity(), r.s(R.string.toast_message_added_reading), false);
                }
            }
        }
    }

    /**
     * Encodes currentIcon off the UI thread. onPostExecute then stamps the time, the team id and
     * the team name ("Private" for the private id) onto the fragment's item. It writes the passed
     * item, which is that same object when the task starts from saveBrowserItem.
     */
    class UnderUpdateBrowserItem extends AsyncTask<BrowserItem, Void, BrowserItem> {
        @Override
        protected BrowserItem doInBackground(BrowserItem... params) {
            BrowserItem item = params[0];

            if (currentIcon != null) {
                item.setBrowserIcon(ImageUtil.getImageBytes(currentIcon));
            }

            return item;
        }

        @Override
        protected void onPostExecute(BrowserItem item) {
            BrowserFragment.this.item.setBrowserAt(System.currentTimeMillis());
            if (sp.getCurrentTeamId().equalsIgnoreCase(Common.TMBR_PRIVATE_TEAM_ID)) {
                BrowserFragment.this.item.setBrowserTeamName("Private");
            } else {
                BrowserFragment.this.item.setBrowserTeamName(app.getMyTeam(sp.getCurrentTeamId()).getName());
            }
            BrowserFragment.this.item.setBrowserTeamId(sp.getCurrentTeamId());
            db.insertOrUpdateBrowserItem(item);
        }
    }

    /**
     * Same steps as UnderUpdateBrowserItem, and it then calls listener.savedBrowserItem() after
     * the write.
     */
    class UpdateBrowserItem extends AsyncTask<BrowserItem, Void, BrowserItem> {
        @Override
        protected BrowserItem doInBackground(BrowserItem... params) {
            BrowserItem item = params[0];

            if (currentIcon != null) {
                item.setBrowserIcon(ImageUtil.getImageBytes(currentIcon));
            }

            return item;
        }

        @Override
        protected void onPostExecute(BrowserItem item) {
            BrowserFragment.this.item.setBrowserAt(System.currentTimeMillis());
            if (sp.getCurrentTeamId().equalsIgnoreCase(Common.TMBR_PRIVATE_TEAM_ID)) {
                BrowserFragment.this.item.setBrowserTeamName("Private");
            } else {
                BrowserFragment.this.item.setBrowserTeamName(app.getMyTeam(sp.getCurrentTeamId()).getName());
            }
            BrowserFragment.this.item.setBrowserTeamId(sp.getCurrentTeamId());
            db.insertOrUpdateBrowserItem(item);
            if (listener != null) {
                listener.savedBrowserItem();
            }
        }
    }

    private void closeChild() {
        // Fades the top bar from the black_a80 tint to 0, fully transparent ARGB, over 100 ms.
        int colorFrom = r.c(getActivity(), R.color.black_a80);
        int colorTo = 0;
        ObjectAnimator objectAnimator = ObjectAnimator.ofInt(mainTopLayout, "backgroundColor", colorFrom, colorTo);
        objectAnimator.setDuration(100);
        objectAnimator.setEvaluator(new ArgbEvaluator());
        objectAnimator.setRepeatCount(0);
        objectAnimator.start();

        Animation closeAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_close);
        childLayout.startAnimation(closeAnimation);
        // The overlay is hidden and its title cleared only when the slide ends, so during the
        // animation onPrevButtonClicked still sees it as visible. The popup web view stays in
        // browserLayout until the next openChild removes it.
        closeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                titleText.setText("");
                childLayout.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Removing the old views first keeps at most one popup web view, the child that
     * onPrevButtonClicked reads at index 0. A popup that opens another window replaces itself
     * through the same method.
     */
    private void openChild(Message resultMsg) {
        browserLayout.removeAllViews();
        childLayout.setVisibility(View.VISIBLE);

        WebView newWebView = new WebView(getActivity());
        WebSettings webSettings = newWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setUseWideViewPort(false);

        newWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                titleText.setText(view.getTitle());
            }
        });

        newWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {

                openChild(resultMsg);
                return true;
            }
        });

        newWebView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        browserLayout.addView(newWebView);

        // Passing the new view through the WebViewTransport in resultMsg and sending it is what
        // connects the page's new window to this view. The view is added to the layout before the
        // message is sent.
        WebView.WebViewTransport wvTransport = (WebView.WebViewTransport) resultMsg.obj;
        wvTransport.setWebView(newWebView);
        resultMsg.sendToTarget();

        Animation openAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_open);
        childLayout.startAnimation(openAnimation);

        if (urlExpand != null && urlExpand.isExpanded()) {
            urlExpand.collapse(true);
        }

        // Tints the top bar from transparent to black_a80 over 4000 ms; closeChild fades it back.
        int colorFrom = 0;
        int colorTo = r.c(getActivity(), R.color.black_a80);
        ObjectAnimator objectAnimator = ObjectAnimator.ofInt(mainTopLayout, "backgroundColor", colorFrom, colorTo);
        objectAnimator.setDuration(4000);
        objectAnimator.setEvaluator(new ArgbEvaluator());
        objectAnimator.setRepeatCount(0);
        objectAnimator.start();
    }

    /**
     * 메일 보내기
     */
    private void openEmail(String email) {
        // Receives the address without the "mailto:" prefix, from shouldOverrideUrlLoading or from
        // an email hit test in onCreateWindow.
        Intent i = new Intent(Intent.ACTION_SENDTO);
        i.setData(Uri.parse(MAIL_TO + email));
        i.putExtra(Intent.EXTRA_EMAIL, email);
        startActivity(i);
    }

    /**
     * Requires the title and URL from the page's meta tags. addReadingItem checks currentSite
     * instead of readingUrl.
     */
    public boolean isPossibleAddReading() {
        return !(TextUtils.isEmpty(readingTitle) || TextUtils.isEmpty(readingUrl));
    }

    /**
     * savedBrowserItem is called after UpdateBrowserItem has written the item. visibleUrlLayout is
     * called with true and the current web view URL when the URL text is touched.
     */
    public interface BrowserFragmentListener {
        void savedBrowserItem();

        void visibleUrlLayout(boolean isVisible, String url);
    }
}
