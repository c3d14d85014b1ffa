package com.elvezo.kpopmusiccollection;

final class Audio414899$18 
	implements Runnable 
{
	final Audio414899 this$0;
	final AudioItem val$a;
	
	Audio414899$18(Audio414899 selector, AudioItem item)
	{ 
		super();
		this$0 = selector;
		val$a = item; 
	}
	
	/**
	 * Fallback that opens the info dialog with only the item's own title and description, every
	 * fetched field left blank.
	 */
	@Override
	public final void run()
	{
		this$0.removeDialog(3); this$0.stopTitleBlink();
		this$0.refreshTrackInfoView();
		this$0.trackInfoTitle = val$a.title; 
		this$0.trackInfoArtist = ""; this$0.trackInfoAlbum = ""; this$0.trackInfoYear = ""; this$0.trackInfoShoutcast = ""; this$0.trackInfoDescription = val$a.description;
		this$0.applyTrackInfoFields(); this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
