/*
 * Listener for a MetadataFetchTask on one AudioItem. A result goes, with the item, to the owner's
 * showTrackInfo. An error only stores its text in lastBadHtml.
 */
package com.garnotec.ruqyahsyariyyahfullmp3;

final class Audio208547_MetadataCallback implements MetadataFetchTask.DownloadListener {
	final Audio208547 owner;
	final AudioItem item;
	Audio208547_MetadataCallback(Audio208547 activity, AudioItem audioitem) {
		super();
		owner = activity;
		item = audioitem;
	}
	
	@Override
	public final void onResult(StreamMetadata meta) {
		owner.showTrackInfo(item, meta);
	}

	@Override
	public final void onError(String htmlText, int status) {
        // Only status -1 or -3 changes lastBadHtml. Any other status leaves it as it was, and no
        // dialog or message is shown here.
        switch (status) {
            // For these statuses the HTML is kept in the activity
            case -3:
            case -1:
                owner.lastBadHtml = htmlText;
                break;
        }
	}
}
