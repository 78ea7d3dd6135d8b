/*
 * Receives TrackInfo for an item, dismisses dialog 3, clears the pending task and item, and fills
 * the Audio208540 track-info fields before showing dialog 2.
 */
package com.garnotec.ruqyahsyariyyahfullmp3;

final class TrackInfoCallback implements TrackInfoListener {

	final Audio208540 audio;
	final AudioItem item;

	TrackInfoCallback(Audio208540 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.audio.removeDialog(3);
		this.audio.trackInfoTask = null;
		
		this.audio.trackInfoTitle = this.item.title;
		// A null result still shows the dialog, with artist, album and year left blank; title and
		// description always come from the item.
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
		this.audio.gettingTrackItem = null;
		this.audio.showDialog(2);

	}
}
