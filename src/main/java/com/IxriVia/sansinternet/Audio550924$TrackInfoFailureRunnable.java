package com.IxriVia.sansinternet;

import android.widget.Toast;

/**
 * Removes the progress dialog and reports that track info is unavailable.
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
		activity.removeDialog(Audio550932.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio550932 activity;
}
