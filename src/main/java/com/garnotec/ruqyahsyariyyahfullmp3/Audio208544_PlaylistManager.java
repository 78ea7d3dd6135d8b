/*
 * Runs playlist jobs one at a time on the IntentService worker thread. A load intent reads a saved
 * playlist file and checks its age. An expand intent builds a full playlist from four string-array
 * resources plus the static current playlist, and may then save it. A save intent writes the
 * current playlist to a file. Each step stores a status in shared preferences, which readStatus
 * and the is* checks read back, and sends a broadcast. The static currentPlaylist is shared state:
 * load and expand replace it on success, and expand and save read it, so expand needs a prior load
 * or setCurrentPlaylist.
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

/**
 * Loads and expands playlists, and saves (expanded) playlists
 */
public class Audio208544_PlaylistManager extends IntentService {

	/**
	 * setStatus writes and readStatus reads this preferences file and key, so other components can
	 * poll the status without binding to the service.
	 */
	private static final String PLAYLIST_STATUS_PREFS = "com.garnotec.ruqyahsyariyyahfullmp3.Audio208544.PlaylistManager";
	private static final String PLAYLIST_STATUS_KEY = "STATUS";

	private static final String ACTION_LOAD = "com.garnotec.ruqyahsyariyyahfullmp3.Audio208544.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.garnotec.ruqyahsyariyyahfullmp3.Audio208544.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.garnotec.ruqyahsyariyyahfullmp3.Audio208544.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.garnotec.ruqyahsyariyyahfullmp3.Audio208544.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.garnotec.ruqyahsyariyyahfullmp3.Audio208544.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.garnotec.ruqyahsyariyyahfullmp3.Audio208544.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.garnotec.ruqyahsyariyyahfullmp3.Audio208544.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.garnotec.ruqyahsyariyyahfullmp3.Audio208544.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.garnotec.ruqyahsyariyyahfullmp3.Audio208544.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_PARAM_FILENAME = "com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PARAM_MAX_AGE_MILLISECS = "com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PARAM_STATUS = "com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PARAM_PLAYLIST_ID = "com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_PARAM_FILES_RES_ID = "com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_PARAM_TITLES_RES_ID = "com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_PARAM_DESC_RES_ID = "com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_PARAM_TRACK_TYPES_RES_ID = "com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PARAM_SAVE_AFTER_EXPANDING = "com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** One day */
	private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Last value given to setStatus. broadcastError copies its name into the error broadcast, so
	 * setStatus must come before each broadcastError call. It is volatile because onDestroy reads
	 * it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Held so that onStartCommand and onDestroy can cancel work from the main thread while the
	 * worker thread runs it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel intent and never reset here, so later intents handled by the same service
	 * instance also see it as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives each service instance between intents. It is read and written without
	 * synchronization.
	 */
	private static Playlist currentPlaylist;
	
	/** Playlist currently being worked on */
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	/** Sets playlist to be expanded */
	static void setCurrentPlaylist(final Playlist playlist) { currentPlaylist = playlist; }
	
	/** Get status of playlist currently being manipulated */
	static PlaylistStatus readStatus(final ContextWrapper ctx) {
		
		PlaylistStatus stat = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences spm = ctx.getSharedPreferences(
				PLAYLIST_STATUS_PREFS, Context.MODE_PRIVATE);
		
		if (spm != null && spm.contains(PLAYLIST_STATUS_KEY)) {
			// valueOf throws IllegalArgumentException for a string that is not a constant name.
			// setStatus only ever stores name(), so this holds while the enum keeps its names.
			stat = PlaylistStatus.valueOf(spm.getString(PLAYLIST_STATUS_KEY, 
					PlaylistStatus.UNKNOWN.name()));
		}
		
		return stat;
	}
	
	/** Is the currently managed playlist being expanded now? */
	static boolean isExpanding(final ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	/** Is the currently managed playlist being loaded or expanded now? */
	static boolean isLoading(final ContextWrapper ctx) {
		final PlaylistStatus stat = readStatus(ctx);
		// EXPANDING also counts as loading.
		return stat == PlaylistStatus.LOADING ||
					stat == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as saving, matching that an expand intent can end in savePlaylist.
	 */
	static boolean isSaving(final ContextWrapper ctx) {
		final PlaylistStatus stat = readStatus(ctx);
		return stat == PlaylistStatus.SAVING ||
					stat == PlaylistStatus.EXPANDING;
	}
	
	public Audio208544_PlaylistManager() {
		super("Audio208544_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While SAVING, the loader is running writeFile and is left to finish. Otherwise a started
		// or running loader is marked CANCELLED.
		if (status != PlaylistStatus.SAVING && loader != null && 
				(loader.isStarted() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isStarted() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		final Resources res;
		Playlist playlist;

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename check, so pollers see activity even when
				// the request fails at once.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(
						EXTRA_PARAM_FILENAME);
				final long maxAge = intent.getLongExtra(
						EXTRA_PARAM_MAX_AGE_MILLISECS,
						DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					playlist = loadPlaylist(filename, maxAge);
					// Any of the three cancel signals overrides a loaded result, and the playlist
					// is dropped.
					if (cancelled || 
							(loader != null && loader.isCancelled()) || 
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						// loadPlaylist returns null for NOT_FOUND, STALE or ERROR_LOADING. The
						// status it set says which, and the NOT_LOADED broadcast carries it.
						if (playlist != null) {
							final Intent bcastIntent = new Intent();
							bcastIntent.setAction(
									BROADCAST_PLAYLIST_LOADED);
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before sending, so receivers can call
							// getCurrentPlaylist when the broadcast arrives.
							currentPlaylist = playlist;
							bcastIntent.putExtra(
									EXTRA_PARAM_FILENAME, 
									filename);
							sendBroadcast(bcastIntent);
						}
						else {
							final Intent bcastIntent = new Intent();
							bcastIntent.setAction(
								BROADCAST_PLAYLIST_NOT_LOADED);
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							bcastIntent.putExtra(EXTRA_PARAM_STATUS,
									status.name());
							bcastIntent.putExtra(
									EXTRA_PARAM_FILENAME, 
									filename);
							sendBroadcast(bcastIntent);
						}
					}
				}
			} // end ACTION_LOAD
			
			else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);
				playlist = Audio208544_PlaylistManager.currentPlaylist;

				if (playlist != null) {
					final String playlistId = playlist.id;
					// Resource ids default to 0. Resources.getStringArray throws NotFoundException
					// for an invalid id, so callers must supply all four ids.
					final int filesResId = intent.getIntExtra(
							EXTRA_PARAM_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_PARAM_TITLES_RES_ID, 0);
					final int descResId = intent.getIntExtra(
							EXTRA_PARAM_DESC_RES_ID, 0);
					final int tracktypesResId = intent.getIntExtra(
							EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);
					final String givenFname = intent.getStringExtra(
							EXTRA_PARAM_FILENAME);
					final boolean savePhone = intent.getBooleanExtra(
							EXTRA_PARAM_SAVE_AFTER_EXPANDING, 
							false);
					// A null filename passes this test. For example, with givenFname null and
					// savePhone true, save is true, and savePlaylist then reports ERROR_SAVING.
					final boolean save = !"".equals(givenFname) && savePhone;
					final String fname = givenFname;
					// Snapshot taken so the reporting chain below follows the same branch taken
					// here, even if a cancel arrives meanwhile.
					final boolean cancelledEarly = cancelled;
					
					if (cancelledEarly) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, playlist.id);
						playlist = null;
					}
					else {
						if (playlist != null) {
							res = getResources();
							if (res != null) {
								// The expander gets the id and title here, and the remaining
								// metadata is copied next.
								expander = new Playlist.PlaylistExpander(
										playlist.id,
										playlist.title);
								if (expander != null) {
									final String[] mediaFiles = res.getStringArray(filesResId);
									final String[] trackTitles = res.getStringArray(titlesResId);
									final String[] trackDescriptions = res.getStringArray(descResId);
									final String[] trackTypes = res.getStringArray(tracktypesResId);
									
									expander.author = playlist.author;
									expander.category = playlist.category;
									expander.description = playlist.description;
									expander.image = playlist.image;

									// The expanded result replaces playlist. A null result is
									// reported as ERROR_EXPANDING below, unless the expander was
									// cancelled.
									playlist = expander.setTracks(mediaFiles, trackTitles, 
											trackDescriptions, trackTypes).expand();
								}
								else {
									playlist = null;
								}
							}
							else {
								playlist = null;
							}
						}
					}
					
					if (cancelledEarly) {
						// CANCELLED_EXPANDING has already been reported above.
					}
					else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, playlistId);
					}
					else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String)null, playlistId);
					}
					else {
						// The EXPANDED broadcast goes out before any save, so listeners learn of
						// the expansion even if saving then fails. After the save, status becomes
						// SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							final Intent bcastIntent = new Intent();
							bcastIntent.setAction(
									BROADCAST_PLAYLIST_EXPANDED);
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							bcastIntent.putExtra(
									EXTRA_PARAM_PLAYLIST_ID, 
									playlist.id);
							sendBroadcast(bcastIntent);
						}
						if (save) {
							savePlaylist(playlist, fname);
						}
					}
				}
				else {
					// There is no current playlist to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, (String)null);
				}
			} // end ACTION_EXPAND
			
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// A null current playlist or a missing filename leads savePlaylist to report
				// ERROR_SAVING.
				playlist = Audio208544_PlaylistManager.currentPlaylist;
				final String fname = intent.getStringExtra(
						EXTRA_PARAM_FILENAME);
				
				savePlaylist(playlist, fname);
			} // end ACTION_SAVE

			else if (ACTION_CANCEL.equals(action)) {
				// cancel requests are handled in onStartCommand
			} // end ACTION_CANCEL

		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, 
							final int startId) {
		if (intent != null &&
				ACTION_CANCEL.equals(intent.getAction())) {
			// This runs on the main thread while the worker may be busy, so these flags and cancel
			// calls reach work already in progress.
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// super still queues the intent, and onHandleIntent then ignores ACTION_CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/** Load a playlist that has been previously expanded and saved
	 * @return loaded Playlist, or null if it is missing, stale, cancelled or unreadable
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMs) {
		
		Playlist playlist = null;
		
		// Each call replaces the loader reference, so cancellation reaches only the newest loader.
		loader = new Playlist.PlaylistLoader(); 

		if (loader != null) {
			try {
				// The time is taken before reading, so the time spent reading the file does not
				// count toward the playlist's age.
				final long now = System.currentTimeMillis();

				loader.readFile(this, filename);

				// A cancel without an error leaves the status at LOADING. The caller detects the
				// cancel through loader.isCancelled.
				if (loader.isCancelled() ||
						loader.hasError()) {
					if (loader.hasError()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					playlist = null;
				}
				else {
					final long ageMs = now - loader.timestamp;
					// A maxAgeMs of 0 or less turns off the check, and a timestamp in the future
					// counts as stale. Example: with maxAgeMs 86400000 and a file written 90000000
					// ms ago, ageMs exceeds the limit, so STALE is set and null is returned.
					if (maxAgeMs > 0 && (ageMs < 0 || ageMs > maxAgeMs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} 
				}
				
			} catch (FileNotFoundException fnf) {
				// A missing file is reported as NOT_FOUND, not as an error, and null is returned.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				playlist = null;
			}
		}
		
		return playlist;
	}

	/** Save a playlist which has been expanded 
	 * */
	private void savePlaylist(final Playlist playlist, final String filename) {
		
		if ( playlist == null ||
				filename == null ||
				"".equals(filename) )
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, (String)null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		
		// Wraps the playlist for writing. Storing it in loader also lets onStartCommand cancel the
		// write.
		loader = new Playlist.PlaylistLoader(playlist);

		if (loader == null) {
			return;
		}
		
		try {
			loader.writeFile(this, filename);
			setStatus(PlaylistStatus.SAVED);
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_PARAM_FILENAME, 
					filename);
			sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, (String)null);
		}
	}
	
	/** Store status in shared preferences for listener activities */
	private void setStatus(final PlaylistStatus newStatus) {
		// The field is set first, so a broadcastError that follows reads the new value.
		status = newStatus;
		final SharedPreferences spm = getSharedPreferences(PLAYLIST_STATUS_PREFS, 
				Context.MODE_PRIVATE);
		if (spm != null) {
			final SharedPreferences.Editor editor = spm.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_STATUS_KEY, newStatus.name());
				// commit writes synchronously, so the new status is stored before any broadcast
				// sent after this call.
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status, adding the filename and playlist id only when each is non-null.
	 */
	private void broadcastError(final String fname, final String pid) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PARAM_STATUS, status.name());
		if (fname != null) {
			intent.putExtra(EXTRA_PARAM_FILENAME, fname);
		}
		if (pid != null) {
			intent.putExtra(EXTRA_PARAM_PLAYLIST_ID, pid);
		}
		sendBroadcast(intent);
	}
		
}
