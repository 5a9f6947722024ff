package com.IxriVia.sansinternet;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a toast saying track info could not be fetched.
 */
final class TrackInfoErrorRunnable
        implements Runnable
{
    final AndromoActivity owner;

    TrackInfoErrorRunnable(AndromoActivity owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
