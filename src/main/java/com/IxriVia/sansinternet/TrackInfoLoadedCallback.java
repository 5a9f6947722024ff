/*
 * Does the same as TrackInfoFallbackRunnable, but when PlaylistInfo arrives it fills artist, album
 * and year from that result. A null result leaves them empty. Either way it removes dialog 3,
 * clears the pending task and item, and shows dialog 2.
 */
package com.IxriVia.sansinternet;

final class TrackInfoLoadedCallback
		implements PlaylistInfoCallback {

	final Audio551286 audio;
	final AudioItem item;

	TrackInfoLoadedCallback(Audio551286 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onPlaylistInfo(PlaylistInfo result) {
		audio.removeDialog(3);
		audio.pendingTask = null;
		audio.pendingItem = null;
		audio.trackInfoTitle = item.title;
		if (result != null) {
			audio.trackInfoArtist = result.artist;
			audio.trackInfoAlbum = result.album;
			audio.trackInfoYear = result.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
