package com.garnotec.ruqyahsyariyyahfullmp3;

/**
 * Callback for a stream metadata request made for one item in the activity.
 */
final class Audio208521$16 implements RequestManager.ResultListener
{
    final Audio208521 activity;
    final AudioItem item;

    Audio208521$16(Audio208521 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(StreamMetadata metadata)
    {
        // show the track info of the item
        Audio208521.access$3100(activity, item, metadata);
    }

    @Override
    public final void onError(String message, int status)
    {
        switch(status)
        {
            // For statuses -3 and -1, the message is kept in mLastBadHtml. All other errors are
            // ignored.
            case -3:
            case -1:
                activity.mLastBadHtml = message;
                break;
            default:
                break;
        }
    }
}
