/*
 * Base of the track-info tasks. Results travel as Object, so each subclass casts its own in
 * onPostExecute, and readTags is the tag reader they share.
 */
package com.IxriVia.sansinternet;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A track-info lookup off the main thread: the Shoutcast statistics of a stream, or the tags of
 * a bundled or local track. Screens keep the running one to cancel it.
 */
public abstract class InfoTask<Params> extends AsyncTask<Params, Void, Object> {

	/** Reads the tags of the retriever's data source, and releases it. */
	static PlaylistInfo readTags(MediaMetadataRetriever retriever) {
		try {
			PlaylistInfo info = new PlaylistInfo();
			info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			// A file with only a date tag still gets a year, using the whole date string.
			if (info.year == null) {
				info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
			}
			return info;
		} finally {
			// Release runs whether or not a read throws, and an error from it does not replace the
			// tags already read.
			try {
				retriever.release();
			} catch (Exception e) {
				// Nothing left to free.
			}
		}
	}

}
