package com.elvezo.kpopmusiccollection;

final class Audio414899$17 implements TrackInfoCallback 
{
	final Audio414899 this$0;
	final AudioItem val$a;
	
	Audio414899$17(Audio414899 selector, AudioItem item)
	{ 
		super();
		this$0 = selector;
		val$a = item;
	}
	
	/**
	 * Runs once track info arrives; a null info still opens the info dialog, with blank artist,
	 * album and year.
	 */
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		this$0.removeDialog(3);
		this$0.stopTitleBlink();
		// The title and description always come from the item itself, never from the fetched info.
		this$0.trackInfoTitle = val$a.title; 
		if (info != null)
		{
			this$0.trackInfoArtist = info.artist; this$0.trackInfoAlbum = info.album; this$0.trackInfoYear = info.year;
		}
		else
		{
			this$0.trackInfoArtist = ""; this$0.trackInfoAlbum = ""; this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = ""; this$0.trackInfoDescription = val$a.description; 
		// The fields are copied into the view before the flag is set and the dialog is shown, so
		// dialog 2 never opens with stale text.
		this$0.applyTrackInfoFields(); 
		this$0.showingTrackInfo = true;
		this$0.refreshTrackInfoView();
		this$0.showDialog(2);
	}
}
