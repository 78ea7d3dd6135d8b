package com.garnotec.ruqyahsyariyyahfullmp3;

/**
 * The status of a live stream as its server reports it: online flag, listener counts, bitrate
 * and the song now playing. empty() is the shared value meaning "no metadata".
 */
public class StreamMetadata {

    /**
     * One instance returned to every caller, public counts included.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata("");

    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;

    private final String songTitle;

    StreamMetadata(String songTitle) {
        // Null becomes "", so getSongTitle never returns null.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    public static StreamMetadata empty() {
        return EMPTY;
    }

    /** The now-playing title, "" when there is none. */
    public String getSongTitle() {
        return songTitle;
    }
}
