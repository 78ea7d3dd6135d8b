/*
 * Runnable that ends a track info lookup on the owning Audio208547 with no TrackInfo. It closes
 * dialog 3 and opens dialog 2, filled only with the item's title and description.
 */
package com.garnotec.ruqyahsyariyyahfullmp3;

final class Audio208547_AssetOpenErrorRunnable implements Runnable {
	final Audio208547 owner;
	final AudioItem item;
	Audio208547_AssetOpenErrorRunnable(Audio208547 activity, AudioItem audioitem) {
		super();
		owner = activity;
		item = audioitem;
	}

	public final void run() {
		owner.removeDialog(3);
        
        // The info task has finished.
        owner.trackInfoTask = null;
        
        owner.pendingTrackInfo = null;
        
        owner.trackInfoTitle = item.title;
        // The chained assignment sets all four fields to the same empty string.
        owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear = owner.trackInfoShoutcast = "";            	
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        
        owner.showDialog(2);
	}
}
