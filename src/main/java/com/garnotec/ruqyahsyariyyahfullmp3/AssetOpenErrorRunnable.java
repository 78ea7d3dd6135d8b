package com.garnotec.ruqyahsyariyyahfullmp3;

/**
 * Shows the track info dialog using only the item's title and description, when the asset could
 * not be opened to read its tags.
 */
final class AssetOpenErrorRunnable implements Runnable {
	final Audio208515 owner;
	final AudioItem item;

	AssetOpenErrorRunnable(Audio208515 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrackInfo = null;

		owner.trackInfoTitle = item.title;
		// All read fields are blanked because no track info is available on this path.
		owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear = owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;

		owner.showDialog(2);
	}
}
