package com.garnotec.ruqyahsyariyyahfullmp3;

/**
 * Fallback that shows only the item's own title and description, with blank metadata.
 */
final class Audio208553$18 implements Runnable {
	final Audio208553 audio;
	final AudioItem item;

	Audio208553$18(final Audio208553 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Audio208553.hideRefreshAction(this.audio);
		// Here the menu is refreshed before showingTrackInfo is set, which is the reverse of the
		// order in the TrackInfoListener.
		Audio208553.refreshTrackInfoMenu(this.audio);
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		Audio208553.updateTrackInfoViews(this.audio);
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
