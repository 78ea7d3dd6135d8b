package com.garnotec.ruqyahsyariyyahfullmp3;

/**
 * Hands the metadata fetch result for one item to the activity.
 */
final class Audio208567_MetadataCallback implements MetadataFetchTask.DownloadListener {
    
	final Audio208567 outer;
	final AudioItem item;
	
	Audio208567_MetadataCallback( Audio208567 _outer, AudioItem _item ) {
		
		this.outer = _outer;
		this.item = _item;
	}
	
	// Pass the fetched metadata on to the activity.
	@Override
	public final void onResult( StreamMetadata metadata ) {
		
		outer.showTrackInfo( item, metadata );
	}

	/**
	 * Errors are never shown from here; only the HTML that came with code -1 or -3 is kept.
	 */
	@Override
	public final void onError( String html, int errorCode ) {
		
		// Only codes -1 and -3 keep the HTML; any other code is ignored.
		switch ( errorCode ) {
			
			case -3:
				// Drop through to record the bad HTML.
				
			case -1:
				
				// Keeps the last response that failed to parse on the activity so it can be used
				// later.
				outer.lastBadHtml = html;
				break;
		}
    }
	
}
