/*
 * Passes fetched stream metadata to Audio208540.showTrackInfo for the item; on failure it only
 * records the url.
 */
package com.garnotec.ruqyahsyariyyahfullmp3;

final class TrackDownloadListener implements MetadataFetchTask.DownloadListener {
	final Audio208540 audio;
	final AudioItem item;

	TrackDownloadListener(Audio208540 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(StreamMetadata metadata) {
		this.audio.showTrackInfo(this.item, metadata);
	}

	@Override
	public final void onError(String url, int errorCode) {
		switch (errorCode)
		{
		// Only codes -1 and -3 store the url in lastBadHtml; other codes are ignored.
		case -1:
		case -3:
			this.audio.lastBadHtml = url;
			break;
		default:
			break;
		}
	}
}
