/*
 * Checks in one test that every screen listed here builds with its views bound. After a signed-in
 * start and one team created on the server, each Activity is launched from the intent its caller
 * would send. unbound then collects every View field still null on it and on those of its
 * fragments that have a view. Each layout in LAYOUTS is inflated next and probed for its listed
 * ids. Every gap goes into one list, as Class.field or layout/id, so a single failure names them
 * all.
 */
package io.lanrilix.tm.browser;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import io.lanrilix.tm.browser.common.Common;
import io.lanrilix.tm.browser.ui.AccountActivity;
import io.lanrilix.tm.browser.ui.AccountDeleteActivity;
import io.lanrilix.tm.browser.ui.AccountManageActivity;
import io.lanrilix.tm.browser.ui.ContentActivity;
import io.lanrilix.tm.browser.ui.ContentAddActivity;
import io.lanrilix.tm.browser.ui.LoginActivity;
import io.lanrilix.tm.browser.ui.MainActivity;
import io.lanrilix.tm.browser.ui.SettingActivity;
import io.lanrilix.tm.browser.ui.TeamActivity;
import io.lanrilix.tm.browser.ui.TeamSearchActivity;
import io.lanrilix.tm.browser.ui.TeamSettingActivity;

/**
 * Each screen inflates: every Activity opens from its caller's intent with each view field of it and its fragments
 * bound, and each dialog, popup and list row layout holds the ids its code looks up.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/** View fields the code declares but never looks up. */
	private static final Set<String> UNBOUND = Set.of("BrowserFragment.bookmarkButton", "DrawerFragment.bannerText");

	/** A layout, then the ids its code looks up in it. */
	private static final String[] LAYOUTS = {
			"dialog_create_team text_name view_name_line edit_name button_name_del button_negative button_positive",
			"dialog_edit_name text_name view_name_line edit_name button_name_del button_negative button_positive",
			"dialog_edit_password text_password view_password_line edit_password button_password_del text_password_new"
					+ " view_password_new_line edit_password_new button_password_new_del text_password_confirm"
					+ " view_password_confirm_line edit_password_confirm button_password_confirm_del button_positive button_negative",
			"dialog_edit_profile layout_album layout_camera layout_remove_photo",
			"dialog_message text_dlg_title layout_dlg_title text_message progress layout_button button_positive button_negative text_noti",
			"dialog_request_join_team edit_sender text_message view_message_line edit_message button_message_del button_positive button_negative",
			"dialog_settings text_dlg_title btn_negative btn_positive radio_group radio_1 radio_2 radio_3 radio_4 radio_5 radio_6",
			"dialog_share_with btn_negative btn_positive lv layout_video image_video_thumbnail text_video_title",
			"pop_content_menu layout_new_memo layout_new_bookmark layout_new_folder layout_edit_content layout_sel_delete layout_all_delete"
					+ " layout_all_read layout_all_unread button_close button_close2",
			"pop_menu_home layout_new_tab layout_add_bookmark layout_add_readinglist layout_video layout_bookmarks layout_readinglist"
					+ " layout_memos button_close button_close2",
			"item_bookmark layout_root image_folder image_thumbnail text_name text_initial view_line check_quick check_delete",
			"item_browser view_line_browser image_icon text_initial view_select text_team text_title text_url button_close",
			"item_feed layout_root image_feed_type text_feed_type text_user text_date text_title text_content image_thumbnail text_initial"
					+ " image_content image_thumbnail_big layout_thumbnail",
			"item_folder text_name image_icon",
			"item_history text_url text_title text_date2 text_initial image_icon line_history line",
			"group_history text_group",
			"item_member image_profile text_name text_email button_delete view_line",
			"item_memo layout_memo_bg image_profile image_my_profile text_name text_date1 text_date2 text_team1 text_team2 text_memo"
					+ " view_header view_footer check_delete",
			"item_quickmark layout_root layout_frame image_icon text_title text_initial",
			"item_reading layout_list check_delete image_thumbnail text_title text_contents text_url text_date line_reading line",
			"group_read text_group",
			"item_team layout_root image_icon text_title text_team_member_count image_select view_line",
			"item_team_content layout_root image_icon text_title text_team_member_count image_select view_line",
			"item_team_dialog layout_root_dialog image_radio image_icon text_title",
			"item_team_drawer layout_root_drawer image_icon text_title button_info",
			"item_url text_name text_url view_url_line",
			"item_video layout_root view_line text_title text_description image_thumbnail layout_channel text_channel_name"
					+ " image_channel_thumbnail check_delete",
			"item_video_list layout_root text_title text_description image_thumbnail layout_select image_order",
	};

	@Before
	public void setUp() {
		Harness.server();
	}

	@Test
	public void eachScreenInflates() throws Exception {
		Harness.signUp("screens@example.com", "secret1", "Sam");
		String token = Harness.token("screens@example.com", "secret1");
		// (?s) lets the dot cross line breaks and \s* allows spacing around the colon, so
		// "team_id" : "42" still yields 42.
		String team = Harness.call("POST", "team", token, "name", "Screens").replaceAll("(?s).*\"team_id\"\\s*:\\s*\"(\\d+)\".*", "$1");
		MainActivity main = Harness.startSignedIn("screens@example.com", "secret1");
		// Each intent carries the extras its screen reads at start, such as the team id for team
		// screens, privacy values for team settings, and content type and target folder for
		// content screens.
		Intent[] callers = {
				new Intent(main, LoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP),
				new Intent(main, AccountActivity.class),
				new Intent(main, AccountManageActivity.class),
				new Intent(main, AccountDeleteActivity.class),
				new Intent(main, SettingActivity.class),
				new Intent(main, TeamSearchActivity.class),
				new Intent(main, TeamActivity.class).putExtra("team_id", team),
				new Intent(main, TeamSettingActivity.class).putExtra("team_id", team).putExtra("team_privacy", "public")
						.putExtra("team_privacy_domain", ""),
				new Intent(main, ContentActivity.class).putExtra("content_type", 0),
				new Intent(main, ContentAddActivity.class).putExtra("content_type", 1).putExtra("team_idx", Common.TMBR_PRIVATE_TEAM_ID)
						.putExtra("parent_idx", Common.TMBR_BOOKMARK_FOLDER_ROOT_ID).putExtra("add_quick", false),
		};
		List<String> missing = new ArrayList<>();
		// The main activity is already running from startSignedIn, so it is checked first as it
		// stands.
		unbound(main, missing);
		for (Intent caller : callers) {
			// The activity class is recovered from the intent's component, and setup drives it
			// through create, start, resume and visible before its fields are read.
			unbound(Robolectric.buildActivity(Class.forName(caller.getComponent().getClassName()).asSubclass(Activity.class), caller)
					.setup().get(), missing);
		}
		for (String line : LAYOUTS) {
			String[] ids = line.split(" ");
			// A detached parent supplies layout params for the root; with attachToRoot false the
			// inflated view is returned on its own.
			FrameLayout parent = new FrameLayout(main);
			View view = LayoutInflater.from(main).inflate(main.getResources().getIdentifier(ids[0], "layout", main.getPackageName()), parent, false);
			for (int i = 1; i < ids.length; i++) {
				// An id name with no resource resolves to 0, and findViewById(0) returns null, so
				// a misspelt id shows up as missing rather than throwing.
				if (view.findViewById(main.getResources().getIdentifier(ids[i], "id", main.getPackageName())) == null) {
					missing.add(ids[0] + "/" + ids[i]);
				}
			}
		}
		// Comparing the list's text with "[]" makes the failure message name every gap at once.
		assertEquals("[]", missing.toString());
	}

	/** Adds each view field of the activity and of its fragments that is still null once the screen is shown. */
	private static void unbound(Activity activity, List<String> missing) throws IllegalAccessException {
		// Advances the main looper by 100 ms so posted and briefly delayed binding work runs
		// before fields are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		List<Object> owners = new ArrayList<>(List.of(activity));
		owners.addAll(((FragmentActivity) activity).getSupportFragmentManager().getFragments());
		for (Object owner : owners) {
			// A fragment without a view has nothing bound yet, so its fields are skipped rather
			// than reported.
			if (owner instanceof Fragment && ((Fragment) owner).getView() == null) {
				continue;
			}
			// Only fields declared on the concrete class are read; inherited view fields are not
			// checked.
			for (Field f : owner.getClass().getDeclaredFields()) {
				String name = owner.getClass().getSimpleName() + "." + f.getName();
				f.setAccessible(true);
				// Only View-typed fields count, and names listed in UNBOUND are let through.
				if (View.class.isAssignableFrom(f.getType()) && f.get(owner) == null && !UNBOUND.contains(name)) {
					missing.add(name);
				}
			}
		}
	}
}
