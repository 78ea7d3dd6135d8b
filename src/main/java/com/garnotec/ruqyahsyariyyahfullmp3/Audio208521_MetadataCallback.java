package com.garnotec.ruqyahsyariyyahfullmp3;

/**
 * Callback for a stream metadata request made for one item in the activity.
 */
final class Audio208521_MetadataCallback implements MetadataFetchTask.DownloadListener
{
    final Audio208521 activity;
    final AudioItem item;

    Audio208521_MetadataCallback(Audio208521 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(StreamMetadata metadata)
    {
        // show the track info of the item
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String message, int status)
    {
        switch(status)
        {
            // For statuses -3 and -1, the message is kept in _lastTrackInfoLink7b. All other errors
            // are ignored.
            case -3:
            case -1:
                activity._lastTrackInfoLink7b = message;
                break;
            default:
                break;
        }
    }
}
