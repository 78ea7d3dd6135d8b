/*
 * A background IntentService that loads, expands and saves one shared playlist when it receives
 * action intents, and reports each outcome as a broadcast. onHandleIntent handles requests one at
 * a time on the service's worker thread. onStartCommand runs on the main thread, so it can set the
 * cancel flag and cancel the active loader or expander while a request is still running. A loaded
 * or expanded playlist is kept in a static field that other code reads through getCurrentPlaylist.
 * Each status change is also written to private shared preferences, so getStatus and the is...
 * helpers can report progress from any context, and an expand request works on whatever playlist a
 * prior load or set left in that static field.
 */
package com.garnotec.ruqyahsyariyyahfullmp3;

import android.app.Activity;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio208545_PlaylistManager extends IntentService {
	/**
	 * Preferences file name shared by setStatus, which writes it, and getStatus, which reads it;
	 * both must use this same constant or readers will only ever see UNKNOWN.
	 */
	private static final String PREFS_NAME = "com.garnotec.ruqyahsyariyyahfullmp3.Audio208545.PlaylistManager";
	
	/**
	 * Preference key holding the status enum name; getStatus parses it back with valueOf, so only
	 * PlaylistStatus constant names may be stored here.
	 */
	private static final String STATUS = "STATUS";
	
	// Playlists will be considered stale if they were last updated more than 24 hours ago
	private static final long PLAYLIST_MAX_AGE_MILLISECONDS = 24L * 60L * 60L * 1000L;
	
	// Broadcast message types
	public static final String BROADCAST_PLAYLIST_LOADED = "com.garnotec.ruqyahsyariyyahfullmp3.Audio208545.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.garnotec.ruqyahsyariyyahfullmp3.Audio208545.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.garnotec.ruqyahsyariyyahfullmp3.Audio208545.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.garnotec.ruqyahsyariyyahfullmp3.Audio208545.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Error broadcasts always carry EXTRA_STATUS, and carry EXTRA_FILENAME or EXTRA_PLAYLIST_ID
	 * only when the caller supplied a non-null value.
	 */
	public static final String BROADCAST_ERROR = "com.garnotec.ruqyahsyariyyahfullmp3.Audio208545.PlaylistManager.broadcast.ERROR";
		
	// Broadcast extras
	public static final String EXTRA_FILENAME = "com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME";
	/**
	 * Sent with expanded broadcasts and with expand errors, which have no filename to report.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Holds the status name at the moment of broadcasting, which tells receivers which failure
	 * happened, such as STALE or NOT_FOUND.
	 */
	public static final String EXTRA_STATUS = "com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.STATUS";
	
	// Public actions supported by this IntentService
	public static final String ACTION_LOAD = "com.garnotec.ruqyahsyariyyahfullmp3.Audio208545.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.garnotec.ruqyahsyariyyahfullmp3.Audio208545.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.garnotec.ruqyahsyariyyahfullmp3.Audio208545.PlaylistManager.action.SAVE";
	/**
	 * Handled in onStartCommand on the main thread, since onHandleIntent would only see it after
	 * the running request had finished.
	 */
	public static final String ACTION_CANCEL = "com.garnotec.ruqyahsyariyyahfullmp3.Audio208545.PlaylistManager.action.CANCEL";

	// ACTION_LOAD extras
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	// Extras that can be used with ACTION_EXPAND
	public static final String EXTRA_FILES_RES_ID = "com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Saving after expanding happens only when this is true and EXTRA_FILENAME is not empty.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
		
	// Current playlist
	private static Playlist currentPlaylist;

	// Volatile variables for current status and delegates
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * One field serves both loading and saving; onDestroy checks the status to avoid cancelling a
     * save in progress.
     */
    private volatile Playlist.PlaylistLoader playlistStorage;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Once set by a cancel intent it stays true for the rest of this service instance, so later
     * load and expand requests on the same instance report cancellation.
     */
    private volatile boolean cancelled;
    
    /**
     * The name passed to super names the worker thread that runs onHandleIntent.
     */
    public Audio208545_PlaylistManager() {    	
		super("Audio208545_PlaylistManager");
	}
    
    /**
     * Static, so the playlist outlives this service instance within the process and can be read
     * without binding to it.
     */
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }
        
    /**
     * Returns UNKNOWN when no status was ever written; valueOf throws IllegalArgumentException if
     * the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
		// Guard against null preferences
		if (prefs != null && prefs.contains(STATUS)) {
	        status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name())); 
		}
        
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads preferences once and compares against both states, rather than calling getStatus
     * twice.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper); 
        return status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }    

    /**
     * The loader is not cancelled while status is SAVING, so that a file write in progress is
     * allowed to finish; the expander is cancelled regardless.
     */
    @Override
    public void onDestroy() {
        // Stop any loading or expanding still in progress
        if (status != PlaylistStatus.SAVING && playlistStorage != null) {
        	if (playlistStorage.isRunning() || playlistStorage.isStarted()) {
                playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (playlistExpander != null) {
        	if (playlistExpander.isRunning() || playlistExpander.isStarted()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
		if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// Status is set before anything else, so observers see LOADING for the whole
            	// request, including the error paths below.
            	setStatus(PlaylistStatus.LOADING);
            	
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Defaults to 24 hours, which is 86,400,000 ms; a value of zero or less turns off
            	// the age check in loadPlaylist.
            	final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_MAX_AGE_MILLISECONDS);
            	Playlist playlist = null;
            	
            	if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);

                    // Broadcast message
                    if (!cancelled && (playlistStorage == null || !playlistStorage.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(playlist, filename);
                        } else {
                            // Covers stale, missing and unreadable files; receivers tell them
                            // apart by the status extra.
                            Intent playlistNotLoadedIntent = new Intent();
                            playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);

                            sendBroadcast(playlistNotLoadedIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	// Takes a local snapshot of the static field, so a change made elsewhere during
            	// expansion does not affect this run.
            	final Playlist source = currentPlaylist;
            	Playlist expanded = null;
            	Resources res = null;
            	String playlistID = null;
            	
            	if (source != null) {
            		playlistID = source.id;
            		// Missing resource ids default to 0.
            		final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            		final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            		final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            		final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            		final String filename = intent.getStringExtra(EXTRA_FILENAME);
            		// Requires a non-empty filename as well as the flag.
            		final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 
            		            		
            		// Cancellation is checked before any resources are read, so a cancel that has
            		// already arrived skips all the work.
            		if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else if (source != null && (res = this.getResources()) != null) {
                        // The expander takes the id and title directly; the other source fields
                        // are copied onto it below.
                        playlistExpander = new Playlist.PlaylistExpander(source.id, source.title);

                        if (playlistExpander != null) {
                            String mediaFileNames[] = res.getStringArray(filesResID);
                            String titles[] = res.getStringArray(titlesResID);
                            String descriptions[] = res.getStringArray(descriptionsResID);
                            String trackTypes[] = res.getStringArray(trackTypesResID);

                            playlistExpander.location = source.location;
                            playlistExpander.description = source.description;
                            playlistExpander.image = source.image;
                            playlistExpander.local = source.local;

                    	    // The four arrays are passed in matching order; expand() returns the
                    	    // new playlist or null, and a null falls through to ERROR_EXPANDING.
                    	    expanded = playlistExpander.setTracks(mediaFileNames, titles, descriptions, trackTypes).expand();
                        }
                    }

            		// Broadcast message
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (expanded != null) {
                    	setStatus(PlaylistStatus.EXPANDED);
                    	broadcastPlaylistExpanded(expanded);
                    	
                        // Save playlist to file if filename supplied
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    // With no current playlist, playlistID is still null, so the error broadcast
                    // carries only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                }
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	
            	// Saves whatever the static field holds; a null playlist or empty filename becomes
            	// ERROR_SAVING inside savePlaylist.
            	final Playlist playlist = currentPlaylist;
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	
            	savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancellation is handled in onStartCommand
            }
        }
    }
    
    /**
     * Runs on the main thread before the intent reaches the worker queue. A cancel marks the flag,
     * cancels both delegates, then stops the service, and the cancel intent is still handed to
     * super, where onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Check if this was called to cancel service
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	if (playlistStorage != null) {
                    playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

            	if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

            	stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
    
    // Loads a playlist from the given file unless it is older than the maximum age
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
    	Playlist playlist = null;
    	    	    	
    	playlistStorage = new Playlist.PlaylistLoader();
    	if (playlistStorage != null) {
            try {
            	long now = System.currentTimeMillis();
                playlistStorage.readFile(this, filename);
                if (!playlistStorage.isCancelled() && !playlistStorage.hasError()) {
                	long age = now - playlistStorage.timestamp;
                	if (maxAgeMilliseconds > 0L && (age < 0 || age > maxAgeMilliseconds)) {
                		setStatus(PlaylistStatus.STALE);
                	} else {
	                    playlist = playlistStorage.createPlaylist(this);
	                    setStatus(PlaylistStatus.FRESH);
                	}
                } else if (playlistStorage.hasError()) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
            	setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    // Saves the playlist to the given file and broadcasts the result
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
        	setStatus(PlaylistStatus.SAVING);
            playlistStorage = new Playlist.PlaylistLoader(playlist);
            if (playlistStorage != null) {
	            try {
	                playlistStorage.writeFile(this, filename);
	                setStatus(PlaylistStatus.SAVED);
	                broadcastPlaylistSaved(filename);
	                return;
	            } catch (IOException e) {
	            	e.printStackTrace();
	            }
            }
        }
		
		setStatus(PlaylistStatus.ERROR_SAVING);		
		broadcastError(filename, null);
	}	
	
    /**
     * The field is updated first because the broadcast methods read it. commit() writes
     * synchronously, so a receiver that calls getStatus after the broadcast that follows sees the
     * new value.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;

    	// Save status with application preferences as value may be needed by other activities that access this service
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
        // Guard against null preferences
        if (prefs != null) {
	        SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null) {
	            editor.putString(STATUS, status.name());
	            editor.commit();
	        }
        }
    }
    
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
    	Intent playlistLoadedIntent = new Intent();
    	playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The static field is set before sending, so receivers can fetch the playlist through
		// getCurrentPlaylist as soon as they get the broadcast.
		currentPlaylist = playlist;
        playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    
    	sendBroadcast(playlistLoadedIntent);
    }
    
    private void broadcastPlaylistSaved(String filename) {
    	Intent playlistSavedIntent = new Intent();
    	playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
                    
    	sendBroadcast(playlistSavedIntent);
    }
    
    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent playlistExpandedIntent = new Intent();
        playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// As with loading, the expanded playlist replaces the current one before the broadcast
		// goes out.
		currentPlaylist = playlist;
        playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    
        sendBroadcast(playlistExpandedIntent);
    }

    /**
     * Reports the current status field, so each caller sets the failure status before calling
     * this.
     */
    private void broadcastError(String filename, String playlistID) {
    	Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        
        if (playlistID != null) {
        	errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        
        sendBroadcast(errorIntent);
    }
}
