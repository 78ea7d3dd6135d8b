/*
 * Passes fetched stream metadata for one item to the owner's showTrackInfo. On error codes -3 and
 * -1 it keeps the returned HTML in owner.lastBadHtml, and it ignores other codes.
 */
package com.garnotec.ruqyahsyariyyahfullmp3;

final class MetadataResultListener implements MetadataFetchTask.DownloadListener {
	final Audio208545 owner;
	final AudioItem item;
	
	MetadataResultListener(final Audio208545 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(final StreamMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}
	
	@Override
	public final void onError(final String htmlText, final int errorCode) {
		switch (errorCode) {
			case -3:
			case -1: {
				owner.lastBadHtml = htmlText;
				break;
			}
		}
	}
}
