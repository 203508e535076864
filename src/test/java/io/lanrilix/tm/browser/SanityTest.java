package io.lanrilix.tm.browser;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.lanrilix.tm.browser.ui.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class SanityTest {
	@Test
	public void signedIn() {
		Harness.signUp("ann@example.com", "secret1", "Ann");
		MainActivity main = Harness.startSignedIn("ann@example.com", "secret1");
		BaseApplication app = (BaseApplication) main.getApplication();
		assertEquals("Ann", app.getDBController().getMyInfo().getName());
		System.out.println(Harness.dump(main.getWindow().getDecorView(), ""));
	}
}
