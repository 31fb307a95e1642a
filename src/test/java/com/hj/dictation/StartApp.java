/*
 * Walks through the app screen by screen in Robolectric. It finds the launcher activity through
 * the package manager and builds it. Then, for up to QUIET_MS, it idles the main looper and polls
 * for an activity the app starts. Each started intent with a component becomes the next screen,
 * while intents without one are only printed. Before it moves on, show prints the screen's visible
 * texts, gathered by collectTexts, and saves its drawn decor view as a PNG. The walk ends when a
 * screen starts nothing within the quiet time.
 */
package com.hj.dictation;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: runs the app on the phone (Robolectric) as a user would open it. It opens the
 * manifest's launcher activity, then follows each activity that the app starts, as Android would.
 * For each screen it prints the visible texts and saves a picture under target/screens/.
 * Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(PhoneRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	/** How long the app may take to start the next screen on its own. */
	private static final int QUIET_MS = 5000;

	@Test
	public void start() throws Exception {
		Phone.setUp();
		Application app = RuntimeEnvironment.getApplication();
		// setPackage limits the query to this app's own launcher activities. get(0) takes the
		// first of them and throws if the manifest declares none.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo launcher = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
		Intent intent = launch.setClassName(app, launcher.activityInfo.name);
		int screen = 0;
		while (intent != null) {
			screen++;
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
			long shown = System.currentTimeMillis();
			// Cleared, so the inner loop runs until this screen starts another one or the quiet
			// time runs out.
			intent = null;
			boolean printed = false;
			while (intent == null && System.currentTimeMillis() - shown < QUIET_MS) {
				shadowOf(Looper.getMainLooper()).idle();
				// A screen is captured after 1.5 s, so content that arrives after the first idles
				// can appear. A screen that starts the next one sooner is captured after the loop
				// instead.
				if (!printed && System.currentTimeMillis() - shown > 1500) {
					show(screen, activity);
					printed = true;
				}
				Intent next = shadowOf(app).getNextStartedActivity();
				if (next != null && next.getComponent() != null) {
					intent = next;
				} else if (next != null) {
					System.out.println("The app asks Android to open: " + next);
				}
				// Real sleeps let the app's background threads run, because idle only runs the
				// looper.
				Thread.sleep(50);
			}
			if (!printed) {
				show(screen, activity);
			}
		}
		System.out.println("No further screen opened on its own. Screens are in target/screens/.");
	}

	private static void show(int screen, Activity activity) throws Exception {
		View root = activity.getWindow().getDecorView();
		List<String> texts = new ArrayList<String>();
		collectTexts(root, texts);
		String name = activity.getClass().getSimpleName();
		System.out.println("== Screen " + screen + ": " + name);
		for (String text : texts) {
			System.out.println("   " + text);
		}
		File dir = new File("target/screens");
		dir.mkdirs();
		// Math.max keeps the bitmap at least 1 by 1 pixel, because createBitmap rejects a width or
		// height of zero, which a decor view that was never laid out would have.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File(dir, screen + "-" + name + ".png");
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("   (picture: " + file.getPath() + ")");
	}

	private static void collectTexts(View view, List<String> texts) {
		if (!view.isShown()) {
			return;
		}
		// Empty texts add no line. Hidden views and everything below them were already skipped
		// above.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectTexts(group.getChildAt(i), texts);
			}
		}
	}
}
