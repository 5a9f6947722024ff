/*
 * A single-method callback that hands the tags read, or null, back to the requester.
 */
package com.IxriVia.sansinternet;

/**
 * Gets the tags that AssetInfoTask or FileMetadataTask read, on the main thread; null when the
 * track could not be read.
 */
public interface PlaylistInfoCallback {

	void onPlaylistInfo(PlaylistInfo info);

}
