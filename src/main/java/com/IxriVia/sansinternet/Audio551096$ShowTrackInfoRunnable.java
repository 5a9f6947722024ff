/*
 * Opens Audio551096's track info dialog for an item that has no lookup result, after closing the
 * progress dialog.
 */
package com.IxriVia.sansinternet;

final class Audio551096$ShowTrackInfoRunnable implements Runnable {
    final Audio551096 activity;
    final AudioItem item;
    
    @Override
    public final void run()
    {
        activity.removeDialog(Audio551096.DIALOG_GET_TRACK_INFO);
        activity.trackInfoLoader = null;
        // Clears the loader and the pending item, the same reset that the lookup callback does.
        activity.pendingTrackInfoItem = null;
        // Only title and description carry values.
        activity.trackInfoTitle = item.title;
        // These are blanked rather than left as they were, so no earlier track's tags show.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The dialog starts scrolled to the top.
        activity.trackInfoScrollY = 0;
        // Set just before the track info dialog is shown so the flag matches the open dialog.
        activity.showingTrackInfo = true;
        activity.showDialog(Audio551096.DIALOG_TRACK_INFO);
    }
    
    Audio551096$ShowTrackInfoRunnable(Audio551096 activity, AudioItem item)
    {
        super();
        this.activity = activity;
        this.item = item;
    }
}
