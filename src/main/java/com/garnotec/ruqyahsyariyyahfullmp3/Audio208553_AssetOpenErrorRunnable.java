/*
 * Runnable that ends a track info lookup on the owning Audio208553 with no TrackInfo. It closes
 * dialog 3, drops the task and the pending item, keeps only the item's title and description, and
 * opens dialog 2.
 */
package com.garnotec.ruqyahsyariyyahfullmp3;

final class Audio208553_AssetOpenErrorRunnable implements Runnable {
	final Audio208553 audio;
	final AudioItem item;

	Audio208553_AssetOpenErrorRunnable(final Audio208553 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		this.audio.trackInfoTask = null;
		this.audio.pendingTrackInfoItem = null;
		this.audio.trackInfoTitle = this.item.title;
		// This clears the same fields as the null case in Audio208553_AssetInfoCallback, and also
		// blanks the shoutcast field.
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.trackInfoScrollY = 0;
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
