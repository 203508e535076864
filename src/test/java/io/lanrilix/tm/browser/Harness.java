package io.lanrilix.tm.browser;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import io.lanrilix.tm.browser.common.Common;
import io.lanrilix.tm.browser.common.SPController;
import io.lanrilix.tm.browser.ui.IntroActivity;
import io.lanrilix.tm.browser.ui.MainActivity;

import stub.server.BackendServer;

/** Test helpers: one backend stand-in for the test JVM, and waits that let the app's background work finish. */
public final class Harness {

	private static BackendServer server;

	private Harness() {
	}

	/**
	 * Starts the backend stand-in once and points the app's server setting (tm.api.url) at it. Screen frames then
	 * run only as the clock moves, as on a device: the drawer's banner animation repeats 10000 times.
	 */
	public static synchronized BackendServer server() {
		if (server == null) {
			server = BackendServer.start(0);
			System.setProperty("tm.api.url", server.url());
		}
		Common.API_URL = server.url();
		ShadowChoreographer.setPaused(true);
		return server;
	}

	/**
	 * A server of one small PNG whose answers wait until `release` opens; `asked` turns true at the first
	 * request. Serves a thumbnail that is still loading while its row is bound to another item.
	 */
	public static HttpServer heldImage(CountDownLatch release, AtomicBoolean asked) throws IOException {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.createContext("/", x -> {
			asked.set(true);
			try {
				release.await(20, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			x.getResponseHeaders().set("Content-Type", "image/png");
			x.sendResponseHeaders(200, png.size());
			x.getResponseBody().write(png.toByteArray());
			x.close();
		});
		s.start();
		return s;
	}

	/** Signs a user up on the backend stand-in by its email-code flow (test setup; J19's test drives the app's own wizard). */
	public static void signUp(String email, String password, String name) {
		call("POST", "user/join", null, "email", email, "email_code", "");
		String code = server().lastMail(email).replaceAll("\\D", "");
		call("PUT", "user/join", null, "email_code", code, "email", email, "password", password, "repassword", password, "name", name);
	}

	/** A bearer token of the user, for setting up server state in a test. */
	public static String token(String email, String password) {
		String body = call("POST", "auth/token", null, "email", email, "password", password);
		return "Bearer " + body.replaceAll(".*\"access_token\"\\s*:\\s*\"([^\"]+)\".*", "$1");
	}

	/** One form request to the backend stand-in; the answer's body. */
	public static String call(String method, String path, String token, String... fields) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(server().url() + path).openConnection();
			c.setRequestMethod(method);
			if (token != null) {
				c.setRequestProperty("Authorization", token);
			}
			StringBuilder form = new StringBuilder();
			for (int i = 0; i < fields.length; i += 2) {
				form.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
			}
			if (fields.length > 0) {
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				c.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
			}
			InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Starts the app as a returning user: stores the email and password as a login with auto login on, launches
	 * IntroActivity (which signs in again, J1), taps start and gives MainActivity.
	 */
	public static MainActivity startSignedIn(String email, String password) {
		SPController sp = ((BaseApplication) RuntimeEnvironment.getApplication()).getSPController();
		sp.setLoginProviderType(Common.PROVIDER_TM);
		sp.setLoginEmail(email);
		sp.setLoginPassword(password);
		sp.setAutoLogin(true);
		return start();
	}

	/** Launches IntroActivity as the launcher does, waits for its start button, taps it and gives MainActivity. */
	public static MainActivity start() {
		server();
		IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
		View start = intro.findViewById(R.id.button_start);
		waitFor("the start button", () -> start.getVisibility() == View.VISIBLE);
		start.performClick();
		return next(intro);
	}

	/** Runs the main looper until the condition holds; the app's network calls finish on other threads meanwhile. */
	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		fail("timed out waiting for " + what);
	}

	/** Builds and starts the activity that `from` started last, as the system would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null) {
			fail("no activity started from " + from.getClass().getSimpleName());
		}
		try {
			Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(type, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The visible view whose text is `text`, or null. */
	public static View withText(View root, String text) {
		if (root.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = withText(((ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The list row (a child of a RecyclerView) that shows `text`, or null. */
	public static View row(View root, String text) {
		View v = root == null ? null : withText(root, text);
		while (v != null && !(v.getParent() instanceof RecyclerView)) {
			v = v.getParent() instanceof View ? (View) v.getParent() : null;
		}
		return v;
	}

	/** The view tree as text: class, id name and text of each visible view, indented by depth. */
	public static String dump(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return "";
		}
		StringBuilder sb = new StringBuilder(indent).append(view.getClass().getSimpleName());
		if (view.getId() > 0) {
			try {
				sb.append(" #").append(RuntimeEnvironment.getApplication().getResources().getResourceEntryName(view.getId()));
			} catch (Exception ignored) {
			}
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			sb.append(" \"").append(((TextView) view).getText()).append('"');
		}
		sb.append('\n');
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				sb.append(dump(((ViewGroup) view).getChildAt(i), indent + "  "));
			}
		}
		return sb.toString();
	}
}
