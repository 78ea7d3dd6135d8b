package com.garnotec.ruqyahsyariyyahfullmp3;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's status from the stream's own server: the status page /7.html on the
 * stream's host and port, whose body is the line
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 */
class MetadataFetchTask extends TrackInfoTask<String, StreamMetadata> {

    /** Receives the outcome of a fetch on the main thread: onError (if any), then onResult once. */
    interface DownloadListener {
        void onResult(StreamMetadata metadata);

        void onError(String url, int errorCode);
    }

    // Error codes given to onError. -1 and -3 mean a retry will not help; others are transient.
    // -1: the address is not an http(s) URL, or the server answers with a status other than 200.
    // -2: the page could not be read (network failure or timeout).
    // -3: the page is not a status line.
    private static final int BAD_ADDRESS = -1;
    private static final int NETWORK_FAILURE = -2;
    private static final int NOT_STATUS_LINE = -3;

    private static final int TIMEOUT = 15000;
    // A status page is a few hundred bytes; this stops reading if a stream is served instead.
    private static final int MAX_LENGTH = 8192;
    /**
     * Non-greedy, so only the first body is taken. DOTALL lets the line span newlines.
     */
    private static final Pattern BODY = Pattern.compile("<body>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final DownloadListener listener;
    private String url;
    private int errorCode;

    MetadataFetchTask(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... params) {
        // Kept in fields for onPostExecute. errorCode stays 0 on success.
        url = params[0];
        URL page;
        try {
            URL stream = new URL(url);
            String protocol = stream.getProtocol();
            // Other schemes, and addresses without a host, fail before any connection is tried.
            if (!("http".equals(protocol) || "https".equals(protocol)) || stream.getHost().length() == 0) {
                errorCode = BAD_ADDRESS;
                return null;
            }
            page = new URL(protocol, stream.getHost(), stream.getPort(), "/7.html");
        } catch (MalformedURLException e) {
            errorCode = BAD_ADDRESS;
            return null;
        }

        String text;
        try {
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            try {
                connection.setConnectTimeout(TIMEOUT);
                connection.setReadTimeout(TIMEOUT);
                // Such servers send the stream itself, not the page, to clients that are not browsers.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = BAD_ADDRESS;
                    return null;
                }
                text = read(connection);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = NETWORK_FAILURE;
            return null;
        }

        StreamMetadata metadata = parse(text);
        if (metadata == null) {
            errorCode = NOT_STATUS_LINE;
        }
        return metadata;
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        // onError comes first, and onResult always follows, with an empty object when the fetch
        // failed.
        if (errorCode != 0) {
            listener.onError(url, errorCode);
        }
        listener.onResult(metadata != null ? metadata : StreamMetadata.empty());
    }

    private static String read(HttpURLConnection connection) throws IOException {
        // Decoded as UTF-8 whatever charset the server declares.
        Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
        try {
            StringBuilder text = new StringBuilder();
            char[] buffer = new char[1024];
            int count;
            // The limit is checked before each read, so up to 1023 more characters can arrive: at
            // most 8192 + 1023 = 9215.
            while (text.length() < MAX_LENGTH && (count = reader.read(buffer)) != -1) {
                text.append(buffer, 0, count);
            }
            return text.toString();
        } finally {
            reader.close();
        }
    }

    /** Null when the page holds no status line. The song title, last, may itself contain commas. */
    private static StreamMetadata parse(String page) {
        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            return null;
        }
        // A limit of 7 keeps commas in the title: "5,1,9,100,7,128,Artist, Song" gives "Artist,
        // Song" as the seventh value.
        String[] values = body.group(1).split(",", 7);
        if (values.length < 7) {
            return null;
        }
        StreamMetadata metadata = new StreamMetadata(values[6].trim());
        // One field that is not a number rejects the whole line. STREAMSTATUS goes into online.
        try {
            metadata.currentListeners = Integer.parseInt(values[0].trim());
            metadata.online = Integer.parseInt(values[1].trim());
            metadata.peakListeners = Integer.parseInt(values[2].trim());
            metadata.maxListeners = Integer.parseInt(values[3].trim());
            metadata.uniqueListeners = Integer.parseInt(values[4].trim());
            metadata.bitrate = Integer.parseInt(values[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        return metadata;
    }
}
