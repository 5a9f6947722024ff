/*
 * Robolectric tests for the Audio551280 screen: its bundled rows, playback from a tap, the share
 * menu item, and a playlist pushed through its manager whose only track names an asset that is not
 * bundled.
 */
package com.IxriVia.sansinternet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Audio551280Test extends ScreenTest {

	@Test
	public void listsItsTracksPlaysOneAndSharesIt() throws Exception {
		Activity screen = openFromLauncher(Audio551280.class).get();
		assertEquals("First Light", text(row(screen, 0), R.id.row_title));
		assertEquals("A spoken line at dusk.", text(row(screen, 1), R.id.row_description));

		// Tapping row 1 plays Last Light; the bar shows its title and a total of 0:03.
		row(screen, 1).performClick();
		system.run();
		View bar = screen.findViewById(R.id.music_controls);
		assertEquals("Last Light", text(bar, R.id.track_title));
		assertEquals("0:03", text(bar, R.id.time_total));

		contextMenu(screen, 0, R.string.audio_context_menu_share);
		// Share starts an activity; the shadow records its intent, whose text is "Listening to "
		// followed by the track title.
		Intent share = Shadows.shadowOf(screen).getNextStartedActivity();
		assertEquals("Listening to First Light", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void takesItsManagersPlaylistAndFallsBackWhenATrackCannotBeOpened() throws Exception {
		Activity screen = openFromLauncher(Audio551280.class).get();
		// loadThroughManager answers the load intent with the given playlist, so the row shows its
		// title right after.
		loadThroughManager(Audio551280.class, Audio551280_PlaylistManager.createLoadIntent(context, "Audio551280_playlist.json"),
				playlist(Audio551280.class, new String[] {"gone.ogg"}, new String[] {"Lost Light"}, new String[] {"No longer bundled."}, new String[] {"asset"}));
		assertEquals("Lost Light", text(row(screen, 0), R.id.row_title));

		// The info dialog still opens for a track whose asset cannot be opened, and falls back to
		// the playlist's own title and description.
		contextMenu(screen, 0, R.string.audio_context_menu_track_info);
		system.run();
		View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Lost Light", text(info, R.id.title_text));
		assertEquals("No longer bundled.", text(info, R.id.description_text));
	}
}
