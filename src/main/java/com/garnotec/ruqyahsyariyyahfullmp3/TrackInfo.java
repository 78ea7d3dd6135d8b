package com.garnotec.ruqyahsyariyyahfullmp3;

/**
 * The tags of an audio file or asset; a tag that is missing is null.
 */
public class TrackInfo {

    /**
     * Each tag stays null until the reading task finds it.
     */
    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
}
