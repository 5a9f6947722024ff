/*
 * Ends a failed track info request on Audio551096 by closing the progress dialog and showing a
 * long error toast.
 */
package com.IxriVia.sansinternet;

import android.widget.Toast;

final class Audio551096$TrackInfoFailureRunnable implements Runnable {
    final Audio551096 activity;
    
    @Override
    public final void run()
    {
        // The progress dialog is removed first.
        activity.removeDialog(Audio551096.DIALOG_GET_TRACK_INFO);
        // The track info fields and showingTrackInfo are left untouched.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
    Audio551096$TrackInfoFailureRunnable(Audio551096 activity)
    {
        super();
        this.activity = activity;
    }
}
