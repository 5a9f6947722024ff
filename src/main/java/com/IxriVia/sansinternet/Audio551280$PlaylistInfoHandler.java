/*
 * Fills Audio551280's track info fields for one item when its tag lookup finishes, taking title
 * and description from the item and the tags from the lookup, then opens dialog 2.
 */
package com.IxriVia.sansinternet;

final class Audio551280$PlaylistInfoHandler
	implements PlaylistInfoCallback
{

	final Audio551280 activity;
	final AudioItem item;

	@Override
	public final void onPlaylistInfo(PlaylistInfo trackinfo)
	{
		// Dialog 3 is dismissed before dialog 2 is filled. A null trackinfo blanks artist, album
		// and year so earlier values never show.
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.trackInfoTitle = item.title;
		if(trackinfo != null)
		{
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// The station field and the scroll position are reset for every track.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		// Both flags are updated before showDialog(2), so the dialog opens with the activity state
		// already set.
		activity.showingTrackInfo = true;
		activity.pendingTrackItem = null;
		activity.showDialog(2);
	}

	Audio551280$PlaylistInfoHandler(Audio551280 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
}
