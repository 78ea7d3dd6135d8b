package com.garnotec.ruqyahsyariyyahfullmp3;

/**
 * Shows the track info dialog with only the item's own title and description, with no fetched
 * info.
 */
final
class TrackFallbackRunnable implements Runnable {
	final Audio208548 activity;
	final AudioItem item;

	TrackFallbackRunnable(final Audio208548 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public
	void run() {
		activity.removeDialog(3);
		activity.resetTrackInfo();
		// Prepared before the fields are set, the reverse of TrackInfoCallback.
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
