package com.garnotec.ruqyahsyariyyahfullmp3;

/**
 * Download callback that shows track info once the metadata download completes.
 */
final class Audio208553$16 implements MetadataFetchTask.DownloadListener {
	final Audio208553 audio;
	final AudioItem item;

	Audio208553$16(final Audio208553 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onDownloadComplete(final DownloadResult result) {
		Audio208553.showTrackInfo(this.audio, this.item, result);
	}

	@Override
	public final void onDownloadFailed(final String s, final int n) {
		// Only failure codes -3 and -1 keep the returned text. All other codes are ignored.
		switch (n) {
		case -3:
		case -1:
			this.audio.lastBadHtml = s;
			break;
		}
	}
}
