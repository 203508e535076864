/*
 * Robolectric tests that drive the content hub and its add screen from the home screen and check
 * both what the lists show and what ends up on the test server or in the local store. Each UI test
 * seeds data first, either on the server through call() or straight into DBController, then signs
 * in or starts MainActivity. It opens the hub through the home menu or a tile and works it with
 * the static helpers, which tap rows, open menus and fill the add screen. Lookups such as rows(),
 * row(), list() and dialog() poll through Harness.waitFor, so screens that load asynchronously can
 * be checked without fixed sleeps. sortOrders checks the item comparators directly, with no
 * screen.
 */
package io.lanrilix.tm.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import io.lanrilix.tm.browser.common.Common;
import io.lanrilix.tm.browser.common.DBController;
import io.lanrilix.tm.browser.data.BookmarkItem;
import io.lanrilix.tm.browser.data.FeedingItem;
import io.lanrilix.tm.browser.data.MemoItem;
import io.lanrilix.tm.browser.data.ReadingItem;
import io.lanrilix.tm.browser.data.VideoItem;
import io.lanrilix.tm.browser.ui.ContentActivity;
import io.lanrilix.tm.browser.ui.ContentAddActivity;
import io.lanrilix.tm.browser.ui.MainActivity;
import io.lanrilix.tm.browser.ui.dialog.ContentMenuPopup;
import io.lanrilix.tm.browser.ui.dialog.HomeMenuPopup;
import io.lanrilix.tm.browser.ui.dialog.MessageDialog;
import io.lanrilix.tm.browser.ui.fragment.BookmarksFragment;
import io.lanrilix.tm.browser.ui.fragment.MemosFragment;
import io.lanrilix.tm.browser.ui.fragment.ReadingFragment;

/** J32, J35-J39: the content hub (ContentActivity) and its add screen, from the home screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class ContentHubTest {

	@Before
	public void setUp() {
		// Gets the test server before any step; user(), team(), call() and the sign-in helpers all
		// reach it through Harness.
		Harness.server();
	}

	@Test
	public void j32_openChangePageSwitchTeam() {
		String token = user("hub32@example.com");
		String team = team(token, "Hub32 team");
		// The team bookmark is created on the server before sign-in, so it is already there when
		// the team is picked in the hub.
		call("PUT", "g/bookmark", token, "groupidx", team, "parentidx", "0", "folderyn", "N", "name", "Team mark", "targeturl", "http://127.0.0.1/t");
		MainActivity main = Harness.startSignedIn("hub32@example.com", "secret1");
		BaseApplication app = (BaseApplication) main.getApplication();
		// The team list must have arrived before the hub's team picker is expanded, or the picker
		// would list only the private entry.
		Harness.waitFor("the teams", () -> app.getMyTeams() != null && app.getMyTeams().size() == 1);

		View menu = homeMenu(main);
		// In private mode the home menu hides the memos row, which matches the hub having only
		// three tabs until a team is chosen.
		assertEquals(View.GONE, menu.findViewById(R.id.layout_memos).getVisibility());
		menu.findViewById(R.id.layout_readinglist).performClick();
		ContentActivity hub = Harness.next(main);
		ViewPager pager = hub.findViewById(R.id.viewpager);
		TabLayout tabs = hub.findViewById(R.id.tabs_content);
		// Opening from the reading-list row lands on page 2; the bookmarks row lands on page 1, as
		// checked at the end.
		assertEquals(2, pager.getCurrentItem());
		assertEquals(3, tabs.getTabCount());
		assertEquals("me (private)", title(hub));

		tabs.getTabAt(1).select();
		assertEquals(1, pager.getCurrentItem());
		hub.findViewById(R.id.button_expand).performClick();
		ViewGroup teams = hub.findViewById(R.id.lv_team);
		rows(teams, R.id.text_title, "me (private)", "Hub32 team");
		tap(teams, "Hub32 team");
		assertEquals("Hub32 team", title(hub));
		assertEquals(team, app.getSPController().getCurrentTeamId());
		// Picking a team adds a fourth tab, Memos, while the pager stays on the bookmarks page.
		assertEquals(4, tabs.getTabCount());
		assertEquals("Memos", tabs.getTabAt(3).getText().toString());
		assertEquals(1, pager.getCurrentItem());
		rows(list(hub, BookmarksFragment.class), R.id.text_name, "Team mark");

		hub.findViewById(R.id.button_expand).performClick();
		tap(teams, "me (private)");
		assertEquals(3, tabs.getTabCount());
		// rows() with no expected texts waits for an empty list: private mode has no bookmarks
		// here.
		rows(list(hub, BookmarksFragment.class), R.id.text_name);
		// Switching back to private mode leaves the team count unchanged.
		assertEquals(1, app.getMyTeams().size());

		homeMenu(main).findViewById(R.id.layout_bookmarks).performClick();
		ContentActivity again = Harness.next(main);
		assertEquals(1, ((ViewPager) again.findViewById(R.id.viewpager)).getCurrentItem());
		again.findViewById(R.id.button_expand).performClick();
		rows(again.findViewById(R.id.lv_team), R.id.text_title, "me (private)", "Hub32 team");
	}

	@Test
	public void j35_bookmarkFolders() {
		String token = user("hub35@example.com");
		String team = team(token, "Hub35 team");
		// idOf pulls the new folder's idx out of the reply, so later items can be put inside it.
		String docs = idOf(call("PUT", "g/bookmark", token, "groupidx", team, "parentidx", "0", "folderyn", "Y", "name", "Docs"), "Docs");
		call("PUT", "g/bookmark", token, "groupidx", team, "parentidx", "0", "folderyn", "N", "name", "Home page", "targeturl", "http://127.0.0.1/home");
		call("PUT", "g/bookmark", token, "groupidx", team, "parentidx", docs, "folderyn", "N", "name", "Guide", "targeturl", "http://127.0.0.1/guide");
		String old = idOf(call("PUT", "g/bookmark", token, "groupidx", team, "parentidx", docs, "folderyn", "Y", "name", "Old"), "Old");
		call("PUT", "g/bookmark", token, "groupidx", team, "parentidx", old, "folderyn", "N", "name", "Archive", "targeturl", "http://127.0.0.1/archive");
		MainActivity main = Harness.startSignedIn("hub35@example.com", "secret1");
		useTeam(main, "Hub35 team");

		ContentActivity hub = openHub(main, R.id.layout_bookmarks);
		ViewGroup lv = list(hub, BookmarksFragment.class);
		ViewGroup crumbs = page(hub, BookmarksFragment.class).getView().findViewById(R.id.lv_folder);
		// Folders come before plain bookmarks, as Docs and Old show, rather than in name order.
		rows(lv, R.id.text_name, "Docs", "Home page");
		tap(lv, "Docs");
		rows(lv, R.id.text_name, "Old", "Guide");
		tap(lv, "Old");
		rows(lv, R.id.text_name, "Archive");
		// The breadcrumb row shows the path from Root. Tapping Docs climbs back one level and
		// drops Old from the trail.
		rows(crumbs, R.id.text_name, "Root", "Docs", "Old");
		tap(crumbs, "Docs");
		rows(lv, R.id.text_name, "Old", "Guide");
		rows(crumbs, R.id.text_name, "Root", "Docs");

		// In normal mode a bookmark tap hands its address back to MainActivity with CLEAR_TOP
		// rather than opening a page in the hub.
		tap(lv, "Guide");
		Intent open = shadowOf(hub).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("http://127.0.0.1/guide", open.getStringExtra("browser_open"));
		assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

		hubMenu(hub, R.id.layout_sel_delete);
		// In delete mode the same tap selects the row instead, and the title counts the selection.
		tap(lv, "Guide");
		assertEquals("1 selected", title(hub));
		deleteSelected(hub);
		rows(lv, R.id.text_name, "Old");
		// Lists the Docs folder on the server to prove the delete reached it, not only the screen.
		assertFalse(call("POST", "g/bookmark", token, "groupidx", team, "parentidx", docs).contains("Guide"));
	}

	@Test
	public void j36_addBookmarkAndFolder() {
		String token = user("hub36@example.com");
		String team = team(token, "Hub36 team");
		MainActivity main = Harness.startSignedIn("hub36@example.com", "secret1");
		BaseApplication app = (BaseApplication) main.getApplication();
		Harness.waitFor("the teams", () -> app.getMyTeams() != null && app.getMyTeams().size() == 1);
		ContentActivity hub = openHub(main, R.id.layout_bookmarks);
		ViewGroup lv = list(hub, BookmarksFragment.class);
		// A page on the local test server, so the saved address is reachable.
		String page = Harness.server().url() + "local";

		hubMenu(hub, R.id.layout_new_bookmark);
		ContentAddActivity add = Harness.next(hub);
		assertEquals("Add bookmark", title(add));
		// Each save() with a missing field must show its prompt and keep the screen open. The last
		// one saves and finishes with RESULT_OK.
		save(add, "", "", "Enter a bookmark name.");
		save(add, "Local page", "", "Enter a web address.");
		save(add, "Local page", page, "Bookmark saved.");
		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
		// Pause and resume stand in for the add screen closing, so the hub reloads its list.
		returnTo(hub);
		rows(lv, R.id.text_name, "Local page");
		hubMenu(hub, R.id.layout_new_folder);
		add = Harness.next(hub);
		// The folder screen is given no web address, so save() leaves that field alone.
		save(add, "", null, "Enter a folder name.");
		save(add, "Local folder", null, "Folder created.");
		returnTo(hub);
		rows(lv, R.id.text_name, "Local folder", "Local page");
		// Private bookmarks are stored in the local database with the address exactly as typed.
		assertEquals(page, app.getDBController().getBookmarkItemsByFolders("0").get(0).getUrl());

		hub.findViewById(R.id.button_expand).performClick();
		tap(hub.findViewById(R.id.lv_team), "Hub36 team");
		rows(lv, R.id.text_name);
		hubMenu(hub, R.id.layout_new_bookmark);
		// The add screen is driven straight from Harness.next without returning to the hub in
		// between.
		save(Harness.next(hub), "Team page", page, "Bookmark saved.");
		hubMenu(hub, R.id.layout_new_folder);
		save(Harness.next(hub), "Team folder", null, "Folder created.");
		returnTo(hub);
		rows(lv, R.id.text_name, "Team folder", "Team page");
		String onServer = call("POST", "g/bookmark", token, "groupidx", team, "parentidx", "0");
		assertTrue(onServer.contains("\"name\":\"Team page\"") && onServer.contains("\"name\":\"Team folder\""));
		// Only the two private items are in the local table; the team page and folder are on the
		// server only.
		assertEquals(2, app.getDBController().getBookmarkItems().size());
	}

	@Test
	public void j37_quickMarks() {
		String token = user("hub37@example.com");
		String team = team(token, "Hub37 team");
		call("PUT", "g/bookmark", token, "groupidx", team, "parentidx", "0", "folderyn", "N", "name", "Gamma", "targeturl", "http://127.0.0.1/g");
		call("PUT", "g/bookmark", token, "groupidx", team, "parentidx", "0", "folderyn", "N", "name", "Delta", "targeturl", "http://127.0.0.1/d");
		DBController db = ((BaseApplication) RuntimeEnvironment.getApplication()).getDBController();
		// Private bookmarks are put straight into the local store, two links and one folder,
		// before the app starts.
		db.insertOrUpdateBookmarkItem(bookmark("B1", "Alpha", false));
		db.insertOrUpdateBookmarkItem(bookmark("B2", "Beta", false));
		db.insertOrUpdateBookmarkItem(bookmark("F1", "Box", true));
		MainActivity main = Harness.startSignedIn("hub37@example.com", "secret1");
		ViewGroup tiles = main.findViewById(R.id.lv_bookmark_private);
		// With no quick marks yet, the home tiles show only the Add tile.
		rows(tiles, R.id.text_title, "Add");

		tap(tiles, "Add");
		Intent intent = shadowOf(main).peekNextStartedActivityForResult().intent;
		// The Add tile starts the hub for a result with request code 1005 and content_type 5,
		// which the hub shows as Quick marks without tabs.
		assertEquals(1005, shadowOf(main).peekNextStartedActivityForResult().requestCode);
		ContentActivity hub = Harness.next(main);
		assertEquals("Quick marks", title(hub));
		assertEquals(5, intent.getIntExtra("content_type", 0));
		assertEquals(View.GONE, hub.findViewById(R.id.tabs_content).getVisibility());
		ViewGroup lv = list(hub, BookmarksFragment.class);
		// The folder comes first, then the links newest first: Beta was inserted after Alpha.
		rows(lv, R.id.text_name, "Box", "Beta", "Alpha");
		// Folders get no quick-mark check box.
		assertEquals(View.GONE, row(lv, "Box").findViewById(R.id.check_quick).getVisibility());
		// Each tap toggles the mark. Alpha is tapped once and ends checked; Beta is tapped twice
		// and ends unchecked.
		tap(lv, "Alpha");
		tap(lv, "Beta");
		tap(lv, "Beta");
		assertTrue(((CheckBox) row(lv, "Alpha").findViewById(R.id.check_quick)).isChecked());
		assertFalse(((CheckBox) row(lv, "Beta").findViewById(R.id.check_quick)).isChecked());
		assertEquals(Collections.singletonList("Alpha"), names(db.getQuickmarkItems()));

		hub.finish();
		returnTo(main);
		// After the hub closes and home resumes, the marked bookmark appears as a tile ahead of
		// Add.
		rows(tiles, R.id.text_title, "Alpha", "Add");

		useTeam(main, "Hub37 team");
		// In team mode the private quick mark is not shown.
		rows(tiles, R.id.text_title, "Add");
		tap(tiles, "Add");
		ContentActivity teamHub = Harness.next(main);
		ViewGroup marks = list(teamHub, BookmarksFragment.class);
		rows(marks, R.id.text_name, "Delta", "Gamma");
		tap(marks, "Gamma");
		// The team mark is saved on the server, so the check box is polled until the reply
		// arrives.
		Harness.waitFor("Gamma marked", () -> ((CheckBox) row(marks, "Gamma").findViewById(R.id.check_quick)).isChecked());
		String onServer = call("POST", "g/bookmark", token, "groupidx", team, "parentidx", "0");
		// Matches the one JSON object, with no nested braces, that holds Gamma's name, so quickyn
		// is read from that item only.
		Matcher gamma = Pattern.compile("\\{[^{}]*\"name\":\"Gamma\"[^{}]*}").matcher(onServer);
		assertTrue(onServer, gamma.find() && gamma.group().contains("\"quickyn\":\"Y\""));
		teamHub.finish();
		returnTo(main);
		rows(tiles, R.id.text_title, "Gamma", "Add");
	}

	@Test
	public void j38_readingList() throws Exception {
		DBController db = ((BaseApplication) RuntimeEnvironment.getApplication()).getDBController();
		// The image server holds its reply until release is counted down, and sets asked once the
		// request comes in.
		CountDownLatch release = new CountDownLatch(1);
		AtomicBoolean asked = new AtomicBoolean();
		HttpServer images = Harness.heldImage(release, asked);
		// Two unread items, at 1000 and 2000, and one read item at 3000. Only Fresh post has a
		// thumbnail, served by the held server.
		db.insertOrUpdateReadingItem(reading("R1", "Old news", false, 1000));
		db.insertOrUpdateReadingItem(reading("R2", "Seen story", true, 3000));
		db.insertOrUpdateReadingItem(reading("R3", "Fresh post", false, 2000)
				.setReadingThumbnailPath("http://127.0.0.1:" + images.getAddress().getPort() + "/r3.png"));
		MainActivity main = Harness.start();
		ContentActivity hub = openHub(main, R.id.layout_readinglist);
		ViewGroup lv = list(hub, ReadingFragment.class);
		// Group headers are read through text_group. Unread items are listed by time, newest
		// first: Fresh post at 2000, then Old news at 1000.
		rows(lv, R.id.text_title, "Unread", "Fresh post", "Old news", "Read", "Seen story");

		// Opening an item passes its address to the browser and marks it read, so it moves under
		// Read.
		tap(lv, "Old news");
		// The address is the one the reading() helper builds from the id R1.
		assertEquals("http://127.0.0.1/R1", shadowOf(hub).getNextStartedActivity().getStringExtra("browser_open"));
		assertTrue(db.getReadingItems().get(2).isReadingDone());
		returnTo(hub);
		rows(lv, R.id.text_title, "Unread", "Fresh post", "Read", "Seen story", "Old news");

		// Wait until the thumbnail request is really held, so it is still pending when the rows
		// are rebound below.
		Harness.waitFor("the thumbnail request", asked::get);
		hubMenu(hub, R.id.layout_all_unread);
		// Marking all unread gives one group in time order: 3000, 2000, 1000.
		rows(lv, R.id.text_title, "Unread", "Seen story", "Fresh post", "Old news");
		// Fresh post's thumbnail, still loading when its row was rebound to Seen story, does not land there
		release.countDown();
		// Waits about 1.5 s of wall-clock time after release so a late image would have had time
		// to arrive.
		long loaded = System.currentTimeMillis() + 1500;
		Harness.waitFor("the thumbnail answer", () -> System.currentTimeMillis() > loaded);
		images.stop(0);
		ImageView seen = row(lv, "Seen story").findViewById(R.id.image_thumbnail);
		// Seen story's row still shows the placeholder drawable, not the image fetched for Fresh
		// post.
		assertEquals(R.drawable.ic_tm_browser_gray_4_64, shadowOf(seen.getDrawable()).getCreatedFromResId());
		hub.findViewById(R.id.button_more).performClick();
		View allRead = StartShellTest.recreated(hub, ContentMenuPopup.TAG, new ContentMenuPopup()).getView().findViewById(R.id.layout_all_read);
		// With unread items present, the page menu offers all-read.
		assertEquals(View.VISIBLE, allRead.getVisibility());
		allRead.performClick();
		rows(lv, R.id.text_title, "Read", "Seen story", "Fresh post", "Old news");
		for (ReadingItem item : db.getReadingItems()) {
			assertTrue(item.isReadingDone());
		}

		hubMenu(hub, R.id.layout_sel_delete);
		assertEquals("Select items", title(hub));
		tap(lv, "Fresh post");
		assertEquals("1 selected", title(hub));
		// The select button selects all three items when the selection is partial, then clears
		// them all on the next press.
		hub.findViewById(R.id.button_select).performClick();
		assertEquals("3 selected", title(hub));
		hub.findViewById(R.id.button_select).performClick();
		assertEquals("Select items", title(hub));
		tap(lv, "Old news");
		deleteSelected(hub);
		rows(lv, R.id.text_title, "Read", "Seen story", "Fresh post");
		// The store keeps two of the three items after one is deleted.
		assertEquals(2, db.getReadingItems().size());
	}

	@Test
	public void j39_teamMemos() {
		String ann = user("hub39a@example.com");
		String team = team(ann, "Hub39 team");
		String bea = user("hub39b@example.com");
		// Ann adds Bea by email and Bea joins, so a memo from another member is on the server
		// before Ann signs in.
		call("POST", "team/member/" + team, ann, "email", "hub39b@example.com");
		call("POST", "team/join/" + team, bea);
		call("PUT", "g/memo", bea, "groupidx", team, "memo", "From Bea");
		MainActivity main = Harness.startSignedIn("hub39a@example.com", "secret1");
		useTeam(main, "Hub39 team");

		// Tapping a memo in the team feed opens the hub on page 3, the Memos tab.
		tap(main.findViewById(R.id.lv_team_feeding), "From Bea");
		ContentActivity hub = Harness.next(main);
		assertEquals(3, ((ViewPager) hub.findViewById(R.id.viewpager)).getCurrentItem());
		ViewGroup lv = list(hub, MemosFragment.class);
		rows(lv, R.id.text_memo, "From Bea");

		hubMenu(hub, R.id.layout_new_memo);
		ContentAddActivity add = Harness.next(hub);
		assertEquals("Add memo", title(add));
		// Saving an empty memo shows a prompt and saves nothing.
		add.findViewById(R.id.button_save).performClick();
		assertEquals("Write a memo.", ShadowToast.getTextOfLatestToast());
		((EditText) add.findViewById(R.id.edit_memo)).setText("From Ann");
		add.findViewById(R.id.button_save).performClick();
		// The memo is saved asynchronously; the screen finishes only after that.
		Harness.waitFor("the memo saved", add::isFinishing);
		returnTo(hub);
		// Newest memo first.
		rows(lv, R.id.text_memo, "From Ann", "From Bea");
		View mine = row(lv, "From Ann");
		View theirs = row(lv, "From Bea");
		// The user's own memo shows the profile image and is right-aligned. Others' memos have no
		// image and are left-aligned; the mask drops the vertical gravity bits.
		assertEquals(View.VISIBLE, mine.findViewById(R.id.image_my_profile).getVisibility());
		assertEquals(View.GONE, theirs.findViewById(R.id.image_my_profile).getVisibility());
		assertEquals(Gravity.RIGHT, ((TextView) mine.findViewById(R.id.text_memo)).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
		assertEquals(Gravity.LEFT, ((TextView) theirs.findViewById(R.id.text_memo)).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);

		hubMenu(hub, R.id.layout_sel_delete);
		tap(lv, "From Ann");
		deleteSelected(hub);
		rows(lv, R.id.text_memo, "From Bea");
		// Lists the team's memos on the server to confirm the delete reached it.
		assertFalse(call("POST", "g/memo", ann, "groupidx", team).contains("From Ann"));
	}

	@Test
	public void sortOrders() throws Exception {
		List<BookmarkItem> marks = new ArrayList<>(Arrays.asList(
				new BookmarkItem().setBookmarkId("9").setFolder(false).setRowId(1),
				new BookmarkItem().setBookmarkId("10").setFolder(false).setRowId(3),
				new BookmarkItem().setBookmarkId("2").setFolder(true).setRowId(2)));
		// Folder 2 comes first, then 10 ahead of 9.
		Collections.sort(marks, BookmarkItem.BOOKMARK_TEAM_DESC);
		assertEquals(Arrays.asList("2", "10", "9"), ids(marks));
		Collections.sort(marks, BookmarkItem.BOOKMARK_PRIVATE_DESC);
		assertEquals(Arrays.asList("2", "10", "9"), ids(marks));
		// Item 10 now has row id 0, lower than item 9's 1, so under the private order 9 moves
		// ahead of 10: private bookmarks go by row id, folders still first.
		marks.get(1).setRowId(0);
		Collections.sort(marks, BookmarkItem.BOOKMARK_PRIVATE_DESC);
		assertEquals(Arrays.asList("2", "9", "10"), ids(marks));
		// The initial is the first letter of the name.
		assertEquals("B", new BookmarkItem(new JSONObject("{\"folderyn\":\"N\",\"name\":\"Blank\"}")).getInitial());

		List<VideoItem> videos = new ArrayList<>(Arrays.asList(new VideoItem().setRowId(1), new VideoItem().setRowId(3), new VideoItem().setRowId(2)));
		// Newest registration first: row ids 3, 2, 1; the test checks the ends.
		Collections.sort(videos, VideoItem.VIDEO_REG_DESC);
		assertEquals(3, videos.get(0).getRowId());
		assertEquals(1, videos.get(2).getRowId());
		videos.get(0).setTitle("Zoo");
		videos.get(1).setTitle("apple");
		videos.get(2).setTitle("Mango");
		// Case is ignored: a case-sensitive order would put Mango and Zoo before apple, while this
		// gives apple, Mango, Zoo.
		Collections.sort(videos, VideoItem.VIDEO_TITLE_ASC);
		assertEquals("apple", videos.get(0).getTitle());
		assertEquals("Zoo", videos.get(2).getTitle());

		List<FeedingItem> feed = new ArrayList<>(Arrays.asList(null, null, new FeedingItem()));
		// Null entries sort to the end rather than throwing.
		Collections.sort(feed, FeedingItem.FEED_REG_DATE_DESC);
		assertEquals(null, feed.get(2));

		List<MemoItem> memos = new ArrayList<>(Arrays.asList(new MemoItem().setMemoId(9), new MemoItem().setMemoId(12), new MemoItem().setMemoId(10)));
		// Higher memo ids first: 12, 10, 9.
		Collections.sort(memos, MemoItem.COMPARATOR_DATE_DESC);
		assertEquals(12, memos.get(0).getMemoId());
		assertEquals(9, memos.get(2).getMemoId());
	}

	// ---- helpers shared with PlaylistTest

	static String user(String email) {
		Harness.signUp(email, "secret1", email.replaceAll("@.*", ""));
		return Harness.token(email, "secret1");
	}

	/** Creates a team led by the token's user; its id. */
	static String team(String token, String name) {
		// Keeps only the digits of team_id. If the reply has no team_id, replaceAll finds no match
		// and the whole reply is returned.
		return call("POST", "team", token, "name", name).replaceAll(".*\"team_id\":\"(\\d+)\".*", "$1");
	}

	static String call(String method, String path, String token, String... fields) {
		return Harness.call(method, path, token, fields);
	}

	/** The idx of the item named `name` in a list reply. */
	static String idOf(String json, String name) {
		// Finds the first object whose idx comes before the given name with no brace in between. A
		// failed match fails the test with the reply as the message.
		Matcher m = Pattern.compile("\"idx\":\"(\\d+)\"[^{}]*\"name\":\"" + name + "\"").matcher(json);
		assertTrue(json, m.find());
		return m.group(1);
	}

	/** Picks the team on the home screen, as the user does once the team list has come in. */
	static void useTeam(MainActivity main, String name) {
		BaseApplication app = (BaseApplication) main.getApplication();
		// The team row can be tapped only once the team list has loaded.
		Harness.waitFor("the teams", () -> app.getMyTeams() != null && !app.getMyTeams().isEmpty());
		main.findViewById(R.id.layout_team_select).performClick();
		tap(main.findViewById(R.id.lv_team), name);
		assertFalse(app.getSPController().isPrivateMode());
	}

	static View homeMenu(MainActivity main) {
		main.findViewById(R.id.button_menu_more).performClick();
		// Returns the home menu popup's view once it is shown.
		return dialog(main, HomeMenuPopup.TAG);
	}

	/** Taps a row of the home menu and gives the content hub it opens. */
	static ContentActivity openHub(MainActivity main, int row) {
		homeMenu(main).findViewById(row).performClick();
		return Harness.next(main);
	}

	/** Opens the hub's page menu and taps one of its rows, which must be shown. */
	static void hubMenu(ContentActivity hub, int row) {
		hub.findViewById(R.id.button_more).performClick();
		View item = dialog(hub, ContentMenuPopup.TAG).findViewById(row);
		// Fails if the row is hidden, so the test also checks which options the page menu offers.
		assertEquals(View.VISIBLE, item.getVisibility());
		item.performClick();
		// Waits for the popup to close, then lets the app's short delay run before the next step.
		Harness.waitFor("the menu closed", () -> hub.getSupportFragmentManager().findFragmentByTag(ContentMenuPopup.TAG) == null);
		settle();
	}

	/** Taps the trash button and confirms. */
	static void deleteSelected(ContentActivity hub) {
		hub.findViewById(R.id.button_trash).performClick();
		// The confirm dialog must be up before its positive button is tapped.
		dialog(hub, MessageDialog.TAG).findViewById(R.id.button_positive).performClick();
	}

	/** Fills the add screen's fields (null: leave as is), taps save and checks the toast. */
	static void save(ContentAddActivity add, String name, String web, String toast) {
		((EditText) add.findViewById(R.id.edit_name)).setText(name);
		if (web != null) {
			((EditText) add.findViewById(R.id.edit_web)).setText(web);
		}
		// Clears earlier toasts so an old message cannot satisfy the wait below.
		ShadowToast.reset();
		add.findViewById(R.id.button_save).performClick();
		Harness.waitFor(toast, () -> toast.equals(ShadowToast.getTextOfLatestToast()));
		// Prompts beginning with Enter keep the screen open. Any other toast means the save went
		// through and the screen is finishing.
		assertEquals(toast.startsWith("Enter"), !add.isFinishing());
	}

	/** The view of the dialog fragment shown under `tag`, once it is up. */
	static View dialog(FragmentActivity activity, String tag) {
		// Waits for both the fragment and its view, since a fragment can be added before its view
		// exists.
		Harness.waitFor(tag, () -> {
			Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
			return f != null && f.getView() != null;
		});
		return activity.getSupportFragmentManager().findFragmentByTag(tag).getView();
	}

	@SuppressWarnings("unchecked")
	static <T extends Fragment> T page(FragmentActivity activity, Class<T> type) {
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			// Fragments without a view are skipped, so a pager page not yet created does not
			// count.
			if (type.isInstance(f) && f.getView() != null) {
				return (T) f;
			}
		}
		// Thrown as AssertionError so list() can catch it while polling.
		throw new AssertionError("no " + type.getSimpleName());
	}

	static ViewGroup list(FragmentActivity activity, Class<? extends Fragment> type) {
		Harness.waitFor(type.getSimpleName(), () -> {
			try {
				// Turns page()'s failure into false so waitFor keeps polling until the page
				// exists.
				return page(activity, type) != null;
			} catch (AssertionError e) {
				return false;
			}
		});
		return page(activity, type).getView().findViewById(R.id.lv);
	}

	static String title(Activity activity) {
		return ((TextView) activity.findViewById(R.id.text_title)).getText().toString();
	}

	/** Leaves the screen and comes back to it, as after another screen on top of it closes. */
	static void returnTo(Activity activity) {
		Instrumentation i = InstrumentationRegistry.getInstrumentation();
		// Pause then resume runs the activity's resume path again, where it reloads its lists.
		i.callActivityOnPause(activity);
		i.callActivityOnResume(activity);
	}

	/** The text of each row the list shows, top to bottom: the view `id`, or a group header's text. */
	static List<String> texts(ViewGroup list, int id) {
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			// Rows without the given view are read through text_group, so section headers take
			// part in order checks. Rows with neither are skipped.
			View v = list.getChildAt(i).findViewById(id);
			if (v == null) {
				v = list.getChildAt(i).findViewById(R.id.text_group);
			}
			if (v != null) {
				texts.add(((TextView) v).getText().toString());
			}
		}
		return texts;
	}

	/** Waits until the list shows these rows, in this order. */
	static void rows(ViewGroup list, int id, String... want) {
		try {
			// An empty want means the list must show no rows.
			Harness.waitFor(Arrays.toString(want), () -> texts(list, id).equals(Arrays.asList(want)));
		} catch (AssertionError e) {
			// On a timeout this gives a message listing the expected and actual rows. If they
			// match by then, the original timeout is rethrown.
			assertEquals(Arrays.asList(want), texts(list, id));
			throw e;
		}
	}

	/** The row of the list that shows `text`, once it is there. */
	static View row(ViewGroup list, String text) {
		Harness.waitFor(text, () -> Harness.withText(list, text) != null);
		View v = Harness.withText(list, text);
		// Climbs from the matching text view up to the list's direct child, which is the row
		// itself.
		while (v.getParent() != list) {
			v = (View) v.getParent();
		}
		return v;
	}

	static void tap(ViewGroup list, String text) {
		View row = row(list, text);
		if (list instanceof AdapterView) {
			AdapterView<?> lv = (AdapterView<?>) list;
			// AdapterView rows need performItemClick so the list's item-click listener fires;
			// other containers take a plain click on the row.
			int position = lv.getPositionForView(row);
			lv.performItemClick(row, position, lv.getItemIdAtPosition(position));
		} else {
			row.performClick();
		}
		// Lets the tap's follow-up work run before the caller checks the screen.
		settle();
	}

	/** Lets the screen run for a moment: frames, and the app's short delays (100 ms after a mode change). */
	static void settle() {
		// Four steps of 100 ms advance the main looper by 400 ms in all.
		for (int i = 0; i < 4; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	static BookmarkItem bookmark(String id, String name, boolean folder) {
		// Private items go at the root. Folders get no address, and links get one built from the
		// id. The registration date is the current time in milliseconds.
		return new BookmarkItem().setBookmarkId(id).setName(name).setFolder(folder).setParentIdx(Common.TMBR_BOOKMARK_FOLDER_ROOT_ID)
				.setUrl(folder ? null : "http://127.0.0.1/" + id).setRegDate("" + System.currentTimeMillis());
	}

	static ReadingItem reading(String id, String title, boolean done, long at) {
		return new ReadingItem().setReadingId(id).setReadingTitle(title).setReadingUrl("http://127.0.0.1/" + id).setReadingDone(done).setReadingAt(at);
	}

	static List<String> names(List<BookmarkItem> items) {
		// Bookmark names in list order, for comparing with an expected list.
		List<String> names = new ArrayList<>();
		for (BookmarkItem item : items) {
			names.add(item.getName());
		}
		return names;
	}

	static List<String> ids(List<BookmarkItem> items) {
		// Bookmark ids in list order, used to check the sort results.
		List<String> ids = new ArrayList<>();
		for (BookmarkItem item : items) {
			ids.add(item.getBookmarkId());
		}
		return ids;
	}
}
