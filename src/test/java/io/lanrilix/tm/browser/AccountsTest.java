/*
 * Drives the account screens end to end under Robolectric against a local backend from `Harness`,
 * tapping real views and then checking three stores that must agree: the server's `user` record,
 * the saved preferences from `sp()`, and the profile row from `db()`. Most tests follow one order:
 * create or sign up a user, start an activity, type into fields, tap, wait for a dialog, toast or
 * next activity, then assert. Background calls finish asynchronously, so every check that depends
 * on the server goes through `Harness.waitFor` rather than reading state right after a click. The
 * shared helpers at the end enforce the exact toast count and dialog text, so an extra or wrong
 * message fails the test.
 */
package io.lanrilix.tm.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.facebook.login.LoginManager;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;

import io.lanrilix.tm.browser.common.Common;
import io.lanrilix.tm.browser.common.DBController;
import io.lanrilix.tm.browser.common.SPController;
import io.lanrilix.tm.browser.ui.AccountActivity;
import io.lanrilix.tm.browser.ui.AccountDeleteActivity;
import io.lanrilix.tm.browser.ui.AccountManageActivity;
import io.lanrilix.tm.browser.ui.LoginActivity;
import io.lanrilix.tm.browser.ui.MainActivity;
import io.lanrilix.tm.browser.ui.dialog.EditNameDialog;
import io.lanrilix.tm.browser.ui.dialog.EditPasswordDialog;
import io.lanrilix.tm.browser.ui.dialog.EditProfileDialog;
import io.lanrilix.tm.browser.ui.dialog.MessageDialog;

/** J19-J27: sign-up, log-in (email, Facebook, Google), the profile screen, sign-out and account deletion. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

	/**
	 * Every test that sets a password uses this one, so the login and password-change steps can
	 * compare against it.
	 */
	private static final String PW = "secret1";

	@Before
	public void setUp() {
		// Starts the server, or reuses a running one, before each test; the sign-up and login
		// calls below need it.
		Harness.server();
	}

	@Test
	public void j19_signUpByEmail() {
		String email = "acc-j19@example.com";
		AccountActivity a = Robolectric.buildActivity(AccountActivity.class).setup().get();
		type(a, R.id.edit_email, email);
		a.findViewById(R.id.button_next).performClick();
		Harness.waitFor("the code step", () -> a.findViewById(R.id.layout_verify).getVisibility() == View.VISIBLE);
		// Strips every non-digit from the last mail sent to this address, leaving only the code;
		// for example, "code 123456." becomes "123456".
		String code = Harness.server().lastMail(email).replaceAll("\\D", "");

		// Picks a code that is sure to be wrong: "111111" when the real code is "000000", and
		// "000000" otherwise.
		type(a, R.id.edit_verify, code.equals("000000") ? "111111" : "000000");
		tapForToast(a.findViewById(R.id.button_next), s(R.string.message_wrong_verify));
		// A wrong code must not move the form on to the password step.
		assertEquals(View.GONE, a.findViewById(R.id.layout_password).getVisibility());
		a.findViewById(R.id.button_resend).performClick();
		// Resend shows a confirmation dialog that has to be dismissed before typing can continue.
		dialog(a, MessageDialog.TAG, s(R.string.message_re_send)).findViewById(R.id.button_positive).performClick();

		type(a, R.id.edit_verify, code);
		a.findViewById(R.id.button_next).performClick();
		Harness.waitFor("the password step", () -> a.findViewById(R.id.layout_password).getVisibility() == View.VISIBLE);
		type(a, R.id.edit_password, PW);
		type(a, R.id.edit_password_confirm, PW);
		type(a, R.id.edit_name, "Nineteen");
		a.findViewById(R.id.button_next).performClick();
		dialog(a, MessageDialog.TAG, s(R.string.message_sign_up_completed)).findViewById(R.id.button_positive).performClick();

		// Waits for the start that follows the sign-up dialog's OK and builds the main screen.
		MainActivity main = nextOf(a);
		assertSignedIn(email, "Nineteen");
		assertEquals("Nineteen", drawerText(main, R.id.text_name));
	}

	@Test
	public void signUpRefusesKnownEmailAndCanBeLeft() {
		String email = "acc-known@example.com";
		Harness.signUp(email, PW, "Known");
		AccountActivity a = Robolectric.buildActivity(AccountActivity.class).setup().get();
		type(a, R.id.edit_email, email);
		// A server-known address is refused at the first step with a toast, and the code step
		// never appears.
		tapForToast(a.findViewById(R.id.button_next), s(R.string.message_already_signed_up));
		assertEquals(View.GONE, a.findViewById(R.id.layout_verify).getVisibility());

		a.findViewById(R.id.button_back).performClick();
		// Confirming the quit dialog sends the user to the login screen and finishes the sign-up
		// activity.
		dialog(a, MessageDialog.TAG, s(R.string.message_quit)).findViewById(R.id.button_positive).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	@Test
	public void j20_logInWithEmail() {
		String email = "acc-j20@example.com";
		Harness.signUp(email, PW, "Twenty");
		MainActivity main = Harness.start();
		// Signed out, the drawer's email line shows the sign-in button text instead of an address.
		assertEquals(s(R.string.button_sign_in), drawerText(main, R.id.text_email));
		main.findViewById(R.id.button_account_login).performClick();
		LoginActivity login = Harness.next(main);

		type(login, R.id.edit_email, email);
		type(login, R.id.edit_password, "wrong12");
		// This message is compared as a literal rather than a resource, and a failed login must
		// leave the token empty.
		tapForToast(login.findViewById(R.id.button_login), "Wrong email or password");
		assertEquals("", sp().getLoginToken());
		type(login, R.id.edit_password, PW);
		login.findViewById(R.id.button_login).performClick();
		MainActivity signedIn = nextOf(login);
		assertSignedIn(email, "Twenty");
		assertEquals(email, drawerText(signedIn, R.id.text_email));

		// A fresh launch with remember and auto-login on (their defaults here) must sign in again
		// from the saved data, and the login screen must prefill the email.
		MainActivity relaunched = Harness.start();
		assertEquals(email, drawerText(relaunched, R.id.text_email));
		assertSignedIn(email, "Twenty");
		assertEquals(email, text(login(), R.id.edit_email));
	}

	@Test
	public void logInChecksEachFieldWithOneMessage() {
		LoginActivity login = login();
		View button = login.findViewById(R.id.button_login);
		// Each tap fixes one field and exposes the next rule, one toast at a time: empty email,
		// bad pattern, empty password, then a too-short password.
		tapForToast(button, s(R.string.message_empty_email));
		type(login, R.id.edit_email, "not-an-email");
		tapForToast(button, s(R.string.message_error_email_pattern));
		type(login, R.id.edit_email, "acc-rules@example.com");
		tapForToast(button, s(R.string.message_empty_password));
		type(login, R.id.edit_password, "12345");
		// A five-character password is refused, and the toast text is the password hint string.
		tapForToast(button, s(R.string.hint_password));
		// No activity may start while any of these checks fails.
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void logInWithoutRememberOrAutoLogin() {
		String email = "acc-forget@example.com";
		Harness.signUp(email, PW, "Forget");
		LoginActivity login = login();
		((CheckBox) login.findViewById(R.id.check_remember)).setChecked(false);
		((CheckBox) login.findViewById(R.id.check_auto)).setChecked(false);
		type(login, R.id.edit_email, email);
		type(login, R.id.edit_password, PW);
		login.findViewById(R.id.button_login).performClick();
		nextOf(login);
		assertSignedIn(email, "Forget");
		// With remember off, the password is not kept.
		assertEquals("", sp().getLoginPassword());

		assertEquals("", text(login(), R.id.edit_email));
		MainActivity relaunched = Harness.start();
		// With auto-login off, relaunching leaves the user signed out and the token empty.
		assertEquals("", sp().getLoginToken());
		assertEquals(s(R.string.button_sign_in), drawerText(relaunched, R.id.text_email));
	}

	@Test
	public void tokenKeptAsBearerAndClearedWhenAutoLoginFails() {
		String email = "acc-token@example.com";
		Harness.signUp(email, PW, "Token");
		Harness.startSignedIn(email, PW);
		String token = sp().getLoginToken();
		// The token is stored with its "Bearer " prefix followed by word characters.
		assertTrue(token, token.matches("Bearer \\w+"));
		// Changes the password directly on the server, so the saved password no longer works on
		// the next launch.
		Harness.call("PUT", "user/password", token, "current_password", PW, "new_password", "other77", "new_password_match", "other77");

		MainActivity relaunched = Harness.start();
		assertEquals("", sp().getLoginToken());
		// The failed auto-login must clear the token and show the server's wrong-credentials
		// toast.
		assertEquals("Wrong email or password", ShadowToast.getTextOfLatestToast());
		assertEquals(s(R.string.button_sign_in), drawerText(relaunched, R.id.text_email));
	}

	@Test
	public void j21_logInWithFacebook() {
		// Logs out of the Facebook SDK first, so an earlier session cannot skip the login request.
		LoginManager.getInstance().logOut();
		String email = "acc-j21@example.com";
		LoginActivity login = login();
		login.findViewById(R.id.layout_login_fb).performClick();
		Intent request = shadowOf(login).getNextStartedActivity();
		// The tap must launch the SDK's login activity, whose intent is then answered with a
		// made-up account.
		assertEquals(LoginButton.ACTION_LOGIN, request.getAction());
		shadowOf(login).receiveResult(request, Activity.RESULT_OK, account("fb-21", "Fay Book", email, "fb-token-21"));

		MainActivity main = nextOf(login);
		// The provider type records which service signed the user in.
		assertEquals(Common.PROVIDER_fb, sp().getLoginProviderType());
		assertSignedIn(email, "Fay Book");
		assertEquals("Fay Book", drawerText(main, R.id.text_name));
		LoginManager.getInstance().logOut();
	}

	@Test
	public void j22_logInWithGoogleAndSignOut() {
		String email = "acc-j22@example.com";
		LoginActivity login = login();
		// Signs out of Google first, so that `getLastSignedInAccount` reflects only this sign-in.
		GoogleSignIn.getClient(login, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
		login.findViewById(R.id.layout_login_google).performClick();
		Intent request = shadowOf(login).getNextStartedActivity();
		assertEquals(GoogleSignIn.ACTION_SIGN_IN, request.getAction());
		shadowOf(login).receiveResult(request, Activity.RESULT_OK, account("g-22", "Gail", email, "g-id-token"));

		nextOf(login);
		assertEquals(Common.PROVIDER_g, sp().getLoginProviderType());
		assertSignedIn(email, "Gail");
		assertEquals("g-22", GoogleSignIn.getLastSignedInAccount(login).getId());

		LoginActivity again = login();
		// The Google sign-out button on a new login screen clears the last signed-in account.
		again.findViewById(R.id.button_logout_google).performClick();
		assertNull(GoogleSignIn.getLastSignedInAccount(again));
	}

	@Test
	public void j23_profileAndChangeName() {
		String email = "acc-j23@example.com";
		Harness.signUp(email, PW, "Old Name");
		AccountManageActivity am = accountScreen(Harness.startSignedIn(email, PW));
		assertEquals(email, text(am, R.id.text_email));
		assertEquals("Old Name", text(am, R.id.text_edit_name));

		am.findViewById(R.id.layout_edit_name).performClick();
		View d = dialog(am, EditNameDialog.TAG, null);
		((EditText) d.findViewById(R.id.edit_name)).setText("");
		// An empty name is refused with a toast and the dialog stays open for the retry.
		tapForToast(d.findViewById(R.id.button_positive), s(R.string.message_empty_name));
		((EditText) d.findViewById(R.id.edit_name)).setText("New Name");
		d.findViewById(R.id.button_positive).performClick();
		// The save is asynchronous: the label updates, the dialog closes, and only then does the
		// server record show the new name.
		Harness.waitFor("the new name", () -> text(am, R.id.text_edit_name).equals("New Name"));
		Harness.waitFor("the dialog to close", () -> am.getSupportFragmentManager().findFragmentByTag(EditNameDialog.TAG) == null);
		assertTrue(me(sp().getLoginToken()).contains("\"name\":\"New Name\""));
	}

	@Test
	public void j24_changePassword() {
		String email = "acc-j24@example.com";
		Harness.signUp(email, PW, "Pass");
		AccountManageActivity am = accountScreen(Harness.startSignedIn(email, PW));
		am.findViewById(R.id.layout_edit_password).performClick();
		View d = dialog(am, EditPasswordDialog.TAG, null);
		View save = d.findViewById(R.id.button_positive);
		((EditText) d.findViewById(R.id.edit_password)).setText("notmine1");
		((EditText) d.findViewById(R.id.edit_password_new)).setText("brandnew");
		((EditText) d.findViewById(R.id.edit_password_confirm)).setText("brandnew");
		// Order of checks: a wrong current password is reported by the server first; a mismatched
		// confirmation comes next; matching fields succeed.
		tapForToast(save, "The current password is wrong");
		((EditText) d.findViewById(R.id.edit_password)).setText(PW);
		((EditText) d.findViewById(R.id.edit_password_confirm)).setText("brandnex");
		tapForToast(save, s(R.string.message_wrong_confirm_password));
		((EditText) d.findViewById(R.id.edit_password_confirm)).setText("brandnew");
		tapForToast(save, s(R.string.message_password_reset_completed));

		// Success closes the dialog and saves the new password locally.
		assertNull(am.getSupportFragmentManager().findFragmentByTag(EditPasswordDialog.TAG));
		assertEquals("brandnew", sp().getLoginPassword());
		// The server now accepts only the new password and rejects the old one.
		assertTrue(Harness.call("POST", "auth/token", null, "email", email, "password", "brandnew").contains("access_token"));
		assertFalse(Harness.call("POST", "auth/token", null, "email", email, "password", PW).contains("access_token"));
	}

	@Test
	public void j25_changePhotoFromGalleryAndCamera() {
		String email = "acc-j25@example.com";
		Harness.signUp(email, PW, "Photo");
		MainActivity main = Harness.startSignedIn(email, PW);
		AccountManageActivity am = accountScreen(main);
		am.findViewById(R.id.layout_edit_profile).performClick();
		// The first tap only asks for storage permissions, with write as the second of the
		// requested pair; the profile dialog opens on the next tap once they are granted.
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(am).getLastRequestedPermission().requestedPermissions[1]);
		shadowOf(am.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		Uri picked = Uri.parse("content://media/external/images/media/25");
		// Gives the content resolver three bytes to return for the picked URI, so the upload has
		// data to read.
		shadowOf(am.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(new byte[]{1, 2, 3}));
		am.findViewById(R.id.layout_edit_profile).performClick();
		dialog(am, EditProfileDialog.TAG, null).findViewById(R.id.layout_album).performClick();
		Intent pick = shadowOf(am).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(am).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		// Waits until the profile URL is set and non-empty, then keeps it so the camera step can
		// require a different one.
		String fromGallery = newPhoto(am, "");

		am.findViewById(R.id.layout_edit_profile).performClick();
		dialog(am, EditProfileDialog.TAG, null).findViewById(R.id.layout_camera).performClick();
		Intent shoot = shadowOf(am).getNextStartedActivity();
		((ImageView) am.findViewById(R.id.image_user_profile)).setImageDrawable(null);
		Bitmap thumb = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
		// A camera result carries its thumbnail bitmap in the "data" extra.
		shadowOf(am).receiveResult(shoot, Activity.RESULT_OK, new Intent().putExtra("data", thumb));
		newPhoto(am, fromGallery);

		am.findViewById(R.id.button_back).performClick();
		Instrumentation i = InstrumentationRegistry.getInstrumentation();
		// Pausing and resuming the main screen makes it read the profile again, so the drawer can
		// pick up the new photo.
		i.callActivityOnPause(main);
		i.callActivityOnResume(main);
		ImageView drawerPhoto = main.findViewById(R.id.drawer).findViewById(R.id.image_profile);
		Harness.waitFor("the drawer's photo", () -> drawerPhoto.getDrawable() instanceof RoundedBitmapDrawable);
	}

	@Test
	public void j26_signOut() {
		String email = "acc-j26@example.com";
		Harness.signUp(email, PW, "Out");
		MainActivity main = Harness.startSignedIn(email, PW);
		AccountManageActivity am = accountScreen(main);
		am.findViewById(R.id.layout_signout).performClick();
		dialog(am, MessageDialog.TAG, s(R.string.message_sign_out)).findViewById(R.id.button_positive).performClick();
		assertTrue(am.isFinishing());
		// Sign-out clears the token, the password and the stored profile.
		assertEquals("", sp().getLoginToken());
		assertEquals("", sp().getLoginPassword());
		assertNull(db().getMyInfo());

		Instrumentation i = InstrumentationRegistry.getInstrumentation();
		i.callActivityOnPause(main);
		i.callActivityOnResume(main);
		assertEquals(s(R.string.button_sign_in), drawerText(main, R.id.text_email));
		assertEquals(View.VISIBLE, main.findViewById(R.id.button_account_login).getVisibility());
		// The email survives sign-out and prefills the login screen.
		assertEquals(email, text(login(), R.id.edit_email));
	}

	@Test
	public void j27_deleteAccount() {
		String email = "acc-j27@example.com";
		Harness.signUp(email, PW, "Gone");
		AccountManageActivity am = accountScreen(Harness.startSignedIn(email, PW));
		am.findViewById(R.id.layout_delete_account).performClick();
		AccountDeleteActivity del = Harness.next(am);
		// Deletion needs the agree box; without it, a toast appears and no confirmation dialog
		// opens.
		tapForToast(del.findViewById(R.id.button_delete_account), s(R.string.message_delete_account_agree_require));
		assertNull(del.getSupportFragmentManager().findFragmentByTag(MessageDialog.TAG));

		((CheckBox) del.findViewById(R.id.check_agree)).setChecked(true);
		del.findViewById(R.id.button_delete_account).performClick();
		// Two confirmations must be accepted in this order before the account is deleted and the
		// login screen opens.
		dialog(del, MessageDialog.TAG, s(R.string.message_delete_account1)).findViewById(R.id.button_positive).performClick();
		dialog(del, MessageDialog.TAG, s(R.string.message_delete_account_confirm)).findViewById(R.id.button_positive).performClick();
		LoginActivity login = Harness.next(del);
		assertEquals("", sp().getLoginToken());
		// The saved email is cleared too, unlike after a plain sign-out.
		assertEquals("", sp().getLoginEmail());

		type(login, R.id.edit_email, email);
		type(login, R.id.edit_password, PW);
		// The deleted account can no longer log in.
		tapForToast(login.findViewById(R.id.button_login), "Wrong email or password");
	}

	// ---- helpers

	private static SPController sp() {
		// The app's preferences wrapper, read through the Robolectric application cast to
		// `BaseApplication`.
		return ((BaseApplication) RuntimeEnvironment.getApplication()).getSPController();
	}

	private static DBController db() {
		// The app's database wrapper, from the same application.
		return ((BaseApplication) RuntimeEnvironment.getApplication()).getDBController();
	}

	private static String s(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String drawerText(MainActivity main, int id) {
		// Searches only inside the drawer, so views with the same id elsewhere on the main screen
		// are ignored.
		return ((TextView) main.findViewById(R.id.drawer).findViewById(id)).getText().toString();
	}

	/** The server's answer to GET user with the token. */
	private static String me(String token) {
		// Returns the raw response body, which callers search as text for JSON fragments.
		return Harness.call("GET", "user", token);
	}

	/** Stored as "Bearer <token>", the server's own, and the profile kept as the master member. */
	private static void assertSignedIn(String email, String name) {
		String token = sp().getLoginToken();
		assertTrue(token, token.matches("Bearer \\w+"));
		assertTrue(me(token).contains("\"email\":\"" + email + "\""));
		assertEquals(email, sp().getLoginEmail());
		assertEquals(name, sp().getLoginName());
		// The local profile row must carry the same name as the preferences.
		assertEquals(name, db().getMyInfo().getName());
	}

	/** LoginActivity as the drawer opens it. */
	private static LoginActivity login() {
		// `FLAG_ACTIVITY_CLEAR_TOP` matches the launch the drawer makes; each call builds a fresh
		// activity, which is how tests read the prefilled email.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return Robolectric.buildActivity(LoginActivity.class, i).setup().get();
	}

	/** The drawer's account button: the profile screen. */
	private static AccountManageActivity accountScreen(MainActivity main) {
		main.findViewById(R.id.button_account_info).performClick();
		// Takes the activity the click started and builds it.
		return Harness.next(main);
	}

	/** What a sign-in activity of the stand-in SDKs returns. */
	private static Intent account(String id, String name, String email, String token) {
		// The extras ("id", "name", "email", "token") are what the login screen reads from the
		// sign-in result.
		return new Intent().putExtra("id", id).putExtra("name", name).putExtra("email", email).putExtra("token", token);
	}

	/** Waits for the activity `from` starts once its background calls finish, and builds it. */
	private static <T extends Activity> T nextOf(Activity from) {
		// `peekNextStartedActivity` does not consume the intent, so `Harness.next` can still take
		// it after the wait.
		Harness.waitFor("the next screen", () -> shadowOf(from).peekNextStartedActivity() != null);
		return Harness.next(from);
	}

	/** Taps, waits for a toast and expects exactly one, saying `text`. */
	private static void tapForToast(View button, String text) {
		int before = ShadowToast.shownToastCount();
		button.performClick();
		Harness.waitFor("a toast", () -> ShadowToast.shownToastCount() > before);
		assertEquals(text, ShadowToast.getTextOfLatestToast());
		// Exactly one new toast must appear, so a tap that shows two messages fails even when the
		// last one is right.
		assertEquals(before + 1, ShadowToast.shownToastCount());
	}

	/** The window of the showing dialog fragment tagged `tag` (saying `message`, when given). */
	private static View dialog(FragmentActivity a, String tag, String message) {
		// A one-slot array lets the lambda hand back the view it found.
		View[] found = new View[1];
		Harness.waitFor("dialog " + tag + " " + message, () -> {
			DialogFragment d = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
			// The fragment can exist before its dialog is created or shown, so all three
			// conditions are checked on each poll.
			if (d == null || d.getDialog() == null || !d.getDialog().isShowing()) {
				return false;
			}
			found[0] = d.getDialog().getWindow().getDecorView();
			// A null `message` accepts any text; otherwise the dialog's `text_message` must match
			// exactly.
			return message == null || message.equals(((TextView) found[0].findViewById(R.id.text_message)).getText().toString());
		});
		return found[0];
	}

	/** Waits until the uploaded photo replaces `before` in the profile and shows on the screen; its URL. */
	private static String newPhoto(AccountManageActivity am, String before) {
		// `before` is "" for the first upload, so any URL counts; for the camera step it is the
		// gallery URL, which must change.
		Harness.waitFor("the uploaded photo", () -> db().getMyInfo().getProfileUrl() != null && !db().getMyInfo().getProfileUrl().equals(before));
		String url = db().getMyInfo().getProfileUrl();
		// The server's `profile_thumb` must equal the URL stored locally.
		assertTrue(me(sp().getLoginToken()).contains("\"profile_thumb\":\"" + url + "\""));
		assertNotEquals("", url);
		ImageView shown = am.findViewById(R.id.image_user_profile);
		Harness.waitFor("the photo on the profile", () -> shown.getDrawable() instanceof RoundedBitmapDrawable);
		return url;
	}
}
