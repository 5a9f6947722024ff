/*
 * Fills the Audio551286 track-info fields from the item alone, using its title and description and
 * leaving artist, album, year and the shoutcast field empty. It first removes dialog 3 and clears
 * the pending task and item, then shows dialog 2.
 */
package com.IxriVia.sansinternet;

final class TrackInfoFallbackRunnable
		implements Runnable {

	final AudioItem item;
	final Audio551286 audio;

	TrackInfoFallbackRunnable(Audio551286 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.pendingTask = null;
		audio.pendingItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
