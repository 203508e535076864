/*
 * Launches the app the way a home screen would, steps past its first screen, and saves the
 * rendered main screen for inspection. The launcher activity is found by resolving a MAIN/LAUNCHER
 * intent in the app's own package and is then built by class name, so the class is never
 * hard-coded. After the start button is tapped, it waits for the main window to be laid out before
 * dumping the view tree as text and drawing it into a bitmap.
 */
package io.lanrilix.tm.browser;

import static io.lanrilix.tm.browser.Harness.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * The start: runs the app under Robolectric against the backend stand-in. It launches the launcher activity named in
 * the manifest, taps its start button, and saves what MainActivity shows as a view tree and a PNG in target/screens.
 * Run with `mvn -q test -Dtest=AppRun`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {

	@Test
	public void start() throws Exception {
		System.out.println("backend stand-in at " + Harness.server().url());
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Uses the first activity that answers the launcher intent.
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
		launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		Activity intro = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher)
				.setup().get();
		View start = intro.findViewById(R.id.button_start);
		// The start button may appear only after some delay, so it must be visible before the tap.
		waitFor("the start button", () -> start.getVisibility() == View.VISIBLE);
		start.performClick();
		Activity main = Harness.next(intro);
		// A zero width means the window is not laid out yet, and `createBitmap` rejects a size of
		// zero.
		waitFor("the main screen", () -> main.getWindow().getDecorView().getWidth() > 0);

		View root = main.getWindow().getDecorView();
		File dir = new File("target/screens");
		// Creates `target/screens` if it is not there.
		dir.mkdirs();
		String tree = Harness.dump(root, "");
		Files.writeString(new File(dir, "main.txt").toPath(), tree);
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		// Draws the whole decor view, status area included, into the bitmap, which native graphics
		// mode then renders.
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(new File(dir, "main.png"))) {
			// PNG is lossless, so the quality value of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println(tree);
		System.out.println("saved target/screens/main.png and main.txt");
	}
}
