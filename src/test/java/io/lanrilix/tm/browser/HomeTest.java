/*
 * Robolectric tests of the home screen. Each test seeds data, either in the local DBController or
 * through Harness calls to the test server, then starts MainActivity and reads the rendered lists
 * and labels back. The private-space test fills only the database. The team tests sign up users,
 * create a team and post content over HTTP, then sign in and choose the team in the picker. The
 * private helpers follow one pattern: wait through Harness.waitFor until the views reach an
 * expected state, then read their texts, so assertions run only after the asynchronous loads have
 * landed.
 */
package io.lanrilix.tm.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.lanrilix.tm.browser.base.ExpandLayout;
import io.lanrilix.tm.browser.common.Common;
import io.lanrilix.tm.browser.common.DBController;
import io.lanrilix.tm.browser.data.BookmarkItem;
import io.lanrilix.tm.browser.data.ReadingItem;
import io.lanrilix.tm.browser.data.VideoItem;
import io.lanrilix.tm.browser.ui.MainActivity;

/** J12 home of the private space, J13 home of a team, J14 pull to refresh and switch team from the home picker. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	/**
	 * The title that both the picker row and the team-name label show for the private space; pick
	 * and the final assertions of the team-switch test match on it.
	 */
	private static final String PRIVATE = "me (private)";

	@Before
	public void setUp() {
		Harness.server();
	}

	/** Quick marks and the feed come from the database: videos, bookmarks (no folders) and readings, newest first, at most 15. */
	@Test
	public void j12_privateHomeFromTheDatabase() {
		DBController db = ((BaseApplication) RuntimeEnvironment.getApplication()).getDBController();
		// One hour back, so every seeded timestamp is in the past; the small offsets added below
		// fix the newest-first order.
		long t = System.currentTimeMillis() - 3600000;
		// The expected feed, newest first: the clip (t+400), the new reading (t+300) and the quick
		// bookmark (t+100) lead, and the loop slots the old readings in after them.
		List<String> expected = new ArrayList<>(List.of("A clip", "New read", "Quick site"));
		for (int i = 0; i < 14; i++) {
			db.insertOrUpdateReadingItem(new ReadingItem().setReadingId("old" + i).setReadingTitle("Old read " + i)
					.setReadingUrl("http://old.example.com/" + i).setReadingAt(t + i));
			// Only readings 2 to 13 are expected. With the three newer entries that makes 3 + 12 =
			// 15 rows, the cap, so readings 0 and 1 fall off. Inserting each at index 3 puts the
			// later, newer one first, giving Old read 13 down to Old read 2.
			if (i > 1) {
				expected.add(3, "Old read " + i);
			}
		}
		db.insertOrUpdateBookmarkItem(bookmark("Quick site", "http://quick.example.com/", t + 100).setQuick(true));
		// By time this folder (t+200) would sit between the reading and the quick mark; its
		// absence from expected checks that folders stay out of the feed.
		db.insertOrUpdateBookmarkItem(bookmark("Specs", null, t + 200).setFolder(true));
		db.insertOrUpdateReadingItem(new ReadingItem().setReadingId("new").setReadingTitle("New read")
				.setReadingUrl("http://read.example.com/").setReadingAt(t + 300));
		// Video dates are stored as a millisecond string rather than a long.
		db.insertOrUpdateVideoItem(new VideoItem().setVideoId("clip").setTitle("A clip").setUrl("abcdefghijk").setRegDate("" + (t + 400)));

		MainActivity main = Harness.start();
		// rows waits until exactly 15 rows are laid out, so this also checks the cap.
		assertEquals(expected, rows(main, R.id.lv_team_feeding, 15, R.id.text_title));
		// The quick-mark strip holds the one quick bookmark followed by the add tile.
		assertEquals(List.of("Quick site", main.getString(R.string.add)), rows(main, R.id.lv_bookmark_private, 2, R.id.text_title));
		// A filled feed hides the empty placeholder, and the private space shows no team info
		// panel.
		assertEquals(View.GONE, main.findViewById(R.id.layout_feed_empty).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.layout_team_info).getVisibility());
	}

	/** Quick marks (with the add tile for the leader) and the feed of bookmarks, videos, readings and memos, newest first, come from the server. */
	@Test
	public void j13_teamHomeFromTheServer() throws Exception {
		String team = "Home J13 team";
		// Two accounts: the leader creates the team and its bookmarks, and the mate joins and
		// posts the clip, the reading and the memo.
		Harness.signUp("home-j13a@example.com", "secret1", "Dee");
		Harness.signUp("home-j13b@example.com", "secret1", "Eve");
		String lead = Harness.token("home-j13a@example.com", "secret1");
		String mate = Harness.token("home-j13b@example.com", "secret1");
		String id = teamId(Harness.call("POST", "team", lead, "name", team));
		Harness.call("PUT", "team/" + id, lead, "join_rule", "protect");
		Harness.call("POST", "team/join/" + id, mate);
		Harness.call("PUT", "g/bookmark", lead, "groupidx", id, "name", "Team wiki", "targeturl", "http://wiki.example.com/", "quickyn", "Y");
		Harness.call("PUT", "g/bookmark", lead, "groupidx", id, "name", "Specs", "folderyn", "Y");
		Harness.call("PUT", "g/videoshare", mate, "groupidx", id, "url", "abcdefghijk", "title", "Team clip");
		// More than a second passes between the clip and the later two posts, so the reading and
		// the memo sort newer than the clip and the bookmark.
		Thread.sleep(1100);
		Harness.call("PUT", "g/reading", mate, "groupidx", id, "name", "Long read", "targeturl", "http://read.example.com/");
		Harness.call("PUT", "g/memo", mate, "groupidx", id, "memo", "Standup at ten");

		MainActivity main = Harness.startSignedIn("home-j13a@example.com", "secret1");
		pick(main, team);
		assertEquals(team, text(main, R.id.text_team_name));
		// The leader plus the mate who joined.
		assertEquals("2", text(main, R.id.text_team_member_count));
		// Four rows, each title joined with its poster, e.g. "Long read / Eve"; the folder
		// bookmark is not among them.
		List<String> feed = rows(main, R.id.lv_team_feeding, 4, R.id.text_title, R.id.text_user);
		// Posts made close together may appear in either order, so each half is sorted before
		// comparing and only the split across the pause is checked.
		List<String> newer = new ArrayList<>(feed.subList(0, 2));
		List<String> older = new ArrayList<>(feed.subList(2, 4));
		Collections.sort(newer);
		Collections.sort(older);
		assertEquals(List.of("Long read / Eve", "Standup at ten / Eve"), newer);
		// The leader's own post shows "Me" in place of the leader's name.
		assertEquals(List.of("Team clip / Eve", "Team wiki / Me"), older);
		// Only the quick bookmark enters the strip, and the leader sees the add tile after it.
		assertEquals(List.of("Team wiki", main.getString(R.string.add)), rows(main, R.id.lv_bookmark_private, 2, R.id.text_title));
	}

	@Test
	public void j14_pullToRefreshAndSwitchTeam() throws Exception {
		String email = "home-j14@example.com";
		Harness.signUp(email, "secret1", "Fay");
		String token = Harness.token(email, "secret1");
		Harness.call("POST", "team", token, "name", "Home J14 first");
		MainActivity main = Harness.startSignedIn(email, "secret1");
		BaseApplication app = (BaseApplication) main.getApplication();
		// Waits for the first team to load before creating the second, so the second can only
		// appear through the pull below.
		Harness.waitFor("the team list", () -> app.getMyTeams() != null && app.getMyTeams().size() == 1);
		String second = teamId(Harness.call("POST", "team", token, "name", "Home J14 second"));

		SwipeRefreshLayout refresh = main.findViewById(R.id.swipe_refresh_layout);
		pull(refresh);
		// Both conditions must hold: the new team is in the app's list and the spinner has
		// cleared, which means the refresh finished.
		Harness.waitFor("the new team", () -> app.getMyTeam(second) != null && !refresh.isRefreshing());
		pick(main, "Home J14 second");
		// Picking a team stores it as the current team id in SPController.
		assertEquals(second, app.getSPController().getCurrentTeamId());
		assertEquals("Home J14 second", text(main, R.id.text_team_name));
		assertEquals("1", text(main, R.id.text_team_member_count));
		// Choosing a team leaves the team panel collapsed.
		assertFalse(((ExpandLayout) main.findViewById(R.id.layout_expend_team)).isExpanded());

		// A one-second wall-clock pause through waitFor lets the loads started by the switch
		// finish before the memo is posted, so only the pull can bring the memo in.
		long settled = System.currentTimeMillis() + 1000;
		Harness.waitFor("the team's replies", () -> System.currentTimeMillis() > settled);
		Harness.call("PUT", "g/memo", token, "groupidx", second, "memo", "Fresh memo");
		// The memo exists on the server but the feed still shows empty, because nothing reloads
		// until the pull.
		assertEquals(View.VISIBLE, main.findViewById(R.id.layout_feed_empty).getVisibility());
		pull(refresh);
		// rows waits for the refreshed feed, so this check can run while the spinner is still on.
		assertEquals(List.of("Fresh memo / Me"), rows(main, R.id.lv_team_feeding, 1, R.id.text_title, R.id.text_user));
		Harness.waitFor("the spinner to stop", () -> !refresh.isRefreshing());

		// Back to the private space: the current id becomes the private constant, the member count
		// is hidden, and the private feed shows its placeholder.
		pick(main, PRIVATE);
		assertEquals(Common.TMBR_PRIVATE_TEAM_ID, app.getSPController().getCurrentTeamId());
		assertEquals(PRIVATE, text(main, R.id.text_team_name));
		assertEquals(View.GONE, main.findViewById(R.id.text_team_member_count).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.layout_feed_empty).getVisibility());
	}

	/** A pull as the SwipeRefreshLayout ends it: the spinner shows and its listener runs. */
	private static void pull(SwipeRefreshLayout refresh) throws Exception {
		// Reads the layout's private listener field by reflection so a refresh can be triggered
		// without touch events. The spinner is turned on first because the waits rely on
		// isRefreshing going false when the refresh ends.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		refresh.setRefreshing(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
	}

	/** Opens the team picker and taps the team. */
	private static void pick(MainActivity main, String team) {
		RecyclerView list = main.findViewById(R.id.lv_team);
		// At least two rows must be loaded before the picker is opened.
		Harness.waitFor("the team list", () -> list.getAdapter().getItemCount() > 1);
		main.findViewById(R.id.layout_team_select).performClick();
		// Waits for the list to be shown after the click and for the team's row to exist;
		// Harness.row is looked up again to click it.
		Harness.waitFor(team + " in the picker", () -> list.isShown() && Harness.row(list, team) != null);
		Harness.row(list, team).performClick();
	}

	/** The texts of the first `count` rows of the list, each row's views joined by " / ". */
	private static List<String> rows(MainActivity main, int list, int count, int... texts) {
		RecyclerView lv = main.findViewById(list);
		// Waits for exactly count children, so count must match the rows laid out rather than act
		// as a lower bound.
		Harness.waitFor(count + " rows", () -> lv.isShown() && lv.getChildCount() == count);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			StringBuilder row = new StringBuilder();
			for (int t : texts) {
				// Joins one row's texts with " / " after the first, e.g. title then user gives
				// "Fresh memo / Me". Each id must name a TextView in the row or the cast fails.
				row.append(row.length() == 0 ? "" : " / ").append(((TextView) lv.getChildAt(i).findViewById(t)).getText());
			}
			rows.add(row.toString());
		}
		return rows;
	}

	private static String text(MainActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private static String teamId(String reply) {
		// Replaces the whole reply with the digits captured after "team_id". The greedy leading .*
		// takes the last match, and a reply with no match comes back unchanged.
		return reply.replaceAll(".*\"team_id\":\"(\\d+)\".*", "$1");
	}

	private static BookmarkItem bookmark(String name, String url, long at) {
		// The name doubles as the bookmark id and its first character as the initial, so the name
		// must not be empty. Every bookmark sits in the root folder, dated by the given millis as
		// a string.
		return new BookmarkItem().setBookmarkId(name).setName(name).setUrl(url).setInitial(name.substring(0, 1))
				.setParentIdx(Common.TMBR_BOOKMARK_FOLDER_ROOT_ID).setRegDate("" + at);
	}
}
