/*
 * Drives the browser's save journeys under Robolectric. A page is opened by replaying its WebView
 * callbacks. A save is then started from the home menu or the video button and sent through the
 * share dialog to either the private space or a team. Private saves are checked in the local
 * database, and team saves by listing the team's items from the server with the signed-in token.
 * The journey tests first call signedInWithTeam, which fills main, db, token and teamId for the
 * helpers and assertions; the two signed-out tests set only main and db.
 */
package io.lanrilix.tm.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;

import io.lanrilix.tm.browser.common.Common;
import io.lanrilix.tm.browser.common.DBController;
import io.lanrilix.tm.browser.data.BookmarkItem;
import io.lanrilix.tm.browser.data.ReadingItem;
import io.lanrilix.tm.browser.data.VideoItem;
import io.lanrilix.tm.browser.ui.MainActivity;
import io.lanrilix.tm.browser.ui.dialog.HomeMenuPopup;
import io.lanrilix.tm.browser.ui.dialog.ShareWithDialog;
import io.lanrilix.tm.browser.ui.fragment.BrowserFragment;

/** J9 save the page as a bookmark, J10 to the reading list, J11 a YouTube video seen on it: private or to a team. */
@RunWith(RobolectricTestRunner.class)
public class SavePageTest {

	/**
	 * Row label the share dialog is expected to show for the private space; shareWith matches rows
	 * by this exact text.
	 */
	private static final String PRIVATE = "me (private)";
	/**
	 * Video id placed in the resource URLs handed to the page; the saved video item is expected to
	 * hold only this id, and its thumbnail URL is built around it.
	 */
	private static final String VIDEO = "dQw4w9WgXcQ";

	/**
	 * Set at the start of each test; menu, shareWith and fragment all read it, so it must be set
	 * before any of them run.
	 */
	private MainActivity main;
	private DBController db;
	/**
	 * Token and numeric team id, used only to list the team's items from the server after a team
	 * save.
	 */
	private String token;
	private String teamId;

	@Before
	public void setUp() {
		// Runs before every test, so the Harness sign-up, token and call requests below have a
		// server to reach.
		Harness.server();
	}

	@Test
	public void j9_saveThePageAsABookmark() throws Exception {
		signedInWithTeam("save-j9@example.com", "Save J9 team");
		String url = "http://news.example.com/j9";
		// An empty head gives the page no og tags; the bookmark's name comes from the title passed
		// to onReceivedTitle.
		open(url, "Morning news", "");

		// The first save goes to the private space. Its toast is checked with no wait, because
		// shareWith idles the main looper after confirming.
		menu(R.id.layout_add_bookmark);
		shareWith(PRIVATE);
		assertEquals(1, db.getBookmarkItems().size());
		BookmarkItem mark = db.getBookmarkItems().get(0);
		assertEquals(url, mark.getUrl());
		assertEquals("Morning news", mark.getName());
		assertEquals(Common.TMBR_BOOKMARK_FOLDER_ROOT_ID, mark.getParentIdx());
		assertEquals(main.getString(R.string.toast_message_added_bookmark), ShadowToast.getTextOfLatestToast());

		// The same page is saved again, this time to the team. Its toast comes only after the
		// server answers, so the test waits for the second toast.
		menu(R.id.layout_add_bookmark);
		shareWith("Save J9 team");
		Harness.waitFor("the team's answer", () -> ShadowToast.shownToastCount() == 2);
		assertEquals(main.getString(R.string.toast_message_added_bookmark), ShadowToast.getTextOfLatestToast());
		// The team's bookmarks come back as JSON text, which is searched for the url and the name.
		String list = Harness.call("POST", "g/bookmark", token, "groupidx", teamId);
		assertTrue(list, list.contains("\"targeturl\":\"" + url + "\"") && list.contains("\"name\":\"Morning news\""));
		// The local store still holds a single bookmark, so the team save added no private copy.
		assertEquals(1, db.getBookmarkItems().size());
	}

	@Test
	public void j10_saveThePageToTheReadingList() throws Exception {
		signedInWithTeam("save-j10@example.com", "Save J10 team");
		String url = "http://read.example.com/j10";
		// The reading item must take "Long read" from og:title, not the page title "Long read |
		// Site". Its url comes from og:url, and its contents from og:description.
		open(url, "Long read | Site", "<meta property=\"og:title\" content=\"Long read\"><meta property=\"og:url\" content=\"" + url
				+ "\"><meta property=\"og:description\" content=\"All about it\">");

		menu(R.id.layout_add_readinglist);
		shareWith(PRIVATE);
		// Unlike the private bookmark, the private reading save is awaited by its toast count.
		Harness.waitFor("the private reading", () -> ShadowToast.shownToastCount() == 1);
		assertEquals(main.getString(R.string.toast_message_added_reading), ShadowToast.getTextOfLatestToast());
		assertEquals(1, db.getReadingItems().size());
		ReadingItem reading = db.getReadingItems().get(0);
		assertEquals("Long read", reading.getReadingTitle());
		assertEquals(url, reading.getReadingUrl());
		assertEquals("All about it", reading.getReadingContents());

		menu(R.id.layout_add_readinglist);
		shareWith("Save J10 team");
		Harness.waitFor("the team's answer", () -> ShadowToast.shownToastCount() == 2);
		assertEquals(main.getString(R.string.toast_message_added_reading), ShadowToast.getTextOfLatestToast());
		String list = Harness.call("POST", "g/reading", token, "groupidx", teamId);
		assertTrue(list, list.contains("\"name\":\"Long read\"") && list.contains("\"targeturl\":\"" + url + "\""));
		// Still one local reading item after the team save.
		assertEquals(1, db.getReadingItems().size());
	}

	@Test
	public void j11_saveAYouTubeVideoSeenOnThePage() throws Exception {
		signedInWithTeam("save-j11@example.com", "Save J11 team");
		BrowserFragment page = open("http://videos.example.com/j11", "Clip page", "");
		View plus = page.getView().findViewById(R.id.button_plus);
		// Before any video resource loads, the plus button stays hidden.
		assertEquals(View.GONE, plus.getVisibility());

		// Replaying a load of an embedded player URL makes the page offer the video. The stored
		// url is expected to be the id alone, without the path or the ?rel=0 query.
		loadResource(page, "https://www.youtube.com/embed/" + VIDEO + "?rel=0");
		assertEquals(View.VISIBLE, plus.getVisibility());
		plus.performClick();
		shareWith(PRIVATE);
		// Saving hides the button again, so a later save needs the resource replayed first.
		assertEquals(View.GONE, plus.getVisibility());
		assertEquals(1, db.getVideoItems().size());
		VideoItem video = db.getVideoItems().get(0);
		assertEquals(VIDEO, video.getUrl());
		assertEquals("https://i.ytimg.com/vi/" + VIDEO + "/hqdefault.jpg", video.getThumbnailUrl());
		assertEquals(main.getString(R.string.toast_message_added_video), ShadowToast.getTextOfLatestToast());

		// Replayed because the private save hid the button.
		loadResource(page, "https://www.youtube.com/embed/" + VIDEO + "?rel=0");
		plus.performClick();
		shareWith("Save J11 team");
		Harness.waitFor("the team's answer", () -> ShadowToast.shownToastCount() == 2);
		assertEquals(main.getString(R.string.toast_message_added_video), ShadowToast.getTextOfLatestToast());
		String list = Harness.call("POST", "g/videoshare", token, "groupidx", teamId);
		// The team list must hold the id and the signed-in user's email as creator.
		assertTrue(list, list.contains("\"url\":\"" + VIDEO + "\"") && list.contains("\"creatorid\":\"save-j11@example.com\""));
		assertEquals(1, db.getVideoItems().size());
	}

	/** Signed out there is no team to choose: each save goes straight to the private space. */
	@Test
	public void signedOutSavesGoToThePrivateSpace() throws Exception {
		// Harness.start is used instead of startSignedIn, so no user is signed in and no team
		// exists.
		main = Harness.start();
		db = ((BaseApplication) main.getApplication()).getDBController();
		String url = "http://plain.example.com/out";
		BrowserFragment page = open(url, "Plain page", "<meta property=\"og:title\" content=\"Plain\"><meta property=\"og:url\" content=\"" + url + "\">");

		menu(R.id.layout_add_bookmark);
		menu(R.id.layout_add_readinglist);
		// The short-link form of the video URL must also make the button appear, and the saved url
		// is still the bare id.
		loadResource(page, "https://youtu.be/" + VIDEO);
		page.getView().findViewById(R.id.button_plus).performClick();
		// Three saves are made in a row with no dialog between them; waiting for three toasts
		// covers any save that answers later.
		Harness.waitFor("three saves", () -> ShadowToast.shownToastCount() == 3);
		// No share dialog was left behind by any of the three saves.
		assertNull(fragment(ShareWithDialog.TAG));
		assertEquals(url, db.getBookmarkItems().get(0).getUrl());
		assertEquals("Plain", db.getReadingItems().get(0).getReadingTitle());
		assertEquals(VIDEO, db.getVideoItems().get(0).getUrl());
	}

	/** The menu offers saving only while a page shows, the reading list only for a page with og:title and og:url; an untitled page is not saved. */
	@Test
	public void theMenuOffersOnlyWhatThePageAllows() throws Exception {
		main = Harness.start();
		db = ((BaseApplication) main.getApplication()).getDBController();
		// menu(0) opens the menu without tapping, before any page is shown, so both save entries
		// must be hidden.
		menu(0);
		View menu = fragment(HomeMenuPopup.TAG).getView();
		assertEquals(View.GONE, menu.findViewById(R.id.layout_add_bookmark).getVisibility());
		assertEquals(View.GONE, menu.findViewById(R.id.layout_add_readinglist).getVisibility());
		menu.findViewById(R.id.button_close).performClick();

		// The page has an empty title and og:title but no og:url. So bookmarking is offered, but
		// the reading list is not.
		open("http://untitled.example.com/", "", "<meta property=\"og:title\" content=\"No address\">");
		menu(0);
		menu = fragment(HomeMenuPopup.TAG).getView();
		assertEquals(View.VISIBLE, menu.findViewById(R.id.layout_add_bookmark).getVisibility());
		assertEquals(View.GONE, menu.findViewById(R.id.layout_add_readinglist).getVisibility());
		// Signed out, the tap saves at once. With an empty title it must fail with a toast and
		// store nothing.
		menu.findViewById(R.id.layout_add_bookmark).performClick();
		assertEquals(main.getString(R.string.toast_message_failed_bookmark), ShadowToast.getTextOfLatestToast());
		assertEquals(0, db.getBookmarkItems().size());
	}

	/** Signs up a user who leads a team, starts the app signed in and waits for the team list. */
	private void signedInWithTeam(String email, String team) {
		Harness.signUp(email, "secret1", "Cy");
		token = Harness.token(email, "secret1");
		// Keeps only the digits captured after team_id, e.g. a response containing "team_id":"42"
		// yields 42.
		teamId = Harness.call("POST", "team", token, "name", team).replaceAll(".*\"team_id\":\"(\\d+)\".*", "$1");
		main = Harness.startSignedIn(email, "secret1");
		BaseApplication app = (BaseApplication) main.getApplication();
		db = app.getDBController();
		// Waits until the app can look up the new team by id before any save is tried.
		Harness.waitFor("the team list", () -> app.getMyTeam(teamId) != null);
	}

	/** Goes to the page and plays the WebView's callbacks for it: load, title, finish, then the page head handed to the JS bridge. */
	private BrowserFragment open(String url, String title, String head) throws Exception {
		main.goToBrowser(url);
		BrowserFragment page = (BrowserFragment) main.getSupportFragmentManager().findFragmentById(R.id.layout_fragment_browser);
		WebView web = page.webView;
		ShadowWebView shadow = shadowOf(web);
		// Waits for the fragment to ask the WebView for this url before replaying callbacks,
		// because Robolectric's WebView fires no callbacks of its own.
		Harness.waitFor("the page load", () -> url.equals(shadow.getLastLoadedUrl()));
		// Callbacks are replayed in the order a real load produces: started, title, finished.
		shadow.getWebViewClient().onPageStarted(web, url, null);
		shadow.getWebChromeClient().onReceivedTitle(web, title);
		shadow.getWebViewClient().onPageFinished(web, url);
		// The bridge registered under the name Android is reached by reflection. getMethod finds
		// only public methods, and setAccessible lets the call go through even when the bridge's
		// class is not public. The head string plays the part of what page script would pass.
		Object bridge = shadow.getJavascriptInterface("Android");
		Method getHeader = bridge.getClass().getMethod("getHeader", String.class);
		getHeader.setAccessible(true);
		getHeader.invoke(bridge, head);
		return page;
	}

	private void loadResource(BrowserFragment page, String url) {
		// Reports url as a resource of the current page, as the WebView would for an embedded
		// player.
		shadowOf(page.webView).getWebViewClient().onLoadResource(page.webView, url);
	}

	/** Opens the menu and taps the entry (0: none). */
	private void menu(int entry) {
		// Runs pending main-thread work first, so state posted by earlier steps is in place before
		// the menu opens.
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(R.id.button_menu_more).performClick();
		// The popup is a fragment found by tag, and an entry can be tapped only once its view
		// exists.
		Harness.waitFor("the menu", () -> fragment(HomeMenuPopup.TAG) != null && fragment(HomeMenuPopup.TAG).getView() != null);
		if (entry != 0) {
			fragment(HomeMenuPopup.TAG).getView().findViewById(entry).performClick();
		}
	}

	/** Picks the space in ShareWithDialog and taps share. */
	private void shareWith(String space) {
		// The wait is for the named row, not just the fragment, since the dialog's list may fill
		// after it shows.
		Harness.waitFor(space + " in the share dialog", () -> fragment(ShareWithDialog.TAG) != null
				&& Harness.row(fragment(ShareWithDialog.TAG).getView(), space) != null);
		View dialog = fragment(ShareWithDialog.TAG).getView();
		Harness.row(dialog, space).performClick();
		// btn_positive confirms the choice; idling afterwards lets the save and its toast run on
		// the main looper.
		dialog.findViewById(R.id.btn_positive).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Fragment fragment(String tag) {
		// Returns null when no fragment with this tag is attached.
		return main.getSupportFragmentManager().findFragmentByTag(tag);
	}
}
