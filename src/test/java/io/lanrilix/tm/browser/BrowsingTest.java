/*
 * Tests the browser by driving `MainActivity` through its views and by calling the `WebViewClient`
 * and `WebChromeClient` callbacks that a real WebView would fire, since the shadow `WebView` does
 * not load pages. Results are read from three places: the shadow's last loaded URL and history,
 * the database's history, tab and favorite rows, and the preferences for the current tab index and
 * URL. Because fragments, layouts and animations change only as frames run, most steps end with
 * `settle` or `drawn`, which advance the main looper and draw the screen. Several helpers are
 * package-visible and shared with other test classes.
 */
package io.lanrilix.tm.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import io.lanrilix.tm.browser.common.Common;
import io.lanrilix.tm.browser.common.DBController;
import io.lanrilix.tm.browser.common.SPController;
import io.lanrilix.tm.browser.common.Util;
import io.lanrilix.tm.browser.data.BrowserItem;
import io.lanrilix.tm.browser.data.HistoryItem;
import io.lanrilix.tm.browser.ui.MainActivity;
import io.lanrilix.tm.browser.ui.dialog.HomeMenuPopup;
import io.lanrilix.tm.browser.ui.fragment.BrowserFragment;

/** J4 URL entry, J5 browse, J6 tabs, J7 history, J8 links that leave the page. */
@RunWith(RobolectricTestRunner.class)
public class BrowsingTest {

	/**
	 * Both fields are fetched anew before each test, so tests can seed rows and preferences before
	 * opening the app.
	 */
	private SPController sp;
	private DBController db;

	@Before
	public void setUp() {
		// Starts the local server before each test.
		Harness.server();
		BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
		sp = app.getSPController();
		db = app.getDBController();
	}

	@Test
	public void j4_urlEntryFiltersHistoryAndGoes() {
		long now = System.currentTimeMillis();
		// Seeds two visits, with beta one second older than alpha.
		db.insertOrUpdateHistoryItem(history("http://alpha.test/one", "Alpha", now));
		db.insertOrUpdateHistoryItem(history("http://beta.test/two", "Beta", now - 1000));
		sp.setSearchEngine(1);
		MainActivity main = open();

		main.findViewById(R.id.button_search).performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.layout_url).getVisibility());
		// The empty entry lists all history rows, here both.
		assertEquals(2, ((RecyclerView) main.findViewById(R.id.lv_url_history)).getAdapter().getItemCount());
		((EditText) main.findViewById(R.id.edit_url)).setText("beta");
		RecyclerView suggestions = main.findViewById(R.id.lv_url);
		// Typing "beta" filters the suggestions down to the single matching row.
		Harness.waitFor("the suggestion", () -> Harness.withText(suggestions, "http://beta.test/two") != null);
		assertEquals(1, suggestions.getAdapter().getItemCount());
		suggestions.findViewHolderForAdapterPosition(0).itemView.performClick();
		// Tapping a suggestion closes the URL entry and opens the browser fragment on that
		// address.
		settle(main);
		assertEquals(View.GONE, main.findViewById(R.id.layout_url).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.layout_fragment_browser).getVisibility());
		assertEquals("http://beta.test/two", loaded(main));

		// Text that is not an address goes to search engine index 1, set above, with the space
		// encoded as %20.
		assertEquals("http://m.search.naver.com/search.naver?query=hello%20world", enter(main, "hello world"));
	}

	@Test
	public void urlOrSearch() {
		MainActivity main = open();
		String google = "http://www.google.com/m?q=";
		// With the default engine, plain words and phrases become search queries.
		assertEquals(google + "news", enter(main, "news"));
		assertEquals(google + "team%20browser", enter(main, "team browser"));
		// Reserved characters are percent-encoded: '&' becomes %26, '#' becomes %23 and '+'
		// becomes %2B.
		assertEquals(google + "fish%20%26%20chips%20%23c%2B%2B", enter(main, "fish & chips #c++"));
		assertEquals(google + "notes.zz", enter(main, "notes.zz"));
		// A full URL with a scheme loads unchanged.
		assertEquals("https://x.test/a?b=1", enter(main, "https://x.test/a?b=1"));
		assertEquals("http://example.com", enter(main, "example.com"));
		assertEquals("http://example.com/docs?page=2", enter(main, "example.com/docs?page=2"));
		assertEquals("http://example.com:8080", enter(main, "example.com:8080"));

		// the keyboard's search key goes the same way
		main.findViewById(R.id.button_search).performClick();
		EditText edit = main.findViewById(R.id.edit_url);
		edit.setText("docs.example.org");
		// The keyboard's search action must behave the same as the search button.
		edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		settle(main);
		assertEquals("http://docs.example.org", loaded(main));
	}

	@Test
	public void j5_browseRecordsVisits() {
		MainActivity main = open();
		String a = Harness.server().url() + "j5/a";
		String b = Harness.server().url() + "j5/b";
		assertEquals(a, enter(main, a));
		BrowserFragment f = browser(main);
		TextView bar = f.getView().findViewById(R.id.text_url);
		assertEquals(a, bar.getText().toString());

		// Visits a, b, then a again, so the shadow history holds three entries and the current
		// page is a.
		visit(f, a, "Page A");
		visit(f, b, "Page B");
		visit(f, a, "Page A");
		assertEquals(a, bar.getText().toString());
		assertEquals(a, sp.getBrowserUrl());
		String last = loaded(main);
		// Leaving and returning to the main screen must keep the same loaded page.
		ContentHubTest.returnTo(main);
		assertEquals(last, loaded(main));
		assertEquals(View.INVISIBLE, f.getView().findViewById(R.id.progress_url).getVisibility());
		// History is written off the main thread, so the test waits for all three rows, newest
		// first.
		Harness.waitFor("three visits in history", () -> db.getHistoryItems().size() == 3);
		HistoryItem newest = db.getHistoryItems().get(0);
		assertEquals(a, newest.getHistoryUrl());
		assertEquals("Page A", newest.getHistoryTitle());
		assertEquals(Common.TMBR_PRIVATE_TEAM_ID, newest.getHistoryTeamId());
		String key = a.replace("http://", "");
		assertEquals(1, db.getFavoriteItem(key).getFavoriteCount());
		assertEquals(0, db.getFavoriteItem(b.replace("http://", "")).getFavoriteCount());

		ShadowWebView web = shadowOf(f.webView);
		int reloads = web.getReloadInvocations();
		f.getView().findViewById(R.id.button_url_refresh).performClick();
		// The refresh button must call `reload` exactly once.
		assertEquals(reloads + 1, web.getReloadInvocations());
		main.findViewById(R.id.button_menu_back).performClick();
		// Back from the last a lands on b, the previous history entry.
		assertEquals(b, f.webView.getUrl());
		main.findViewById(R.id.button_menu_next).performClick();
		assertEquals(1, web.getGoForwardInvocations());
		main.findViewById(R.id.button_menu_back).performClick();

		// Touching the address bar opens URL entry prefilled with the current page, b after the
		// back step, and lists all three visits.
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertEquals(View.VISIBLE, main.findViewById(R.id.layout_url).getVisibility());
		assertEquals(b, ((EditText) main.findViewById(R.id.edit_url)).getText().toString());
		assertEquals(3, ((RecyclerView) main.findViewById(R.id.lv_url_history)).getAdapter().getItemCount());
		main.findViewById(R.id.button_url_back).performClick();
		assertEquals(View.GONE, main.findViewById(R.id.layout_url).getVisibility());

		main.findViewById(R.id.button_menu_home).performClick();
		assertEquals(View.GONE, main.findViewById(R.id.layout_fragment_browser).getVisibility());
		// Going home clears the WebView's history and renames the current tab row to "HOME".
		assertTrue(web.wasClearHistoryCalled());
		assertEquals("HOME", db.getBrowserItems().get(0).getBrowserTitle());

		// a WebView reports the visit before the page's title arrives
		String c = Harness.server().url() + "j5/c";
		web.getWebViewClient().onPageStarted(f.webView, c, null);
		web.getWebViewClient().doUpdateVisitedHistory(f.webView, c, false);
		web.getWebChromeClient().onReceivedTitle(f.webView, "Page C");
		// Even when `onPageStarted` and `doUpdateVisitedHistory` come before the title, the visit
		// must still be recorded, as the fourth row with url c.
		Harness.waitFor("the fourth visit", () -> db.getHistoryItems().size() == 4);
		assertEquals(c, db.getHistoryItems().get(0).getHistoryUrl());
	}

	@Test
	public void j6_tabsSaveSwitchAndClose() {
		MainActivity main = open();
		String a = "http://tabs.test/a";
		enter(main, a);
		visit(browser(main), a, "Page A");

		main.findViewById(R.id.button_menu_tabs).performClick();
		Harness.waitFor("the tabs overlay", () -> main.findViewById(R.id.layout_tabs).getVisibility() == View.VISIBLE);
		// Opening the tabs overlay saves the current tab with its title, history state and
		// thumbnail.
		BrowserItem saved = db.getBrowserItems().get(0);
		assertEquals("Page A", saved.getBrowserTitle());
		assertNotNull(saved.getBrowserHistory());
		assertNotNull(saved.getBrowserThumbnail());
		View tabs = tabsRoot(main);
		tabs.findViewById(R.id.layout_new).performClick();
		// A new tab adds a row, becomes index 1, updates the count label to "2" and returns to
		// home with the browser hidden.
		assertEquals(2, db.getBrowserItems().size());
		assertEquals(1, sp.getCurrentBrowserIndex());
		assertEquals("2", ((TextView) main.findViewById(R.id.text_menu_tabs)).getText().toString());
		assertEquals(View.GONE, main.findViewById(R.id.layout_tabs).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.layout_fragment_browser).getVisibility());

		// switching back restores the saved page into a new WebView
		main.findViewById(R.id.button_menu_tabs).performClick();
		// Choosing row 0 reloads its saved page into the browser and sets index 0.
		row(tabs, 0).performClick();
		settle(main);
		assertEquals(0, sp.getCurrentBrowserIndex());
		assertEquals(View.VISIBLE, main.findViewById(R.id.layout_fragment_browser).getVisibility());
		assertEquals(a, browser(main).webView.getUrl());
		assertEquals(a, ((TextView) browser(main).getView().findViewById(R.id.text_url)).getText().toString());

		main.findViewById(R.id.button_menu_tabs).performClick();
		Harness.waitFor("the tabs overlay", () -> main.findViewById(R.id.layout_tabs).getVisibility() == View.VISIBLE);
		// Closes the empty tab added above, leaving only "Page A".
		row(tabs, 1).findViewById(R.id.button_close).performClick();
		assertEquals(1, db.getBrowserItems().size());
		assertEquals("Page A", db.getBrowserItems().get(0).getBrowserTitle());

		// the menu's new tab, from the page
		main.onBackPressed();
		main.findViewById(R.id.button_menu_more).performClick();
		// `recreated` from the other test class supplies the popup, whose new-tab item must be
		// visible on a page.
		View newTab = StartShellTest.recreated(main, HomeMenuPopup.TAG, new HomeMenuPopup()).getView().findViewById(R.id.layout_new_tab);
		assertEquals(View.VISIBLE, newTab.getVisibility());
		newTab.performClick();
		assertEquals(2, db.getBrowserItems().size());
		assertEquals(1, sp.getCurrentBrowserIndex());
		assertEquals(View.GONE, main.findViewById(R.id.layout_fragment_browser).getVisibility());
		main.findViewById(R.id.button_menu_tabs).performClick();
		// Clearing all tabs leaves one "HOME" tab at index 0 with a count of "1".
		tabs.findViewById(R.id.layout_clear_all_tabs).performClick();
		List<BrowserItem> left = db.getBrowserItems();
		assertEquals(1, left.size());
		assertEquals("HOME", left.get(0).getBrowserTitle());
		assertEquals(0, sp.getCurrentBrowserIndex());
		assertEquals("1", ((TextView) main.findViewById(R.id.text_menu_tabs)).getText().toString());
	}

	@Test
	public void tabIndexAfterClosing() {
		for (String t : new String[]{"A", "B", "C"}) {
			// Tab A gets an empty URL; the order comes from each title's first letter, so A, B, C
			// sort in that order.
			db.insertOrUpdateBrowserItem(t.equals("A") ? tab(t).setBrowserUrl("") : tab(t));
		}
		// Index 2 selects C as the current tab.
		sp.setCurrentBrowserIndex(2);
		MainActivity main = open();
		main.findViewById(R.id.button_menu_tabs).performClick();
		View tabs = tabsRoot(main);
		// A's address is empty, so its row has no initial
		assertEquals("", ((TextView) row(tabs, 0).findViewById(R.id.text_initial)).getText().toString());

		row(tabs, 0).findViewById(R.id.button_close).performClick();
		// Closing A, which sits before the current tab, moves the index from 2 to 1 so it still
		// points at C.
		assertEquals(1, sp.getCurrentBrowserIndex());
		assertEquals("C", browser(main).getBrowserItem().getBrowserTitle());

		// Swiping row 1 closes C, the current tab; B takes index 0 and becomes the shown tab.
		swipe(tabs.findViewById(R.id.lv_tab), 1);
		Harness.waitFor("the swiped tab closed", () -> db.getBrowserItems().size() == 1);
		assertEquals("B", db.getBrowserItems().get(0).getBrowserTitle());
		assertEquals(0, sp.getCurrentBrowserIndex());
		assertEquals("B", browser(main).getBrowserItem().getBrowserTitle());

		// Closing the last tab does not leave the list empty: a "HOME" tab replaces it.
		row(tabs, 0).findViewById(R.id.button_close).performClick();
		assertEquals(1, db.getBrowserItems().size());
		assertEquals("HOME", db.getBrowserItems().get(0).getBrowserTitle());
		assertEquals("HOME", browser(main).getBrowserItem().getBrowserTitle());
	}

	@Test
	public void j7_historyByDay() {
		Calendar day = Calendar.getInstance();
		long today = day.getTimeInMillis();
		// yesterday is one day back and older three days back.
		day.add(Calendar.DAY_OF_MONTH, -1);
		long yesterday = day.getTimeInMillis();
		day.add(Calendar.DAY_OF_MONTH, -2);
		long older = day.getTimeInMillis();
		db.insertOrUpdateHistoryItem(history("http://old.test/", "Old page", older));
		db.insertOrUpdateHistoryItem(history("http://yday.test/", "Yesterday page", yesterday));
		db.insertOrUpdateHistoryItem(history("http://today.test/2", "Later page", today));
		// Both of today's rows share a day; "Earlier page" is 1 ms older than "Later page".
		db.insertOrUpdateHistoryItem(history("http://today.test/1", "Earlier page", today - 1));
		MainActivity main = open();

		main.findViewById(R.id.button_menu_tabs).performClick();
		View tabs = tabsRoot(main);
		tabs.findViewById(R.id.layout_history).performClick();
		ExpandableListView list = tabs.findViewById(R.id.lv_history);
		Harness.waitFor("the day groups", () -> Harness.withText(list, "Earlier page") != null);
		assertNotNull(Harness.withText(list, main.getString(R.string.today) + " " + Util.getDateString(today)));
		assertNotNull(Harness.withText(list, main.getString(R.string.yesterday) + " " + Util.getDateString(yesterday)));
		// Three day groups: today and yesterday carry a label before the date, while the older
		// group shows only the date and comes third.
		assertEquals(3, list.getExpandableListAdapter().getGroupCount());
		assertEquals(Util.getDateString(older), list.getExpandableListAdapter().getGroup(2));
		// The today group holds both of today's rows.
		assertEquals(2, list.getExpandableListAdapter().getChildrenCount(0));

		int first = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0));
		list.performItemClick(list.getChildAt(first - list.getFirstVisiblePosition()), first, list.getItemIdAtPosition(first));
		settle(main);
		assertEquals(View.GONE, main.findViewById(R.id.layout_tabs).getVisibility());
		assertEquals("http://today.test/2", loaded(main));

		main.findViewById(R.id.button_menu_tabs).performClick();
		Harness.waitFor("the tabs overlay", () -> main.findViewById(R.id.layout_tabs).getVisibility() == View.VISIBLE);
		tabs.findViewById(R.id.layout_history).performClick();
		tabs.findViewById(R.id.layout_clear).performClick();
		assertTrue(db.getHistoryItems().isEmpty());
		// Clearing history empties the table and swaps the list for the empty view.
		assertEquals(View.GONE, list.getVisibility());
		assertEquals(View.VISIBLE, tabs.findViewById(R.id.layout_history_empty).getVisibility());
	}

	@Test
	public void j8_linksThatLeaveThePage() {
		MainActivity main = open();
		enter(main, "http://links.test/");
		BrowserFragment f = browser(main);
		WebView web = f.webView;
		WebChromeClient chrome = shadowOf(web).getWebChromeClient();

		shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.EMAIL_TYPE, "ann@example.com"));
		// An email hit opens a mail composer through a mailto intent, and `onCreateWindow` returns
		// false because no window is made.
		assertFalse(chrome.onCreateWindow(web, false, true, windowMessage(web)));
		Intent mail = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:ann@example.com", mail.getDataString());

		shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "market://details?id=com.example.app"));
		// A market link opens as a plain VIEW intent, also without a window.
		assertFalse(chrome.onCreateWindow(web, false, true, windowMessage(web)));
		Intent store = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.example.app", store.getDataString());

		shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end"));
		assertTrue(chrome.onCreateWindow(web, false, true, windowMessage(web)));
		Intent app = shadowOf(main).getNextStartedActivity();
		assertEquals("zxing://scan/", app.getDataString());
		assertTrue(app.hasCategory(Intent.CATEGORY_BROWSABLE));
		assertNull(app.getComponent());

		// a window the page opens shows in the pop-up panel; its close button and Back close it
		View panel = f.getView().findViewById(R.id.mainAdChildLayout);
		shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "http://links.test/popup"));
		// An ordinary web link gets a new WebView inside the pop-up panel, which becomes visible.
		assertTrue(chrome.onCreateWindow(web, false, true, windowMessage(web)));
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertTrue(((android.view.ViewGroup) f.getView().findViewById(R.id.mainBrowserLayout)).getChildAt(0) instanceof WebView);
		f.getView().findViewById(R.id.mainCloseButton).performClick();
		// The panel hides only as frames are drawn, so the test waits through `drawn`.
		drawn(main, "the pop-up closed", () -> panel.getVisibility() == View.INVISIBLE);

		chrome.onCreateWindow(web, false, true, windowMessage(web));
		assertEquals(View.VISIBLE, panel.getVisibility());
		main.onBackPressed();
		drawn(main, "the pop-up closed by Back", () -> panel.getVisibility() == View.INVISIBLE);
		assertEquals(View.VISIBLE, main.findViewById(R.id.layout_fragment_browser).getVisibility());
	}

	@Test
	public void linkRulesAndFallbacks() {
		MainActivity main = open();
		enter(main, "http://rules.test/");
		WebView web = browser(main).webView;
		WebViewClient client = shadowOf(web).getWebViewClient();

		// Store page links leave the WebView for a VIEW intent, and `shouldOverrideUrlLoading`
		// returns true.
		assertTrue(client.shouldOverrideUrlLoading(web, "https://play.google.com/store/apps/details?id=com.example.app"));
		assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
		// An ordinary link stays in the WebView and is loaded there, with false returned.
		assertFalse(client.shouldOverrideUrlLoading(web, "http://rules.test/next"));
		assertEquals("http://rules.test/next", shadowOf(web).getLastLoadedUrl());
		// an app takes the intent: the page stays, the app opens
		assertTrue(client.shouldOverrideUrlLoading(web, "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end"));
		assertEquals("zxing://scan/", shadowOf(main).getNextStartedActivity().getDataString());

		// no app takes the intent: its fallback page loads, or else the store opens on its package
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertTrue(client.shouldOverrideUrlLoading(web, "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;S.browser_fallback_url=http%3A%2F%2Ffallback.test%2F;end"));
		assertEquals("http://fallback.test/", shadowOf(web).getLastLoadedUrl());
		Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.scanner"));
		ResolveInfo storeApp = new ResolveInfo();
		storeApp.activityInfo = new ActivityInfo();
		storeApp.activityInfo.packageName = "com.example.store";
		storeApp.activityInfo.name = "com.example.store.Details";
		// Registers a store activity for the scanner's market URI, so that intent can resolve.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(market, storeApp);
		// With no fallback URL, the market page for the intent's package opens.
		assertTrue(client.shouldOverrideUrlLoading(web, "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end"));
		assertEquals("market://details?id=com.example.scanner", shadowOf(main).getNextStartedActivity().getDataString());
		// only a web page serves as the fallback
		assertTrue(client.shouldOverrideUrlLoading(web, "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;S.browser_fallback_url=file%3A%2F%2F%2Fsdcard%2Fpage.html;end"));
		// A file: fallback is not loaded, so the last loaded URL stays the earlier one and the
		// market page opens instead.
		assertEquals("http://fallback.test/", shadowOf(web).getLastLoadedUrl());
		assertEquals("market://details?id=com.example.scanner", shadowOf(main).getNextStartedActivity().getDataString());
	}

	/**
	 * Runs a few frames and draws the screen on each, as a device would: posts wait behind a pending layout, and
	 * the drawer and view animations move only as they are drawn.
	 */
	static void settle(Activity activity) {
		int[] frames = {0};
		// Exactly five polls, each advancing 16 ms and drawing once; the counter ignores the
		// screen state.
		drawn(activity, "a few frames", () -> ++frames[0] >= 5);
	}

	static void drawn(Activity activity, String what, BooleanSupplier condition) {
		View decor = activity.getWindow().getDecorView();
		// The canvas is at least 1 by 1 because `createBitmap` rejects a size of zero before
		// layout; it keeps that size even if the decor grows later.
		Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888));
		Harness.waitFor(what, () -> {
			// Advances the main looper's clock by one 16 ms frame, then draws, before testing the
			// condition.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			decor.draw(canvas);
			return condition.getAsBoolean();
		});
	}

	/** Starts the app signed out and runs its first frames, which attach the main screen to its window. */
	static MainActivity open() {
		MainActivity main = Harness.start();
		// The frames let the fragments attach before any test looks up views.
		settle(main);
		return main;
	}

	/** Types into the URL entry opened from home, taps search and gives the URL the browser loads. */
	static String enter(MainActivity main, String text) {
		main.findViewById(R.id.button_search).performClick();
		((EditText) main.findViewById(R.id.edit_url)).setText(text);
		main.findViewById(R.id.button_url_search).performClick();
		// The frames let the browser fragment appear and load before the URL is read.
		settle(main);
		return loaded(main);
	}

	static BrowserFragment browser(MainActivity main) {
		settle(main);
		// The frames come first, so a fragment just added by a transaction can be found.
		return (BrowserFragment) main.getSupportFragmentManager().findFragmentById(R.id.layout_fragment_browser);
	}

	private static String loaded(MainActivity main) {
		// The shadow records the last `loadUrl`; nothing is actually fetched.
		return shadowOf(browser(main).webView).getLastLoadedUrl();
	}

	/** Drives the app's clients as a WebView does for one page load. */
	private static void visit(BrowserFragment f, String url, String title) {
		ShadowWebView web = shadowOf(f.webView);
		// The entry is pushed first, so back and forward see it before the callbacks run.
		web.pushEntryToHistory(url);
		web.getWebViewClient().onPageStarted(f.webView, url, null);
		web.getWebChromeClient().onReceivedTitle(f.webView, title);
		web.getWebViewClient().doUpdateVisitedHistory(f.webView, url, false);
		// Progress 100 and `onPageFinished` end the load, which hides the progress bar.
		web.getWebChromeClient().onProgressChanged(f.webView, 100);
		web.getWebViewClient().onPageFinished(f.webView, url);
	}

	private static Message windowMessage(WebView web) {
		// `onCreateWindow` takes a `Message` whose `obj` is a `WebViewTransport`, into which the
		// app places its new WebView.
		return new Handler(Looper.getMainLooper()).obtainMessage(0, web.new WebViewTransport());
	}

	private static View tabsRoot(MainActivity main) {
		// The tabs overlay is a fragment in `layout_tabs`; its view holds both the tab list and
		// the history list.
		return main.getSupportFragmentManager().findFragmentById(R.id.layout_tabs).getView();
	}

	private static View row(View tabs, int position) {
		RecyclerView list = tabs.findViewById(R.id.lv_tab);
		// A row has a view holder only once the list has laid it out, so the test waits for it.
		Harness.waitFor("tab row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	/** A finger swipe to the left across the row. */
	private static void swipe(RecyclerView list, int position) {
		View item = row((View) list.getParent(), position);
		float y = item.getTop() + item.getHeight() / 2f;
		float x = item.getWidth() * 0.9f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			// With width w, the finger starts at 0.9w and moves 0.08w per step over ten steps 10
			// ms apart, reaching 0.1w; for w = 1000, that is 900 down through 100.
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * item.getWidth() * 0.08f, y, 0));
		}
		// Lifts at 0.1w after 110 ms, a leftward drag of 80% of the width.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x - item.getWidth() * 0.8f, y, 0));
	}

	private static HistoryItem history(String url, String title, long at) {
		HistoryItem item = new HistoryItem();
		// The id is a random UUID without dashes, in upper case, 32 characters.
		item.setHistoryId(UUID.randomUUID().toString().replace("-", "").toUpperCase());
		item.setHistoryUrl(url);
		item.setHistoryTitle(title);
		// The initial is the title's first character, so the title must not be empty.
		item.setHistoryInitial(title.substring(0, 1));
		item.setHistoryAt(at);
		item.setHistoryTeamId(Common.TMBR_PRIVATE_TEAM_ID);
		return item;
	}

	static BrowserItem tab(String title) {
		BrowserItem item = new BrowserItem();
		item.setBrowserId(UUID.randomUUID().toString().replace("-", "").toUpperCase());
		item.setBrowserTitle(title);
		item.setBrowserUrl("http://" + title.toLowerCase() + ".test/");
		// The order is the first letter's char value, 'A' being 65, so tabs sort alphabetically.
		item.setBrowserOrder(title.charAt(0));
		item.setBrowserAt(System.currentTimeMillis());
		item.setBrowserTeamId(Common.TMBR_PRIVATE_TEAM_ID);
		item.setBrowserTeamName("Private");
		return item;
	}
}
