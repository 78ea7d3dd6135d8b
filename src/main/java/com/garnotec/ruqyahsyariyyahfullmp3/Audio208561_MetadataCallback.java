package com.garnotec.ruqyahsyariyyahfullmp3;

/**
	 * Shows track info once the track's data has been downloaded.
	 */
	final class Audio208561_MetadataCallback implements MetadataFetchTask.DownloadListener {

		/**
		 * Shows track info once the download completes; error codes -3 and -1 record the failing
		 * source in lastFailedHtml.
		 */
		final Audio208561 audio;

		final AudioItem item;

		Audio208561_MetadataCallback(final Audio208561 logActivity,

			final AudioItem item) {
			super();
			this.audio = logActivity;
			this.item = item;
		}
		
		@Override
	public final void onResult(StreamMetadata metadata) {
			// Always passes the item fixed at construction.
			audio.showTrackInfo(item, metadata);
		}

		@Override
	public final void onError(String urlSource, int messageId) {
			// only these error codes record the failed source
			switch (messageId) {
			case -3:
			case -1:
				// Each such error overwrites lastFailedHtml, so only the latest is kept; other
				// codes leave it unchanged.
				audio.lastFailedHtml = urlSource;
				break;
			}
		}
	}
