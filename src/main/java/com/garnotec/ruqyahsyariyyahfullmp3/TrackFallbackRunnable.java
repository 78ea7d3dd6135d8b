/*
 * Shows track details taken only from the audio item: it removes dialog 3, clears the running task
 * and pending track, then opens dialog 2 with these values.
 */
package com.garnotec.ruqyahsyariyyahfullmp3;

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
		activity.trackInfoTask = null;
		// Cleared before the fields are set, the reverse of TrackInfoCallback.
		activity.pendingTrack = null;
		activity.trackInfoTitle = item.title;
		// Fields the item does not supply are blanked so values from an earlier track are not
		// shown.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
