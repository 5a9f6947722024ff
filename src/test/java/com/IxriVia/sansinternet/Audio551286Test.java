/*
 * Robolectric tests for the Audio551286 screen: a tap plays a bundled track, the repeat indicator
 * cycles its mode and the mode survives the screen being destroyed, the info dialog shows
 * registered tags, and a playlist loaded through the manager replaces the rows. Each test opens
 * the screen from the launcher and lets queued work run with system.run() before checking.
 */
package com.IxriVia.sansinternet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.Menu;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio551286Test extends ScreenTest {

	/**
	 * Asset folder of the screen's bundled tracks; registerTags keys its tag data by a path under
	 * it.
	 */
	static final String FOLDER = "Audio551286/playlist_993293_503402_551286";

	@Test
	public void listsItsTracksAndATapPlaysThem() throws Exception {
		Activity screen = openFromLauncher(Audio551286.class).get();
		assertEquals("North Wind", text(row(screen, 0), R.id.row_title));
		assertEquals("South Wind", text(row(screen, 1), R.id.row_title));
		row(screen, 0).performClick();
		system.run();
		View bar = screen.findViewById(R.id.music_controls);
		assertEquals("North Wind", text(bar, R.id.track_title));
		assertEquals("0:03", text(bar, R.id.time_total));
		// The shared audio service must report playing, not only the bar showing the title.
		assertTrue(audioService.isPlaying());
	}

	@Test
	public void repeatCyclesAndStaysAfterARestart() {
		ActivityController<Audio551286> controller = openFromLauncher(Audio551286.class);
		// Four taps go single, all, off and back to single, one toast per tap; the fourth proves
		// the cycle wraps.
		String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off", "Repeating the current song"};
		for (String toast : toasts) {
			controller.get().findViewById(R.id.indicator_repeat).performClick();
			assertEquals(toast, ShadowToast.getTextOfLatestToast());
		}
		// The activity is fully torn down before reopening, so the checked mode cannot be held by
		// the old instance.
		controller.pause().stop().destroy();
		Activity again = openFromLauncher(Audio551286.class).get();
		Menu menu = Shadows.shadowOf(again).getOptionsMenu();
		// Called by hand so the menu's check marks reflect the stored repeat mode.
		again.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
	}

	@Test
	public void showsTheTagsOfABundledTrack() throws Exception {
		// Tags for south_wind.ogg, so row 1's info dialog can show the artist.
		registerTags(context, FOLDER + "/south_wind.ogg", "Sans Internet Voices", "Audio 551286", "2026");
		Activity screen = openFromLauncher(Audio551286.class).get();
		contextMenu(screen, 1, R.string.audio_context_menu_track_info);
		system.run();
		View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertEquals("South Wind", text(info, R.id.title_text));
		assertEquals("Sans Internet Voices", text(info, R.id.artist_text));
	}

	@Test
	public void takesThePlaylistItsManagerLoads() throws Exception {
		Activity screen = openFromLauncher(Audio551286.class).get();
		loadThroughManager(Audio551286.class, Audio551286_PlaylistManager.createLoadIntent(context, "Audio551286_playlist.json"),
				playlist(Audio551286.class, new String[] {"south_wind.ogg"}, new String[] {"South Wind (saved)"}, new String[] {""}, new String[] {"asset"}));
		assertEquals("South Wind (saved)", text(row(screen, 0), R.id.row_title));
	}
}
