/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: LOAD reads a saved
 * playlist file and keeps it only if it is recent enough, EXPAND builds a new playlist from four
 * string-array resources plus the current playlist's metadata, and SAVE writes the current
 * playlist to a file. Outcomes are sent as broadcasts in the default category, and a successful
 * load or expand replaces the static current playlist. Each call to setStatus also commits the
 * status to private SharedPreferences, so the static helpers can report it without binding to the
 * service. CANCEL is handled in onStartCommand on the main thread, which sets flags that the
 * worker checks after each step.
 */
package com.garnotec.ruqyahsyariyyahfullmp3;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio208553_PlaylistManager extends IntentService {

	private static final String INTENT_ACTION_BASE = "com.garnotec.ruqyahsyariyyahfullmp3.Audio208553.PlaylistManager";

	public static final String INTENT_ACTION_LOAD = INTENT_ACTION_BASE + ".action.LOAD";
	public static final String INTENT_ACTION_EXPAND = INTENT_ACTION_BASE + ".action.EXPAND";
	public static final String INTENT_ACTION_SAVE = INTENT_ACTION_BASE + ".action.SAVE";
	public static final String INTENT_ACTION_CANCEL = INTENT_ACTION_BASE + ".action.CANCEL";

	public static final String INTENT_EXTRA_FILENAME = "com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME";
	public static final String INTENT_EXTRA_MAX_AGE_MILLISECS = "com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String INTENT_EXTRA_FILES_RES_ID = "com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILES_RES_ID";
	public static final String INTENT_EXTRA_TITLES_RES_ID = "com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.TITLES_RES_ID";
	public static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID = "com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String INTENT_EXTRA_TRACK_TYPES_RES_ID = "com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING = "com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String INTENT_EXTRA_STATUS = "com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.STATUS";
	public static final String INTENT_EXTRA_PLAYLIST_ID = "com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.PLAYLIST_ID";

	private static final String CLASS_NAME = "com.garnotec.ruqyahsyariyyahfullmp3.Audio208553.PlaylistManager";
	private static final String INTENT_BROADCAST_BASE = CLASS_NAME + ".broadcast";

	public static final String INTENT_BROADCAST_ERROR = INTENT_BROADCAST_BASE + ".ERROR";
	public static final String INTENT_BROADCAST_PLAYLIST_LOADED = INTENT_BROADCAST_BASE + ".PLAYLIST_LOADED";
	public static final String INTENT_BROADCAST_PLAYLIST_NOT_LOADED = INTENT_BROADCAST_BASE + ".PLAYLIST_NOT_LOADED";
	public static final String INTENT_BROADCAST_PLAYLIST_EXPANDED = INTENT_BROADCAST_BASE + ".PLAYLIST_EXPANDED";
	public static final String INTENT_BROADCAST_PLAYLIST_SAVED = INTENT_BROADCAST_BASE + ".PLAYLIST_SAVED";
	
	/**
	 * Status is stored under the name of an enum constant and parsed back with valueOf, so
	 * renaming a PlaylistStatus constant makes older stored values unreadable.
	 */
	private static final String STATUS_SHARED_PREF_IDENTIFIER = CLASS_NAME;
	private static final String STATUS_KEY = "STATUS";

	/**
	 * Written only through setStatus; broadcastError and the NOT_LOADED broadcast report this
	 * value, so it must be set before they run. It is volatile because onDestroy reads it on the
	 * main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Written on the main thread by a CANCEL command and read on the worker thread, hence
	 * volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives each service instance and can be read by other classes in
	 * the package through getPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Audio208553_PlaylistManager() {
		super("Audio208553_PlaylistManager");
	}

	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only when the read finishes without cancellation or error and passes the
	 * age check. Otherwise it returns null and records why. If the loader was cancelled without an
	 * error, no status is set here and LOADING stays in place.
	 */
	private Playlist loadPlaylist(String playlistFile, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// The current time is taken before the read, so time spent reading does not count
				// toward the file's age.
				long now = System.currentTimeMillis();
				loader.readFile(this, playlistFile);

				if (!loader.isCancelled() && !loader.hasError()) {
					// Example: with the default limit of 86400000 and a timestamp two hours old,
					// ageMillis is 7200000, which is within the limit, so the result is FRESH. A
					// timestamp in the future gives a negative age, which is treated as STALE. A
					// limit of zero or less turns the age check off.
					long ageMillis = now - loader.timestamp;

					// If specified, check the age of the saved playlist, and if it's too old,
					// set status to stale and don't return a playlist.
					// If ageMillis is negative, don't return a cached playlist either.
					if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else
						setStatus(PlaylistStatus.STALE);
				} else if (loader.hasError())
					setStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException ex) {
				// A missing file is not an exception for the caller. It returns null with
				// NOT_FOUND and is reported through PLAYLIST_NOT_LOADED.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted status, so it reflects the last value written even after the service has
	 * stopped. It returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPrefs = context.getSharedPreferences(
			STATUS_SHARED_PREF_IDENTIFIER, MODE_PRIVATE);

		if (sharedPrefs != null && sharedPrefs.contains(STATUS_KEY))
			status = PlaylistStatus.valueOf(sharedPrefs.getString(STATUS_KEY,
				PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty file name, produces ERROR_SAVING and an ERROR broadcast.
	 * A successful write produces SAVED and a PLAYLIST_SAVED broadcast that carries the file name.
	 */
	private void savePlaylist(Playlist playlist, String playlistFile) {
		if (playlist != null && playlistFile != null && !"".equals(playlistFile)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null) {
				try {
					loader.writeFile(this, playlistFile);
					setStatus(PlaylistStatus.SAVED);

					Intent intent = new Intent();
					intent.setAction(INTENT_BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(INTENT_EXTRA_FILENAME, playlistFile);
					sendBroadcast(intent);
				} catch (IOException ex) {
					ex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(playlistFile, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFile, null);
		}
	}

	/**
	 * Uses commit(), which writes synchronously on the worker thread, so the stored status is in
	 * place before any broadcast that follows it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPrefs = this.getSharedPreferences(STATUS_SHARED_PREF_IDENTIFIER, MODE_PRIVATE);

		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();

			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status sent is the current field value, so callers call setStatus first to report the
	 * right reason.
	 */
	private void broadcastError(String playlistFile, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(INTENT_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(INTENT_EXTRA_STATUS, status.name());

		if (playlistFile != null)
			intent.putExtra(INTENT_EXTRA_FILENAME, playlistFile);

		if (playlistId != null)
			intent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlistId);

		sendBroadcast(intent);
	}

	/**
	 * If the process ends during an expansion, the stored value stays EXPANDING, because only
	 * setStatus changes it.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * While SAVING, the loader is left alone so that a file write in progress is not cut short.
	 */
	@Override
	public void onDestroy() {
		// Cancel a loader operation that hasn't completed, except while saving.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isStarted() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// Cancel an expansion that hasn't completed.
		if (expander != null && (expander.isStarted() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	/**
	 * Runs on the IntentService worker thread. CANCEL reaches this method too, but only after its
	 * effect has already been applied in onStartCommand.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (INTENT_ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String playlistFile = intent.getStringExtra(INTENT_EXTRA_FILENAME);
				// The default maximum age is 86400000 ms, which is 24 hours.
				long maxAgeMillis = intent.getLongExtra(INTENT_EXTRA_MAX_AGE_MILLISECS,
					86400000L);

				if (playlistFile != null && !"".equals(playlistFile)) {
					Playlist playlist = loadPlaylist(playlistFile, maxAgeMillis);

					// Checks the service-wide flag along with the loader's and expander's own
					// cancellation. The expander may be one left over from an earlier EXPAND.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							//broadcast PLAYLIST_LOADED intent
							if (playlist != null) {
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(INTENT_BROADCAST_PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is replaced only by a load that succeeded
								// and was not cancelled.
								currentPlaylist = playlist;
								loadedIntent.putExtra(INTENT_EXTRA_FILENAME, playlistFile);
								sendBroadcast(loadedIntent);
							}
						} else {
							Intent notLoadedintent = new Intent();
							notLoadedintent.setAction(INTENT_BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedintent.addCategory(Intent.CATEGORY_DEFAULT);
							// The extra explains the miss, for example STALE, NOT_FOUND or
							// ERROR_LOADING.
							notLoadedintent.putExtra(INTENT_EXTRA_STATUS, status.name());
							notLoadedintent.putExtra(INTENT_EXTRA_FILENAME, playlistFile);
							sendBroadcast(notLoadedintent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFile, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFile, null);
				}
			} else if (INTENT_ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND needs a current playlist from an earlier LOAD or from setPlaylist.
				// Without one it reports ERROR_EXPANDING with no id.
				Playlist playlist = currentPlaylist;

				if (playlist != null) {
					String playlistId = playlist.id;
					int filesResId = intent.getIntExtra(INTENT_EXTRA_FILES_RES_ID, 0);

					int titlesResId = intent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID, 0);

					int descriptionsResId = intent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);

					int trackTypesResId = intent.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);

					String playlistFile = intent.getStringExtra(INTENT_EXTRA_FILENAME);

					// A null file name passes the empty-string check. If saving is then requested,
					// savePlaylist rejects the null name with ERROR_SAVING after the
					// PLAYLIST_EXPANDED broadcast.
					boolean saveAfterExpanding = !"".equals(playlistFile)
						&& intent.getBooleanExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
						return;
					} else {
						if (playlist != null) {
							Resources resources = getResources();

							if (resources != null) {
								// The new expander takes its id, title, description, version,
								// category and language from the current playlist, so the expanded
								// playlist keeps that metadata.
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

								if (expander != null) {
									String[] fileNames = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] streamDetails = resources.getStringArray(descriptionsResId);
									String[] types = resources.getStringArray(trackTypesResId);
									expander.description = playlist.description;
									expander.version = playlist.version;
									expander.category = playlist.category;
									expander.language = playlist.language;
									playlist = expander.setTracks(fileNames, titles, streamDetails, types).expand();
								} else
									playlist = null;
							} else
								playlist = null;
						}
					}

					// Cancellation is checked before success, so a cancelled expansion reports
					// CANCELLED_EXPANDING even if expand() returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						//broadcast PLAYLIST_EXPANDED intent
						if (playlist != null) {
							Intent intent2 = new Intent();
							intent2.setAction(INTENT_BROADCAST_PLAYLIST_EXPANDED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast
							// is sent, so receivers that call getPlaylist see the new playlist.
							currentPlaylist = playlist;
							intent2.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(intent2);
						}

						// save the expanded playlist if requested
						if (saveAfterExpanding)
							savePlaylist(playlist, playlistFile);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (INTENT_ACTION_SAVE.equals(action)) {
				// SAVING is set before the save starts so that onDestroy does not cancel the
				// loader that savePlaylist creates.
				setStatus(PlaylistStatus.SAVING);
				// Provide current playlist and playlist file
				String playlistFile = intent.getStringExtra(INTENT_EXTRA_FILENAME);
				savePlaylist(currentPlaylist, playlistFile);
			} else if (INTENT_ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so CANCEL takes effect at once
		// instead of waiting behind the intent being handled. It marks the live loader and
		// expander as cancelled and asks the service to stop, which leads to onDestroy.
		if (intent != null && INTENT_ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

			if (expander != null)
				expander.cancel();

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
