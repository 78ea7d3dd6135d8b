/*
 * Loads a playlist file, fills the current playlist with tracks from string-array resources, and
 * saves it, reporting each result through default-category broadcasts. Each step writes its status
 * both to a volatile field and to private SharedPreferences under "STATUS", so the static helpers
 * can read progress from any context. A loaded or expanded playlist becomes the static current
 * playlist, which EXPAND and SAVE then work on, so LOAD (or setCurrentPlaylist) must come first.
 * Cancel requests arrive through onStartCommand on the main thread while onHandleIntent runs on
 * the worker thread, and they set flags that the worker checks after each step.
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

public class Audio208567_PlaylistManager extends IntentService
{

	public static final String ACTION_EXPAND = "com.garnotec.ruqyahsyariyyahfullmp3.Audio208567.PlaylistManager.action.EXPAND";
	public static final String ACTION_LOAD = "com.garnotec.ruqyahsyariyyahfullmp3.Audio208567.PlaylistManager.action.LOAD";
	public static final String ACTION_CANCEL = "com.garnotec.ruqyahsyariyyahfullmp3.Audio208567.PlaylistManager.action.CANCEL";
	public static final String ACTION_SAVE = "com.garnotec.ruqyahsyariyyahfullmp3.Audio208567.PlaylistManager.action.SAVE";
	public static final String ACTION_ERROR = "com.garnotec.ruqyahsyariyyahfullmp3.Audio208567.PlaylistManager.broadcast.ERROR";
	public static final String ACTION_PLAYLIST_EXPANDED = "com.garnotec.ruqyahsyariyyahfullmp3.Audio208567.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.garnotec.ruqyahsyariyyahfullmp3.Audio208567.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_LOADED = "com.garnotec.ruqyahsyariyyahfullmp3.Audio208567.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_SAVED = "com.garnotec.ruqyahsyariyyahfullmp3.Audio208567.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/* Intent extras */
	public static final String EXTRA_FILENAME = "com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.STATUS";

	/**
	 * Static, so it outlives any one service instance; LOAD and EXPAND set it, while EXPAND and
	 * SAVE read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * The loader and expander live in fields so that onStartCommand and onDestroy, on the main
	 * thread, can cancel work running on the worker thread; volatile makes those writes visible
	 * across the two threads.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Mirrors the value stored in preferences; broadcastError and the not-loaded broadcast send
	 * its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only a CANCEL request in onStartCommand sets this; the LOAD and EXPAND branches test it.
	 */
	private volatile boolean cancelled;

	public Audio208567_PlaylistManager()
	{
		// The name given to the worker thread that runs onHandleIntent.
		super("Audio208567_PlaylistManager");
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Returns null unless the file reads cleanly and is fresh enough; the status tells FRESH,
	 * STALE, NOT_FOUND or ERROR_LOADING apart. On a cancel it sets no status, and the caller
	 * detects it. A maxAge of zero or less turns off the age check. For example, with maxAge
	 * 86400000 and a timestamp 90000000 ms old, age exceeds maxAge and the result is STALE with
	 * null.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		// Stored in the field before reading, so a cancel can reach it mid-read.
		loader = new Playlist.PlaylistLoader();
		if(loader != null)
		{
			try
			{
				// The time is taken before the read, so the time spent reading is not counted in
				// the age.
				long now = System.currentTimeMillis();
				loader.readFile(this, filename);
				if(!loader.isCancelled() && !loader.hasError())
				{
					long age = now - loader.timestamp;
					// A negative age, meaning a timestamp later than now, also fails this test and
					// counts as stale.
					if(maxAge <= 0 || (age >= 0 && age <= maxAge))
					{
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if(!loader.isCancelled())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the status that setStatus stores; returns UNKNOWN if none has been written yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.garnotec.ruqyahsyariyyahfullmp3.Audio208567.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist p)
	{
		currentPlaylist = p;
	}

	/**
	 * A null or empty filename, or a null playlist, records ERROR_SAVING and broadcasts an error
	 * without writing.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if(playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// A loader built from the playlist does the writing; onDestroy skips cancelling the
			// loader while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader != null)
			{
				try
				{
					loader.writeFile(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					this.sendBroadcast(broadcast);
				}
				catch(IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * commit() writes synchronously, so the new status is stored before this returns and the
	 * static helpers read it at once.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences("com.garnotec.ruqyahsyariyyahfullmp3.Audio208567.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status sent here is the one current at call time, so callers set the status before
	 * broadcasting.
	 */
	private void broadcastError(String filename, String id)
	{
		Intent error = new Intent();
		error.setAction(ACTION_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
		{
			error.putExtra(EXTRA_FILENAME, filename);
		}
		if(id != null)
		{
			error.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		Audio208567_PlaylistManager.this.sendBroadcast(error);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, since an expand may end with a
	 * save.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// A loader is left alone while SAVING, so a write in progress is not cut off.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isStarted()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(expander != null && (expander.isRunning() || expander.isStarted()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			Playlist playlist;
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action))
			{
				// Set before the filename check, so isLoading is already true during the read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(Audio208567_PlaylistManager.EXTRA_FILENAME);
				// Defaults to 86400000 ms, which is 24 hours.
				final long maxAgeMillisec = intent.getLongExtra(Audio208567_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000);
				if(filename != null && !"".equals(filename))
				{
					playlist = loadPlaylist(filename, maxAgeMillisec);
					// Cancellation is tested before the result, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist came back.
					if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if(playlist != null)
					{
						if(playlist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is set before sending, so receivers that call
							// getCurrentPlaylist see the new one.
							setCurrentPlaylist(playlist);
							broadcast.putExtra(EXTRA_FILENAME, filename);
							this.sendBroadcast(broadcast);
						}
					}
					else
					{
						Intent error = new Intent();
						error.setAction(ACTION_PLAYLIST_NOT_LOADED);
						error.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left (STALE, NOT_FOUND, ERROR_LOADING),
						// so receivers can tell why nothing loaded.
						error.putExtra(EXTRA_STATUS, status.name());
						error.putExtra(EXTRA_FILENAME, filename);
						this.sendBroadcast(error);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				playlist = getCurrentPlaylist();
				if(playlist != null)
				{
					final String playlistId = playlist.id;
					// The resource ids default to 0, which names no resource, so getStringArray
					// needs all four extras to be supplied.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean save = false;
					// A null filename also passes this test; savePlaylist then records
					// ERROR_SAVING and broadcasts an error.
					if(!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
					{
						save = true;
					}
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						playlist = null;
						return;
					}
					else if(playlist != null)
					{
						Resources resources = this.getResources();
						if(resources != null)
						{
							// Held in the field so that CANCEL or onDestroy can cancel the
							// expansion while it runs.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if(expander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.author = playlist.author;
								expander.location = playlist.location;
								expander.info = playlist.info;
								expander.image = playlist.image;
								// The expanded playlist keeps the id, title, author, location,
								// info and image of the current one.
								playlist = expander.setTracks(files, titles, descriptions, trackTypes).expand();
							}
							else
							{
								playlist = null;
							}
						}
						else
						{
							playlist = null;
						}
					}
					// An expander cancel takes precedence over any playlist it returned.
					if(expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if(playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						if(playlist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							this.sendBroadcast(broadcast);
						}
						// Saving runs after the EXPANDED broadcast, so PLAYLIST_SAVED or the error
						// follows it, and the status moves on to SAVING and then SAVED or
						// ERROR_SAVING.
						if(save)
						{
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if(ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again, or ERROR_SAVING if there is no current playlist
				// or filename.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
			else if(ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread for each start request, before the intent is queued for
	 * onHandleIntent, so CANCEL takes effect while an earlier intent is still being handled. The
	 * CANCEL intent is still passed on and later reaches onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			if(ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if(loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null)
				{
					expander.cancel();
				}
				// Stops the service, and onDestroy also cancels any running loader or expander.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
