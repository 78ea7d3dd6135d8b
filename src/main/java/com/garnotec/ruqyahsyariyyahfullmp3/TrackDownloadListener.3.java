package com.garnotec.ruqyahsyariyyahfullmp3;

/**
 * Forwards track info to the dialog and keeps the HTML of some failed fetches.
 */
final class TrackDownloadListener implements TrackInfoFetcher.Listener
{
    final Audio208568 audio;
    final AudioItem item;
    
    TrackDownloadListener(Audio208568 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo info)
    {
        Audio208568.showTrackInfoDialog(this.audio, this.item, info);
    }
    
    @Override
    public final void onError(final String html, final int response)
    {
        // Only codes -1 and -3 keep the HTML; -1 falls through to -3's branch and then to the
        // break.
        switch(response)
        {
            case -1:
            case -3:
            {
                this.audio.lastHtml = html;
            }
            default:
            {
                break;
            }
        }
    }
}
