/*
 * Runnable that ends a track info lookup on the owning Audio208550 with no TrackInfo. It drops the
 * task and the pending item, takes the title and description from the item, blanks the other
 * fields, and opens TRACK_INFO_DIALOG.
 */
package com.garnotec.ruqyahsyariyyahfullmp3;

final class Audio208550_AssetOpenErrorRunnable implements Runnable {
  final Audio208550 owner;
  final AudioItem item;

  Audio208550_AssetOpenErrorRunnable(Audio208550 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run() {
    owner.removeDialog(Audio208550.GET_TRACK_INFO_DIALOG);
    owner.trackInfoTask = null;
    // The outcome matches Audio208550_AssetInfoCallback given null, except that
    // pendingTrackInfoItem is cleared before the fields are set rather than after.
    owner.pendingTrackInfoItem = null;
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.showDialog(Audio208550.TRACK_INFO_DIALOG);
  }
}
