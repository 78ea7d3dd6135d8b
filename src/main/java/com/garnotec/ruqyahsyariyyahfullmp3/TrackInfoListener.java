package com.garnotec.ruqyahsyariyyahfullmp3;

/**
 * Receives the tags read by AssetInfoTask or FileInfoTask, on the main thread.
 */
interface TrackInfoListener {

    /** info is null when nothing could be read. */
    void onTrackInfo(TrackInfo info);
}
