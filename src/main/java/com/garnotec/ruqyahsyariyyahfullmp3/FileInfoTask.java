package com.garnotec.ruqyahsyariyyahfullmp3;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the title, artist, album and year tags of a track given by a file path or an http(s)
 * address.
 */
class FileInfoTask extends TrackInfoTask<String, TrackInfo> {

    private final TrackInfoListener listener;

    FileInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        String url = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (url.startsWith("http://") || url.startsWith("https://")) {
                // setDataSource(String) takes a file path. A URL needs the overload with headers,
                // here an empty map.
                retriever.setDataSource(url, new HashMap<String, String>());
            } else {
                retriever.setDataSource(url);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // Runs on the main thread. info is null both on failure and when no tag was found.
        listener.onTrackInfo(info);
    }

    /** Reads the tags of the retriever's data source; null when it has none of them. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (info.year == null) {
            // The date is given as yyyyMMdd'T'HHmmss..., so its first four characters are the year.
            String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
            // For example "19991231T000000.000Z" gives "1999". A date of four characters or fewer
            // is kept as it is.
            info.year = date != null && date.length() > 4 ? date.substring(0, 4) : date;
        }
        if (info.title == null && info.artist == null && info.album == null && info.year == null) {
            return null;
        }
        return info;
    }

    /**
     * Shared with other readers of tags. A failing release is swallowed so that it cannot replace
     * a result already read.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // Nothing is left to do with it.
        }
    }
}
