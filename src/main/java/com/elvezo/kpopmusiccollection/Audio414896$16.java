package com.elvezo.kpopmusiccollection;

/**
 * Playlist callback that shows track info for the captured item once loading succeeds.
 */
final class Audio414896$16 implements HtmlMetadataTask.PlaylistListener {
	final Audio414896 owner;
	final AudioItem item;

	Audio414896$16(Audio414896 audio414896, AudioItem audioitem) {
		owner = audio414896;
		item = audioitem;
	}

	@Override
	public final void onPlaylistLoaded(ResolvedTrack resolvedtrack) {
		owner.showTrackInfo(item, resolvedtrack);
	}

	@Override
	public final void onLoadFailed(String badHtml, int code) {
		// Only failure codes -3 and -1 keep the HTML passed in badHtml; other codes leave
		// lastBadHtml unchanged.
		if(code == -3 || code == -1)
			owner.lastBadHtml = badHtml;
	}
}
