/*
 * Passes on the station page lookup for one Audio551280 track: a result goes to showTrackInfo with
 * the item captured at construction, and some errors keep their page text.
 */
package com.IxriVia.sansinternet;

final class Audio551280$PlaylistListenerAdapter
	implements ShoutcastInfoTask.PlaylistListener
{

	final Audio551280 activity;
	final AudioItem item;

	@Override
	public final void onResult(PlaylistResult result)
	{
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int code)
	{
		// Only an unreadable page or one that is not a status page keeps the text in lastHtml.
		// Every other code is ignored.
		switch(code)
		{
		default:
			return;

		case ShoutcastInfoTask.ERROR_NOT_A_STATUS_PAGE:
		case ShoutcastInfoTask.ERROR_UNREADABLE:
			// Replaces any earlier lastHtml.
			activity.lastHtml = html;
			break;
		}
	}

	Audio551280$PlaylistListenerAdapter(Audio551280 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
}
