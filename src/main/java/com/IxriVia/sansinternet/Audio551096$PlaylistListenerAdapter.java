/*
 * Receives the station page lookup for one Audio551096 track and forwards a result, together with
 * the item captured at construction, to showTrackInfo.
 */
package com.IxriVia.sansinternet;

final class Audio551096$PlaylistListenerAdapter implements ShoutcastInfoTask.PlaylistListener {
    final Audio551096 activity;
    final AudioItem item;
    
    @Override
    public final void onResult(PlaylistResult result)
    {
        // Results are shown against the item captured when the fetch started.
        activity.showTrackInfo(item, result);
    }
    
    /**
     * A kept page replaces any earlier lastBadHtml, and no other sign of the error reaches the
     * activity.
     */
    @Override
    public final void onError(String html, int code)
    {
        // Only an unreadable page or one that is not a status page keeps the error text in
        // lastBadHtml; other errors are dropped.
        if(code == ShoutcastInfoTask.ERROR_NOT_A_STATUS_PAGE ||
                        code == ShoutcastInfoTask.ERROR_UNREADABLE)
            activity.lastBadHtml = html;
    }
    
    Audio551096$PlaylistListenerAdapter(Audio551096 activity, AudioItem item)
    {
        super();
        this.activity = activity;
        this.item = item;   
    }
}
