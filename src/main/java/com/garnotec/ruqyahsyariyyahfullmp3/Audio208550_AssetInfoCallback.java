/*
 * Takes a track info lookup result for one AudioItem, fills the owning Audio208550's track info
 * fields from it, and replaces GET_TRACK_INFO_DIALOG with TRACK_INFO_DIALOG. trackInfoTask and
 * pendingTrackInfoItem are set to null before the dialog opens.
 */
package com.garnotec.ruqyahsyariyyahfullmp3;

final class Audio208550_AssetInfoCallback implements TrackInfoListener {
  final Audio208550 owner;
  final AudioItem item;

  Audio208550_AssetInfoCallback(Audio208550 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    owner.removeDialog(Audio208550.GET_TRACK_INFO_DIALOG);
    owner.trackInfoTask = null;
    owner.trackInfoTitle = item.title;
    if(trackInfo != null) {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.pendingTrackInfoItem = null;
    owner.showDialog(Audio208550.TRACK_INFO_DIALOG);
  }
}
