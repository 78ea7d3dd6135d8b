package com.garnotec.ruqyahsyariyyahfullmp3;

/**
 * Fills in and shows the track info dialog once the track info has been fetched.
 */
final
class TrackInfoCallback implements TrackInfoListener {
	final Audio208548 activity;
	final AudioItem item;

	TrackInfoCallback(final Audio208548 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public
	void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is replaced by dialog 2 once the info arrives. A null trackInfo still opens the
		// dialog, with the artist, album and year left blank.
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.trackInfoTitle = item.title;

		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}

		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		// Here the dialog is prepared after the fields are filled.
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}
}
