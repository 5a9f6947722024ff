package com.IxriVia.sansinternet;

/**
 * Forwards a fetched playlist result for item to owner.
 */
final class TrackInfoFetchCallbacks implements ShoutcastInfoTask.PlaylistListener {

    final Audio551134 owner;
    final AudioItem item;

    TrackInfoFetchCallbacks(Audio551134 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(PlaylistResult result)
    {
        this.owner.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String html, int code)
    {
        // Only codes -1 and -3 keep the returned html in owner.lastBadHtml; any other code is
        // ignored.
        switch(code)
        {
            case -1:
            case -3:
                this.owner.lastBadHtml = html;
                return;
            default:
                return;
        }


    }
}
