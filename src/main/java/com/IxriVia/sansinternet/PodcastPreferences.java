/*
 * Static only. getPlayerType ignores its context and always answers STREAM, so no stored
 * preference is read.
 */
package com.IxriVia.sansinternet;

import android.content.Context;

/**
 * Playback preferences; the app has one player, which streams.
 */
public final class PodcastPreferences {

	private PodcastPreferences() {
	}

	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}

}
