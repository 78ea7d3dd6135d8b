package com.garnotec.ruqyahsyariyyahfullmp3;

import android.Manifest;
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
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

import com.garnotec.ruqyahsyariyyahfullmp3.Playlist.PlaybackOrder;

import java.io.File;
import java.io.IOException;

/**
 * Playlist screen that binds to AudioService for playback and to AudioCacheService for cached
 * files. The playlist shown here counts as "in the service" only when isSameAs matches the
 * service's playlist, and most UI updates are gated on that test.
 */
public class Audio208547 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
	private static boolean sEnabled = true;
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	AudioItem pendingTrackInfo;
	TrackInfoTask trackInfoTask;

	volatile String lastBadHtml;

	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private String statusText;

	private PlayerType playerType = PlayerType.STREAM;

	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareInToolbar = true;

	private CacheLoader cacheLoader;

	private boolean retainingInstance;
	private int displayRotation = -1;

	private boolean startPending;
	private boolean playlistExpandable;
	private MenuItem refreshItem;
	private boolean refreshAnimating;
	private boolean refreshNeeded;

	private TextView totalTimeView;

	private TextView currentTimeView;

	int trackInfoScrollY;
	boolean showingTrackInfo;

	private boolean bindRequested = false;
	private boolean blinkOn = false;
	private ImageButton playButton;

	private ImageButton pauseButton;

	private final Handler handler = new Handler();

	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * Each tick flips the current-time label between visible and invisible, so a paused track's
	 * time flashes. stopBlinking must force it back to VISIBLE, or it can be left hidden.
	 */
	private BlinkController blinkController = new BlinkController(new Runnable() {

		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});
	/**
	 * Runs once a second and reposts itself only while the service reports playing. After a pause
	 * or stop it goes idle until refreshPlayback posts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int millis = audioService.getPosition();
					// A position of -1 means the service has none yet. The bar is still set to -1,
					// but the label falls back to "0:00" rather than formatting a negative time.
					if (millis != -1) {
						seekBar.setProgress(millis);
						setCurrentTime(TimeFormatter.format(millis));
					} else {
						seekBar.setProgress(millis);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private AudioCacheService cacheService;
	private boolean cacheBound;
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries a reference to the service. The cache is switched to this
			// screen's own file, so cache state is kept per playlist screen.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.switchCache("Audio208547_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Dropping the loader on disconnect stops later work from reusing a loader tied to the
			// old service instance.
			cacheLoader = null;
		}
	};
	private SeekBar seekBar;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	private View trackInfoView;
	private Playlist playlist;
	private TextView titleView;
	private int toolbarColor;
	int appColor = -1;
	private CacheStatusTask cacheStatusTask;
	/**
	 * Builds share text such as "Title (Artist, Album, Year)". Missing parts are dropped together
	 * with their separator, so only the artist gives "Title (Artist)", and with none of the three
	 * no parentheses are added. Without a title the URL alone is used. An item that is null or has
	 * neither still gives the "listening to" string with empty text.
	 */
	private String getListeningText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				text = title;

				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					text += " (";
					if (hasArtist) {
						text += artist;

						if (hasAlbum) {
							text += ", " + album;
						}

						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasAlbum) {
						text += album;

						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasYear) {
						text += year;
					}
					text += ")";
				}

				if (item.showsUrl()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.url;
				}
			} else {
				String url = item.url;
				if (url != null && url.length() > 0) {
					text = item.url;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Background pass that brings each playlist item's cache entry in line with the service. It
	 * clears autoDelete flags where cleanup no longer applies, starts queued downloads, and marks
	 * the service's current item as playing, streaming or paused. It returns whether anything
	 * changed, so the list is redrawn only when needed.
	 */
	final class CacheStatusTask extends AsyncTask {

		Audio208547 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			boolean changed = false;

			if (activity.playlist != null && activity.cacheService != null) {
				boolean autoDelete = CacheSettings.isCacheCleanup();
				boolean autoDownload = CacheSettings.isAutoDownload();

				if (activity.audioService != null) {
					boolean sameAsService = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service holds another playlist, an empty item stands in as the
					// current track, so no row here can match it.
					AudioItem trackInService = sameAsService ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int taskCount = activity.playlist.getSize();
					for (int i = 0; i < taskCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.url;
							boolean trackInServiceSameAsItem = item.isSameAs(trackInService);
							if (activity.cacheService.containsItem(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);

								// The autoDelete flag is kept only while cleanup is on and the
								// cached file is really on disk. Otherwise it is cleared.
								if (cacheItem.autoDelete && !(autoDelete && activity.hasCachedFile(url))) {
									activity.cacheService.setItemFlag(url, false);
									changed = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									// Live streams and non-downloadable items stay queued even
									// with auto-download on.
									if (item.isDownloadable() && !item.trackType.isLive()) {
										activity.cacheService.download(item.url, false, false);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									// A row left marked playing or streaming is reset to STOPPED
									// once it is no longer the service's current track.
									if (!sameAsService || !trackInServiceSameAsItem) {
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// This runs after the stale-state reset above, so the current track's
							// real state always wins.
							if (sameAsService && trackInServiceSameAsItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// With no player service, only the autoDelete flags are reconciled. Playback
					// states are left untouched.
					int taskCount = activity.playlist.getSize();
					for (int i = 0; i < taskCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.url;
							if (activity.cacheService.containsItem(url) && activity.cacheService.getItem(url).autoDelete
									&& !(autoDelete && activity.hasCachedFile(url))) {
								activity.cacheService.setItemFlag(url, false);
								changed = true;
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService cacheService = activity.cacheService;
				}
			}

			return Boolean.valueOf(changed);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			boolean changed = ((Boolean) result).booleanValue();
			// A cancelled task, for example after onStop, must not touch the adapter.
			if (!isCancelled() && changed && activity.playlistView != null) {
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.garnotec.ruqyahsyariyyahfullmp3.Audio208547.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// If the audioService is playing this playlist, notify it of its new
				// location and refresh the UI accordingly.

				boolean playlistInService = !((audioService == null) || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));

				// Repeat and shuffle are read before the list is replaced, so the user's modes
				// carry over to the reloaded playlist.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaybackOrder originalPlaybackOrder = getPlaybackOrder();

				Playlist newList = Audio208547_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = originalPlaybackOrder;

					// Sync runs before the list is refreshed, so the current index taken from the
					// service is in place when the rows are drawn.
					syncPlaylist(playlist);
					refreshList();
					updateShuffleIcon(getPlaybackOrder());
					updateRepeatIcon(getRepeatMode());
					savePlaylistState();

					if (playlistInService) {
						audioService.setPlaylist(playlist);
						// Reset to 0 each time the service gets a playlist. Every setPlaylist call
						// in this class is followed the same way.
						audioService.startIndex = 0;
					}

					refreshPlayback();
					// After a reload, the paused-time blink is started again if this playlist is
					// paused in the service.
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							startBlinking();
						}
					}
				}
			} else if ("com.garnotec.ruqyahsyariyyahfullmp3.Audio208547.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist exists, so it is built again from the resource arrays.
				expandPlaylist();
			} else if ("com.garnotec.ruqyahsyariyyahfullmp3.Audio208547.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistInService = !((audioService == null) || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaybackOrder originalPlaybackOrder = getPlaybackOrder();

				Playlist newList = Audio208547_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = originalPlaybackOrder;

					syncPlaylist(playlist);
					refreshList();
					updateShuffleIcon(getPlaybackOrder());
					updateRepeatIcon(getRepeatMode());

					if (playlistInService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// The refresh animation stops even when the manager returned no playlist.
				stopRefreshAnim();
			} else if ("com.garnotec.ruqyahsyariyyahfullmp3.Audio208547.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// We simply do nothing
			} else if ("com.garnotec.ruqyahsyariyyahfullmp3.Audio208547.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// valueOf throws on a status name that PlaylistStatus does not define.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
						case ERROR_EXPANDING: {
							stopRefreshAnim();
							break;
						}
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.garnotec.ruqyahsyariyyahfullmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.garnotec.ruqyahsyariyyahfullmp3.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// UI updates only make sense when the user is looking at the playlist assigned to the service.
			boolean playlistInService = false;
			// Broadcasts about another screen's playlist are ignored.
			if (isPlayingThisPlaylist()) {
				playlistInService = true;
			}

			if (playlistInService) {
				if ("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.STATE_CHANGED".equals(action)) {
					// The audioService state changed, so update the UI
					// state appropriately.
					String stateString = intent.getStringExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.STATE");
					intent.getIntExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.PLAYER_TYPE", 0);

					// valueOf throws when the state extra is missing or unknown.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
					switch (state) {
						case Stopped: {
							resetSeekBar();
							updatePlayPauseButtons(false);
							stopBlinking();
							// A stopped track's title is cleared, but a "no track" text is left
							// showing.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						}
						case Preparing: {
							if (audioService != null) {
								setTrackTitle(audioService.getTitle());
							}
							updatePlayPauseButtons(true);
							stopBlinking();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						}
						case Playing: {
							refreshPlayback();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;
						}
						case Paused: {
							updatePlayPauseButtons(false);
							startBlinking();
							break;
						}
					}

					// This assumes playlistView was set in onCreate.
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int millis = intent.getIntExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.SEEK_POSITION", 0);
						seekBar.setProgress(millis);
						setCurrentTime(TimeFormatter.format(millis));
					}
				} else if ("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String statusText = intent.getStringExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.NOW_PLAYING_TEXT");

					// Empty text becomes "no track". While the service is stopped, a real title
					// gives way to a blank title, unless "no track" is already shown.
					if (statusText == null || statusText.length() == 0) {
						statusText = getString(R.string.no_track);
					} else {
						if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
							if (Audio208547.this.statusText != null && !Audio208547.this.statusText.equals(getString(R.string.no_track))) {
								statusText = "";
							}
						}
					}

					setTrackTitle(statusText);
				} else if ("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.TRACK_CHANGED".equals(action)) {
					// We don't do anything in response
				} else if ("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.ERROR".equals(action)) {
					// We got an error from the service
					String error = intent.getStringExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.ERROR_MESSAGE");
					if (error != null) {
						setTrackTitle(error);
					}
				}
			}
		}
	}

	/**
	 * On connect, the service is given this playlist when it has none or an empty one. If it
	 * already holds the same playlist, the service's instance is adopted so both share position
	 * and state. Autoplay is switched off in both cases.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Cast the IBinder and get the AudioService instance
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			refreshPlayback();

			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				Playlist trackInService = audioService.getPlaylist();
				if (trackInService == null || trackInService.getSize() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(trackInService)) {
					playlist = trackInService;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(trackInService);
					}
				}

				// A fresh launch (startPending) starts track 0 once the service is ready, if it is
				// stopped or paused on another playlist, and the flag is cleared so this happens
				// only once.
				if (startPending) {
					if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist())) {
						playTrack(0);
					}
					startPending = false;
				}
			}
			updateShuffleIcon(getPlaybackOrder());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};
	private boolean ringtoneEnabled = true;
	/**
	 * Placeholder ARGB colour, replaced by applyTheme in onCreate.
	 */
	private int secondaryColor = -536870913;
	private boolean notificationEnabled = true;
	private int pendingType = -1;
	private int pendingIndex = -1;
	private int primaryColor = -536870913;
	private Toast toast = null;

	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void setCurrentTime(String title) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(title);
		}
	}

	private void setTotalTime(String title) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(title);
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Shows the pause button only while this screen's own playlist is the one playing.
		playing = playing && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	// True when the cached copy of the given url exists on disk.
	private boolean hasCachedFile(String url) {
		// False for a null or empty URL, or when no cache service is bound.
		return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getFilePath(url)).exists();
	}

	// Blinks the current time while playback is paused.
	private void startBlinking() {
		if (blinkController != null) {
			blinkController.start();
		}
	}

	private void stopBlinking() {
		if (blinkController != null && currentTimeView != null) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, along with the player state and
	 * current track, under this activity's private preferences.
	 */
	private void savePosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			index = index == RecyclerView.NO_POSITION ? 0 : index;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {
					ed.putInt("listIndex", index);
					if (playlist != null) {
						ed.putString("playerState", playlist.playerState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	/**
	 * The playlist manager loads the JSON file. minimumThreshold is passed as the max age in
	 * milliseconds; onCreate passes 86400000 (one day) or 0.
	 */
	private void startLoadPlaylist(long minimumThreshold) {
		Intent intent = new Intent("com.garnotec.ruqyahsyariyyahfullmp3.Audio208547.PlaylistManager.action.LOAD", null, this, Audio208547_PlaylistManager.class);
		intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME", "Audio208547_playlist.json");
		intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", minimumThreshold);
		startService(intent);
	}

	private void refreshList() {
		if (playlistView != null) {
			if (playlistView.getAdapter() == null) {
				// The adapter is built only once and later just given the new playlist, which
				// keeps the scroll listener and row layout.
				PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio208547);
				playlistView.setAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}

			if (startPending && playlist != null && audioService != null) {
				boolean playlistInService = playlist.isSameAs(audioService.getPlaylist());

				// Play the playlist immediately.
				if (audioService.isStopped() || (audioService.isPaused() && !playlistInService)) {
					playTrack(0);
				}

				startPending = false;
			}
		}
	}

	/**
	 * Throws for any type other than ringtone, notification or alarm.
	 */
	private String getRingtoneTypeName(int type) {
		String typeName;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				typeName = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				typeName = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				typeName = getString(R.string.alarm_sound);
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return typeName;
	}

	private void setRingtone(int index, int type) {
		// Setting a ringtone needs mounted external storage. Live streams cannot be used, and a
		// device without telephony cannot take a ringtone.
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}

				if (item != null) {
					if (item.trackType.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Looks up the seek bar again each time, because onStop nulls it. Controls are enabled only
	 * when the service is playing this playlist.
	 */
	private void refreshPlayback() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The title is set only when the view is not cached yet, meaning after
					// playTrack or onStop cleared it.
					if (titleView == null) {
						setTrackTitle(audioService.getTitle());
					}

					int millis = audioService.getPosition();
					if (millis != -1) {
						seekBar.setProgress(millis);
						setCurrentTime(TimeFormatter.format(millis));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					millis = audioService.getDuration();
					if (millis != -1) {
						setTotalTime(TimeFormatter.format(millis));
					} else {
						setTotalTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Seeking from the user reaches the service only for this screen's playlist. The
				// label follows the thumb in any case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	private void savePlaylistState() {
		Intent intent = new Intent("com.garnotec.ruqyahsyariyyahfullmp3.Audio208547.PlaylistManager.action.SAVE", null, this, Audio208547_PlaylistManager.class);
		intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME", "Audio208547_playlist.json");
		// The manager reads the playlist from a static slot, so it is published before the save
		// service starts.
		Audio208547_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void expandPlaylist() {
		Intent intent = new Intent("com.garnotec.ruqyahsyariyyahfullmp3.Audio208547.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio208547_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Audio208547/playlist_684486_517578_208547";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.playbackOrder = getPlaybackOrder();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();

		// An unexpanded playlist built with the current modes is placed in the manager's slot
		// before the expand request.
		Audio208547_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio208547_track_files);
		intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio208547_track_titles);
		intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio208547_track_descriptions);
		intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio208547_track_types);
		intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME", "Audio208547_playlist.json");
		intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnim();
	}

	/**
	 * With no menu item yet, the request is remembered in refreshAnimating and replayed in
	 * onCreateOptionsMenu.
	 */
	private void startRefreshAnim() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, new android.widget.ProgressBar(this));
			refreshAnimating = false;
		} else {
			refreshAnimating = true;
		}
	}

	private void stopRefreshAnim() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		refreshAnimating = false;
	}

	private Playlist.RepeatMode getRepeatMode() {

		// Preferences win. mode stays null only when no preferences are available, and then the
		// playlist, service, then OFF are tried in turn. valueOf throws if a stored name is
		// unknown.
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = this.getSharedPreferences("com.garnotec.ruqyahsyariyyahfullmp3.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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

	private Playlist.PlaybackOrder getPlaybackOrder() {

		PlaybackOrder order = null;
		SharedPreferences prefs = this.getSharedPreferences("com.garnotec.ruqyahsyariyyahfullmp3.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			order = Playlist.PlaybackOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name()));
		}

		if (order == null) {
			if (playlist != null) {
				order = playlist.playbackOrder;
			} else if (audioService != null) {
				order = audioService.getPlaybackOrder();
			} else {
				order = PlaybackOrder.SEQUENTIAL;
			}
		}
		return order;
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (repeatMode) {
				case OFF: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					// The second setColorFilter call overrides this one.
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}

		}

	}

	private void updateShuffleIcon(PlaybackOrder playbackOrder) {
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			switch (playbackOrder) {
				case SEQUENTIAL: {
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				// Shuffle keeps whatever icon it has and is only tinted.
				case SHUFFLE: {
					shuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {

		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = Audio208547.this.getSharedPreferences("com.garnotec.ruqyahsyariyyahfullmp3.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", repeatMode.name());
				ed.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void setPlaybackOrder(PlaybackOrder originalPlaybackOrder, String toastMessage) {

		if (playlist != null) {
			playlist.playbackOrder = originalPlaybackOrder;
			// Shuffles the local list at once. The service's copy is reshuffled only when it does
			// not already match the local list, so the two orders stay in step.
			if (originalPlaybackOrder == PlaybackOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist playlist = (audioService != null ? audioService.getPlaylist() : null);
		if (playlist != null) {
			playlist.playbackOrder = originalPlaybackOrder;
			if (originalPlaybackOrder == PlaybackOrder.SHUFFLE) {
				boolean shouldShuffle = Audio208547.this.playlist != null ? !playlist.matches(Audio208547.this.playlist) : true;
				if (shouldShuffle) {
					playlist.shuffle();
				}
			}
		}

		updateShuffleIcon(originalPlaybackOrder);

		SharedPreferences prefs = Audio208547.this.getSharedPreferences("com.garnotec.ruqyahsyariyyahfullmp3.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("PLAYLIST_MODE", originalPlaybackOrder.name());
				ed.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio208547_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Sets the current index, hands the playlist to the service, and sends a play intent carrying
	 * the index. It binds when not yet bound, or refreshes the UI when already bound. It does
	 * nothing when the adapter has no item at that position or the service is null.
	 */
	private void playTrack(int position) {

		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(position);
		}

		if (item != null && audioService != null) {
			// Send the service the new list. It will
			// be the same as what is showing, but it is
			// a new object so it saves the current position.
			audioService.setPlaylist(playlist);

			// Ensure the position submitted by the user
			// gets used.
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			// Tell the service to play the item
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.TRACK_INDEX", position);
			startService(intent);

			// Clear the cached titleview so it will be found
			// again when the broadcast comes back.
			titleView = null;

			// If we aren't yet bound, do so now.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			// Otherwise update the UI now
			else {
				refreshPlayback();
			}
		}
	}

	private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
		// For local tracks or missing metadata, the title is used alone and the stream section is
		// left empty. Otherwise the song title is added after a blank line, and online status,
		// listener counts and bitrate go on separate lines.
		if (metadata == null || metadata == StreamMetadata.empty()) {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		} else {
			String newLine = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			trackInfoShoutcast = (metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(
					R.string.metadata_status_offline)) + newLine
					+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine
					+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine
					+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine
					+ getString(R.string.metadata_bitrate, metadata.bitrate);
		}

		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";

		trackInfoDescription = item.description;
	}

	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Can be called from a worker callback, so the dialog swap is posted to the main thread.
	 * Dialog 3 is the progress dialog and dialog 2 is the info dialog.
	 */
	void showTrackInfo(final AudioItem track, final StreamMetadata metadata) {
		trackInfoTask = null;
		pendingTrackInfo = null;
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					removeDialog(3);
					fillTrackInfo(track, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(track.url);
				}
			});
		}
	}

	/**
	 * Assumes a phone when the telephony service is missing. Only PHONE_TYPE_NONE counts as no
	 * phone.
	 */
	private boolean hasPhone() {
		boolean hasPhone = true;

		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			int type = telephonyManager.getPhoneType();
			hasPhone = type != TelephonyManager.PHONE_TYPE_NONE;
		}

		return hasPhone;
	}

	/**
	 * Gives the reloaded playlist the service's current track index, first by item, then by URL,
	 * and copies its playback state. When the service holds an unrelated playlist it returns early
	 * and leaves the service alone.
	 */
	private void syncPlaylist(Playlist playlist) {
		if (audioService != null && playlist != null) {
			Playlist serPlaylist = audioService.getPlaylist();
			if (serPlaylist != null) {
				Playlist.resetRandom();

				if (!serPlaylist.isEqualTo((Object) Audio208547.this.playlist)) {
					if (!serPlaylist.isSameAs(playlist)) {
						return;
					}

					int originalIndex = serPlaylist.getCurrentIndex();

					if (originalIndex == -1 || !AudioItem.areSame(serPlaylist.getItem(originalIndex), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();

						if (item != null) {
							originalIndex = playlist.indexOf(item);
							if (originalIndex == -1) {
								originalIndex = playlist.indexOfUrl(item.url);
							}
						} else {
							originalIndex = -1;
						}
					}

					if (playlist.isValidIndex(originalIndex)) {
						playlist.setCurrentIndex(originalIndex);
					}
				}

				playlist.playerState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Before Marshmallow, system settings can be written without a runtime grant.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			return android.provider.Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * The pending type and index are kept until the settings screen returns with request code 50.
	 * Declining or cancelling clears them.
	 */
	private void requestWriteSettings(final int type, final int index) {
		pendingType = type;
		pendingIndex = index;

		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.garnotec.ruqyahsyariyyahfullmp3"));
						startActivityForResult(intent, 50);
						break;
					}

					default: {
						pendingType = -1;
						pendingIndex = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingIndex = -1;
			}
		});
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener);

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio208547_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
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

		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		if (appColor == -1) {
			appColor = AppInfo.getAppColor(this);
		}

		boolean trackInfoRequested;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoRequested = pendingTrackInfo != null ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoRequested = false;
		}

		// Only a fresh launch, with no saved state, autoplays once the playlist and service are
		// ready.
		startPending = savedInstanceState == null;

		if (!Audio208547_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio208547_track_types, R.array.Audio208547_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// A cached playlist up to a day old is reused, unless a track-info dialog is being
				// restored; then the max age is 0.
				startLoadPlaylist(!showingTrackInfo && !trackInfoRequested ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = "Audio208547/playlist_684486_517578_208547";
				Playlist.PlaylistExpander loaded = expander.loadFromResources(this, R.array.Audio208547_track_files,
						R.array.Audio208547_track_titles, R.array.Audio208547_track_descriptions,
						R.array.Audio208547_track_types);
				loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
				loaded.playbackOrder = getPlaybackOrder();
				loaded.repeatMode = getRepeatMode();
				loaded.ownerClassName = getClass().getName();
				playlist = loaded.build();
				refreshList();
			}
		} else {
			// While the manager is busy, the playlist arrives later by broadcast. Only the
			// expandable flag is worked out here.
			if (savedInstanceState == null) {
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio208547_track_types,
						R.array.Audio208547_track_files);
			}
			// If it was expanding before being rotated, make sure the animation is running.
			if (Audio208547_PlaylistManager.isExpanding(this)) {
				startRefreshAnim();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		applyTheme(-1);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfo = null;
		audioService = null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50: {
				if (canWriteSettings()) {
					// The ringtone request is retried only when one was pending and the settings
					// permission was granted.
					if (pendingType != -1 && pendingIndex != -1) {
						requestRingtone(pendingType, pendingIndex);
					}
				} else {
					pendingType = -1;
					pendingIndex = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// The request code is 1 for ringtone, 2 for notification and 3 for alarm.
	private void requestRingtone(int type, int index) {
		pendingType = type;
		pendingIndex = index;

		// The permission request code is the type, 1 to 3, which onRequestPermissionsResult maps
		// back to the ringtone type.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Audio208547.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingType);
								break;
							}

							default: {
								pendingType = -1;
								pendingIndex = -1;
								break;
							}
						}
					}

				}, new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			switch (type) {
				case 1: {
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					setRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingType = -1;
			pendingIndex = -1;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareInToolbar) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh action is shown only for expandable playlists. An animation asked for before
		// the menu existed starts now.
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				startRefreshAnim();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				PlaybackOrder originalPlaybackOrder = getPlaybackOrder();
				int resmenuItem = originalPlaybackOrder == PlaybackOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem d = submenu.findItem(resmenuItem);
				if (d != null) {
					d.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int resId = R.id.repeat_mode_off;
				switch (mode) {
					case OFF: {
						resId = R.id.repeat_mode_off;
						break;
					}
					case ONE_TRACK: {
						resId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						resId = R.id.repeat_mode_all;
						break;
					}
				}
				MenuItem d = submenu.findItem(resId);
				if (d != null) {
					d.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		String title;
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.share: {
				String listeningTo = "";
				if (audioService != null && audioService.hasTrack()) {
					title = audioService.getTitle();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						listeningTo = getString(R.string.listening_to, title);
					}
					AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null && item1.showsUrl()) {
						if (listeningTo.length() > 0) {
							listeningTo += " ";
						}
						listeningTo += item1.url;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						listeningTo = getListeningText(playlist.getCurrentItem());
					}
				}
				if (listeningTo.length() == 0) {
					listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, appColor));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
				startActivity(sendIntent);
				handled = true;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.shuffle_mode_off: {
				setPlaybackOrder(PlaybackOrder.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				setPlaybackOrder(PlaybackOrder.SHUFFLE, null);
				break;
			}
			case R.id.refresh: {
				savePosition();
				expandPlaylist();

				// These return values are not used.
				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			}
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
		}

		return handled || super.onOptionsItemSelected(item);
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;
		switch (id) {
			// Dialog 2 shows the track info. Closing it or cancelling it clears showingTrackInfo,
			// so it is not restored after rotation.
			case 2: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			}
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog also cancels the metadata task, so a late
						// result cannot open the info dialog.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfo = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		// Dialog 2 fills each section and hides the heading, divider and text when a value is
		// empty. Dialog 3 starts the fetch task that matches the track kind.
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					String title = trackInfoTitle;
					if (title != null && title.length() > 0) {
						titleView.setText(title);
					} else {
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistDivider = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				String artist = trackInfoArtist;
				if (artist != null && artist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistDivider != null) {
						artistDivider.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(artist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistDivider != null) {
						artistDivider.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumDivider = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
				String album = trackInfoAlbum;
				if (album != null && album.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumDivider != null) {
						albumDivider.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(album);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumDivider != null) {
						albumDivider.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearDivider = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
				String year = trackInfoYear;
				if (year != null && year.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearDivider != null) {
						yearDivider.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText(year);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearDivider != null) {
						yearDivider.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				String shoutcast = trackInfoShoutcast;
				if (shoutcast != null && shoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastDivider != null) {
						shoutcastDivider.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null) {
						shoutcastView.setText(shoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastDivider != null) {
						shoutcastDivider.setVisibility(View.GONE);
					}
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
				String description = trackInfoDescription;
				if (description != null && description.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionDivider != null) {
						descriptionDivider.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(description);
						descriptionView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after layout, which restores the
							// position saved across rotation.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionDivider != null) {
						descriptionDivider.setVisibility(View.GONE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			AudioItem item = pendingTrackInfo;
			if (item != null) {
				if (item.trackType.isLive()) {
					// A URL equal to lastBadHtml skips the fetch and shows the info with empty
					// metadata.
					if (isNewHtml(item.url)) {
						pendingTrackInfo = item;
						Audio208547_MetadataCallback callback = new Audio208547_MetadataCallback(Audio208547.this, item);
						MetadataFetchTask callbackTask = new MetadataFetchTask(callback);
						trackInfoTask = callbackTask;
						callbackTask.execute(new String[] { item.url });
					} else {
						showTrackInfo(item, StreamMetadata.empty());
					}
				} else {
					pendingTrackInfo = item;
					Audio208547_AssetInfoCallback callback = new Audio208547_AssetInfoCallback(Audio208547.this, item);

					if (item.isAsset()) {
						AssetInfoTask callbackTask = new AssetInfoTask(callback);
						trackInfoTask = callbackTask;
						try {
							String localFile = item.url;
							String folder = playlist != null ? playlist.folder : null;
							// Asset paths are made relative to the playlist folder when one is
							// set.
							if (folder != null && !"".equals(folder)) {
								localFile = folder + '/' + localFile;
							}
							callbackTask.execute(new AssetFileDescriptor[] { getAssets().openFd(localFile) });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfo = null;
							if (handler != null) {
								handler.post(new Audio208547_AssetOpenErrorRunnable(this, item));
							}
						}
					} else {
						FileInfoTask callbackTask = new FileInfoTask(callback);
						trackInfoTask = callbackTask;
						callbackTask.execute(new String[] { item.url });
					}
				}
			} else {
				if (handler != null) {
					handler.post(new Audio208547_MissingTrackInfoRunnable(this));
				}
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		// The pending request is cleared whatever the result.
		pendingType = -1;
		pendingIndex = -1;
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Send the service the list, in case it is new.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// With no playlist, the service is asked to play index 0.
					intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {

				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {

				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

			} else if (id == R.id.prev) {
				// Prev and Next go to the service only while it plays this playlist. Otherwise
				// they just move the local cursor and redraw the list.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}

				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				PlaybackOrder originalPlaybackOrder = getPlaybackOrder();
				if (originalPlaybackOrder == PlaybackOrder.SEQUENTIAL) {
					String toastMessage = getString(R.string.audio_shuffle_is_on);
					setPlaybackOrder(PlaybackOrder.SHUFFLE, toastMessage);

				} else {
					String toastMessage = getString(R.string.audio_shuffle_is_off);
					setPlaybackOrder(PlaybackOrder.SEQUENTIAL, toastMessage);

				}

			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF: {
						String toastMessage = getString(R.string.repeating_current_song);
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, toastMessage);
						break;
					}
					case ONE_TRACK: {
						String toastMessage = getString(R.string.repeating_all_songs);
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, toastMessage);
						break;
					}
					case ALL_TRACKS: {
						String toastMessage = getString(R.string.repeat_is_off);
						setRepeatMode(Playlist.RepeatMode.OFF, toastMessage);
						break;
					}
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		savePosition();
		retainingInstance = false;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		boolean handled = false;
		// The menu item id holds the track index and the group id holds the action.
		if (index != -1) {
			handled = true;
			switch (item.getGroupId()) {
				case 1: {
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestRingtone(1, index);
						} else {
							requestWriteSettings(1, index);
						}
					}
					break;
				}
				case 2: {
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestRingtone(2, index);
						} else {
							requestWriteSettings(2, index);
						}
					}
					break;
				}
				case 3: {
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestRingtone(3, index);
						} else {
							requestWriteSettings(3, index);
						}
					}
					break;
				}
				case 4: {
					if (shareEnabled) {
						Intent sendIntent = null;
						if (playlist != null) {
							AudioItem playItem = playlist.getItem(index);
							if (playItem != null) {
								String listeningTo = getListeningText(playItem);
								if (listeningTo.length() == 0) {
									listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, appColor));
								}
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (sendIntent != null) {
							startActivity(sendIntent);
						}
					}
					break;
				}
				case 6: {
					if (playlist != null) {
						AudioItem playItem = playlist.getItem(index);
						if (playItem != null) {
							if (!playItem.trackType.isLive()) {
								pendingTrackInfo = playItem;
								showDialog(3);
							} else {
								pendingTrackInfo = playItem;
								showDialog(3);
							}
						}
					}

					break;
				}
				case 11: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLive()) {
							if (cacheService != null) {
								cacheService.download(audioItem.url, false, true);
							} else {
								Intent intent = new Intent("com.garnotec.ruqyahsyariyyahfullmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.FROM_URI", audioItem.url);
								intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.AUTOPLAY", true);
								startService(intent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				}
				case 12: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLive()) {
							if (cacheService != null) {
								cacheService.download(audioItem.url, false, false);
							} else {
								Intent intent = new Intent("com.garnotec.ruqyahsyariyyahfullmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.FROM_URI", audioItem.url);
								intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				}
				case 13: {
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.url);
						}
					}
					break;
				}
				case 14: {
					playTrack(index);

					getEventName();
					getActivityTitleForAnalytics();

					break;
				}
				case 15: {
					playTrack(index);

					getEventName();
					getActivityTitleForAnalytics();
					break;
				}
				case 16: {
					if (audioService != null && playlist != null) {
						boolean sameAsService = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
						if (sameAsService) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}
				case 17: {
					if (audioService != null && playlist != null) {
						boolean sameAsService = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
						if (sameAsService) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}
				case 18: {
					boolean changed = false;
					if (audioService != null && playlist != null) {
						boolean sameAsService = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
						if (sameAsService) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);

							if (cacheService != null) {
								// Setting the cached size to 0 marks the item as not downloaded in
								// the list.
								cacheService.setItemSize(playlist.getUrl(index), 0);
							}
							changed = true;
						} else if (cacheService != null) {
							cacheService.setItemSize(playlist.getUrl(index), 0);

							changed = true;
						}

						if (changed) {
							RecyclerView.Adapter adapter = playlistView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}

					break;
				}
				case 19: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteItem(audioItem.url);
							} else {
								Intent intent = new Intent("com.garnotec.ruqyahsyariyyahfullmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.FROM_URI", audioItem.url);
								startService(intent);
							}
						}
					}

					break;
				}
				default: {
					handled = super.onContextItemSelected(item);
				}
			}
		} else {

			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {

	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// On return, an expanded playlist is expanded again, and a saved one is reloaded if it is
		// more than a day old.
		if (playlistExpandable) {

			AdHelper.refresh();

			PlaylistStatus status = Audio208547_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startLoadPlaylist(86400000);
			}
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackInfo != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfo);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Register a receiver that only takes broadcasts sent from within this app
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// From API 33 a runtime receiver must state whether it is exported; NOT_EXPORTED keeps
		// these internal broadcasts away from other apps.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);
		// bindRequested keeps the service from being bound twice before the connection callback
		// arrives.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.garnotec.ruqyahsyariyyahfullmp3.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.STATE_CHANGED");
			filter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.POSITION_CHANGED");
			filter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.TRACK_CHANGED");
			filter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerAppReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.garnotec.ruqyahsyariyyahfullmp3.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerAppReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.garnotec.ruqyahsyariyyahfullmp3.Audio208547.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.Audio208547.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.Audio208547.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.Audio208547.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.Audio208547.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerAppReceiver(playlistReceiver, filter);
			}
		}

		refreshPlayback();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Saving is skipped while the manager is already saving or expanding, so its writes do not
		// overlap.
		if (playlistExpandable && !Audio208547_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistState();
		}

		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}

		// bindRequested is cleared only after a completed bind, so onStart can bind again.
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped so they are looked up fresh after the activity restarts.
		titleView = null;
		seekBar = null;

		stopRefreshAnim();
	}

	@Override
	protected void onToolbarSwatchReady(int titleColor, int bodyColor) {
		int originalColor = titleColor;

		if (originalColor != -1) {
			toolbarColor = originalColor;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyTheme(bodyColor);
	}

	private void applyTheme(int toolbarSwatch) {
		// -1 means no palette swatch, so the theme's toolbar colour is used. The secondary colour
		// falls back to the primary colour.
		if (toolbarSwatch == -1) {

			int primaryResid = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
			if (primaryResid != 0) {
				Context themeContext = ThemeUtils.themeContext(this, primaryResid);
				primaryColor = ThemeUtils.getThemeColor(themeContext);
			}
		} else {
			primaryColor = toolbarSwatch;
		}

		secondaryColor = primaryColor;
		int primaryResid = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
		if (primaryResid != 0) {
			Context themeContext = ThemeUtils.themeContext(this, primaryResid);
			secondaryColor = ThemeUtils.getThemeColorOrDefault(themeContext, primaryColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.primaryColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.primaryColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(this.primaryColor);
		}

	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);

	}

	@Override
	public void onTrackClick(int position) {

		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position >= 0) {

			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onTrackMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// The group ids here must match the cases in onContextItemSelected: 6 is info, 1
				// ringtone, 2 notification, 3 alarm and 4 share.
				int groupId = 6;
				menu.add(groupId, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled) {
				boolean hasPhone = hasPhone();
				if (hasPhone) {
					int groupId = 1;
					menu.add(groupId, index, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationEnabled) {
				int groupId = 2;
				menu.add(groupId, index, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				int groupId = 3;
				menu.add(groupId, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				int groupId = 4;

				menu.add(groupId, index, 0, R.string.audio_context_menu_share);
			}
		}
	}
}
