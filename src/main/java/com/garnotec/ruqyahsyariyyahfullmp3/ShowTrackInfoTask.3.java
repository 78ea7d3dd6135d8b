package com.garnotec.ruqyahsyariyyahfullmp3;

final class ShowTrackInfoTask implements Runnable {
	final Audio208545 owner;
	final AudioItem item;

	ShowTrackInfoTask(final Audio208545 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same as TrackInfoReadyListener with no fetched info, but here the dialog is prepared
		// before the fields are filled.
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
	
}
