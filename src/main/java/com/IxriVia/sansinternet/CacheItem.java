/*
 * Holds one uri's cache record as plain public fields that callers read and write directly; empty
 * returns a new record each call, with state NONE, not cached and position 0.
 */
package com.IxriVia.sansinternet;

/**
 * One entry of an audio cache map: its download state, whether a downloaded copy exists, the
 * copy's path and the stored playback position.
 */
public class CacheItem {

	public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED }

	public CacheState state = CacheState.NONE;
	public boolean cached;
	/** Absolute path of the downloaded copy, "" if none. */
	public String fileName = "";
	/** Stored playback position in ms. */
	public int progress;

	/** An entry for a uri the map doesn't hold. */
	public static CacheItem empty() {
		return new CacheItem();
	}

}
