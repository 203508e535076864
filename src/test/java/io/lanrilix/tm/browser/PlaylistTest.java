/*
 * Robolectric tests of the video page of ContentActivity and of the player's playlist. Videos are
 * seeded either on the test server for a team or in the private DBController. The page is then
 * opened, and rows are tapped, swiped or moved through helpers shared from ContentHubTest. The
 * local helpers read the player fragment's text to see which video plays and call onVideoEnded to
 * step through the queue. This lets the repeat and shuffle modes stored in SPController be checked
 * by the ids that follow.
 */
package io.lanrilix.tm.browser;

import static io.lanrilix.tm.browser.ContentHubTest.call;
import static io.lanrilix.tm.browser.ContentHubTest.dialog;
import static io.lanrilix.tm.browser.ContentHubTest.hubMenu;
import static io.lanrilix.tm.browser.ContentHubTest.list;
import static io.lanrilix.tm.browser.ContentHubTest.page;
import static io.lanrilix.tm.browser.ContentHubTest.rows;
import static io.lanrilix.tm.browser.ContentHubTest.tap;
import static io.lanrilix.tm.browser.ContentHubTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.pedrovgs.DraggablePanel;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import io.lanrilix.tm.browser.common.DBController;
import io.lanrilix.tm.browser.common.SPController;
import io.lanrilix.tm.browser.data.VideoItem;
import io.lanrilix.tm.browser.ui.ContentActivity;
import io.lanrilix.tm.browser.ui.MainActivity;
import io.lanrilix.tm.browser.ui.dialog.MessageDialog;
import io.lanrilix.tm.browser.ui.fragment.PlaylistFragment;
import io.lanrilix.tm.browser.ui.fragment.VideosFragment;

/** J33, J34: videos of the content hub and the player's playlist. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class PlaylistTest {

	@Before
	public void setUp() {
		Harness.server();
	}

	@Test
	public void j33_teamVideos() {
		String token = ContentHubTest.user("pl33@example.com");
		String team = ContentHubTest.team(token, "Pl33 team");
		// Posted One, Two, Three in that order; the lists below show them newest first.
		for (String name : new String[]{"One", "Two", "Three"}) {
			call("PUT", "g/videoshare", token, "groupidx", team, "url", "vid" + name, "title", name,
					"thumbnailurl", Harness.server().url() + "none.jpg", "channelid", "/channel/c1", "channeltitle", "Chan");
		}
		MainActivity main = Harness.startSignedIn("pl33@example.com", "secret1");
		ContentHubTest.useTeam(main, "Pl33 team");

		// Tapping a feed video opens ContentActivity and starts that video in the panel.
		tap(main.findViewById(R.id.lv_team_feeding), "Two");
		ContentActivity hub = Harness.next(main);
		playing(hub, "vidTwo");
		assertEquals(View.VISIBLE, hub.findViewById(R.id.draggable_panel).getVisibility());
		ViewGroup lv = list(hub, VideosFragment.class);
		// The video list, and the playlist after a tap, both hold Three, Two, One.
		rows(lv, R.id.text_title, "Three", "Two", "One");
		tap(lv, "Three");
		playing(hub, "vidThree");
		ViewGroup queue = list(hub, PlaylistFragment.class);
		rows(queue, R.id.text_title, "Three", "Two", "One");
		// The playlist marks the playing row, and the playlist page's main text names the same
		// video.
		assertEquals("Three", selected(queue));
		assertEquals("Three", ((TextView) page(hub, PlaylistFragment.class).getView().findViewById(R.id.text_main)).getText().toString());

		// With nothing selected, the trash only opens a message dialog that offers just the
		// negative button.
		hubMenu(hub, R.id.layout_sel_delete);
		hub.findViewById(R.id.button_trash).performClick();
		View none = dialog(hub, MessageDialog.TAG);
		assertEquals("No videos selected.", ((TextView) none.findViewById(R.id.text_message)).getText().toString());
		assertEquals(View.GONE, none.findViewById(R.id.button_positive).getVisibility());
		none.findViewById(R.id.button_negative).performClick();
		tap(lv, "One");
		assertEquals("1 selected", title(hub));
		// The select button selects every row (3 selected), and a second press clears them,
		// returning the title to its prompt.
		hub.findViewById(R.id.button_select).performClick();
		assertEquals("3 selected", title(hub));
		hub.findViewById(R.id.button_select).performClick();
		assertEquals("Select items", title(hub));
		tap(lv, "One");
		ContentHubTest.deleteSelected(hub);
		rows(lv, R.id.text_title, "Three", "Two");
		// After One is deleted, the team's list on the server no longer has its url.
		assertFalse(call("POST", "g/videoshare", token, "groupidx", team).contains("vidOne"));
	}

	@Test
	public void j34_playlist() throws Exception {
		// Stored Dee first and Ay last, so the list reads Ay, Bee, Cee, Dee.
		videos("Dee", "Cee", "Bee", "Ay");
		MainActivity main = Harness.start();
		ContentActivity hub = ContentHubTest.openHub(main, R.id.layout_video);
		DraggablePanel panel = hub.findViewById(R.id.draggable_panel);
		// The panel stays hidden until a video is played.
		assertEquals(View.GONE, panel.getVisibility());
		ViewGroup lv = list(hub, VideosFragment.class);
		rows(lv, R.id.text_title, "Ay", "Bee", "Cee", "Dee");
		tap(lv, "Ay");
		playing(hub, "vAy");
		assertEquals(View.VISIBLE, panel.getVisibility());

		RecyclerView queue = (RecyclerView) list(hub, PlaylistFragment.class);
		rows(queue, R.id.text_title, "Ay", "Bee", "Cee", "Dee");
		tap(queue, "Cee");
		playing(hub, "vCee");
		assertEquals("Cee", selected(queue));

		// The ItemTouchHelper is the queue's first item decoration; its callback is read by
		// reflection so that moves and swipes can be driven directly.
		Field field = ItemTouchHelper.class.getDeclaredField("mCallback");
		field.setAccessible(true);
		ItemTouchHelper.Callback touch = (ItemTouchHelper.Callback) field.get(queue.getItemDecorationAt(0));
		// Moving position 3 (Dee) to 0 gives Dee, Ay, Bee, Cee.
		touch.onMove(queue, queue.findViewHolderForAdapterPosition(3), queue.findViewHolderForAdapterPosition(0));
		rows(queue, R.id.text_title, "Dee", "Ay", "Bee", "Cee");
		// Swiping the playing row (Cee, now at position 3) only shows a toast and leaves the queue
		// unchanged.
		touch.onSwiped(queue.findViewHolderForAdapterPosition(3), ItemTouchHelper.END);
		assertEquals("재생중입니다.", ShadowToast.getTextOfLatestToast());
		rows(queue, R.id.text_title, "Dee", "Ay", "Bee", "Cee");
		ContentHubTest.settle();
		// Swiping position 2 (Bee) in the other direction removes it, so either direction deletes
		// a row that is not playing.
		touch.onSwiped(queue.findViewHolderForAdapterPosition(2), ItemTouchHelper.START);
		rows(queue, R.id.text_title, "Dee", "Ay", "Cee");

		View controls = page(hub, PlaylistFragment.class).getView();
		// One press of the loop button turns on looping, so ending Cee, the last row, wraps to Dee
		// at the top.
		controls.findViewById(R.id.button_loop).performClick();
		hub.onVideoEnded();
		playing(hub, "vDee");
		assertEquals("Dee", selected(queue));
		// removing a video played before the current one keeps the next one in place
		tap(queue, "Ay");
		playing(hub, "vAy");
		ContentHubTest.settle();
		// Dee sits at 0, before the playing Ay. Removing it leaves Ay, Cee, and the next end still
		// goes to Cee.
		touch.onSwiped(queue.findViewHolderForAdapterPosition(0), ItemTouchHelper.END);
		rows(queue, R.id.text_title, "Ay", "Cee");
		hub.onVideoEnded();
		playing(hub, "vCee");
		// so does a move of the playing video
		ContentHubTest.settle();
		// Moving the playing Cee from 1 to 0 gives Cee, Ay; with looping, the next end plays Ay.
		touch.onMove(queue, queue.findViewHolderForAdapterPosition(1), queue.findViewHolderForAdapterPosition(0));
		hub.onVideoEnded();
		playing(hub, "vAy");
		controls.findViewById(R.id.button_shuffle).performClick();
		assertEquals(PlaylistFragment.SHUFFLE_ON, sp().getPlayerShuffleMode());

		controls.findViewById(R.id.button_mini).performClick();
		// Robolectric draws no frames: the panel slides only as it is drawn, so draw it as the screen would.
		Canvas frame = new Canvas(Bitmap.createBitmap(panel.getWidth(), panel.getHeight(), Bitmap.Config.ARGB_8888));
		// Each poll draws one frame, so the slide advances until the panel reports that it is
		// minimised.
		Harness.waitFor("the player minimised", () -> {
			panel.draw(frame);
			return panel.isMinimized();
		});
	}

	@Test
	public void nextVideoByRepeatAndShuffle() {
		videos("Cee", "Bee", "Ay");
		// Opens ContentActivity directly with content_type 0, whose video page the test uses,
		// without going through the main screen.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContentActivity.class).putExtra("content_type", 0);
		ContentActivity hub = Robolectric.buildActivity(ContentActivity.class, intent).setup().get();
		View shuffle = page(hub, PlaylistFragment.class).getView().findViewById(R.id.button_shuffle);
		// Two presses leave shuffle off: one more press below turns it on, and the press after
		// that reads back SHUFFLE_OFF.
		shuffle.performClick();
		shuffle.performClick();
		tap(list(hub, VideosFragment.class), "Ay");
		playing(hub, "vAy");
		ViewGroup queue = list(hub, PlaylistFragment.class);
		View loop = page(hub, PlaylistFragment.class).getView().findViewById(R.id.button_loop);

		// With repeat off, ending Ay leaves vAy reported as playing rather than moving on.
		assertEquals(Arrays.asList("vAy"), ends(hub, 1));
		loop.performClick();
		assertEquals(PlaylistFragment.REPEAT_LOOP, sp().getPlayerRepeatMode());
		// Loop from Ay: Bee, Cee, then back to Ay.
		assertEquals(Arrays.asList("vBee", "vCee", "vAy"), ends(hub, 3));
		loop.performClick();
		assertEquals(PlaylistFragment.REPEAT_ONCE, sp().getPlayerRepeatMode());
		// Repeat once from Ay: Bee, then Cee, and Cee again on every later end.
		assertEquals(Arrays.asList("vBee", "vCee", "vCee", "vCee"), ends(hub, 4));
		loop.performClick();
		// A third press returns to REPEAT_NONE, so the button cycles none, loop, once.
		assertEquals(PlaylistFragment.REPEAT_NONE, sp().getPlayerRepeatMode());

		page(hub, PlaylistFragment.class).getView().findViewById(R.id.button_shuffle).performClick();
		loop.performClick();
		tap(queue, "Ay");
		// Shuffle on with looping: three ends from Ay visit all three videos in some order, so
		// they are compared as a set.
		assertEquals(new HashSet<>(Arrays.asList("vAy", "vBee", "vCee")), new HashSet<>(ends(hub, 3)));
		// the play order goes on from the tapped row, whatever its place in the shuffle
		for (String t : new String[]{"Bee", "Cee", "Ay"}) {
			tap(queue, t);
			// With three videos looping, the third end after a tap comes back to the tapped video.
			assertEquals("v" + t, ends(hub, 3).get(2));
		}
		page(hub, PlaylistFragment.class).getView().findViewById(R.id.button_shuffle).performClick();
		assertEquals(PlaylistFragment.SHUFFLE_OFF, sp().getPlayerShuffleMode());
		tap(queue, "Ay");
		// Shuffle off again and still looping: the list order resumes from Ay.
		assertEquals(Arrays.asList("vBee", "vCee", "vAy"), ends(hub, 3));
	}

	/** Stores private videos, in this order (the list shows the last stored first). */
	private static void videos(String... titles) {
		DBController db = ((BaseApplication) RuntimeEnvironment.getApplication()).getDBController();
		for (String t : titles) {
			db.insertOrUpdateVideoItem(new VideoItem().setVideoId("v" + t).setUrl("v" + t).setTitle(t).setChannelId("/channel/c1")
					.setChannelTitle("Chan").setRegDate("" + System.currentTimeMillis()));
		}
	}

	private static SPController sp() {
		return ((BaseApplication) RuntimeEnvironment.getApplication()).getSPController();
	}

	/** What the player stand-in shows: "Video player", the loaded id and its state. */
	private static String player(ContentActivity hub) {
		// Scans the activity's fragments for the player fragment that has a view and reads its
		// first child's text. It returns an empty string while none is attached, so polling keeps
		// waiting.
		for (Fragment f : hub.getSupportFragmentManager().getFragments()) {
			if (f instanceof YouTubePlayerSupportFragment && f.getView() != null) {
				return ((TextView) ((ViewGroup) f.getView()).getChildAt(0)).getText().toString();
			}
		}
		return "";
	}

	private static void playing(ContentActivity hub, String id) {
		// Matches the whole three-line text, so a loaded video that is not playing does not count.
		Harness.waitFor(id + " playing", () -> player(hub).equals("Video player\n" + id + "\nplaying"));
	}

	/** Ends the playing video `n` times, as the player would; the id it plays after each. */
	private static List<String> ends(ContentActivity hub, int n) {
		List<String> ids = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			hub.onVideoEnded();
			// Read right after onVideoEnded with no wait, so the next video must already show as
			// playing; the full text serves as the failure message.
			String[] shown = player(hub).split("\n");
			assertTrue(player(hub), shown.length == 3 && shown[2].equals("playing"));
			ids.add(shown[1]);
		}
		return ids;
	}

	/** The title of the playlist row marked as playing. */
	private static String selected(ViewGroup queue) {
		// Lets pending updates land first, then returns the first row whose selection marker is
		// visible, or null when none is.
		ContentHubTest.settle();
		for (int i = 0; i < queue.getChildCount(); i++) {
			View row = queue.getChildAt(i);
			if (row.findViewById(R.id.layout_select).getVisibility() == View.VISIBLE) {
				return ((TextView) row.findViewById(R.id.text_title)).getText().toString();
			}
		}
		return null;
	}
}
