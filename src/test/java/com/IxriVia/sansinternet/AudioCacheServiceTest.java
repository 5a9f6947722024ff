/*
 * Tests of AudioCacheService used directly: setUp serves a copy of a bundled .ogg and an HTML page
 * from a local AudioHost, binds the service and switches it to audio_cache.dat. One receiver
 * records the cache, downloader and loader broadcasts by their last name segment, and setup's own
 * broadcasts are cleared. Each test calls the service, drains queued work with system.run() or the
 * main looper, then compares the recorded names in order and reads the saved JSON file. tearDown
 * destroys the service and stops the host.
 */
package com.IxriVia.sansinternet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import remote.AudioHost;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Last name segment of each heard action, downloader actions prefixed with "downloader ".
	 */
	private final List<String> heard = new ArrayList<String>();
	private final SystemServices system = new SystemServices();
	private AudioHost host;
	/**
	 * The bound instance every test method calls.
	 */
	private AudioCacheService cache;

	@Before
	public void setUp() throws Exception {
		File folder = Files.createTempDirectory("host").toFile();
		// The served copy's length is later compared with this asset's, so a short download would
		// show.
		InputStream track = context.getAssets().open("Audio550932/playlist_993293_503402_550932/quiet_morning.ogg");
		Files.copy(track, new File(folder, "song.ogg").toPath());
		// An HTML page served like a track, used to check that a page is refused.
		Files.write(new File(folder, "page.html").toPath(), "<html>moved</html>".getBytes("UTF-8"));
		host = new AudioHost(folder);
		IntentFilter filter = new IntentFilter();
		// Eight cache actions under one prefix, plus downloader and loader actions below.
		for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED", "CANCELLED"}) {
			filter.addAction("com.IxriVia.sansinternet.AudioCache.broadcast." + action);
		}
		filter.addAction("com.IxriVia.sansinternet.FileDownloader.broadcast.PROGRESS");
		filter.addAction("com.IxriVia.sansinternet.FileDownloader.broadcast.CANCELLED");
		filter.addAction("com.IxriVia.sansinternet.AudioCacheLoader.broadcast.ERROR");
		// Every category an intent carries must be in the filter, so the default category is added
		// for broadcasts that carry it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				String action = intent.getAction();
				// "com.IxriVia.sansinternet.AudioCache.broadcast.SAVED" becomes "SAVED".
				String name = action.substring(action.lastIndexOf('.') + 1);
				// A cache action equal to the last recorded entry is skipped, so a run of the same
				// cache broadcast shows once.
				if (!heard.isEmpty() && heard.get(heard.size() - 1).equals(name)) {
					return;
				}
				heard.add(action.contains("FileDownloader") ? "downloader " + name : name);
			}
		}, filter);
		// As a caller binds it.
		cache = (AudioCacheService) ((LocalBinder) system.create(AudioCacheService.class).onBind(new Intent())).service.get();
		cache.switchTo("audio_cache.dat");
		system.run();
		// Drops what the switch broadcast, so each test starts from an empty list.
		heard.clear();
	}

	@After
	public void tearDown() {
		// The broadcast manager outlives a test; the service leaves it, as when it is destroyed.
		cache.onDestroy();
		host.stop();
	}

	/**
	 * Reads an app-private file as UTF-8, so tests can parse the JSON the service wrote.
	 */
	private String saved(String filename) throws Exception {
		return new String(Files.readAllBytes(context.getFileStreamPath(filename).toPath()), "UTF-8");
	}

	@Test
	public void downloadsIntoTheCacheOnceAndDeletes() throws Exception {
		String uri = host.url("song.ogg");
		assertTrue(cache.download(uri, false, false, null));
		system.run();
		// Progress first, then the cache states, and the map is saved only after the download
		// ends.
		assertEquals("[downloader PROGRESS, DOWNLOADING, DOWNLOADED, SAVED]", heard.toString());
		File copy = new File(cache.getCachedPath(uri));
		assertEquals(context.getAssets().openFd("Audio550932/playlist_993293_503402_550932/quiet_morning.ogg").getLength(), copy.length());
		assertTrue(cache.getItem(uri).cached);
		assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(uri).state);
		// The saved map is a JSON object keyed by the URI, with a cached flag per entry.
		assertTrue(new org.json.JSONObject(saved("audio_cache.dat")).getJSONObject(uri).getBoolean("cached"));

		heard.clear();
		// Asking again for a cached URI is still accepted, but only ALREADY_IN_CACHE is heard,
		// with no download traffic.
		assertTrue(cache.download(uri, false, false, null));
		system.run();
		assertEquals("[ALREADY_IN_CACHE]", heard.toString());

		heard.clear();
		// Deleting removes the copy and clears the cached flag, with one DELETED broadcast.
		assertTrue(cache.deleteCached(uri));
		system.run();
		assertEquals("[DELETED]", heard.toString());
		assertFalse(copy.exists());
		assertFalse(cache.getItem(uri).cached);
	}

	@Test
	public void refusesAnHtmlPageAndCancelsAQueuedDownload() throws Exception {
		String page = host.url("page.html");
		cache.download(page, false, false, null);
		system.run();
		// The page gets as far as DOWNLOADING, then ERROR, and the error state is saved; no file
		// is left at its cached path.
		assertEquals("[DOWNLOADING, ERROR, SAVED]", heard.toString());
		assertEquals(CacheItem.CacheState.ERROR, cache.getItem(page).state);
		assertFalse(new File(cache.getCachedPath(page)).exists());

		heard.clear();
		String uri = host.url("song.ogg");
		cache.download(uri, false, false, null);
		// Cancelled before system.run(), so the download never starts: the downloader reports
		// CANCELLED first and DOWNLOADING never appears.
		cache.cancelDownload(uri);
		system.run();
		assertEquals("downloader CANCELLED", heard.get(0));
		assertFalse(heard.contains("DOWNLOADING"));
		assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(uri).state);
	}

	@Test
	public void mergesAnotherCacheFileAndRecordsADownloadForAnotherFile() throws Exception {
		AudioCacheMap other = new AudioCacheMap(null);
		other.setPath("http://elsewhere/a.ogg", "/a.ogg");
		other.setCached("http://elsewhere/a.ogg", true);
		// An entry with a path and the cached flag, saved under another screen's cache file.
		other.save(context, "Audio550932_cache.dat", new DefaultCancelToken());
		cache.mergeCache("Audio550932_cache.dat");
		// A cancel that finds no load running ends nothing, and is no load of its own.
		context.startService(new Intent("com.IxriVia.sansinternet.AudioCacheLoader.action.CANCEL", null, context, AudioCacheLoader.class));
		system.run();
		// Only the merge's LOADED is heard; the cancel adds nothing.
		assertEquals("[LOADED]", heard.toString());
		assertTrue(cache.hasCachedFile("http://elsewhere/a.ogg"));
		// The merged file is removed once its entries are taken in.
		assertFalse(context.getFileStreamPath("Audio550932_cache.dat").exists());

		// A download started for audio_cache.dat finishes after the switch to another file.
		heard.clear();
		String uri = host.url("song.ogg");
		cache.download(uri, false, false, null);
		// The download is queued while audio_cache.dat is current, and the switch comes before it
		// runs.
		cache.switchTo("Audio551096_cache.dat");
		system.run();
		assertTrue(heard.contains("DOWNLOADED"));
		assertFalse(cache.containsItem(uri));
		// The new current map lacks the URI, while the file it started under records it as cached.
		assertTrue(new org.json.JSONObject(saved("audio_cache.dat")).getJSONObject(uri).getBoolean("cached"));
	}

	@Test
	public void keepsTheEntriesOfAnUnnamedMapAndChangesMadeDuringASave() throws Exception {
		AudioCacheMap other = new AudioCacheMap(null);
		other.setStatus("http://elsewhere/saved.ogg", CacheItem.CacheState.READY);
		// A map holding one READY entry, saved under Audio551286_cache.dat.
		other.save(context, "Audio551286_cache.dat", new DefaultCancelToken());
		AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
		// The status is set before the switch, while the fresh service has no file yet.
		fresh.setItemStatus("http://elsewhere/new.ogg", CacheItem.CacheState.QUEUED);
		fresh.switchTo("Audio551286_cache.dat");
		system.run();
		assertTrue(fresh.containsItem("http://elsewhere/new.ogg"));
		// Both the earlier in-memory entry and the loaded one are present, so the switch merges
		// rather than replaces.
		assertTrue(fresh.containsItem("http://elsewhere/saved.ogg"));
		fresh.onDestroy();
		// Lets the fresh service's last save finish before the shared cache is used.
		system.run();

		// The saver writes; a change comes before its answer, and is written at the end.
		cache.setItemStatus("http://elsewhere/during.ogg", CacheItem.CacheState.QUEUED);
		// SAVE_CACHE makes the service start its saver; the shadow application yields that intent,
		// and the saver is run by hand on this thread.
		cache.onStartCommand(new Intent("com.IxriVia.sansinternet.AudioCache.action.SAVE_CACHE"), 0, 1);
		Intent toSaver = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		Robolectric.buildService(AudioCacheSaver.class, toSaver).create().get().onHandleIntent(toSaver);
		Thread.sleep(5);
		cache.setItemStatus("http://elsewhere/after.ogg", CacheItem.CacheState.QUEUED);
		// Delivers the saver's answer after the later change was made.
		ShadowLooper.idleMainLooper();
		cache.onDestroy();
		system.run();
		// The file written on destroy holds the entry made after the saver had written.
		assertTrue(new org.json.JSONObject(saved("audio_cache.dat")).has("http://elsewhere/after.ogg"));
	}

	@Test
	public void endsADeleteAfterTheServiceIsGone() throws Exception {
		File copy = File.createTempFile("copy", ".ogg");
		cache.cacheMap.setPath("http://elsewhere/copy.ogg", copy.getPath());
		// A temp file stands as the cached copy, with its path set straight on the map.
		cache.setCached("http://elsewhere/copy.ogg", true);
		assertTrue(cache.deleteCached("http://elsewhere/copy.ogg"));
		// The service is destroyed before the main looper runs; idling then still deletes the file
		// and broadcasts DELETED.
		cache.onDestroy();
		ShadowLooper.idleMainLooper();
		assertFalse(copy.exists());
		assertTrue(heard.contains("DELETED"));
	}
}
