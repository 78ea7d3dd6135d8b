package com.garnotec.ruqyahsyariyyahfullmp3;

/**
 * Kind of a track, parsed by name from the R.array.AudioNNNNNN_track_types strings: a file in the
 * app's assets, a remote audio file, a live stream, or a feed whose tracks are only known once the
 * playlist manager has fetched it.
 */
public enum TrackType {
    ASSET,
    FILE,
    LIVE,
    FEED;

    /**
     * Only LIVE counts; a FEED entry is not live itself.
     */
    public boolean isLive() {
        return this == LIVE;
    }
}
