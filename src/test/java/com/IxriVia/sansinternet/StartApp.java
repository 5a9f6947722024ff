/*
 * Launches the app the way the start command does. It resolves the package's MAIN/LAUNCHER
 * activity and sets it up, and can optionally tap the launcher row whose activity has a given
 * simple name. It then lets the started services finish through SystemServices.run, prints every
 * visible non-empty text on the window and draws the window into a PNG. The device setup is the
 * same as ScreenTest's.
 */
package com.IxriVia.sansinternet;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): launches the manifest's LAUNCHER activity under Robolectric, as
 * Android would, or with -Dscreen=<ActivityClass> the screen that the launcher opens on a tap.
 * Prints the texts on screen and saves target/screens/<activity>.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		SystemServices system = new SystemServices();
		system.create(AudioService.class);
		AudioServiceTest.registerMedia();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The first activity that answers MAIN/LAUNCHER in this package is used, as the system's
		// launcher would.
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
		main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
		Activity activity = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main).setup().get();
		String screen = System.getProperty("screen", "");
		if (!screen.isEmpty()) {
			ListView list = LauncherTest.list(activity);
			for (int i = 0; i < list.getCount(); i++) {
				list.performItemClick(null, i, i);
				Intent opened = Shadows.shadowOf(activity).getNextStartedActivity();
				// The name is matched as a suffix after a dot, so -Dscreen=Audio551286 matches
				// com.IxriVia.sansinternet.Audio551286. If no row matches, the launcher itself is
				// shown.
				if (opened.getComponent().getClassName().endsWith("." + screen)) {
					activity = Robolectric.buildActivity(Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class), opened).setup().get();
					break;
				}
			}
		}
		// Runs after the screen's setup, so whatever its onCreate or onResume started has answered
		// before the texts are read.
		system.run();
		View decor = activity.getWindow().getDecorView();
		System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
		printTexts(decor);
		// 720x1280 pixels is the 360x640dp of the @Config qualifiers at xhdpi's density of 2.
		decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 720, 1280);
		Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + activity.getClass().getSimpleName() + ".png");
		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("== screenshot: " + file.getAbsolutePath());
	}

	/**
	 * Walks the views depth first and skips whole subtrees that are GONE or INVISIBLE. Buttons are
	 * TextViews, so their labels print too.
	 */
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
