/*
 * Runs playlist jobs on a background queue: it loads a playlist from a file, fills in the current
 * playlist's tracks from string-array resources, and saves a playlist to a file, one queued intent
 * at a time. Each step records a PlaylistStatus both in a field and in private SharedPreferences,
 * so other components can read progress through the static helpers without binding to the service.
 * A loaded or expanded playlist goes into the static currentPlaylist, shared across the process,
 * and each outcome is announced by a broadcast: loaded, not loaded, expanded, saved, or an error
 * carrying the status. A CANCEL intent is acted on in onStartCommand before it is queued, setting
 * a flag and cancelling the active loader or expander so the running job can drop out. EXPAND
 * works on the current playlist, so a LOAD or setCurrentPlaylist must come first.
 */
package com.garnotec.ruqyahsyariyyahfullmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio208548_PlaylistManager extends IntentService {

	/**
	 * Replaced for each load and each save, so it refers to whichever file job started last;
	 * volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent writes it on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Holds the value setStatus last wrote to preferences; the not-loaded and error broadcasts
	 * attach this value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent in onStartCommand and checked by the load and expand paths.
	 */
	private volatile boolean cancelled;	
	
	/**
	 * Static, so the playlist outlives the service instance and can be reached through the static
	 * accessors below.
	 */
	private static Playlist currentPlaylist;
	
	public Audio208548_PlaylistManager() {
		super("Audio208548_PlaylistManager");
	}

	/**
	 * Reads the persisted status so callers outside the service see the latest step; it returns
	 * UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences pref = contextWrapper.getSharedPreferences("com.garnotec.ruqyahsyariyyahfullmp3.Audio208548.PlaylistManager", 
				Context.MODE_PRIVATE);
		if (pref != null) {
			if (pref.contains("STATUS")) {
				// valueOf needs the exact enum name, which is the form setStatus writes.
				String statusString = pref.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusString);
			}
		}

		return status;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);

		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);

		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);

		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}
	
	/*
	 * LIFECYCLE
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is writing the file, so it is not marked cancelled here; any
		// other started or running loader, and any started or running expander, is stopped.
		if (status != PlaylistStatus.SAVING && loader != null &&
				(loader.isRunning() || loader.isStarted())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
			
			if ("com.garnotec.ruqyahsyariyyahfullmp3.Audio208548.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String fileName = intent.getStringExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME");
				// The default of 86,400,000 ms is 24 hours; zero or a negative value turns off the
				// age check in loadPlaylist.
				long maxAge = intent.getLongExtra(
						"com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);

				if (fileName != null && !"".equals(fileName)) {
					Playlist result = loadPlaylist(fileName, maxAge);

					// send drop-out broadcast if cancelled and set status accordingly
					boolean cancel = (cancelled // user has told us to cancel via onStartCommand()
							|| (loader != null && loader.isCancelled()) // someone has told loader to cancel
							|| (expander != null && expander.isCancelled())); // someone has told expander to cancel
					// Cancellation wins over a result, so a playlist read before the cancel
					// arrived is discarded and the current playlist is left untouched.
					if (cancel) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else {
						if (result != null) {
							// save new playlist (overwriting old one if any)
							setCurrentPlaylist(result);

							// broadcast so UI will load this playlist
							Intent playlistLoaded = new Intent();
							playlistLoaded.setAction("com.garnotec.ruqyahsyariyyahfullmp3.Audio208548.PlaylistManager.broadcast.PLAYLIST_LOADED");
							playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							playlistLoaded.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME", fileName);
							this.sendBroadcast(playlistLoaded);
						}
						else {
							// Reached when no cancel happened but there is no playlist; the status
							// then comes from loadPlaylist (STALE, NOT_FOUND, ERROR_LOADING, or
							// FRESH if createPlaylist returned none), so receivers can tell why.
							Intent playlistNotLoaded = new Intent();
							playlistNotLoaded.setAction("com.garnotec.ruqyahsyariyyahfullmp3.Audio208548.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							playlistNotLoaded.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.STATUS", status.name());
							playlistNotLoaded.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME", fileName);

							this.sendBroadcast(playlistNotLoaded);
						}
					}
				}					
				else {
					// A missing or empty file name fails at once, without creating a loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			else if ("com.garnotec.ruqyahsyariyyahfullmp3.Audio208548.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);	

				Playlist playlist = null;
				Playlist current = getCurrentPlaylist();

				if (current != null) {
					// save for possible error broadcast
					String playlistId = current.id;
					
					// get strings arrays to expand track names, etc
					int filesResId = intent.getIntExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILES_RES_ID", 
							0);
					// Each resource id defaults to 0 when the extra is absent.
					int titlesResId = intent.getIntExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.TITLES_RES_ID", 
							0);
					int descriptionsResId = intent.getIntExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
							0);
					int trackTypesResId = intent.getIntExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
							0);
					String fileName = intent.getStringExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME");								
					// Only an empty name turns saving off here; a null name keeps the flag as
					// passed, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(fileName) && 
							intent.getBooleanExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
									false));

					// send drop-out broadcast if cancelled and set status accordingly
					if (cancelled) {
						// Checked before any work, so an earlier CANCEL stops expansion without
						// touching resources.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					}
					else if (current != null) {
						Resources r = null;

						r = this.getResources();
						if (r != null) {
							// Stored in the field so a CANCEL arriving in onStartCommand can reach
							// this expander while expand() runs.
							expander = new Playlist.PlaylistExpander(current.id, 
									current.title);
							if (expander != null) {
								// The four arrays are handed to setTracks in the order files,
								// titles, descriptions, track types.
								String[] imageNames = r.getStringArray(filesResId);

								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);

								// Metadata is copied from the current playlist so the expanded one
								// keeps its timestamps, author and extra.
								expander.createdTime = current.createdTime;
								expander.modifiedTime = current.modifiedTime;
								expander.author = current.author;
								expander.extra = current.extra;
								playlist = expander.setTracks(imageNames, 
										titles, descriptions, trackTypes).
										expand();
							}
						}
					}

					// send drop-out broadcast if expander was cancelled and set status accordingly
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// save new playlist (overwriting old one if any)
						if (playlist != null) {
							// broadcast so UI will load this playlist
							Intent playlistLoaded = new Intent();
							playlistLoaded.setAction("com.garnotec.ruqyahsyariyyahfullmp3.Audio208548.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);

							// The current playlist is replaced before the broadcast is sent, so a
							// receiver that calls getCurrentPlaylist gets the expanded one.
							setCurrentPlaylist(playlist);								

							playlistLoaded.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.PLAYLIST_ID", 
									playlist.id);
							this.sendBroadcast(playlistLoaded);
						}
						
						// handle saving
						if (saveAfterExpanding) {
							// Saving happens after the EXPANDED broadcast, so the status then
							// moves on to SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(playlist, fileName);								
						}
					}
					else {
						// Reached when resources were null or expand() returned no playlist.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// No current playlist, so there is nothing to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.garnotec.ruqyahsyariyyahfullmp3.Audio208548.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);	

				Playlist current = getCurrentPlaylist();
				String fileName = intent.getStringExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME");
				// savePlaylist checks the playlist and name itself and reports ERROR_SAVING when
				// either is missing.
				savePlaylist(current, fileName);								
			}
			else if ("com.garnotec.ruqyahsyariyyahfullmp3.Audio208548.PlaylistManager.action.CANCEL".equals(action)) {
				// see onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread for every start request, before the intent is queued for the worker
	 * thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// the cancel action is handled here so that it takes effect immediately instead of
		// waiting in the queue behind the intents that onHandleIntent() is still processing
		if (intent != null) {
			String action = intent.getAction();

			if ("com.garnotec.ruqyahsyariyyahfullmp3.Audio208548.PlaylistManager.action.CANCEL".equals(action)) {
				// set cancelled flag (checked in onHandleIntent as appropriate)
				cancelled = true;

				// cancel any current loader or expander
				if (loader != null) {
					// The loader is cancelled by setting its state directly, which its isCancelled
					// check in loadPlaylist observes.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				// stop the service
				stopSelf();
			}

			// pass through processing to ensure that onHandleIntent is called, other actions are 
			// handled in the usual way
		}
		
		// The superclass call queues the intent, so CANCEL also reaches onHandleIntent, where it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/*
	 * CONVENIENCE METHODS
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist playlist = null;

		// A fresh loader per call replaces the field, so a cancel targets this read.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before reading, so the time spent reading the file does not
				// count toward the playlist's age.
				long now = System.currentTimeMillis();

				loader.readFile(this, fileName);

				// A cancelled read is not reported as a loading error; onHandleIntent reports it
				// as CANCELLED_LOADING instead.
				if (loader.hasError() && !loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

				// Reading goes ahead only if readFile left the loader neither cancelled nor failed.
				if (!loader.isCancelled() && !loader.hasError()) {
					// Example: now 1,000,000 and timestamp 900,000 give age 100,000, which is
					// within the default limit, so the result is FRESH; a timestamp later than now
					// gives a negative age, which is STALE unless maxAge <= 0.
					long age = (now - loader.timestamp);

					// use the file only if it is no older than maxAge (maxAge <= 0 means no limit)
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {

						// create new playlist from file
						playlist = loader.createPlaylist(this);

						setStatus(PlaylistStatus.FRESH);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}			
			}
			catch (FileNotFoundException e) {
				// Kept apart from other I/O errors so the not-loaded broadcast can say the file
				// was absent.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			
			// This loader also goes into the field, so onDestroy sees status SAVING and leaves the
			// write alone.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null) {
				try {
					// write playlist to file
					loader.writeFile(this, fileName);

					// send broadcast
					setStatus(PlaylistStatus.SAVED);
					Intent playlistSaved = new Intent();
					playlistSaved.setAction("com.garnotec.ruqyahsyariyyahfullmp3.Audio208548.PlaylistManager.broadcast.PLAYLIST_SAVED");
					playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
					playlistSaved.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME", fileName);

					this.sendBroadcast(playlistSaved);
					// Returning here skips the failure report at the end of the method.
					return;
				} 
				catch (IOException e) { 
					e.printStackTrace();
				}
			}			
		}

		// report failure
		setStatus(PlaylistStatus.ERROR_SAVING);
		// Also reached for a null playlist, a null or empty name, or a failed write, with the file
		// name attached when there is one.
		broadcastError(fileName, null);
	}
	
	/**
	 * commit() writes synchronously, so the new status is stored before any broadcast that
	 * follows, and a receiver calling getStatus sees it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences pref = this.getSharedPreferences("com.garnotec.ruqyahsyariyyahfullmp3.Audio208548.PlaylistManager", 
				Context.MODE_PRIVATE);
		if (pref != null) {
			Editor editor = pref.edit();
			if (editor != null) {
				editor.putString("STATUS", 
						status.name());
				editor.commit();
			}			
		}
	}
	
	/**
	 * Takes the status from the field, so callers call setStatus first; the file name and playlist
	 * id are added only when not null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent error = new Intent();
		error.setAction("com.garnotec.ruqyahsyariyyahfullmp3.Audio208548.PlaylistManager.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.STATUS", this.status.name());
		
		if (fileName != null) {
			error.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME", fileName);											
		}
		if (playlistId != null) {
			error.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		this.sendBroadcast(error);
	}	
}
