/*
 * Tests of AudioService alone, with the media player shadowed so that every source reports a 3000
 * ms track. listen() runs before each test: it installs that provider and records one string per
 * broadcast, taken from the state, the now-playing text, an error message or a seek position,
 * tried in that order. Tests send play, pause and stop as start commands, advance the main looper
 * by set times so preparation and track ends happen, and compare the recorded strings with the
 * expected sequence.
 */
package com.IxriVia.sansinternet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	/** What the screens hear: action, and the state or text it carries. */
	final List<String> heard = new ArrayList<String>();

	/** The device's part: every data source is a 3 s track. */
	static void registerMedia() {
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				// Every source reports 3000 ms, which getDuration returns and which decides when a
				// track ends as the looper advances.
				return new ShadowMediaPlayer.MediaInfo(3000, 10);
			}
		});
	}

	@Before
	public void listen() {
		registerMedia();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "ERROR"}) {
			filter.addAction("com.IxriVia.sansinternet.broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String extra = intent.getStringExtra("com.IxriVia.sansinternet.extra.STATE");
				if (extra == null) {
					extra = intent.getStringExtra("com.IxriVia.sansinternet.extra.NOW_PLAYING_TEXT");
				}
				if (extra == null) {
					extra = intent.getStringExtra("com.IxriVia.sansinternet.extra.ERROR_MESSAGE");
				}
				if (extra == null) {
					// With none of the three string extras, the seek position is used; a broadcast
					// with no position records "-1".
					extra = String.valueOf(intent.getIntExtra("com.IxriVia.sansinternet.extra.SEEK_POSITION", -1));
				}
				heard.add(extra);
			}
		}, filter);
	}

	@Test
	public void playsABundledTrackMovesOnPausesAndStops() {
		Context context = RuntimeEnvironment.getApplication();
		ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
		// Binding with the START action yields the service through its LocalBinder.
		AudioService service = (AudioService) ((LocalBinder) controller.get().onBind(new Intent("com.IxriVia.sansinternet.audio.action.START"))).service.get();
		Playlist playlist = PlaylistTest.screenPlaylist(context);
		service.setPlaylist(playlist);

		// TRACK_INDEX 0 picks the first item, North Wind.
		Intent play = new Intent(service.getPlayAction(), null, context, AudioService.class).putExtra("com.IxriVia.sansinternet.extra.TRACK_INDEX", 0);
		controller.withIntent(play).startCommand(0, 1);
		// 100 ms of the main looper is enough for preparation to finish.
		ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertTrue(service.isPlaying());
		assertEquals("North Wind", service.getNowPlayingText());
		assertEquals(3000, service.getDuration());
		assertEquals("[Preparing, North Wind, Playing]", heard.toString());

		// At the end of the track the next one plays.
		ShadowLooper.idleMainLooper(3100, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals("South Wind", service.getCurrentItem().title);
		assertTrue(service.isPlaying());

		// The seek broadcasts its position, heard as "1000" before Paused.
		service.seekTo(1000);
		controller.withIntent(new Intent(service.getPauseAction(), null, context, AudioService.class)).startCommand(0, 2);
		assertTrue(service.isPaused());
		assertEquals(AudioService.PlaybackState.Paused, playlist.playerState);
		controller.withIntent(new Intent(service.getStopAction(), null, context, AudioService.class)).startCommand(0, 3);
		assertTrue(service.isStopped());
		assertFalse(service.hasTrack());
		// After stop there is no track and the position reads -1.
		assertEquals(-1, service.getCurrentPosition());
		assertEquals("[Preparing, North Wind, Playing, Preparing, South Wind, Playing, 1000, Paused, Stopped]", heard.toString());
	}

	@Test
	public void stopsAtTheEndWithRepeatOffAndReportsAnUnplayableTrack() {
		Context context = RuntimeEnvironment.getApplication();
		ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
		AudioService service = controller.get();
		Playlist playlist = PlaylistTest.screenPlaylist(context);
		service.setPlaylist(playlist);
		controller.withIntent(new Intent(service.getPlayAction()).putExtra("com.IxriVia.sansinternet.extra.TRACK_INDEX", 1)).startCommand(0, 1);
		// 3200 ms passes the end of the last track; with the repeat mode a fresh service starts
		// with, playback stops there.
		ShadowLooper.idleMainLooper(3200, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertTrue(service.isStopped());

		// No track file can be found under this folder, so the next play fails.
		playlist.folder = "missing";
		heard.clear();
		controller.withIntent(new Intent(service.getPlayAction()).putExtra("com.IxriVia.sansinternet.extra.TRACK_INDEX", 0)).startCommand(0, 2);
		assertTrue(service.isStopped());
		// The failed play reports Stopped and then the error text naming the track.
		assertEquals("[Stopped, Unable to play North Wind]", heard.toString());
	}

	@Test
	public void loadsAnotherScreensPlaylistThroughItsManagerAndPlaysIt() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Playlist saved = PlaylistTest.screenPlaylist(context);
		// Saved under the manager's file name, so its load finds this playlist.
		new Playlist.PlaylistLoader(saved).save(context, "Audio551286_playlist.json");
		SystemServices system = new SystemServices();
		// Created through system, so system.run() drains both the manager and the service.
		AudioService service = system.create(AudioService.class);
		// As a finished download's autoplay asks it, with the screen gone.
		Intent load = Audio551286_PlaylistManager.createLoadIntent(context, "Audio551286_playlist.json");
		// The play carries the index, the playlist id and a PendingIntent around the manager's
		// load intent; this service was never given a playlist, so it has to run that load to get
		// one.
		context.startService(new Intent(service.getPlayAction(), null, context, AudioService.class)
				.putExtra("com.IxriVia.sansinternet.extra.TRACK_INDEX", 1)
				.putExtra("com.IxriVia.sansinternet.extra.PLAYLIST_ID", saved.id)
				.putExtra("com.IxriVia.sansinternet.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, PendingIntent.FLAG_IMMUTABLE)));
		system.run();
		ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertTrue(service.isPlaying());
		assertEquals("South Wind", service.getNowPlayingText());
		// The playlist now playing is the one saved above.
		assertTrue(service.getPlaylist().isSameAs(saved));
	}
}
