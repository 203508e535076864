/*
 * Robolectric tests that drive the team screens through their views and check each outcome both on
 * screen and against the test server through Harness calls. Most tests first build users and teams
 * with server calls through user() and team(), then sign one user in and walk MainActivity,
 * TeamSearchActivity, TeamActivity and TeamSettingActivity by clicking views and waiting on
 * conditions. Dialogs are found by fragment tag through dialog(). answer() also waits for the
 * message dialog to close, so a later step never taps a stale dialog. Results and resumes of child
 * activities are handed back by hand in save() and backHome().
 */
package io.lanrilix.tm.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import io.lanrilix.tm.browser.base.BaseActivity;
import io.lanrilix.tm.browser.data.TeamItem;
import io.lanrilix.tm.browser.ui.MainActivity;
import io.lanrilix.tm.browser.ui.TeamActivity;
import io.lanrilix.tm.browser.ui.TeamSearchActivity;
import io.lanrilix.tm.browser.ui.TeamSettingActivity;
import io.lanrilix.tm.browser.ui.dialog.CreateTeamDialog;
import io.lanrilix.tm.browser.ui.dialog.JoinTeamDialog;
import io.lanrilix.tm.browser.ui.dialog.MessageDialog;

@RunWith(RobolectricTestRunner.class)
public class TeamsTest {

	@Before
	public void setUp() {
		Harness.server();
	}

	@Test
	public void j28_createTeam() {
		Harness.signUp("j28@teams.test", "secret1", "Creator");
		MainActivity main = Harness.startSignedIn("j28@teams.test", "secret1");
		main.findViewById(R.id.button_menu).performClick();
		View create = main.findViewById(R.id.layout_team_create);
		Harness.waitFor("the create row", create::isShown);
		create.performClick();
		View dialog = dialog(main, CreateTeamDialog.TAG);
		dialog.findViewById(R.id.button_positive).performClick();
		assertEquals("Enter a team name.", ShadowToast.getTextOfLatestToast());
		((EditText) dialog.findViewById(R.id.edit_name)).setText("  Otters J28 ");
		dialog.findViewById(R.id.button_positive).performClick();
		Harness.waitFor("the team in the drawer", () -> row(main, R.id.lv_team_drawer, "Otters J28") != null);
		assertEquals("Team created.", ShadowToast.getTextOfLatestToast());

		main.findViewById(R.id.button_menu).performClick();
		Harness.waitFor("the drawer", () -> row(main, R.id.lv_team_drawer, "Otters J28").isShown());
		// Once the user has a team, the create row in the drawer is expected to be hidden.
		assertEquals(View.GONE, create.getVisibility());
		// Back closes the drawer before the home picker row is clicked.
		main.onBackPressed();
		main.findViewById(R.id.layout_team_select).performClick();
		Harness.waitFor("the home picker", () -> row(main, R.id.lv_team, "Otters J28") != null
				&& row(main, R.id.lv_team, "Otters J28").isShown());
		// get(0) is only this team because the new user has no other team.
		TeamItem team = ((BaseApplication) main.getApplication()).getMyTeams().get(0);
		assertEquals("Otters J28", team.getName());
		assertTrue(team.isTeamLeader());
		String mine = Harness.call("GET", "team/" + team.getTeamId(), Harness.token("j28@teams.test", "secret1"));
		// The response body is the failure message, so a mismatch shows what the server sent.
		assertTrue(mine, mine.contains("\"my_role\":\"leader\"") && mine.contains("\"name\":\"Otters J28\""));
	}

	@Test
	public void j29_findTeamJoinOrRequest() {
		String lead = user("lead29@teams.test", "Lead 29");
		// The protect rule with an empty domain lets anyone join directly, while the public team
		// only takes requests.
		String prot = team(lead, "Protect J29", "protect", "");
		String pub = team(lead, "Public J29", "public", "");
		Harness.signUp("seek29@teams.test", "secret1", "Seeker 29");
		MainActivity main = Harness.startSignedIn("seek29@teams.test", "secret1");

		TeamSearchActivity search = openSearch(main);
		// The lower-case query still finds "Protect J29", so this also checks that the search
		// ignores case.
		find(search, "protect j29");
		assertEquals("Protect J29", text(search, R.id.text_team_name));
		assertEquals("Lead 29(lead29@teams.test)", text(search, R.id.text_team_email));
		tap(search.findViewById(R.id.layout_result), "Join");
		View done = dialog(search, MessageDialog.TAG);
		assertTrue(Harness.withText(done, "Protect J29 is now one of your teams.") != null);
		tap(done, "OK");
		assertTrue(search.isFinishing());
		// The search activity ends with RESULT_OK so the screen that opened it can refresh its
		// teams.
		assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
		assertTrue(Harness.call("GET", "team/" + prot, Harness.token("seek29@teams.test", "secret1")).contains("\"my_role\":\"member\""));

		TeamSearchActivity ask = openSearch(main);
		find(ask, "Public J29");
		tap(ask.findViewById(R.id.layout_result), "Ask to join");
		View request = dialog(ask, JoinTeamDialog.TAG);
		// The request dialog comes filled with the signed-in user's email as sender.
		assertEquals("seek29@teams.test", ((EditText) request.findViewById(R.id.edit_sender)).getText().toString());
		((EditText) request.findViewById(R.id.edit_message)).setText("I keep the team's links tidy.");
		request.findViewById(R.id.button_positive).performClick();
		tap(dialog(ask, MessageDialog.TAG), "OK");
		assertTrue(ask.isFinishing());
		String waiting = Harness.call("GET", "team/" + pub, lead);
		// matches() needs the whole body to match, and [^\]]* stops at the first ']', so the email
		// and the memo must both sit inside the same wait_member array, in that order.
		assertTrue(waiting, waiting.matches(".*\"wait_member\":\\[[^\\]]*\"email\":\"seek29@teams.test\"[^\\]]*\"memo\":\"I keep the team's links tidy.\".*"));
	}

	/** The search result's join rule decides: private and unknown teams are refused, protect joins, public asks. */
	@Test
	public void joinRule_decidesJoinOrRequest() {
		String lead = user("lead.rule@teams.test", "Rule Lead");
		team(lead, "Private Rule", "private", "");
		team(lead, "Domain Rule", "protect", "elsewhere.test");
		String open = team(lead, "Open Rule", "public", "");
		String seeker = user("seek.rule@teams.test", "Rule Seeker");
		// This team has a pending request from the seeker and the next one already counts the
		// seeker as a member, so the search rows can show "Waiting for approval" and "Joined".
		Harness.call("POST", "team/join/" + team(lead, "Pending Rule", "public", "") + "/request", seeker, "memo", "hi");
		Harness.call("POST", "team/join/" + team(lead, "Joined Rule", "protect", ""), seeker);
		// "secret1" is the password user() signs every account up with.
		MainActivity main = Harness.startSignedIn("seek.rule@teams.test", "secret1");
		TeamSearchActivity search = openSearch(main);
		View result = search.findViewById(R.id.layout_result);

		find(search, "");
		assertEquals("Enter a team name to search for.", ShadowToast.getTextOfLatestToast());
		find(search, "No Such Rule");
		assertEquals("No team found with that name.", text(search, R.id.text_message));
		find(search, "Private Rule");
		assertEquals("This team is private: only invited people can join.", text(search, R.id.text_message));
		// A private team hides the result row, so there is nothing to tap.
		assertEquals(View.GONE, result.getVisibility());
		find(search, "Open Rule");
		tap(result, "Ask to join");
		View asked = StartShellTest.recreated(search, JoinTeamDialog.TAG, new JoinTeamDialog()).getView();
		((EditText) asked.findViewById(R.id.edit_message)).setText("hi");
		asked.findViewById(R.id.button_positive).performClick();
		// The request travels to the server asynchronously, so the test polls the lead's view of
		// the team until the seeker's email shows up.
		Harness.waitFor("the request", () -> Harness.call("GET", "team/" + open, lead).contains("seek.rule@teams.test"));
		find(search, "Pending Rule");
		assertTrue(Harness.withText(result, "Waiting for approval") != null);
		find(search, "Joined Rule");
		assertTrue(Harness.withText(result, "Joined") != null);
		find(search, "Domain Rule");
		tap(result, "Join");
		// The seeker's address is @teams.test, not @elsewhere.test, so the join is refused with a
		// toast and the search stays open.
		Harness.waitFor("the refusal", () -> "Only @elsewhere.test addresses can join this team".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(search.isFinishing());
	}

	@Test
	public void j30_leaderManagesTeam() {
		String lead = user("lead30@teams.test", "Lead 30");
		String id = team(lead, "Team J30", "protect", "");
		// mem30 joins while the rule is still protect, then the rule changes to public, so ask30's
		// call becomes a waiting request rather than a membership.
		Harness.call("POST", "team/join/" + id, user("mem30@teams.test", "Member 30"));
		Harness.call("PUT", "team/" + id, lead, "join_rule", "public");
		Harness.call("POST", "team/join/" + id + "/request", user("ask30@teams.test", "Asker 30"), "memo", "hello");
		MainActivity main = Harness.startSignedIn("lead30@teams.test", "secret1");
		TeamActivity page = openFromDrawer(main, "Team J30");
		Harness.waitFor("the members", () -> row(page, R.id.lv_wait, "Asker 30") != null);
		// Two members here are the lead and mem30, and the confirmed asker makes it three.
		assertEquals("2 members", text(page, R.id.text_team_member_count));

		row(page, R.id.lv_wait, "Asker 30").performClick();
		answer(page, "Confirm");
		Harness.waitFor("the confirmed member", () -> row(page, R.id.lv_member, "Asker 30") != null);
		assertEquals("3 members", text(page, R.id.text_team_member_count));

		((EditText) page.findViewById(R.id.edit_email)).setText("guest30@teams.test");
		page.findViewById(R.id.button_invite).performClick();
		Harness.waitFor("the invitation", () -> row(page, R.id.lv_wait, "guest30@teams.test") != null);
		assertTrue(Harness.server().lastMail("guest30@teams.test").contains("invites you to the team Team J30"));
		// another mail first, so that the last one is the resent invitation
		Harness.call("POST", "user/join", null, "email", "guest30@teams.test", "email_code", "");
		row(page, R.id.lv_wait, "guest30@teams.test").performClick();
		answer(page, "Resend invitation");
		Harness.waitFor("the resent invitation", () -> Harness.server().lastMail("guest30@teams.test").contains("invites you to the team Team J30"));

		// Each member row carries its own delete button, and the leader's confirmation goes
		// through the same message dialog.
		row(page, R.id.lv_member, "Member 30").findViewById(R.id.button_delete).performClick();
		answer(page, "Delete");
		Harness.waitFor("the removal", () -> row(page, R.id.lv_member, "Member 30") == null);
		assertFalse(Harness.call("GET", "team/" + id, lead).contains("mem30@teams.test"));

		// The decor view is searched so the "Delete team" text is found anywhere on the page.
		tap(page.getWindow().getDecorView(), "Delete team");
		answer(page, "Delete");
		Harness.waitFor("the team page to close", page::isFinishing);
		assertFalse(Harness.call("GET", "team", lead).contains("Team J30"));
		backHome(main, "Team J30");
	}

	@Test
	public void j30_memberLeavesTeam() {
		String lead = user("lead30m@teams.test", "Lead 30m");
		String id = team(lead, "Team J30m", "protect", "");
		String member = user("mem30m@teams.test", "Member 30m");
		Harness.call("POST", "team/join/" + id, member);
		// Leaving the lead to invite an address gives the team page a waiting row the member can
		// try to act on.
		Harness.call("POST", "team/member/" + id, lead, "email", "inv30m@teams.test");
		MainActivity main = Harness.startSignedIn("mem30m@teams.test", "secret1");
		main.findViewById(R.id.layout_team_select).performClick();
		Harness.waitFor("the home picker", () -> row(main, R.id.lv_team, "Team J30m") != null
				&& row(main, R.id.lv_team, "Team J30m").isShown());
		row(main, R.id.lv_team, "Team J30m").performClick();
		View teamButton = main.findViewById(R.id.button_team_setting);
		Harness.waitFor("the team button", teamButton::isShown);
		teamButton.performClick();
		TeamActivity page = Harness.next(main);
		Harness.waitFor("the members", () -> row(page, R.id.lv_wait, "inv30m@teams.test") != null);

		// a member manages nothing
		assertEquals(View.GONE, page.findViewById(R.id.layout_invite).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.button_setting).getVisibility());
		assertEquals(View.GONE, row(page, R.id.lv_member, "Lead 30m").findViewById(R.id.button_delete).getVisibility());
		assertEquals(View.GONE, row(page, R.id.lv_wait, "inv30m@teams.test").findViewById(R.id.button_delete).getVisibility());
		row(page, R.id.lv_wait, "inv30m@teams.test").performClick();
		// Idling the main looper runs any dialog the click would post, so the null check really
		// proves that no dialog opened.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(page.fdf(MessageDialog.TAG));

		tap(page.getWindow().getDecorView(), "Leave team");
		answer(page, "Leave team");
		Harness.waitFor("the team page to close", page::isFinishing);
		assertFalse(Harness.call("GET", "team/" + id, lead).contains("mem30m@teams.test"));
		backHome(main, "Team J30m");
	}

	/** A leader manages every row but their own; an invitation needs a valid new address. */
	@Test
	public void teamPage_leaderRules() {
		String lead = user("lead.page@teams.test", "Page Lead");
		String id = team(lead, "Page Rules", "protect", "");
		Harness.call("POST", "team/join/" + id, user("mem.page@teams.test", "Page Member"));
		MainActivity main = Harness.startSignedIn("lead.page@teams.test", "secret1");
		TeamActivity page = openFromDrawer(main, "Page Rules");
		Harness.waitFor("the members", () -> row(page, R.id.lv_member, "Page Member") != null);
		assertEquals(View.GONE, row(page, R.id.lv_member, "Page Lead").findViewById(R.id.button_delete).getVisibility());
		assertEquals(View.VISIBLE, row(page, R.id.lv_member, "Page Member").findViewById(R.id.button_delete).getVisibility());
		assertEquals(View.VISIBLE, page.findViewById(R.id.button_setting).getVisibility());

		EditText email = page.findViewById(R.id.edit_email);
		page.findViewById(R.id.button_invite).performClick();
		// An empty address is rejected on the device with a toast, before any server call.
		assertEquals("Enter your email.", ShadowToast.getTextOfLatestToast());
		email.setText("not-an-address");
		page.findViewById(R.id.button_invite).performClick();
		assertEquals("That is not a valid email address.", ShadowToast.getTextOfLatestToast());
		email.setText("mem.page@teams.test");
		page.findViewById(R.id.button_invite).performClick();
		// A duplicate member is refused by the server, so its toast arrives asynchronously and has
		// to be waited for.
		Harness.waitFor("the refusal", () -> "mem.page@teams.test is already a member".equals(ShadowToast.getTextOfLatestToast()));

		row(page, R.id.lv_member, "Page Member").findViewById(R.id.button_delete).performClick();
		answer(page, "Cancel");
		// Cancel leaves the member on the server.
		assertTrue(Harness.call("GET", "team/" + id, lead).contains("mem.page@teams.test"));
	}

	@Test
	public void j31_privacySettings() {
		String lead = user("lead31@teams.test", "Lead 31");
		team(lead, "Team J31", "private", "");
		MainActivity main = Harness.startSignedIn("lead31@teams.test", "secret1");
		TeamActivity page = openFromDrawer(main, "Team J31");
		Harness.waitFor("the rule", () -> "Join rule: private".equals(text(page, R.id.text_join_rule)));

		TeamSettingActivity setting = openSetting(page);
		setting.findViewById(R.id.layout_protected).performClick();
		EditText domain = setting.findViewById(R.id.edit_domain);
		assertEquals("teams.test", domain.getText().toString());
		domain.setText("");
		setting.findViewById(R.id.button_save).performClick();
		assertEquals("Enter an email domain.", ShadowToast.getTextOfLatestToast());
		domain.setText("example.org");
		save(page, setting);
		Harness.waitFor("the new rule", () -> "Join rule: protect (example.org)".equals(text(page, R.id.text_join_rule)));

		setting = openSetting(page);
		// The domain saved in the first round is shown again when the settings reopen.
		assertEquals("example.org", ((EditText) setting.findViewById(R.id.edit_domain)).getText().toString());
		setting.findViewById(R.id.layout_public).performClick();
		// Choosing public disables the domain field.
		assertFalse(setting.findViewById(R.id.edit_domain).isEnabled());
		save(page, setting);
		Harness.waitFor("the new rule", () -> "Join rule: public".equals(text(page, R.id.text_join_rule)));
	}

	/**
	 * Signs a user up with the fixed password "secret1" and gives the token the server calls use
	 * for that user.
	 */
	private static String user(String email, String name) {
		Harness.signUp(email, "secret1", name);
		return Harness.token(email, "secret1");
	}

	/** Creates a team led by the token's user, with a join rule; gives its id. */
	private static String team(String token, String name, String rule, String domain) {
		// The regex keeps only the team_id digits: a body such as {"team_id":"42","name":"x"}
		// becomes "42". Without a match the whole body comes back unchanged, and because '.' does
		// not match a line break, a body spread over several lines would not collapse either.
		String id = Harness.call("POST", "team", token, "name", name).replaceAll(".*\"team_id\":\"(\\d+)\".*", "$1");
		// The rule and the domain are always sent together, so an empty domain goes along with the
		// private and public rules.
		Harness.call("PUT", "team/" + id, token, "join_rule", rule, "join_protect_domain", domain);
		return id;
	}

	private static View row(Activity activity, int list, String text) {
		return Harness.row(activity.findViewById(list), text);
	}

	/**
	 * The view under the id must be a TextView, or the cast throws.
	 */
	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * The tests also check withText() against null, so a text that is not on screen makes this tap
	 * throw a NullPointerException instead of failing an assertion.
	 */
	private static void tap(View root, String text) {
		Harness.withText(root, text).performClick();
	}

	/** The view of the dialog shown under the tag, once it is up. */
	private static View dialog(BaseActivity activity, String tag) {
		// Both the fragment and its Dialog must be present: the fragment can be found before its
		// dialog exists, and getDialog() would then give null.
		Harness.waitFor(tag, () -> activity.fdf(tag) != null && ((DialogFragment) activity.fdf(tag)).getDialog() != null);
		// The decor view of the dialog's window is returned, so its buttons can be found by id or
		// by text.
		return ((DialogFragment) activity.fdf(tag)).getDialog().getWindow().getDecorView();
	}

	/** Taps the button of the team page's message dialog and waits for the dialog to close. */
	private static void answer(TeamActivity page, String button) {
		tap(dialog(page, MessageDialog.TAG), button);
		// dialog() only waits for a dialog to exist, so without this wait a following answer()
		// could tap the dialog that is closing.
		Harness.waitFor("the dialog to close", () -> page.fdf(MessageDialog.TAG) == null);
	}

	private static TeamSearchActivity openSearch(MainActivity main) {
		main.findViewById(R.id.layout_team_search).performClick();
		return Harness.next(main);
	}

	private static void find(TeamSearchActivity search, String name) {
		((EditText) search.findViewById(R.id.edit_search)).setText(name);
		search.findViewById(R.id.button_search).performClick();
		// The search counts as done once the progress view is GONE again.
		Harness.waitFor("the search", () -> search.findViewById(R.id.progress).getVisibility() == View.GONE);
	}

	/** Opens the drawer and taps the team row's info button. */
	private static TeamActivity openFromDrawer(MainActivity main, String team) {
		main.findViewById(R.id.button_menu).performClick();
		Harness.waitFor("the drawer row", () -> row(main, R.id.lv_team_drawer, team) != null
				&& row(main, R.id.lv_team_drawer, team).isShown());
		row(main, R.id.lv_team_drawer, team).findViewById(R.id.button_info).performClick();
		return Harness.next(main);
	}

	private static TeamSettingActivity openSetting(TeamActivity page) {
		page.findViewById(R.id.button_setting).performClick();
		return Harness.next(page);
	}

	/** Saves, confirms the success message and hands the result back to the team page. */
	private static void save(TeamActivity page, TeamSettingActivity setting) {
		setting.findViewById(R.id.button_save).performClick();
		tap(dialog(setting, MessageDialog.TAG), "OK");
		assertTrue(setting.isFinishing());
		// Robolectric does not deliver the finished activity's result on its own, so the setting's
		// intent, result code and data are passed to the team page's onActivityResult here.
		shadowOf(page).receiveResult(setting.getIntent(), shadowOf(setting).getResultCode(), shadowOf(setting).getResultIntent());
	}

	/** Main comes back to the front: its home is the private space and the team is gone from the drawer. */
	private static void backHome(MainActivity main, String team) {
		// The finished team page does not bring main back to the front by itself, so onResume is
		// called directly to make main reload its teams.
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
		Harness.waitFor("the team list", () -> row(main, R.id.lv_team_drawer, team) == null);
		// With the team gone, main falls back to the private space, shown as "me (private)" with
		// the team button hidden.
		assertTrue(((BaseApplication) main.getApplication()).getSPController().isPrivateMode());
		assertTrue(Harness.withText(main.findViewById(R.id.layout_team_info), "me (private)") != null);
		assertEquals(View.GONE, main.findViewById(R.id.button_team_setting).getVisibility());
	}
}
