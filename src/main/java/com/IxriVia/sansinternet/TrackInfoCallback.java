package com.IxriVia.sansinternet;

/**
 * Removes dialog 3, fills owner's track-info fields for item and shows dialog 2.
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
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.pendingTrackItem = null;
        this.owner.trackInfoTitle = this.item.title;
        // A null info sets artist, album and year to empty strings rather than null. Title and
        // description always come from item.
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
        this.owner.showDialog(2);
    }
}
