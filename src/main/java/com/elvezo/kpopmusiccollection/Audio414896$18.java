/*
 * Runnable that shows dialog 2 with only the item's title and description after closing dialog 3
 * and stopping the metadata fetch; it calls prepareTrackInfoDialog before setting the fields.
 */
package com.elvezo.kpopmusiccollection;

final class Audio414896$18 implements Runnable {
	final Audio414896 owner;
	final AudioItem item;

	Audio414896$18(Audio414896 audio414896, AudioItem audioitem) {
		owner = audio414896;
		item = audioitem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.cancelFetchHtmlMetadata();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.cancelDownloadDialogIfShowing();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
