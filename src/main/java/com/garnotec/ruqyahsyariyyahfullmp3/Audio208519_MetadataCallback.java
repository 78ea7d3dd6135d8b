package com.garnotec.ruqyahsyariyyahfullmp3;

/**
 * Receives the metadata download result for one audio item and shows its track info on the
 * activity.
 */
final class Audio208519_MetadataCallback implements MetadataFetchTask.DownloadListener {
	final Audio208519 activity;

	final AudioItem audioItem;
	
	Audio208519_MetadataCallback(Audio208519 activity, AudioItem audioItem)
	{
		this.activity = activity;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void onError ( String message, int errorCode) {
		switch (errorCode) {
		// Only error codes -3 and -1 keep the message as lastBadHtml. All other codes are ignored.
		case -3: 
		case -1:
			activity.lastBadHtml = message;
			break;
		default:
			break;
		}
	}

	@Override
	public final void onResult ( StreamMetadata result)
						{
		activity.showTrackInfo(audioItem, result);
	}

}
