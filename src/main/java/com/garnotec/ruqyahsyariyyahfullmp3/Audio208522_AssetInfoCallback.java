package com.garnotec.ruqyahsyariyyahfullmp3;

final class Audio208522_AssetInfoCallback
    implements TrackInfoListener
{

    final Audio208522 this$0;
    final AudioItem val$item;

    Audio208522_AssetInfoCallback(Audio208522 audio208522, AudioItem audioitem)
    {
        this$0 = audio208522;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed and the task field cleared before dialog 2 opens, so only one of
        // the two is shown.
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.trackInfoTitle = val$item.title;
        // A null trackinfo still opens the dialog, with empty artist, album and year, instead of
        // failing.
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Always blank on this path, and the scroll offset is reset so that the view does not keep
        // an earlier item's position.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.pendingTrackItem = null;
        this$0.showDialog(2);
    }
}
