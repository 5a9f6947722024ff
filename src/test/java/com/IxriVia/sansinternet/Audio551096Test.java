/*
 * Robolectric tests of the Audio551096 screen using the ScreenTest helpers. They cover listing and
 * playing tracks, sharing from a row's context menu, the tag dialog for a bundled track, taking a
 * playlist delivered through Audio551096_PlaylistManager, and starting the track named by the
 * launch intent's AutoPlayTrack extra only once.
 */
package com.IxriVia.sansinternet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Audio551096Test extends ScreenTest {

	/**
	 * The asset folder; registerTags names a track as FOLDER plus "/" plus the file name.
	 */
	static final String FOLDER = "Audio551096/playlist_993293_503402_551096";

	@Test
	public void listsItsTracksPlaysOneAndSharesIt() throws Exception {
		Activity screen = openFromLauncher(Audio551096.class).get();
		assertEquals("River Song", text(row(screen, 0), R.id.row_title));
		assertEquals("Mountain Air", text(row(screen, 1), R.id.row_title));

		row(screen, 0).performClick();
		system.run();
		assertTrue(audioService.isPlaying());
		// The title and total time are read inside the music_controls view, not anywhere on the
		// screen.
		View bar = screen.findViewById(R.id.music_controls);
		assertEquals("River Song", text(bar, R.id.track_title));
		assertEquals("0:03", text(bar, R.id.time_total));

		// Sharing from row 1's menu names row 1's track, even though row 0 is the one playing.
		contextMenu(screen, 1, R.string.audio_context_menu_share);
		Intent share = Shadows.shadowOf(screen).getNextStartedActivity();
		assertEquals("Listening to Mountain Air", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void showsTheTagsOfABundledTrack() throws Exception {
		registerTags(context, FOLDER + "/mountain_air.ogg", "Sans Internet Voices", "Audio 551096", "2026");
		Activity screen = openFromLauncher(Audio551096.class).get();
		contextMenu(screen, 1, R.string.audio_context_menu_track_info);
		system.run();
		View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertEquals("Mountain Air", text(info, R.id.title_text));
		assertEquals("Audio 551096", text(info, R.id.album_text));
		assertEquals("2026", text(info, R.id.year_text));
	}

	@Test
	public void takesThePlaylistItsManagerLoads() throws Exception {
		Activity screen = openFromLauncher(Audio551096.class).get();
		// The playlist handed through the manager replaces the bundled one, which the "(saved)"
		// title in row 0 shows.
		loadThroughManager(Audio551096.class, Audio551096_PlaylistManager.createLoadIntent(context, "Audio551096_playlist.json"),
				playlist(Audio551096.class, new String[] {"river_song.ogg"}, new String[] {"River Song (saved)"}, new String[] {""}, new String[] {"asset"}));
		assertEquals("River Song (saved)", text(row(screen, 0), R.id.row_title));
	}

	@Test
	public void playsTheTrackItsIntentAsksForOnlyOnce() throws Exception {
		// Track index 1 is the second row, Mountain Air.
		Intent start = new Intent(context, Audio551096.class).putExtra("AutoPlayTrack", 1);
		ActivityController<Audio551096> controller = Robolectric.buildActivity(Audio551096.class, start).setup();
		system.run();
		assertEquals("Mountain Air", audioService.getNowPlayingText());
		controller.get().findViewById(R.id.pause).performClick();
		system.run();
		// A rotation reads the same intent again; the paused track is not started over.
		controller.recreate();
		system.run();
		assertTrue(audioService.isPaused());
	}
}
