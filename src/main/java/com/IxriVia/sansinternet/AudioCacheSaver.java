/*
 * Each start puts the service in the foreground with the cache notification. Requests then run one
 * at a time on the IntentService worker thread.
 */
package com.IxriVia.sansinternet;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map that AudioCacheService registered under FILENAME to that file, on a worker
 * thread, and answers SAVED, CANCELLED or ERROR with the FILENAME.
 */
public class AudioCacheSaver extends IntentService {

	/**
	 * Differs from AudioService's 1 and AudioCacheUpdater's 3, so each service's notification has
	 * its own id.
	 */
	private static final int NOTIFICATION_ID = 2;

	/**
	 * One token serves every request of this service instance. Once onDestroy cancels it, a save
	 * that has not yet reached its write skips that write.
	 */
	private final CancelToken cancelToken = new DefaultCancelToken();

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/** The quiet notification of a cache service started in the foreground. */
	static Notification notification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.status_saving_cache))
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.build();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Every start calls startForeground again with the same id, which replaces the
		// notification rather than adding one.
		startForeground(NOTIFICATION_ID, notification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		cancelToken.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.IxriVia.sansinternet.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		// Stays ERROR when no map is registered under the name or when the save throws.
		String result = "ERROR";
		if (map != null) {
			try {
				map.save(this, filename, cancelToken);
				// A cancel seen after save returns reports CANCELLED even if the file was written.
				result = cancelToken.isCancelled() ? "CANCELLED" : "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent answer = new Intent("com.IxriVia.sansinternet.AudioCacheSaver.broadcast." + result);
		answer.addCategory(Intent.CATEGORY_DEFAULT);
		answer.putExtra("com.IxriVia.sansinternet.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
	}

}
