package com.garnotec.ruqyahsyariyyahfullmp3;

/**
 * Download callback bound to one track item; it hands the result back to the owning screen.
 */
final class Audio208544_MetadataCallback implements MetadataFetchTask.DownloadListener {
	final Audio208544 audio_id208544;  
	final AudioItem item;

	Audio208544_MetadataCallback(Audio208544 audio_id208544, AudioItem item) {
		this.audio_id208544 = audio_id208544;
		this.item = item;
	} 

	@Override
	public final void onResult (StreamMetadata result) {
		audio_id208544.showTrackInfo(item, result);
	}

	@Override
	public final void onError (String url, int code) {
		// Only these error codes keep the address that gave the error.
		switch (code) {
		// Codes -3 and -1 keep the address in lastBadHtml; all other codes are ignored without any
		// user feedback.
		case -3:
		case -1:
			audio_id208544.lastBadHtml = url;
			break;

		default:
			break;
		}
	}  
}
