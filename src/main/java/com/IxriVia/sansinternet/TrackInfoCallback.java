/*
 * Bound to one Audio551134 and one AudioItem. Before opening the dialog it also clears owner's
 * pending task and item, resets the scroll to the top and sets showingTrackInfo.
 */
package com.IxriVia.sansinternet;

/**
 * Removes the progress dialog, fills owner's track-info fields for item and shows the track info
 * dialog.
 */
final class TrackInfoCallback

        implements PlaylistInfoCallback
{
    final Audio551134 owner;
    final AudioItem item;

    TrackInfoCallback(Audio551134 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onPlaylistInfo(PlaylistInfo info)
    {
        this.owner.removeDialog(Audio551134.DIALOG_GETTING_TRACK_INFO);
        this.owner.trackInfoTask = null;
        this.owner.pendingTrackItem = null;
        this.owner.trackInfoTitle = this.item.title;
        // A null info leaves artist, album and year as empty strings rather than null. The
        // shoutcast field is blank in both cases.
        if (info != null)
        {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        }
        else
        {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(Audio551134.DIALOG_TRACK_INFO);
    }
}
