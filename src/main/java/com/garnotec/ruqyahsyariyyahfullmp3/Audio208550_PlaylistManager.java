/*
 * Runs playlist jobs one intent at a time on a background worker thread and reports each result by
 * broadcast. A LOAD intent reads a playlist file through Playlist.PlaylistLoader and rejects it as
 * STALE when its stored timestamp is outside the allowed age. An EXPAND intent rebuilds the shared
 * currentPlaylist from four string-array resources through Playlist.PlaylistExpander and can then
 * save it. A SAVE intent writes currentPlaylist to a file. Each setStatus call also stores the
 * status in SharedPreferences, so the static helpers can read progress from any context. CANCEL is
 * handled in onStartCommand on the main thread, which lets it flag a loader or expander that
 * onHandleIntent is still running.
 */
package com.garnotec.ruqyahsyariyyahfullmp3;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio208550_PlaylistManager extends IntentService
{

	////////////////////////////////////////
	// VARIABLES
	////////////////////////////////////////

	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread assigns these fields while onStartCommand and onDestroy
	 * read them on the main thread. The loader field is reused for both reading and writing.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistBuilder;
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status passed to setStatus, which is the value put into the
	 * STATUS extra of broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	////////////////////////////////////////
	// ACCESSORS
	////////////////////////////////////////

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Reads the persisted status, so it works without a reference to the service. It gives UNKNOWN
	 * when nothing has been stored yet. A stored string that is not an enum name makes valueOf
	 * throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper thisContext)
	{
		PlaylistStatus statusToReturn = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPreferences = thisContext.getSharedPreferences("com.garnotec.ruqyahsyariyyahfullmp3.Audio208550.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
		{
			statusToReturn = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return statusToReturn;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist)
	{
		Audio208550_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Updates the field first and then persists it. commit() writes synchronously, so the stored
	 * value is current when this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		SharedPreferences sharedPreferences = getSharedPreferences("com.garnotec.ruqyahsyariyyahfullmp3.Audio208550.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}

	////////////////////////////////////////
	// PUBLIC METHODS
	////////////////////////////////////////

	public Audio208550_PlaylistManager()
	{
		super(Audio208550_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if ("com.garnotec.ruqyahsyariyyahfullmp3.Audio208550.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				
				if (playlistLoader != null)
				{
					// The loader is cancelled by setting its state directly. The expander has its
					// own cancel() method.
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistBuilder != null)
				{
					playlistBuilder.cancel();
				}
				
				stopSelf();
			}
		}
		
		// The super call still queues the intent, so CANCEL also reaches onHandleIntent, which
		// does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			Resources thisResources;
			Intent broadcastIntent;
			Playlist loadedPlaylist;
			String action = intent.getAction();

			if ("com.garnotec.ruqyahsyariyyahfullmp3.Audio208550.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME");
				// Defaults to one day
				long maxAgeInMilliseconds = intent.getLongExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					loadedPlaylist = loadPlaylist(filename, maxAgeInMilliseconds);

					// Checked after loading returns, so a cancel that arrives mid-read wins over
					// any result. The service-level flag and the loader's or expander's own state
					// are all checked.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (loadedPlaylist != null)
					{
						broadcastPlaylistLoaded(loadedPlaylist, filename);
					}
					else
					{
						// The STATUS extra carries the reason that loadPlaylist recorded, such as
						// STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent = new Intent();
						broadcastIntent.setAction("com.garnotec.ruqyahsyariyyahfullmp3.Audio208550.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
				}
			}
			else if ("com.garnotec.ruqyahsyariyyahfullmp3.Audio208550.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist basePlaylist = currentPlaylist;
				String playlistID = null;
				
				Playlist newPlaylist = null;

				if (basePlaylist != null)
				{
					playlistID = basePlaylist.id;
					
					// All four extras must name string-array resources. A missing extra yields 0,
					// which getStringArray cannot resolve.
					int filesResId = intent.getIntExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME");
					
					boolean savePlaylistAfterExpanding = false;

					// A null filename gets past this check because "".equals(null) is false. The
					// later savePlaylist call then reports ERROR_SAVING.
					if (!"".equals(filename) && intent.getBooleanExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
					{
						savePlaylistAfterExpanding = true;
					}

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					}
					else if (basePlaylist != null && (thisResources = getResources()) != null)
					{
						// A new expander is kept in the field so that CANCEL and onDestroy can
						// reach it while expand() runs.
						playlistBuilder = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
						if (playlistBuilder != null)
						{
							String[] files = thisResources.getStringArray(filesResId);
							String[] titles = thisResources.getStringArray(titlesResId);
							String[] descriptions = thisResources.getStringArray(descriptionsResId);
							String[] trackTypes = thisResources.getStringArray(trackTypesResId);
							
							// These values are copied from the base playlist so the expanded
							// playlist keeps its source location, offline, podcast and paging
							// settings.
							playlistBuilder.location = basePlaylist.location;
							playlistBuilder.hasOfflineVersion = basePlaylist.hasOfflineVersion;
							playlistBuilder.isPodcast = basePlaylist.isPodcast;
							playlistBuilder.tracksPerPage = basePlaylist.tracksPerPage;
							newPlaylist = playlistBuilder.setTracks(files, titles, descriptions, trackTypes).expand();
						}
					}

					// Cancellation is tested before the result, so a playlist built after a cancel
					// is discarded.
					if (playlistBuilder != null && playlistBuilder.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					}
					else if (newPlaylist != null)
					{
						// Status becomes EXPANDED before the broadcast. broadcastPlaylistExpanded
						// also replaces currentPlaylist with the new one.
						setStatus(PlaylistStatus.EXPANDED);
						broadcastPlaylistExpanded(newPlaylist, playlistID);

						if (savePlaylistAfterExpanding)
						{
							// Saving afterwards moves the status on to SAVED or ERROR_SAVING, and
							// that status is what remains stored.
							savePlaylist(newPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
				}
			}
			else if ("com.garnotec.ruqyahsyariyyahfullmp3.Audio208550.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever is current. A null playlist ends in ERROR_SAVING with an error
				// broadcast.
				Playlist loadedPlaylistToSave = currentPlaylist;
				String filename = intent.getStringExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME");
				savePlaylist(loadedPlaylistToSave, filename);
			}
			else if ("com.garnotec.ruqyahsyariyyahfullmp3.Audio208550.PlaylistManager.action.CANCEL".equals(action))
			{
				// Nothing to do here as onStartCommand will catch this
			}
		}
	}

	@Override
	public void onDestroy()
	{
		// The loader is left alone while saving, because savePlaylist reuses the same loader field
		// for the write.
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null && (playlistLoader.isStarted() || playlistLoader.isRunning())))
		{
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (playlistBuilder != null && (playlistBuilder.isStarted() || playlistBuilder.isRunning()))
		{
			playlistBuilder.cancel();
		}

		super.onDestroy();
	}

	
	
	/**
	 * Returns a playlist only when the read succeeds and the file is fresh enough. Every other
	 * path returns null with the reason left in status. A cancelled read with no error leaves
	 * status at LOADING.
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxAgeInMilliseconds)
	{
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				// The current time is taken before reading, so the time spent reading does not
				// count toward the file's age.
				long currentTime = System.currentTimeMillis();
				playlistLoader.readFile(this, playlistFileName);

				if (!playlistLoader.isCancelled() && !playlistLoader.hasError())
				{
					long loadAge = currentTime - playlistLoader.timestamp;
					// For example, with a one-day limit of 86400000 and a timestamp 90000000 ms
					// before now, loadAge is 90000000, which is above the limit, so the file is
					// STALE. A timestamp in the future gives a negative age and is also stale. A
					// limit of zero or less turns the check off.
					if (maxAgeInMilliseconds > 0 && (loadAge < 0 || loadAge > maxAgeInMilliseconds))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (playlistLoader.hasError())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is caught before IOException because it is a subclass, so
				// a missing file reports NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Wraps the playlist in a loader for writing. On success, status becomes SAVED and
	 * PLAYLIST_SAVED is broadcast with the filename. On failure, status becomes ERROR_SAVING and
	 * an error is broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null)
			{
				return;
			}

			try
			{
				playlistLoader.writeFile(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.garnotec.ruqyahsyariyyahfullmp3.Audio208550.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcastIntent);
			}
			catch (IOException e)
			{
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * The STATUS extra is read from the field, so callers set the status before calling this. The
	 * filename and playlist id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String basePlaylistID)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.garnotec.ruqyahsyariyyahfullmp3.Audio208550.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.STATUS", status.name());

		if (filename != null)
		{
			broadcastIntent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME", filename);
		}

		if (basePlaylistID != null)
		{
			broadcastIntent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.PLAYLIST_ID", basePlaylistID);
		}

		sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistExpanded(Playlist expandedPlaylist, String playlistID)
	{
		Intent broadcastIntent;
		if (expandedPlaylist != null)
		{
			broadcastIntent = new Intent();
			broadcastIntent.setAction("com.garnotec.ruqyahsyariyyahfullmp3.Audio208550.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

			// currentPlaylist is assigned before sending, so receivers that call
			// getCurrentPlaylist see the expanded playlist.
			currentPlaylist = expandedPlaylist;
			broadcastIntent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
			sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastPlaylistLoaded(Playlist loadedPlaylist, String filename)
	{
		Intent broadcastIntent;
		if (loadedPlaylist != null)
		{
			broadcastIntent = new Intent();
			broadcastIntent.setAction("com.garnotec.ruqyahsyariyyahfullmp3.Audio208550.PlaylistManager.broadcast.PLAYLIST_LOADED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

			// As with expansion, the shared playlist is replaced before receivers are told about
			// it.
			currentPlaylist = loadedPlaylist;
			broadcastIntent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(broadcastIntent);
		}
	}

	////////////////////////////////////////
	// STATIC METHODS
	////////////////////////////////////////

	static boolean isExpanding(ContextWrapper thisContext)
	{
		// Derived only from the persisted status, so it reflects the last value any instance
		// stored.
		boolean isExpanding = false;
		PlaylistStatus status = getStatus(thisContext);

		if (status == PlaylistStatus.EXPANDING)
		{
			isExpanding = true;
		}

		return isExpanding;
	}

	static boolean isLoading(ContextWrapper thisContext)
	{
		// EXPANDING also counts as loading here.
		boolean isLoading = false;
		PlaylistStatus status = getStatus(thisContext);

		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
		{
			isLoading = true;
		}

		return isLoading;
	}

	static boolean isSaving(ContextWrapper thisContext)
	{
		// EXPANDING also counts as saving, because an expansion can end in a save.
		boolean isSaving = false;
		PlaylistStatus status = getStatus(thisContext);

		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
		{
			isSaving = true;
		}

		return isSaving;
	}
}
