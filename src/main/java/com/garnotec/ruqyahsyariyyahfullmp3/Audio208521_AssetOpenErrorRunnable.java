package com.garnotec.ruqyahsyariyyahfullmp3;

/**
 * Fallback when no track info is available. It shows dialog 2 with only the item's title and
 * description, and every other field left empty.
 */
final class Audio208521_AssetOpenErrorRunnable implements Runnable
{
	final Audio208521 activity;
	final AudioItem item;

	Audio208521_AssetOpenErrorRunnable(Audio208521 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(Audio208521.DIALOG_GET_TRACK_INFO); // progress dialog
		activity._getTrackInfoTask = null;
		activity._getTrackInfo = null;
		activity._trackInfoTitle = item.title;
		activity._trackInfoArtist = "";
		activity._trackInfoAlbum = "";
		activity._trackInfoYear = "";
		activity._trackInfoShoutcast = "";
		activity._trackInfoDescription = item.description;
		activity._trackInfoScrollY = 0;
		activity._showingTrackInfo = true;
		activity.showDialog(Audio208521.DIALOG_TRACK_INFO); // track info dialog
	}
}
