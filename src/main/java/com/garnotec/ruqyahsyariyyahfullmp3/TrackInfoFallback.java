package com.garnotec.ruqyahsyariyyahfullmp3;

/**
 * Shows the track info dialog with only the item's title and description when tags are not used.
 */
final class TrackInfoFallback implements Runnable
{
    final Audio208568 audio;
    final AudioItem item;
    
    TrackInfoFallback(Audio208568 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void run()
    {
        this.audio.removeDialog(3);
        Audio208568.hideTrackInfoLoading(this.audio);
        // Views are refreshed before the fields are set here, unlike TrackInfoReceiver, which
        // refreshes after.
        Audio208568.refreshTrackInfoViews(this.audio);
        this.audio.trackTitle = this.item.title;
        this.audio.trackArtist = "";
        this.audio.trackAlbum = "";
        this.audio.trackYear = "";
        this.audio.trackShoutcast = "";
        this.audio.trackDescription = this.item.description;
        Audio208568.updateTrackInfoFields(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
