package com.garnotec.ruqyahsyariyyahfullmp3;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service for loading, expanding, and saving playlists.
 */
public
class Audio208547_PlaylistManager extends IntentService {
	/**
	 * Set from onStartCommand on the caller's thread and read on the worker thread, so it is
	 * volatile; it is never reset, so once a cancel arrives every later intent handled by this
	 * instance is treated as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so the loaded or expanded playlist outlives each service instance; the load, expand
	 * and save actions all read or replace this one shared value.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistLoader playlistStorage;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Kept in memory for the broadcasts and mirrored to shared preferences by setStatus so other
	 * components can read it through readStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio208547_PlaylistManager() {
		super(Audio208547_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Retrieves the current playlist, if any.
	 * @return The current playlist. May be <code>null</code> if there is no
	 * current playlist.
	 */
	static
	Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Loads the given saved playlist file.
	 * @param filePath The name of the playlist file.
	 * @param maxAgeInMillisecs The number of milliseconds a file may exist before it is
	 * considered "stale".
	 * @return <code>Playlist</code> that has been loaded into memory, or <code>null</code>
	 * if the file is stale, missing or could not be read.
	 */
	private
	Playlist loadPlaylist(final String filePath, final long maxAgeInMillisecs) {
		Playlist playlist = null;
		playlistStorage = new Playlist.PlaylistLoader();

		if (playlistStorage != null) {
			try {
				// Taken before opening the file, so the age compares against the moment the load
				// began.
				long timestamp = System.currentTimeMillis();
				playlistStorage.readFile(this, filePath);

				if (!playlistStorage.isCancelled() && !playlistStorage.hasError()) {
					// Age is measured from the creation time recorded in the file.
					long fileAge = timestamp - playlistStorage.timestamp;

					// A max age of zero or less disables the staleness check. A negative age,
					// meaning a creation time in the future, also counts as stale. With the
					// default of 86400000 ms, a file created 25 hours ago is stale.
					if ((maxAgeInMillisecs > 0) && ((fileAge < 0) || (fileAge > maxAgeInMillisecs))) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = playlistStorage.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (playlistStorage.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the current status of the playlist manager. Other classes use this to check if
	 * one of the playlist tasks is running in this background service.
	 * @param context The context of the activity that is making this call.
	 * @return The current status of the playlist manager.
	 */
	static
	PlaylistStatus readStatus(final ContextWrapper context) {
		// Falls back to UNKNOWN when no status has ever been written.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
				context.getSharedPreferences(SHARED_PREFS_IDENTIFIER, MODE_PRIVATE);

		if ((prefs != null) && (prefs.contains(PREFS_STATUS))) {
			// valueOf throws IllegalArgumentException if the stored string is not a constant name
			// of PlaylistStatus.
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Sets the current playlist.
	 * @param playlist The playlist to be used as the current playlist.
	 */
	static
	void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves the given playlist.
	 * @param playlist The current playlist to be saved.
	 * @param filePath The name of the file the playlist should be saved to.
	 */
	private
	void savePlaylist(final Playlist playlist, final String filePath) {
		// A null playlist, a null file name or an empty file name all go straight to the
		// ERROR_SAVING broadcast below.
		if ((playlist != null) && (filePath != null) && (!"".equals(filePath))) {
			setStatus(PlaylistStatus.SAVING);
			playlistStorage = new Playlist.PlaylistLoader(playlist);

			if (playlistStorage == null) {
				return;
			}

			try {
				playlistStorage.writeFile(this, filePath);
				setStatus(PlaylistStatus.SAVED);
				Intent result = new Intent();
				result.setAction(ACTION_PLAYLIST_SAVED);
				result.addCategory(Intent.CATEGORY_DEFAULT);
				result.putExtra(EXTRA_FILENAME, filePath);
				sendBroadcast(result);
				// Returning here skips the error broadcast; any IOException falls through to it.
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filePath, null);
	}

	/**
	 * Saves the given status.
	 * @param status The status that needs to be stored.
	 */
	private
	void setStatus(final PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs =
				getSharedPreferences(SHARED_PREFS_IDENTIFIER, MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();

			if (prefsEditor != null) {
				prefsEditor.putString(PREFS_STATUS, status.name());
				// commit writes synchronously, so the status is on disk before any broadcast that
				// follows, and readers polling readStatus see it.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Composes and sends a broadcast message about an error that occurred while loading,
	 * expanding, or saving a playlist.
	 * @param fileName An optional name of the file for which the error occurred.
	 * If specified, it is included in the message.
	 * @param playlistName An optional id of the playlist for which the error occurred.
	 * If specified, it is included in the message.
	 */
	private void broadcastError(final String fileName, final String playlistName) {
		Intent result = new Intent();
		result.setAction(ACTION_PLAYLIST_ERROR);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// The status sent is whatever setStatus stored last, so callers set the error status
		// before calling this.
		result.putExtra(EXTRA_STATUS, status.name());

		if (fileName != null) {
			result.putExtra(EXTRA_FILENAME, fileName);
		}

		if (playlistName != null) {
			result.putExtra(EXTRA_PLAYLIST_ID, playlistName);
		}

		sendBroadcast(result);
	}

	/**
	 * Checks if a playlist is currently being expanded.
	 * @param context The context of the activity that is making this call.
	 * @return <code>true</code> if a playlist is currently being expanded.
	 * Otherwise, <code>false</code>.
	 */
	static
	boolean isExpanding(final ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Checks if a playlist is currently being loaded or expanded.
	 * @param context The context of the activity that is making this call.
	 * @return <code>true</code> if a playlist is currently being loaded or
	 * expanded. Otherwise, <code>false</code>.
	 */
	static
	boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Checks if a playlist is currently being expanded or saved.
	 * @param context The context of the activity that is making this call.
	 * @return <code>true</code> if a playlist is currently being expanded or
	 * saved. Otherwise, <code>false</code>.
	 */
	static
	boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	@Override
	public
	void onCreate() {
		super.onCreate();
	}

	@Override
	public
	void onDestroy() {
		// A loader in the middle of a save is left to finish; any other running or pending load is
		// marked cancelled.
		if ((status != PlaylistStatus.SAVING) &&
				(playlistStorage != null) && ((playlistStorage.isRunning()) ||
				(playlistStorage.isStarted()))) {
			playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if ((playlistExpander != null) && ((playlistExpander.isRunning()) ||
				(playlistExpander.isStarted()))) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Processes intents for loading, expanding, and saving playlists.
	 * @param args The arguments of the intent that was used to start this service. If
	 * <code>null</code>, nothing is performed.
	 */
	@Override
	protected
	void onHandleIntent(final Intent args) {
		if (args == null) {
			return;
		}

		String action = args.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String playlistFileName = args.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day
			long maxAge = args.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

			if ((playlistFileName == null) || ("".equals(playlistFileName))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(playlistFileName, null);
				return;
			}

			Playlist playlist = loadPlaylist(playlistFileName, maxAge);

			// A cancelled loader ends the load as cancelled, as does an expander left cancelled
			// by an earlier expand.
			if ((cancelled) || ((playlistStorage != null) && (playlistStorage.isCancelled())) ||
					((playlistExpander != null) && (playlistExpander.isCancelled()))) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(playlistFileName, null);
			}
			else if (playlist != null) {
				if (playlist != null) {
					Intent result = new Intent();
					result.setAction(ACTION_PLAYLIST_LOADED);
					result.addCategory(Intent.CATEGORY_DEFAULT);
					// The playlist becomes current before the broadcast is sent, so receivers see
					// it through getCurrentPlaylist.
					currentPlaylist = playlist;
					result.putExtra(EXTRA_FILENAME, playlistFileName);
					sendBroadcast(result);
				}
			}
			else {
				// Covers stale, missing and unreadable files; the extra status says which one it
				// was.
				Intent result = new Intent();
				result.setAction(ACTION_PLAYLIST_NOT_LOADED);
				result.addCategory(Intent.CATEGORY_DEFAULT);
				result.putExtra(EXTRA_STATUS, status.name());
				result.putExtra(EXTRA_FILENAME, playlistFileName);
				sendBroadcast(result);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// The local copy shadows the static field for the rest of this branch.
			Playlist currentPlaylist = Audio208547_PlaylistManager.currentPlaylist;

			if (currentPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			String playlistName = currentPlaylist.id;
			Playlist newPlaylist = null;
			// Each resource id defaults to 0 when the extra is absent, and getStringArray throws
			// Resources.NotFoundException for id 0.
			int playlistFilesId = args.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int playlistTitlesId = args.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int playlistDescriptionsId = args.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int playlistTrackTypesId = args.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String playlistFileName = args.getStringExtra(EXTRA_FILENAME);
			// A null file name passes this test, but savePlaylist rejects it and sends
			// ERROR_SAVING.
			boolean saveExpandedPlaylist = !"".equals(playlistFileName) &&
					args.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistName);
				return;
			}
			else {
				if (currentPlaylist != null) {
					Resources resources = getResources();

					if (resources != null) {
						playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);

						if (playlistExpander != null) {
							String[] playlistFiles = resources.getStringArray(playlistFilesId);
							String[] playlistTitles = resources.getStringArray(playlistTitlesId);
							String[] playlistDescriptions = resources.getStringArray(playlistDescriptionsId);
							String[] playlistTrackTypes = resources.getStringArray(playlistTrackTypesId);
							playlistExpander.author = currentPlaylist.author;
							playlistExpander.location = currentPlaylist.location;
							playlistExpander.createdTime = currentPlaylist.createdTime;
							// The expander shares the current playlist's track collection rather
							// than copying it.
							playlistExpander.tracks = currentPlaylist.tracks;
							newPlaylist = playlistExpander.setTracks(playlistFiles, playlistTitles,
									playlistDescriptions, playlistTrackTypes).expand();
						}
					}
				}
			}

			if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistName);
			}
			else if (newPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);

				if (newPlaylist != null) {
					Intent result = new Intent();
					result.setAction(ACTION_PLAYLIST_EXPANDED);
					result.addCategory(Intent.CATEGORY_DEFAULT);
					// The static field, not the local shadow, is replaced, so later intents see
					// the expanded playlist.
					Audio208547_PlaylistManager.currentPlaylist = newPlaylist;
					result.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					sendBroadcast(result);
				}

				if (saveExpandedPlaylist) {
					savePlaylist(newPlaylist, playlistFileName);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistName);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String playlistFileName = args.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, playlistFileName);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}

	@Override
	public
	int onStartCommand(final Intent intent, int flags, int startId) {
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			// Runs on the caller's thread before the intent is queued, so it can interrupt work
			// that onHandleIntent is currently doing.
			cancelled = true;

			if (playlistStorage != null) {
				playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (playlistExpander != null) {
				playlistExpander.cancel();
			}

			// When this handler returns, IntentService still queues the CANCEL intent, and
			// onHandleIntent ignores it.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	private static final String PREFS_STATUS = "STATUS";
	private static final String SHARED_PREFS_IDENTIFIER =
			"com.garnotec.ruqyahsyariyyahfullmp3.Audio208547.PlaylistManager";
	private static final String EXTRA_STATUS =
			"com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME =
			"com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID =
			"com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID =
			"com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String ACTION_LOAD =
			"com.garnotec.ruqyahsyariyyahfullmp3.Audio208547.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
			"com.garnotec.ruqyahsyariyyahfullmp3.Audio208547.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =
			"com.garnotec.ruqyahsyariyyahfullmp3.Audio208547.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =
			"com.garnotec.ruqyahsyariyyahfullmp3.Audio208547.PlaylistManager.action.CANCEL";
	private static final String ACTION_PLAYLIST_LOADED =
			"com.garnotec.ruqyahsyariyyahfullmp3.Audio208547.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED =
			"com.garnotec.ruqyahsyariyyahfullmp3.Audio208547.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED =
			"com.garnotec.ruqyahsyariyyahfullmp3.Audio208547.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED =
			"com.garnotec.ruqyahsyariyyahfullmp3.Audio208547.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_ERROR =
			"com.garnotec.ruqyahsyariyyahfullmp3.Audio208547.PlaylistManager.broadcast.ERROR";
}
