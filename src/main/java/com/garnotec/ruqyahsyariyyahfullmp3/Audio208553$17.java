package com.garnotec.ruqyahsyariyyahfullmp3;

/**
 * Fills the track-info fields, then shows dialog 2. Dialog 3 is removed first so the two are not
 * both open.
 */
final class Audio208553$17 implements TrackInfoListener {
	final Audio208553 audio;
	final AudioItem item;

	Audio208553$17(final Audio208553 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
		this.audio.removeDialog(3);
		Audio208553.hideRefreshAction(this.audio);
		this.audio.trackInfoTitle = this.item.title;
		// A null TrackInfo still opens the dialog, with the artist, album and year fields left
		// blank.
		if (trackInfo != null) {
			this.audio.trackInfoArtist = trackInfo.artist;
			this.audio.trackInfoAlbum = trackInfo.album;
			this.audio.trackInfoYear = trackInfo.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		Audio208553.updateTrackInfoViews(this.audio);
		// The flag is set before the menu refresh, which can depend on it.
		this.audio.showingTrackInfo = true;
		Audio208553.refreshTrackInfoMenu(this.audio);
		this.audio.showDialog(2);
	}
}
