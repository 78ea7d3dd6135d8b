package com.garnotec.ruqyahsyariyyahfullmp3;

final class Audio208522_AssetOpenErrorRunnable
    implements Runnable
{

    final Audio208522 this$0;
    final AudioItem val$item;

    Audio208522_AssetOpenErrorRunnable(Audio208522 audio208522, AudioItem audioitem)
    {
        this$0 = audio208522;
        val$item = audioitem;
    }

    /**
     * Shows dialog 2 with just the item's title and description. Fields from the previous item are
     * blanked and the old dialog removed first, so no stale values remain.
     */
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.pendingTrackItem = null;
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
