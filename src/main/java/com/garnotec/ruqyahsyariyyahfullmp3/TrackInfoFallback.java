/*
 * Opens the track info dialog using only the AudioItem's title and description. It closes the
 * getting-info dialog, clears the lookup task, and leaves artist, album, year and shoutcast empty.
 */
package com.garnotec.ruqyahsyariyyahfullmp3;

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
        this.audio.removeDialog(Audio208568.DIALOG_GETTING_INFO);
        this.audio.trackInfoTask = null;
        // The pending track is cleared before the fields are set here, unlike TrackInfoReceiver,
        // which clears it after.
        this.audio.pendingTrack = null;
        this.audio.trackTitle = this.item.title;
        this.audio.trackArtist = "";
        this.audio.trackAlbum = "";
        this.audio.trackYear = "";
        this.audio.trackShoutcast = "";
        this.audio.trackDescription = this.item.description;
        // Resets the scroll, so the dialog opens at the top.
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(Audio208568.DIALOG_TRACK_INFO);
    }
}
