/*
 * Shows a playlist of audio tracks with transport controls and drives an AudioService that is
 * bound in onStart and released in onStop. It updates the seek bar, play and pause buttons and
 * title from the broadcasts that service sends, and acts on them only while the service plays this
 * screen's playlist. The playlist is either built at once from resource arrays or requested from
 * Audio208540_PlaylistManager through load, expand and save intents. The list object itself passes
 * through that manager's static current-playlist slot, and results come back as broadcasts.
 * Shuffle and repeat modes are kept in a shared preferences file and copied onto both the
 * activity's and the service's playlist. A per-track context menu lets a track be shared,
 * inspected in a track info dialog, or set as a sound after a write-settings and storage
 * permission sequence whose pending request is held in fields across the asynchronous callbacks.
 */
package com.garnotec.ruqyahsyariyyahfullmp3;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport and mode buttons, and as the row click and row
 * context-menu listener that PlaylistAdapter calls; refreshPlaylistView passes this activity to
 * the adapter for all three roles.
 */
public class Audio208540 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Handles playback broadcasts from AudioService; it is registered in onStart and unregistered
	 * in onStop, so it only runs while the activity is started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			AudioService.PlaybackState status;
			String action = intent.getAction();
			// Every action is dropped unless the bound service is playing a playlist that isSameAs
			// this activity's, so a service playing some other list never changes this screen's
			// controls, title or seek bar.
			if (isPlayingCurrentPlaylist()) {
				if ("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.STATE");
					intent.getIntExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.PLAYER_TYPE", 0);
					// Enum valueOf throws IllegalArgumentException for a name that is not a
					// PlaybackState constant and NullPointerException when the extra is missing,
					// so the STATE extra must always carry a constant's exact name.
					status = AudioService.PlaybackState.valueOf(stateName);
					switch (status) {
						// Paused shows the play button and starts the blinker that flashes the
						// current time label.
						case Paused:
							updatePlayPauseButtons(false);
							if (blinker != null) {
								blinker.start();
							}
							break;
						// updateSeekBar re-reads position and duration and, because the service is
						// now playing, schedules progressUpdater again; the label is forced
						// VISIBLE because the blinker may have stopped while the label was hidden.
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						// A new track is being loaded: the title comes from the service, the pause
						// button is shown, and the bar and time label go back to zero before any
						// position arrives.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getTitle());
							}
							updatePlayPauseButtons(true);
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						case Stopped:
							// onStop nulls the seekBar field, so a Stopped broadcast arriving
							// after a restart looks the view up again before resetting it.
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							updatePlayPauseButtons(false);
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							// The title is cleared only when it holds real text; if it already
							// shows the no_track placeholder it is left as is, so a stop does not
							// wipe that placeholder.
							if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						default:
							break;
					}
					// After any state change every row is rebound so the list reflects the new
					// state; recyclerView is set in onCreate, which runs before this receiver is
					// registered.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// The position extra is in the same units as the bar's maximum, which
						// updateSeekBar sets from getDuration, and the same value is formatted for
						// the time label; a missing extra moves both to 0.
						int seekPosition = intent.getIntExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
				} else if ("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlaying = intent.getStringExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.NOW_PLAYING_TEXT");
					// An empty or missing text becomes the no_track placeholder. Otherwise, when
					// the service is Stopped and the title shows real text, the new text is
					// replaced by an empty string. For example, text "A" with the service Stopped
					// and statusText "B" sets the title to "", while the same text with the
					// service Playing sets it to "A".
					if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
						nowPlaying = getString(R.string.no_track);
					} else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
					setTrackTitle(nowPlaying);
				} else if ("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.ERROR".equals(action)) {
					// An error message replaces the track title; a broadcast without the message
					// extra leaves the title unchanged.
					String errorText = intent.getStringExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.ERROR_MESSAGE");
					if (errorText != null) {
						setTrackTitle(errorText);
					}
				}
			}
		}
	}

	/**
	 * Background pass that reconciles the cache service's entries for this playlist with the
	 * current playback state, and returns a Boolean saying whether any entry changed. It reads the
	 * playlist, audioService and audioCacheService fields, and returns false without work when the
	 * playlist or cache service is null. onStop cancels a running task and drops the reference.
	 */
	final class CacheSyncTask extends AsyncTask {

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean cacheChanged = false;
			if ((playlist != null) && (audioCacheService != null)) {
				boolean keepOffline = CacheSettings.isCacheCleanup();
				boolean autoDownload = CacheSettings.isAutoDownload();
				if (audioService != null) {
					AudioItem nowPlayingItem;
					// When the service plays a different list, the empty item stands in as now
					// playing, so no item of this list matches it and every PLAYING or STREAMING
					// entry below is reset to STOPPED.
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (samePlaylist) {
						nowPlayingItem = audioService.getCurrentItem();
					} else {
						nowPlayingItem = AudioItem.empty();
					}
					int itemCount = playlist.getSize();
					for (int i = 0; i < itemCount; i++) {
						// Checked before each item so that the cancel(true) issued in onStop ends
						// the loop at the next item instead of finishing the whole list.
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String url = item.url;
							boolean thisIsNowPlaying = item.isSameAs(nowPlayingItem);
							if (audioCacheService.containsItem(url)) {
								CacheItem cacheItem = audioCacheService.getItem(url);
								// An entry's autoDelete flag is cleared unless keepOffline is set
								// and the cached file exists. For example, with keepOffline false
								// every autoDelete entry is cleared; with keepOffline true an
								// entry whose file is on disk keeps its flag, while one whose file
								// is missing is cleared.
								if (cacheItem.autoDelete && !(keepOffline && isCachedFileExists(url))) {
									audioCacheService.setItemFlag(url, false);
									cacheChanged = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, queued entries start downloading, but
								// only for items that are downloadable and not live; the two false
								// arguments match the ones used by the context-menu download
								// action in group 12.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.trackType.isLive()) {
										audioCacheService.download(item.url, false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !thisIsNowPlaying)) {
									audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									cacheChanged = true;
								}
							}
							// The now-playing item is then marked STREAMING or PLAYING according
							// to isStreaming, or PAUSED; when the service is neither playing nor
							// paused its status is left as set above. This runs whether or not the
							// item already had a cache entry.
							if (samePlaylist && thisIsNowPlaying) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
										cacheChanged = true;
									} else {
										audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
										cacheChanged = true;
									}
								} else if (audioService.isPaused()) {
									audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
									cacheChanged = true;
								}
							}
						}
					}
				} else {
					// Without a bound playback service only the autoDelete rule above is applied;
					// no state or download changes are made.
					int itemCount = playlist.getSize();
					for (int i = 0; i < itemCount; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String url = item.url;
							if (audioCacheService.containsItem(url) && audioCacheService.getItem(url).autoDelete && !(keepOffline && isCachedFileExists(url))) {
								audioCacheService.setItemFlag(url, false);
								cacheChanged = true;
							}
						}
					}
				}
			}
			// doInBackground returns a non-null Boolean on every path, so the unboxing in
			// onPostExecute cannot throw.
			return new Boolean(cacheChanged);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean cacheChanged = (Boolean) result;
			// A task cancelled after its work finished skips the refresh; otherwise the list is
			// redrawn only when some entry changed.
			if (!isCancelled()) {
				if (cacheChanged && recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Receives Audio208540_PlaylistManager results; it is registered in onStart and unregistered
	 * in onStop, so a result sent while the activity is stopped does not reach it.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.garnotec.ruqyahsyariyyahfullmp3.Audio208540.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist field is replaced, because it compares against
				// the old list: it is true when the service has no playlist yet or is playing the
				// list this screen showed until now.
				boolean playingCurrentList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaybackOrder playbackOrder = getShuffleMode();
				// The manager hands over the loaded list through its static slot, not through the
				// intent; a null slot leaves the current playlist and view as they are.
				Playlist loadedPlaylist = Audio208540_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// Modes from the preferences overwrite whatever modes the loaded list carries,
					// so a list read back from storage follows the latest shuffle and repeat
					// choices.
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playbackOrder;
					// Order matters: the service is synced before refreshPlaylistView because the
					// refresh may call playTrack for the initial auto-start, which hands this list
					// to the service; savePlaylist then writes the list back through the manager.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					savePlaylist();
					// When the service was on the old list or had none, it is pointed at the new
					// object, even in the case where syncServicePlaylist returned early.
					if (playingCurrentList) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					// A list that loads while the service is paused on it restarts the blinking
					// time label, since the Paused broadcast may have arrived before this list was
					// known.
					if ((audioService != null) && isPlayingCurrentPlaylist()) {
						AudioService.PlaybackState state = audioService.getPlaybackState();
						if (state == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.garnotec.ruqyahsyariyyahfullmp3.Audio208540.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No stored list was usable, so the list is built again from the resource arrays;
				// expandPlaylist also starts the refresh spinner, which a PLAYLIST_EXPANDED or
				// ERROR_EXPANDING result stops.
				expandPlaylist();
			} else if ("com.garnotec.ruqyahsyariyyahfullmp3.Audio208540.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as for a loaded list, except that nothing is saved here, because
				// expandPlaylist asked the manager to save after expanding; the spinner stops even
				// when the slot holds no list.
				boolean playingCurrentList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaybackOrder playbackOrder = getShuffleMode();
				Playlist loadedPlaylist = Audio208540_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playbackOrder;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (playingCurrentList) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.garnotec.ruqyahsyariyyahfullmp3.Audio208540.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.garnotec.ruqyahsyariyyahfullmp3.Audio208540.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusCode = intent.getStringExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.STATUS");
				if (statusCode != null) {
					// valueOf throws for a status name that is not a PlaylistStatus constant; only
					// ERROR_EXPANDING has an effect, which is to stop the spinner started by
					// expandPlaylist.
					PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.garnotec.ruqyahsyariyyahfullmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.garnotec.ruqyahsyariyyahfullmp3.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	private static boolean firstLaunch;
	/**
	 * One checker shared by all instances, used by isParentReachable with the "material" argument.
	 */
	private static ParentChecker themeChecker;
	private CacheLoader playbackHelper;
	private boolean cacheBound;
	private AudioServiceReceiver audioServiceReceiver;

	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Scroll offset, title, album, artist, year, stream status and description for the track info
	 * dialog (id 2); showTrackInfo fills them, and they go through the saved-state bundle so the
	 * dialog can be rebuilt after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched, set when the track info menu action runs and cleared when
	 * the result is shown or the fetch is cancelled; a non-null value restored in onCreate makes
	 * the playlist load use a max age of 0.
	 */
	AudioItem gettingTrackItem;
	/**
	 * The running info fetch, cancelled with interruption when the progress dialog is cancelled
	 * and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	private boolean playlistExpandable;
	/**
	 * True only when the activity is created without saved state; whichever of refreshPlaylistView
	 * and onServiceConnected first sees it together with a playlist and a service consumes it.
	 */
	private boolean initialLoad;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * refreshMenuItem exists only after onCreateOptionsMenu and only when needRefreshAction is
	 * set; progressPending records a spinner request made before then, so menu creation can start
	 * the spinner.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressPending;
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is meant to be visible; its buttons set it false, and it is
	 * saved so onPrepareDialog refills the dialog after recreation.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private Toast toast;
	int themeColor;
	private int activeColor;
	private int inactiveColor;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is absent; it is saved in
	 * the bundle and compared against the no_track string when deciding whether to clear the
	 * title.
	 */
	private String statusText;
	private AudioService audioService;
	/**
	 * serviceBound is set by onServiceConnected; serviceStartRequested marks a bind that has been
	 * issued but has not connected yet, so onStart does not bind twice. onStop resets both after
	 * unbinding.
	 */
	private boolean serviceBound;
	private boolean serviceStartRequested;
	/**
	 * The constructor sets all five flags to true; they gate the context menu entries and the
	 * share action.
	 */
	private boolean showRingtoneMenu;
	private boolean showNotificationMenu;
	private boolean showAlarmMenu;
	private boolean showShareMenu;
	private boolean showShareAction;
	/**
	 * Current phase of the blinker: the next blink run shows the label when true and hides it when
	 * false, then flips the flag.
	 */
	private boolean blinkVisible;
	/**
	 * Created in the constructor, so it posts to the thread that built the activity; showTrackInfo
	 * and onPrepareDialog use it to run dialog work there.
	 */
	private final Handler handler;
	/**
	 * The pending permission request and its track index, where -1 means none. They survive the
	 * permission dialog and the settings screen round trip, and every terminal path resets both to
	 * -1.
	 */
	private int permissionRequestCode;
	private int permissionTrackIndex;
	private PlayerType playerType;
	private int lastRotation;
	private int toolbarColor;
	/**
	 * Compared against by isNewBadHtml, and saved and restored under the "LastBad7Html" key, which
	 * both sides must spell the same way.
	 */
	volatile String lastBadHtml;

	static {
		firstLaunch = true;
		themeChecker = new ParentChecker();
	}

	/**
	 * themeColor -1 means not resolved yet, and onCreate replaces it with the app color; the two
	 * control colors keep their starting value until applyColorTheme runs at the end of onCreate.
	 */
	public Audio208540() {
		toast = null;
		themeColor = -1;
		activeColor = -536870913;
		inactiveColor = -536870913;
		serviceBound = false;
		serviceStartRequested = false;
		showRingtoneMenu = true;
		showNotificationMenu = true;
		showAlarmMenu = true;
		showShareMenu = true;
		showShareAction = true;
		blinkVisible = false;
		handler = new Handler();
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
		playerType = PlayerType.STREAM;
		lastRotation = -1;
	}

	/**
	 * The argument is used as a color, not looked up as a resource, and -1 means take the color
	 * from the toolbar theme. inactiveColor falls back to activeColor when the toolbar theme gives
	 * no other value. Transport icons, title and times use the active color; shuffle and repeat
	 * start with the inactive one, and updateShuffleIcon or updateRepeatIcon later tint them by
	 * mode. onCreate passes -1 and onToolbarSwatchReady passes its swatch.
	 */
	private void applyColorTheme(int themeResId) {
		if (themeResId == -1) {
			int toolbarThemeResId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				activeColor = ThemeUtils.getThemeColor(ThemeUtils.themeContext(this, toolbarThemeResId));
			}
		} else {
			activeColor = themeResId;
		}
		inactiveColor = activeColor;
		int toolbarThemeResId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			inactiveColor = ThemeUtils.getThemeColorOrDefault(ThemeUtils.themeContext(this, toolbarThemeResId), activeColor);
		}
		ImageView playIconView = (ImageView) findViewById(R.id.play);
		if (playIconView != null) {
			playIconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIconView = (ImageView) findViewById(R.id.pause);
		if (pauseIconView != null) {
			pauseIconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
		if (trackTitleTextView != null) {
			trackTitleTextView.setTextColor(activeColor);
		}
		TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
		if (currentTimeTextView != null) {
			currentTimeTextView.setTextColor(activeColor);
		}
		ImageView prevIconView = (ImageView) findViewById(R.id.prev);
		if (prevIconView != null) {
			prevIconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextIconView = (ImageView) findViewById(R.id.next);
		if (nextIconView != null) {
			nextIconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIconView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIconView != null) {
			shuffleIconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIconView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIconView != null) {
			repeatIconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
		if (totalTimeTextView != null) {
			totalTimeTextView.setTextColor(activeColor);
		}
	}

	private boolean canWriteSettings() {
		boolean hasPermission = true;
		// Before API 23 there is no runtime check for changing system settings, so the method
		// reports true there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			hasPermission = Settings.System.canWrite(this);
		}
		return hasPermission;
	}

	private boolean isCachedFileExists(String url) {
		// False when the cache service is not bound or the url is null or empty; otherwise true
		// only if the file at the cache's path for that url is on disk.
		return audioCacheService != null && url != null && url.length() > 0 && new File(audioCacheService.getFilePath(url)).exists();
	}

	// Hands the playlist to the service, keeping the service's current track where the playlists match.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			// With no service playlist the new list is simply handed over. Otherwise random state
			// is reset, and if the service list differs from the activity's playlist field (which
			// the callers have already set to newPlaylist) and is not the same list, the method
			// returns without touching the service.
			if (servicePlaylist != null) {
				Playlist.resetRandom();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service list's index is kept when it still points at the service's
					// current item; otherwise the item is searched for in the new list, first as
					// an item and then by url. For example, a current track at index 5 of the old
					// list that sits at index 7 of the new one makes index 7 current; a track
					// found in neither way leaves the new list's index unchanged.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUrl(currentItem.url);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's playback state is copied onto the new list, and saveListState
				// later stores it as playerState.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Read from the shared "AudioActivity" preferences under PLAYLIST_MODE with SEQUENTIAL as
	 * default; valueOf throws if the stored text is not a PlaybackOrder name.
	 */
	private Playlist.PlaybackOrder getShuffleMode() {
		Playlist.PlaybackOrder mode = null;
		SharedPreferences playlistPreferences = getSharedPreferences("com.garnotec.ruqyahsyariyyahfullmp3.AudioActivity", Context.MODE_PRIVATE);
		if (playlistPreferences != null) {
			mode = Playlist.PlaybackOrder.valueOf(playlistPreferences.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.playbackOrder;
			} else if (audioService != null) {
				mode = audioService.getPlaybackOrder();
			} else {
				mode = Playlist.PlaybackOrder.SEQUENTIAL;
			}
		}
		return mode;
	}

	private void savePlaylist() {
		// The list itself travels through the manager's static slot set below, which is filled
		// before startService so it is in place when the service handles the SAVE action; the
		// filename must match the one used for load and expand.
		Intent saveIntent = new Intent("com.garnotec.ruqyahsyariyyahfullmp3.Audio208540.PlaylistManager.action.SAVE", null, this, Audio208540_PlaylistManager.class);
		saveIntent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME", "Audio208540_playlist.json");
		Audio208540_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private void setAsSound(int index, int type) {
		// Checks run in this order: external storage mounted, a playlist present, a valid index
		// with an item, not a live stream, and telephony present when the type is 1 (ringtone).
		// Each failure shows a toast. Success starts SetRingtoneService with the item, the
		// playlist's folder and the type, and its result arrives as a broadcast to
		// SetRingtoneReceiver.
		if ("mounted".equals(Environment.getExternalStorageState())) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.trackType.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!isTelephonyAvailable() && type == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTime(String timeText) {
		// The view is found lazily and kept; when the layout has no such view the call does
		// nothing.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	private void setPlaylistMode(Playlist.PlaybackOrder newMode, String message) {
		// Shuffle is applied to the activity's list and, separately, to the service's list, but
		// only when that list does not match the activity's one or there is no activity list; a
		// matching service list keeps the order from the activity's shuffle. Switching to
		// SEQUENTIAL shuffles neither list.
		if (playlist != null) {
			playlist.playbackOrder = newMode;
			if (newMode == Playlist.PlaybackOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.playbackOrder = newMode;
			if (newMode == Playlist.PlaybackOrder.SHUFFLE) {
				if ((playlist != null) ? !servicePlaylist.matches(playlist) : true) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(newMode);
		// commit writes synchronously, so getShuffleMode calls made straight afterwards read the
		// new mode; the toast is skipped for the null message that the options menu passes.
		SharedPreferences playlistPreferences = getSharedPreferences("com.garnotec.ruqyahsyariyyahfullmp3.AudioActivity", Context.MODE_PRIVATE);
		if (playlistPreferences != null) {
			SharedPreferences.Editor persistentVariables = playlistPreferences.edit();
			if (persistentVariables != null) {
				persistentVariables.putString("PLAYLIST_MODE", newMode.name());
				persistentVariables.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
		// The service gets the mode through its setter while the activity's list gets it directly;
		// the mode is stored under REPEAT_MODE in the same preferences file as the shuffle mode.
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newMode;
		}
		updateRepeatIcon(newMode);
		SharedPreferences playlistPreferences = getSharedPreferences("com.garnotec.ruqyahsyariyyahfullmp3.AudioActivity", Context.MODE_PRIVATE);
		if (playlistPreferences != null) {
			SharedPreferences.Editor persistentVariables = playlistPreferences.edit();
			if (persistentVariables != null) {
				persistentVariables.putString("REPEAT_MODE", newMode.name());
				persistentVariables.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	private void setTotalTime(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	private void setTrackTitle(String nowPlayingText) {
		// The text is stored before the view lookup, so the saved state and later comparisons see
		// it even when there is no title view.
		statusText = nowPlayingText;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(nowPlayingText);
		}
	}

	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			// One Toast is created and reused, so a new message replaces the one showing instead
			// of queueing behind it.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Result callback of the info fetches. It clears the task fields at once and posts the dialog
	 * work to the handler, so it may be called off the main thread. The progress dialog (id 3) is
	 * removed, the dialog fields are filled, and showDialog(2) displays them through
	 * onCreateDialog and onPrepareDialog.
	 */
	void showTrackInfo(AudioItem requestedItem, StreamMetadata metadata) {
		trackInfoTask = null;
		gettingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					// The empty metadata sentinel is compared by identity. With metadata, a
					// non-empty song title is added after two line separators, so item title "A"
					// and song "B" give "A", a blank line, then "B"; the stream block lists online
					// state, current and unique listeners, peak, maximum and bitrate on separate
					// lines.
					if (metadata != null && metadata != StreamMetadata.empty()) {
						String LF = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = requestedItem.title + LF + LF + metadata.getSongTitle();
						} else {
							trackInfoTitle = requestedItem.title;
						}
						StringBuilder shoutcastBuilder = new StringBuilder();
						if (metadata.online != 0) {
							shoutcastBuilder.append(getString(R.string.metadata_status_online));
						} else {
							shoutcastBuilder.append(getString(R.string.metadata_status_offline));
						}
						shoutcastBuilder.append(LF);
						shoutcastBuilder.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(LF);
						shoutcastBuilder.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(LF);
						shoutcastBuilder.append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(LF);
						shoutcastBuilder.append(getString(R.string.metadata_bitrate, metadata.bitrate));
						trackInfoShoutcast = shoutcastBuilder.toString();
					} else {
						trackInfoTitle = requestedItem.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are always cleared, so onPrepareDialog hides those
					// sections; the description comes from the playlist item.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = requestedItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(requestedItem.url);
				}
			});
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Play shows when not playing or when the service plays another list, and exactly one of
		// the two buttons is visible afterwards. For example, playing true on this list shows
		// pause, while playing true on another list shows play.
		boolean showPlay = !playing || !isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPlay) {
				playButton.setVisibility(View.VISIBLE);
			} else {
				playButton.setVisibility(View.GONE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPlay) {
				pauseButton.setVisibility(View.GONE);
			} else {
				pauseButton.setVisibility(View.VISIBLE);
			}
		}
	}

	private void updateShuffleIcon(Playlist.PlaybackOrder playbackOrder) {
		// SHUFFLE only changes the tint and keeps the current drawable; any other order resets the
		// drawable and uses the inactive tint.
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (playbackOrder) {
				case SHUFFLE:
					shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatIconView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIconView != null) {
			switch (repeatMode) {
				case ALL_TRACKS:
					repeatIconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIconView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				// ONE_TRACK swaps to the repeat-one drawable; ALL_TRACKS and OFF use the plain
				// repeat drawable and differ only in tint.
				case ONE_TRACK:
					repeatIconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
				default:
					repeatIconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateSeekBar() {
		// Always looked up again because onStop clears the field. The bar is enabled only while
		// the service plays this list; otherwise it is disabled and left as it is.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					// The bar's maximum is the track duration, so progress values are positions in
					// the same units, and a position or duration of -1 shows "0:00". The title is
					// read from the service only when the title view field is null, which
					// playTrack arranges by clearing it.
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getTitle());
					}
					int rawPosition = audioService.getPosition();
					if (rawPosition != -1) {
						seekBar.setProgress(rawPosition);
						setCurrentTime(TimeFormatter.format(rawPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int rawDuration = audioService.getDuration();
					if (rawDuration != -1) {
						setTotalTime(TimeFormatter.format(rawDuration));
					} else {
						setTotalTime("0:00");
					}
					// progressUpdater is scheduled only while playing, and it keeps rescheduling
					// itself every second until the service stops playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only changes made by the user seek the service, so the setProgress calls
						// from broadcasts and polling do not feed back into seekTo; when another
						// list is playing, a drag only moves the time label.
						if (fromUser && (audioService != null)) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				// Reached only when audioService is non-null, as checked above.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	private boolean isNewBadHtml(String newHtml) {
		// True when the url is non-null and differs from lastBadHtml; a null url is never new.
		boolean isNew = (newHtml != null) && !newHtml.equals(lastBadHtml);
		return isNew;
	}

	private void loadPlaylist(long maxAgeMilliseconds) {
		// The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled by
		// PlaylistManagerReceiver.
		Intent loadIntent = new Intent("com.garnotec.ruqyahsyariyyahfullmp3.Audio208540.PlaylistManager.action.LOAD", null, this, Audio208540_PlaylistManager.class);
		loadIntent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME", "Audio208540_playlist.json");
		loadIntent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(loadIntent);
	}

	private void refreshPlaylistView() {
		if (recyclerView != null) {
			// The adapter is created once, with this activity in its three listener roles, and is
			// reused afterwards through setPlaylist across list reloads.
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio208540));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			// The scroll position comes from the activity's own preferences, not from the shared
			// "AudioActivity" file, under the key that saveListState writes.
			SharedPreferences playlistPreferences = getPreferences(MODE_PRIVATE);
			if (playlistPreferences != null) {
				int listIndex = playlistPreferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			// On a fresh start, the first load begins track 0 if the service is stopped, or is
			// paused on a different list; a service paused on this same list, or playing, is left
			// alone. Either way initialLoad is cleared, so this happens once.
			if (initialLoad && (playlist != null) && (audioService != null)) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
				initialLoad = false;
			}
		}
	}

	private void saveListState() {
		if (layoutManager != null) {
			// -1 means no row is fully visible and is stored as 0, so the restore scrolls to the
			// top; the player state and current index come from the activity's list.
			int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleIndex == -1) {
				firstVisibleIndex = 0;
			}
			SharedPreferences playlistPreferences = getPreferences(MODE_PRIVATE);
			if (playlistPreferences != null) {
				SharedPreferences.Editor persistentVariables = playlistPreferences.edit();
				if (persistentVariables != null) {
					persistentVariables.putInt("listIndex", firstVisibleIndex);
					if (playlist != null) {
						persistentVariables.putString("playerState", playlist.playerState.name());
						persistentVariables.putInt("currentTrack", playlist.getCurrentIndex());
					}
					persistentVariables.commit();
				}
			}
		}
	}

	private static String getAnalyticsEventName() {
		// Yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio208540_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Maps 1, 2 and 4 to the ringtone, notification and alarm names, and throws for any other
	 * value; request codes 1, 2 and 3 are turned into these types before they get here.
	 */
	private String getSoundTypeName(int type) {
		String typeName = null;
		switch (type) {
			case 1:
				typeName = getString(R.string.ringtone);
				break;
			case 2:
				typeName = getString(R.string.notification_sound);
				break;
			case 4:
				typeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}

	@Override
	public String[] getParentClassNamesArray() {
		String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
		return classNames;
	}

	/**
	 * Same pattern as getShuffleMode, under REPEAT_MODE with OFF as default; an unknown stored
	 * name makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences playlistPreferences = getSharedPreferences("com.garnotec.ruqyahsyariyyahfullmp3.AudioActivity", Context.MODE_PRIVATE);
		if (playlistPreferences != null) {
			mode = Playlist.RepeatMode.valueOf(playlistPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	private boolean isPlayingCurrentPlaylist() {
		// Both the service and a playlist must exist, and the service's list must be isSameAs this
		// one.
		boolean isCurrent = (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
		return isCurrent;
	}

	@Override
	protected boolean isParentReachable() {
		return themeChecker.isReachable(this, "material");
	}

	private boolean isTelephonyAvailable() {
		// Assumes telephony when no TelephonyManager is returned; otherwise a phone type of
		// PHONE_TYPE_NONE means none. A false result hides the ringtone menu entry and blocks
		// setting a ringtone.
		boolean isAvailable = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			isAvailable = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return isAvailable;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * The code and index are stored first because the dialog and the system permission result
	 * arrive later and read them from the fields. If storage write is already granted the sound is
	 * set at once; if a rationale is due, the explanation dialog comes first; otherwise the system
	 * prompt opens directly and onRequestPermissionsResult finishes the work. Codes 1, 2 and 3
	 * become sound types 1, 2 and 4.
	 */
	private void requestStoragePermissionForSound(int requestCode, int trackIndex) {
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio208540.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
								break;
							default:
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			switch (requestCode) {
				case 1:
					setAsSound(trackIndex, 1);
					break;
				case 2:
					setAsSound(trackIndex, 2);
					break;
				case 3:
					setAsSound(trackIndex, 4);
					break;
				default:
					break;
			}
			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
	}

	/**
	 * Always shows the explanation first. OK opens the system write-settings page for this package
	 * with request code 50, and onActivityResult then continues with the storage permission step;
	 * cancel, back or the negative button drop the pending request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent grantIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						grantIntent.setData(Uri.parse("package:com.garnotec.ruqyahsyariyyahfullmp3"));
						startActivityForResult(grantIntent, 50);
						break;
					default:
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		});
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private void showPermissionDialog(final String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		// One listener serves both buttons and tells them apart by its which argument.
		builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	private void startRefreshAnimation() {
		// With no menu item yet, the request is kept in progressPending, and onCreateOptionsMenu
		// starts the spinner once the item exists.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressPending = false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				// The whole playlist is handed to the service, and playback starts at the list's
				// current index, or at 0 when there is no playlist.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int currentIndex = 0;
					if (playlist != null) {
						currentIndex = playlist.getCurrentIndex();
					}
					playIntent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.TRACK_INDEX", currentIndex);
					playIntent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					String analyticsActivityName = getAnalyticsEventName();
					String analyticsActivityType = getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				// When this list is playing, the service moves tracks; otherwise only the list's
				// selection moves locally and the rows are redrawn, without starting playback.
				if (isPlayingCurrentPlaylist()) {
					Intent previousIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(previousIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between the two orders; repeat cycles from OFF to ONE_TRACK to
				// ALL_TRACKS and back to OFF, each step with a toast.
				if (getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
					setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Managed dialogs: id 2 is the track info dialog, built once here and refilled in
	 * onPrepareDialog on every show; id 3 is the indeterminate progress dialog, whose
	 * onPrepareDialog starts the fetch. Other ids go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				LayoutInflater factory = LayoutInflater.from(this);
				int scrollViewId = R.layout.audio_track_info;
				trackInfoView = factory.inflate(scrollViewId, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				dialog = builder.setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				String message = getString(R.string.getting_track_info);
				progressDialog.setMessage(message);
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running fetch and removes the dialog,
				// so the next request builds and prepares it anew.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the track index and the group id selects the action; onTrackMenu
		// adds groups 1, 2, 3, 4 and 6 this way. An id of -1 goes to the superclass.
		int position = item.getItemId();
		boolean handled;
		if (position != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
				case 1:
					if (showRingtoneMenu) {
						// Setting a sound needs write-settings access first and storage access
						// second; without write-settings access, the settings round trip with
						// request code 50 comes first.
						if (canWriteSettings()) {
							requestStoragePermissionForSound(1, position);
						} else {
							requestWriteSettingsPermission(1, position);
						}
					}
					handled = true;
					break;
				case 2:
					if (showNotificationMenu) {
						if (canWriteSettings()) {
							requestStoragePermissionForSound(2, position);
						} else {
							requestWriteSettingsPermission(2, position);
						}
					}
					handled = true;
					break;
				case 3:
					if (showAlarmMenu) {
						if (canWriteSettings()) {
							requestStoragePermissionForSound(3, position);
						} else {
							requestWriteSettingsPermission(3, position);
						}
					}
					handled = true;
					break;
				case 4:
					if (showShareMenu) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem item1 = playlist.getItem(position);
							if (item1 != null) {
								// The share text is built from the chosen item;
								// buildNowPlayingText wraps its result in the listening_to string.
								String nowPlaying = buildNowPlayingText(item1);
								if (nowPlaying.length() == 0) {
									nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					handled = true;
					break;
				case 6:
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(position);
						// Only records the item and shows the progress dialog; the fetch itself
						// starts in onPrepareDialog for dialog 3.
						if (item1 != null) {
							boolean isLive = item1.trackType.isLive();
							gettingTrackItem = item1;
							showDialog(3);
						}
					}
					handled = true;
					break;
				case 11:
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(position);
						if (item1 != null) {
							// Groups 11 and 12 download items that are downloadable and not live,
							// 11 with autoplay and 12 without; when the cache service is not
							// bound, the request goes to AudioCacheService as a DOWNLOAD intent
							// carrying the same url and autoplay flag.
							if (item1.isDownloadable() && !item1.trackType.isLive()) {
								if (audioCacheService != null) {
									String urlStr = item1.url;
									audioCacheService.download(urlStr, false, true);
								} else {
									Intent serviceIntent = new Intent("com.garnotec.ruqyahsyariyyahfullmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									String urlStr = item1.url;
									serviceIntent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.FROM_URI", urlStr);
									serviceIntent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.AUTOPLAY", true);
									startService(serviceIntent);
								}
								String analyticsActivityName = getAnalyticsEventName();
								String analyticsActivityType = getActivityTitleForAnalytics();
							}
						}
					}
					handled = true;
					break;
				case 12:
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(position);
						if (item1 != null) {
							if (item1.isDownloadable() && !item1.trackType.isLive()) {
								if (audioCacheService != null) {
									String urlStr = item1.url;
									audioCacheService.download(urlStr, false, false);
								} else {
									Intent serviceIntent = new Intent("com.garnotec.ruqyahsyariyyahfullmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									String urlStr = item1.url;
									serviceIntent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.FROM_URI", urlStr);
									serviceIntent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.AUTOPLAY", false);
									startService(serviceIntent);
								}
							}
						}
					}
					handled = true;
					break;
				case 13:
					if ((playlist != null) && (audioCacheService != null)) {
						AudioItem item1 = playlist.getItem(position);
						if (item1 != null) {
							String urlStr = item1.url;
							audioCacheService.cancelDownload(urlStr);
						}
					}
					handled = true;
					break;
				case 14: {
					playTrack(position);
					String analyticsActivityName = getAnalyticsEventName();
					String analyticsActivityType = getActivityTitleForAnalytics();
					handled = true;
					break;
				}
				case 15: {
					playTrack(position);
					String analyticsActivityName = getAnalyticsEventName();
					String analyticsActivityType = getActivityTitleForAnalytics();
					handled = true;
					break;
				}
				case 16:
					if (audioService != null) {
						if (playlist != null) {
							// Pause and stop act only when the row is the current track of the
							// list the service is playing; startIndex is reset and auto-play
							// turned off first.
							if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
								audioService.startIndex = 0;
								audioService.setAutoPlay(false);
								Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(pauseIntent);
							}
						}
					}
					handled = true;
					break;
				case 17:
					if (audioService != null) {
						if (playlist != null) {
							if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
								audioService.startIndex = 0;
								audioService.setAutoPlay(false);
								Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(stopIntent);
							}
						}
					}
					handled = true;
					break;
				case 18:
					if (audioService != null) {
						if (playlist != null) {
							boolean updated = false;
							// For the current track the service seeks to 0 and the cached size is
							// reset; for any other row only the cached size is reset, which needs
							// the cache service. The list is redrawn only when something changed.
							if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
								audioService.startIndex = 0;
								audioService.setAutoPlay(false);
								audioService.seekTo(0);
								if (audioCacheService != null) {
									String urlStr = playlist.getUrl(position);
									audioCacheService.setItemSize(urlStr, 0);
								}
								updated = true;
							} else if (audioCacheService != null) {
								String urlStr = playlist.getUrl(position);
								audioCacheService.setItemSize(urlStr, 0);
								updated = true;
							}
							if (updated) {
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
					}
					handled = true;
					break;
				case 19:
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(position);
						if (item1 != null) {
							// Deletes the cached copy through the bound cache service, or with a
							// DELETE intent when it is not bound.
							if (audioCacheService != null) {
								String urlStr = item1.url;
								audioCacheService.deleteItem(urlStr);
							} else {
								Intent serviceIntent = new Intent("com.garnotec.ruqyahsyariyyahfullmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								String urlStr = item1.url;
								serviceIntent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.FROM_URI", urlStr);
								startService(serviceIntent);
							}
						}
					}
					handled = true;
					break;
				default:
					handled = super.onContextItemSelected(item);
					break;
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setToolbarTitle(R.string.Audio208540_activity_title);
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated root keeps the id given in its own layout.
			controlsStub.setInflatedId(-1);
			View controlsView = controlsStub.inflate();
			if (controlsView == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		boolean needAutoStart = false;
		if (themeColor == -1) {
			themeColor = AppInfo.getAppColor(this);
		}
		// Restores what onSaveInstanceState wrote, under the same keys; a pending info fetch marks
		// the playlist load as needing a max age of 0.
		if (bundle != null) {
			showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			lastBadHtml = bundle.getString("LastBad7Html");
			gettingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
			if (gettingTrackItem != null) {
				needAutoStart = true;
			}
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = bundle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}
		initialLoad = bundle == null;
		// Three start paths. If the manager is already loading, its result broadcast is awaited
		// and only the spinner is restarted for an expansion. An expandable list is loaded with
		// max age 0 when an info dialog or fetch is pending, and with 86,400,000 ms (24 hours)
		// otherwise. A plain list is built at once from the four resource arrays.
		if (!Audio208540_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio208540_track_types, R.array.Audio208540_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				boolean hasSlowTask = showingTrackInfo || needAutoStart;
				long maxAgeMilliseconds = hasSlowTask ? 0L : 86400000L;
				loadPlaylist(maxAgeMilliseconds);
			} else {
				// Uses the same playlistId, expand mode and owner class name as expandPlaylist,
				// with the persisted shuffle and repeat modes.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.playlistId = "Audio208540/playlist_684486_517578_208540";
				Playlist.PlaylistExpander resourceBuilder = builder.loadFromResources(this, R.array.Audio208540_track_files, R.array.Audio208540_track_titles, R.array.Audio208540_track_descriptions, R.array.Audio208540_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.playbackOrder = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		} else {
			if (bundle == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio208540_track_types, R.array.Audio208540_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio208540_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		applyColorTheme(-1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share entry is shown as an always-visible action only when showShareAction is set;
		// the refresh entry exists only when needRefreshAction is set, and a pending spinner
		// starts once it does.
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		boolean isAvailable = super.onCreateOptionsMenu(inflater, menu, false);
		return isAvailable;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Any running info fetch is cancelled with interruption and the service reference is
		// dropped; unbinding itself happens in onStop.
		if (trackInfoTask != null) {
			boolean mayInterruptIfRunning = true;
			trackInfoTask.cancel(mayInterruptIfRunning);
			trackInfoTask = null;
		}
		gettingTrackItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int id = item.getItemId();
		if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
		} else if (id == R.id.refresh) {
			// The scroll position is saved before expanding, so refreshPlaylistView can restore it
			// when the expanded list arrives.
			saveListState();
			expandPlaylist();
			String analyticsActivityName = getAnalyticsEventName();
			String analyticsActivityType = getActivityTitleForAnalytics();
			handled = true;
		} else if (id == R.id.share) {
			String nowPlaying = "";
			// Share text prefers the service's current track: listening_to with its title, unless
			// the title is empty or the no_track text, plus the url when the item shows urls.
			// Without a service track, the list's current item is used, and an empty result falls
			// back to the app name.
			if ((audioService != null) && audioService.hasTrack()) {
				String trackTitle = audioService.getTitle();
				if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
					nowPlaying = getString(R.string.listening_to, trackTitle);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null) {
					if (currentItem.showsUrl()) {
						if ((nowPlaying.length() > 0)) {
							nowPlaying = nowPlaying + " ";
						}
						nowPlaying = nowPlaying + currentItem.url;
					}
				}
			} else if (playlist != null) {
				int currentIndex = playlist.getCurrentIndex();
				if (currentIndex != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					nowPlaying = buildNowPlayingText(currentItem);
				}
			}
			if (nowPlaying.length() == 0) {
				nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
			startActivity(shareIntent);
			handled = true;
		} else if (id == R.id.shuffle_mode_on) {
			setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, null);
		} else if (id == R.id.shuffle_mode_off) {
			setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
		} else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		} else if (id == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		}
		boolean result = handled || super.onOptionsItemSelected(item);
		return result;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the scroll position and list state each time the activity leaves the foreground.
		saveListState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		// Each optional section shows its heading, divider and text only when its text is
		// non-empty, and hides all three otherwise.
		if (dialogId == 2) {
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						titleView.setText(trackInfoTitle);
					} else {
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted, so it runs after layout with the new
							// description text in place.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (dialogId == 3) {
			// Starts the fetch for the chosen item. Live items get a metadata fetch only when
			// their url is new per isNewBadHtml; otherwise the dialog shows with empty metadata.
			// Asset items read the asset file with the playlist folder prefixed, so url "a.mp3" in
			// folder "audio" opens "audio/a.mp3". Other items are read from their url.
			AudioItem requestedItem = gettingTrackItem;
			if (requestedItem != null) {
				if (requestedItem.trackType.isLive()) {
					boolean isNew = isNewBadHtml(requestedItem.url);
					if (isNew) {
						gettingTrackItem = requestedItem;
						MetadataFetchTask.DownloadListener metadataListener = new TrackDownloadListener(this, requestedItem);
						MetadataFetchTask metadataFetchTask = new MetadataFetchTask(metadataListener);
						trackInfoTask = metadataFetchTask;
						metadataFetchTask.execute(new String[]{requestedItem.url});
					} else {
						showTrackInfo(requestedItem, StreamMetadata.empty());
					}
				} else {
					gettingTrackItem = requestedItem;
					TrackInfoListener trackInfoListener = new TrackInfoCallback(this, requestedItem);
					if (requestedItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(trackInfoListener);
						trackInfoTask = task;
						try {
							String urlStr = requestedItem.url;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								urlStr = folder + "/" + urlStr;
							}
							AssetFileDescriptor afd = getAssets().openFd(urlStr);
							task.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackItem = null;
							if (handler != null) {
								handler.post(new ShowTrackInfoTask(this, requestedItem));
							}
						}
					} else {
						FileInfoTask task = new FileInfoTask(trackInfoListener);
						trackInfoTask = task;
						task.execute(new String[]{requestedItem.url});
					}
				}
			} else {
				// With no item to fetch, a TrackInfoErrorTask is posted instead.
				if (handler != null) {
					handler.post(new TrackInfoErrorTask(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Each time the menu is shown, the submenu entry matching the persisted mode is checked.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.PlaybackOrder mode = getShuffleMode();
				int itemId = 0;
				if (mode == Playlist.PlaybackOrder.SEQUENTIAL) {
					itemId = R.id.shuffle_mode_off;
				} else {
					itemId = R.id.shuffle_mode_on;
				}
				item = subMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int itemId = 0;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case OFF:
					default:
						itemId = R.id.repeat_mode_off;
						break;
				}
				item = subMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		boolean isAvailable = super.onPrepareOptionsMenu(menu);
		return isAvailable;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// An empty result array, as when the request is interrupted, counts as denied; the pending
		// state is cleared whatever the outcome.
		boolean granted = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
		switch (requestCode) {
			case 1:
				if (granted) {
					setAsSound(permissionTrackIndex, 1);
				}
				break;
			case 2:
				if (granted) {
					setAsSound(permissionTrackIndex, 2);
				}
				break;
			case 3:
				if (granted) {
					setAsSound(permissionTrackIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Return from the write-settings page: if access is now granted and a request is
			// pending, the storage step follows; otherwise the pending request is dropped.
			case 50:
				if (canWriteSettings()) {
					if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
						requestStoragePermissionForSound(permissionRequestCode, permissionTrackIndex);
					}
				} else {
					permissionRequestCode = -1;
					permissionTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable lists are refreshed: an EXPANDED status triggers another expansion, a
		// SAVED status a load with a 24-hour max age, and any other status nothing.
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio208540_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else {
				if (status == PlaylistStatus.SAVED) {
					loadPlaylist(86400000L);
				}
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change in progress; onPause resets the flag.
		retainingInstance = true;
		Object data = super.onRetainCustomNonConfigurationInstance();
		return data;
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (gettingTrackItem != null) {
			bundle.putParcelable("GettingTrackInfo", gettingTrackItem);
		}
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is read from the live view at save time; when the dialog is
		// not showing, the offset is not written.
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", progressPending);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	/**
	 * Register a receiver that only takes broadcasts sent from within this app
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// From API 33 the registration must state whether the receiver is exported; earlier
		// versions take no flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Read again on every start.
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		// Binding with BIND_AUTO_CREATE creates the service if needed, and the flags keep a second
		// bind from being issued while the first is pending; onServiceConnected then syncs the
		// playlist.
		if (!serviceBound && !serviceStartRequested) {
			serviceStartRequested = true;
			Intent startIntent = new Intent("com.garnotec.ruqyahsyariyyahfullmp3.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.PLAYER_TYPE", 0);
			bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		// Each receiver is registered only when its field is null, and onStop unregisters and
		// nulls it, so registrations stay paired.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerAppReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.garnotec.ruqyahsyariyyahfullmp3.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerAppReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.garnotec.ruqyahsyariyyahfullmp3.Audio208540.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.Audio208540.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.Audio208540.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.Audio208540.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.Audio208540.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerAppReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		// The service may not be connected yet; in that case the bar stays disabled until
		// onServiceConnected calls this again.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Saves an expandable list unless the manager is already saving it.
		if (playlistExpandable) {
			if (!Audio208540_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}
		// A running cache pass is cancelled so its loop stops at the next item.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding resets both flags so the next onStart binds again; audioService keeps its
		// reference.
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceStartRequested = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cleared so the next use looks these views up again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarSwatch, int activeSwatch) {
		// A toolbar swatch of -1 leaves the controls background unchanged; the active swatch goes
		// to applyColorTheme, where -1 falls back to the toolbar theme color.
		if (toolbarSwatch != -1) {
			toolbarColor = toolbarSwatch;
			LinearLayout musicControlsView = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsView != null) {
				musicControlsView.setBackgroundColor(toolbarColor);
			}
		}
		applyColorTheme(activeSwatch);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onTrackClick(int trackIndex) {
		// Negative indexes are ignored.
		if (trackIndex >= 0) {
			playTrack(trackIndex);
			String analyticsActivityName = getAnalyticsEventName();
			String analyticsActivityType = getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onTrackMenu(ContextMenu menu, int index) {
		// Each entry uses the track index as its item id and the action as its group id, which
		// onContextItemSelected reads back; the ringtone entry needs telephony, and the info entry
		// needs a non-null item.
		if ((playlist != null) && playlist.isValidIndex(index)) {
			AudioItem trackItem = playlist.getItem(index);
			if (trackItem != null) {
				menu.setHeaderTitle(trackItem.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (showRingtoneMenu && isTelephonyAvailable()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationMenu) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmMenu) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareMenu) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Title followed by whichever of album, artist and year exist, in parentheses and comma
	 * separated, then the url when the item shows it; without a title, the url alone. For example,
	 * title "T" with album "A" and artist "B" gives "T (A, B)". The result is always wrapped in
	 * listening_to, so it is never empty, even for a null item.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			nowPlaying = item.title;
			if ((nowPlaying != null) && (nowPlaying.length() > 0)) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					nowPlaying = nowPlaying + " (";
					if (hasAlbum) {
						nowPlaying = nowPlaying + album;
						if (hasArtist) {
							nowPlaying = nowPlaying + ", " + artist;
						}
						if (hasYear) {
							nowPlaying = nowPlaying + ", " + year;
						}
					} else if (hasArtist) {
						nowPlaying = nowPlaying + artist;
						if (hasYear) {
							nowPlaying = nowPlaying + ", " + year;
						}
					} else if (hasYear) {
						nowPlaying = nowPlaying + year;
					}
					nowPlaying = nowPlaying + ")";
				}
				if (item.showsUrl()) {
					if ((nowPlaying.length() > 0)) {
						nowPlaying = nowPlaying + " ";
					}
					nowPlaying = nowPlaying + item.url;
				}
			} else {
				String url = item.url;
				if ((url != null) && (url.length() > 0)) {
					nowPlaying = item.url;
				} else {
					nowPlaying = "";
				}
			}
		}
		String track = getString(R.string.listening_to, nowPlaying);
		return track;
	}

	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.garnotec.ruqyahsyariyyahfullmp3.Audio208540.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio208540_PlaylistManager.class);
		// A fresh list with the persisted modes is placed in the manager's static slot before the
		// intent is sent, for the manager to fill from the resource arrays named in the extras; it
		// saves to the same file after expanding and answers with PLAYLIST_EXPANDED or ERROR.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.playlistId = "Audio208540/playlist_684486_517578_208540";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.playbackOrder = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio208540_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio208540_track_files);
		expandIntent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio208540_track_titles);
		expandIntent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio208540_track_descriptions);
		expandIntent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio208540_track_types);
		expandIntent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME", "Audio208540_playlist.json");
		expandIntent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		// The spinner stops on PLAYLIST_EXPANDED, on ERROR_EXPANDING, or in onStop.
		startRefreshAnimation();
	}

	private void playTrack(int index) {
		AudioItem item = null;
		if (playlist != null) {
			// The index is set on the list before the list goes to the service. The item comes
			// from the adapter, so nothing is sent when there is no adapter, when the adapter
			// returns no item, or when there is no service.
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(index);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.TRACK_INDEX", index);
			startService(playIntent);
			// Clearing the title view field makes the next updateSeekBar read the title from the
			// service again.
			trackTitleView = null;
			// If the connection has dropped, the play intent is also used to bind again; otherwise
			// the bar is refreshed at once.
			if (!serviceBound) {
				serviceStartRequested = true;
				bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The service comes from the binder's serviceRef. A non-empty service list that
			// isSameAs this one replaces the activity's object, so both sides share one list; an
			// empty or missing service list receives the activity's list; a different non-empty
			// list is left playing.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			AudioService.PlaybackState state = audioService.getPlaybackState();
			if (state == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.getSize() != 0) {
					boolean samePlaylist = playlist.isSameAs(servicePlaylist);
					if (samePlaylist) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// Consumes initialLoad so the first track starts at most once, whichever of this
				// and refreshPlaylistView runs first.
				if (initialLoad) {
					boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
						playTrack(0);
					}
					initialLoad = false;
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService still holds the old reference.
			serviceBound = false;
		}
	};
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			// As soon as it connects, the cache service is switched to this activity's cache file.
			audioCacheService.switchCache("Audio208540_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			playbackHelper = null;
		}
	};

	// Toggles the current time label to make it blink while paused.
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			// Runs only once currentTimeView has been looked up; callers that stop the blinker set
			// the label VISIBLE themselves.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					// Polls the service position each second, and a position of -1 resets the
					// label to "0:00"; the loop ends when the service is no longer playing, and
					// updateSeekBar starts it again.
					int rawPosition = audioService.getPosition();
					if (rawPosition != -1) {
						seekBar.setProgress(rawPosition);
						setCurrentTime(TimeFormatter.format(rawPosition));
					} else {
						seekBar.setProgress(rawPosition);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};
}
