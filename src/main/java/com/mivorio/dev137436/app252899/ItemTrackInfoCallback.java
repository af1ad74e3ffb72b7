/*
 * Fills the radio's track-info fields from a lookup result for one item, after removing dialog 3
 * and clearing the pending request, then refreshes the views and shows dialog 2.
 */
package com.mivorio.dev137436.app252899;

final class ItemTrackInfoCallback implements TrackInfoCallback {
	final Radio84790 radio;
	final AudioItem item;

	ItemTrackInfoCallback(Radio84790 radio84790, AudioItem audioItem) {
		radio = radio84790;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
	    radio.removeDialog(3);
	    radio.clearTrackInfoRequest();
	    radio.trackInfoTitle = item.title;
	    // Title and description always come from the item, while artist, album and year come from
	    // the result.
	    if (trackInfo != null) {
	        radio.trackInfoArtist = trackInfo.artist;
	        radio.trackInfoAlbum = trackInfo.album;
	        radio.trackInfoYear = trackInfo.year;
	    }
	    else {
	        radio.trackInfoArtist = "";
	        radio.trackInfoAlbum = "";
	        radio.trackInfoYear = "";
	    }
	    radio.trackInfoShoutcast = "";
	    radio.trackInfoDescription = item.description;
	    radio.resetTrackInfoScroll();
	    radio.showingTrackInfo = true;
	    radio.refreshTrackInfoViews();
	    radio.showDialog(2);
	}
}
