/*
 * Robolectric tests that start the app through Harness, work the home screen and the drawer by
 * tapping list rows found by their text, and check which activity each tap starts or which URL the
 * browser's WebView is asked to load. Each test first sets up state: quick marks or readings in
 * the local database, users, teams and team items on the test server through Harness.call, or a
 * stored preference. It then launches MainActivity and polls the main looper until the expected
 * result appears. The private helpers share one pattern: find or wait for a view, act on it, then
 * wait with Harness.waitFor. Drawer steps also draw the window on each turn, because frames are
 * paused.
 */
package io.lanrilix.tm.browser;

import static io.lanrilix.tm.browser.Harness.waitFor;
import static io.lanrilix.tm.browser.Harness.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import io.lanrilix.tm.browser.common.Common;
import io.lanrilix.tm.browser.common.DBController;
import io.lanrilix.tm.browser.common.SPController;
import io.lanrilix.tm.browser.data.BookmarkItem;
import io.lanrilix.tm.browser.data.ReadingItem;
import io.lanrilix.tm.browser.ui.AccountManageActivity;
import io.lanrilix.tm.browser.ui.ContentActivity;
import io.lanrilix.tm.browser.ui.LoginActivity;
import io.lanrilix.tm.browser.ui.MainActivity;
import io.lanrilix.tm.browser.ui.SettingActivity;
import io.lanrilix.tm.browser.ui.TeamActivity;
import io.lanrilix.tm.browser.ui.TeamSearchActivity;
import io.lanrilix.tm.browser.ui.dialog.CreateTeamDialog;

/** J15-J18: quick marks, feed entries and the file-manager banner on the home screen, and the drawer. */
@RunWith(RobolectricTestRunner.class)
public class HomeDrawerTest {

	/**
	 * Runs before each test, so Common.API_URL points at the local server and Choreographer frames
	 * are paused even in tests that never call Harness.start.
	 */
	@Before
	public void setUp() {
		Harness.server();
	}

	/**
	 * Adds two quick marks to the private team's root folder, a folder and a site. Tapping the
	 * folder must neither start an activity nor show the browser. Tapping the site must open it in
	 * the in-app browser. The add tile must open ContentActivity for result 1005 on the
	 * add-quickmark screen, with no tabs.
	 */
	@Test
	public void j15_openQuickMark() {
		DBController db = app().getDBController();
		db.insertOrUpdateBookmarkItem(bookmark("Q1", "Quick site", "http://quick.example/", false));
		// A folder carries an empty URL; only the folder flag sets it apart from the site row.
		db.insertOrUpdateBookmarkItem(bookmark("Q2", "Quick folder", "", true));
		MainActivity main = Harness.start();
		View grid = main.findViewById(R.id.lv_bookmark_private);

		tap(grid, "Quick folder");
		// Runs anything the tap posted before the test asserts that nothing was started.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals(View.GONE, main.findViewById(R.id.layout_fragment_browser).getVisibility());

		tap(grid, "Quick site");
		loads(main, "http://quick.example/");

		// The add tile is found by the app's own R.string.add text, so the check follows that
		// string resource.
		tap(grid, main.getString(R.string.add));
		Intent editor = started(main, ContentActivity.class, 1005);
		assertEquals(5, editor.getIntExtra("content_type", -1));
		assertEquals(Common.TMBR_BOOKMARK_FOLDER_ROOT_ID, editor.getStringExtra("parent_idx"));
		assertEquals(Common.TMBR_PRIVATE_TEAM_ID, editor.getStringExtra("team_idx"));
		ContentActivity content = Robolectric.buildActivity(ContentActivity.class, editor).setup().get();
		assertEquals(content.getString(R.string.title_add_quickmark), text(content.getWindow().getDecorView(), R.id.text_title));
		assertEquals(View.GONE, content.findViewById(R.id.tabs_content).getVisibility());
	}

	/**
	 * Builds a team on the server holding one video, bookmark, reading and memo, plus one private
	 * reading in the local database. The test then checks what each feed row opens.
	 */
	@Test
	public void j16_openFeedEntry() {
		Harness.signUp("feed16@example.com", "secret1", "Fay");
		String token = Harness.token("feed16@example.com", "secret1");
		// The (?s) flag lets .* cross line breaks in the JSON reply. With no match, replaceAll
		// leaves the whole body, and the later calls would send it as groupidx.
		String team = Harness.call("POST", "team", token, "name", "Feeders").replaceAll("(?s).*\"team_id\"\\s*:\\s*\"(\\d+)\".*", "$1");
		Harness.call("PUT", "g/videoshare", token, "groupidx", team, "url", "vid16", "title", "Team video");
		Harness.call("PUT", "g/bookmark", token, "groupidx", team, "name", "Team page", "targeturl", "http://team.example/");
		Harness.call("PUT", "g/reading", token, "groupidx", team, "name", "Team story", "targeturl", "http://story.example/");
		Harness.call("PUT", "g/memo", token, "groupidx", team, "memo", "Team memo");
		DBController db = app().getDBController();
		db.insertOrUpdateReadingItem(new ReadingItem().setReadingId("R16").setReadingTitle("My story")
				.setReadingUrl("http://mine.example/").setReadingAt(System.currentTimeMillis()).setTeamId(Common.TMBR_PRIVATE_TEAM_ID));
		MainActivity main = Harness.startSignedIn("feed16@example.com", "secret1");
		View feed = main.findViewById(R.id.lv_team_feeding);

		tap(feed, "My story");
		loads(main, "http://mine.example/");
		// get(0) relies on R16 being the only reading in the local database.
		assertTrue(db.getReadingItems().get(0).isReadingDone());

		// Going home, opening the team selector and picking Feeders switches the feed to that
		// team.
		main.findViewById(R.id.button_menu_home).performClick();
		main.findViewById(R.id.layout_team_select).performClick();
		tap(main.findViewById(R.id.lv_team), "Feeders");
		// The feed is rebuilt as each of its four lists arrives; rows are tapped once all are in.
		waitFor("the team feed", () -> Stream.of("Team video", "Team page", "Team story", "Team memo").allMatch(t -> withText(feed, t) != null)
				&& !((RecyclerView) feed).hasPendingAdapterUpdates() && !feed.isLayoutRequested());

		tap(feed, "Team video");
		ContentActivity player = Harness.next(main);
		assertEquals(0, player.getIntent().getIntExtra("content_type", -1));
		// Waits for a TextView whose whole text is exactly these three lines.
		waitFor("the video to play", () -> withText(player.getWindow().getDecorView(), "Video player\nvid16\nplaying") != null);

		tap(feed, "Team memo");
		ContentActivity memos = Harness.next(main);
		// A memo row opens ContentActivity on the page at index 3 of its ViewPager.
		assertEquals(3, ((ViewPager) memos.findViewById(R.id.viewpager)).getCurrentItem());

		tap(feed, "Team page");
		loads(main, "http://team.example/");

		tap(feed, "Team story");
		loads(main, "http://story.example/");
		// The read flag reaches the server on another thread, so the team's reading list is polled
		// until one entry has readyn "Y".
		waitFor("the reading marked read", () -> Harness.call("POST", "g/reading", token, "groupidx", team).matches("(?s).*\"readyn\"\\s*:\\s*\"Y\".*"));
	}

	@Test
	public void j17_fileManagerBanner() {
		MainActivity main = Harness.start();
		View card = main.findViewById(R.id.cardview_banner);
		assertEquals(View.VISIBLE, main.findViewById(R.id.layout_banner).getVisibility());

		// The try button starts an ACTION_VIEW intent for the store page of
		// Common.PACKAGE_TM_FILEMANAGER.
		main.findViewById(R.id.button_banner_try).performClick();
		Intent store = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=" + Common.PACKAGE_TM_FILEMANAGER, store.getDataString());

		swipe(card);
		waitFor("the swiped banner to go", () -> card.getVisibility() == View.GONE);
		SPController sp = app().getSPController();
		assertFalse(sp.isDelayedShowADTMFileManager());
		main.findViewById(R.id.button_menu_home).performClick();
		assertEquals(View.GONE, main.findViewById(R.id.layout_banner).getVisibility());

		// A day later the banner shows again; closing it hides it for another day.
		PreferenceManager.getDefaultSharedPreferences(app()).edit()
				.putLong("delay_show_ad_tmfm", System.currentTimeMillis() - 25 * 3600 * 1000L).commit();
		// The stored time is now 25 × 3600 × 1000 = 90,000,000 ms in the past, which is more than
		// a day, so a fresh MainActivity shows the banner.
		MainActivity later = Harness.start();
		View card2 = later.findViewById(R.id.cardview_banner);
		assertEquals(View.VISIBLE, later.findViewById(R.id.layout_banner).getVisibility());
		later.findViewById(R.id.button_banner_close).performClick();
		waitFor("the closed banner to go", () -> card2.getVisibility() == View.GONE);
		// sp is the application's controller, so it reflects the close made in the second
		// MainActivity.
		assertFalse(sp.isDelayedShowADTMFileManager());
	}

	/**
	 * Checks the drawer signed out (app name, sign-in prompt, no team section), then signed in.
	 * Each drawer entry must start its activity with the right request code and close the drawer.
	 */
	@Test
	public void j18_drawer() {
		MainActivity main = Harness.start();
		View drawer = openDrawer(main);
		assertEquals(main.getString(R.string.tm_browser), text(drawer, R.id.text_name));
		assertEquals(main.getString(R.string.button_sign_in), text(drawer, R.id.text_email));
		assertEquals(View.GONE, drawer.findViewById(R.id.button_account_info).getVisibility());
		assertEquals(View.GONE, drawer.findViewById(R.id.layout_team_drawer).getVisibility());
		drawer.findViewById(R.id.button_account_login).performClick();
		closes(main, LoginActivity.class, -1);
		openDrawer(main).findViewById(R.id.button_setting).performClick();
		closes(main, SettingActivity.class, -1);

		Harness.signUp("drawer18@example.com", "secret1", "Dora");
		// Starts a second MainActivity and reassigns main; the signed-out one is not touched
		// again.
		main = Harness.startSignedIn("drawer18@example.com", "secret1");
		drawer = openDrawer(main);
		assertEquals("Dora", text(drawer, R.id.text_name));
		assertEquals("drawer18@example.com", text(drawer, R.id.text_email));
		assertEquals(View.GONE, drawer.findViewById(R.id.button_account_login).getVisibility());
		drawer.findViewById(R.id.button_account_info).performClick();
		closes(main, AccountManageActivity.class, 1001);
		openDrawer(main).findViewById(R.id.layout_team_search).performClick();
		closes(main, TeamSearchActivity.class, 1002);

		openDrawer(main).findViewById(R.id.layout_team_create).performClick();
		// The lambdas below need an effectively final copy, because main is reassigned above.
		MainActivity m = main;
		// Waits until fdf returns a fragment for the dialog's tag and that fragment has a view.
		waitFor("the create-team dialog", () -> m.fdf(CreateTeamDialog.TAG) != null && m.fdf(CreateTeamDialog.TAG).getView() != null);
		View dialog = main.fdf(CreateTeamDialog.TAG).getView();
		((EditText) dialog.findViewById(R.id.edit_name)).setText("Drawer team");
		dialog.findViewById(R.id.button_positive).performClick();
		View list = openDrawer(main).findViewById(R.id.lv_team_drawer);
		tap(list, "Drawer team");
		// Uses drawn rather than waitFor, because the drawer finishes sliding only as it is drawn.
		drawn(main, "the drawer to close", () -> !((DrawerLayout) m.findViewById(R.id.layout_drawer)).isDrawerOpen(m.findViewById(R.id.drawer)));
		SPController sp = app().getSPController();
		assertEquals("Drawer team", app().getMyTeam(sp.getCurrentTeamId()).getName());
		assertEquals("Drawer team", text(main.findViewById(R.id.layout_content), R.id.text_team_name));

		drawer = openDrawer(main);
		// With a team now in the list, the drawer no longer shows the create entry.
		assertEquals(View.GONE, drawer.findViewById(R.id.layout_team_create).getVisibility());
		row(list, "Drawer team").findViewById(R.id.button_info).performClick();
		assertEquals(sp.getCurrentTeamId(), closes(main, TeamActivity.class, -1).getStringExtra("team_id"));
	}

	private static BaseApplication app() {
		return (BaseApplication) RuntimeEnvironment.getApplication();
	}

	/**
	 * setQuick(true) in the private team's root folder is what puts the item in the home screen's
	 * quick-mark grid.
	 */
	private static BookmarkItem bookmark(String id, String name, String url, boolean folder) {
		return new BookmarkItem().setBookmarkId(id).setName(name).setUrl(url).setFolder(folder).setQuick(true)
				.setTeamId(Common.TMBR_PRIVATE_TEAM_ID).setParentIdx(Common.TMBR_BOOKMARK_FOLDER_ROOT_ID)
				.setRegDate("" + System.currentTimeMillis());
	}

	/**
	 * Fails with a ClassCastException or NullPointerException if the id is missing or is not a
	 * TextView.
	 */
	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The list row that shows `text`, once it is there. */
	private static View row(View list, String text) {
		// Unlike Harness.row, this fails after the 20-second wait instead of returning null.
		waitFor(text, () -> withText(list, text) != null);
		View row = withText(list, text);
		// Climbs from the matching TextView to the RecyclerView's direct child, so the click lands
		// on the row itself. Every cast assumes a RecyclerView lies above the match.
		while (!(row.getParent() instanceof RecyclerView)) {
			row = (View) row.getParent();
		}
		return row;
	}

	private static void tap(View list, String text) {
		row(list, text).performClick();
	}

	/** The browser shows and its WebView is asked to load the URL. */
	private static void loads(MainActivity main, String url) {
		WebView web = main.findViewById(R.id.webview);
		// The shadow records the argument of the last loadUrl call; no page is fetched.
		waitFor(url, () -> url.equals(shadowOf(web).getLastLoadedUrl()));
		assertEquals(View.VISIBLE, main.findViewById(R.id.layout_fragment_browser).getVisibility());
	}

	/** The activity last started, checked for its class and request code (-1: none). */
	private static Intent started(Activity from, Class<?> type, int requestCode) {
		// Takes this start off the plain started-activity queue as well, so a later Harness.next
		// or check reads the start after it.
		shadowOf(from).getNextStartedActivity();
		ShadowActivity.IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(type.getName(), next.intent.getComponent().getClassName());
		// A plain startActivity is recorded with request code -1.
		assertEquals(requestCode, next.requestCode);
		return next.intent;
	}

	/** Opens the drawer with the home menu button; gives the drawer's view. */
	private static View openDrawer(MainActivity main) {
		DrawerLayout layout = main.findViewById(R.id.layout_drawer);
		View drawer = main.findViewById(R.id.drawer);
		// A width of 0 means the drawer has not been laid out yet; the menu button is clicked only
		// after layout.
		waitFor("the drawer laid out", () -> drawer.getWidth() > 0);
		main.findViewById(R.id.button_menu).performClick();
		drawn(main, "the drawer to open", () -> layout.isDrawerOpen(drawer));
		return drawer;
	}

	/** A drawer entry started the activity and closed the drawer. */
	private static Intent closes(MainActivity main, Class<?> type, int requestCode) {
		Intent intent = started(main, type, requestCode);
		DrawerLayout layout = main.findViewById(R.id.layout_drawer);
		// Looks up the drawer on each turn instead of capturing it.
		drawn(main, "the drawer to close", () -> !layout.isDrawerOpen(main.findViewById(R.id.drawer)));
		return intent;
	}

	/** Waits as waitFor does, drawing the screen on each turn: the drawer slides only as it is drawn. */
	private static void drawn(Activity activity, String what, BooleanSupplier condition) {
		View decor = activity.getWindow().getDecorView();
		// The decor view must already be laid out: a zero width or height makes createBitmap throw
		// IllegalArgumentException.
		Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
		waitFor(what, () -> {
			// Drawing first lets any animation that advances in draw move before the condition is
			// read.
			decor.draw(canvas);
			return condition.getAsBoolean();
		});
	}

	/** Drags the card to its right edge, as a finger swiping it away. */
	private static void swipe(View card) {
		// The swipe positions come from the card's size and position, so it must be laid out
		// first.
		waitFor("the banner laid out", () -> card.getWidth() > 0);
		ViewGroup parent = (ViewGroup) card.getParent();
		long t = SystemClock.uptimeMillis();
		// The touch starts 20 px inside the card's left edge, halfway down its height.
		float x = card.getLeft() + 20, y = card.getTop() + card.getHeight() / 2f;
		parent.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Ten moves 10 ms apart, each a tenth of the width further right. For a 300 px card
		// starting at left 0, x runs 50, 80, … 320.
		for (int i = 1; i <= 10; i++) {
			parent.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x + i * card.getWidth() / 10f, y, 0));
		}
		// The release comes 110 ms after the down, one full card width right of the start.
		parent.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x + card.getWidth(), y, 0));
	}
}
