/*
 * Takes the result of a track info lookup for one AudioItem and copies it into the owning
 * Audio208547's track info fields, then swaps dialog 3 for dialog 2. Every field is set before
 * showDialog(2) runs.
 */
package com.garnotec.ruqyahsyariyyahfullmp3;

final class Audio208547_AssetInfoCallback implements TrackInfoListener {
	final Audio208547 owner;
	final AudioItem item;
	Audio208547_AssetInfoCallback(Audio208547 activity, AudioItem audioitem) {
		super();
		owner = activity;
		item = audioitem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        
        // The info task has finished.
    	owner.trackInfoTask = null;
    	
        owner.trackInfoTitle = item.title;
        if (info != null) {
        	owner.trackInfoArtist = info.artist;
        	owner.trackInfoAlbum = info.album;
        	owner.trackInfoYear = info.year;
        } else {
        	// A null result still opens dialog 2. Artist, album and year are blank, and the title
        	// and description still come from the item.
        	owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear = "";
        }
        		
        owner.trackInfoShoutcast = "";
            	
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        
        owner.pendingTrackInfo = null;
        
        owner.showDialog(2);
	}
}
