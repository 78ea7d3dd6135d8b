/*
 * Takes the result of a track info lookup and copies its artist, album and year, plus the
 * AudioItem's title and description, into the Audio208568 fields. It then swaps the getting-info
 * dialog for the track info dialog.
 */
package com.garnotec.ruqyahsyariyyahfullmp3;

final class TrackInfoReceiver implements TrackInfoListener
{
    final Audio208568 audio;
    final AudioItem item;
    
    TrackInfoReceiver(Audio208568 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo track)
    {
        this.audio.removeDialog(Audio208568.DIALOG_GETTING_INFO);
        this.audio.trackInfoTask = null;
        this.audio.trackTitle = this.item.title;
        // A null result gives empty strings, so the dialog shows blanks, the same as
        // TrackInfoFallback.
        if(track != null)
        {
            this.audio.trackArtist = track.artist;
            this.audio.trackAlbum = track.album;
            this.audio.trackYear = track.year;
        }
        else
        {
            this.audio.trackArtist = "";
            this.audio.trackAlbum = "";
            this.audio.trackYear = "";
        }
        this.audio.trackShoutcast = "";
        this.audio.trackDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        // The pending track is cleared only after every field is set, just before the dialog
        // opens.
        this.audio.pendingTrack = null;
        this.audio.showDialog(Audio208568.DIALOG_TRACK_INFO);
    }
}
