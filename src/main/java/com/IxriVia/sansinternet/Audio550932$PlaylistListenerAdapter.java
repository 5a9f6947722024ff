package com.IxriVia.sansinternet;

/**
 * Passes a playlist request's status text and result to the activity for one audio item.
 */
final class Audio550932$PlaylistListenerAdapter
	implements ShoutcastInfoTask.PlaylistListener
{
	Audio550932$PlaylistListenerAdapter(Audio550932 aActivity, AudioItem aAudioItem)
	{
		activity = aActivity;
		audioItem = aAudioItem;
	}

	@Override
	public final void onError(String html, int errorCode)
	{
		// Only an unreadable page or one that is not a status page keeps the reported text
		if (errorCode != ShoutcastInfoTask.ERROR_NOT_A_STATUS_PAGE && errorCode != ShoutcastInfoTask.ERROR_UNREADABLE) {
			return;
		}
		activity.lastBadHtml = html;
	}

	@Override
	public final void onResult(PlaylistResult result)
	{
		activity.showTrackInfo(audioItem, result);
	}

	final Audio550932 activity;
	final AudioItem audioItem;
}
