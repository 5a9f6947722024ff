package com.IxriVia.sansinternet;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports that track info is unavailable.
 */
final class Audio550924$TrackInfoFailureRunnable
	implements Runnable
{
	Audio550924$TrackInfoFailureRunnable(Audio550932 aActivity)
	{
		activity = aActivity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		// 1 is Toast.LENGTH_LONG.
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio550932 activity;
}
