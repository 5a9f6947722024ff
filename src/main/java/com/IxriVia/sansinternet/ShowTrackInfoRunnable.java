/*
 * A Runnable that shows an AudioItem's track info on owner using only the item's title and
 * description. It dismisses the progress dialog, clears the pending task and item, blanks the
 * artist, album, year and shoutcast fields, resets the scroll, then opens the track-info dialog.
 */
package com.IxriVia.sansinternet;

final class ShowTrackInfoRunnable

        implements Runnable
{
    final Audio551134 owner;

    final AudioItem item;

    ShowTrackInfoRunnable(Audio551134 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.owner.removeDialog(Audio551134.DIALOG_GETTING_TRACK_INFO);
        this.owner.trackInfoTask = null;
        this.owner.pendingTrackItem = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(Audio551134.DIALOG_TRACK_INFO);
    }
}
