package com.garnotec.ruqyahsyariyyahfullmp3;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. url is an asset file name relative to the playlist folder or a remote
 * address; it is also the cache key.
 */
public class AudioItem implements Parcelable {

    /**
     * Shared placeholder returned by empty(). isSameAs never matches it, not even against itself.
     */
    private static final AudioItem EMPTY = new AudioItem();

    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    public String url;
    /**
     * Items built with the no-argument constructor count as assets.
     */
    public TrackType trackType = TrackType.ASSET;

    public AudioItem() {
    }

    AudioItem(String url, String title, String description, TrackType trackType) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /** True when the share text should carry url, a web address rather than an asset name. */
    public boolean showsUrl() {
        return trackType != TrackType.ASSET && url != null && url.length() > 0;
    }

    /** A remote file that may be downloaded to the cache. */
    public boolean isDownloadable() {
        return trackType == TrackType.FILE;
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    public boolean isSameAs(AudioItem other) {
        // Only the URL is compared, and a null URL never matches.
        return other != null && other != EMPTY && this != EMPTY && url != null && url.equals(other.url);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same; null and non-null do not.
        return a == null ? b == null : a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(description);
        out.writeString(url);
        // Written by enum name, so trackType must not be null. CREATOR reads the fields in this
        // same order.
        out.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.description = in.readString();
            item.url = in.readString();
            // Throws IllegalArgumentException for a name TrackType does not have.
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
