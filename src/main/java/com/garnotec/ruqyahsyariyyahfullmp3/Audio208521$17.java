package com.garnotec.ruqyahsyariyyahfullmp3;

/**
 * Fills the track info fields from the result and shows dialog 2. A null info leaves artist, album
 * and year as empty strings rather than null.
 */
final class Audio208521$17 implements TrackInfoListener
{
	final Audio208521 activity;
	final AudioItem item;

	Audio208521$17(Audio208521 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		// The progress dialog is removed before the fields are cleared and refilled, so dialog 2
		// opens with the new values.
		activity.removeDialog(3); // progress dialog
		Audio208521.access$5100(activity); // clear track info
		activity.mTrackInfoTitle = item.title;
		if(info != null)
		{
			activity.mTrackInfoArtist = info.artist;
			activity.mTrackInfoAlbum = info.album;
			activity.mTrackInfoYear = info.year;
		}
		else
		{
			activity.mTrackInfoArtist = "";
			activity.mTrackInfoAlbum = "";
			activity.mTrackInfoYear = "";
		}
		activity.mTrackInfoShoutcast = "";
		activity.mTrackInfoDescription = item.description;
		Audio208521.access$4900(activity); // update track info views
		activity.mShowingTrackInfo = true;
		Audio208521.access$5300(activity); // stop refresh animation
		activity.showDialog(2); // track info dialog
	}
}
