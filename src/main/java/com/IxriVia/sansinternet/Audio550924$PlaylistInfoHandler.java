/*
 * A callback that, once playlist info arrives, closes the progress dialog, clears the activity's
 * pending task and item, fills its track-info fields from the audio item and the result, and opens
 * the track-info dialog.
 */
package com.IxriVia.sansinternet;

final class Audio550924$PlaylistInfoHandler
	implements PlaylistInfoCallback
{
	Audio550924$PlaylistInfoHandler(Audio550932 aActivity, AudioItem aAudioItem)
	{
		activity = aActivity;
		audioItem = aAudioItem;
	}

	@Override
	public final void onPlaylistInfo(PlaylistInfo result)
	{
		activity.removeDialog(Audio550932.DIALOG_GETTING_TRACK_INFO);
		activity.infoTask = null;
		activity.trackInfoItem = null;
		activity.trackInfoTitle = audioItem.title;
		// A null result still shows the dialog, but with blank artist, album and year.
		if(result != null)
		{
			activity.trackInfoArtist = result.artist;
			activity.trackInfoAlbum = result.album;
			activity.trackInfoYear = result.year;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(Audio550932.DIALOG_TRACK_INFO);
	}

	final Audio550932 activity;
	final AudioItem audioItem;
}
