/*
 * Keeps one cache entry per URL (state, auto-delete flag, size and relative path) in a HashMap and
 * answers the CacheLoader queries from it, returning defaults rather than null for unknown URLs.
 * Status and path setters create entries on demand through obtain, while the size-only and flag
 * setters leave unknown URLs alone. Only status changes reach the single listener. There are two
 * serial forms: a Parcel form for intents and a DataOutputStream form for the file. Each reader
 * must take fields in exactly the order its writer emits them. File names for cached audio come
 * from a SHA-1 hash of the URL.
 */
package com.garnotec.ruqyahsyariyyahfullmp3;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache entries keyed by URL. The entries travel in a Parcel and are stored by
 * AudioCacheSaver and read back by AudioCacheLoader; the listener is never carried.
 */
public class AudioCacheMap implements CacheLoader, Parcelable {

    /**
     * Shared empty map; it is never used as a working map
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();

    /**
     * A single listener at a time; null means status changes go unreported.
     */
    private StatusListener listener;

    public AudioCacheMap() {
    }

    /**
     * Mirrors writeToParcel: the count, then the URL string and the item's own parcel form for
     * each entry. Reading in any other order shifts every later field.
     */
    private AudioCacheMap(Parcel in) {
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String url = in.readString();
            items.put(url, CacheItem.CREATOR.createFromParcel(in));
        }
    }

    /**
     * Returns the entry for url, adding a new one when unknown
     */
    private CacheItem obtain(String url) {
        // Used by the setters that must always record something (status, size with status, path).
        // The plain lookups never add entries.
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    private void notifyListener(String url, CacheItem.CacheState status) {
        if (listener != null) {
            listener.onStatusChange(url, status);
        }
    }

    @Override
    public String getCacheFolder() {
        // The same app-specific folder on external storage for every instance; no Context is
        // needed, since maps are also built in field initialisers and by CREATOR.
        return Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/Android/data/com.garnotec.ruqyahsyariyyahfullmp3/cache/audio";
    }

    @Override
    public CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        // Unknown URLs get CacheItem.empty() instead of null. Nothing is put into items here, so
        // changing the returned object does not add an entry.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public boolean containsItem(String url) {
        return items.containsKey(url);
    }

    @Override
    public boolean isCached(String url) {
        CacheItem item = items.get(url);
        // Answers from the autoDelete flag alone and does not look at state. An unknown URL counts
        // as not cached.
        return item != null && item.autoDelete;
    }

    @Override
    public void setItemSize(String url, int size) {
        // Unlike setItemSizeAndStatus, this ignores a URL that has no entry yet.
        CacheItem item = items.get(url);
        if (item != null) {
            item.size = size;
        }
    }

    @Override
    public void setItemSizeAndStatus(String url, int size, CacheItem.CacheState status) {
        // Creates the entry if needed. The listener is told even when the status is the same as
        // before.
        CacheItem item = obtain(url);
        item.size = size;
        item.state = status;
        notifyListener(url, status);
    }

    @Override
    public void setItemStatus(String url, CacheItem.CacheState status) {
        obtain(url).state = status;
        notifyListener(url, status);
    }

    @Override
    public void setItemPath(String url, String path) {
        // Records the path without telling the listener, because only status changes are reported.
        obtain(url).path = path;
    }

    @Override
    public void setItemFlag(String url, boolean value) {
        // An unknown URL is ignored, so the flag can only be set after some other setter has
        // created the entry.
        CacheItem item = items.get(url);
        if (item != null) {
            item.autoDelete = value;
        }
    }

    @Override
    public CacheItem.CacheState getStatus(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    @Override
    public void setListener(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public String getFilePath(String url) {
        CacheItem item = items.get(url);
        // Returns an empty string when there is no entry or no path. Example: a stored path
        // "ab.mp3" gives getCacheFolder() + "/ab.mp3".
        if (item == null || item.path == null || item.path.length() == 0) {
            return "";
        }
        return getCacheFolder() + File.separator + item.path;
    }

    @Override
    public String getDisplayName(String url) {
        CacheItem item = items.get(url);
        // A stored path wins. Otherwise the URL's last path segment is used, so a URL ending in
        // "/talks/one.mp3" shows "one.mp3", and a URL with no path gives "".
        if (item != null && item.path != null && item.path.length() > 0) {
            return item.path;
        }
        String segment = Uri.parse(url).getLastPathSegment();
        return segment != null ? segment : "";
    }

    /**
     * Hex SHA-1 of the URL, plus the URL's extension when it has a short alphanumeric one
     */
    @Override
    public String createFileName(String url) {
        byte[] hash;
        try {
            hash = MessageDigest.getInstance("SHA-1").digest(url.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // Both are always present on Android.
            throw new IllegalStateException(e);
        }
        StringBuilder name = new StringBuilder();
        for (byte b : hash) {
            // OR-ing with 0x100 makes every value three hex digits long, and substring(1) keeps
            // the last two with any leading zero. Example: byte 0x0a becomes 0x10a, then "10a",
            // then "0a". The 20 SHA-1 bytes therefore give 40 characters.
            name.append(Integer.toHexString((b & 0xff) | 0x100).substring(1));
        }
        String segment = Uri.parse(url).getLastPathSegment();
        if (segment != null) {
            int dot = segment.lastIndexOf('.');
            // Keeps the extension only when it is a dot followed by 1 to 5 letters or digits.
            // "one.mp3" keeps ".mp3", "a.tar.gz" keeps ".gz", and both "name." and
            // "file.toolongext" add nothing.
            if (dot >= 0 && segment.substring(dot).matches("\\.[A-Za-z0-9]{1,5}")) {
                name.append(segment.substring(dot));
            }
        }
        return name.toString();
    }

    /**
     * Writes the entries for AudioCacheSaver; read() reads them back
     */
    void write(DataOutputStream out) throws IOException {
        // File layout: an int count, then for each entry the URL as UTF, the state name as UTF,
        // the autoDelete boolean, the size as an int and the path as UTF. A null path is stored as
        // "", so it comes back as "". writeUTF throws UTFDataFormatException, an IOException, for
        // strings over 65535 encoded bytes.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.state.name());
            out.writeBoolean(item.autoDelete);
            out.writeInt(item.size);
            out.writeUTF(item.path != null ? item.path : "");
        }
    }

    /**
     * Reads the entries written by write(), for AudioCacheLoader
     *
     * @throws IllegalArgumentException if a stored state is unknown
     */
    static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String url = in.readUTF();
            CacheItem item = new CacheItem();
            // The state is stored by enum name, so renaming a CacheState constant makes older
            // files fail here.
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.autoDelete = in.readBoolean();
            item.size = in.readInt();
            item.path = in.readUTF();
            map.items.put(url, item);
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as the private Parcel constructor reads it. The listener is not written.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            dest.writeString(entry.getKey());
            entry.getValue().writeToParcel(dest, flags);
        }
    }

    /**
     * Parcelable needs this CREATOR to rebuild the map from an intent extra, as AudioCacheSaver
     * does with getParcelableExtra.
     */
    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            return new AudioCacheMap(in);
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
