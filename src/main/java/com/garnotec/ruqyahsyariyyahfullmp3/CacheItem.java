package com.garnotec.ruqyahsyariyyahfullmp3;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of the audio cache map: its state, its cached flag, the file size and the file name
 * relative to the cache folder.
 */
public class CacheItem implements Parcelable {

    /**
     * State of a cache entry
     */
    public enum CacheState {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    /**
     * Shared "no entry" item; it is never stored in a map
     */
    private static final CacheItem EMPTY = new CacheItem();

    /**
     * Current state of the entry
     */
    public CacheState state = CacheState.NONE;

    /**
     * True when the file has been downloaded completely and is kept in the cache
     */
    public boolean autoDelete;

    /**
     * File size in bytes
     */
    public int size;

    /**
     * File name relative to the cache folder
     */
    public String path = "";

    CacheItem() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them: state name, flag as 0 or 1, size,
     * path. Both methods must change together.
     */
    private CacheItem(Parcel in) {
        // The state travels by name, so reordering the constants does no harm. Renaming one makes
        // valueOf throw for a parcel written with the old name.
        state = CacheState.valueOf(in.readString());
        autoDelete = in.readInt() != 0;
        size = in.readInt();
        path = in.readString();
    }

    /**
     * Returns the shared item used for unknown URLs
     */
    public static CacheItem empty() {
        // One instance serves every unknown URL, so a caller that changes its fields changes them
        // for all such lookups.
        return EMPTY;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(state.name());
        dest.writeInt(autoDelete ? 1 : 0);
        dest.writeInt(size);
        dest.writeString(path);
    }

    public static final Parcelable.Creator<CacheItem> CREATOR = new Parcelable.Creator<CacheItem>() {
        @Override
        public CacheItem createFromParcel(Parcel in) {
            return new CacheItem(in);
        }

        @Override
        public CacheItem[] newArray(int size) {
            return new CacheItem[size];
        }
    };
}
