package com.garnotec.ruqyahsyariyyahfullmp3;

final class Audio208522_AssetOpenErrorRunnable
    implements Runnable
{

    final Audio208522 activity;
    final AudioItem item;

    Audio208522_AssetOpenErrorRunnable(Audio208522 audio208522, AudioItem audioitem)
    {
        activity = audio208522;
        item = audioitem;
    }

    /**
     * Shows dialog 2 with just the item's title and description. Fields from the previous item are
     * blanked and the old dialog removed first, so no stale values remain.
     */
    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingTrackItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
