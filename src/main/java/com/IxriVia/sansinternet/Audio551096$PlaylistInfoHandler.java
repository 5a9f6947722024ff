/*
 * Callback for a finished tag lookup on an Audio551096 track. It closes the progress dialog,
 * copies the item's title and description plus the found tags into the activity's track info
 * fields, and opens the track info dialog.
 */
package com.IxriVia.sansinternet;

final class Audio551096$PlaylistInfoHandler implements PlaylistInfoCallback {
    final Audio551096 activity;
    final AudioItem item;
    
    @Override
    public final void onPlaylistInfo(PlaylistInfo info)
    {
        // The progress dialog is removed before the fields are refilled and the track info dialog
        // is shown.
        activity.removeDialog(Audio551096.DIALOG_GET_TRACK_INFO);
        // Clearing the loader and the pending item marks that no lookup is outstanding any more.
        activity.trackInfoLoader = null;
        activity.pendingTrackInfoItem = null;
        activity.trackInfoTitle = item.title;
        // Without info, artist, album and year are blanked so values from an earlier track are not
        // shown.
        if(info != null)
        {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The station field has no source on this path, so it is always blank.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The dialog starts scrolled to the top for each new track.
        activity.trackInfoScrollY = 0;
        // Set before showDialog, whose onPrepareDialog fills the dialog only while it is set.
        activity.showingTrackInfo = true;
        activity.showDialog(Audio551096.DIALOG_TRACK_INFO);
    }
    
    Audio551096$PlaylistInfoHandler(Audio551096 activity, AudioItem item)
    {
        super();
        this.activity = activity;
        this.item = item;
    }
}
