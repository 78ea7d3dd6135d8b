package com.garnotec.ruqyahsyariyyahfullmp3;

/**
 * Fills the track-info fields for one item and shows dialog 2 in place of dialog 3.
 */
final class Audio208519_AssetInfoCallback implements TrackInfoListener {
	final Audio208519 activity;

	final AudioItem audioItem;
	
	Audio208519_AssetInfoCallback(Audio208519 activity, AudioItem audioItem)
	{
		this.activity = activity;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void onTrackInfo ( TrackInfo trackInfo)
						{					
		activity.removeDialog(Audio208519.DIALOG_GET_TRACK_INFO);
		activity.trackInfoTask = null;
		activity.trackInfoTitle = audioItem.title;
		
		// A null trackInfo still shows the dialog, with empty artist, album and year fields.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// The item's own title and description are always used, whatever trackInfo holds.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.pendingTrackItem = null;
		activity.showDialog(Audio208519.DIALOG_SHOW_TRACK_INFO);
	}

}
