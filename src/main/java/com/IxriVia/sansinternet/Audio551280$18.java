package com.IxriVia.sansinternet;

final class Audio551280$18
	implements Runnable
{

	final Audio551280 this$0;
	final AudioItem val$item;

	@Override
	public final void run()
	{
		// Same steps as the track info callback, but artist, album and year are always blank
		// because there is no lookup result.
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.pendingTrackItem = null;
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

	Audio551280$18(Audio551280 audio551280, AudioItem audioitem)
	{
		this$0 = audio551280;
		val$item = audioitem;
	}
}
