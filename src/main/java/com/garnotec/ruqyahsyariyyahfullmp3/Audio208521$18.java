package com.garnotec.ruqyahsyariyyahfullmp3;

/**
 * Fallback when no track info is available. It shows dialog 2 with only the item's title and
 * description, and every other field left empty.
 */
final class Audio208521$18 implements Runnable
{
	final Audio208521 activity;
	final AudioItem item;

	Audio208521$18(Audio208521 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3); // progress dialog
		Audio208521.access$5100(activity); // clear track info
		Audio208521.access$5300(activity); // stop refresh animation
		activity.mTrackInfoTitle = item.title;
		activity.mTrackInfoArtist = "";
		activity.mTrackInfoAlbum = "";
		activity.mTrackInfoYear = "";
		activity.mTrackInfoShoutcast = "";
		activity.mTrackInfoDescription = item.description;
		Audio208521.access$4900(activity); // update track info views
		activity.mShowingTrackInfo = true;
		activity.showDialog(2); // track info dialog
	}
}
