/*
 * Reads a bundled track's tags from its asset descriptor with MediaMetadataRetriever and hands the
 * result, or null, to the callback given at construction.
 */
package com.IxriVia.sansinternet;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a bundled track.
 */
public class AssetInfoTask extends InfoTask<AssetFileDescriptor> {

	private final PlaylistInfoCallback callback;

	public AssetInfoTask(PlaylistInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Object doInBackground(AssetFileDescriptor... afds) {
		// A RuntimeException from setDataSource or readTags yields null, and the finally always
		// closes the descriptor, so the task owns it once started.
		try {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			retriever.setDataSource(afds[0].getFileDescriptor(), afds[0].getStartOffset(), afds[0].getLength());
			return readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				afds[0].close();
			} catch (java.io.IOException e) {
				// Already closed.
			}
		}
	}

	@Override
	protected void onPostExecute(Object info) {
		callback.onPlaylistInfo((PlaylistInfo) info);
	}

}
