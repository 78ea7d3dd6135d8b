package com.garnotec.ruqyahsyariyyahfullmp3;

/**
 * Receives the result of a track info download for an audio item.
 */
final
class TrackDownloadListener implements Downloader.DownloadListener {
	final Audio208548 activity;
	final AudioItem item;

	TrackDownloadListener(final Audio208548 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public
	void onDownloaded(DownloadResult result) {
		activity.showTrackInfo(item, result);
	}

	@Override
	public
	void onError(String url, int status) {
		// Only statuses -3 and -1 record the failing url on the activity; every other error status
		// is ignored.
		switch (status) {
			case -3:
			case -1:
				activity.lastBadHtml = url;
				break;
			default:
		}
	}
}
