package com.garnotec.ruqyahsyariyyahfullmp3;

/**
 * Fills the track info fields from the tags read for one audio item, then shows the info dialog.
 */
final class AssetInfoCallback implements TrackInfoListener {
	final Audio208515 owner;
	final AudioItem item;

	AssetInfoCallback(Audio208515 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is dismissed before dialog 2 is shown.
		owner.removeDialog(3);
		owner.trackInfoTask = null;

		owner.trackInfoTitle = item.title;
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			// Cleared so that values from the previous track are not left showing.
			owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;

		owner.pendingTrackInfo = null;

		owner.showDialog(2);
	}
}
