/*
 * Holds one screen's tracks, current index, repeat mode and header fields, and moves the current
 * index through previous and advance according to the repeat mode. PlaylistExpander builds a
 * Playlist from parallel resource arrays. It can also expand those arrays, replacing each FEED
 * entry with the items of the RSS feed it names, and expand may be cancelled from another thread.
 * PlaylistLoader saves and restores a playlist as JSON in app-private files, mapping each public
 * non-static non-List field of Playlist by reflection. The private copy helper uses the same field
 * list, so a new such field is copied and saved with no further code.
 */
package com.garnotec.ruqyahsyariyyahfullmp3;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks with its current index, modes and header fields. The expander builds
 * it, the loader reads and writes it as JSON, and the player service plays it.
 */
public class Playlist {

    /**
     * Read by previous and advance: OFF stops at the ends, ONE_TRACK replays a finished track,
     * ALL_TRACKS wraps around.
     */
    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum PlaybackOrder {
        SEQUENTIAL, SHUFFLE
    }

    public enum ExpandMode {
        AUTOMATIC
    }

    /** MANUAL: the user pressed next; COMPLETED: the player finished a track. */
    public enum AdvanceReason {
        MANUAL, COMPLETED
    }

    /**
     * Compared by isSameAs; a built playlist takes it from the expander's playlistId.
     */
    public String id;
    public String title;
    public String description;
    public String author;
    public String category;
    public long createdTime;
    public long modifiedTime;
    public String version;
    public String image;
    public String location;
    public String info;
    public String language;
    public boolean local;
    public boolean hasOfflineVersion;
    public boolean isPodcast;
    public int tracksPerPage;
    public String extra;
    public String options;
    public int position;
    /**
     * -1 means no current track, so getCurrentItem returns null until an index is set.
     */
    public int currentIndex = -1;
    /** Asset sub-folder of the tracks; all screens share the one folder that the expander sets. */
    public String folder = "audio";
    public String ownerClassName;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /** When the playlist was expanded (ms); the loader keeps it across saves. */
    public long timestamp;
    /**
     * Its List type keeps it out of the loader's reflected field list; the loader writes it as its
     * own tracks array instead.
     */
    public List<AudioItem> tracks = new ArrayList<AudioItem>();

    public int getSize() {
        return tracks.size();
    }

    /**
     * Out-of-range indexes, -1 included, give null instead of throwing.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Not range checked; an out-of-range index just makes getCurrentItem return null.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < getSize();
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    /**
     * Needs a valid index, since getItem returns null for any other.
     */
    public String getUrl(int index) {
        return getItem(index).url;
    }

    /**
     * Returns the first track that isSameAs the item, or -1.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < getSize(); i++) {
            if (tracks.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < getSize(); i++) {
            // A null url matches nothing, so the result is -1.
            if (url != null && url.equals(tracks.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    /** Same playlist, even as another object such as a reloaded or expanded copy. */
    public boolean isSameAs(Playlist other) {
        // A playlist without an id matches no playlist, not even itself.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isEqualTo(Object other) {
        return other == this;
    }

    /** Same items in the same order. */
    public boolean matches(Playlist other) {
        // Sizes are compared first, then the items pairwise by AudioItem.isSameAs.
        if (other == this) {
            return true;
        }
        if (other == null || other.getSize() != getSize()) {
            return false;
        }
        for (int i = 0; i < getSize(); i++) {
            if (!tracks.get(i).isSameAs(other.tracks.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Reorders the tracks at random; the current index follows the current track. */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        Collections.shuffle(tracks);
        // When nothing is current, the index is left as it was.
        if (current != null) {
            currentIndex = tracks.indexOf(current);
        }
    }

    /** One track back; from the first track to the last only when repeating all tracks. */
    public void previous() {
        // With three tracks at index 0, ALL_TRACKS moves to 2; any other mode stays at 0.
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS && getSize() > 0) {
            currentIndex = getSize() - 1;
        }
    }

    /**
     * Moves to the next track and tells whether there is one to play. A finished track plays again
     * when repeating one track; the end wraps to the first track only when repeating all tracks.
     */
    public boolean advance(AdvanceReason reason) {
        // Only a completed track repeats; a MANUAL next under ONE_TRACK still moves on.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            return isValidIndex(currentIndex);
        }
        // With three tracks, index 1 moves to 2 and returns true. At 2 it wraps to 0 under
        // ALL_TRACKS, and otherwise returns false with the index still 2. From -1 the first step
        // is 0.
        if (currentIndex + 1 < getSize()) {
            currentIndex++;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS && getSize() > 0) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /** True when an entry of the arrays is a feed, whose tracks the manager has to fetch. */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        for (String type : context.getResources().getStringArray(typesArrayRes)) {
            // Each entry must be a TrackType name; TrackType.valueOf throws
            // IllegalArgumentException for any other.
            if (TrackType.valueOf(type) == TrackType.FEED) {
                return true;
            }
        }
        return false;
    }

    /** Nothing needs preparing before an index sync. */
    public static void resetRandom() {
    }

    /**
     * Builds playlists: directly from the track arrays, or by expanding them, which reads each feed
     * entry's channel and items into the playlist. Expanding runs on the manager's worker thread and
     * may be cancelled from the main thread.
     */
    public static class PlaylistExpander extends Playlist {

        /**
         * Becomes the id of every playlist that build or expand returns.
         */
        public String playlistId;
        public ExpandMode expandMode;
        /**
         * Volatile because cancel is called from a different thread than the one running expand.
         */
        private volatile boolean cancelled;
        private volatile boolean running;
        private boolean finished;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.playlistId = id;
            this.title = title;
        }

        public PlaylistExpander loadFromResources(Context c, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources r = c.getResources();
            return setTracks(r.getStringArray(filesRes), r.getStringArray(titlesRes), r.getStringArray(descriptionsRes),
                    r.getStringArray(typesRes));
        }

        /**
         * The arrays are parallel and files sets the count, so the others need at least as many
         * entries; the tracks list is replaced, not appended to.
         */
        public PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            tracks = new ArrayList<AudioItem>();
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], TrackType.valueOf(types[i])));
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            // copy also copies this object's inherited id field, so id must be set from playlistId
            // after it.
            copy(this, playlist);
            playlist.id = playlistId;
            // A new list holding the same AudioItem objects, so later changes to the expander's
            // list do not reach the playlist.
            playlist.tracks = new ArrayList<AudioItem>(tracks);
            return playlist;
        }

        /** Fetches every feed entry; null when one fails or the expansion is cancelled. */
        public Playlist expand() {
            running = true;
            try {
                Playlist playlist = build();
                // Starts empty so each feed entry is replaced by its items in place: [file A, feed
                // F with items F1 and F2, file B] becomes [A, F1, F2, B].
                playlist.tracks = new ArrayList<AudioItem>();
                for (AudioItem item : tracks) {
                    // Checked between entries only; a feed already being read is finished first.
                    if (cancelled) {
                        return null;
                    }
                    if (item.trackType == TrackType.FEED) {
                        readFeed(item.url, playlist);
                    } else {
                        playlist.tracks.add(item);
                    }
                }
                playlist.timestamp = System.currentTimeMillis();
                // A cancel that arrives during the last feed still turns the result into null.
                return cancelled ? null : playlist;
            } catch (IOException | XmlPullParserException e) {
                // A failed feed, a non-200 answer included, discards the whole expansion.
                e.printStackTrace();
                return null;
            } finally {
                // Runs on every outcome, so after expand both isRunning and isStarted return
                // false.
                running = false;
                finished = true;
            }
        }

        /** Reads an RSS channel's header fields and its items' enclosures. */
        private static void readFeed(String url, Playlist playlist) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                // Any status but 200 becomes an IOException, which expand turns into null.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(url + ": " + connection.getResponseCode());
                }
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding makes the parser determine the encoding itself from the
                // document.
                parser.setInput(connection.getInputStream(), null);
                AudioItem item = null;
                boolean inImage = false;
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    // Null for non-tag events; the comparisons below put the literal first, so a
                    // null name never matches.
                    String name = parser.getName();
                    if (event == XmlPullParser.END_TAG) {
                        // An item is kept, on its closing tag, only when an enclosure gave it a
                        // URL; the rest are dropped.
                        if ("item".equals(name) && item != null) {
                            if (item.url != null) {
                                playlist.tracks.add(item);
                            }
                            item = null;
                        } else if ("image".equals(name)) {
                            inImage = false;
                        }
                    } else if (event == XmlPullParser.START_TAG) {
                        if ("item".equals(name)) {
                            item = new AudioItem(null, null, null, TrackType.FILE);
                        } else if ("enclosure".equals(name) && item != null) {
                            // When one item has several enclosures, the last one's URL wins.
                            item.url = parser.getAttributeValue(null, "url");
                        } else if ("image".equals(name)) {
                            inImage = true;
                        } else if (item != null) {
                            // Inside an item, title, description and author belong to the track.
                            // This branch comes before the channel branches, so an item's title
                            // never overwrites the playlist's.
                            if ("title".equals(name)) {
                                item.title = parser.nextText();
                            } else if ("description".equals(name)) {
                                item.description = parser.nextText();
                            } else if ("author".equals(name)) {
                                item.artist = parser.nextText();
                            }
                        } else if (inImage) {
                            // Inside the channel image only its url is taken, which keeps the
                            // image's title from replacing the playlist title.
                            if ("url".equals(name)) {
                                playlist.image = parser.nextText();
                            }
                        } else if ("title".equals(name)) {
                            // Channel header fields; when several feeds are expanded, each later
                            // feed overwrites what the earlier ones set.
                            playlist.title = parser.nextText();
                        } else if ("description".equals(name)) {
                            playlist.description = parser.nextText();
                        } else if ("author".equals(name)) {
                            playlist.author = parser.nextText();
                        } else if ("category".equals(name)) {
                            playlist.category = parser.nextText();
                        } else if ("language".equals(name)) {
                            playlist.language = parser.nextText();
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isStarted() {
            return !running && !finished;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's private files, together with the time it was
     * expanded.
     */
    public static class PlaylistLoader {

        /**
         * A loader holds one playlist, given to the constructor or replaced by readFile, and
         * createPlaylist returns it.
         */
        public enum LoaderState {
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        /**
         * Public and volatile: another thread can set CANCELLED to stop readFile between buffers.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * IOExceptions from opening or reading propagate and leave state RUNNING; parse failures
         * set FAILED instead.
         */
        public void readFile(Context c, String filename) throws IOException {
            state = LoaderState.RUNNING;
            InputStream in = c.openFileInput(filename);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0 && state != LoaderState.CANCELLED; ) {
                    bytes.write(buffer, 0, n);
                }
                // A cancelled read returns with the previous playlist still in place.
                if (state == LoaderState.CANCELLED) {
                    return;
                }
                // Decoded only after the whole file is read, so a multibyte character split across
                // buffers still decodes correctly.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // Keys absent from the file keep a new Playlist's defaults, such as folder "audio"
                // and currentIndex -1.
                playlist = new Playlist();
                for (Field field : fields()) {
                    if (json.has(field.getName())) {
                        Object value = json.get(field.getName());
                        // Enums are stored by name; an unknown name throws
                        // IllegalArgumentException and ends in FAILED.
                        if (field.getType().isEnum()) {
                            value = Enum.valueOf(field.getType().asSubclass(Enum.class), (String) value);
                        } else if (field.getType() == long.class) {
                            value = ((Number) value).longValue();
                        }
                        field.set(playlist, value);
                    }
                }
                // The tracks array and each item's trackType are required; without them a
                // JSONException sets FAILED.
                JSONArray items = json.getJSONArray("tracks");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject o = items.getJSONObject(i);
                    // optString with a null fallback keeps missing text fields null rather than
                    // the empty string.
                    AudioItem item = new AudioItem(o.optString("url", null), o.optString("title", null),
                            o.optString("description", null), TrackType.valueOf(o.getString("trackType")));
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.year = o.optString("year", null);
                    playlist.tracks.add(item);
                }
                timestamp = playlist.timestamp;
                state = LoaderState.DONE;
            } catch (JSONException | IllegalArgumentException | IllegalAccessException | ClassCastException e) {
                state = LoaderState.FAILED;
            } finally {
                in.close();
            }
        }

        public Playlist createPlaylist(Context c) {
            return playlist;
        }

        public void writeFile(Context c, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                JSONObject json = new JSONObject();
                for (Field field : fields()) {
                    Object value = field.get(playlist);
                    // Enums are written by name. A null value is left out, since JSONObject.put
                    // with null removes the key, and reading the file back then keeps the default.
                    json.put(field.getName(), value instanceof Enum ? ((Enum<?>) value).name() : value);
                }
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    items.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist).put("album", item.album)
                            .put("year", item.year).put("trackType", item.trackType.name()));
                }
                json.put("tracks", items);
                // The file is opened only once the JSON is complete, so a JSON failure leaves any
                // previous file untouched.
                OutputStream out = c.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                state = LoaderState.DONE;
            } catch (JSONException | IllegalAccessException e) {
                // JSON and reflection failures are rethrown as IOException after FAILED is set; an
                // IOException from writing propagates with state still RUNNING.
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }

        /** The playlist's own public fields, the tracks aside. */
        private static List<Field> fields() {
            // Uses getDeclaredFields of Playlist alone, so subclass fields such as playlistId are
            // not saved; only the tracks field has type List.
            List<Field> fields = new ArrayList<Field>();
            for (Field field : Playlist.class.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isPublic(modifiers) && !Modifier.isStatic(modifiers) && field.getType() != List.class) {
                    fields.add(field);
                }
            }
            return fields;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasError() {
            return state == LoaderState.FAILED;
        }

        /**
         * True only while PENDING, before any read or write has begun.
         */
        public boolean isStarted() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }
    }

    /**
     * Copies the same fields the loader saves, so tracks are not copied.
     */
    private static void copy(Playlist from, Playlist to) {
        try {
            for (Field field : PlaylistLoader.fields()) {
                field.set(to, field.get(from));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
