package com.IxriVia.sansinternet;

final class Audio551096$18 implements Runnable {
    final /* synthetic */ Audio551096 this$0;
    final /* synthetic */ AudioItem item;
    
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.prepareTrackInfoFields();
        // Here the display update runs before the fields below are set. Only title and description
        // carry values.
        this$0.updateTrackInfoDisplay();
        this$0.tvInfoTitle = item.title;
        this$0.tvInfoArtist = "";
        this$0.tvInfoAlbum = "";
        this$0.tvInfoYear = "";
        this$0.tvInfoShoutcast = "";
        this$0.tvInfoDescription = item.description;
        this$0.resetTrackInfo();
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
