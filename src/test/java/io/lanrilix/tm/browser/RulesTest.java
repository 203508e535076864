/*
 * Robolectric tests that call the app's helper classes directly: network retries and requests,
 * stored preferences, database upserts and ordering, the expanding layout, date and YouTube id
 * utilities, and file and image helpers. Each test checks results by value against what the app's
 * own screens use. Two tests start a local HttpServer on a free port to control replies. One of
 * them swaps Common.API_URL and restores it in finally; the other passes the URL straight to a
 * download task. The shared state is the BaseApplication from RuntimeEnvironment, read in setUp
 * before each test.
 */
package io.lanrilix.tm.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import io.lanrilix.tm.browser.adapter.HistoryAdapter;
import io.lanrilix.tm.browser.base.BaseActivity;
import io.lanrilix.tm.browser.base.ExpandLayout;
import io.lanrilix.tm.browser.common.Common;
import io.lanrilix.tm.browser.common.DBController;
import io.lanrilix.tm.browser.common.FileUtil;
import io.lanrilix.tm.browser.common.ImageUtil;
import io.lanrilix.tm.browser.common.SPController;
import io.lanrilix.tm.browser.common.Util;
import io.lanrilix.tm.browser.data.BookmarkItem;
import io.lanrilix.tm.browser.data.BrowserItem;
import io.lanrilix.tm.browser.data.HistoryItem;
import io.lanrilix.tm.browser.data.MemberItem;
import io.lanrilix.tm.browser.data.ReadingItem;
import io.lanrilix.tm.browser.data.VideoItem;
import io.lanrilix.tm.browser.network.Api;
import io.lanrilix.tm.browser.network.TMB_network;

/** The rules the common, network and base classes carry, through the app's own callers. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	private BaseApplication app;

	@Before
	public void setUp() {
		Harness.server();
		app = (BaseApplication) RuntimeEnvironment.getApplication();
	}

	@Test
	public void retryWithDelay_twoRetriesThenGivesUp() throws Exception {
		// Counted atomically because the handler runs on the server's own thread.
		AtomicInteger calls = new AtomicInteger();
		// A one-element array, so the handler lambda can read a limit that the test changes
		// between runs.
		int[] failing = {3};
		// Port 0 lets the system pick a free port, which is read back through getAddress.
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.createContext("/", x -> {
			// The first failing[0] calls answer 500 with an error body; later calls succeed.
			boolean fail = calls.incrementAndGet() <= failing[0];
			byte[] b = (fail ? "{\"success\":false,\"all\":\"down\"}" : "{\"success\":true,\"all\":\"\"}").getBytes(StandardCharsets.UTF_8);
			x.sendResponseHeaders(fail ? 500 : 200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		s.start();
		String api = Common.API_URL;
		// Points the network layer at the local server. The finally block restores it so other
		// tests reach the test server again.
		Common.API_URL = "http://127.0.0.1:" + s.getAddress().getPort() + "/";
		try {
			Pair<Boolean, Object> r = TMB_network.joinAndSendEmailCode("retry@example.com", "").toBlocking().first();
			// With three failures the call is tried three times in all, the first attempt plus two
			// retries, and it returns false with the body's "all" text.
			assertEquals(3, calls.get());
			assertFalse(r.first);
			assertEquals("down", r.second);

			calls.set(0);
			failing[0] = 2;
			// With two failures the third attempt succeeds: still three calls, and now the result
			// is true.
			r = TMB_network.joinAndSendEmailCode("retry@example.com", "").toBlocking().first();
			assertEquals(3, calls.get());
			assertTrue(r.first);
		} finally {
			Common.API_URL = api;
			s.stop(0);
		}
	}

	@Test
	public void storedPassword_survivesRoundTrip() {
		SPController sp = app.getSPController();
		String pw = "pä$$ wörd, longer than a block";
		sp.setLoginPassword(pw);
		// The raw preference under login_password differs from the password, yet getLoginPassword
		// returns the original, non-ASCII characters included.
		assertNotEquals(pw, PreferenceManager.getDefaultSharedPreferences(app).getString("login_password", ""));
		assertEquals(pw, sp.getLoginPassword());
		// An empty password round-trips to empty.
		sp.setLoginPassword("");
		assertEquals("", sp.getLoginPassword());
	}

	@Test
	public void db_upsertsAndOrders() throws Exception {
		DBController db = app.getDBController();

		// The id that the first new row receives.
		long next = db.getNextDBId(BrowserItem.TABLE_NAME);
		BrowserItem late = tab("late", 9);
		db.insertOrUpdateBrowserItem(late);
		db.insertOrUpdateBrowserItem(tab("early", 2));
		// Re-inserting late with a new title updates its row instead of adding one.
		db.insertOrUpdateBrowserItem(late.setBrowserTitle("late2"));
		List<BrowserItem> tabs = db.getBrowserItems();
		// Tabs come back sorted by browser order, ascending: early (2) before late2 (9).
		assertEquals(Arrays.asList("early", "late2"), Arrays.asList(tabs.get(0).getBrowserTitle(), tabs.get(1).getBrowserTitle()));
		assertEquals(next, tabs.get(1).getRowId());
		// Only two rows were created, so the next id moved by two.
		assertEquals(next + 2, db.getNextDBId(BrowserItem.TABLE_NAME));

		HistoryItem old = history("h1", 1000);
		db.insertOrUpdateHistoryItem(old);
		db.insertOrUpdateHistoryItem(history("h2", 3000));
		db.insertOrUpdateHistoryItem(history("h3", 2000));
		// Re-dated to 4000, h1 becomes the newest; the list runs newest first: h1 4000, h2 3000,
		// h3 2000.
		db.insertOrUpdateHistoryItem(old.setHistoryAt(4000));
		List<String> ids = new ArrayList<>();
		for (HistoryItem h : db.getHistoryItems()) ids.add(h.getHistoryId());
		assertEquals(Arrays.asList("h1", "h2", "h3"), ids);

		ReadingItem first = new ReadingItem().setReadingId("r1").setReadingUrl("https://a.example/").setReadingAt(1000);
		db.insertOrUpdateReadingItem(first);
		db.insertOrUpdateReadingItem(new ReadingItem().setReadingId("r2").setReadingUrl("https://b.example/").setReadingAt(2000));
		// Marking r1 done updates it in place: there are still two rows, with r2 first and the
		// done r1 second.
		db.insertOrUpdateReadingItem(first.setReadingDone(true));
		List<ReadingItem> readings = db.getReadingItems();
		assertEquals(2, readings.size());
		assertEquals("r2", readings.get(0).getReadingId());
		assertTrue(readings.get(1).isReadingDone());

		VideoItem v1 = new VideoItem().setVideoId("v1").setTitle("one").setRegDate("1000");
		db.insertOrUpdateVideoItem(v1);
		db.insertOrUpdateVideoItem(new VideoItem().setVideoId("v2").setTitle("two").setRegDate("2000"));
		db.insertOrUpdateVideoItem(v1.setTitle("one again"));
		List<VideoItem> videos = db.getVideoItems();
		assertEquals(Arrays.asList("two", "one again"), Arrays.asList(videos.get(0).getTitle(), videos.get(1).getTitle()));
		// v2 has the larger row id, so the update kept v1's original row.
		assertTrue(videos.get(0).getRowId() > videos.get(1).getRowId());

		BookmarkItem q1 = mark("q1", true), b2 = mark("b2", false);
		db.insertOrUpdateBookmarkItem(q1);
		db.insertOrUpdateBookmarkItem(b2);
		db.insertOrUpdateBookmarkItem(mark("q3", true));
		db.insertOrUpdateBookmarkItem(q1.setName("q1 renamed"));
		// b2, made quick through updateQuickItem, keeps its place between q1 and q3 rather than
		// going last.
		db.updateQuickItem(b2.setQuick(true));
		List<String> quick = new ArrayList<>();
		for (BookmarkItem b : db.getQuickmarkItems()) quick.add(b.getBookmarkId());
		assertEquals(Arrays.asList("q1", "b2", "q3"), quick);

		// the signed-in user's row as IntroActivity stores it from "GET user", cleared on sign-out
		assertNull(db.getMyInfo());
		JsonObject user = JsonParser.parseString("{\"user_id\":\"7\",\"email\":\"me@example.com\",\"name\":\"Me\",\"status\":\"1\"}").getAsJsonObject();
		// getMyInfo is null until a member row exists, and null again after deleteAllMemberItem.
		db.insertOrUpdateMemberItem(new MemberItem(user, false));
		assertEquals("Me", db.getMyInfo().getName());
		db.deleteAllMemberItem();
		assertNull(db.getMyInfo());
	}

	@Test
	public void expandLayout_stateAtOnce() {
		// A bare activity hosts the layout so that it can be measured and laid out.
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout root = new FrameLayout(a);
		ExpandLayout e = new ExpandLayout(a, null);
		TextView content = new TextView(a);
		content.setText("content");
		e.addView(content);
		root.addView(e, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		a.setContentView(root);
		// After the first frames the layout starts out expanded.
		frames(100);
		assertTrue(e.isExpanded());

		// An animated collapse reports collapsed at once but stays visible until its animation
		// ends; after 500 ms it is gone.
		e.collapse(true);
		assertFalse(e.isExpanded());
		assertEquals(View.VISIBLE, e.getVisibility());
		frames(500);
		assertEquals(View.GONE, e.getVisibility());

		e.expand(true);
		assertTrue(e.isExpanded());
		// Reversing in mid-animation: the last call wins, leaving the layout expanded, visible and
		// with a height.
		e.collapse(true);
		e.expand(true);
		frames(500);
		assertTrue(e.isExpanded());
		assertEquals(View.VISIBLE, e.getVisibility());
		assertTrue(e.getHeight() > 0);

		// Without animation, the visibility changes immediately.
		e.collapse(false);
		assertFalse(e.isExpanded());
		assertEquals(View.GONE, e.getVisibility());
		e.expand(false);
		assertTrue(e.isExpanded());
		assertEquals(View.VISIBLE, e.getVisibility());
	}

	@Test
	public void util_dayLabelsAndYouTubeIds() throws Exception {
		long now = System.currentTimeMillis();
		Calendar c = Calendar.getInstance();
		// c steps back one day here and a second day below, giving yesterday's date and the one
		// before it.
		c.add(Calendar.DAY_OF_MONTH, -1);
		String today = Util.getDateString(now), yesterday = Util.getDateString(c.getTimeInMillis());
		c.add(Calendar.DAY_OF_MONTH, -1);
		String older = Util.getDateString(c.getTimeInMillis());

		// the history list's group titles (TabsFragment groups by getDateString)
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		HistoryAdapter history = new HistoryAdapter(a, new HashMap<>(), Arrays.asList(today, yesterday, older));
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < 3; i++) titles.add(((TextView) history.getGroupView(i, true, null, new FrameLayout(a))).getText().toString());
		// Group titles prefix today's and yesterday's dates; older dates stand alone.
		assertEquals(Arrays.asList("Today " + today, "Yesterday " + yesterday, older), titles);

		// the feed's times: today's entries by time, older by date, private (millis) and server dates alike
		assertEquals(Util.getTimeString(now), Util.getDay(now));
		assertEquals(older, Util.getDay(c.getTimeInMillis()));
		assertEquals(Util.getTimeString(now), Util.getDay(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now)));

		String id = "dQw4w9WgXcQ";
		for (String url : new String[]{"https://m.youtube.com/watch?v=" + id, "https://www.youtube.com/watch?feature=share&v=" + id + "&t=3",
				"https://youtu.be/" + id + "?t=1", "https://www.youtube.com/embed/" + id + "?autoplay=1"}) {
			assertEquals(url, id, Util.extractYTId(url));
		}
		// A YouTube URL with no id, or the same query on another host, gives null.
		assertNull(Util.extractYTId("https://m.youtube.com/"));
		assertNull(Util.extractYTId("https://example.com/watch?v=" + id));

		JSONObject team = new JSONObject("{\"name\":null}");
		// A missing key reads as an empty string, and a JSON null does not come back as Java null.
		assertEquals("", Util.optString(team, "team_id"));
		assertTrue(Util.optString(team, "name") != null);
	}

	@Test
	public void backend_getsTokenHeaderAndDeleteBody() throws Exception {
		Harness.signUp("rules.net@example.com", "secret1", "Net");
		String token = Harness.token("rules.net@example.com", "secret1");
		// The team id sits at result.team.team_id in the create reply.
		String team = JsonParser.parseString(Harness.call("POST", "team", token, "name", "Rules Net Team"))
				.getAsJsonObject().getAsJsonObject("result").getAsJsonObject("team").get("team_id").getAsString();
		SPController sp = app.getSPController();
		// The network layer reads the token and email from SPController, so they are stored before
		// any call.
		sp.setLoginToken(token);
		sp.setLoginEmail("rules.net@example.com");

		// Retrofit calls: "GET user" carries no authkey, only the stored token as Authorization
		Pair<Boolean, Object> me = TMB_network.getUserInfo().toBlocking().first();
		assertTrue(String.valueOf(me.second), me.first);
		assertEquals("rules.net@example.com", ((JsonObject) me.second).getAsJsonObject("result").get("email").getAsString());

		// Volley calls: VideosFragment's delete sends idx and groupidx in the DELETE body
		List<Message> replies = new ArrayList<>();
		// Keeps a copy of each reply, since a handled Message may be recycled. The listener
		// supplies no activity and no fragment manager.
		Api.ApiListener listener = new Api.ApiListener() {
			@Override
			public void handleApiMessage(Message message) {
				replies.add(Message.obtain(message));
			}

			@Override
			public BaseActivity getApiActivity() {
				return null;
			}

			@Override
			public FragmentManager getApiFragmentManager() {
				return null;
			}
		};
		Api api = new Api(app, listener);
		VideoItem v = new VideoItem().setTitle("clip").setUrl("dQw4w9WgXcQ").setThumbnailUrl("").setChannelId("c")
				.setChannelTitle("ch").setChannelThumbnailUrl("").setTeamId(team).setTeamName("Rules Net Team");
		// The add reply carries the team's video list, one entry here. That entry, as the server
		// returned it, is what the delete receives.
		api.addOrEditVideo(v);
		Harness.waitFor("the added video", () -> replies.size() == 1);
		ArrayList<VideoItem> list = replies.get(0).getData().getParcelableArrayList("videos");
		assertEquals(1, list.size());

		api.deleteVideo(list.get(0));
		Harness.waitFor("the delete reply", () -> replies.size() == 2);
		assertTrue(replies.get(1).getData().getBoolean("result"));
		// A successful delete answers with the team's now empty list.
		assertEquals(0, replies.get(1).getData().getParcelableArrayList("videos").size());
	}

	@Test
	public void fileAndImageHelpers() throws Exception {
		// Both the directory and the extension are removed, and a dot in a directory name is not
		// taken for an extension.
		assertEquals("clip", FileUtil.getFileName("/a/b/clip.mp4"));
		assertEquals("clip", FileUtil.getFileName("/a.b/clip"));

		// a file twice the box's width decodes at half size, not a quarter
		Method sample = ImageUtil.class.getDeclaredMethod("getInSampleSize", int.class);
		sample.setAccessible(true);
		// 0 and 1 give 1, 2 and 3 give 2, and 4 gives 4: the largest power of two not above the
		// argument, so 3 still samples by 2.
		assertEquals(Arrays.asList(1, 1, 2, 2, 4), Arrays.asList(sample.invoke(null, 0), sample.invoke(null, 1),
				sample.invoke(null, 2), sample.invoke(null, 3), sample.invoke(null, 4)));

		// resuming from a server that ignores Range: its whole answer replaces the partial temp file
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.createContext("/", x -> {
			byte[] b = "0123456789".getBytes(StandardCharsets.UTF_8);
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		s.start();
		File saved = new File(app.getCacheDir(), "resume.txt");
		// A five-byte temp file beside the target stands for an interrupted download.
		Files.write(new File(saved.getPath() + FileUtil.TEMP_FILE_EXTENSION).toPath(), "01234".getBytes(StandardCharsets.UTF_8));
		// var keeps the anonymous type, so its run method can be called. run calls doInBackground
		// on this thread, so the download is complete when it returns.
		var task = new FileUtil.DownloadTask<Object>(null) {
			public void onProgress(long currentPos, long maxVal) {}
			public void onError(int errorCode) {}
			public void onSuccess() {}
			int run(Object... params) {
				return doInBackground(params);
			}
		};
		try {
			// The server answers 200 with all ten bytes. The saved file holds exactly those ten,
			// not the five partial bytes followed by them.
			assertEquals(FileUtil.DownloadTask.RESULT_OK, task.run("http://127.0.0.1:" + s.getAddress().getPort() + "/f", saved.getPath(), true, 5000, null));
			assertEquals("0123456789", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
		} finally {
			s.stop(0);
		}
	}

	/** Moves the clock frame by frame; one long idleFor would run a single animation frame. */
	private static void frames(long millis) {
		// 16 ms steps approximate 60 Hz frames: 100 ms takes 7 steps (112 ms) and 500 ms takes 32
		// (512 ms).
		for (long t = 0; t < millis; t += 16) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		}
	}

	private static BrowserItem tab(String title, int order) {
		// Every tab is a private-space home tab stamped with the current time; the title doubles
		// as its id, and order is the sort key.
		return new BrowserItem().setBrowserId(title).setBrowserTitle(title).setBrowserUrl("HOME").setBrowserOrder(order)
				.setBrowserAt(System.currentTimeMillis()).setBrowserTeamId(Common.TMBR_PRIVATE_TEAM_ID);
	}

	private static HistoryItem history(String id, long at) {
		// A private-space history entry whose URL is built from the id; at is the sort key that
		// the ordering checks use.
		return new HistoryItem().setHistoryId(id).setHistoryUrl("https://" + id + ".example/").setHistoryAt(at)
				.setHistoryTeamId(Common.TMBR_PRIVATE_TEAM_ID);
	}

	private static BookmarkItem mark(String id, boolean quick) {
		// A non-folder bookmark in the root folder, with its id, name and host all taken from id.
		return new BookmarkItem().setBookmarkId(id).setName(id).setUrl("https://" + id + ".example/").setFolder(false)
				.setParentIdx(Common.TMBR_BOOKMARK_FOLDER_ROOT_ID).setQuick(quick);
	}
}
