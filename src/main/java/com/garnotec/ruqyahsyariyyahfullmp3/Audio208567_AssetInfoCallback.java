/*
 * Takes a track info lookup result for one AudioItem and loads it into the owning Audio208567's
 * track info fields. It then clears trackInfoTask and gettingTrackInfo and opens
 * DIALOG_TRACK_INFO.
 */
package com.garnotec.ruqyahsyariyyahfullmp3;

final class Audio208567_AssetInfoCallback implements TrackInfoListener {
    
	final Audio208567 outer;
	final AudioItem item;
	
	Audio208567_AssetInfoCallback( Audio208567 _outer, AudioItem _item ) {
		
		this.outer = _outer;
		this.item = _item;
	}
	
	// Update the track meta-data when received.
	@Override
	public final void onTrackInfo( TrackInfo trackInfo ) {
    	
    	// Replace the WAIT dialog with the track info dialog.
    	outer.removeDialog( Audio208567.DIALOG_GETTING_TRACK_INFO );
    	// Setting this to null drops the owner's reference to the finished task.
    	outer.trackInfoTask = null;
    	
    	outer.trackInfoTitle = item.title;
    	
    	if ( trackInfo != null ) {
    		
    		outer.trackInfoArtist    = trackInfo.artist;
        	outer.trackInfoAlbum     = trackInfo.album;
        	outer.trackInfoYear      = trackInfo.year;
    	}
    	else { 
    		
    		// Without a TrackInfo, artist, album and year are set to empty strings, so no value
    		// from an earlier track is shown.
    		outer.trackInfoArtist = "";
        	outer.trackInfoAlbum = "";
        	outer.trackInfoYear = "";
    	}
    	
    	outer.trackInfoShoutcast = "";
        		    	
    	outer.trackInfoDescription = item.description;
    	
    	outer.trackInfoScrollY = 0;
    	
    	outer.showingTrackInfo = true;
    	
    	// gettingTrackInfo is nulled only after all the fields are filled, right before the dialog
    	// is shown.
    	outer.gettingTrackInfo = null;
	
    	outer.showDialog( Audio208567.DIALOG_TRACK_INFO );
	}
}
