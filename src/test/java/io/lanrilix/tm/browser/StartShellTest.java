/*
 * Covers launch with sign-in at start, the main shell's layers and Back handling, and the settings
 * screen under Robolectric. setUp hands each test the server and the application's preference and
 * database controllers. It also logs out of the Facebook and Google sign-in clients, so no
 * provider session carries from one test to the next. Provider sign-in is staged through those
 * SDKs with intents carrying id, name, email and token. Then the provider type and auto-login flag
 * are set before the app starts, so start-up takes the automatic path.
 */
package io.lanrilix.tm.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import io.lanrilix.tm.browser.common.Common;
import io.lanrilix.tm.browser.common.DBController;
import io.lanrilix.tm.browser.common.SPController;
import io.lanrilix.tm.browser.ui.MainActivity;
import io.lanrilix.tm.browser.ui.SettingActivity;
import io.lanrilix.tm.browser.ui.dialog.MessageDialog;
import io.lanrilix.tm.browser.ui.dialog.SettingsDialog;
import io.lanrilix.tm.browser.ui.fragment.HomeFragment;

/** J1 launch and auto sign-in, J2 the main shell, J3 settings. */
@RunWith(RobolectricTestRunner.class)
public class StartShellTest {

	/**
	 * Application-wide instances, so what the activities write is what the assertions read.
	 */
	private SPController sp;
	private DBController db;

	@Before
	public void setUp() {
		Harness.server();
		BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
		sp = app.getSPController();
		db = app.getDBController();
		// Both provider sessions are cleared before every test.
		LoginManager.getInstance().logOut();
		GoogleSignIn.getClient(null, null).signOut();
	}

	@Test
	public void j1_launchSignsInAgainAndStarts() {
		Harness.signUp("j1@example.com", "secret1", "Jay");
		MainActivity main = Harness.startSignedIn("j1@example.com", "secret1");

		// The stored token carries the Bearer prefix, and the user who signed up is reported as
		// master.
		assertTrue(sp.getLoginToken().startsWith("Bearer "));
		assertEquals("Jay", sp.getLoginName());
		assertEquals("j1@example.com", db.getMyInfo().getEmail());
		assertTrue(db.getMyInfo().isMaster());
		// When signed in, the drawer's email field shows the address; when not, it shows the
		// sign-in label.
		assertEquals("j1@example.com", ((TextView) main.findViewById(R.id.text_email)).getText().toString());
	}

	@Test
	public void j1_autoSignInWithFacebookAndGoogle() {
		Intent fb = new Intent().putExtra("id", "fb-7").putExtra("name", "Finn").putExtra("email", "finn@fb.example").putExtra("token", "fb-token-7");
		// A login result with the account's details goes through the callback manager before
		// start. With provider fb and auto-login on, start-up signs in with it, and the stored
		// password becomes the provider token.
		CallbackManager.Factory.create().onActivityResult(CallbackManager.LOGIN_REQUEST_CODE, Activity.RESULT_OK, fb);
		sp.setLoginProviderType(Common.PROVIDER_fb);
		sp.setAutoLogin(true);
		Harness.start();
		assertTrue(sp.isLogined());
		assertEquals("fb-token-7", sp.getLoginPassword());
		assertEquals("finn@fb.example", db.getMyInfo().getEmail());
		assertEquals("Finn", db.getMyInfo().getName());
		// Logs out so the second half runs on the Google account alone.
		LoginManager.getInstance().logOut();

		GoogleSignIn.getSignedInAccountFromIntent(new Intent().putExtra("id", "g-7").putExtra("name", "Gail").putExtra("email", "gail@g.example").putExtra("token", "g-id-token"));
		sp.setLoginProviderType(Common.PROVIDER_g);
		// Auto-login is still on from the first half; the stored token is emptied before the app
		// is started again with provider g.
		sp.setLoginToken("");
		Harness.start();
		assertTrue(sp.isLogined());
		assertEquals(Common.PROVIDER_g, sp.getLoginProviderType());
		assertEquals("gail@g.example", db.getMyInfo().getEmail());
	}

	@Test
	public void autoSignInFailuresStillOfferStart() {
		Harness.signUp("j1fail@example.com", "secret1", "Fay");
		// A wrong password leaves the user signed out with the server's message as a toast.
		MainActivity main = Harness.startSignedIn("j1fail@example.com", "wrong-pw");
		assertFalse(sp.isLogined());
		assertEquals("Wrong email or password", ShadowToast.getTextOfLatestToast());
		assertEquals(main.getString(R.string.button_sign_in), ((TextView) main.findViewById(R.id.text_email)).getText().toString());

		sp.setAutoLogin(false);
		sp.setLoginToken("Bearer stale");
		// With auto-login off, a leftover token alone does not count as signed in.
		Harness.start();
		assertFalse(sp.isLogined());

		// the server refuses a Google account without an email: the session and the stored account are dropped
		GoogleSignIn.getSignedInAccountFromIntent(new Intent().putExtra("id", "g-8").putExtra("name", "Nell").putExtra("email", "no-email").putExtra("token", "t"));
		sp.setAutoLogin(true);
		sp.setLoginProviderType(Common.PROVIDER_g);
		Harness.start();
		assertFalse(sp.isLogined());
		// The stored Google account is gone as well as the session and the saved email and name.
		assertNull(GoogleSignIn.getLastSignedInAccount(null));
		assertEquals("", sp.getLoginEmail());
		assertEquals("", sp.getLoginName());
	}

	@Test
	public void j2_mainShellRebuildsTabsAndBackClosesLayers() {
		// Two tabs are stored before start with index 1 selected, so the shell must show a count
		// of 2 and open the second tab.
		db.insertOrUpdateBrowserItem(BrowsingTest.tab("A"));
		db.insertOrUpdateBrowserItem(BrowsingTest.tab("B"));
		sp.setCurrentBrowserIndex(1);
		MainActivity main = BrowsingTest.open();

		assertEquals("2", ((TextView) main.findViewById(R.id.text_menu_tabs)).getText().toString());
		assertEquals("B", BrowsingTest.browser(main).getBrowserItem().getBrowserTitle());
		// Start-up lands in the private space.
		assertEquals(Common.TMBR_PRIVATE_TEAM_ID, sp.getCurrentTeamId());

		DrawerLayout drawerLayout = main.findViewById(R.id.layout_drawer);
		View drawer = main.findViewById(R.id.drawer);
		main.findViewById(R.id.button_menu).performClick();
		// Opening and closing the drawer animate, so both are awaited through drawn.
		BrowsingTest.drawn(main, "the drawer open", () -> drawerLayout.isDrawerOpen(drawer));
		main.onBackPressed();
		BrowsingTest.drawn(main, "the drawer closed", () -> !drawerLayout.isDrawerOpen(drawer));

		main.findViewById(R.id.button_search).performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.layout_url).getVisibility());
		// Back closes the url bar before anything else.
		main.onBackPressed();
		assertEquals(View.GONE, main.findViewById(R.id.layout_url).getVisibility());

		main.findViewById(R.id.button_menu_tabs).performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.layout_tabs).getVisibility());
		// Back on a dialog that may not be cancelled reaches the screen once per press
		main.findViewById(R.id.button_search).performClick();
		MessageDialog hold = MessageDialog.newInstance(MessageDialog.TAG);
		hold.setCancelable(false);
		hold.show(main.getSupportFragmentManager(), MessageDialog.TAG);
		dialogView(main, MessageDialog.TAG);
		// A down and an up event are sent to the dialog itself. One press closes only the url bar
		// opened just before, and the tabs layer stays.
		hold.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		hold.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(View.GONE, main.findViewById(R.id.layout_url).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.layout_tabs).getVisibility());
		hold.dismiss();
		// With the dialog gone, the next Back closes the tabs layer.
		main.onBackPressed();
		assertEquals(View.GONE, main.findViewById(R.id.layout_tabs).getVisibility());

		BrowsingTest.enter(main, "http://beta.test/");
		View browser = main.findViewById(R.id.layout_fragment_browser);
		assertEquals(View.VISIBLE, browser.getVisibility());
		// Two history entries let the WebView go back. The first Back is spent on page history
		// with the browser still shown; the second hides the browser layer.
		shadowOf(BrowsingTest.browser(main).webView).pushEntryToHistory("http://alpha.test/");
		shadowOf(BrowsingTest.browser(main).webView).pushEntryToHistory("http://beta.test/");
		main.onBackPressed();
		assertEquals(1, shadowOf(BrowsingTest.browser(main).webView).getGoBackInvocations());
		assertEquals(View.VISIBLE, browser.getVisibility());
		main.onBackPressed();
		assertEquals(View.GONE, browser.getVisibility());

		// in a team's space Back goes home to the private space instead of asking
		sp.setCurrentTeamId("some-team");
		main.onBackPressed();
		assertEquals(Common.TMBR_PRIVATE_TEAM_ID, sp.getCurrentTeamId());
		// No exit dialog is shown on the way back to the private space.
		assertNull(main.getSupportFragmentManager().findFragmentByTag(MessageDialog.TAG));

		// From the private home Back asks to exit, and the activity finishes only when quit is
		// tapped.
		main.onBackPressed();
		View dialog = dialogView(main, MessageDialog.TAG);
		assertEquals(main.getString(R.string.message_exit), ((TextView) dialog.findViewById(R.id.text_message)).getText().toString());
		assertFalse(main.isFinishing());
		Harness.withText(dialog, main.getString(R.string.quit)).performClick();
		assertTrue(main.isFinishing());

		// a hint given before the view exists is only kept
		HomeFragment home = HomeFragment.newInstance();
		home.setUserVisibleHint(true);
		home.setUserVisibleHint(false);
		assertFalse(home.getUserVisibleHint());
	}

	@Test
	public void j3_settings() throws Exception {
		MainActivity main = BrowsingTest.open();
		DrawerLayout drawerLayout = main.findViewById(R.id.layout_drawer);
		main.findViewById(R.id.button_menu).performClick();
		BrowsingTest.drawn(main, "the drawer open", () -> drawerLayout.isDrawerOpen(main.findViewById(R.id.drawer)));
		main.findViewById(R.id.button_setting).performClick();
		// Picks up the settings screen the drawer button started.
		SettingActivity settings = Harness.next(main);

		TextView engine = settings.findViewById(R.id.text_search_engine);
		assertEquals("Google", engine.getText().toString());
		settings.findViewById(R.id.layout_search_engine).performClick();
		View dialog = dialogView(settings, SettingsDialog.TAG);
		assertEquals(settings.getString(R.string.setting_search_engine), ((TextView) dialog.findViewById(R.id.text_dlg_title)).getText().toString());
		// radio_3 is the third choice and is stored as index 2, which shows as Bing.
		dialog.findViewById(R.id.radio_3).performClick();
		dialog.findViewById(R.id.btn_positive).performClick();
		assertEquals(2, sp.getSearchEngine());
		assertEquals("Bing", engine.getText().toString());
		// The dialog is reopened and then rebuilt from its saved state; the rebuilt third option
		// must keep its label.
		shadowOf(Looper.getMainLooper()).idle();
		settings.findViewById(R.id.layout_search_engine).performClick();
		View shown = dialogView(settings, SettingsDialog.TAG);
		SettingsDialog turned = (SettingsDialog) recreated(settings, SettingsDialog.TAG, new SettingsDialog());
		assertEquals(((TextView) shown.findViewById(R.id.radio_3)).getText(), ((TextView) turned.getView().findViewById(R.id.radio_3)).getText());
		turned.getView().findViewById(R.id.btn_positive).performClick();

		Switch savePasswords = settings.findViewById(R.id.switch_save_password);
		// Compared with the current value, so the check holds whatever the default is.
		boolean saved = sp.isSavePasswords();
		assertEquals(saved, savePasswords.isChecked());
		savePasswords.performClick();
		assertEquals(!saved, sp.isSavePasswords());

		// The file must be gone once the completion toast appears after records are deleted.
		File cached = new File(settings.getCacheDir(), "page.cache");
		assertTrue(cached.createNewFile());
		settings.findViewById(R.id.btn_del_records).performClick();
		View ask = dialogView(settings, MessageDialog.TAG);
		assertEquals(settings.getString(R.string.message_delete_records), ((TextView) ask.findViewById(R.id.text_message)).getText().toString());
		ask.findViewById(R.id.button_positive).performClick();
		Harness.waitFor("the records deleted", () -> settings.getString(R.string.message_delete_complete).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(cached.exists());

		settings.findViewById(R.id.layout_terms).performClick();
		// Terms and privacy each open as a view intent for their page.
		Intent terms = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, terms.getAction());
		assertEquals("http://vendor.example/terms/", terms.getDataString());
		settings.findViewById(R.id.layout_privacy).performClick();
		assertEquals("http://vendor.example/privacy/", shadowOf(settings).getNextStartedActivity().getDataString());

		assertEquals("Team Browser Version : 1.0", ((TextView) settings.findViewById(R.id.version)).getText().toString());
		settings.findViewById(R.id.button_back).performClick();
		// The back button finishes the settings screen.
		assertTrue(settings.isFinishing());
	}

	/** Shows `fresh` in place of the dialog with this tag, built from its saved state, as after a rotation. */
	static DialogFragment recreated(android.support.v4.app.FragmentActivity activity, String tag, DialogFragment fresh) {
		// The shown dialog's state is saved before dismiss, and setInitialSavedState must be
		// called before fresh is added, which show does.
		android.support.v4.app.FragmentManager fm = activity.getSupportFragmentManager();
		dialogView(activity, tag);
		DialogFragment shown = (DialogFragment) fm.findFragmentByTag(tag);
		fresh.setInitialSavedState(fm.saveFragmentInstanceState(shown));
		shown.dismiss();
		fresh.show(fm, tag);
		// show commits asynchronously, so the test waits for the new dialog's view.
		Harness.waitFor(tag, () -> fresh.getView() != null);
		return fresh;
	}

	static View dialogView(android.support.v4.app.FragmentActivity activity, String tag) {
		// Waits for both the fragment and its view, because the view exists only after the dialog
		// has been created.
		Harness.waitFor(tag, () -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null
				&& activity.getSupportFragmentManager().findFragmentByTag(tag).getView() != null);
		return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getView();
	}
}
