package com.IxriVia.sansinternet;

final class Audio551096$17 implements PlaylistInfoCallback {
    final /* synthetic */ Audio551096 this$0;
    final /* synthetic */ AudioItem item;
    
    @Override
    public final void onPlaylistInfo(PlaylistInfo info)
    {
        // Dialog 3 is removed before the fields are refilled and dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.prepareTrackInfoFields();
        this$0.tvInfoTitle = item.title;
        // Without info, artist, album and year are blanked so values from an earlier track are not
        // shown.
        if(info != null)
        {
            this$0.tvInfoArtist = info.artist;
            this$0.tvInfoAlbum = info.album;
            this$0.tvInfoYear = info.year;
        } else
        {
            this$0.tvInfoArtist = "";
            this$0.tvInfoAlbum = "";
            this$0.tvInfoYear = "";
        }
        this$0.tvInfoShoutcast = "";
        this$0.tvInfoDescription = item.description;
        this$0.resetTrackInfo();
        // Set before updateTrackInfoDisplay so the display treats track info as visible.
        this$0.showingTrackInfo = true;
        this$0.updateTrackInfoDisplay();
        this$0.showDialog(2);
    }
    
    Audio551096$17(Audio551096 this1, AudioItem audioitem)
    {
        super();
        this$0 = this1;
        item = audioitem;
    }
}
