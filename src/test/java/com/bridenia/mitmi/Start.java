/*
 * Gives the app a runnable entry point: main runs the Launch test through JUnitCore, so the
 * Robolectric runner builds the app's sandbox and AppTestBase starts the backend before the
 * launcher activity is created; failure traces are printed and the process exits with 0 on
 * success, 1 otherwise.
 */
package com.bridenia.mitmi;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The program's start, with Robolectric as its host: runs the stand-in backend on 127.0.0.1,
 * launches the activity that the manifest's launcher intent names, prints the texts its first
 * screen shows and writes a screenshot of it to target/start.png.
 * Run: mvn -q test-compile exec:java
 */
public class Start {

	public static void main(String[] args) {
		Result result = new JUnitCore().run(Launch.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/**
	 * Native graphics mode makes drawing into a Bitmap produce real pixels for the screenshot.
	 */
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Launch extends AppTestBase {

		@Test
		public void launch() throws Exception {
			Application app = RuntimeEnvironment.getApplication();
			Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
			// Resolves the manifest's launcher entries for this package and takes the first one.
			ResolveInfo launcher = app.getPackageManager().queryIntentActivities(intent, 0).get(0);
			intent.setClassName(app, launcher.activityInfo.name);
			Activity activity = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), intent)
					.setup().get();
			// A condition already true makes await run the main looper and the started services
			// once before the screen is read.
			await(() -> true);

			View screen = activity.getWindow().getDecorView();
			System.out.println("Backend: " + backend.url());
			System.out.println("Screen: " + activity.getClass().getName());
			printTexts(screen);

			// The bitmap takes the decor view's laid-out size.
			Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			try (OutputStream out = new FileOutputStream("target/start.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screenshot: target/start.png");
		}

		/**
		 * Walks the view tree depth first, printing each non-empty TextView; a hidden view is
		 * skipped with its whole subtree.
		 */
		private static void printTexts(View view) {
			if (!view.isShown()) {
				return;
			}
			if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
				System.out.println("  " + ((TextView) view).getText());
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					printTexts(((ViewGroup) view).getChildAt(i));
				}
			}
		}
	}
}
