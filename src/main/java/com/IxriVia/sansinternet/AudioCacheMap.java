/*
 * Holds each track uri's state, cached flag, progress and file name. load and save turn the whole
 * map into one JSON object in the app's files dir, keyed by uri, with state, cached, path and
 * progress fields. Setters create an entry the first time they name a uri, while getters never add
 * one. load and save stop early when their CancelToken is cancelled.
 */
package com.IxriVia.sansinternet;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * The entries of one audio cache file, by track uri. Used from the main thread and from the
 * cache tasks' worker threads, so every access is synchronized.
 */
public class AudioCacheMap {

	/** Reports the result of a delete the map starts. */
	public interface DeleteListener {
		void onDeleteResult(String uri, String filepath, boolean success);
	}

	/**
	 * A shared map with no delete listener.
	 */
	public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

	volatile DeleteListener deleteListener;
	volatile AudioCacheController.StatusListener statusListener;

	private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	public synchronized boolean containsItem(String uri) {
		return items.containsKey(uri);
	}

	public synchronized CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		// An unknown uri gets CacheItem.empty() instead of null, and no entry is added.
		return (item != null) ? item : CacheItem.empty();
	}

	public synchronized CacheItem.CacheState getStatus(String uri) {
		return getItem(uri).state;
	}

	/**
	 * Callers must hold the lock; every setter goes through here, so setting any field of a new
	 * uri creates its entry.
	 */
	private CacheItem entry(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	/** Sets the state, adding the entry for a new uri, and tells the status listener. */
	public void setStatus(String uri, CacheItem.CacheState state) {
		synchronized (this) {
			entry(uri).state = state;
		}
		// The listener is copied to a local and called outside the lock. A concurrent change to
		// null can't slip between the check and the call, and the listener's code never holds the
		// map.
		AudioCacheController.StatusListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(uri, state);
		}
	}

	public synchronized void setCached(String uri, boolean cached) {
		entry(uri).cached = cached;
	}

	public synchronized void setProgress(String uri, int progress) {
		entry(uri).progress = progress;
	}

	public synchronized void setPath(String uri, String path) {
		entry(uri).fileName = path;
	}

	/** The entry is marked cached and has a path; whether the file exists is the caller's check. */
	public synchronized boolean hasCachedFile(String uri) {
		CacheItem item = items.get(uri);
		return item != null && item.cached && item.fileName.length() > 0;
	}

	public synchronized String getCachedPath(String uri) {
		return getItem(uri).fileName;
	}

	/** The folder of the downloaded copies: "audio_cache" in the app's temp (cache) dir. */
	public String getCacheDir() {
		return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath();
	}

	/** A new file path in the cache dir, keeping the uri's file extension. */
	public String getTempPath(String uri) {
		// Takes the text after the last slash, or the whole uri when it has none.
		String name = uri.substring(uri.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		// The extension, dot included, is kept only if it is at most six characters long. song.mp3
		// gives .mp3, while x.mp3?id=1 has its dot at 1 with 9 characters from there, so the file
		// gets no extension.
		String extension = (dot >= 0 && name.length() - dot <= 6) ? name.substring(dot) : "";
		return new File(getCacheDir(), UUID.randomUUID() + extension).getAbsolutePath();
	}

	/** Copies the other map's entries into this one; the other's win. */
	public void mergeFrom(AudioCacheMap other) {
		Map<String, CacheItem> copy;
		// Each lock is taken alone, never both at once, so two maps merging into each other can't
		// deadlock. The copied references leave both maps sharing the same CacheItem objects.
		synchronized (other) {
			copy = new HashMap<String, CacheItem>(other.items);
		}
		synchronized (this) {
			items.putAll(copy);
		}
	}

	/** Reads the entries of a file in the app's files dir; a missing file is FileNotFoundException. */
	public void load(Context context, String filename, CancelToken token) throws IOException {
		InputStream in = context.openFileInput(filename);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[8192];
			// Reading stops at end of stream or on cancel; whatever was read is still parsed.
			for (int n; (n = in.read(buffer)) > 0 && !token.isCancelled(); ) {
				bytes.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		try {
			JSONObject json = new JSONObject(bytes.toString("UTF-8"));
			for (Iterator<String> uris = json.keys(); uris.hasNext() && !token.isCancelled(); ) {
				String uri = uris.next();
				JSONObject entry = json.getJSONObject(uri);
				CacheItem item = new CacheItem();
				// valueOf throws IllegalArgumentException for an unknown state name, and like a
				// JSONException it becomes the IOException below.
				item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
				item.cached = entry.getBoolean("cached");
				item.fileName = entry.getString("path");
				item.progress = entry.getInt("progress");
				// The lock is taken per entry, so entries read before a cancel or an error stay in
				// the map.
				synchronized (this) {
					items.put(uri, item);
				}
			}
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException("Unreadable cache file " + filename, e);
		}
	}

	/** Writes the entries to a file in the app's files dir, unless the token is cancelled first. */
	public void save(Context context, String filename, CancelToken token) throws IOException {
		JSONObject json = new JSONObject();
		try {
			synchronized (this) {
				for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
					CacheItem item = entry.getValue();
					json.put(entry.getKey(), new JSONObject().put("state", item.state.name()).put("cached", item.cached)
							.put("path", item.fileName).put("progress", item.progress));
				}
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		// Checked only once, before writing; a cancel after this point still writes the whole
		// file.
		if (token.isCancelled()) {
			return;
		}
		OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
		try {
			out.write(json.toString().getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

}
