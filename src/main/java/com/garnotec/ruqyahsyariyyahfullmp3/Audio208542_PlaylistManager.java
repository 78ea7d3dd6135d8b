/*
 * Runs playlist loading, expansion and saving on a background worker thread and reports each
 * result by broadcast. One static playlist slot is shared with the rest of the app: LOAD and
 * EXPAND fill it when they succeed, and EXPAND and SAVE read from it, so EXPAND needs a playlist
 * loaded or set first. Every status change is stored both in a field and in SharedPreferences,
 * which lets other components poll it through the static helpers without holding the service. A
 * CANCEL request is seen in onStartCommand on the main thread and sets flags that the worker
 * checks once its current step returns.
 */
package com.garnotec.ruqyahsyariyyahfullmp3;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio208542_PlaylistManager extends IntentService {

	/**
	 * Because this slot is static, it outlives any single service instance. Callers read it once a
	 * PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast arrives.
	 */
	private static Playlist currentPlaylist = null;
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * This is written on the worker thread and read in onDestroy and broadcastError, which is why
	 * it is volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * This holds the most recent reader or writer. savePlaylist replaces it with a writer, so
	 * while the status is SAVING it refers to the save in progress.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Once set, this is never cleared in this class. Every later LOAD or EXPAND handled by the
	 * same instance then ends as cancelled.
	 */
	private volatile boolean cancelled = false;

	public Audio208542_PlaylistManager() {
		super("Audio208542_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override 
	public void onDestroy() {
		/** Leave the loader alone while saving to disk. */
		if (status != PlaylistStatus.SAVING) {
			if (null != loader) {
				if (loader.isRunning() || loader.isStarted()) {
					loader.state =  Playlist.PlaylistLoader.LoaderState.CANCELLED; 
				}
			}
		}

		if (null != expander) {
			if (expander.isRunning() || expander.isStarted()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}



	/**
	 * Static helper methods
	 */
	static boolean isExpanding(ContextWrapper context) {
		// These helpers read the persisted status, not the instance field, so they work from any
		// component.
		return PlaylistStatus.EXPANDING == readStatus(context);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus st = readStatus(context);
		return PlaylistStatus.LOADING == st
				|| PlaylistStatus.EXPANDING == st;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus st = readStatus(context);
		return PlaylistStatus.SAVING == st 
				|| PlaylistStatus.EXPANDING == st;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus statusRead = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs 
		= context.getSharedPreferences("com.garnotec.ruqyahsyariyyahfullmp3.Audio208542.PlaylistManager", 0);

		if (prefs != null && prefs.contains("STATUS")) {
			// The stored string always comes from setStatus via name(), so valueOf maps it back to
			// the same constant. A key that is missing gives UNKNOWN.
			statusRead = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return statusRead;
	}

	/**
	 * Internal helper methods
	 */

	private void setStatus(PlaylistStatus nStatus) {
		// commit() writes synchronously, so the new status can be read through readStatus as soon
		// as this returns.
		status = nStatus;

		SharedPreferences prefs = getSharedPreferences("com.garnotec.ruqyahsyariyyahfullmp3.Audio208542.PlaylistManager", 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", nStatus.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String currentPlaylistId) {
		Intent intent = new Intent();
		intent.setAction("com.garnotec.ruqyahsyariyyahfullmp3.Audio208542.PlaylistManager.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		// The status extra tells receivers which failure happened, for example ERROR_LOADING,
		// NOT_FOUND or CANCELLED_LOADING. A null filename or id is simply left out.
		intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.STATUS", status.name());

		if (null != filename) {
			intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME", filename);
		}
		if (null != currentPlaylistId) {
			intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.PLAYLIST_ID", currentPlaylistId);
		}

		sendBroadcast(intent);       
	}


	/** Methods for dealing with Playlist loading, expanding, and saving. */
	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService delivers intents here one at a time on its worker thread, so a LOAD,
		// EXPAND and SAVE never overlap.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.garnotec.ruqyahsyariyyahfullmp3.Audio208542.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME");
				// When no max age is given, the default is 86400000 ms, which is 24 hours.
				final long maxAgeMillis = intent.getLongExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING); 
					broadcastError(filename, null);
				} else {
					// loadPlaylist sets the status itself (FRESH, STALE, NOT_FOUND or
					// ERROR_LOADING), and the branches below pass it on.
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

					// Cancellation only flips flags, so it is checked after the load returns. An
					// expander cancelled during an earlier EXPAND also counts here.
					if (cancelled 
							|| (null != loader && loader.isCancelled())
							|| (null != expander && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING); 
						broadcastError(filename, null);
					} else if (null != loadedPlaylist) {
						if (loadedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.garnotec.ruqyahsyariyyahfullmp3.Audio208542.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory("android.intent.category.DEFAULT");
							// The status stays FRESH, as loadPlaylist set it.
							currentPlaylist = loadedPlaylist;
							broadcastIntent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						/** No playlist came back from the loader, so report it as not loaded. */
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.garnotec.ruqyahsyariyyahfullmp3.Audio208542.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory("android.intent.category.DEFAULT");

						// A null playlist that was not cancelled carries STALE, NOT_FOUND or
						// ERROR_LOADING here, and receivers can tell these apart.
						broadcastIntent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
				}
			} else if ("com.garnotec.ruqyahsyariyyahfullmp3.Audio208542.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Taking a snapshot means a later write to the static slot cannot change the
				// playlist being expanded.
				final Playlist pl = currentPlaylist;

				if (pl == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String currentPlaylistId = pl.id;
					/** Resource ids of the arrays to expand from. */
					int filesResId = intent.getIntExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILES_RES_ID", 0);
					// A missing extra gives id 0, which is never a valid resource id, so
					// getStringArray would throw Resources.NotFoundException for it.
					int titlesResId = intent.getIntExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int track_types_ResId = intent.getIntExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filenameToSaveAs = intent.getStringExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME");
					final boolean saveAfterExpanding;
					// An empty name turns off saving. A null name with SAVE_AFTER_EXPANDING true
					// still reaches savePlaylist, which then reports ERROR_SAVING.
					if ("".equals(filenameToSaveAs)) {
						saveAfterExpanding = false;
					} else {
						saveAfterExpanding = intent.getBooleanExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}

					Playlist newExpandedPlaylist = null;

					// When a cancel has already arrived, the method returns before any resources
					// are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
						return;
					} else {
						if (pl == null) {
							newExpandedPlaylist = null;     
						} else {
							final Resources resources = getResources();
							if (resources == null) {
								newExpandedPlaylist = null;

							} else {
								// The expander is kept in the field before expand() runs, so
								// onStartCommand or onDestroy can cancel it mid-run.
								expander = new Playlist.PlaylistExpander(pl.id, pl.title);
								if (null == expander ) {
									newExpandedPlaylist = null;
								} else {
									/**
									 * Read the files, titles, descriptions and track types from the
									 * resources and expand them into a new Playlist instance.
									 * Exceptions will be thrown here if the resources are misconfigured. */
									String[] files = resources.getStringArray(filesResId);
									String[] names = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] types = resources.getStringArray(track_types_ResId);

									/** Carry the remaining playlist properties over to the expander. */
									expander.description = pl.description; 
									expander.author = pl.author;  
									expander.category = pl.category;  
									expander.version = pl.version;  

									newExpandedPlaylist = expander.setTracks(files, names, descriptions, types).expand();
								}
							}
						}
					}

					// A cancelled expander wins even if expand() returned a playlist, and the slot
					// keeps its old value.
					if ((null != expander 
							&& expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else {
						if (null != newExpandedPlaylist) {
							// EXPANDED is stored before the broadcast, so receivers that poll the
							// status see it.
							setStatus(PlaylistStatus.EXPANDED);

							if (null != newExpandedPlaylist) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.garnotec.ruqyahsyariyyahfullmp3.Audio208542.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory("android.intent.category.DEFAULT");
								/** Set the newExpandedPlaylist to the currentPlaylist. */
								currentPlaylist = newExpandedPlaylist;
								broadcastIntent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.PLAYLIST_ID", newExpandedPlaylist.id);
								sendBroadcast(broadcastIntent);
							}

							// Saving runs after the PLAYLIST_EXPANDED broadcast, so receivers get
							// that first and then PLAYLIST_SAVED or an error.
							if (saveAfterExpanding == true) {
								savePlaylist(newExpandedPlaylist, filenameToSaveAs);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, currentPlaylistId);
						}
					}
				}
			} else if ("com.garnotec.ruqyahsyariyyahfullmp3.Audio208542.PlaylistManager.action.SAVE".equals(action)) {
				// SAVE writes whatever the slot holds; an empty slot ends as ERROR_SAVING inside
				// savePlaylist.
				setStatus(PlaylistStatus.SAVING);
				final Playlist pl = currentPlaylist;
				final String filenameToSaveAs = intent.getStringExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME");
				savePlaylist(pl, filenameToSaveAs);
			} else if ("com.garnotec.ruqyahsyariyyahfullmp3.Audio208542.PlaylistManager.action.CANCEL".equals(action)) {

				/** Nothing to do here; the cancel flag has been set in onStartCommand(). */
			}
		}
	}

	/**
	 * Returns a playlist only when the file reads without error and is young enough. Example with
	 * the 24-hour limit: a timestamp 10 hours old gives an age of 36000000, which is within
	 * 86400000, so FRESH; one 30 hours old gives 108000000, so STALE and null. A limit of zero or
	 * less skips the age test.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist pl = null;

		/** We are already on a background thread, so the loader is used directly. */
		loader = new Playlist.PlaylistLoader();
		if (null == loader) {
			pl = null;
		} else {
			try {
				long now = System.currentTimeMillis();

				loader.readFile(this, filename);

				// A cancel without an error leaves the status at LOADING; the caller then reports
				// CANCELLED_LOADING.
				if (loader.isCancelled() || loader.hasError()) {
					pl = null;
					if (loader.hasError()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long saved = loader.timestamp;
					long age = now - saved;
					// A negative age, meaning a timestamp later than now, counts as stale unless
					// the age test is off.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						pl = loader.createPlaylist(this);

						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it has to be caught first
				// to get NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return pl;
	}

	private void savePlaylist(Playlist pl, String filenameToSaveAs) {
		if (pl == null) {
			setStatus(PlaylistStatus.ERROR_SAVING); 
			broadcastError(filenameToSaveAs, null);
		} else if (filenameToSaveAs == null || "".equals(filenameToSaveAs)) {
			setStatus(PlaylistStatus.ERROR_SAVING); 
			broadcastError(filenameToSaveAs, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			// The writer replaces the reader in the shared field; onDestroy leaves it alone while
			// the status is SAVING.
			loader = new Playlist.PlaylistLoader(pl);
			if (null == loader) {
				return;
			}
			try {
				loader.writeFile(this, filenameToSaveAs);

				// SAVED is set only after writeFile returns without throwing.
				setStatus(PlaylistStatus.SAVED);

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.garnotec.ruqyahsyariyyahfullmp3.Audio208542.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory("android.intent.category.DEFAULT");
				broadcastIntent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME", filenameToSaveAs);
				sendBroadcast(broadcastIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING); 
				broadcastError(filenameToSaveAs, null);
			}
		}
	}


	/**
	 * This runs on the main thread before the intent is queued, so a cancel can reach work that is
	 * already running on the worker.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancel request is handled here at once, before any queued intents run.
		if (intent != null
				&& "com.garnotec.ruqyahsyariyyahfullmp3.Audio208542.PlaylistManager.action.CANCEL".equals(intent.getAction())) {

			// The worker thread reads this flag after its load or expand returns.
			cancelled = true;

			if (null != loader) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 

			}

			if (null != expander) {
				expander.cancel();
			}

			// The CANCEL intent is still passed to super below and queued, but onHandleIntent does
			// nothing with it.
			stopSelf();
		}

		// super queues the intent for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}    

}
