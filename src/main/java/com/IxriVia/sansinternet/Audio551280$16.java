package com.IxriVia.sansinternet;

final class Audio551280$16
	implements ShoutcastInfoTask.PlaylistListener
{

	final Audio551280 this$0;
	final AudioItem val$item;

	@Override
	public final void onResult(PlaylistResult streamstats)
	{
		this$0.showTrackInfo(val$item, streamstats);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only codes -3 and -1 keep the text in lastHtml. Every other code is ignored.
		switch(i)
		{
		case -2: 
		case 0:
		case 1:
		default:
			return;

		case -3: 
		case -1: 
			this$0.lastHtml = s;
			break;
		}
	}

	Audio551280$16(Audio551280 audio551280, AudioItem audioitem)
	{
		this$0 = audio551280;
		val$item = audioitem;
	}
}
