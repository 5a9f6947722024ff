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
	 * Only an unreadable page or one that is not a status page stores the response in lastBadHtml.
	 * Other codes are dropped with nothing shown.
	 */
	@Override
	public final void onError(String html, int errCode) {
		switch (errCode) {
			case ShoutcastInfoTask.ERROR_NOT_A_STATUS_PAGE:
			case ShoutcastInfoTask.ERROR_UNREADABLE:
				audio.lastBadHtml = html;
				break;
			default:
				break;
		}		
	}
}
