/*
 * Ends a failed track info request on Audio551280 without changing its track info fields, its
 * flags or trackInfoTask.
 */
package com.IxriVia.sansinternet;

import android.widget.Toast;

final class Audio551280$TrackInfoFailureRunnable
	implements Runnable
{

	final Audio551280 activity;

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		// Dismisses dialog 3, then shows a long toast.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audio551280$TrackInfoFailureRunnable(Audio551280 activity)
	{
		this.activity = activity;
	}
}
