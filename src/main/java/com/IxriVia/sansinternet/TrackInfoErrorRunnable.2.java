package com.IxriVia.sansinternet;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final Audio551286 audio;

	TrackInfoErrorRunnable(Audio551286 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {		
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
