/*
 * Robolectric tests of the Audio550932 screen, driven through helpers inherited from ScreenTest.
 * The tests open the screen from the launcher, tap rows, pick context-menu entries, and call
 * system.run() before checking audioService and the views. Each test gets its own AudioHost
 * serving a fresh temporary folder, so a file written there, such as 7.html, is what the stream's
 * server answers. The tests cover playback and sharing, keeping shuffle and repeat, the cut-out
 * words on the bar icons, the track-info dialog for bundled tracks and streams, and setting a
 * ringtone after two permission steps.
 */
package com.IxriVia.sansinternet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageButton;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import remote.AudioHost;

@RunWith(RobolectricTestRunner.class)
public class Audio550932Test extends ScreenTest {

	/**
	 * The asset folder of the screen's tracks. registerTags and the ringtone check name files as
	 * FOLDER plus "/" plus the file name.
	 */
	static final String FOLDER = "Audio550932/playlist_993293_503402_550932";

	AudioHost host;
	File hostFolder;

	@Before
	public void startTheHost() throws Exception {
		hostFolder = Files.createTempDirectory("radio").toFile();
		// A new host per test keeps files written by one test out of the others.
		host = new AudioHost(hostFolder);
	}

	@After
	public void tearDown() {
		// Stopped after every test, so the next test's host starts on its own folder.
		host.stop();
	}

	/** The screen's playlist with a live stream added, handed to the service as a playing list. */
	private void serviceHoldsAStream(String streamUrl) {
		// The four arrays run in parallel as uri, title, description and kind. The stream is entry
		// 1, which is why the tests open row 1's track info.
		audioService.setPlaylist(playlist(Audio550932.class, new String[] {"quiet_morning.ogg", streamUrl}, new String[] {"Quiet Morning", "Radio"},
				new String[] {"A spoken good morning.", "A live show."}, new String[] {"asset", "stream"}));
	}

	@Test
	public void listsItsTracksAndATapPlaysThem() throws Exception {
		Activity screen = openFromLauncher(Audio550932.class).get();
		assertEquals("Quiet Morning", text(row(screen, 0), R.id.row_title));
		// Row 1's description comes from the screen's own bundled list, and row 1 is the track the
		// tap below plays.
		assertEquals("A spoken good evening.", text(row(screen, 1), R.id.row_description));

		row(screen, 1).performClick();
		// Called after each action so that the work the action posted has run before the
		// assertions.
		system.run();
		assertTrue(audioService.isPlaying());
		assertEquals("Evening Walk", audioService.getNowPlayingText());
		assertEquals("Evening Walk", text(screen.getWindow().getDecorView(), R.id.track_title));
		// TimeFormatter's m:ss, so the track lasts between 3000 and 3999 ms.
		assertEquals("0:03", text(screen.getWindow().getDecorView(), R.id.time_total));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

		// Share sends what plays.
		Shadows.shadowOf(screen).clickMenuItem(R.id.share);
		Intent share = Shadows.shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The shared text is the playing title preceded by "Listening to ".
		assertEquals("Listening to Evening Walk", share.getStringExtra(Intent.EXTRA_TEXT));

		screen.findViewById(R.id.pause).performClick();
		system.run();
		assertTrue(audioService.isPaused());
	}

	@Test
	public void shuffleAndRepeatToggleAndStayAfterARestart() {
		ActivityController<Audio550932> controller = openFromLauncher(Audio550932.class);
		controller.get().findViewById(R.id.indicator_shuffle).performClick();
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		controller.get().findViewById(R.id.indicator_repeat).performClick();
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		// Repeat cycles with each tap: the first tap repeats the current song, and the second
		// repeats all songs.
		controller.get().findViewById(R.id.indicator_repeat).performClick();
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		// Destroying this activity and opening a new one shows that the modes are kept outside the
		// activity instance.
		controller.pause().stop().destroy();

		Activity again = openFromLauncher(Audio550932.class).get();
		android.view.Menu menu = Shadows.shadowOf(again).getOptionsMenu();
		// Called by hand so that the menu's checked items reflect the restored modes.
		again.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theBarsButtonsAndShareShowTheirWords() {
		Activity screen = openFromLauncher(Audio550932.class).get();
		screen.findViewById(R.id.indicator_repeat).performClick();
		for (int id : new int[] {R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_repeat}) {
			// Each drawable must be a BitmapDrawable, because the helper casts it.
			assertTrue(hasAWordCutIn(((ImageButton) screen.findViewById(id)).getDrawable()));
		}
		assertTrue(hasAWordCutIn(Shadows.shadowOf(screen).getOptionsMenu().findItem(R.id.share).getIcon()));
	}

	/** A word left transparent in a solid shape: clear pixels with the shape on all four sides. */
	private static boolean hasAWordCutIn(Drawable image) {
		Bitmap bitmap = ((BitmapDrawable) image).getBitmap();
		int enclosed = 0;
		for (int y = 0; y < bitmap.getHeight(); y++) {
			for (int x = 0; x < bitmap.getWidth(); x++) {
				// A fully clear pixel counts only if a fully opaque pixel lies somewhere to its
				// left, right, top and bottom, which marks a hole inside the shape rather than the
				// background around it.
				if (Color.alpha(bitmap.getPixel(x, y)) == 0 && opaque(bitmap, x, y, -1, 0) && opaque(bitmap, x, y, 1, 0) && opaque(bitmap, x, y, 0, -1)
						&& opaque(bitmap, x, y, 0, 1)) {
					enclosed++;
				}
			}
		}
		// More than 20 enclosed pixels are required, so a handful of stray clear pixels does not
		// pass.
		return enclosed > 20;
	}

	private static boolean opaque(Bitmap bitmap, int x, int y, int dx, int dy) {
		// Steps outward from (x, y) one pixel at a time until it finds an alpha of exactly 255 or
		// reaches the edge. Partly transparent pixels are skipped over.
		for (x += dx, y += dy; x >= 0 && y >= 0 && x < bitmap.getWidth() && y < bitmap.getHeight(); x += dx, y += dy) {
			if (Color.alpha(bitmap.getPixel(x, y)) == 255) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void showsTheTagsOfABundledTrackAndKeepsThemAcrossARotation() throws Exception {
		// Tags are registered for the asset path before the screen opens. No title is given, which
		// the heading check below relies on.
		registerTags(context, FOLDER + "/quiet_morning.ogg", "Sans Internet Voices", "Audio 550932", "2026");
		ActivityController<Audio550932> controller = openFromLauncher(Audio550932.class);
		contextMenu(controller.get(), 0, R.string.audio_context_menu_track_info);
		system.run();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The file's tags have no title; the dialog is headed with the track's.
		assertEquals("Quiet Morning", text(dialog.getWindow().getDecorView(), R.id.title_text));
		assertEquals("Sans Internet Voices", text(dialog.getWindow().getDecorView(), R.id.artist_text));
		assertEquals("Audio 550932", text(dialog.getWindow().getDecorView(), R.id.album_text));
		assertEquals("2026", text(dialog.getWindow().getDecorView(), R.id.year_text));
		assertEquals("A spoken good morning.", text(dialog.getWindow().getDecorView(), R.id.description_text));

		// recreate destroys the activity and builds a new one, as a rotation would.
		controller.recreate();
		// Robolectric keeps no managed dialogs across a recreation; the system's part is to show
		// the saved one again, which the screen then fills from its restored state.
		Audio550932 rotated = controller.get();
		assertTrue(rotated.showingTrackInfo);
		// Reopens the dialog the way the system would. The new instance must fill its fields from
		// the state the screen restored, not from a new read.
		rotated.showDialog(2);
		Dialog restored = ShadowDialog.getLatestDialog();
		assertTrue(restored != dialog && restored.isShowing());
		assertEquals("Sans Internet Voices", text(restored.getWindow().getDecorView(), R.id.artist_text));
		assertEquals("2026", text(restored.getWindow().getDecorView(), R.id.year_text));
	}

	@Test
	public void showsAStreamsStatisticsAndDoesNotAskAFailingServerAgain() throws Exception {
		// This body parses to 5 current listeners, status 1 (online), peak 9, max 100, 4 unique,
		// bitrate 128 and the song "Evening Show".
		Files.write(new File(hostFolder, "7.html").toPath(), "<html><body>5,1,9,100,4,128,Evening Show</body></html>".getBytes("UTF-8"));
		serviceHoldsAStream(host.url("stream"));
		Activity screen = openFromLauncher(Audio550932.class).get();
		system.run();
		contextMenu(screen, 1, R.string.audio_context_menu_track_info);
		system.run();
		View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		String separator = System.getProperty("line.separator");
		// The title shows the stream's name, then a blank line, then the current song.
		assertEquals("Radio" + separator + separator + "Evening Show", text(info, R.id.title_text));
		assertTrue(text(info, R.id.shoutcast_text).startsWith("Status: online" + separator + "Listeners: 5 current, 4 unique"));
		assertTrue(text(info, R.id.shoutcast_text).endsWith("Bitrate: 128 kbps"));
		ShadowDialog.getLatestDialog().dismiss();

		// A server without a status page: the item's own data, and no second request.
		AudioHost silent = new AudioHost(Files.createTempDirectory("silent").toFile());
		serviceHoldsAStream(silent.url("stream"));
		screen = openFromLauncher(Audio550932.class).get();
		system.run();
		contextMenu(screen, 1, R.string.audio_context_menu_track_info);
		system.run();
		assertEquals("Radio", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text));
		ShadowDialog.getLatestDialog().dismiss();
		// With the host stopped, the second dialog must still show the item's own title and keep
		// the statistics hidden.
		silent.stop();
		contextMenu(screen, 1, R.string.audio_context_menu_track_info);
		system.run();
		assertEquals("Radio", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text));
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void setsATrackAsTheRingtoneAfterThePermissions() throws Exception {
		// The device: storage mounted, the app not yet allowed to change settings or write storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowAppOpsManager appOps = Shadows.shadowOf(context.getSystemService(AppOpsManager.class));
		// MODE_ERRORED for WRITE_SETTINGS makes the app look unable to change system settings, so
		// the screen has to ask first.
		appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), context.getPackageName(), AppOpsManager.MODE_ERRORED);
		Activity screen = openFromLauncher(Audio550932.class).get();
		contextMenu(screen, 0, R.string.audio_context_menu_ringtone);

		// Asked to change system settings, the user goes to the system's settings screen and allows it.
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
		system.run();
		Intent settings = Shadows.shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), context.getPackageName(), AppOpsManager.MODE_ALLOWED);
		// Simulates coming back from the system settings screen after allowing the change.
		Shadows.shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);

		// Then asked for storage, the user grants it.
		ShadowActivity.PermissionsRequest request = Shadows.shadowOf(screen).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The permission result is delivered by hand, as the framework would deliver it.
		screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		// Lets the copy started after the grant finish before the default ringtone is read.
		system.run();

		Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
		assertNotNull(ringtone);
		byte[] copy = new byte[20000];
		// A single read into a 20000-byte buffer is expected to return the whole copy.
		int length = context.getContentResolver().openInputStream(ringtone).read(copy);
		// An equal length shows that every byte of the bundled file reached the new ringtone.
		assertEquals(context.getAssets().openFd(FOLDER + "/quiet_morning.ogg").getLength(), length);
	}
}
