/*
 * Checks that the launcher lists each screen under its title string, in the order of SCREENS, and
 * that tapping a row starts that screen's activity.
 */
package com.IxriVia.sansinternet;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	/** The screens in the build, in the manifest's order. */
	static final Class<?>[] SCREENS = {Audio550932.class, Audio551096.class, Audio551134.class, Audio551280.class, Audio551286.class};

	static ListView list(Activity launcher) {
		// The ListView is taken as the first child of the launcher's content view.
		return (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void listsTheScreensAndOpensTheOneTapped() throws Exception {
		MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
		ListView list = list(launcher);
		assertEquals(SCREENS.length, list.getCount());
		for (int i = 0; i < SCREENS.length; i++) {
			// The title is looked up by name: Audio551134 gives the string resource
			// Audio551134_activity_title.
			int title = launcher.getResources().getIdentifier(SCREENS[i].getSimpleName() + "_activity_title", "string", launcher.getPackageName());
			assertEquals(launcher.getString(title), list.getItemAtPosition(i));
			// The click passes no view, with position and id both i; the activity it starts is
			// read back right after.
			list.performItemClick(null, i, i);
			Intent started = Shadows.shadowOf(launcher).getNextStartedActivity();
			assertEquals(SCREENS[i].getName(), started.getComponent().getClassName());
		}
	}
}
