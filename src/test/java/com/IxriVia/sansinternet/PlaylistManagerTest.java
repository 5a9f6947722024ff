/*
 * Tests of the per-screen PlaylistManager IntentServices. Each manager is started with an intent,
 * then its worker looper and the main looper are idled, so loading, expanding, saving and
 * cancelling finish and their local broadcasts reach the receivers that listen() registers under
 * each screen's own action prefix. Answers are recorded as the action's last segment plus any
 * STATUS extra. Expansion needs a current playlist set beforehand through the static
 * setCurrentPlaylist, and the service holding the skeleton gets the expanded list in its place.
 */
package com.IxriVia.sansinternet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * The extras share one prefix across all managers, while actions carry the screen name.
	 */
	private static final String EXTRA = "com.IxriVia.sansinternet.PlaylistManager.extra.";

	private final Context context = RuntimeEnvironment.getApplication();
	/** Each answer as "ACTION STATUS" (STATUS when the broadcast carries one). */
	private final List<String> answers = new ArrayList<String>();

	/** Listens as the screen does, on its manager's broadcast strings. */
	private void listen(String screen) {
		// Gives actions such as
		// com.IxriVia.sansinternet.Audio551134.PlaylistManager.broadcast.PLAYLIST_LOADED, recorded
		// as "PLAYLIST_LOADED".
		String prefix = "com.IxriVia.sansinternet." + screen + ".PlaylistManager.broadcast.";
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
			filter.addAction(prefix + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				String status = intent.getStringExtra(EXTRA + "STATUS");
				answers.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
			}
		}, filter);
	}

	/** Starts the manager with the intent and runs it as its worker thread would. */
	private static <T extends IntentService> void run(Class<T> manager, Intent intent) throws Exception {
		// create and startCommand queue the intent on the worker; finish then drains it.
		finish(Robolectric.buildService(manager, intent).create().startCommand(0, 1).get());
	}

	/** Lets the manager's worker thread finish its queue, then delivers the answers. */
	private static void finish(IntentService manager) throws Exception {
		// IntentService keeps its worker Looper in the private field mServiceLooper, reached by
		// reflection; getDeclaredField throws NoSuchFieldException if the field is absent.
		Field worker = IntentService.class.getDeclaredField("mServiceLooper");
		worker.setAccessible(true);
		// The worker goes first, so the handling ends and posts its broadcasts; idling the main
		// looper then delivers them.
		Shadows.shadowOf((Looper) worker.get(manager)).idle();
		ShadowLooper.idleMainLooper();
	}

	private Intent expandIntent(String screen, Class<?> manager, int files, int titles, int descriptions, int types) {
		// Four array resource ids, the output file name, and SAVE_AFTER_EXPANDING, which the
		// expected PLAYLIST_SAVED after PLAYLIST_EXPANDED depends on.
		return new Intent("com.IxriVia.sansinternet." + screen + ".PlaylistManager.action.EXPAND", null, context, manager)
				.putExtra(EXTRA + "FILES_RES_ID", files).putExtra(EXTRA + "TITLES_RES_ID", titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptions).putExtra(EXTRA + "TRACK_TYPES_RES_ID", types)
				.putExtra(EXTRA + "FILENAME", screen + "_playlist.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	/** The skeleton playlist a screen posts before it asks for expansion. */
	private Playlist skeleton(String screen) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
		// substring(5) drops "Audio": Audio551134 gives Audio551134/playlist_993293_503402_551134,
		// the folder checked after expansion.
		expander.path = screen + "/playlist_993293_503402_" + screen.substring(5);
		expander.playlistId = "com.IxriVia.sansinternet." + screen;
		return expander.build();
	}

	@Test
	public void loadsExpandsSavesAndCancels() throws Exception {
		listen("Audio551134");
		// 86400000 ms is one day, the limit the staleness checks below run against.
		Intent load = Audio551134_PlaylistManager.createLoadIntent(context, "Audio551134_playlist.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
		run(Audio551134_PlaylistManager.class, load);
		// No playlist file exists yet, so the load answers NOT_FOUND.
		assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND]", answers.toString());

		// The service holds the screen's list, and gets the expanded one in its place.
		AudioService service = Robolectric.buildService(AudioService.class).create().get();
		service.setPlaylist(skeleton("Audio551134"));
		// The service's own list is made current, so the expansion can put its result in the
		// service; the identity check below relies on this.
		Audio551134_PlaylistManager.setCurrentPlaylist(service.getPlaylist());
		run(Audio551134_PlaylistManager.class, expandIntent("Audio551134", Audio551134_PlaylistManager.class, R.array.Audio551134_track_files,
				R.array.Audio551134_track_titles, R.array.Audio551134_track_descriptions, R.array.Audio551134_track_types));
		assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", answers.toString());
		Playlist expanded = Audio551134_PlaylistManager.getCurrentPlaylist();
		assertEquals(3, expanded.size());
		assertTrue(service.getPlaylist() == expanded);
		assertEquals("Open Road", expanded.getItem(0).title);
		assertEquals("Audio551134/playlist_993293_503402_551134", expanded.folder);
		File file = context.getFileStreamPath("Audio551134_playlist.json");
		assertTrue(file.exists());

		answers.clear();
		// Cleared before loading, so getCurrentPlaylist afterwards returns what the load set.
		Audio551134_PlaylistManager.setCurrentPlaylist(null);
		run(Audio551134_PlaylistManager.class, load);
		assertEquals("[PLAYLIST_LOADED]", answers.toString());
		Playlist loaded = Audio551134_PlaylistManager.getCurrentPlaylist();
		assertEquals(3, loaded.size());
		assertTrue(loaded.isSameAs(expanded) && loaded.getItem(2).matches(expanded.getItem(2)));
		assertEquals(PlaylistStatus.FRESH, Audio551134_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));

		// Saved two days ago, or in the future: stale for a max age of a day.
		String json = new String(Files.readAllBytes(file.toPath()), "UTF-8");
		// Each pass rewrites the saved time as text: -172800000 ms makes it two days old, +3600000
		// ms puts it an hour ahead, and both must come back STALE.
		long saved = new org.json.JSONObject(json).getLong("saved");
		for (long shift : new long[] {-2 * 86400000L, 3600000L}) {
			answers.clear();
			FileOutputStream out = new FileOutputStream(file);
			out.write(json.replace(String.valueOf(saved), String.valueOf(System.currentTimeMillis() + shift)).getBytes("UTF-8"));
			out.close();
			run(Audio551134_PlaylistManager.class, load);
			assertEquals("[PLAYLIST_NOT_LOADED STALE]", answers.toString());
		}

		// A cancel reaches the manager at once; its next load reports it.
		answers.clear();
		ServiceController<Audio551134_PlaylistManager> controller = Robolectric.buildService(Audio551134_PlaylistManager.class).create();
		// The cancel and the load go to one service instance, cancel first; only after both are
		// queued is the worker drained.
		controller.withIntent(new Intent("com.IxriVia.sansinternet.Audio551134.PlaylistManager.action.CANCEL")).startCommand(0, 1);
		controller.withIntent(load).startCommand(0, 2);
		finish(controller.get());
		assertEquals("[ERROR CANCELLED_LOADING]", answers.toString());
	}

	@Test
	public void eachManagerAnswersOnItsScreensStrings() throws Exception {
		listen("Audio550924");
		listen("Audio550932");
		listen("Audio551096");
		listen("Audio551280");
		listen("Audio551286");
		run(Audio550924_PlaylistManager.class, Audio550924_PlaylistManager.createLoadIntent(context, "none.json"));
		run(Audio550932_PlaylistManager.class, Audio550932_PlaylistManager.createLoadIntent(context, "none.json"));
		run(Audio551096_PlaylistManager.class, Audio551096_PlaylistManager.createLoadIntent(context, "none.json"));
		run(Audio551280_PlaylistManager.class, Audio551280_PlaylistManager.createLoadIntent(context, "none.json"));
		run(Audio551286_PlaylistManager.class, Audio551286_PlaylistManager.createLoadIntent(context, "none.json"));
		// Every manager answers a missing file, and each answer reaches a receiver through its own
		// screen's prefix, giving exactly five.
		assertEquals(5, answers.size());
		for (String answer : answers) {
			assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", answer);
		}

		answers.clear();
		// The skeleton is made current directly, without a service holding it.
		Audio551286_PlaylistManager.setCurrentPlaylist(skeleton("Audio551286"));
		run(Audio551286_PlaylistManager.class, expandIntent("Audio551286", Audio551286_PlaylistManager.class, R.array.Audio551286_track_files,
				R.array.Audio551286_track_titles, R.array.Audio551286_track_descriptions, R.array.Audio551286_track_types));
		AudioService service = Robolectric.buildService(AudioService.class).create().get();
		service.setPlaylist(skeleton("Audio551280"));
		Audio551280_PlaylistManager.setCurrentPlaylist(service.getPlaylist());
		run(Audio551280_PlaylistManager.class, expandIntent("Audio551280", Audio551280_PlaylistManager.class, R.array.Audio551280_track_files,
				R.array.Audio551280_track_titles, R.array.Audio551280_track_descriptions, R.array.Audio551280_track_types));
		// Each expansion is followed by its save.
		assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", answers.toString());
		// The Audio551280 expansion yields its two tracks, and the service now holds that same
		// object.
		assertEquals(2, Audio551280_PlaylistManager.getCurrentPlaylist().size());
		assertTrue(service.getPlaylist() == Audio551280_PlaylistManager.getCurrentPlaylist());
	}
}
