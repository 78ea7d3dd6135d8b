/*
 * Runs playlist load, expand and save jobs for an IntentService, each chosen by the intent action.
 * Each intent is handled on the service's worker thread. Load reads a file and checks its age.
 * Expand builds a new playlist from the current one plus four string-array resources, and can save
 * it afterwards. Save writes the current playlist to a file. Every step records a PlaylistStatus
 * both in a field and in shared preferences, so other components can poll progress through the
 * static status helpers. Outcomes go out as broadcasts. Cancel intents are caught in
 * onStartCommand, which flags the running loader or expander.
 */
package com.garnotec.ruqyahsyariyyahfullmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio208522_PlaylistManager extends IntentService {

	private static final String PREFS_NAME = "com.garnotec.ruqyahsyariyyahfullmp3.Audio208522.PlaylistManager";
	private static final String ACTION_LOAD = "com.garnotec.ruqyahsyariyyahfullmp3.Audio208522.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.garnotec.ruqyahsyariyyahfullmp3.Audio208522.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.garnotec.ruqyahsyariyyahfullmp3.Audio208522.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.garnotec.ruqyahsyariyyahfullmp3.Audio208522.PlaylistManager.action.CANCEL";
	
	/**
	 * Shared between the service and callers through the static accessors; the service sets it
	 * only after a successful load or expand, and before the matching broadcast goes out.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
	 * workers while onHandleIntent is using them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by a cancel intent in onStartCommand; checked after loading and before expanding.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Holds the last value written by updateStatus; broadcastError and the not-loaded broadcast
	 * report it, so the status must be updated before those are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	
	
	public Audio208522_PlaylistManager()
	{
		super("Audio208522_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null unless the file loads, is not cancelled, and is fresh enough; every outcome
	 * except cancellation records a status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		
		Playlist playlist = null;

		this.playlistLoader = new Playlist.PlaylistLoader();
		if (this.playlistLoader != null) {

			try {
				// The time is taken before reading, so the time spent reading the file does not
				// add to the playlist's age.
				final long timeNow = System.currentTimeMillis();
				this.playlistLoader.readFile(this, filename);
				// If the loader was cancelled, no status is recorded here, and LOADING stays until
				// the caller replaces it.
				if (!this.playlistLoader.isCancelled()) {
					if (!this.playlistLoader.hasError()) {
						
						// A max age of zero or less turns the check off, and a negative age
						// (stored timestamp later than now) counts as stale. Example: timestamp
						// 400, now 1000 and max 500 give an age of 600, so the result is STALE and
						// null.
						final long playlistAge = timeNow - this.playlistLoader.timestamp;						

						// check using system date/time
						if (maxAgeMillis <= 0
								|| (playlistAge >= 0 && playlistAge <= maxAgeMillis)) {
							playlist = this.playlistLoader.createPlaylist(this);
							updateStatus(PlaylistStatus.FRESH);
						} else {
							updateStatus(PlaylistStatus.STALE);
						}
					} else {
						updateStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file gets its own status, kept apart from read errors.
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}	
	
	/**
	 * Returns UNKNOWN when no status was ever stored; a stored name that matches no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences textfileMetatdata = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (textfileMetatdata != null && textfileMetatdata.contains("STATUS")) {
			status = PlaylistStatus.valueOf(textfileMetatdata.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {	
		currentPlaylist = playlist;
	}
	
	/**
	 * Writes the playlist through a PlaylistLoader and sends PLAYLIST_SAVED with the filename on
	 * success. A null playlist, or a null or empty filename, is reported as ERROR_SAVING without
	 * touching any file.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		if (playlist == null || filename == null || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			
			updateStatus(PlaylistStatus.SAVING);
						
			this.playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (this.playlistLoader != null) {
				
				try {
					this.playlistLoader.writeFile(this, filename);
					updateStatus(PlaylistStatus.SAVED);
					
					final Intent broadcast = new Intent();
					broadcast.setAction("com.garnotec.ruqyahsyariyyahfullmp3.Audio208522.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);
					
				} catch (IOException e) {
					e.printStackTrace();
					updateStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Uses commit, which stores the value synchronously, so a readStatus call from another
	 * component right afterwards sees the new status.
	 */
	private void updateStatus(PlaylistStatus newStatus)
	{
		this.status = newStatus;
		
		final SharedPreferences textfileMetatdata = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (textfileMetatdata != null) {
			final SharedPreferences.Editor ed = textfileMetatdata.edit();
			if (ed != null) { 
				ed.putString("STATUS", newStatus.name());
				ed.commit();
			}
		}
	}

	/**
	 * Sends an ERROR broadcast carrying the current status field, plus the filename and the
	 * playlist id when they are non-null, so receivers can tell which operation failed.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.garnotec.ruqyahsyariyyahfullmp3.Audio208522.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcast);		
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING); 
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus s = readStatus(context);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING); 
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus s = readStatus(context);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING); 
	}
	
	
	@Override
	public void onCreate() {		
		super.onCreate();
	}
	
	/**
	 * Even while SAVING, an expander that has started or is running is still cancelled; only the
	 * loader is spared.
	 */
	@Override
	public void onDestroy() {
		// stop running work - unless saving, in which case don't stop
		
		if (this.status != PlaylistStatus.SAVING) {
			if (this.playlistLoader != null) {
				final boolean loaderActive = this.playlistLoader.isRunning() || this.playlistLoader.isStarted();
				if (loaderActive) {
					this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		if (this.playlistExpander != null) {
			final boolean expanderActive = this.playlistExpander.isRunning() || this.playlistExpander.isStarted();
			if (expanderActive) {
				this.playlistExpander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	
	/**
	 * Intents arrive here one at a time, and each action records its status changes and ends with
	 * a broadcast.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// intent can be null if service is restarted by the system
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				
				updateStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME");
				// When the extra is absent, the age limit defaults to 86400000 ms, that is 24
				// hours.
				final long maxAgeMillis = intent.getLongExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000); 
				if (filename == null || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);					
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);									
					// Cancellation is checked through the service flag and through both workers,
					// since a cancel intent may have arrived while the file was loading.
					if (!this.cancelled
							&& (this.playlistLoader == null || !this.playlistLoader.isCancelled())
							&& (this.playlistExpander == null || !this.playlistExpander.isCancelled())) {						
						
						if (playlist != null) {														
							if (playlist != null) {
								final Intent broadcast = new Intent();
								broadcast.setAction("com.garnotec.ruqyahsyariyyahfullmp3.Audio208522.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is set before the broadcast, so receivers
								// can read it through getCurrentPlaylist.
								Audio208522_PlaylistManager.currentPlaylist = playlist;
								broadcast.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcast);
							}
						} else {
							// send failed to load broadcast 
						
							final Intent broadcast = new Intent();
							broadcast.setAction("com.garnotec.ruqyahsyariyyahfullmp3.Audio208522.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// This is the status loadPlaylist recorded, such as NOT_FOUND, STALE
							// or ERROR_LOADING.
							broadcast.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}
					} else {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				
				updateStatus(PlaylistStatus.EXPANDING);
				
				// Expansion needs a current playlist; without one the action ends as
				// ERROR_EXPANDING with neither a filename nor an id in the broadcast.
				final Playlist template = Audio208522_PlaylistManager.currentPlaylist;
				Playlist playlist = null;

				if (template != null) {
					
					final String templateId = template.id;
					
					// All four ids must name string arrays. An absent extra yields 0, which
					// getStringArray cannot resolve, so it throws Resources.NotFoundException.
					final int filesResId = intent.getIntExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME");				
					// An empty filename turns saving off; otherwise the extra decides, defaulting
					// to false.
					final boolean save = ("".equals(filename) ? false : intent.getBooleanExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					if (!this.cancelled) {
						if (template != null) {
							final Resources resources = getResources();
							if (resources != null) {
								this.playlistExpander = new Playlist.PlaylistExpander(template.id, template.title);
								if (this.playlistExpander != null) {
									
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);
									
									// The new playlist takes the template's id, title,
									// description, category, author and image; only its tracks
									// come from the resource arrays.
									this.playlistExpander.description = template.description;
									this.playlistExpander.category = template.category;
									this.playlistExpander.author = template.author;
									this.playlistExpander.image = template.image;
									playlist = this.playlistExpander.setTracks(files, titles, descriptions, trackTypes).expand();
								}
							}
						}
					} else {
						// broadcast expand cancelled
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, template.id);
						return;
					}
					
					// check if we were cancelled
					if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
						// we are just stopping so send cancel broadcast
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, templateId);
					} else {
						// send completed broadcast or error broadcast
						if (playlist != null) {
							updateStatus(PlaylistStatus.EXPANDED);
							
							if (playlist != null) {
								final Intent broadcast = new Intent();
								broadcast.setAction("com.garnotec.ruqyahsyariyyahfullmp3.Audio208522.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the template as the current
								// playlist before PLAYLIST_EXPANDED is sent with its id.
								Audio208522_PlaylistManager.currentPlaylist = playlist;
								broadcast.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								sendBroadcast(broadcast);
							}
							// Saving runs after the expanded broadcast, so SAVING and then SAVED
							// or ERROR_SAVING overwrite EXPANDED; a null filename here ends as
							// ERROR_SAVING.
							if (save) {								
								savePlaylist(playlist, filename);
							}
						} else {
							updateStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, templateId);
						}
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				// Saves whichever playlist is current, loaded or expanded; if none is set,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(Audio208522_PlaylistManager.currentPlaylist, intent.getStringExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME"));
			
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while
	 * onHandleIntent is still busy on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {	
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.playlistLoader != null) {
					// The loader is stopped by setting its state directly, the expander through
					// its cancel method.
					this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				} 
				if (this.playlistExpander != null) {
					this.playlistExpander.cancel();
				}
				// Stopping the service leads to onDestroy, which repeats these cancellations for
				// any worker that is still active.
				stopSelf();
			}
		}
		// The superclass still queues the cancel intent, and it reaches onHandleIntent, where it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
