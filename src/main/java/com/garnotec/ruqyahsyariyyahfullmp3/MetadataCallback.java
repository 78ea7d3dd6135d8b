package com.garnotec.ruqyahsyariyyahfullmp3;

/**
 * Forwards metadata fetch results to the activity for one audio item.
 */
final class MetadataCallback implements MetadataFetchTask.DownloadListener {
	final Audio208515 owner;
	final AudioItem item;

	MetadataCallback(Audio208515 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(StreamMetadata metadata) {
		// Also called after onError, then with an empty metadata object.
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// -2 and any other code fall through without a mark, so the address is fetched again next
		// time.
		switch (errorCode) {
			// A retry will not help for these codes, so the address is kept and not fetched again.
			case -3:
			case -1:
				owner.lastBadHtml = url;
				break;
		}
	}
}
