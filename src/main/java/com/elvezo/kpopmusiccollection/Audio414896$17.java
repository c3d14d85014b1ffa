/*
 * Callback for track info: it closes dialog 3, stops the HTML metadata fetch and fills the owner's
 * track-info fields from the item and the result, blanking artist, album and year when the result
 * is null, then prepares and shows dialog 2.
 */
package com.elvezo.kpopmusiccollection;

final class Audio414896$17 implements TrackInfoCallback {
	final Audio414896 owner;
	final AudioItem item;

	Audio414896$17(Audio414896 audio414896, AudioItem audioitem) {
		owner = audio414896;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		owner.removeDialog(3);
		owner.cancelFetchHtmlMetadata();
		owner.trackInfoTitle = item.title;
		if(trackinfo != null) {
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.cancelDownloadDialogIfShowing();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
