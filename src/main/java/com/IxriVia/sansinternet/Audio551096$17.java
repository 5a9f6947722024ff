package com.IxriVia.sansinternet;

final class Audio551096$17 implements PlaylistInfoCallback {
    final /* synthetic */ Audio551096 this$0;
    final /* synthetic */ AudioItem item;
    
    @Override
    public final void onPlaylistInfo(PlaylistInfo info)
    {
        // Dialog 3 is removed before the fields are refilled and dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.trackInfoLoader = null;
        this$0.pendingTrackInfoItem = null;
        this$0.trackInfoTitle = item.title;
        // Without info, artist, album and year are blanked so values from an earlier track are not
        // shown.
        if(info != null)
        {
            this$0.trackInfoArtist = info.artist;
            this$0.trackInfoAlbum = info.album;
            this$0.trackInfoYear = info.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        // Set before updateTrackInfoDisplay so the display treats track info as visible.
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
    
    Audio551096$17(Audio551096 this1, AudioItem audioitem)
    {
        super();
        this$0 = this1;
        item = audioitem;
    }
}
