package com.elvezo.kpopmusiccollection;

final class Audio414899$16 implements HtmlMetadataTask.PlaylistListener 
{
	final Audio414899 this$0;
	final AudioItem val$a;
	
	Audio414899$16(Audio414899 selector, AudioItem item)
	{ 
		super();
		this$0 = selector;
		val$a = item;
	}
	
	@Override
	public final void onPlaylistLoaded(ResolvedTrack resolved) 
	{ 
		this$0.showTrackInfo(val$a, resolved); 
	}
	
	@Override
	public final void onLoadFailed(String badHtml, int status)
	{
		// the response is only kept for failure codes -3 and -1
		if (status == -3 || status == -1)
			this$0.lastBadHtml = badHtml;
	}
}
