package com.garnotec.ruqyahsyariyyahfullmp3;

/**
 * Shows the track info dialog with only the item's title and description, for when no metadata
 * could be looked up.
 */
final class Audio208567_AssetOpenErrorRunnable implements Runnable {
    
	final Audio208567 outer;
	final AudioItem item;
	
	Audio208567_AssetOpenErrorRunnable( Audio208567 _outer, AudioItem _item ) {
		
		this.outer = _outer;
		this.item = _item;
	}
	
	// Show the track info dialog without looked-up meta-data.
	@Override
	public final void run() {
    	
    	// Replace the WAIT dialog with the track info dialog.
    	outer.removeDialog( Audio208567.DIALOG_GETTING_TRACK_INFO );
    	// Clears the lookup state on the activity before the dialog is shown.
    	outer.trackInfoTask = null;
    	
    	outer.gettingTrackInfo = null;
    	
    	outer.trackInfoTitle = item.title;
    	
    	// No track info available; fill in only the title and description.
    	outer.trackInfoArtist = "";
    	// Empty strings rather than null for the fields a lookup would have filled.
    	outer.trackInfoAlbum = "";
    	outer.trackInfoYear = "";
    	outer.trackInfoShoutcast = "";
    	outer.trackInfoDescription = item.description;
    	
    	// Starts the dialog's text at the top instead of where the last one was scrolled.
    	outer.trackInfoScrollY = 0;
    	
    	// Set before showDialog so that code run while the dialog is created sees the track info
    	// state.
    	outer.showingTrackInfo = true;
	
    	outer.showDialog( Audio208567.DIALOG_TRACK_INFO );
	}
}
