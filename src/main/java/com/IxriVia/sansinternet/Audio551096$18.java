package com.IxriVia.sansinternet;

final class Audio551096$18 implements Runnable {
    final /* synthetic */ Audio551096 this$0;
    final /* synthetic */ AudioItem item;
    
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.trackInfoLoader = null;
        this$0.pendingTrackInfoItem = null;
        // Only title and description carry values.
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        // Set just before dialog 2 is shown so the flag matches the open dialog.
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
    
    Audio551096$18(Audio551096 this1, AudioItem audioitem)
    {
        super();
        this$0 = this1;
        item = audioitem;
    }
}
