/*
 * A plain holder with public fields that is passed whole to PlaylistInfoCallback, where any field
 * may be null.
 */
package com.IxriVia.sansinternet;

/**
 * The tags of a bundled or local track, as MediaMetadataRetriever reads them; null when absent.
 */
public class PlaylistInfo {

	public String title;
	public String artist;
	public String album;
	public String year;

}
