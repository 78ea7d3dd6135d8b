package com.garnotec.ruqyahsyariyyahfullmp3;

/**
 * Shows the track info dialog with only the item's own title and description.
 */
final class Audio208544_AssetOpenErrorRunnable implements Runnable {
	final Audio208544 audio_id208544;  
	final AudioItem item;

	Audio208544_AssetOpenErrorRunnable(Audio208544 audio_id208544, AudioItem item) {
		this.audio_id208544 = audio_id208544;
		this.item = item;
	}  

	@Override
	public final void run() {
		audio_id208544.removeDialog(Audio208544.DIALOG_GET_TRACKINFO);
		audio_id208544.trackInfoTask = null;
		// Here the pending item is cleared before the fields are set; the scroll reset afterwards
		// opens the dialog at the top.
		audio_id208544.pendingTrackInfoItem = null;
		audio_id208544.trackInfoTitle = item.title;
		audio_id208544.trackInfoArtist = "";
		audio_id208544.trackInfoAlbum = "";
		audio_id208544.trackInfoYear = "";
		audio_id208544.trackInfoShoutcast = "";
		audio_id208544.trackInfoDescription = item.description;
		audio_id208544.trackInfoScrollY = 0;
		audio_id208544.showingTrackInfo = true;
		audio_id208544.showDialog(Audio208544.DIALOG_TRACKINFO);
	}  
}
