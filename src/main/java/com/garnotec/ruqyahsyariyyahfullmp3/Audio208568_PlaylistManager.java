package com.garnotec.ruqyahsyariyyahfullmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands, and/or saves playlists.
 */
public class Audio208568_PlaylistManager extends IntentService {

    /**
     * Static so the loaded playlist outlives each service instance and can be read through
     * getCurrentPlaylist() by other components in the same process.
     */
    private static Playlist currentPlaylist;       // Loaded playlist info


    public Audio208568_PlaylistManager() {
        super("Audio208568_PlaylistManager");
    }

    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;


    /**
     * Returns currently loaded playlist.
     * @return Currently loaded playlist or null on error.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * Tries to import playlist from specified file.
     * @param filename Filename to import.
     * @param max_age_millisecs Maximum age of stored playlist file in
     * milliseconds. Number <= 0 means the file is always FRESH.
     * @return Loaded playlist or null on error, file not found, or if file is
     * too old (older than max_age_millisecs).
     */
    private Playlist loadPlaylist(String filename, long max_age_millisecs) {
        // Init return value
        Playlist result_playlist = null;

        // Init helper class for loading
        loader = new Playlist.PlaylistLoader();
        if (loader == null) return result_playlist;

        try {
            // Get current time and import playlist
            long now = System.currentTimeMillis();
            loader.readFile(this, filename);

            if (loader.isCancelled() || loader.hasError()) {
                // Loading was cancelled or failed
                // Jump out of try block which returns null result_playlist
                if (!loader.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
            } else {
                // Get age of stored playlist file in milliseconds
                long age_millisecs = now - loader.timestamp;

                // A negative age, meaning the file's timestamp is in the future, counts as STALE
                // unless max_age_millisecs <= 0 turns the check off. For example, with a 24-hour
                // limit, a file modified 25 hours ago is STALE and null is returned.
                if (max_age_millisecs <= 0 ||
                        (age_millisecs >=0 && age_millisecs <= max_age_millisecs)) {
                    // Playlist is FRESH enough, go ahead and make playlist
                    result_playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                } else {
                    // Stored playlist file is too old
                    setStatus(PlaylistStatus.STALE);
                }
            }

        } catch (FileNotFoundException e) {
            // This status, like STALE and ERROR_LOADING, is what the PLAYLIST_NOT_LOADED broadcast
            // reports.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return result_playlist;
    }


    /**
     * Checks if service is expanding playlist.
     * @return True if service is expanding.
     */
    static boolean isExpanding(ContextWrapper activity) {
        // This reads the persisted status, so it reflects the last status written, even by a
        // service instance that has since been destroyed.
        return (getStoredStatus(activity) == PlaylistStatus.EXPANDING);
    }


    /**
     * Checks if service is loading/expanding playlist.
     * @return True if service is loading/expanding.
     */
    static boolean isLoading(ContextWrapper activity) {
        PlaylistStatus status = getStoredStatus(activity);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }


    /**
     * Checks if service is saving/expanding playlist.
     * @return True if service is saving/expanding.
     */
    static boolean isSaving(ContextWrapper activity) {
        PlaylistStatus status = getStoredStatus(activity);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }


    /**
     * Returns stored status.
     * @return Stored status.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper activity) {
        // This is returned when no status has ever been stored.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // Get shared preferences
        SharedPreferences preferences =
            activity.getSharedPreferences("com.garnotec.ruqyahsyariyyahfullmp3.Audio208568.PlaylistManager",
                    Context.MODE_PRIVATE);

        // Get status
        if (preferences != null && preferences.contains("STATUS")) {
            // The stored string must match a PlaylistStatus constant name, because valueOf()
            // throws IllegalArgumentException for any other name. Renaming a constant therefore
            // breaks statuses already stored.
            result = PlaylistStatus.valueOf( preferences.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()) );
        }

        return result;
    }


    /**
     * Should be used from within this class when loading playlists
     * @param playlist Playlist to set.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // If loader was created and didn't finish loading, stop it
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isStarted() || loader.isRunning())) {
            // The state field is set directly, the same way onStartCommand() cancels the loader.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // If expander was created and didn't finish its job, stop it
        if (expander != null && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }


    /**
     * Handles load, expand and save requests.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            if ("com.garnotec.ruqyahsyariyyahfullmp3.Audio208568.PlaylistManager.action.LOAD".equals(action)) {
                // Load playlist
                setStatus(PlaylistStatus.LOADING);

                // Set loading parameters with values from intent's data or with defaults
                String filename = intent.getStringExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME");
                // The default is 86400000 ms, which is 24 hours (24 * 60 * 60 * 1000).
                long max_age_millisecs = intent.getLongExtra(
                        "com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                // Load playlist, broadcast result
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, max_age_millisecs);
                    // Cancellation is checked after loading and takes precedence, so a playlist
                    // that did load is discarded and not stored.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast_intent = new Intent();
                            broadcast_intent.setAction("com.garnotec.ruqyahsyariyyahfullmp3.Audio208568.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Store as current playlist
                            setCurrentPlaylist(playlist);

                            broadcast_intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME", filename);

                            // The current playlist is stored before sending, so receivers can
                            // fetch it with getCurrentPlaylist() when the broadcast arrives.
                            sendBroadcast(broadcast_intent);
                        }
                    } else {
                        // Playlist was not loaded
                        Intent broadcast_intent = new Intent();
                        broadcast_intent.setAction("com.garnotec.ruqyahsyariyyahfullmp3.Audio208568.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is the one loadPlaylist() left behind: NOT_FOUND, STALE
                        // or ERROR_LOADING.
                        broadcast_intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.STATUS", status.name());
                        broadcast_intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcast_intent);
                    }
                }

            } else if ("com.garnotec.ruqyahsyariyyahfullmp3.Audio208568.PlaylistManager.action.EXPAND".equals(action)) {
                // Expand playlist by adding possible missing tracks from resources
                setStatus(PlaylistStatus.EXPANDING);

                // Rest of parameters
                Playlist playlist = null;
                String playlist_id = null;

                if (currentPlaylist != null) {
                    playlist_id = currentPlaylist.id;

                    // Set expanding parameters taken from intent extras
                    int files_res_id = intent.getIntExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titles_res_id = intent.getIntExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int desctiptions_res_id = intent.getIntExtra(
                            "com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int track_types_res_id = intent.getIntExtra(
                            "com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME");
                    // A missing filename is null, not "", so it still lets saving be requested.
                    // savePlaylist() then rejects the null filename and broadcasts ERROR_SAVING
                    // after the EXPANDED broadcast.
                    boolean save_after_expanding = (! "".equals(filename)) &&
                            intent.getBooleanExtra(
                            "com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // Get handle for reading resources
                    Resources resources = null;
                    // If a cancel arrived before this request started, nothing is expanded.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_id);
                        playlist = null;
                        return;
                    } else if (currentPlaylist != null) {
                        resources = getResources();
                        if (resources != null) {
                            // Instantiate expander and init prelim parameters
                            expander = new Playlist.PlaylistExpander(
                                    currentPlaylist.id, currentPlaylist.title);

                            if (expander != null) {
                                // Read resource arrays
                                String[] files = resources.getStringArray(files_res_id);
                                String[] titles = resources.getStringArray(titles_res_id);
                                String[] descriptions = resources.getStringArray(desctiptions_res_id);
                                String[] track_types = resources.getStringArray(track_types_res_id);

                                // Copy current playlist state to expander
                                expander.tracks = currentPlaylist.tracks;
                                expander.position = currentPlaylist.position;
                                expander.currentIndex = currentPlaylist.currentIndex;
                                expander.options = currentPlaylist.options;

                                // Actually expand
                                playlist = expander.setTracks(files, titles, descriptions, track_types).expand();
                            }
                        }
                    }

                    // Let app/user know result
                    if (expander != null && expander.isCancelled()) {
                        // Expander was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_id);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcast_intent = new Intent();
                            broadcast_intent.setAction("com.garnotec.ruqyahsyariyyahfullmp3.Audio208568.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Store as current playlist
                            setCurrentPlaylist(playlist);

                            broadcast_intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.PLAYLIST_ID",
                                    currentPlaylist.id);

                            // setCurrentPlaylist() runs before this, so the id sent is the id of
                            // the expanded playlist.
                            sendBroadcast(broadcast_intent);
                        }
                        // Saving happens only after the EXPANDED broadcast. savePlaylist() then
                        // moves the status on to SAVING and SAVED or ERROR_SAVING.
                        if (save_after_expanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist_id);
                    }
                } else {
                    // No playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if ("com.garnotec.ruqyahsyariyyahfullmp3.Audio208568.PlaylistManager.action.SAVE".equals(action)) {
                // Save currently loaded playlist
                setStatus(PlaylistStatus.SAVING);

                // If no playlist is loaded or no filename is given, savePlaylist() broadcasts
                // ERROR_SAVING.
                savePlaylist(currentPlaylist,
                        intent.getStringExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME"));

            } else if ("com.garnotec.ruqyahsyariyyahfullmp3.Audio208568.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancel is handled in onStartCommand()
            }
        }
    }

    /**
     * Tries to save playlist into specified file.
     * @param playlist Playlist to save.
     * @param output_file Filename to save into.
     */
    private void savePlaylist(Playlist playlist, String output_file) {
        // A null playlist, a null filename or an empty filename all go to the error path at the
        // end of this method.
        if (playlist != null && output_file != null && !"".equals(output_file)) {

            setStatus(PlaylistStatus.SAVING);
            // Reassign loader var with the playlist to save
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {

                // Wrap in try block because loader.writeFile() call throws exceptions
                try {
                    loader.writeFile(this, output_file);
                    // If come here, can assume playlist was saved
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcast_intent = new Intent();
                    broadcast_intent.setAction("com.garnotec.ruqyahsyariyyahfullmp3.Audio208568.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast_intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME", output_file);
                    sendBroadcast(broadcast_intent);
                    // Return early so the error status and broadcast below are reached only on
                    // failure.
                    return;

                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }

        // If get here something went wrong
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(output_file, null);
    }


    /**
     * Sets value of status field and stores current value to shared preferences.
     * @param status Current status.
     */
    private void setStatus(PlaylistStatus status) {
        // The status is also written to shared preferences so the static isLoading(), isSaving()
        // and isExpanding() can read it without a reference to this service. commit() writes
        // synchronously, so a read made right after this call sees the new value.
        this.status = status;

        // Store current value
        SharedPreferences preferences =
                this.getSharedPreferences("com.garnotec.ruqyahsyariyyahfullmp3.Audio208568.PlaylistManager",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }


    /**
     * Broadcasts manager error to any receivers listening for it.
     * @param filename Filename processed, if any.
     * @param playlist_id  Playlist id processed, if any.
     */
    private void broadcastError(String filename, String playlist_id) {
        // Notify activity about the results
        Intent broadcast_intent = new Intent();
        broadcast_intent.setAction("com.garnotec.ruqyahsyariyyahfullmp3.Audio208568.PlaylistManager.broadcast.ERROR");
        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This reads the status field, so callers must call setStatus() before broadcastError()
        // for the broadcast to carry the status of this failure.
        broadcast_intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast_intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlist_id != null) {
            broadcast_intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
        }
        sendBroadcast(broadcast_intent);
    }


    /**
     * Called when this service is started via startService(). Cancel requests
     * are handled here right away; other intents are queued for
     * onHandleIntent().
     * @param intent Intent for this service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int start_id) {
        // Cancel must be handled here because onHandleIntent() runs queued intents one at a time
        // on a single worker thread. A CANCEL queued there would only run after the job it is
        // meant to stop had finished. This method runs on the main thread, so the volatile fields
        // below are how the worker sees the cancel.
        if (intent != null) {
            String action = intent.getAction();

            if ("com.garnotec.ruqyahsyariyyahfullmp3.Audio208568.PlaylistManager.action.CANCEL".equals(action)) {
                // Read by the worker in onHandleIntent(). It is never reset, so every request this
                // instance handles afterwards is treated as cancelled.
                cancelled = true;

                // Stop loader and expander if they exist
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent() ignores it when it
        // comes up.
        return super.onStartCommand(intent, flags, start_id);
    }
}
