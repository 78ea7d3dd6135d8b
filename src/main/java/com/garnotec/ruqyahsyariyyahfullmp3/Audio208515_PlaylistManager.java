/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, choosing the job
 * by the intent action and reporting each outcome as a broadcast. Every step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so other components can poll
 * progress through the static getStatus helpers. Load and expand publish their result in the
 * static currentPlaylist, and save writes whatever is stored there, so a save needs an earlier
 * load or expand in the same process. Cancel intents are intercepted on the main thread in
 * onStartCommand, which flags the active loader or expander while the worker may still be busy.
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

public class Audio208515_PlaylistManager extends IntentService {

	/**
	 * Reused for both reading and writing; volatile because onStartCommand and onDestroy read it
	 * on the main thread while the worker thread replaces it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by a cancel intent and never cleared here, so it holds for every
	 * later intent this instance handles.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives the service instance and is shared with callers of getCurrentPlaylist
	 * and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Audio208515_PlaylistManager() {
		super("Audio208515_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null unless the file was read without error and is not too old; a maxAgeMillis of
	 * zero or less turns off the age check. Example: a file stamped two days ago with the one-day
	 * default gives an age of 172,800,000 ms, which exceeds 86,400,000, so the status becomes
	 * STALE and null is returned. A cancelled read without an error leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before reading, so the time spent reading does not count toward the file's
				// age.
				long currentTime = System.currentTimeMillis();
				loader.readFile(this, filename);
				if (!loader.isCancelled() && !loader.hasError()) {
					long age = currentTime - loader.timestamp;
					// A negative age means the stored timestamp lies in the future, which is also
					// treated as stale.
					if (maxAgeMillis > 0
							&& (age < 0 || age > maxAgeMillis))
						setStatus(PlaylistStatus.STALE);
					else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasError())
					setStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the status last committed by setStatus, or UNKNOWN if none was stored; valueOf throws
	 * IllegalArgumentException if the stored text is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context
				.getSharedPreferences(
						"com.garnotec.ruqyahsyariyyahfullmp3.Audio208515.PlaylistManager",
						Context.MODE_PRIVATE);
		if (pref != null && pref.contains(STATUS))
			status = PlaylistStatus.valueOf(pref.getString(STATUS,
					PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio208515_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// The loader is left running while saving so an in-progress write is not cancelled when
		// the service stops.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isStarted() || loader.isRunning()))
			loader
					.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isStarted() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	 if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MILLISECS);
				// A missing or empty filename is reported as ERROR_LOADING; the broadcast omits
				// the filename extra when it is null.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result because a cancelled load also
					// returns null and would otherwise be reported as not loaded.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						playlist(playlist, filename);
					} else {
						notloaded( filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once so the template cannot change between the checks and the expansion
				// below.
				Playlist templatePlaylist = currentPlaylist;
				if (templatePlaylist != null) {
					String originalPlaylistId = templatePlaylist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, since "".equals(null) is false, but
					// savePlaylist then reports ERROR_SAVING.
					boolean saveWhenReady = !"".equals(filename)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					// A cancel received before expansion starts ends the intent here without
					// building an expander.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, templatePlaylist.id);
						return;
					} else if (templatePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(
									templatePlaylist.id,
									templatePlaylist.title);
							if (expander != null) {
								String[] files = resources
										.getStringArray(filesResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descriptionsResId);
								String[] trackTypes = resources
										.getStringArray(trackTypesResId);
								// Copies the template's metadata so the expanded playlist keeps
								// its category, author and timestamps.
								expander.category =
										templatePlaylist.category;
								expander.author =
										templatePlaylist.author;
								expander.createdTime =
										templatePlaylist.createdTime;
								expander
										.modifiedTime = templatePlaylist.modifiedTime;
								Playlist.PlaylistExpander expanderFinal = expander
										.setTracks(files,
												titles, descriptions, trackTypes);
								expandedPlaylist = expanderFinal.expand();
							}
						}
					}
					// The id captured before expanding is used in the error broadcasts.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					} else if (expandedPlaylist != null){
						expanded(expandedPlaylist, saveWhenReady, filename);
					}else {
					        	setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves the static currentPlaylist; if nothing was loaded or expanded it is null
				// and savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(
						currentPlaylist,
						intent
								.getStringExtra(EXTRA_FILENAME));
				
			}else if (ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
	 }
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Runs on the main thread, so it can stop work the worker thread is doing; stopSelf
			// then leads to onDestroy.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader
							.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The super call still queues the intent, which onHandleIntent then ignores for the cancel
		// action.
		return super.onStartCommand(intent, flags, startId);
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the reading loader with one that writes this playlist; onDestroy skips
			// cancelling it while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
				try {
					loader.writeFile(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(INTENT_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME,
							filename);
					sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
		}
	}

	/**
	 * commit writes synchronously, so getStatus sees the new value as soon as this returns; the
	 * field copy feeds the status extra of broadcasts.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences pref = getSharedPreferences(
				"com.garnotec.ruqyahsyariyyahfullmp3.Audio208515.PlaylistManager",
				Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(INTENT_PLAYLIST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status so receivers can tell which step failed or was cancelled.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(broadcastIntent);
	}

	/**
	 * Actions, broadcasts and the preferences file use this prefix while extras use EXTRA_PREFIX,
	 * so senders must use exactly these strings.
	 */
	private static final String PACKAGE_NAME = 
		"com.garnotec.ruqyahsyariyyahfullmp3.Audio208515.PlaylistManager";

	// extras use a prefix without the Audio208515 part
	private static final String EXTRA_PREFIX =
		"com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager";

	private static final String INTENT_PLAYLIST_LOADED = PACKAGE_NAME
			+ ".broadcast.PLAYLIST_LOADED";
	private static final String INTENT_PLAYLIST_NOT_LOADED = PACKAGE_NAME
			+ ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String INTENT_PLAYLIST_EXPANDED = PACKAGE_NAME
			+ ".broadcast.PLAYLIST_EXPANDED";
	private static final String INTENT_PLAYLIST_SAVED = PACKAGE_NAME
			+ ".broadcast.PLAYLIST_SAVED";
	private static final String INTENT_PLAYLIST_ERROR = PACKAGE_NAME
			+ ".broadcast.ERROR";
	private static final String ACTION_LOAD = PACKAGE_NAME
			+ ".action.LOAD";
	private static final String ACTION_EXPAND = PACKAGE_NAME
			+ ".action.EXPAND";
	private static final String ACTION_CANCEL = PACKAGE_NAME
			+ ".action.CANCEL";
	private static final String ACTION_SAVE = PACKAGE_NAME
			+ ".action.SAVE";
	// key of the stored status in the shared preferences
	private static final String STATUS = "STATUS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX
			+ ".extra.STATUS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX
			+ ".extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ ".extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ ".extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ ".extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ ".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ ".extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ ".extra.SAVE_AFTER_EXPANDING";
	/**
	 * 1000 × 60 × 60 × 24 = 86,400,000 ms, which fits in an int before widening to long.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // one
																				// day
                             private void playlist(Playlist playlist, String filename) {
                                 // Stored as currentPlaylist before broadcasting, so receivers
                                 // calling getCurrentPlaylist see the new playlist; the status is
                                 // already FRESH.
                                 if (playlist != null) {
                                     Intent broadcastIntent = new Intent();
                                     broadcastIntent.setAction(INTENT_PLAYLIST_LOADED);
                                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                     currentPlaylist = playlist;
                                     broadcastIntent.putExtra(EXTRA_FILENAME,
                                                                   filename);
                                     sendBroadcast(broadcastIntent);
                                 }
                             }
                             /**
                              * Sent when loading ended without a playlist and without
                              * cancellation, with the status set by loadPlaylist, such as STALE or
                              * NOT_FOUND.
                              */
                             private void notloaded(String filename) {
                                 Intent broadcastIntent = new Intent();
                                 broadcastIntent.setAction(INTENT_PLAYLIST_NOT_LOADED);
                                 broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                 broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                                 broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                 sendBroadcast(broadcastIntent);
                             }
                             private void expanded(Playlist expanded_playlist, boolean saveWhenReady, String file_name)
                             {
                                 // The expanded broadcast is sent before any save, so receivers
                                 // learn of the new playlist before the status moves on to SAVING.
                                 setStatus(PlaylistStatus.EXPANDED);
					if (expanded_playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(INTENT_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expanded_playlist;
						broadcastIntent.putExtra(
								EXTRA_PLAYLIST_ID,
								expanded_playlist.id);
						sendBroadcast(broadcastIntent);
					}
					// Saves to the filename from the expand intent, sending the saved broadcast or
					// an error broadcast.
					if (saveWhenReady){
					    savePlaylist(expanded_playlist, file_name);
}
}
}
