/*
 * Keeps an in-memory map of audio items keyed by source URL, exposes it through the CacheLoader
 * methods, and drives three helper services, FileDownloader, AudioCacheSaver and AudioCacheLoader,
 * by starting them with intents. Their results come back as broadcasts to three inner receivers,
 * which update item state and re-broadcast AudioCache.broadcast events for the rest of the app.
 * The receivers and the public methods share the cache map, the name of the loaded cache file, and
 * flags and names for the save or load in flight, plus a pending load name. Switching cache files
 * is a chain: save the current file first, and when the saver reports back, load the pending file.
 * Receivers are registered in onCreate and removed in onDestroy, which also saves the current map
 * before dropping it.
 */
package com.garnotec.ruqyahsyariyyahfullmp3;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Service cache audio playback
 */
public class AudioCacheService extends Service implements CacheLoader {
    /**
     * Keep cache file name of currently loaded cache
     */
    private String cacheFileName = "";

    /**
     * Keep file name of pending cache load
     */
    private String pendingLoadFileName = "";

    /**
     * Audio cache object
     */
    private CacheLoader cache = new AudioCacheMap();

    private final Handler handler = new Handler();

    /**
     * Broadcast receiver for downloader
     */
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Audio cache saver receiver
     */
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Audio cache loader (receiver)
     */
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Indicates a cache save is in progress
     */
    private boolean saving;

    /**
     * File name of the cache being saved
     */
    private String savingFileName;

    /**
     * Indicates a cache load is in progress
     */
    private boolean loading;

    /**
     * Loading of cache file name
     */
    private String loadingFileName;

    /**
     * Listener
     */
    private StatusListener listener;

    /**
     * Receiver for file downloader
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Handles the four downloader broadcasts. URLs that the current map does not contain are
         * ignored. Items that are known get their state moved along, and the change is
         * re-broadcast under the AudioCache action names.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garnotec.ruqyahsyariyyahfullmp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String downloadingUrl = intent.getStringExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.FROM_URI");
                // The containsItem check drops broadcasts for URLs that belong to another cache
                // file, for example a download still running after the map was replaced by a load.
                if (downloadingUrl != null && downloadingUrl.length() > 0 && cache.containsItem(downloadingUrl)) {
                    String downloadToPath = intent.getStringExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.TO_PATH");
                    cache.setItemStatus(downloadingUrl, CacheItem.CacheState.DOWNLOADING);

                    broadcastAudioDownloading(downloadingUrl, downloadToPath);
                }
            }

            // This is a plain if rather than an else-if, but each action string matches at most
            // one branch, so only one block runs per broadcast.
            if ("com.garnotec.ruqyahsyariyyahfullmp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String downloadedURL = intent.getStringExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.FROM_URI");
                if (downloadedURL != null && downloadedURL.length() > 0 && cache.containsItem(downloadedURL)) {
                    String downloadedTo = intent.getStringExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.TO_PATH");
                    // The flag is set before the status so that anything reacting to DOWNLOADED
                    // already sees the item as cached. The same flag is cleared again in
                    // deleteItem when the file goes away.
                    cache.setItemFlag(downloadedURL, true);
                    cache.setItemStatus(downloadedURL, CacheItem.CacheState.DOWNLOADED);
                    // The autoplay choice made in download() travels through the downloader and
                    // back here. It defaults to false if the downloader's broadcast lacks the
                    // extra.
                    AudioCacheService.this.broadcastAudioDownloaded(downloadedURL, downloadedTo,
                            intent.getBooleanExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.AUTOPLAY", false));
                }
            } else if ("com.garnotec.ruqyahsyariyyahfullmp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String cancelledURL = intent.getStringExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.FROM_URI");
                if (cancelledURL != null && cancelledURL.length() > 0 && cache.containsItem(cancelledURL)) {
                    cache.setItemStatus(cancelledURL, CacheItem.CacheState.CANCELLED);
                }
            } else if ("com.garnotec.ruqyahsyariyyahfullmp3.FileDownloader.broadcast.ERROR".equals(action)) {
                String errorURL = intent.getStringExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.FROM_URI");
                if (errorURL != null && errorURL.length() > 0 && cache.containsItem(errorURL)) {
                    cache.setItemStatus(errorURL, CacheItem.CacheState.ERROR);
                    // The downloader's ERROR_MESSAGE extra is forwarded as the FILE extra of the
                    // error broadcast. If the message is missing or empty, a generic error with an
                    // empty FILE is sent instead.
                    String fileName = intent.getStringExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.ERROR_MESSAGE");
                    if (fileName != null && fileName.length() > 0) {
                        broadcastAudioDownloadError(fileName);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }
                }
            }
        }
    }

    /**
     * Broadcast receiver activated by AudioCacheSaver
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * @param context The context in which the receiver is running
         * @param intent  The intent being received
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a result whose FILENAME equals savingFileName is accepted, so results from an
            // older or unrelated save are ignored. All three outcomes clear the saving state and
            // then start any pending load, so a switchCache request still completes after a
            // cancelled or failed save.
            String action = intent.getAction();

            // save cache
            if ("com.garnotec.ruqyahsyariyyahfullmp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.FILENAME");
                // A null FILENAME extra never matches, because the comparison is made on the
                // received value.
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCacheSaved(fileName);
                    saving = false;
                    savingFileName = "";

                    // load cache file requested while saving
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        // For example, switchCache("b.dat") while "a.dat" is loaded sets the
                        // pending name to b.dat and saves a.dat. When SAVED for a.dat arrives,
                        // this call starts loading b.dat.
                        loadCache(pendingLoadFileName);
                        // Clearing the pending name keeps a later save completion from starting
                        // the same load again.
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.garnotec.ruqyahsyariyyahfullmp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    saving = false;
                    savingFileName = "";

                    // load cache file requested while saving
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.garnotec.ruqyahsyariyyahfullmp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    AudioCacheService.this.broadcastError();
                    saving = false;
                    savingFileName = "";

                    // load cache file requested while saving
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Audio cache loader receiver
     * Listen to loader finished and report to whom wishes to hear
     * Update current cache file name
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        /**
         * Audio cache loader receiver
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Applies a finished load only if its FILENAME equals loadingFileName. On LOADED, the
            // received map replaces the current one and becomes the loaded file. On cancel or
            // error, the previous map and cacheFileName stay in place.
            String action = intent.getAction();

            if ("com.garnotec.ruqyahsyariyyahfullmp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    cacheFileName = fileName;
                    // The whole in-memory map is swapped for the one parcelled by the loader, so
                    // any unsaved state in the old map is lost here. This is why switchCache saves
                    // before loading.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.AUDIO_CACHE");
                    // A load that finished for the pending file must not be started again by a
                    // later save completion.
                    if (fileName.equals(pendingLoadFileName)) {
                        pendingLoadFileName = "";
                    }
                    // The map arriving from the intent is a new object without the status listener
                    // installed in onCreate. Without this, item changes would no longer be
                    // broadcast or forwarded to the bound listener.
                    cache.setListener(new StatusListener() {
                        @Override
                        public void onStatusChange(String fileName, CacheItem.CacheState status) {
                            broadcastStatusChange(fileName, status);
                            if (listener != null) {
                                listener.onStatusChange(fileName, status);
                            }
                        }
                    });
                    AudioCacheService.this.broadcastCacheLoaded(fileName);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.garnotec.ruqyahsyariyyahfullmp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.FILENAME");
                // A cancelled or failed load only clears the loading state, so the map and
                // cacheFileName loaded before stay in use.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.garnotec.ruqyahsyariyyahfullmp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Activate cache saver service to save cache map into file
     *
     * @param fileName cache file name
     */
    private void saveCache(String fileName) {
        // The request is skipped for an empty name, when there is no map, or when a save of that
        // same file is already in flight. savingFileName is cleared only by the saver receiver or
        // onDestroy, so repeated saves of one file are collapsed until the first save reports
        // back.
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFileName)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            // The map is handed to the saver as a Parcelable extra, so cache must be an
            // AudioCacheMap here. The same type is read back from the loader's broadcast.
            saverIntent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            saverIntent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.FILENAME", fileName);
            saving = true;
            savingFileName = fileName;
            startService(saverIntent); // save cache map to file
        }
    }

    /**
     * Get cache folder
     */
    @Override
    public final String getCacheFolder() {
        // Like the other CacheLoader methods below, this delegates to the current map. It falls
        // back to a neutral value or does nothing while cache is null, which it is after
        // onDestroy.
        return cache != null ? cache.getCacheFolder() : "";
    }

    /**
     * Get cache item for url
     */
    @Override
    public final CacheItem getItem(String url) {
        return cache != null ? cache.getItem(url) : CacheItem.empty();
    }

    /**
     * Checks cache contains url
     */
    @Override
    public final boolean containsItem(String url) {
        return cache != null && cache.containsItem(url);
    }

    /**
     * Checks cache contains url and file is really cached
     */
    @Override
    public final boolean isCached(String url) {
        return cache != null && cache.isCached(url);
    }

    /**
     * Set actual cached file size
     */
    @Override
    public final void setItemSize(String url, int fileSize) {
        if (cache != null) cache.setItemSize(url, fileSize);
    }

    /**
     * This delegates to the map so the size and status can be set in one call.
     */
    @Override
    public final void setItemSizeAndStatus(String url, int size, CacheItem.CacheState status) {
        if (cache != null) cache.setItemSizeAndStatus(url, size, status);
    }

    /**
     * Set item status
     */
    @Override
    public final void setItemStatus(String url, CacheItem.CacheState status) {
        if (cache != null) cache.setItemStatus(url, status);
    }

    @Override
    public final void setItemPath(String url, String path) {
        if (cache != null) cache.setItemPath(url, path);
    }

    @Override
    public final void setItemFlag(String url, boolean value) {
        if (cache != null) cache.setItemFlag(url, value);
    }

    /**
     * Returns the status of an item
     */
    @Override
    public final CacheItem.CacheState getStatus(String url) {
        return cache != null ? cache.getStatus(url) : CacheItem.CacheState.NONE;
    }

    /**
     * The listener is kept on the service, not on the map, so it survives the map being replaced
     * by a load. It is called from the wrappers installed in onCreate and on LOADED, after the
     * STATUS_CHANGE broadcast.
     */
    @Override
    public final void setListener(StatusListener listener) {
        this.listener = listener;
    }

    /**
     * Return the full path of a cached file
     */
    @Override
    public final String getFilePath(String url) {
        return cache != null ? cache.getFilePath(url) : "";
    }

    @Override
    public final String getDisplayName(String url) {
        return cache != null ? cache.getDisplayName(url) : "";
    }

    /**
     * Use cache map to create file name
     *
     * @param filesURL URL of cached file
     * @return file name created by the cache map
     */
    @Override
    public final String createFileName(String filesURL) {
        // use cache map to create standardized file name
        return cache != null ? cache.createFileName(filesURL) : "";
    }

    /**
     * Start file downloader to download file
     *
     * @return true if the file is already cached or was queued for download
     */
    public final boolean download(String audioUri, boolean overwrite, boolean autoplay) {
        // The result starts out true and becomes false only for a missing URL or map, or when
        // storage is unavailable. A cache hit and a queued download both return true.
        boolean audioQueued = true;

        if (cache != null && audioUri != null && audioUri.length() > 0) {
            // unless overwriting, reuse a cached file that still exists
            if (!overwrite && cache.isCached(audioUri)) {
                String filePath = cache.getFilePath(audioUri);
                File toFile = new File(filePath);
                // The cached flag alone is not trusted. If the file has disappeared from disk, the
                // method falls through and downloads it again.
                if (toFile.exists()) {
                    // On a hit with an existing file, no download starts. The item is marked READY
                    // and ALREADY_IN_CACHE is broadcast, carrying the autoplay choice.
                    cache.setItemStatus(audioUri, CacheItem.CacheState.READY);

                    Intent intent = new Intent();
                    intent.setAction("com.garnotec.ruqyahsyariyyahfullmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.FROM_URI", audioUri);
                    intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.TO_PATH", filePath);
                    intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.AUTOPLAY", autoplay);
                    sendBroadcast(intent);

                    return audioQueued; // stop executing and return result
                }
            }

            // queue audio file for download
            if (CacheSettings.isStorageAvailable()) {
                // QUEUED is set before the downloader starts. Later downloader broadcasts move the
                // item on to DOWNLOADING, DOWNLOADED, CANCELLED or ERROR.
                cache.setItemStatus(audioUri, CacheItem.CacheState.QUEUED);

                // create cache folder if it doesn't exist
                new File(cache.getCacheFolder()).mkdirs();

                // store target file name in the cache item
                String fileName = cache.createFileName(audioUri);
                // The generated name is stored first, so the getFilePath call below, which fills
                // TO_PATH, reflects this item's target file.
                cache.setItemPath(audioUri, fileName);

                Intent intent = new Intent(this, FileDownloader.class);
                // pass parameters (cache location, audio source url)
                intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.FROM_URI", audioUri);
                intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.TO_PATH", cache.getFilePath(audioUri));
                intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.AUTOPLAY", autoplay);
                intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.OVERWRITE", overwrite);
                ArrayList<String> refusedMimeTypes = new ArrayList<String>();
                refusedMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.UNACCEPTABLE_MIME_TYPES", refusedMimeTypes);
                startService(intent);
            } else {
                audioQueued = false;
            }
        } else {
            audioQueued = false;
        }
        return audioQueued;
    }

    /**
     * Tell loader to asynchronously load the map
     *
     * @param fileName cache file name
     */
    final void loadCache(String fileName) {
        // The request is skipped for an empty name, when there is no map, or when that same file
        // is already loading. loading and loadingFileName stay set until the loader receiver or
        // onDestroy clears them.
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(loadingFileName)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.FILENAME", fileName);
            loading = true;
            loadingFileName = fileName;
            startService(loaderIntent);
            // If the file now loading was pending, the pending name is cleared so the saver
            // receiver won't start a second load of it.
            if (fileName.equals(pendingLoadFileName)) {
                pendingLoadFileName = "";
            }
        }
    }

    /**
     * Switch to another cache file.
     * If no cache file is loaded yet, the requested file is loaded directly;
     * otherwise the current cache is saved first and the requested file is loaded afterwards.
     *
     * @param fileName cache file name to switch to
     */
    public final void switchCache(String fileName) {
        // Empty names are ignored. If no file is loaded yet, the requested file loads directly. If
        // a different file is loaded, it is saved first and the request waits as
        // pendingLoadFileName until the saver reports back. Asking for the file already loaded
        // drops any pending switch.
        if (fileName.length() > 0) {
            // if cache file was not loaded yet, load cache with specified name
            if (cacheFileName == null || cacheFileName.length() == 0) {
                loadCache(fileName);
            } else {
                // if cache file different than requested
                // save cache file. After saver broadcast loader is activated
                if (!fileName.equals(cacheFileName)) {
                    pendingLoadFileName = fileName;
                    // If a save of this file is already in flight, saveCache does nothing, but the
                    // pending name set above is still picked up when that save completes.
                    saveCache(cacheFileName);
                } else {
                    pendingLoadFileName = "";
                }
            }
        }
    }

    /**
     * Cancel a running download by sending an intent to FileDownloader
     */
    public final void cancelDownload(String audioUri) {
        if (cache != null && audioUri != null && audioUri.length() > 0) {
            CacheItem.CacheState status = cache.getStatus(audioUri);
            // A cancel request goes out only for an item whose status is DOWNLOADING. QUEUED and
            // every other state send nothing.
            if (status != CacheItem.CacheState.QUEUED && status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.garnotec.ruqyahsyariyyahfullmp3.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.FROM_URI", audioUri);
                startService(intent);
            }
        }
    }

    /**
     * Delete cache item
     *
     * @param audioUri url of the cached item
     * @return true if the item is cached and deletion was handled
     */
    public final boolean deleteItem(String audioUri) {
        // Returns true when storage is available and the item is cached, even if its path is empty
        // or the file is already gone. The actual deletion outcome is reported only through the
        // callback broadcasts, not through this value.
        boolean result = true;

        if (cache != null && audioUri != null && audioUri.length() > 0) {
            if (CacheSettings.isStorageAvailable() && cache.isCached(audioUri)) {
                final String path = cache.getFilePath(audioUri);
                if (path != null && path.length() > 0) {
                    File toFile = new File(path);
                    if (toFile.exists()) {
                        // A final copy of the URI is taken for use inside the deletion callback.
                        final String finalAudioUri = audioUri;
                        FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                            @Override
                            public void onDeleteResult(boolean success) {
                                // when done deleting, set file status and notify listeners
                                if (!success) {
                                    // On failure, the item keeps its cached flag and status, and
                                    // an ERROR broadcast carries the URI and a message built from
                                    // the path.
                                    String message = getString(R.string.unable_to_delete_file, path);
                                    broadcastAudioDeleteError(finalAudioUri, message);
                                } else {
                                    // The callback goes through the service's own methods, which
                                    // check cache for null, rather than through the map directly.
                                    AudioCacheService.this.setItemFlag(finalAudioUri, false); // item is not cached anymore
                                    AudioCacheService.this.setItemStatus(finalAudioUri, CacheItem.CacheState.READY);
                                    broadcastAudioDeleted(finalAudioUri, path);
                                }
                            }
                        });
                        // The path is handed to FileDeleter, and this method returns without
                        // waiting for the callback.
                        deleter.execute(path);
                    } else {
                        // item is not cached anymore anyway
                        cache.setItemFlag(audioUri, false);
                        // The file is already missing, so the item is reset without any DELETED
                        // broadcast.
                        cache.setItemStatus(audioUri, CacheItem.CacheState.READY);
                    }
                }
            } else {
                result = false;
            }
        } else {
            result = false;
        }

        return result;
    }

    /**
     * CACHE_CALLBACK SAVED
     */
    final void broadcastCacheSaved(String fileName) {
        // This and the other broadcast helpers send an implicit intent with CATEGORY_DEFAULT, so a
        // receiver's filter must list that category as well as the action.
        Intent intent = new Intent();
        intent.setAction("com.garnotec.ruqyahsyariyyahfullmp3.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    /**
     * CACHE_CALLBACK CANCELLED
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.garnotec.ruqyahsyariyyahfullmp3.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    /**
     * CACHE_CALLBACK DELETED
     */
    final void broadcastAudioDeleted(String audioUri, String localUri) {
        Intent intent = new Intent();
        intent.setAction("com.garnotec.ruqyahsyariyyahfullmp3.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.FROM_URI", audioUri);
        intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.TO_PATH", localUri);
        sendBroadcast(intent);
    }

    /**
     * CACHE_CALLBACK ERROR - unable to delete file
     */
    final void broadcastAudioDeleteError(String audioUri, String message) {
        Intent intent = new Intent();
        // This shares the ERROR action with the download and generic errors. Here FILE holds the
        // audio URI and ERROR_MESSAGE holds the text.
        intent.setAction("com.garnotec.ruqyahsyariyyahfullmp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.FILE", audioUri);
        sendBroadcast(intent);
    }

    /**
     * CACHE_CALLBACK LOADED
     */
    final void broadcastCacheLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.garnotec.ruqyahsyariyyahfullmp3.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    /**
     * CACHE_CALLBACK DOWNLOADED
     */
    final void broadcastAudioDownloaded(String fromPath, String toPath, boolean autoPlay) {
        Intent intent = new Intent();
        intent.setAction("com.garnotec.ruqyahsyariyyahfullmp3.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.FROM_URI", fromPath);
        intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.TO_PATH", toPath);
        intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.AUTOPLAY", autoPlay);
        sendBroadcast(intent);
    }

    /**
     * CACHE_CALLBACK DOWNLOADING
     */
    final void broadcastAudioDownloading(String fromPath, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.garnotec.ruqyahsyariyyahfullmp3.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.FROM_URI", fromPath);
        intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }

    /**
     * CACHE_CALLBACK STATUS_CHANGE
     */
    final void broadcastStatusChange(String fileName, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.garnotec.ruqyahsyariyyahfullmp3.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as the enum constant's name string, for example DOWNLOADING.
        intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.STATUS", status.name());
        intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.FILE", fileName);
        sendBroadcast(intent);
    }

    /**
     * CACHE_CALLBACK ERROR
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.garnotec.ruqyahsyariyyahfullmp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Generic errors carry an empty FILE extra.
        intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * CACHE_CALLBACK ERROR
     */
    final void broadcastAudioDownloadError(String serverMessage) {
        Intent intent = new Intent();
        intent.setAction("com.garnotec.ruqyahsyariyyahfullmp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The server message travels in the FILE extra rather than ERROR_MESSAGE.
        intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.FILE", serverMessage);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get a binder wrapping this service instance, so they can call its public
        // methods such as download and switchCache directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onCreate() {
        // A missing map or the EMPTY instance is replaced with a fresh map before the listener is
        // attached.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        // broadcast item status changes and forward them to the listener
        cache.setListener(new StatusListener() {
            @Override
            public void onStatusChange(String fileName, CacheItem.CacheState status) {
                broadcastStatusChange(fileName, status);
                if (listener != null) {
                    listener.onStatusChange(fileName, status);
                }
            }
        });

        // Each receiver is created and registered only if its field is null, so each one is
        // registered once per instance. Its matching in-flight state is reset at the same time.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garnotec.ruqyahsyariyyahfullmp3.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            // register receiver to listen to downloader broadcasts
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garnotec.ruqyahsyariyyahfullmp3.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            // register receiver to listen to cache saver
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
            }
            saving = false;
            savingFileName = "";
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garnotec.ruqyahsyariyyahfullmp3.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            // register receiver to listen to cache loader
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
            }
            loading = false;
            loadingFileName = "";
        }
    }

    /**
     * Register a receiver that only takes broadcasts sent from within this app
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // Context.RECEIVER_NOT_EXPORTED exists from API 33 onward. Older versions use the
        // two-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Routes started-service actions to the same methods that bound clients use. START and
        // SET_ITEM only ensure the service is running.
        String action = intent.getAction();
        if (action.equals("com.garnotec.ruqyahsyariyyahfullmp3.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.garnotec.ruqyahsyariyyahfullmp3.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                // When no FILENAME extra is given, save and load both use this fixed default name,
                // so they pair up on the same file.
                fileName = "com.garnotec.ruqyahsyariyyahfullmp3_cache.dat";
            }
            saveCache(fileName);
        } else if (action.equals("com.garnotec.ruqyahsyariyyahfullmp3.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                fileName = "com.garnotec.ruqyahsyariyyahfullmp3_cache.dat";
            }
            loadCache(fileName);
        } else if (action.equals("com.garnotec.ruqyahsyariyyahfullmp3.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.garnotec.ruqyahsyariyyahfullmp3.AudioCache.action.DOWNLOAD")) {
            // Missing OVERWRITE and AUTOPLAY extras default to false, so a plain DOWNLOAD intent
            // reuses an existing cached file.
            download(intent.getStringExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.FROM_URI"),
                    intent.getBooleanExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.AUTOPLAY", false));
        } else if (action.equals("com.garnotec.ruqyahsyariyyahfullmp3.AudioCache.action.DELETE")) {
            deleteItem(intent.getStringExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.FROM_URI"));
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it, unless
        // new start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so results from any save or load still running will
        // not reach this instance.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFileName here keeps the final saveCache call below from being skipped
            // when the same file was already being saved.
            saving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }

        // save cache on exit
        saveCache(cacheFileName);

        // The final save runs before the map is dropped, because saveCache needs a non-null cache
        // to parcel. If no file was ever loaded, cacheFileName is empty and nothing is saved.
        if (cache != null) {
            cache.setListener(null);
        }
        cache = null;
    }
}
