/*
 * Listener tied to one audio item: a loaded playlist result is handed to the owner's track-info
 * display, and for some failure statuses the failing response text is stored on the owner.
 */
package com.elvezo.kpopmusiccollection;

final class Audio414899$16 implements HtmlMetadataTask.PlaylistListener 
{
	final Audio414899 owner;
	final AudioItem item;
	
	Audio414899$16(Audio414899 audio414899, AudioItem audioItem)
	{ 
		owner = audio414899;
		item = audioItem;
	}
	
	@Override
	public final void onPlaylistLoaded(ResolvedTrack resolved) 
	{ 
		owner.showTrackInfo(item, resolved); 
	}
	
	@Override
	public final void onLoadFailed(String badHtml, int status)
	{
		// the response is only kept for failure codes -3 and -1
		if (status == -3 || status == -1)
			owner.lastBadHtml = badHtml;
	}
}
