package com.IxriVia.sansinternet;

final class TrackInfoPlaylistListener	implements ShoutcastInfoTask.PlaylistListener {

	final Audio551286 audio;
	final AudioItem item;

	TrackInfoPlaylistListener(Audio551286 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(PlaylistResult result) {
		audio.showTrackInfo(item, result);
	}

	/**
	 * Only codes -3 and -1 store the response in lastBadHtml. Other codes are dropped with nothing
	 * shown.
	 */
	@Override
	public final void onError(String html, int errCode) {
		// keep the response only for error codes -3 and -1
		switch (errCode) {
			case -3:
			case -1:
				audio.lastBadHtml = html;
				break;
			default:
				break;
		}		
	}
}
