/*
 * Shows the track-info dialog for one item without lookup data: it removes dialog 3, clears the
 * pending request, refreshes the views, then fills only the title and description from the item
 * and blanks artist, album, year and shoutcast before showing dialog 2.
 */
package com.mivorio.dev137436.app252899;

final class ItemTrackInfoShowRunnable implements Runnable {
	final Radio84790 radio;
	final AudioItem item;

	ItemTrackInfoShowRunnable(Radio84790 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
	    this.radio.removeDialog(3);
	    this.radio.clearTrackInfoRequest();
	    this.radio.refreshTrackInfoViews();
	    this.radio.trackInfoTitle = this.item.title;
	    this.radio.trackInfoArtist = "";
	    this.radio.trackInfoAlbum = "";
	    this.radio.trackInfoYear = "";
	    this.radio.trackInfoShoutcast = "";
	    this.radio.trackInfoDescription = this.item.description;
	    this.radio.resetTrackInfoScroll();
	    this.radio.showingTrackInfo = true;
	    this.radio.showDialog(2);
	}
}
