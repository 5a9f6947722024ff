/*
 * Looks up the tags of one uri off the main thread and hands the result, or null, to the callback
 * on the main thread.
 */
package com.IxriVia.sansinternet;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a local file or a remote (http) track.
 */
public class FileMetadataTask extends InfoTask<String> {

	private final PlaylistInfoCallback callback;

	public FileMetadataTask(PlaylistInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Object doInBackground(String... uris) {
		try {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			// Case-insensitive http or https addresses go to the retriever with an empty header
			// map; anything else is opened as a local path.
			if (uris[0].matches("(?i)https?://.*")) {
				retriever.setDataSource(uris[0], new HashMap<String, String>());
			} else {
				retriever.setDataSource(uris[0]);
			}
			return readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(Object info) {
		callback.onPlaylistInfo((PlaylistInfo) info);
	}

}
