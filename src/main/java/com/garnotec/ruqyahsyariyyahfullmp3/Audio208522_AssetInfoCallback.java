package com.garnotec.ruqyahsyariyyahfullmp3;

final class Audio208522_AssetInfoCallback
    implements TrackInfoListener
{

    final Audio208522 activity;
    final AudioItem item;

    Audio208522_AssetInfoCallback(Audio208522 audio208522, AudioItem audioitem)
    {
        activity = audio208522;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed and the task field cleared before dialog 2 opens, so only one of
        // the two is shown.
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoTitle = item.title;
        // A null trackinfo still opens the dialog, with empty artist, album and year, instead of
        // failing.
        if (trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Always blank on this path, and the scroll offset is reset so that the view does not keep
        // an earlier item's position.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingTrackItem = null;
        activity.showDialog(2);
    }
}
