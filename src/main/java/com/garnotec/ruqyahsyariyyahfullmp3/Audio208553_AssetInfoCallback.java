/*
 * Takes a track info lookup result for one AudioItem and writes it into the owning Audio208553's
 * track info fields. It then removes dialog 3, clears trackInfoTask and pendingTrackInfoItem, and
 * opens dialog 2.
 */
package com.garnotec.ruqyahsyariyyahfullmp3;

final class Audio208553_AssetInfoCallback implements TrackInfoListener {
	final Audio208553 audio;
	final AudioItem item;

	Audio208553_AssetInfoCallback(final Audio208553 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.audio.removeDialog(3);
		this.audio.trackInfoTask = null;
		this.audio.trackInfoTitle = this.item.title;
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
		this.audio.trackInfoScrollY = 0;
		this.audio.showingTrackInfo = true;
		this.audio.pendingTrackInfoItem = null;
		this.audio.showDialog(2);
	}
}
