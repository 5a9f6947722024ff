/*
 * Serves download requests on the IntentService worker, one at a time in arrival order, and
 * reports each step as a local broadcast. onStartCommand runs on the main thread as each intent
 * arrives, so it can mark a waiting or running uri cancelled while the worker is busy. The worker
 * checks the cancelled set before starting, after each buffer and when reporting. Both sets drop
 * the uri once its request ends, however it ends.
 */
package com.IxriVia.sansinternet;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time, with DOWNLOADING, PROGRESS and
 * then DOWNLOADED, CANCELLED or ERROR broadcasts, each carrying the request's extras. A response
 * of one of the UNACCEPTABLE_MIME_TYPES is an error. The CANCEL action stops a queued or running
 * download of its FROM_URI.
 */
public class FileDownloader extends IntentService {

	private static final String PREFIX = "com.IxriVia.sansinternet.";
	private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
	private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";

	/** Uris queued or running; the ones in cancelled are to stop. Touched from both threads. */
	private final Set<String> queued = Collections.synchronizedSet(new HashSet<String>());
	private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String uri = intent.getStringExtra(EXTRA_FROM_URI);
			// Any action but CANCEL is a download. A cancel for a uri that is not queued is
			// ignored, so it cannot stop a later request for that uri.
			if (!ACTION_CANCEL.equals(intent.getAction())) {
				queued.add(uri);
			} else if (queued.contains(uri)) {
				cancelled.add(uri);
			}
		}
		// Cancel intents are queued to the worker too, and onHandleIntent returns at once on them.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		String uri = intent.getStringExtra(EXTRA_FROM_URI);
		File file = new File(intent.getStringExtra(PREFIX + "extra.TO_PATH"));
		try {
			// A request cancelled while waiting sends no DOWNLOADING broadcast and is reported
			// CANCELLED, and whatever is at TO_PATH is deleted.
			if (!cancelled.contains(uri)) {
				broadcast("DOWNLOADING", intent, null);
				download(intent, uri, file);
			}
			// The set is read again because download returns normally when a cancel stops its
			// loop, which leaves a partial file for the delete below.
			broadcast(cancelled.contains(uri) ? "CANCELLED" : "DOWNLOADED", intent, null);
			if (cancelled.contains(uri)) {
				file.delete();
			}
		} catch (IOException e) {
			file.delete();
			broadcast("ERROR", intent, new Intent().putExtra(PREFIX + "extra.ERROR_MESSAGE", e.getMessage()));
		} finally {
			queued.remove(uri);
			cancelled.remove(uri);
		}
	}

	private void download(Intent intent, String uri, File file) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
		try {
			String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			// Any status but 200 becomes an IOException, so the file at TO_PATH is deleted and
			// ERROR is broadcast with the message.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException(uri + ": HTTP " + connection.getResponseCode());
			}
			String type = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
			// Only the media type before any parameters is compared, trimmed and lowercased:
			// 'Audio/MPEG; charset=x' is checked as 'audio/mpeg'.
			if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
				throw new IOException(uri + ": unacceptable type " + type);
			}
			// This is -1 when the server sends no length, and it is passed on as TOTAL_BYTES
			// unchanged.
			long total = connection.getContentLengthLong();
			long done = 0;
			file.getParentFile().mkdirs();
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[16384];
				// The cancel check comes before each read, so a cancel stops the copy within one
				// 16 KB buffer; a read of -1 at end of stream also ends it.
				for (int n; !cancelled.contains(uri) && (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
					done += n;
					// done is cumulative: reads of 16384, 16384 and 500 bytes report 16384, 32768
					// and 33268.
					Intent progress = new Intent().putExtra(PREFIX + "extra.PROGRESS_BYTES", done).putExtra(PREFIX + "extra.TOTAL_BYTES", total);
					broadcast("PROGRESS", intent, progress);
				}
			} finally {
				out.close();
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}

	private void broadcast(String what, Intent request, Intent more) {
		Intent answer = new Intent(PREFIX + "FileDownloader.broadcast." + what);
		answer.addCategory(Intent.CATEGORY_DEFAULT);
		// Every broadcast repeats all of the request's extras, so receivers can tell requests
		// apart by FROM_URI or TO_PATH.
		answer.putExtras(request.getExtras());
		if (more != null) {
			answer.putExtras(more);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
	}

}
