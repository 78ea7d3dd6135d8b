package com.garnotec.ruqyahsyariyyahfullmp3;

/**
 * Download callback bound to one track item; it hands the result back to the owning screen.
 */
final class Audio208544$16 implements HtmlDownloader.DownloadListener {
	final Audio208544 audio_id208544;  
	final AudioItem item;

	Audio208544$16(Audio208544 audio_id208544, AudioItem item) {
		this.audio_id208544 = audio_id208544;
		this.item = item;
	} 

	@Override
	public final void onDownloaded (DownloadResult result) {
		audio_id208544.showTrackInfo(item, result);
	}

	@Override
	public final void onDownloadError (String errorMessage, int code) {
		// Only these error codes keep the text that caused the error.
		switch (code) {
		// Codes -3 and -1 keep the message in lastBadHtml; all other codes are ignored without any
		// user feedback.
		case -3:
		case -1:
			audio_id208544.lastBadHtml = errorMessage;
			break;

		default:
			break;
		}
	}  
}
