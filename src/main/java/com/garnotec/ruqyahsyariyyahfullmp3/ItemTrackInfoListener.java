/*
 * Fills the track-info fields of the Audio208542 instance when track info for one item arrives,
 * then replaces dialog 3 with dialog 2 to show them.
 */
package com.garnotec.ruqyahsyariyyahfullmp3;

final class ItemTrackInfoListener implements TrackInfoListener {
    final Audio208542 audio;
    final AudioItem item;
    ItemTrackInfoListener(Audio208542 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        this.audio.removeDialog(3);
        this.audio.infoTask = null;
        this.audio.trackInfoTitle = item.title;
        // A null TrackInfo still shows the dialog, with empty artist, album and year. The title
        // and description always come from the item.
        if (ti != null) {
            this.audio.trackInfoArtist = ti.artist;
            this.audio.trackInfoAlbum = ti.album;
            this.audio.trackInfoYear = ti.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // All fields, the scroll position and pendingInfoItem are set before showDialog(2), so the
        // dialog shows this item from the top.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.pendingInfoItem = null;
        this.audio.showDialog(2);
    }
}
