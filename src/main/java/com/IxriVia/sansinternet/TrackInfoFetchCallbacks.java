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
        // Only an unreadable page or one that is not a status page keeps the returned html in
        // owner.lastBadHtml; any other code is ignored.
        switch(code)
        {
            case ShoutcastInfoTask.ERROR_UNREADABLE:
            case ShoutcastInfoTask.ERROR_NOT_A_STATUS_PAGE:
                this.owner.lastBadHtml = html;
                return;
            default:
                return;
        }


    }
}
