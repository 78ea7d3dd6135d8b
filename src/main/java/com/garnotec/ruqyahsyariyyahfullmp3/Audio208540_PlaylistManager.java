package com.garnotec.ruqyahsyariyyahfullmp3;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs each LOAD, EXPAND and SAVE intent one at a time on a worker thread; CANCEL is
 * caught in onStartCommand on the main thread, so the volatile fields below are shared between the
 * two threads.
 */
public class Audio208540_PlaylistManager extends IntentService {
    /**
     * Static, so the playlist outlives this service instance and is shared with callers in the
     * same process; EXPAND reads it and LOAD, EXPAND replace it.
     */
    private static Playlist currentPlaylist = null;

    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Mirrors the value last written to shared preferences, which is what the static status
     * queries read.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio208540_PlaylistManager() {
        super("Audio208540_PlaylistManager");
    }

    /**
     * Get the current playlist if any.
     * @return The current playlist, or null if there isn't one.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Set the current playlist.
     * @param playlist The playlist to use as the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Load the playlist from private file storage.
     * If the max age is positive and the file is older than it (or dated in the future),
     * the playlist is not returned and the status is set to stale.
     * If the max age is zero or less the file will always be loaded.
     * If an error occurs the status is set appropriately.
     * @param filename The name of the file to load from.
     * @param maxAge The maximum age of the file to load, in milliseconds, or 0 or less to always load.
     * @return The loaded playlist, or null if it was not loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so a slow read does not make the file look
                // older than it is.
                long now = System.currentTimeMillis();
                loader.readFile(this, filename);
                // A cancelled load returns without setting any status, leaving it at LOADING from
                // onHandleIntent; a failed load sets ERROR_LOADING.
                if (loader.isCancelled() || loader.hasError()) {
                    if (loader.hasError()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // Worked example: with the default max age of 86400000 ms (one day), a file
                // timestamped 25 hours ago is stale, and a negative age means a future timestamp,
                // which is also treated as stale.
                long age = now - loader.timestamp;
                // With maxAge zero or less both age checks are skipped, so any timestamp is
                // accepted.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    // too old
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // loaded ok
                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Get the status of the playlist manager.
     *
     * @return The status as an enum.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.garnotec.ruqyahsyariyyahfullmp3.Audio208540.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
            // name.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Save a playlist to private file storage.
     * On failure the status is set to an error and an error is broadcast.
     * @param playlist The playlist to save.
     * @param filename The name of the file to use for storage.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or an empty filename is reported as a save error without touching
        // storage.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // filename may be null here; broadcastError then leaves out the FILENAME extra.
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replacing the loader lets onDestroy and CANCEL reach the save in progress.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.writeFile(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // notify caller that the playlist has been saved
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.garnotec.ruqyahsyariyyahfullmp3.Audio208540.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcastIntent);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Set the status of the playlist manager and store it in the shared preferences.
     * @param status The new status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Same preferences name and key as getStatus, so other components can query status without
        // binding to the service.
        SharedPreferences prefs = getSharedPreferences("com.garnotec.ruqyahsyariyyahfullmp3.Audio208540.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so the status is on disk before any broadcast that
                // follows it is sent.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an error intent.
     * @param filename The filename of the playlist that was being loaded or saved.
     * @param id The ID of the playlist that was being expanded.
     */
    private void broadcastError(String filename, String id) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.garnotec.ruqyahsyariyyahfullmp3.Audio208540.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The STATUS extra carries whatever status was set just before this call, so callers must
        // set the status first.
        broadcastIntent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME", filename);
        }
        if (id != null) {
            broadcastIntent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * Check whether the playlist manager is currently expanding a playlist.
     *
     * @return True if so, otherwise false.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Check whether the playlist manager is currently loading a playlist.
     *
     * @return True if so, otherwise false.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING also counts as loading and, below, as saving, because an expand may end with a
        // save.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Check whether the playlist manager is currently saving a playlist.
     *
     * @return True if so, otherwise false.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // An active save is left to finish when the service is destroyed; loads are cancelled.
        if (status != PlaylistStatus.SAVING) {
            // cancel the loader
            if (loader != null && (loader.isStarted() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isStarted())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.garnotec.ruqyahsyariyyahfullmp3.Audio208540.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME");
                // Without a MAX_AGE_MILLISECS extra the limit is one day; pass 0 or less to load
                // regardless of age.
                final long maxAge = intent.getLongExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // The cancelled flag stays set for the life of this service instance, so once
                    // CANCEL arrives every later LOAD is also reported as cancelled.
                    if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // notify caller that the playlist has been loaded
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.garnotec.ruqyahsyariyyahfullmp3.Audio208540.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // broadcast errors
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.garnotec.ruqyahsyariyyahfullmp3.Audio208540.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.STATUS", this.status.name());
                        broadcastIntent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
            } else if ("com.garnotec.ruqyahsyariyyahfullmp3.Audio208540.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expanding needs a current playlist, normally set by an earlier LOAD; without one
                // an error is broadcast with no ID.
                Playlist inPlaylist = currentPlaylist;
                Playlist outPlaylist = null;
                String playlistId = null;
                if (inPlaylist != null) {
                    playlistId = inPlaylist.id;
                    // A missing resource ID extra stays 0, and getStringArray then throws
                    // Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME");
                    // A null filename passes this check, but savePlaylist then rejects it and
                    // broadcasts a save error.
                    final boolean saveAfterExpanding = (!"".equals(filename)
                            && intent.getBooleanExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inPlaylist.id);
                        return;
                    } else if (inPlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(inPlaylist.id, inPlaylist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypeNames = res.getStringArray(trackTypesResId);
                                expander.author = inPlaylist.author;
                                expander.info = inPlaylist.info;
                                expander.description = inPlaylist.description;
                                expander.image = inPlaylist.image;
                                // The new playlist keeps the ID, title, author, info, description
                                // and image of the input and gets tracks built from the four
                                // resource arrays.
                                outPlaylist = expander.setTracks(files, titles, descriptions, trackTypeNames).expand();
                            }
                        }
                    }

                    // Cancellation is checked before the result, so a build that finished while
                    // cancel was requested is thrown away.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (outPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // notify caller that the playlist has been expanded
                        if (outPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.garnotec.ruqyahsyariyyahfullmp3.Audio208540.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast
                            // goes out, so receivers see the new playlist.
                            currentPlaylist = outPlaylist;
                            broadcastIntent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.PLAYLIST_ID", outPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding) {
                            // Saving moves the status from EXPANDED to SAVING and then to SAVED or
                            // ERROR_SAVING.
                            savePlaylist(outPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.garnotec.ruqyahsyariyyahfullmp3.Audio208540.PlaylistManager.action.SAVE".equals(action)) {
                // This SAVING status is also set inside savePlaylist, after the input checks pass.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.garnotec.ruqyahsyariyyahfullmp3.Audio208540.PlaylistManager.action.CANCEL".equals(action)) {
                // ignore
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // cancel requests are handled here, before they reach the worker queue
        if (intent != null && "com.garnotec.ruqyahsyariyyahfullmp3.Audio208540.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // Runs on the main thread and sets the flag before the CANCEL intent is queued, so the
            // worker can see it mid-task.
            cancelled = true;
            if (loader != null) {
                // cancel the loader
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf ends the service once the queue is done, and onDestroy then cancels any
            // loader or expander still running.
            stopSelf();
        }
        // The CANCEL intent is still queued, but onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
