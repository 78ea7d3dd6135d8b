/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a broadcast intent carrying a status and a filename or playlist id. Each
 * status change goes into the status field and into private SharedPreferences, so the static query
 * methods can answer from any component without a service instance. A loaded or expanded playlist
 * is kept in the static currentPlaylist, which EXPAND and SAVE read, so a LOAD or a
 * setCurrentPlaylist call must come first. CANCEL is handled on the main thread in onStartCommand,
 * which sets flags that the worker checks after each step.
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

public class Audio208519_PlaylistManager extends IntentService
{
	/**
	 * broadcastError and the PLAYLIST_NOT_LOADED broadcast read this field, so a status must be
	 * set before either is sent. These fields are volatile because onStartCommand and onDestroy
	 * use them on the main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	/**
	 * Static, so the playlist outlives each service instance and stays readable after
	 * IntentService stops itself once its queue is empty.
	 */
	private static Playlist currentPlaylist;
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

	/**
	 * Returns UNKNOWN until setStatus has written once; the stored string must be a PlaylistStatus
	 * name, which is what setStatus writes.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
			"com.garnotec.ruqyahsyariyyahfullmp3.Audio208519.PlaylistManager", Context.MODE_PRIVATE);
		if(sharedPreferences != null)
		{
			if(sharedPreferences.contains("STATUS"))
			{
				status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", 
					PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// commit() writes synchronously, so a getStatus call made right after this returns already
		// sees the new value.
		SharedPreferences sharedPreferences = getSharedPreferences(
			"com.garnotec.ruqyahsyariyyahfullmp3.Audio208519.PlaylistManager", Context.MODE_PRIVATE);
		if(sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if(editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return
			(getStatus(contextWrapper) == PlaylistStatus.EXPANDING) ? true : false;
	}

	/**
	 * Reads the persisted status, so the answer reflects the last request handled by any instance
	 * of the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return
			(status == PlaylistStatus.LOADING || 
			 status == PlaylistStatus.EXPANDING) ? true : false;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return
			(status == PlaylistStatus.SAVING || 
			 status == PlaylistStatus.EXPANDING) ? true : false;
	}

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING at once. Otherwise the status
	 * is SAVED on success and ERROR_SAVING on an IOException, and a broadcast is sent in either
	 * case. The loader is kept in the field so onDestroy and CANCEL can see it.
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
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader != null)
			{
				try
				{
					loader.writeFile(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(
						"com.garnotec.ruqyahsyariyyahfullmp3.Audio208519.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(
						"com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME",
						filename);
					sendBroadcast(broadcastIntent);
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
	 * Returns a playlist only when the status ends as FRESH; in every other outcome it returns
	 * null and the stored status tells why.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null)
		{
			try
			{
				long createTimeMillis, currentTimeMillis;
				currentTimeMillis = System.currentTimeMillis();
				loader.readFile(this, filename);
				// A cancelled or failed open stores CANCELLED_LOADING or ERROR_LOADING and returns
				// null.
				if(!loader.isCancelled() && !loader.hasError())
				{
					createTimeMillis = loader.timestamp;
					long playlistAgeMillis = currentTimeMillis - createTimeMillis;
					// A maxAgeMillis of zero or less turns the age check off. With the 86,400,000
					// ms default, a file written 2 hours ago (7,200,000 ms) is FRESH, while one 30
					// hours old is STALE. A timestamp later than now gives a negative age, which
					// is also STALE.
					if(maxAgeMillis <= 0 || (playlistAgeMillis >= 0 && playlistAgeMillis <= maxAgeMillis))
					{
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else
				{
					setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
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
	 * The STATUS extra comes from the current field value; the filename and id extras are added
	 * only when they are non-null.
	 */
	private void broadcastError(String filename, String id)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(
			"com.garnotec.ruqyahsyariyyahfullmp3.Audio208519.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(
			"com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.STATUS",
			status.name());
		if(filename != null)
		{
			broadcastIntent.putExtra(
				"com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME",
				filename);
		}
		if(id != null)
		{
			broadcastIntent.putExtra(
				"com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.PLAYLIST_ID",
				id);
		}
		sendBroadcast(broadcastIntent);
	}

	public Audio208519_PlaylistManager()
	{
		super("Audio208519_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// While the status is SAVING the loader is left alone, so a save that is still in progress
		// is not marked cancelled.
		if(status != PlaylistStatus.SAVING && loader != null)
		{
			if(loader.isStarted() || loader.isRunning())
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // cancel
			}
		}
		if(expander != null)
		{
			if(expander.isStarted() || expander.isRunning())
			{
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			if("com.garnotec.ruqyahsyariyyahfullmp3.Audio208519.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = 
					intent.getStringExtra(
						"com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME");
				// 24 * 60 * 60 * 1000 = 86,400,000 still fits in an int before it is widened to
				// long.
				final long maxAgeMillis = 
					intent.getLongExtra(
						"com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
						24 * 60 * 60 * 1000); // 24 hours
				if(filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Checked after loading because a CANCEL can arrive on the main thread while
					// loadPlaylist is running.
					if(cancelled || (loader != null && loader.isCancelled()) || 
							(expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if(playlist == null)
					{
						// The STATUS extra tells receivers why nothing loaded, for example STALE,
						// NOT_FOUND, ERROR_LOADING or CANCELLED_LOADING.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
							"com.garnotec.ruqyahsyariyyahfullmp3.Audio208519.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(
							"com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.STATUS",
							status.name());
						broadcastIntent.putExtra(
							"com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME",
							filename);
						sendBroadcast(broadcastIntent);
					}
					else
					{
						if(playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(
								"com.garnotec.ruqyahsyariyyahfullmp3.Audio208519.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast, so receivers that call
							// getCurrentPlaylist get the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(
								"com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME",
								filename);
							sendBroadcast(broadcastIntent);
						}
					}
				}
			}
			else if("com.garnotec.ruqyahsyariyyahfullmp3.Audio208519.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				int filesResId = 0, titlesResId = 0, descriptionsResId = 0, trackTypesResId = 0;
				String filename = "";
				boolean saveAfterExpanding = false;

				Playlist expanded = null;
				Resources resources = null;

				if(playlist != null)
				{
					final String playlistId = playlist.id;
					filesResId = intent.getIntExtra(
						"com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILES_RES_ID",
						0);
					titlesResId = intent.getIntExtra(
						"com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.TITLES_RES_ID",
						0);
					descriptionsResId = intent.getIntExtra(
						"com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						0);
					trackTypesResId = intent.getIntExtra(
						"com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						0);
					filename = intent.getStringExtra(
						"com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME");
					// A missing filename extra is null, which passes this test; savePlaylist then
					// reports ERROR_SAVING.
					if(!"".equals(filename))
					{
						saveAfterExpanding = intent.getBooleanExtra(
							"com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							false);
					}

					// The cancelled flag is never reset within an instance, so after a CANCEL,
					// later EXPAND and LOAD requests in the same queue end as cancelled.
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else
					{
						if(playlist != null)
						{
							resources = getResources();
							if(resources != null)
							{
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if(expander != null)
								{
									// All four resource ids must be supplied, since each defaults
									// to 0 when the extra is absent.
									String[]
										files = resources.getStringArray(filesResId),
										titles = resources.getStringArray(titlesResId),
										descriptions = resources.getStringArray(descriptionsResId),
										trackTypes = resources.getStringArray(trackTypesResId);
									expander.description = playlist.description;
									expander.description = playlist.description;
									expander.author = playlist.author;
									expander.image = playlist.image;
									expanded = expander.setTracks(
										files, 
										titles, 
										descriptions,
										trackTypes
									).expand();
								}
							}
						}
					}

					// Already reported before expansion started, so it is not broadcast a second
					// time.
					if(status == PlaylistStatus.CANCELLED_EXPANDING)
					{
						// the cancel was already reported before expansion started
					}
					else if(expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						if(expanded == null)
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
						else
						{
							setStatus(PlaylistStatus.EXPANDED);
							if(expanded != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(
									"com.garnotec.ruqyahsyariyyahfullmp3.Audio208519.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expanded;
								broadcastIntent.putExtra(
									"com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.PLAYLIST_ID",
									expanded.id);
								sendBroadcast(broadcastIntent);
							}

							// The save runs inside the same request after the EXPANDED broadcast,
							// and the status moves on to SAVED or ERROR_SAVING.
							if(saveAfterExpanding)
							{
								savePlaylist(expanded, filename);
							}
						}
					}
				}
				else
				{
					// EXPAND without a current playlist gives an error broadcast with neither a
					// filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if("com.garnotec.ruqyahsyariyyahfullmp3.Audio208519.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = 
					intent.getStringExtra(
						"com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME");
				// savePlaylist sets SAVING again and checks for a null playlist or filename.
				savePlaylist(playlist, filename);
			}
			else if("com.garnotec.ruqyahsyariyyahfullmp3.Audio208519.PlaylistManager.action.CANCEL".equals(action))
			{
				// cancelling is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
		// effect while an earlier request is still running on the worker. super still queues the
		// CANCEL intent, and onHandleIntent does nothing with it.
		if(intent != null)
		{
			final String action = intent.getAction();
			if("com.garnotec.ruqyahsyariyyahfullmp3.Audio208519.PlaylistManager.action.CANCEL".equals(action))
			{
				// cancel saving, loading, and expanding requests
				cancelled = true;                
				if(loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // cancel
				if(expander != null) expander.cancel();
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
