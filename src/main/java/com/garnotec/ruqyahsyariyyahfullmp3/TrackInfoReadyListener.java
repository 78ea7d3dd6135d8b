/*
 * Copies fetched track info for one item into the owner's fields, clears the pending metadata
 * task, and swaps dialog 3 for dialog 2.
 */
package com.garnotec.ruqyahsyariyyahfullmp3;

final class TrackInfoReadyListener implements TrackInfoListener {
	final Audio208545 owner;
	final AudioItem item;
	
	TrackInfoReadyListener(final Audio208545 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo ti) {
		owner.removeDialog(3);
		owner.metadataTask = null;
		owner.trackInfoTitle = item.title;

		// A null TrackInfo sets artist, album and year to empty strings, so no values from an
		// earlier track remain.
		if (ti != null) {
			owner.trackInfoArtist = ti.artist;
			owner.trackInfoAlbum = ti.album;
			owner.trackInfoYear = ti.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;

		owner.showingTrackInfo = true;
		owner.gettingTrackInfo = null;
		owner.showDialog(2);

	}
}
