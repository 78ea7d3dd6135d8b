package com.garnotec.ruqyahsyariyyahfullmp3;

final class Audio208522_MetadataCallback
    implements MetadataFetchTask.DownloadListener
{

    final Audio208522 activity;
    final AudioItem item;

    Audio208522_MetadataCallback(Audio208522 audio208522, AudioItem audioitem)
    {
        activity = audio208522;
        item = audioitem;
    }

    @Override
    public final void onResult(StreamMetadata streammetadata)
    {
        activity.showTrackInfo(item, streammetadata);
    }

    /**
     * For error codes -3 and -1, the raw response is kept in lastBad7Html. Every other code is
     * ignored and nothing is reported.
     */
    @Override
    public final void onError(String response, int errorCode)
    {
        // Keep the response for error codes -3 and -1.
        switch (errorCode)
        {
        case -2:
        case 0:
        case 1:
        default:
            return;

        case -3:
        case -1:
            activity.lastBad7Html = response;
            break;
        }
    }
}
