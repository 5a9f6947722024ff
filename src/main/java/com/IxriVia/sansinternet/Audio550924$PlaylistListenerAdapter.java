package com.IxriVia.sansinternet;

/**
 * Passes a playlist request's status text and result to the activity for one audio item.
 */
final class Audio550924$PlaylistListenerAdapter
	implements ShoutcastInfoTask.PlaylistListener
{
	Audio550924$PlaylistListenerAdapter(Audio550932 aActivity, AudioItem aAudioItem)
	{
		activity = aActivity;
		audioItem = aAudioItem;
	}

	@Override
	public final void onError(String state, int eventCode)
	{
		// Only codes -1 and -3 keep the reported text
		if (eventCode != -3 && eventCode != -1) {
			return;
		}
		activity.lastBadHtml = state;
	}

	@Override
	public final void onResult(PlaylistResult result)
	{
		activity.showTrackInfo(audioItem, result);
	}

	final Audio550932 activity;
	final AudioItem audioItem;
}
