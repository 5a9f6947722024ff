/*
 * Robolectric tests for the Audio551134 screen, driven through ScreenTest's helpers: open the
 * screen from the launcher, drain queued system work with system.run(), then read rows, the music
 * controls bar, dialogs and the ringtone settings. The manager's answers only land after
 * system.run(), so every check on rows or dialogs follows that call. Two tests save a playlist
 * under Audio551134_playlist.json before opening, so the screen shows that list instead of its
 * bundled one. Two tests mount external storage and grant the write permission before asking for a
 * notification sound.
 */
package com.IxriVia.sansinternet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.database.Cursor;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import remote.AudioHost;

@RunWith(RobolectricTestRunner.class)
public class Audio551134Test extends ScreenTest {

	/**
	 * Asset folder of the screen's bundled tracks; registerTags keys its tag data by a path under
	 * it.
	 */
	static final String FOLDER = "Audio551134/playlist_993293_503402_551134";

	@Test
	public void expandsItsPlaylistThroughItsManagerAndPlaysFromIt() throws Exception {
		Activity screen = openFromLauncher(Audio551134.class).get();
		// Lets the manager finish expanding and saving, so the rows and the saved JSON file
		// checked below exist.
		system.run();
		// The bundled road_mix.m3u stands expanded into the two tracks it lists.
		assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Open Road", text(row(screen, 0), R.id.row_title));
		assertEquals("City Lights", text(row(screen, 1), R.id.row_title));
		assertTrue(context.getFileStreamPath("Audio551134_playlist.json").exists());

		// Tapping the second row starts City Lights; the bar's total time of 0:03 is a
		// three-second track shown as minutes and seconds.
		row(screen, 1).performClick();
		system.run();
		View bar = screen.findViewById(R.id.music_controls);
		assertEquals("City Lights", text(bar, R.id.track_title));
		assertEquals("0:03", text(bar, R.id.time_total));

		// Refresh asks the manager again and the list comes back from it.
		android.view.MenuItem refresh = Shadows.shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
		// The refresh item carries an action view while the manager works and loses it once
		// system.run() delivers the answer, so it is checked on both sides of that call.
		Shadows.shadowOf(screen).clickMenuItem(R.id.refresh);
		assertNotNull(refresh.getActionView());
		system.run();
		assertEquals(null, refresh.getActionView());
		// SAVED means the refreshed list was written back through the manager.
		assertEquals(PlaylistStatus.SAVED, Audio551134_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));
		assertEquals("Night Drive", text(row(screen, 2), R.id.row_title));
		// City Lights still plays and stays current in the list and in the service, also when the
		// screen is opened again; Next plays the track after it.
		assertEquals(Typeface.DEFAULT_BOLD, ((TextView) row(screen, 1).findViewById(R.id.row_title)).getTypeface());
		assertEquals(1, audioService.getPlaylist().getCurrentIndex());
		// A new activity instance has none of the old screen's state, so the bold row here has to
		// come from the service.
		screen = openFromLauncher(Audio551134.class).get();
		system.run();
		assertEquals(Typeface.DEFAULT_BOLD, ((TextView) row(screen, 1).findViewById(R.id.row_title)).getTypeface());
		// Next moves from index 1 to index 2, which is Night Drive.
		screen.findViewById(R.id.next).performClick();
		system.run();
		assertEquals("Night Drive", audioService.getNowPlayingText());
	}

	@Test
	public void aTurnDuringTheTrackInfoLookupKeepsItGoing() throws Exception {
		// Attaches artist, album and year to the bundled file's path, so the info dialog has tags
		// to show.
		registerTags(context, FOLDER + "/city_lights.ogg", "Sans Internet Voices", "Audio 551134", "2026");
		ActivityController<Audio551134> controller = openFromLauncher(Audio551134.class);
		system.run();
		contextMenu(controller.get(), 1, R.string.audio_context_menu_track_info);
		// Turned while "Getting track info" shows: the system shows it again before the manager's
		// playlist arrives, and the lookup goes on.
		controller.recreate();
		controller.get().showDialog(3);
		system.run();
		// The latest dialog is the one shown after the turn; its title and album come from the
		// lookup that kept running.
		View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertEquals("City Lights", text(info, R.id.title_text));
		assertEquals("Audio 551134", text(info, R.id.album_text));
	}

	@Test
	public void doesNotAskAFailingStreamServerAgain() throws Exception {
		File folder = Files.createTempDirectory("silent").toFile();
		// The host serves files from a fresh, empty folder, so the "live" stream has nothing
		// behind it at first.
		AudioHost silent = new AudioHost(folder);
		// A one-track stream playlist saved before opening replaces the bundled list.
		new Playlist.PlaylistLoader(playlist(Audio551134.class, new String[] {silent.url("live")}, new String[] {"Road Radio"}, new String[] {"Live."},
				new String[] {"stream"})).save(context, "Audio551134_playlist.json");
		Activity screen = openFromLauncher(Audio551134.class).get();
		system.run();
		assertEquals("Road Radio", text(row(screen, 0), R.id.row_title));

		// The first lookup meets the empty server; the dialog still opens and is dismissed before
		// the next request.
		contextMenu(screen, 0, R.string.audio_context_menu_track_info);
		system.run();
		ShadowDialog.getLatestDialog().dismiss();
		// The server gets its status page now, but the screen does not ask it again.
		Files.write(new File(folder, "7.html").toPath(), "<html><body>1,1,1,1,1,64,Song</body></html>".getBytes("UTF-8"));
		contextMenu(screen, 0, R.string.audio_context_menu_track_info);
		system.run();
		// The title stays the playlist's own "Road Radio", so nothing from the new page reached
		// the dialog.
		assertEquals("Road Radio", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text));
		// Stops the host this test started.
		silent.stop();
	}

	@Test
	public void setsATrackAsTheNotificationSound() throws Exception {
		// Mounted storage and the write permission are the preconditions this test sets before the
		// screen copies a track out for the ringtone.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Activity screen = openFromLauncher(Audio551134.class).get();
		system.run();
		contextMenu(screen, 2, R.string.audio_context_menu_notification_sound);
		system.run();
		// A default notification URI exists only if the copy and the setting both went through.
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
	}

	@Test
	public void aSoundThatCannotBeCopiedLeavesNoEntry() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The only track names a file path with no file behind it, so the copy has nothing to
		// read.
		new Playlist.PlaylistLoader(playlist(Audio551134.class, new String[] {"/sdcard/Music/gone.ogg"}, new String[] {"Gone"}, new String[] {"Its file is gone."},
				new String[] {"file"})).save(context, "Audio551134_playlist.json");
		Activity screen = openFromLauncher(Audio551134.class).get();
		system.run();
		contextMenu(screen, 0, R.string.audio_context_menu_notification_sound);
		system.run();
		// Neither the notification setting nor a MediaStore audio row is left behind; the count of
		// 0 covers the whole external audio table.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
		Cursor rows = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
		assertEquals(0, rows.getCount());
	}
}
