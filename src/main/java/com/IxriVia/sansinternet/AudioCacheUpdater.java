/*
 * Marks one key as downloaded in a named cache file. It works on the map AudioCacheService has
 * registered under that name when there is one, otherwise on a map loaded from the file, and saves
 * the result back. Requests run in turn on the IntentService worker thread while the service is in
 * the foreground.
 */
package com.IxriVia.sansinternet;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in another cache file than the current one (SET_DOWNLOADED with
 * AUDIO_CACHE_FILENAME, KEY and PATH). Answers SAVED with the request's extras, CANCELLED or
 * ERROR with the KEY.
 */
public class AudioCacheUpdater extends IntentService {

	private static final int NOTIFICATION_ID = 3;

	private final CancelToken cancelToken = new DefaultCancelToken();

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(NOTIFICATION_ID, AudioCacheSaver.notification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		cancelToken.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Any other action is dropped with no broadcast.
		if (!"com.IxriVia.sansinternet.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			return;
		}
		String filename = intent.getStringExtra("com.IxriVia.sansinternet.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.IxriVia.sansinternet.extra.KEY");
		String path = intent.getStringExtra("com.IxriVia.sansinternet.extra.PATH");
		String result = "ERROR";
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			// An unregistered file is read into a fresh map with no listeners, so no status change
			// is reported for it.
			if (map == null) {
				map = new AudioCacheMap(null);
				try {
					map.load(this, filename, cancelToken);
				} catch (FileNotFoundException e) {
					// A cache file not written yet starts empty.
				}
			}
			// Path and cached flag are set before the status, so a status listener already sees
			// the finished file.
			map.setPath(key, path);
			map.setCached(key, true);
			map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			map.save(this, filename, cancelToken);
			result = cancelToken.isCancelled() ? "CANCELLED" : "SAVED";
		} catch (IOException e) {
			e.printStackTrace();
		}
		Intent answer = new Intent("com.IxriVia.sansinternet.AudioCacheUpdater.broadcast." + result);
		answer.addCategory(Intent.CATEGORY_DEFAULT);
		// All the request's extras, including file name, key and path, go out with every result.
		answer.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
	}

}
