/*
 * Opens Audio551280's dialog 2 for an item with only its title and description, after dismissing
 * dialog 3.
 */
package com.IxriVia.sansinternet;

final class Audio551280$ShowTrackInfoRunnable
	implements Runnable
{

	final Audio551280 activity;
	final AudioItem item;

	@Override
	public final void run()
	{
		// Same steps as the track info callback, but artist, album and year are always blank
		// because there is no lookup result.
		activity.removeDialog(3);
		// Clearing the task and the pending item leaves no request marked as running.
		activity.trackInfoTask = null;
		activity.pendingTrackItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// The dialog always opens scrolled to the top.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	Audio551280$ShowTrackInfoRunnable(Audio551280 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
}
