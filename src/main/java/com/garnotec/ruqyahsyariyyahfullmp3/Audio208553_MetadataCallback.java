/*
 * Listener for a MetadataFetchTask. A result passes, with the item, to the owner's showTrackInfo.
 * An error stores its text in lastBadHtml.
 */
package com.garnotec.ruqyahsyariyyahfullmp3;

final class Audio208553_MetadataCallback implements MetadataFetchTask.DownloadListener {
	final Audio208553 audio;
	final AudioItem item;

	Audio208553_MetadataCallback(final Audio208553 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(final StreamMetadata metadata) {
		this.audio.showTrackInfo(this.item, metadata);
	}

	@Override
	public final void onError(final String s, final int n) {
		// Only codes -3 and -1 are kept. Any other code is ignored.
		switch (n) {
		case -3:
		case -1:
			this.audio.lastBadHtml = s;
			break;
		}
	}
}
