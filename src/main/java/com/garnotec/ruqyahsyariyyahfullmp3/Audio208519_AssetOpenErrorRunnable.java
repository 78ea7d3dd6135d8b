package com.garnotec.ruqyahsyariyyahfullmp3;

/**
 * Fallback that shows the item's title and description with every other field blank, replacing
 * dialog 3 with dialog 2.
 */
final class Audio208519_AssetOpenErrorRunnable implements Runnable {
	final Audio208519 activity;

	final AudioItem audioItem;
	
	Audio208519_AssetOpenErrorRunnable(Audio208519 activity, AudioItem audioItem)
	{
		this.activity = activity;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void run()
						{
						activity.removeDialog(Audio208519.DIALOG_GET_TRACK_INFO);
						activity.trackInfoTask = null;
						activity.pendingTrackItem = null;
						activity.trackInfoTitle = audioItem.title;
						activity.trackInfoArtist = "";
						activity.trackInfoAlbum = "";
						activity.trackInfoYear = "";
						activity.trackInfoShoutcast = "";
						activity.trackInfoDescription = audioItem.description;
						activity.trackInfoScrollY = 0;
						activity.showingTrackInfo = true;
						activity.showDialog(Audio208519.DIALOG_SHOW_TRACK_INFO);
	}

}
