/*
 * Runnable that closes dialog 3 and opens the track-info dialog for one item with only its title
 * and description filled in; artist, album, year and shoutcast are blanked.
 */
package com.elvezo.kpopmusiccollection;

final class Audio414899$18 
	implements Runnable 
{
	final Audio414899 owner;
	final AudioItem item;
	
	Audio414899$18(Audio414899 audio414899, AudioItem audioItem)
	{ 
		owner = audio414899;
		item = audioItem; 
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3); owner.stopBlink();
		owner.refreshTrackInfoView();
		owner.trackInfoTitle = item.title; 
		owner.trackInfoArtist = ""; owner.trackInfoAlbum = ""; owner.trackInfoYear = ""; owner.trackInfoShoutcast = ""; owner.trackInfoDescription = item.description;
		owner.applyTrackInfoFields(); owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
