package com.IxriVia.sansinternet;

final class Audio551280$17
	implements PlaylistInfoCallback
{

	final Audio551280 this$0;
	final AudioItem val$item;

	@Override
	public final void onPlaylistInfo(PlaylistInfo trackinfo)
	{
		// Dialog 3 is dismissed before dialog 2 is filled. A null trackinfo blanks artist, album
		// and year so earlier values never show.
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.trackInfoTitle = val$item.title;
		if(trackinfo != null)
		{
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.pendingTrackItem = null;
		this$0.showDialog(2);
	}

	Audio551280$17(Audio551280 audio551280, AudioItem audioitem)
	{
		this$0 = audio551280;
		val$item = audioitem;
	}
}
