package com.garnotec.ruqyahsyariyyahfullmp3;

/**
 * Fills the track info fields from the result and shows dialog 2. A null info leaves artist, album
 * and year as empty strings rather than null.
 */
final class Audio208521_AssetInfoCallback implements TrackInfoListener
{
	final Audio208521 activity;
	final AudioItem item;

	Audio208521_AssetInfoCallback(Audio208521 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		// The progress dialog is removed before the fields are cleared and refilled, so dialog 2
		// opens with the new values.
		activity.removeDialog(Audio208521.DIALOG_GET_TRACK_INFO); // progress dialog
		activity._getTrackInfoTask = null;
		activity._trackInfoTitle = item.title;
		if(info != null)
		{
			activity._trackInfoArtist = info.artist;
			activity._trackInfoAlbum = info.album;
			activity._trackInfoYear = info.year;
		}
		else
		{
			activity._trackInfoArtist = "";
			activity._trackInfoAlbum = "";
			activity._trackInfoYear = "";
		}
		activity._trackInfoShoutcast = "";
		activity._trackInfoDescription = item.description;
		activity._trackInfoScrollY = 0;
		activity._showingTrackInfo = true;
		activity._getTrackInfo = null;
		activity.showDialog(Audio208521.DIALOG_TRACK_INFO); // track info dialog
	}
}
