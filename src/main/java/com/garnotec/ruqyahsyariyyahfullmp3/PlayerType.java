package com.garnotec.ruqyahsyariyyahfullmp3;

/**
 * How a track is played by default (the DEFAULT_PLAY_MODE preference stores the name). STREAM is
 * first: its ordinal 0 is the PLAYER_TYPE extra the screens send.
 */
public enum PlayerType {
    /**
     * Renaming a constant breaks stored preference values. Reordering them changes the ordinal
     * that is sent.
     */
    STREAM,
    DOWNLOAD
}
