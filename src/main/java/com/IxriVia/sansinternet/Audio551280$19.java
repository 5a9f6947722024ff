package com.IxriVia.sansinternet;

import android.widget.Toast;

final class Audio551280$19
	implements Runnable
{

	final Audio551280 this$0;

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// Dismisses dialog 3, then shows a long toast.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}

	Audio551280$19(Audio551280 audio551280)
	{
		this$0 = audio551280;
	}
}
