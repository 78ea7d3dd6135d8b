package com.garnotec.ruqyahsyariyyahfullmp3;

/**
 * Shows the info dialog with only the item's title and description when no track info is fetched.
 */
final class ShowTrackInfoTask implements Runnable {
    final Audio208542 audio;
    final AudioItem item;
    ShowTrackInfoTask(Audio208542 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio208542.access$5100(this.audio);
        Audio208542.access$5300(this.audio);
        this.audio.trackInfoTitle = item.title;
        // Cleared so values from an earlier track are not shown.
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = item.description;
        Audio208542.access$4900(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
