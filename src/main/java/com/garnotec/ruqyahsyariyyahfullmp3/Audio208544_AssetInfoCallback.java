package com.garnotec.ruqyahsyariyyahfullmp3;

/**
 * Shows the track info dialog for one item once its lookup returns.
 */
final class Audio208544_AssetInfoCallback implements TrackInfoListener {
	final Audio208544 audio_id208544;  
	final AudioItem item;

	Audio208544_AssetInfoCallback(Audio208544 audio_id208544, AudioItem item) {
		this.audio_id208544 = audio_id208544;
		this.item = item;
	}  

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) { 
		// Dialog 3 is removed before dialog 2 is shown.
		audio_id208544.removeDialog(Audio208544.DIALOG_GET_TRACKINFO);
		audio_id208544.trackInfoTask = null;

		audio_id208544.trackInfoTitle = item.title;

		// A null result still opens the dialog, with artist, album and year blanked rather than
		// left from a previous track.
		if (null != trackInfo) {
			audio_id208544.trackInfoArtist = trackInfo.artist;
			audio_id208544.trackInfoAlbum = trackInfo.album;
			audio_id208544.trackInfoYear = trackInfo.year;
		} else {
			audio_id208544.trackInfoArtist = "";
			audio_id208544.trackInfoAlbum = "";
			audio_id208544.trackInfoYear = "";
		}

		audio_id208544.trackInfoShoutcast = "";
		audio_id208544.trackInfoDescription = item.description;

		audio_id208544.trackInfoScrollY = 0;
		audio_id208544.showingTrackInfo = true;

		// The fields are filled and the scroll reset before showDialog so the dialog opens with
		// this track's values.
		audio_id208544.pendingTrackInfoItem = null;
		audio_id208544.showDialog(Audio208544.DIALOG_TRACKINFO);

	}  
}
