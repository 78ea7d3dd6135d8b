/*
 * Loads, expands and saves one shared playlist on the IntentService worker thread, and reports
 * each step through a status name kept in SharedPreferences and through broadcasts. LOAD reads a
 * file with Playlist.PlaylistLoader and, if the saved timestamp is young enough, makes the result
 * the static current playlist. EXPAND builds a new playlist from four string-array resources with
 * Playlist.PlaylistExpander and can then save it. SAVE writes the current playlist back to a file.
 * CANCEL is handled in onStartCommand on the main thread, so it can flag the loader or expander
 * while onHandleIntent is still busy.
 */
package com.garnotec.ruqyahsyariyyahfullmp3;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio208521_PlaylistManager extends IntentService
{

	/**
	 * Static, so it outlives each service instance and is shared with callers of getPlaylist and
	 * setPlaylist; this class replaces it only after a successful load or expand.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onDestroy and onStartCommand read it on the main thread while
	 * onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Holds the loader for the read or write in progress, so the main thread can cancel it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelRequested;

	// Gets the current playlist.
	static Playlist getPlaylist()
	{
		return currentPlaylist;
	}

	// Sets the current playlist.
	static void setPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/*
	 * Gets the current status of the PlaylistManager.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		// UNKNOWN is returned when the preferences hold no STATUS entry.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				"com.garnotec.ruqyahsyariyyahfullmp3.Audio208521.PlaylistManager",
				0);
		if ((prefs != null) && (prefs.contains("STATUS")))
		{
			// The stored string is an enum name written by setStatus, so after setStatus(FRESH)
			// this parses "FRESH" back to PlaylistStatus.FRESH.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = Audio208521_PlaylistManager.getStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = Audio208521_PlaylistManager.getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) ||
			(status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = Audio208521_PlaylistManager.getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) ||
			(status == PlaylistStatus.EXPANDING);
	}

	public Audio208521_PlaylistManager()
	{
		super("Audio208521_PlaylistManager");
		// This value is not persisted here, so getStatus keeps reporting whatever the last
		// setStatus call stored.
		this.status = PlaylistStatus.UNKNOWN;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// If the loader is still busy, tell it to stop, unless we're currently saving.
		if ((this.status != PlaylistStatus.SAVING) &&
			(this.loader != null) &&
			(this.loader.isStarted() || this.loader.isRunning()))
		{
			// The SAVING check matters because savePlaylist puts its writer in this.loader, and an
			// unfinished write would otherwise be marked cancelled.
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// If we're currently expanding the playlist, tell the expander to stop.
		if ((this.expander != null) &&
			(this.expander.isRunning() || this.expander.isStarted()))
		{
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			// This runs before the intent is queued, so a cancel acts at once instead of waiting
			// behind the current job; the intent is still queued, and onHandleIntent ignores it.
			if ("com.garnotec.ruqyahsyariyyahfullmp3.Audio208521.PlaylistManager.action.CANCEL".equals(action))
			{
				this.cancelRequested = true;
				if (this.loader != null)
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (this.expander != null)
					this.expander.cancel();
				// Stopping the service leads to onDestroy, which cancels again any loader or
				// expander that is still running.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null)
		{
			final String action = intent.getAction();

			if ("com.garnotec.ruqyahsyariyyahfullmp3.Audio208521.PlaylistManager.action.LOAD".equals(action))
			{
				this.setStatus(PlaylistStatus.LOADING);

				String fileName = intent.getStringExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME");

				// The default age limit, 86400000 ms, is 24 hours.
				long maxAgeMillis = intent.getLongExtra(
					"com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
					86400000L);

				// When the name is missing or empty, no read is tried and the error broadcast
				// carries only the status.
				if ((fileName == null) || ("".equals(fileName)))
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(fileName, null);
				}
				else
				{
					Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
					// Cancellation is checked before the result, so a playlist read during a
					// cancel is dropped and currentPlaylist stays unchanged.
					if (this.cancelRequested || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))
					{
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(fileName, null);
					}
					else
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.garnotec.ruqyahsyariyyahfullmp3.Audio208521.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is stored before the broadcast is sent, so
								// receivers can already fetch it with getPlaylist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME", fileName);
								this.sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							// STATUS carries the reason that loadPlaylist set, such as NOT_FOUND,
							// STALE or ERROR_LOADING.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.garnotec.ruqyahsyariyyahfullmp3.Audio208521.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.STATUS", this.status.name());
							broadcastIntent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME", fileName);
							this.sendBroadcast(broadcastIntent);
						}
					}
				}
			}
			else if ("com.garnotec.ruqyahsyariyyahfullmp3.Audio208521.PlaylistManager.action.EXPAND".equals(action))
			{
				this.setStatus(PlaylistStatus.EXPANDING);

				// Get the playlist we have stored in memory.
				Playlist playlist = currentPlaylist;
				String playlistId = null;
				if (playlist != null)
				{
					playlistId = playlist.id;

					// Get the other parameters.
					int audioFilesResId = intent.getIntExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILES_RES_ID", 0);
					int audioTitlesResId = intent.getIntExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.TITLES_RES_ID", 0);
					int audioDescriptionsResId = intent.getIntExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					boolean shouldSave = false;
					String fileName = intent.getStringExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME");
					// A missing name is null, which passes this test; savePlaylist then rejects it
					// and reports ERROR_SAVING.
					if (!"".equals(fileName))
					{
						shouldSave = intent.getBooleanExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}

					Playlist expandedPlaylist = null;

					if (this.cancelRequested)
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
						return;
					}
					else if (playlist != null)
					{
						Resources resources = this.getResources();

						if (resources != null)
						{
							// The expander gets the id and title here, and the description, author
							// and category are copied to it below, so the expanded playlist keeps
							// the source metadata.
							this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

							if (this.expander != null)
							{
								final String[] fileNames = resources.getStringArray(audioFilesResId);
								final String[] titles = resources.getStringArray(audioTitlesResId);
								final String[] descriptions = resources.getStringArray(audioDescriptionsResId);
								final String[] trackTypeIds = resources.getStringArray(trackTypesResId);

								this.expander.title = playlist.title;
								this.expander.description = playlist.description;
								this.expander.author = playlist.author;
								this.expander.category = playlist.category;

								expandedPlaylist = this.expander.setTracks(fileNames, titles, descriptions, trackTypeIds).expand();
							}
						}

					}

					// A cancel wins over a finished result, so an expansion that completes after
					// the cancel is not published.
					if (this.expander != null && this.expander.isCancelled())
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						this.setStatus(PlaylistStatus.EXPANDED);

						if (expandedPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.garnotec.ruqyahsyariyyahfullmp3.Audio208521.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before the broadcast, for the same
							// reason as in LOAD.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							this.sendBroadcast(broadcastIntent);
						}

						// The save runs after the EXPANDED broadcast, so the status then moves on
						// to SAVING and ends as SAVED or ERROR_SAVING.
						if (shouldSave)
						{
							this.savePlaylist(expandedPlaylist, fileName);
						}
					}
					else
					{
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				}
				else
				{
					// With no playlist in memory, playlistId is still null, so the error broadcast
					// carries only STATUS.
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, playlistId);
				}

			}
			else if ("com.garnotec.ruqyahsyariyyahfullmp3.Audio208521.PlaylistManager.action.SAVE".equals(action))
			{
				this.setStatus(PlaylistStatus.SAVING);

				String fileName = intent.getStringExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME");
				// Saves whatever currentPlaylist holds now; a null playlist or a missing or empty
				// name ends in ERROR_SAVING.
				this.savePlaylist(currentPlaylist, fileName);
			}
			else if ("com.garnotec.ruqyahsyariyyahfullmp3.Audio208521.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancelling is handled in onStartCommand.
			}
		}

	}

	/*
	 * Loads a playlist from the given file.
	 * maxAgeMillis is the maximum age, in milliseconds, that the saved playlist
	 * may have to be used; zero or less accepts any age.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis)
	{
		Playlist playlist = null;
		Playlist.PlaylistLoader loader = this.loader = new Playlist.PlaylistLoader();

		if (loader != null)
		{
			try
			{
				// The time is taken before the read, so a slow read does not add to the measured
				// age.
				long now = System.currentTimeMillis();
				loader.readFile(this, fileName);
				// A cancel with no error leaves the status at LOADING; onHandleIntent then reports
				// CANCELLED_LOADING.
				if (loader.isCancelled() || loader.hasError())
				{
					// No playlist is returned.
					if (loader.hasError())
						this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else
				{
					// For example, with a limit of 86400000 and a timestamp 3600000 ms old,
					// dataAge is 3600000 and the playlist is FRESH. A timestamp in the future
					// gives a negative age and is STALE, unless maxAgeMillis is zero or less.
					long dataAge = now - loader.timestamp;
					if (maxAgeMillis <= 0 || (dataAge >= 0 && dataAge <= maxAgeMillis))
					{
						playlist = loader.createPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						this.setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String fileName)
	{
		if (playlist != null && fileName != null && !"".equals(fileName))
		{
			this.setStatus(PlaylistStatus.SAVING);

			// Replaces any earlier loader with one that wraps the playlist to write, and onDestroy
			// relies on the SAVING status to leave it alone.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null)
			{
				return;
			}
			try
			{
				this.loader.writeFile(this, fileName);
				this.setStatus(PlaylistStatus.SAVED);

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.garnotec.ruqyahsyariyyahfullmp3.Audio208521.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME", fileName);
				this.sendBroadcast(broadcastIntent);
				// Returning here skips the shared error path below, which is reached only on bad
				// arguments or an IOException.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(fileName, null);
	}

	private void setStatus(PlaylistStatus status)
	{
		// The field is set first because broadcastError reads this.status for its STATUS extra.
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences(
			"com.garnotec.ruqyahsyariyyahfullmp3.Audio208521.PlaylistManager",
			0);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				// commit writes at once and blocks, so a getStatus call made after this returns
				// sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * STATUS is always added, while FILENAME and PLAYLIST_ID are added only when not null. Load
	 * and save errors pass a file name, and expand errors pass a playlist id, so receivers can
	 * tell which job failed.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.garnotec.ruqyahsyariyyahfullmp3.Audio208521.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.STATUS", this.status.name());
		if (fileName != null)
		{
			broadcastIntent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.sendBroadcast(broadcastIntent);

	}

}
