/*
 * A Runnable that shows the track-info dialog with only the audio item's title and description,
 * after clearing the activity's pending task and item and blanking the remaining fields.
 */
package com.IxriVia.sansinternet;

final class Audio550924$ShowTrackInfoRunnable
	implements Runnable
{
	Audio550924$ShowTrackInfoRunnable(Audio550932 aActivity, AudioItem aAudioItem)
	{
		activity = aActivity;
		audioItem = aAudioItem;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(Audio550932.DIALOG_GETTING_TRACK_INFO);
		activity.infoTask = null;
		activity.trackInfoItem = null;
		activity.trackInfoTitle = audioItem.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(Audio550932.DIALOG_TRACK_INFO);
	}

	final Audio550932 activity;
	final AudioItem audioItem;
}
