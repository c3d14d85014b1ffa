/*
 * Callback that fills the owner's track-info fields, taking the title and description from the
 * item and artist, album and year from the received info, and then shows dialog 2 after closing
 * dialog 3.
 */
package com.elvezo.kpopmusiccollection;

final class Audio414899$17 implements TrackInfoCallback 
{
	final Audio414899 owner;
	final AudioItem item;
	
	Audio414899$17(Audio414899 audio414899, AudioItem audioItem)
	{ 
		owner = audio414899;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		owner.removeDialog(3);
		owner.stopBlink();
		owner.trackInfoTitle = item.title; 
		if (info != null)
		{
			owner.trackInfoArtist = info.artist; owner.trackInfoAlbum = info.album; owner.trackInfoYear = info.year;
		}
		else
		{
			// A null info still opens the dialog, with these fields blanked so values from an
			// earlier track are not shown.
			owner.trackInfoArtist = ""; owner.trackInfoAlbum = ""; owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = ""; owner.trackInfoDescription = item.description; 
		owner.applyTrackInfoFields(); 
		owner.showingTrackInfo = true;
		owner.refreshTrackInfoView();
		owner.showDialog(2);
	}
}
