package com.IxriVia.sansinternet;

final class Audio551096$16 implements ShoutcastInfoTask.PlaylistListener {
    final /* synthetic */ Audio551096 this$0;
    final /* synthetic */ AudioItem item;
    
    @Override
    public final void onResult(PlaylistResult s)
    {
        // Results are shown against the item captured when the fetch started.
        this$0.showTrackInfo(item, s);
    }
    
    @Override
    public final void onError(String e, int code)
    {
        // Only codes -3 and -1 keep the error text in lastBadHtml; other errors are dropped.
        if(code == -3 ||
                        code == -1)
            this$0.lastBadHtml = e;
    }
    
    Audio551096$16(Audio551096 this1, AudioItem audioitem)
    {
        super();
        this$0 = this1;
        item = audioitem;   
    }
}
