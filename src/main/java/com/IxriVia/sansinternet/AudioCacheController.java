/*
 * Declares the listener that AudioCacheMap.setStatus calls with a uri and that uri's new cache
 * state.
 */
package com.IxriVia.sansinternet;

/**
 * What a client holds of the audio cache; AudioCacheService implements it.
 */
public interface AudioCacheController {

	interface StatusListener {
		void onStatusChanged(String uri, CacheItem.CacheState status);
	}

}
