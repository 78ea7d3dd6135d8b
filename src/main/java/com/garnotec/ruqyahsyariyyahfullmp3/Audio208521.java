/*
 * Activity screen for one audio playlist: it lists the tracks in a RecyclerView and shows a
 * control bar with a seek bar, time labels and play, pause, prev, next, shuffle and repeat
 * buttons. It drives a bound AudioService by sending it action intents. The playlist comes from
 * Audio208521_PlaylistManager, which loads a saved JSON copy or expands the resource arrays, or
 * onCreate builds it directly from resources; PlaylistManagerReceiver then installs the result in
 * _playlist and pushes it to the service. Service state comes back as broadcasts to
 * AudioServiceReceiver, which updates the seek bar, title and buttons. Shuffle and repeat modes
 * are kept in a named SharedPreferences file, and the list scroll position is kept in per-activity
 * preferences.
 */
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

import com.garnotec.ruqyahsyariyyahfullmp3.AudioService.PlaybackState;
import com.garnotec.ruqyahsyariyyahfullmp3.CacheItem.CacheState;
import com.garnotec.ruqyahsyariyyahfullmp3.Playlist.AdvanceReason;
import com.garnotec.ruqyahsyariyyahfullmp3.Playlist.ExpandMode;
import com.garnotec.ruqyahsyariyyahfullmp3.Playlist.PlaybackOrder;
import com.garnotec.ruqyahsyariyyahfullmp3.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

public class Audio208521 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
	/**
	 * Joined after PL_FOLDER to form the expander's playlistId, both in expandPlaylist and in the
	 * synchronous build in onCreate, so the two paths produce the same id.
	 */
	private static final String PL_ID = "/playlist_684486_517578_208521";
	/**
	 * Prefix of the storage names used here: the cache data file (PL_FOLDER + "_cache.dat") passed
	 * to the cache service, and the playlist JSON file (PL_FOLDER + "_playlist.json") sent with
	 * every manager load, expand and save intent.
	 */
	public static final String PL_FOLDER = "Audio208521";
	/**
	 * Bundle keys for the track-info dialog fields; onSaveInstanceState writes them and onCreate
	 * reads them back, so an open dialog can be refilled after the activity is recreated.
	 */
	private static final String SELECTED_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String SELECTED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String SELECTED_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String SELECTED_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String SELECTED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String SELECTED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	/**
	 * Bundle key under which _lastTrackInfoLink7b is saved and restored.
	 */
	private static final String SELECTED_TRACK_INFO_LINK = "LastBad7Html";
	private static final String SELECTED_TRACK_INFO_LAST_SCROLL_Y = "TrackInfoScrollY";
	/**
	 * Bundle key for the AudioItem whose info was being fetched; if it is present on restore,
	 * onCreate loads the saved playlist with a maximum age of 0 instead of 24 hours.
	 */
	private static final String ACTIVE_TASK_INFO_ITEM = "GettingTrackInfo";
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATUS_TEXT = "StatusText";
	private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String STATE_NEED_REFRESH_IN_MENU = "NeedRefreshAction";
	private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	/**
	 * Keys in the activity's own preferences (getPreferences); savePlaylistState writes them and
	 * updateRecyclerView reads the list index back to restore the scroll position.
	 */
	private static final String ARG_PLAYLIST_LISTINDEX = "listIndex";
	private static final String ARG_PLAYLIST_CURRENTTRACK = "currentTrack";
	private static final String ARG_PLAYER_STATE = "playerState";
	private static final String ANALYTICS_CATEGORY = "Audio";
	/**
	 * PLAYLIST_MODE and REPEAT_MODE hold the enum name() of the shuffle and repeat modes inside
	 * the SHARED_PREF_NAME file, read back with valueOf in getShuffleMode and getRepeatMode.
	 */
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";
	private static final String SHARED_PREF_NAME = "com.garnotec.ruqyahsyariyyahfullmp3.AudioActivity";

	/**
	 * Toolbar background colour from onToolbarSwatchReady, also used to paint the music control
	 * bar.
	 */
	private int _toolbarColor;
	private String statusText;
	private AudioService _audioService;
	private AudioServiceReceiver _audioServiceReceiver;
	private boolean _cacheServiceBound;
	private AudioCacheService _audioCacheService;
	private SetRingtoneReceiver _setRingtoneReceiver;
	private PlaylistManagerReceiver _playlistManagerReceiver;
	/**
	 * Cancelled with interruption and cleared in onStop whenever it is set.
	 */
	private CacheCleanupTask _playlistLoadTask;
	private View _trackInfoView;
	/**
	 * Scroll offset of the track-info dialog's scroll view; saved only while the dialog is showing
	 * and reapplied by a posted scrollTo in onPrepareDialog.
	 */
	int _trackInfoScrollY;
	String _trackInfoTitle, _trackInfoAlbum, _trackInfoYear, _trackInfoArtist, _trackInfoDescription, _trackInfoShoutcast;
	/**
	 * Item whose info is being fetched; non-null only between the menu choice and showTrackInfo or
	 * a failure, and saved across recreation.
	 */
	AudioItem _getTrackInfo;
	/**
	 * Running info task; kept so the progress dialog's cancel listener and onDestroy can cancel
	 * it.
	 */
	TrackInfoTask _getTrackInfoTask;
	/**
	 * Compared against a track URL by hasNewHtml to decide whether live-stream metadata must be
	 * fetched again; volatile, so a read sees the latest write from any thread.
	 */
	volatile String _lastTrackInfoLink7b;
	/**
	 * _needsPlaylistRefresh is true only after a fresh create (no saved state); the first of
	 * updateRecyclerView or onServiceConnected that finds both playlist and service ready may call
	 * playTrackAt(0), then clears it. _retainingConfiguration is set in
	 * onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean _playlistIsExpandable, _needsPlaylistRefresh, _retainingConfiguration;
	/**
	 * -1 means not yet resolved; onCreate fills it from AppInfo.getAppColor once, and it is passed
	 * to AppInfo.getAppName for share text.
	 */
	int _accentColorIndex = -1;
	protected RecyclerView _recyclerView;
	protected LinearLayoutManager _layoutManager;
	/**
	 * Refresh menu item, non-null only while the menu exists and the playlist is expandable; the
	 * refresh spinner is attached to it as an action view.
	 */
	private MenuItem _refreshAction;
	/**
	 * _startProgressWhenReady records a spinner request made before _refreshAction existed, and
	 * onCreateOptionsMenu starts it. _needRefreshActionInMenu decides whether the refresh item
	 * stays in the menu at all.
	 */
	private boolean _startProgressWhenReady, _needRefreshActionInMenu;
	/**
	 * True while the track-info dialog is meant to be on screen; set by showTrackInfo and cleared
	 * by the dialog's OK and cancel handlers.
	 */
	boolean _showingTrackInfo;
	private Playlist _playlist;
	private CacheLoader _playlistAdapter;
	/**
	 * Permission request code and track index kept across the confirmation dialog, the system
	 * settings screen and the runtime permission prompt; -1 in either means nothing is pending.
	 */
	private int _pendingPermisionRequest = -1, _pendingPermissionTrack = -1;
	private SeekBar _seekBar;
	private TextView _currentTime;
	private TextView _totalTime;
	private TextView _nowPlaying;
	private ImageButton _playButton;
	private ImageButton _pauseButton;
	/**
	 * Read from PodcastPreferences in onStart.
	 */
	private PlayerType _playerType = PlayerType.STREAM;
	private Toast _toast = null;
	/**
	 * ARGB defaults used until applyColors replaces both from the theme or toolbar swatch.
	 */
	private int _primaryColor = 0xDFFFFFFF, _iconColor = 0xDFFFFFFF;
	/**
	 * _serviceIsBinding marks a bindService call still waiting for onServiceConnected, so onStart
	 * and playTrackAt do not bind twice; onStop clears both flags after unbinding.
	 */
	private boolean _serviceIsBound = false, _serviceIsBinding = false;
	/**
	 * Feature switches that decide which context-menu entries are added and which handlers act,
	 * and whether share is shown as an action-bar item.
	 */
	private boolean _displayRingtoneItem = true, _displayNotificationSoundItem = true, _displayAlarmSoundItem = true, _displayShareSongLinkItem = true, _showMenuShareActionBar = true;
	/**
	 * Current phase of the blink toggle: when true the next blink tick shows the current-time
	 * label, when false it hides it.
	 */
	private boolean _blink = false;
	/**
	 * Created with the activity on the main thread; used to post dialog and info work so it runs
	 * there.
	 */
	private final Handler _handler = new Handler();

	/**
	 * On connect, takes the cache service from the binder and switches it to this playlist's cache
	 * file. On disconnect, clears the bound flag and the adapter reference.
	 */
	private ServiceConnection _cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder binder) {
			_audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			_cacheServiceBound = true;
			_audioCacheService.switchCache(PL_FOLDER + "_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			_cacheServiceBound = false;
			_playlistAdapter = null;
		}
	};

	/**
	 * True only when the service is connected, a playlist is loaded and the service is playing
	 * from the same playlist; this gates the pause button, seek bar, seeking and whether prev/next
	 * go to the service.
	 */
	private boolean isPlaylistActive() {
		return _audioService != null && _playlist != null && _playlist.isSameAs(_audioService.getPlaylist());
	}

	/**
	 * Each tick flips the current-time label between visible and invisible, so it blinks while
	 * playback is paused; the Paused handlers call start and the Stopped, Playing and Preparing
	 * handlers call stop and then force the label visible.
	 */
	private BlinkController _blinkHandler = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (_currentTime != null) {
				if (_blink)
					_currentTime.setVisibility(View.VISIBLE);
				else
					_currentTime.setVisibility(View.INVISIBLE);

				_blink = !_blink;
			}
		}
	});

	/**
	 * Polls the service once a second: it sets the seek bar and time label from the position and
	 * reposts itself only while isPlaying is true, so the loop ends by itself when playback pauses
	 * or stops.
	 */
	private Runnable _updateTask = new Runnable() {
		@Override
		public final void run() {
			if (_audioService != null) {
				if (_seekBar != null) {
					final int currentPosition = _audioService.getPosition();
					// A position of -1 means the service has no position, so the label shows 0:00
					// instead of formatting -1.
					if (currentPosition != -1) {
						_seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						_seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}

					if (_audioService.isPlaying())
						_seekBar.postDelayed(_updateTask, 1000);
				}
			}
		}
	};

	/**
	 * Builds share text for an item. With title "Song", artist "A", no album and year "1999" the
	 * body is "Song (A, 1999)". When showsUrl() is true, a space and the URL are appended. With an
	 * empty title the body is the URL, or "" when there is none. The body is then placed in the
	 * listening_to string.
	 */
	private String describeItem(final AudioItem itemToShare) {
		String songTitle = "";
		if (itemToShare != null) {
			songTitle = itemToShare.title;
			if (songTitle != null && songTitle.length() > 0) {
				final String songArtist = itemToShare.artist;
				final String songAlbum = itemToShare.album;
				final String songYear = itemToShare.year;
				final boolean gotSongArtist = songArtist != null && songArtist.length() > 0;
				final boolean gotSongAlbum = songAlbum != null && songAlbum.length() > 0;
				final boolean gotSongYear = songYear != null && songYear.length() > 0;
				// Parentheses are added only if at least one of artist, album and year is
				// non-empty, and commas go only between the parts present; with only an album "X"
				// the result is "Song (X)".
				if (gotSongArtist || gotSongAlbum || gotSongYear) {
					songTitle += " (";
					if (gotSongArtist) {
						songTitle += songArtist;
						if (gotSongAlbum)
							songTitle += ", " + songAlbum;
						if (gotSongYear)
							songTitle += ", " + songYear;
					} else if (gotSongAlbum) {
						songTitle += songAlbum;
						if (gotSongYear)
							songTitle += ", " + songYear;
					} else if (gotSongYear) {
						songTitle += songYear;
					}

					songTitle += ")";
				}

				// A URL-only suffix is added even when the title has no details: "Song" with a URL
				// u gives "Song u".
				if (itemToShare.showsUrl()) {
					if (songTitle.length() > 0)
						songTitle += " ";
					songTitle += itemToShare.url;
				}
			} else {
				// No title: fall back to the URL itself, or an empty body when the URL is null or
				// empty.
				songTitle = itemToShare.url;
				if (songTitle == null || songTitle.length() == 0) {
					songTitle = "";
				} else {
					songTitle = itemToShare.url;
				}
			}
		}

		// The body is always wrapped in the listening_to format string, so the result carries that
		// string's fixed text even when the body is empty.
		return getString(R.string.listening_to, songTitle);
	}

	@Override
	public void onTrackClick(final int trackIndex) {
		if (trackIndex >= 0) {
			playTrackAt(trackIndex);

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onTrackMenu(final ContextMenu menu, final int trackIndex) {
		if (_playlist != null && _playlist.isValidIndex(trackIndex)) {
      final AudioItem currentAudioItem = _playlist.getItem(trackIndex);

      if (currentAudioItem != null ) {
        menu.setHeaderTitle(currentAudioItem.title);
        menu.add(MENU_GROUP_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
      }

			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

        // The ringtone entry also needs telephony, since hasTelephony is false on devices whose
        // phone type is NONE.
        if (_displayRingtoneItem && hasTelephony()) {
				menu.add(MENU_GROUP_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}

			if (_displayNotificationSoundItem) {
				menu.add(MENU_GROUP_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}

			if (_displayAlarmSoundItem) {
				menu.add(MENU_GROUP_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (_displayShareSongLinkItem) {
				menu.add(MENU_GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final int menuItemIndex = item.getItemId();
		boolean stopHere = true;
		// Ids of -1 did not come from onTrackMenu, so they are passed to super.
		if (menuItemIndex != -1) {
			switch (item.getGroupId()) {
				case MENU_GROUP_RINGTONE:
					// Two-step flow for all three sound types: without WRITE_SETTINGS (Android M
					// and later), the user is first sent to the system settings screen and
					// onActivityResult resumes here. With it, the storage permission is checked
					// next.
					if (_displayRingtoneItem) {
            if (canWriteSettings()) {
              requestWritePermissionThenSet(PERMISSION_SET_RINGTONE, menuItemIndex);
            } else
              requestWriteSettingsPermission(PERMISSION_SET_RINGTONE, menuItemIndex);
          }
					break;
				case MENU_GROUP_NOTIFICATION:
					if (_displayNotificationSoundItem) {
            if (canWriteSettings()) {
              requestWritePermissionThenSet(PERMISSION_SET_NOTIFICATION_SOUND, menuItemIndex);
            } else
              requestWriteSettingsPermission(PERMISSION_SET_NOTIFICATION_SOUND, menuItemIndex);
          }
					break;
				case MENU_GROUP_ALARM:
					if (_displayAlarmSoundItem) {
            if (canWriteSettings()) {
          		requestWritePermissionThenSet(PERMISSION_SET_ALARM_SOUND, menuItemIndex);
            } else
              requestWriteSettingsPermission(PERMISSION_SET_ALARM_SOUND, menuItemIndex);
          }
					break;
				// Shares the chosen track as plain text through an ACTION_SEND chooser target. A
				// null item or a missing playlist shows an error toast and sends nothing.
				case MENU_GROUP_SHARE:
					if (_displayShareSongLinkItem) {
						String alarmTitle = null;
						Intent shareIntent = null;
						if (_playlist != null) {
							AudioItem itemToShare = _playlist.getItem(menuItemIndex);
							if (itemToShare != null) {
								alarmTitle = describeItem(itemToShare);
								// Fallback when describeItem produced nothing: the share text
								// names the app instead of the track.
								if (alarmTitle.length() == 0)
									alarmTitle = getString(R.string.listening_to, AppInfo.getAppName(Audio208521.this, _accentColorIndex));
								shareIntent = new Intent(android.content.Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, alarmTitle);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null)
							startActivity(shareIntent);
					}
					break;
				case MENU_GROUP_PLAY:
					playTrackAt(menuItemIndex);
          getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				case MENU_GROUP_PLAY_FROM_BEGINNING:
					playTrackAt(menuItemIndex);
          getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				// Downloads the track with autoplay on. When the cache service is not bound, the
				// same request goes as a DOWNLOAD intent whose AUTOPLAY extra is true. The preload
				// group below uses false in both places.
				case MENU_GROUP_CACHE:
					{
						if (_playlist != null) {
							final AudioItem audioItem = _playlist.getItem(menuItemIndex);
							// Live streams and items that are not downloadable are skipped.
							if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLive()) {
								if (_audioCacheService != null) {
									_audioCacheService.download(audioItem.url, false, true);
								} else {
									final Intent fileLoaderServiceIntent = new Intent("com.garnotec.ruqyahsyariyyahfullmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									fileLoaderServiceIntent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.FROM_URI", audioItem.url);
									fileLoaderServiceIntent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.AUTOPLAY", true);
									startService(fileLoaderServiceIntent);
								}

								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							}
						}
					}
					break;
				// Same as the cache case but with autoplay false, so the file is only fetched
				// ahead of time.
				case MENU_GROUP_PRELOAD:
					if (_playlist != null) {
						final AudioItem audioItem = _playlist.getItem(menuItemIndex);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLive()) {
							if (_audioCacheService != null) {
								_audioCacheService.download(audioItem.url, false, false);
							} else {
								final Intent fileLoaderServiceIntent = new Intent("com.garnotec.ruqyahsyariyyahfullmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								fileLoaderServiceIntent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.FROM_URI", audioItem.url);
								fileLoaderServiceIntent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.AUTOPLAY", false);
								startService(fileLoaderServiceIntent);
							}
						}
					}
					break;
				// Cancelling needs a bound cache service; there is no intent fallback.
				case MENU_GROUP_CANCEL_CACHE:
					if (_playlist != null && _audioCacheService != null) {
						final AudioItem audioItem = _playlist.getItem(menuItemIndex);
						if (audioItem != null) {
							_audioCacheService.cancelDownload(audioItem.url);
						}
					}
					break;
				// Pause, stop and rewind act only when this screen's playlist is the one in the
				// service and the chosen row is its current track; each resets startIndex and
				// turns autoplay off before the action.
				case MENU_GROUP_PAUSE:
					if (_audioService != null && _playlist != null) {
						if(_playlist.isSameAs(_audioService.getPlaylist()) && _playlist.isCurrentIndex(menuItemIndex)) {
							// we are currently playing items from this activitys current playlist
							// so this items state may have changed to Paused
							_audioService.startIndex = 0;
							_audioService.setAutoPlay(false);
							final Intent fileLoaderServiceIntent = new Intent(_audioService.getPauseAction(), null, this, _audioService.getClass());
							startService(fileLoaderServiceIntent);
						}
					}
					break;
				case MENU_GROUP_STOP:
					if (_audioService != null && _playlist != null) {
						if(_playlist.isSameAs(_audioService.getPlaylist()) && _playlist.isCurrentIndex(menuItemIndex)) {
							// we are currently playing items from this activitys current playlist
							_audioService.startIndex = 0;
							_audioService.setAutoPlay(false);
							final Intent fileLoaderServiceIntent = new Intent(_audioService.getStopAction(), null, this, _audioService.getClass());
							startService(fileLoaderServiceIntent);
						}
					}
					break;
				// For the current track, seeks to 0 and records a size of 0 for its cache entry.
				// For other tracks, only the cache entry is reset. Either way the adapter is
				// refreshed so the row redraws.
				case MENU_GROUP_REWIND:
					if (_audioService != null && _playlist != null) {
						boolean updateAdapter = false;
						if(_playlist.isSameAs(_audioService.getPlaylist()) && _playlist.isCurrentIndex(menuItemIndex)) {
							// we are currently playing items from this activitys current playlist
							_audioService.startIndex = 0;
							_audioService.setAutoPlay(false);
							_audioService.seekTo(0);
							if (_audioCacheService != null) {
								_audioCacheService.setItemSize(_playlist.getUrl(menuItemIndex), 0);
							}

							updateAdapter = true;
						} else if (_audioCacheService != null) {
							_audioCacheService.setItemSize(_playlist.getUrl(menuItemIndex), 0);
							updateAdapter = true;
						}

						if (updateAdapter) {
							final RecyclerView.Adapter adapter = _recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Deletes the cached copy directly when bound; otherwise sends a DELETE intent to
				// the cache service carrying the URL.
				case MENU_GROUP_CLEAR_CACHE:
					if (_playlist != null) {
						final AudioItem audioItem = _playlist.getItem(menuItemIndex);
						if (audioItem != null) {
							if (_audioCacheService != null) {
								_audioCacheService.deleteItem(audioItem.url);
							} else {
								final Intent fileLoaderServiceIntent = new Intent("com.garnotec.ruqyahsyariyyahfullmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								fileLoaderServiceIntent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.FROM_URI", audioItem.url);
								startService(fileLoaderServiceIntent);
							}
						}
					}
					break;
				// Stores the item and opens the progress dialog; onPrepareDialog for
				// DIALOG_GET_TRACK_INFO then starts the task that fetches its info.
				case MENU_GROUP_TRACK_INFO:
					if (_playlist != null) {
						final AudioItem trackInfoItem = _playlist.getItem(menuItemIndex);
						if (trackInfoItem != null) {
							trackInfoItem.trackType.isLive();
              _getTrackInfo = trackInfoItem;
              showDialog(DIALOG_GET_TRACK_INFO);
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
		} else {
			stopHere = false;
		}

		if (stopHere) {
			return true;
		} else {
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		switch (item.getItemId()) {
			case R.id.share:
				String link = "";
				// The service's title is used unless it is empty or equals the no_track
				// placeholder; the current item's URL is appended when showsUrl() allows it.
				if (_audioService != null && _audioService.hasTrack()) {
					String title = _audioService.getTitle();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
						link = getString(R.string.listening_to, title);
					final AudioItem audioItem = _audioService.getCurrentItem();
					if (audioItem != null && audioItem.showsUrl()) {
						if (link.length() > 0)
							link += " ";
						link += audioItem.url;
					}
				} else if (_playlist != null && _playlist.getCurrentIndex() != -1) {
					link = describeItem(_playlist.getCurrentItem());
				}

				if (link.length() == 0)
					link = getString(R.string.listening_to, AppInfo.getAppName(Audio208521.this, _accentColorIndex));

				final Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, link);
				startActivity(sendIntent);

				consumed = true;
				break;
			case R.id.stop:
				if (_audioService != null) {
					final Intent intent = new Intent(_audioService.getStopAction(), null, this, _audioService.getClass());
					startService(intent);
				}

				consumed = true;
				break;
			case R.id.refresh:
				savePlaylistState();
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				consumed = true;
				break;
			// The shuffle entries change the mode but leave consumed false, so the return value
			// comes from super.
			case R.id.shuffle_mode_off:
				setShuffleMode(PlaybackOrder.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(PlaybackOrder.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				if (_playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (_playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (_playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					consumed = true;
				}
				break;
			// Only shows the no-current-track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consumed = true;
				break;
			default:
				break;
		}

		// Returns true for consumed entries, otherwise whatever super returns.
		boolean result;
		if (consumed)
			result = true;
		else
			result = super.onOptionsItemSelected(item);

		return result;
	}

	/**
	 * SEQUENTIAL and unknown modes reset the shuffle drawable and tint it with the icon colour.
	 * SHUFFLE only changes the tint to the primary colour and keeps the drawable.
	 */
	private void updateShuffleIndicator(PlaybackOrder mode) {
		final ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (mode) {
				case SEQUENTIAL:
				{
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(_iconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE:
					shuffleIndicator.setColorFilter(_primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(_iconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * OFF uses the plain repeat icon in the icon colour. ONE_TRACK switches to the repeat-one
	 * icon. ALL_TRACKS keeps the plain icon. Both active modes end up tinted with the primary
	 * colour.
	 */
	private void updateRepeatIndicator(RepeatMode mode) {
		final ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (mode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(_iconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(_primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(_primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(_iconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the order to the local playlist and to the service's playlist, updates the
	 * indicator, saves the mode name, and shows the message if there is one. The local list is
	 * reshuffled whenever SHUFFLE is chosen.
	 */
	private void setShuffleMode(PlaybackOrder shuffleMode, String forMessage) {
		if (_playlist != null) {
			_playlist.playbackOrder = shuffleMode;
			if (shuffleMode == PlaybackOrder.SHUFFLE)
				_playlist.shuffle();
		}

		Playlist servicePlaylist = null;
		if (_audioService != null)
			servicePlaylist = _audioService.getPlaylist();

		// The service's list is reshuffled only when there is no local playlist or
		// servicePlaylist.matches(_playlist) is false; otherwise only its order flag changes.
		if (servicePlaylist != null) {
			servicePlaylist.playbackOrder = shuffleMode;
			if (shuffleMode == PlaybackOrder.SHUFFLE) {
				if (_playlist == null || !servicePlaylist.matches(_playlist))
					servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);

		// commit writes synchronously, so getShuffleMode and onPrepareOptionsMenu read the new
		// value right away.
		SharedPreferences prefs = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				prefsEdit.putString(PLAYLIST_MODE, shuffleMode.name());
				prefsEdit.commit();
			}
		}

		if (forMessage != null && forMessage.length() > 0)
			showToast(forMessage);
	}

	/**
	 * Same pattern as setShuffleMode: the service and the local playlist get the mode, the
	 * indicator is updated, the name is saved and an optional toast is shown.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String forMessage) {
		if (_audioService != null)
			_audioService.setRepeatMode(repeatMode);

		if (_playlist != null)
			_playlist.repeatMode = repeatMode;

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				prefsEdit.putString(REPEAT_MODE, repeatMode.name());
				prefsEdit.commit();
			}
		}

		if (forMessage != null && forMessage.length() > 0)
			showToast(forMessage);
	}

	/**
	 * Asks the playlist manager to load the saved JSON copy, passing a maximum age in
	 * milliseconds. The reply comes back to PlaylistManagerReceiver as PLAYLIST_LOADED, or as
	 * PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
	 */
	private void loadPlaylistWithMaxAge(long maxAge) {
		// load previous saved playlist
		final Intent fetchPlaylistService = new Intent("com.garnotec.ruqyahsyariyyahfullmp3.Audio208521.PlaylistManager.action.LOAD", null, this, Audio208521_PlaylistManager.class);
		fetchPlaylistService.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME", PL_FOLDER + "_playlist.json");
		fetchPlaylistService.putExtra(PLAYLIST_MAX_AGE, maxAge);
		startService(fetchPlaylistService);
	}

	/**
	 * Starts an asynchronous rebuild from the resource arrays. An empty playlist carrying the id,
	 * the saved modes and this class name is handed to the manager first. The intent then names
	 * the files, titles, descriptions and track-types arrays and asks for the result to be saved.
	 */
	private void expandPlaylist() {
		// refresh playlist
		final Intent expandPlaylistService = new Intent("com.garnotec.ruqyahsyariyyahfullmp3.Audio208521.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio208521_PlaylistManager.class);
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = PL_FOLDER + PL_ID;
		expander.expandMode = ExpandMode.AUTOMATIC;
		expander.playbackOrder = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		// The built playlist is the template that the manager expands; the expanded result is read
		// back with getPlaylist when PLAYLIST_EXPANDED arrives.
		final Playlist newPlaylist = expander.build();
		// The template goes to the manager through its static setter before the intent is sent;
		// savePlaylist hands the list over the same way.
		Audio208521_PlaylistManager.setPlaylist(newPlaylist);
		// The four array ids refer to the same resource arrays that the synchronous build in
		// onCreate reads.
		expandPlaylistService.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio208521_track_files);
		expandPlaylistService.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio208521_track_titles);
		expandPlaylistService.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio208521_track_descriptions);
		expandPlaylistService.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio208521_track_types);
		expandPlaylistService.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME", PL_FOLDER + "_playlist.json");
		expandPlaylistService.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandPlaylistService);
		startRefreshAnimation();
	}

	private void savePlaylist() {
		final Intent savePlaylistService = new Intent("com.garnotec.ruqyahsyariyyahfullmp3.Audio208521.PlaylistManager.action.SAVE", null, this, Audio208521_PlaylistManager.class);
		savePlaylistService.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME", PL_FOLDER + "_playlist.json");
		Audio208521_PlaylistManager.setPlaylist(_playlist);
		startService(savePlaylistService);
	}

	/**
	 * Makes trackIndex current and, when the service is connected, sends it the play action with
	 * that index. If the service is not bound yet, it binds with the same intent. Nothing is sent
	 * when the adapter has no item at that index or the service is absent.
	 */
	private void playTrackAt(int trackIndex) {
		if (_playlist != null)
			_playlist.setCurrentIndex(trackIndex);

		AudioItem currentTrackItem = null;
		// The adapter is looked up through _recyclerView, which onCreate sets; updateRecyclerView
		// installs the adapter.
		final PlaylistAdapter audioListAdapter = (PlaylistAdapter)_recyclerView.getAdapter();
		if (audioListAdapter != null)
			currentTrackItem = audioListAdapter.getItem(trackIndex);

		// The service receives this screen's playlist before the play intent, so the index in the
		// intent refers to the same list.
		if (currentTrackItem != null && _audioService != null) {
			_audioService.setPlaylist(_playlist);
			_audioService.startIndex = 0;
			_audioService.setAutoPlay(false);
			Intent intent = new Intent(_audioService.getPlayAction(), null, this, _audioService.getClass());
			intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Clearing the cached title view makes updateSeekBar reload the title from the
			// service, because it only calls setTrackTitle while _nowPlaying is null.
			_nowPlaying = null;

			// When already bound, the seek bar is refreshed right away; otherwise
			// onServiceConnected refreshes it.
			if (!_serviceIsBound) {
				_serviceIsBinding = true;
				bindService(intent, _serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Play and pause occupy the same spot: pause shows only when playback is running and
	 * isPlaylistActive is true, and play shows otherwise. Both views are looked up lazily and
	 * cached.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlaylistActive();

		if (_playButton == null)
			_playButton = (ImageButton)findViewById(R.id.play);

		if (_playButton != null) {
			if (showPause) {
				if (_playButton != null)
					_playButton.setVisibility(View.GONE);
			} else {
				if (_playButton != null)
					_playButton.setVisibility(View.VISIBLE);
			}
		}

		if (_pauseButton == null)
			_pauseButton = (ImageButton)findViewById(R.id.pause);

		if (_pauseButton != null) {
			if (showPause)
				_pauseButton.setVisibility(View.VISIBLE);
			else
				_pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Also stores the text in statusText, which onSaveInstanceState saves and the Stopped and
	 * now-playing handlers compare with the no_track placeholder.
	 */
	private void setTrackTitle(final String newTitle) {
		statusText = newTitle;
		if (_nowPlaying == null)
			_nowPlaying = (TextView)findViewById(R.id.track_title);
		if (_nowPlaying != null)
			_nowPlaying.setText(newTitle);
	}

	/**
	 * Looks the label up lazily and caches it; onStop does not clear this cache, unlike
	 * _nowPlaying and _seekBar.
	 */
	private void setCurrentTimeText(final String newText) {
		if (_currentTime == null)
			_currentTime = (TextView)findViewById(R.id.time_current);
		if (_currentTime != null)
			_currentTime.setText(newText);
	}

	private void setTotalTimeText(final String newText) {
		if (_totalTime == null)
			_totalTime = (TextView)findViewById(R.id.time_total);
		if (_totalTime != null)
			_totalTime.setText(newText);
	}

	/**
	 * Re-finds the seek bar on each call, since onStop clears it. It enables the bar only for the
	 * active playlist, loads duration, position and title from the service, starts the one-second
	 * update loop while playing, and attaches the drag listener.
	 */
	private void updateSeekBar() {

		_seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (_seekBar != null) {
			// When another playlist is playing, the bar is disabled and left unchanged, so this
			// screen cannot seek another list's track.
			if (_audioService != null && isPlaylistActive()) {
				_seekBar.setEnabled(true);

				if (_audioService.hasTrack()) {
					// The bar's maximum is the duration in the same units as getPosition, so
					// progress maps to a position; -1 from either shows as 0:00.
					_seekBar.setMax(_audioService.getDuration());

					if (_nowPlaying == null)
						setTrackTitle(_audioService.getTitle());

					int currentPosition = _audioService.getPosition();
					if (currentPosition != -1) {
						_seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						_seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int currentDuration = _audioService.getDuration();
					if (currentDuration != -1) {
						setTotalTimeText(TimeFormatter.format(currentDuration));
					} else {
						setTotalTimeText("0:00");
					}

					if (_audioService.isPlaying())
						_seekBar.postDelayed(_updateTask, 1000);
				} else {
					_seekBar.setProgress(0);
				}

				// Only user drags act: the service seeks only while this playlist is active, but
				// the time label follows the thumb either way.
				_seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
															@Override
															public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
																if (fromUser && _audioService != null) {
																	if (isPlaylistActive())
																		_audioService.seekTo(progress);

																	setCurrentTimeText(TimeFormatter.format(progress));
																}
															}

															@Override
															public void onStartTrackingTouch(SeekBar seekBar) {
															}

															@Override
															public void onStopTrackingTouch(SeekBar seekBar) {
															}
														}
				);

				updatePlayPauseButtons(_audioService.isPlaying());
			} else {
				_seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Records the pending request and asks the user to grant WRITE_SETTINGS. OK opens the system
	 * screen for this app, and onActivityResult resumes the request. Cancel, any other button or
	 * dismissing the dialog clears both pending values.
	 */
	private void requestWriteSettingsPermission(final int settingType, final int selectedItemIndex) {
		_pendingPermisionRequest = settingType;
		_pendingPermissionTrack = selectedItemIndex;

    showConfirmDialog(
					getString(R.string.write_settings_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(final DialogInterface dialog, final int buttonId) {
							switch (buttonId) {
								case DialogInterface.BUTTON_POSITIVE:
                // send the user to the system screen that manages write settings
                final Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // The package: URI opens the settings page for this app only.
                writeSettingsIntent.setData(Uri.parse("package:com.garnotec.ruqyahsyariyyahfullmp3"));
                // REQUEST_CODE_MANAGE_WRITE_SETTINGS (50) is the code onActivityResult checks for.
                startActivityForResult(writeSettingsIntent, REQUEST_CODE_MANAGE_WRITE_SETTINGS);
                break;
								case DialogInterface.BUTTON_NEGATIVE:
                Audio208521.this._pendingPermisionRequest = -1;
								Audio208521.this._pendingPermissionTrack = -1;
								break;
								default:
                Audio208521.this._pendingPermisionRequest = -1;
								Audio208521.this._pendingPermissionTrack = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							Audio208521.this._pendingPermisionRequest = -1;
							Audio208521.this._pendingPermissionTrack = -1;
						}
					}
			);
		}

	/**
	 * Records the pending request, then either requests WRITE_EXTERNAL_STORAGE (first showing an
	 * explanation when the system asks for one) or, if already granted, sets the sound at once and
	 * clears the pending values.
	 */
	private void requestWritePermissionThenSet(final int setType, final int selectedItemIndex) {
		_pendingPermisionRequest = setType;
		_pendingPermissionTrack = selectedItemIndex;

		// The permission request code is setType itself (1, 2 or 3), so onRequestPermissionsResult
		// can tell which sound type was asked for.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(final DialogInterface dialog, final int buttonId) {
								switch (buttonId) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio208521.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, _pendingPermisionRequest);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										Audio208521.this._pendingPermisionRequest = -1;
										Audio208521.this._pendingPermissionTrack = -1;
										break;
									default:
										Audio208521.this._pendingPermisionRequest = -1;
										Audio208521.this._pendingPermissionTrack = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								Audio208521.this._pendingPermisionRequest = -1;
								Audio208521.this._pendingPermissionTrack = -1;
							}
						}
				);
			} else {
				// No explanation is needed, so the system prompt is shown directly with setType as
				// its request code.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, setType);
			}
		} else {
			switch (setType) {
				case PERMISSION_SET_RINGTONE:
					setAsRingtone(selectedItemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_SET_NOTIFICATION_SOUND:
					setAsRingtone(selectedItemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_SET_ALARM_SOUND:
					setAsRingtone(selectedItemIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			// The request was completed here, so nothing is left for the result callbacks.
			_pendingPermisionRequest = -1;
			_pendingPermissionTrack = -1;
		}
	}

	/**
	 * Maps a RingtoneManager type to its label for error toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String ringtoneTypeName;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				ringtoneTypeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				ringtoneTypeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				ringtoneTypeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return ringtoneTypeName;
	}

	/**
	 * Checks, in order, that external storage is mounted, that there is a playlist, that the index
	 * is valid, that the track is not live, and that a ringtone needs telephony. If all pass, it
	 * starts SetRingtoneService with the item, the playlist folder and the type. Each failed check
	 * shows its own toast.
	 */
	private void setAsRingtone(final int selectedItemIndex, final int ringtoneType) {
		final String state = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED counts as writable; read-only or absent storage stops here with a
		// toast.
		boolean audioFileWriteable = Environment.MEDIA_MOUNTED.equals(state);
		if (audioFileWriteable) {
			AudioItem soundItem = null;
			if (_playlist != null) {
				if (_playlist.isValidIndex(selectedItemIndex)) {
					soundItem = _playlist.getItem(selectedItemIndex);
				}

				if (soundItem != null) {
					if (soundItem.trackType.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						final Intent setRingtoneService = new Intent(this, SetRingtoneService.class);
						setRingtoneService.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.SetRingtoneService.AUDIO_ITEM", soundItem);
						setRingtoneService.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.SetRingtoneService.AUDIO_FOLDER", _playlist.folder);
						setRingtoneService.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(setRingtoneService);

					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Creates the adapter on the first call and only swaps its playlist afterwards. It then
	 * scrolls to the row saved by savePlaylistState and, on a fresh start, may begin playback.
	 */
	private void updateRecyclerView() {
		if (_recyclerView != null) {
			if (_recyclerView.getAdapter() == null) {
				_recyclerView.setAdapter(new PlaylistAdapter(this, this, this, _playlist, R.layout.audio_list_row_audio208521));
			} else {
				final PlaylistAdapter adapter = (PlaylistAdapter) _recyclerView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(_playlist);
			}

			// The saved index comes from getPreferences, so it belongs to this activity alone;
			// with nothing saved it scrolls to row 0.
			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				final int currentIndex = prefs.getInt(ARG_PLAYLIST_LISTINDEX, 0);
				if (_layoutManager != null)
					_layoutManager.scrollToPosition(currentIndex);
			}
			if (_needsPlaylistRefresh && _playlist != null && _audioService != null) {
				final boolean playlistSame = _playlist.isSameAs(_audioService.getPlaylist());
				// && binds tighter than ||, so this reads isStopped() || (isPaused() &&
				// !playlistSame): a stopped service always starts track 0, and a paused one does
				// only if it was paused on another playlist.
				if (_audioService.isStopped() || _audioService.isPaused() && !playlistSame)
					playTrackAt(0);
				_needsPlaylistRefresh = false;
			}
		}
	}

	/**
	 * Both buttons share confirmListener, which tells them apart by buttonId; back or a tap
	 * outside goes to cancelListener instead.
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener confirmListener, final DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, confirmListener).setNegativeButton(android.R.string.cancel, confirmListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Before Android M, writing system settings needs no runtime grant, so this returns true
	 * there.
	 */
	private boolean canWriteSettings() {
    boolean hasPermission = true;

    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        hasPermission = Settings.System.canWrite(this);
    }

    return hasPermission;
  }

	/**
	 * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE returns false.
	 */
	private boolean hasTelephony() {
		final TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Reads the saved name, defaulting to SEQUENTIAL; valueOf throws IllegalArgumentException for
	 * a name that is not a PlaybackOrder.
	 */
	private PlaybackOrder getShuffleMode() {
		PlaybackOrder shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
			shuffleMode = PlaybackOrder.valueOf(prefs.getString(PLAYLIST_MODE, PlaybackOrder.SEQUENTIAL.name()));

		// getString has a non-null default and valueOf never returns null, so this fallback runs
		// only when getSharedPreferences returned null.
		if (shuffleMode == null) {
			if (_playlist != null)
				shuffleMode = _playlist.playbackOrder;
			else if (_audioService != null)
				shuffleMode = _audioService.getPlaybackOrder();
			else
				shuffleMode = PlaybackOrder.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * Same scheme as getShuffleMode, defaulting to OFF, with the same null-preferences fallback
	 * chain.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
			repeatMode = RepeatMode.valueOf(prefs.getString(REPEAT_MODE, RepeatMode.OFF.name()));

		if (repeatMode == null) {
			if (_playlist != null)
				repeatMode = _playlist.repeatMode;
			else if (_audioService != null)
				repeatMode = _audioService.getRepeatMode();
			else
				repeatMode = RepeatMode.OFF;
		}

		return repeatMode;
	}

	/**
	 * Puts an indeterminate ProgressBar in place of the refresh item. If the menu is not built
	 * yet, the request is stored in _startProgressWhenReady and onCreateOptionsMenu starts it.
	 */
	private void startRefreshAnimation() {
		if (_refreshAction != null) {
			android.support.v4.view.MenuItemCompat.setActionView(_refreshAction, new android.widget.ProgressBar(this));
			_startProgressWhenReady = false;
		} else {
			_startProgressWhenReady = true;
		}
	}

	/**
	 * Removing the action view restores the plain refresh icon; the deferred flag is cleared
	 * either way.
	 */
	private void stopRefreshAnimation() {
		if (_refreshAction != null)
			android.support.v4.view.MenuItemCompat.setActionView(_refreshAction, (View) null);
		_startProgressWhenReady = false;
	}

	/**
	 * Reuses one Toast, so a quick series of shuffle or repeat taps replaces the text instead of
	 * queueing toasts; null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (_toast == null)
				_toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (_toast != null) {
				_toast.setText(message);
				_toast.show();
			}
		}
	}

	/**
	 * Saves the first fully visible row (0 when none is fully visible, as
	 * findFirstCompletelyVisibleItemPosition then returns -1) and, with a playlist, its player
	 * state name and current track index.
	 */
	private void savePlaylistState() {
		if (_layoutManager != null) {
			// The row index, not the pixel offset, is kept, so on return updateRecyclerView
			// scrolls so that this row is showing.
			int currentIndex = _layoutManager.findFirstCompletelyVisibleItemPosition();
			if (currentIndex == -1)
				currentIndex = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {
					ed.putInt(ARG_PLAYLIST_LISTINDEX, currentIndex);
					if (_playlist != null) {
						ed.putString(ARG_PLAYER_STATE, _playlist.playerState.name());
						ed.putInt(ARG_PLAYLIST_CURRENTTRACK, _playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	/**
	 * Display rotation captured in onCreate; -1 until then.
	 */
	private int _displayRotation = -1;

	private static boolean debugEnabled = true;

	/**
	 * One checker shared by every instance; isParentReachable asks it with this activity and the
	 * "material" key.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * Applies AudioService broadcasts to the controls. Every broadcast is ignored unless
	 * isPlaylistActive is true, so another screen's playback never changes this one.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			// Without this check a broadcast for another playlist would reset this screen's seek
			// bar and title.
			if (isPlaylistActive()) {
				if ("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.STATE_CHANGED".equals(action)) {
					final String state = intent.getStringExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.STATE");
					intent.getIntExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.PLAYER_TYPE", 0);

					// The STATE extra must be a PlaybackState name; valueOf throws for null or an
					// unknown value.
					final PlaybackState audioState = PlaybackState.valueOf(state);
					switch (audioState) {
						case Stopped: {
							if (_seekBar == null)
								_seekBar = (SeekBar)findViewById(R.id.seekbar);
							if (_seekBar != null)
								_seekBar.setProgress(0);

							setCurrentTimeText("0:00");

							updatePlayPauseButtons(false);

							if (_blinkHandler != null && _currentTime != null) {
								_blinkHandler.stop();
								_currentTime.setVisibility(View.VISIBLE);
							}

							// The title is blanked only when real text is showing; null and the
							// no_track placeholder are left as they are.
							if (statusText == null || statusText.equals(getString(R.string.no_track))) {
								// do nothing
							} else {
								setTrackTitle("");
							}

							break;
						}
						case Playing: {
							updateSeekBar();

							updatePlayPauseButtons(true);

							if (_blinkHandler != null && _currentTime != null) {
								_blinkHandler.stop();
								_currentTime.setVisibility(View.VISIBLE);
							}
							break;
						}
						// While the next track prepares, the pause button is already shown and the
						// time restarts at 0:00.
						case Preparing: {
							if (_audioService != null)
								setTrackTitle(_audioService.getTitle());

							updatePlayPauseButtons(true);

							if (_blinkHandler != null && _currentTime != null) {
								_blinkHandler.stop();
								_currentTime.setVisibility(View.VISIBLE);
							}

							if (_seekBar != null)
									_seekBar.setProgress(0);

							setCurrentTimeText("0:00");
							break;
						}
						// Pause keeps the position but starts the blinking current-time label as
						// the paused cue.
						case Paused: {
							updatePlayPauseButtons(false);

							if (_blinkHandler != null)
								_blinkHandler.start();

							break;
						}
						default:
							break;
					}

					// Every state change redraws the list so the rows show the new per-track
					// state.
					RecyclerView.Adapter adapter = _recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else if ("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.POSITION_CHANGED".equals(action)) {
					if (_seekBar != null) {
						final int position = intent.getIntExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.SEEK_POSITION", 0);
						_seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if ("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// An empty text becomes the no_track placeholder. When the service is stopped,
					// any other text is replaced by "" unless the placeholder or nothing is
					// showing.
					String nowPlaying = intent.getStringExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.NOW_PLAYING_TEXT");
					if (nowPlaying == null || nowPlaying.length() == 0) {
						nowPlaying = getString(R.string.no_track);
					} else if (_audioService != null && _audioService.getPlaybackState() == PlaybackState.Stopped) {
						if (statusText == null || statusText.equals(getString(R.string.no_track))) {
							// do nothing
						} else {
							nowPlaying = "";
						}
					}

					setTrackTitle(nowPlaying);
				} else if ("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.ERROR".equals(action)) {
					// An error message replaces the title text; a missing message leaves the title
					// unchanged.
					final String message = intent.getStringExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.ERROR_MESSAGE");
					if (message != null)
						setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Receives nothing useful: its onReceive has an empty body.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(final Context context, final Intent intent) {
		}
	}

	/**
	 * Handles playlist manager results. LOADED and EXPANDED install the new playlist, reapply the
	 * saved modes, sync it with the service and redraw the list. NOT_LOADED starts an expansion,
	 * and ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if ("com.garnotec.ruqyahsyariyyahfullmp3.Audio208521.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before _playlist is replaced, so it compares the service with the old
				// list: true when the service has no playlist or holds the same one.
				boolean playlistMatchesService = _audioService != null && (_audioService.getPlaylist() == null || _audioService.getPlaylist().isSameAs(_playlist));
				RepeatMode repeat = getRepeatMode();
				PlaybackOrder shuffle = getShuffleMode();
				Playlist takenPlaylist = Audio208521_PlaylistManager.getPlaylist();
				if (takenPlaylist != null) {
					_playlist = takenPlaylist;
					_playlist.repeatMode = repeat;
					_playlist.playbackOrder = shuffle;
					syncPlaylistWithService(Audio208521.this, _playlist);
					updateRecyclerView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded list is written straight back so the saved copy carries the modes
					// just applied.
					savePlaylist();
					if (playlistMatchesService) {
						_audioService.setPlaylist(_playlist);
						_audioService.startIndex = 0;
					}

					// Once the new list is in place the seek bar is refreshed, and a paused
					// service restarts the blink.
					updateSeekBar();

					// sync service
					if (_audioService != null && isPlaylistActive()) {
						if (_audioService.getPlaybackState() == PlaybackState.Paused) {
							// activate blinking of currentTimeView
							if (_blinkHandler != null)
								_blinkHandler.start();
						}
					}
				}
			} else if ("com.garnotec.ruqyahsyariyyahfullmp3.Audio208521.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved copy (missing or older than the age limit), so the list is
				// rebuilt from resources.
				expandPlaylist();
			} else if ("com.garnotec.ruqyahsyariyyahfullmp3.Audio208521.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same installation as LOADED, but without saving, since the expand request
				// already asked the manager to save; the spinner stops afterwards.
				boolean playlistMatchesService = _audioService != null && (_audioService.getPlaylist() == null || _audioService.getPlaylist().isSameAs(_playlist));
				RepeatMode repeat = getRepeatMode();
				PlaybackOrder shuffle = getShuffleMode();
				Playlist takenPlaylist = Audio208521_PlaylistManager.getPlaylist();
				if (takenPlaylist != null) {
					_playlist = takenPlaylist;
					_playlist.repeatMode = repeat;
					_playlist.playbackOrder = shuffle;
					syncPlaylistWithService(Audio208521.this, _playlist);
					updateRecyclerView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (playlistMatchesService) {
						_audioService.setPlaylist(_playlist);
						_audioService.startIndex = 0;
					}
				}
				// Runs even if the manager returned no playlist, so the spinner never stays on
				// after an expansion ends.
				stopRefreshAnimation();
			} else if ("com.garnotec.ruqyahsyariyyahfullmp3.Audio208521.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.garnotec.ruqyahsyariyyahfullmp3.Audio208521.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusText = intent.getStringExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// The STATUS extra must name a PlaylistStatus; only ERROR_EXPANDING is acted
					// on.
					final PlaylistStatus status = PlaylistStatus.valueOf(statusText);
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

  /**
   * Copies the service's playback position and state into playlist, then installs playlist in the
   * service. If the service holds a different playlist, this returns early and changes nothing.
   * Both callers pass activity._playlist itself, so both playlist arguments are the same list
   * here.
   */
  private static void syncPlaylistWithService(Audio208521 activity, Playlist playlist) {
    if (activity._audioService != null && playlist != null) {
      final Playlist currentServicePlaylist = activity._audioService.getPlaylist();
      if (currentServicePlaylist != null) {
        Playlist.resetRandom();

        // Nothing is copied when the service's list is equal to ours; only the player state and
        // the install below happen.
        if (!currentServicePlaylist.isEqualTo(activity._playlist)) {
          if (!currentServicePlaylist.isSameAs(playlist))
            return;

          // synchronize playlist state from service
          int currentPosition = currentServicePlaylist.getCurrentIndex();
          // The service's stored index is trusted only if it points at the item actually playing;
          // otherwise the track is found in the new list by item, then by URL. For example, if the
          // service list says index 3 but the playing URL sits at index 5 in the new list, 5 is
          // used.
          if (currentPosition == -1 || !AudioItem.areSame(currentServicePlaylist.getItem(currentPosition), activity._audioService.getCurrentItem())) {
            // currently playing track differs, use number from audioService
            final AudioItem currentTrack = activity._audioService.getCurrentItem();
            if (currentTrack != null) {
              // indexOf returns -1 when the item is absent, in which case the URL lookup is tried;
              // a -1 from both fails isValidIndex and leaves the index as is.
              currentPosition = playlist.indexOf(currentTrack);
              if (currentPosition == -1) {
                currentPosition = playlist.indexOfUrl(currentTrack.url);
              }
            } else {
              currentPosition = -1;
            }
          }

          // Invalid or -1 positions leave the new playlist's own current index unchanged.
          if (playlist.isValidIndex(currentPosition))
            playlist.setCurrentIndex(currentPosition);
        }

        // Player state comes from the service so the rows show the right play/pause state.
        playlist.playerState = activity._audioService.getPlaybackState();
      }

      // Reached after a successful sync and also when the service had no playlist, so the service
      // then adopts this list.
      activity._audioService.setPlaylist(playlist);
      activity._audioService.startIndex = 0;
    }
  }

	/**
	 * Registered in onStart for both SetRingtoneService broadcasts, but neither branch does
	 * anything.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.garnotec.ruqyahsyariyyahfullmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.garnotec.ruqyahsyariyyahfullmp3.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio208521_activity_title);
	}

	/**
	 * Always returns "audio_event", the lower-cased category plus a suffix.
	 */
	private static String getAnalyticsEventName() {
		return ANALYTICS_CATEGORY.toLowerCase() + "_event";
	}

	@Override
	protected boolean isParentReachable() {
		// Parent reachability is decided by the shared checker under the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Candidate parent activity class names, read from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Context-menu group ids; onContextItemSelected dispatches on them, and the item id in each
	 * entry is the track index.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;

	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_PLAY_FROM_BEGINNING = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_REWIND = 18;

	/**
	 * Cache groups; 19 is out of sequence but has to stay unique among all the group ids above.
	 */
	private static final int MENU_GROUP_CACHE = 11;
	private static final int MENU_GROUP_PRELOAD = 12;
	private static final int MENU_GROUP_CANCEL_CACHE = 13;
	private static final int MENU_GROUP_CLEAR_CACHE = 19;

	/**
	 * Runtime-permission request codes, equal to the setType values passed to
	 * requestWritePermissionThenSet.
	 */
	private static final int PERMISSION_SET_RINGTONE = 0x1;
	private static final int PERMISSION_SET_NOTIFICATION_SOUND = 0x2;
	private static final int PERMISSION_SET_ALARM_SOUND = 0x3;

	/**
	 * Ids for the legacy managed dialogs built in onCreateDialog and filled in onPrepareDialog.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GET_TRACK_INFO = 3;

	/**
	 * Extra key carrying the maximum playlist age in milliseconds to the manager.
	 */
	private static final String PLAYLIST_MAX_AGE = "com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";

  /**
   * Request code for the system write-settings screen, matched in onActivityResult.
   */
  private static final int REQUEST_CODE_MANAGE_WRITE_SETTINGS=50;

	@Override
	protected String getActivityTypeForAnalytics() {
		return ANALYTICS_CATEGORY;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * On connect: takes the service, refreshes the seek bar, starts the blink if paused, and
	 * reconciles playlists. An empty service gets this list. A service holding the same list gives
	 * us its instance, so its current track is kept. A service playing a different non-empty list
	 * is left alone.
	 */
	private ServiceConnection _serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder binder) {
			_audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			_serviceIsBound = true;

			updateSeekBar();

			// sync service
			if (_audioService.getPlaybackState() == PlaybackState.Paused) {
				// activate blinking of currentTimeView
				if (_blinkHandler != null)
					_blinkHandler.start();
			}

			if (_playlist != null && _audioService != null) {
				final Playlist currentServicePlaylist = _audioService.getPlaylist();
				// A service with a null or empty playlist receives this screen's list, with
				// autoplay off so binding alone does not start playback.
				if (currentServicePlaylist == null || currentServicePlaylist.getSize() == 0) {
					// service has no playlist, set this activitys playlist to service
					_audioService.setPlaylist(_playlist);
					_audioService.startIndex = 0;
					_audioService.setAutoPlay(false);
				} else if (_playlist.isSameAs(currentServicePlaylist)) {
					// service has a saved instance of this activitys playlist
					// update to restored instance, preserving current track
					_playlist = currentServicePlaylist;
					_audioService.startIndex = 0;
					_audioService.setAutoPlay(false);
					final PlaylistAdapter restoredAdapter = (PlaylistAdapter)_recyclerView.getAdapter();
					if (restoredAdapter != null)
						restoredAdapter.setPlaylist(currentServicePlaylist);
				}

				// The same fresh-start autoplay rule as in updateRecyclerView; whichever of the
				// two runs first with both parts ready clears the flag.
				if (_needsPlaylistRefresh) {
					final boolean playlistSame = _playlist.isSameAs(_audioService.getPlaylist());
					if (_audioService.isStopped() || _audioService.isPaused() && !playlistSame)
						playTrackAt(0);
					_needsPlaylistRefresh = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());

		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			_serviceIsBound = false;
		}
	};

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		// -1 means the swatch has no background colour, so the control bar keeps its current
		// background.
		if (backgroundColor != -1) {
			_toolbarColor = backgroundColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(_toolbarColor);
			}
		}

		applyColors(textColor);
	}

	/**
	 * With textColor -1 the primary colour comes from the toolbar theme, and stays unchanged if
	 * there is none. The icon colour defaults to the primary colour unless the theme defines its
	 * own. Both are then applied to every control.
	 */
	private void applyColors(int textColor) {
		if (textColor == -1) {
			int iconTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
			if (iconTheme != 0) {
				_primaryColor = ThemeUtils.getThemeColor(ThemeUtils.themeContext(this, iconTheme));
			}
		} else {
			_primaryColor = textColor;
		}
		_iconColor = _primaryColor;
		// The theme is looked up again here so the icon colour uses the theme even when an
		// explicit text colour was given.
		int iconTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
		if (iconTheme != 0) {
			_iconColor = ThemeUtils.getThemeColorOrDefault(ThemeUtils.themeContext(this, iconTheme), _primaryColor);
		}

    ImageView playImage = (ImageView) findViewById(R.id.play);
    if (playImage != null)
      playImage.setColorFilter(_primaryColor, PorterDuff.Mode.SRC_IN);
    playImage = (ImageView) findViewById(R.id.pause);
    if (playImage != null)
      playImage.setColorFilter(_primaryColor, PorterDuff.Mode.SRC_IN);

    TextView nowPlaying = (TextView)findViewById(R.id.track_title);
    if (nowPlaying != null)
      nowPlaying.setTextColor(_primaryColor);
    TextView currentTime = (TextView)findViewById(R.id.time_current);
    if (currentTime != null)
      currentTime.setTextColor(_primaryColor);

    ImageView prevImage = (ImageView) findViewById(R.id.prev);
    if (prevImage != null)
      prevImage.setColorFilter(_primaryColor, PorterDuff.Mode.SRC_IN);
    ImageView nextImage = (ImageView) findViewById(R.id.next);
    if (nextImage != null)
      nextImage.setColorFilter(_primaryColor, PorterDuff.Mode.SRC_IN);

    ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleIcon != null)
      shuffleIcon.setColorFilter(_iconColor, PorterDuff.Mode.SRC_IN);
    ImageView repeatIcon =(ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIcon != null)
      repeatIcon.setColorFilter(_iconColor, PorterDuff.Mode.SRC_IN);

    TextView totalTime = (TextView)findViewById(R.id.time_total);
    if (totalTime != null)
      totalTime.setTextColor(_primaryColor);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			setToolbarTitle(R.string.Audio208521_activity_title);

		// The control bar is a ViewStub filled with the music_controls layout;
		// setInflatedId(NO_ID) lets the inflated root keep its own id instead of taking the
		// stub's.
		ViewStub audioControls = (ViewStub)findViewById(R.id.music_controls);
		if (audioControls != null) {
			audioControls.setLayoutResource(R.layout.music_controls);
			// This must be set before inflate() to have any effect.
			audioControls.setInflatedId(ViewStub.NO_ID);
			View controls = audioControls.inflate();
			if (controls == null)
				audioControls.setVisibility(View.GONE);
		}

		if (_playButton == null)
			_playButton = (ImageButton)findViewById(R.id.play);
		if (_playButton != null)
			_playButton.setOnClickListener(this);

		if (_pauseButton == null)
			_pauseButton = (ImageButton)findViewById(R.id.pause);
		if (_pauseButton != null)
			_pauseButton.setOnClickListener(this);

		final ImageButton rewindButton = (ImageButton)findViewById(R.id.prev);
		if (rewindButton != null)
			rewindButton.setOnClickListener(this);

		final ImageButton skipForwardButton = (ImageButton)findViewById(R.id.next);
		if (skipForwardButton != null)
			skipForwardButton.setOnClickListener(this);

		final ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
			shuffleIndicator.setOnClickListener(this);

		final ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
			repeatIndicator.setOnClickListener(this);

		// The layout must contain R.id.recycler; later methods use _recyclerView without null
		// checks.
		_recyclerView = (RecyclerView)findViewById(R.id.recycler);
		_recyclerView.setHasFixedSize(true);

		// The layout manager is kept so savePlaylistState and updateRecyclerView can read and set
		// the scroll position.
		_layoutManager = new LinearLayoutManager(this);
		_recyclerView.setLayoutManager(_layoutManager);

		// resolve the accent color index once
		if (_accentColorIndex == -1)
			_accentColorIndex = AppInfo.getAppColor(this);

		// True when a track-info fetch was interrupted by recreation; it forces a fresh playlist
		// load (max age 0) below.
		boolean showingTrackInfo = false;
		// Restores the track-info fields, the title text and the menu flags; a restored title is
		// shown at once.
		if (savedInstanceState != null) {
			_showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			_lastTrackInfoLink7b = savedInstanceState.getString(SELECTED_TRACK_INFO_LINK);

			_getTrackInfo = (AudioItem) savedInstanceState.getParcelable(ACTIVE_TASK_INFO_ITEM);
			if (_getTrackInfo != null)
				showingTrackInfo = true;

			_trackInfoTitle = savedInstanceState.getString(SELECTED_TRACK_INFO_TITLE);
			_trackInfoAlbum = savedInstanceState.getString(SELECTED_TRACK_INFO_ALBUM);
			_trackInfoArtist = savedInstanceState.getString(SELECTED_TRACK_INFO_ARTIST);
			_trackInfoYear = savedInstanceState.getString(SELECTED_TRACK_INFO_YEAR);
			_trackInfoShoutcast = savedInstanceState.getString(SELECTED_TRACK_INFO_SHOUTCAST);
			_trackInfoDescription = savedInstanceState.getString(SELECTED_TRACK_INFO_DESCRIPTION);
			_trackInfoScrollY = savedInstanceState.getInt(SELECTED_TRACK_INFO_LAST_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null)
				setTrackTitle(statusText);

			_startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
			_needRefreshActionInMenu = savedInstanceState.getBoolean(STATE_NEED_REFRESH_IN_MENU);
			_playlistIsExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
		}

		_needsPlaylistRefresh = savedInstanceState == null; // always refresh playlist on start

		// There are three start-up paths. If the manager is idle and the list is expandable, the
		// saved copy is loaded asynchronously with an age limit. If it is not expandable, the
		// playlist is built synchronously from resources. If a load or expansion is already under
		// way, only the menu flags are set and any expansion still running gets its spinner.
		if (!Audio208521_PlaylistManager.isLoadingOrExpanding(this)) {
			// The expandability result decides both the start-up path and whether the refresh
			// entry appears in the menu.
			_playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio208521_track_types, R.array.Audio208521_track_files);
			if (_playlistIsExpandable) {
				// require startup playlist refresh
				_needRefreshActionInMenu = true;

				// load previous saved playlist
				loadPlaylistWithMaxAge((!_showingTrackInfo && !showingTrackInfo) ? 86400000L : 0L); // reload playlist if older than 24 hours
			} else {
				// automatically and synchronously create a playlist object so that the program is ready to continue
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// Non-expandable lists are built here with the same id, modes and owner as
				// expandPlaylist uses, so the list is ready before onCreate returns.
				expander.playlistId = PL_FOLDER + PL_ID;
				final Playlist.PlaylistExpander resourceExpander = expander.loadFromResources(this, R.array.Audio208521_track_files, R.array.Audio208521_track_titles, R.array.Audio208521_track_descriptions, R.array.Audio208521_track_types);
				resourceExpander.expandMode = ExpandMode.AUTOMATIC;
				resourceExpander.playbackOrder = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = this.getClass().getName();
				_playlist = resourceExpander.build();
				updateRecyclerView();
			}
		} else {
			// On recreation these flags were already restored from the bundle; only a fresh start
			// has to compute them.
			if (savedInstanceState == null) {
				_playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio208521_track_types, R.array.Audio208521_track_files);
				_needRefreshActionInMenu = _playlistIsExpandable;
			}
			// Only an expansion running in the manager gets the spinner; a plain load does not.
			if (Audio208521_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		final Context context = this;
		// The ad loads into contentAdLayout in the screen's layout.
		final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adLayout);

		// Records the rotation at creation time in _displayRotation.
		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			_displayRotation = display.getRotation();
		}

	  // Theme colours apply until onToolbarSwatchReady supplies swatch colours.
	  applyColors(-1);
  }

	@Override
	public void onSaveInstanceState(final Bundle stateToSave) {
		super.onSaveInstanceState(stateToSave);

		// The pending info item is saved only when one exists, so on restore its absence means no
		// fetch was in progress.
		if (_getTrackInfo != null)
			stateToSave.putParcelable(ACTIVE_TASK_INFO_ITEM, _getTrackInfo);

		stateToSave.putString(SELECTED_TRACK_INFO_LINK, _lastTrackInfoLink7b);

		stateToSave.putBoolean(STATE_SHOWING_TRACK_INFO, _showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// field keeps its last value and is not saved.
		if (_showingTrackInfo && _trackInfoView != null) {
			final View scrollView = _trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				_trackInfoScrollY = scrollView.getScrollY();
				stateToSave.putInt(SELECTED_TRACK_INFO_LAST_SCROLL_Y, _trackInfoScrollY);
			}
		}

		stateToSave.putString(SELECTED_TRACK_INFO_TITLE, _trackInfoTitle);
		stateToSave.putString(SELECTED_TRACK_INFO_ALBUM, _trackInfoAlbum);
		stateToSave.putString(SELECTED_TRACK_INFO_ARTIST, _trackInfoArtist);
		stateToSave.putString(SELECTED_TRACK_INFO_YEAR, _trackInfoYear);
		stateToSave.putString(SELECTED_TRACK_INFO_SHOUTCAST, _trackInfoShoutcast);
		stateToSave.putString(SELECTED_TRACK_INFO_DESCRIPTION, _trackInfoDescription);

		stateToSave.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, _startProgressWhenReady);
		stateToSave.putBoolean(STATE_NEED_REFRESH_IN_MENU, _needRefreshActionInMenu);
		stateToSave.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, _playlistIsExpandable);

		stateToSave.putString(STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Legacy managed dialogs: the framework calls this once per id and reuses the dialog until
		// removeDialog, calling onPrepareDialog before every showing.
		switch (id) {
			case DIALOG_TRACK_INFO:
				// The inflated view is kept in _trackInfoView because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll offset.
				_trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(_trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialog, final int buttonId) {
						_showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						_showingTrackInfo = false;
					}
				}).create();
				break;
			// An indeterminate progress dialog shown while the info task runs; cancelling it stops
			// the task.
			case DIALOG_GET_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancel works only while a task is set; removeDialog then discards the
						// dialog so the next request builds a new one.
						if (_getTrackInfoTask != null) {
							_getTrackInfoTask.cancel(true);
							_getTrackInfoTask = null;
							_getTrackInfo = null;
							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					}
				});

				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Fills the info view. The title always shows, with a placeholder if empty. Artist, album,
		// year, stream status and description each show their heading, line and text only when
		// non-empty, and are hidden otherwise.
		if (id == DIALOG_TRACK_INFO) {
			if (_showingTrackInfo && _trackInfoView != null) {
				TextView tv = (TextView)_trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					if (_trackInfoTitle != null && _trackInfoTitle.length() > 0) {
						tv.setText(_trackInfoTitle);
					} else {
						tv.setText(getString(R.string.track_has_no_title));
					}
				}

				// Each section repeats this pattern: a null or empty value hides all three views,
				// so no empty heading is left behind.
				final View artistHeadingView = _trackInfoView.findViewById(R.id.artist_heading);
				final View artistSeparatorView = _trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView)_trackInfoView.findViewById(R.id.artist_text);
				if (_trackInfoArtist != null && _trackInfoArtist.length() > 0) {
					if (artistHeadingView != null)
						artistHeadingView.setVisibility(View.VISIBLE);
					if (artistSeparatorView != null)
						artistSeparatorView.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(_trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null)
						artistHeadingView.setVisibility(View.GONE);
					if (artistSeparatorView != null)
						artistSeparatorView.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				final View albumHeadingView = _trackInfoView.findViewById(R.id.album_heading);
				final View albumSeparatorView = _trackInfoView.findViewById(R.id.album_line);
				tv = (TextView)_trackInfoView.findViewById(R.id.album_text);
				if (_trackInfoAlbum != null && _trackInfoAlbum.length() > 0) {
					if (albumHeadingView != null)
						albumHeadingView.setVisibility(View.VISIBLE);
					if (albumSeparatorView != null)
						albumSeparatorView.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(_trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingView != null)
						albumHeadingView.setVisibility(View.GONE);
					if (albumSeparatorView != null)
						albumSeparatorView.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				final View yearHeadingView = _trackInfoView.findViewById(R.id.year_heading);
				final View yearSeparatorView = _trackInfoView.findViewById(R.id.year_line);
				tv = (TextView)_trackInfoView.findViewById(R.id.year_text);
				if (_trackInfoYear != null && _trackInfoYear.length() > 0) {
					if (yearHeadingView != null)
						yearHeadingView.setVisibility(View.VISIBLE);
					if (yearSeparatorView != null)
						yearSeparatorView.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(_trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingView != null)
						yearHeadingView.setVisibility(View.GONE);
					if (yearSeparatorView != null)
						yearSeparatorView.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				final View shoutcastHeadingView = _trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastSeparatorView = _trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView)_trackInfoView.findViewById(R.id.shoutcast_text);
				if (_trackInfoShoutcast != null && _trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingView != null)
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					if (shoutcastSeparatorView != null)
						shoutcastSeparatorView.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(_trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeadingView != null)
						shoutcastHeadingView.setVisibility(View.GONE);
					if (shoutcastSeparatorView != null)
						shoutcastSeparatorView.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				final View descriptionHeadingView = _trackInfoView.findViewById(R.id.description_heading);
				final View descriptionSeparatorView = _trackInfoView.findViewById(R.id.description_line);
				tv = (TextView)_trackInfoView.findViewById(R.id.description_text);
				if (_trackInfoDescription != null && _trackInfoDescription.length() > 0) {
					if (descriptionHeadingView != null)
						descriptionHeadingView.setVisibility(View.VISIBLE);
					if (descriptionSeparatorView != null)
						descriptionSeparatorView.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(_trackInfoDescription);
						tv.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) _trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after layout; the restored
							// _trackInfoScrollY is only reapplied when a description is present.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, _trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeadingView != null)
						descriptionHeadingView.setVisibility(View.GONE);
					if (descriptionSeparatorView != null)
						descriptionSeparatorView.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
			}
		} else if (id == DIALOG_GET_TRACK_INFO) {
			// Chooses the info source for the pending item: live streams use the metadata task,
			// assets use the asset task, and other tracks use the file task. Each task reports
			// back through a callback built with this activity and the item.
			final AudioItem itemCopy = _getTrackInfo;
			if (itemCopy != null) {
				if (itemCopy.trackType.isLive()) {
					// A live stream is fetched only when its URL differs from
					// _lastTrackInfoLink7b; otherwise the dialog opens at once with empty
					// metadata.
					if (hasNewHtml(itemCopy.url)) {
						_getTrackInfo = itemCopy;
						MetadataFetchTask.DownloadListener preProcessor = new Audio208521_MetadataCallback(this, itemCopy);

						final MetadataFetchTask metadataTask = new MetadataFetchTask(preProcessor);
						_getTrackInfoTask = metadataTask;
						metadataTask.execute(new String[]{itemCopy.url});
					} else {
						showTrackInfo(itemCopy, StreamMetadata.empty());
					}
				} else {
					_getTrackInfo = itemCopy;
					TrackInfoListener preProcessor = new Audio208521_AssetInfoCallback(this, itemCopy);

					// Asset tracks are opened from the APK's assets as a file descriptor; other
					// tracks are passed to FileInfoTask by URL.
					if (itemCopy.isAsset()) {
						final AssetInfoTask assetTask = new AssetInfoTask(preProcessor);
						_getTrackInfoTask = assetTask;
						try {
							String assetFileName = itemCopy.url;
							final String folder = _playlist != null ? _playlist.folder : null;
              // A non-empty playlist folder is put in front of the URL: folder "audio" with url
              // "a.mp3" opens "audio/a.mp3".
              if (folder != null && !"".equals(folder)) {
                assetFileName = folder + "/" + assetFileName;
              }
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFileName)});
						} catch (final IOException e) {
							e.printStackTrace();
							_getTrackInfoTask = null;
							_getTrackInfo = null;
							if (_handler != null) {
								_handler.post(new Audio208521_AssetOpenErrorRunnable(this, itemCopy));
							}
						}
					} else {
						final FileInfoTask fileTask = new FileInfoTask(preProcessor);
						_getTrackInfoTask = fileTask;
						fileTask.execute(new String[]{itemCopy.url});
					}
				}
			} else {
				// With no pending item, e.g. after a restore that lost it, a runnable is posted
				// instead of a fetch.
				if (_handler != null) {
					_handler.post(new Audio208521_MissingTrackInfoRunnable(this));
				}
			}
		}
	}

	void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		// Clears the task state at once, so a second request can start; the UI work is posted to
		// the main thread.
		_getTrackInfoTask = null;
		_getTrackInfo = null;
		if (_handler != null) {
			_handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GET_TRACK_INFO);

					final String lineSep = System.getProperty("line.separator");
					// The empty metadata is recognised by identity with StreamMetadata.empty();
					// then the title is just the item title and the stream section is blank.
					if (metadata == null || metadata == StreamMetadata.empty()) {
						_trackInfoTitle = item.title;
						_trackInfoShoutcast = "";
					} else {
						// A stream song title goes two lines below the item title, e.g. "Station",
						// blank line, "Current song".
						if (metadata.getSongTitle().length() > 0) {
							_trackInfoTitle = item.title + lineSep + lineSep + metadata.getSongTitle();
						} else {
							_trackInfoTitle = item.title;
						}

						String onlineStatus;
						if (metadata.online != 0) {
							onlineStatus = getString(R.string.metadata_status_online);
						} else {
							onlineStatus = getString(R.string.metadata_status_offline);
						}

						// The stream section lists online status, current/unique listeners, peak,
						// maximum and bitrate, one per line.
						_trackInfoShoutcast = onlineStatus + lineSep + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSep + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSep + getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSep + getString(R.string.metadata_bitrate, metadata.bitrate);
					}

					// Artist, album and year are always cleared here, so those sections stay
					// hidden; only title, stream status and description can show.
					_trackInfoArtist = "";
					_trackInfoAlbum = "";
					_trackInfoYear = "";
					_trackInfoDescription = item.description;
					_trackInfoScrollY = 0;

					_showingTrackInfo = true;
					// _showingTrackInfo is set first, because onPrepareDialog fills the view only
					// while it is true.
					showDialog(DIALOG_TRACK_INFO);

					hasNewHtml(item.url);
				}
			});
		}
	}

	/**
	 * True for a non-null link that differs from _lastTrackInfoLink7b; a null link always gives
	 * false.
	 */
	private boolean hasNewHtml(String link) {
		return link != null && !link.equals(_lastTrackInfoLink7b);
	}

	/**
	 * Background pass over the playlist that brings the cache service's per-track flags and states
	 * in line with the audio service, returning whether anything changed so onPostExecute can
	 * redraw the list.
	 */
	final class CacheCleanupTask extends AsyncTask {
		/**
		 * Must be set before execute; the task reaches all shared state through it.
		 */
		Audio208521 activity;

		@SuppressWarnings("ConstantConditions")
    @Override
		protected final Object doInBackground(final Object[] params) {
			// Set whenever a cache flag or state is written, so the list redraws only if needed.
			boolean dataSetChanged = false;
			if (activity._playlist != null && activity._audioCacheService != null) {
				final boolean retainCache = CacheSettings.isCacheCleanup();
				final boolean downloadQueued = CacheSettings.isAutoDownload();

				// With a connected service, stale PLAYING or STREAMING states are reset and the
				// service's current track gets its real state; without one, only autoDelete flags
				// are handled.
				if (activity._audioService != null) {
					final boolean isServicePlaylist = activity._playlist.isSameAs(activity._audioService.getPlaylist());
					final AudioItem serviceItem;

					// AudioItem.empty() stands in when another playlist is active, so isSameAs
					// finds no matching track here.
					if (isServicePlaylist) {
						// currently playing track may have changed as of last view
						serviceItem = activity._audioService.getCurrentItem();
					} else {
						serviceItem = AudioItem.empty();
					}

					final int playlistSize = activity._playlist.getSize();
					String url;

					for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
						final AudioItem audioItem = activity._playlist.getItem(i);

						if (audioItem != null) {
							url = audioItem.url;
							// Matching is by isSameAs against the service's current item, so only
							// that track's state is set from the service.
							final boolean isSameTrack = audioItem.isSameAs(serviceItem);

							// Only tracks the cache knows are checked for flags and stale states;
							// the service-state update below runs for any row.
							if (activity._audioCacheService.containsItem(url)) {
								CacheItem item = activity._audioCacheService.getItem(url);

								if (item.autoDelete && !(retainCache && activity._audioCacheService != null && url != null && url.length() > 0 && new File(activity._audioCacheService.getFilePath(url)).exists())) {
									// clear the flag unless the cache is retained and the file is already downloaded
									activity._audioCacheService.setItemFlag(url, false);
									dataSetChanged = true;
								}
								CacheState cacheItemState = item.state;

								if (downloadQueued && cacheItemState == CacheState.QUEUED) {
									// preload is set to true, so make sure that all items are queued
									if (audioItem.isDownloadable() && !audioItem.trackType.isLive()) {
										activity._audioCacheService.download(audioItem.url, false, false);
									}
								} else if (cacheItemState == CacheState.PLAYING || cacheItemState == CacheState.STREAMING) {
									// this track may need to be reset
									if (!isServicePlaylist || !isSameTrack) {
										// we are not actually playing from the service's playlist
										activity._audioCacheService.setItemStatus(url, CacheState.STOPPED);
										dataSetChanged = true;
									}
								}
							}

							// The service's current track becomes STREAMING or PLAYING while
							// playing, or PAUSED while paused; a stopped service leaves it
							// unchanged.
							if (isServicePlaylist && isSameTrack) {
								// audioService playing this track, set cache status
								if (activity._audioService.isPlaying()) {
									if (activity._audioService.isStreaming()) {
										activity._audioCacheService.setItemStatus(url, CacheState.STREAMING);
										dataSetChanged = true;
									} else {
										activity._audioCacheService.setItemStatus(url, CacheState.PLAYING);
										dataSetChanged = true;
									}
								} else if (activity._audioService.isPaused()) {
									activity._audioCacheService.setItemStatus(url, CacheState.PAUSED);
									dataSetChanged = true;
								}
							}
						}
					}
				} else {
					// Without the audio service, only the autoDelete flags are reconciled, with
					// the same rule as above.
					final int playlistSize = activity._playlist.getSize();
					String url;

					for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
						final AudioItem audioItem = activity._playlist.getItem(i);

						if (audioItem != null) {
							url = audioItem.url;
							if (activity._audioCacheService.containsItem(url)) {
								final CacheItem item = activity._audioCacheService.getItem(url);

								if (item.autoDelete && !(retainCache && activity._audioCacheService != null && url != null && url.length() > 0 && new File(activity._audioCacheService.getFilePath(url)).exists())) {
									// clear the flag unless the cache is retained and the file is already downloaded
									activity._audioCacheService.setItemFlag(url, false);
									dataSetChanged = true;
								}
							}
						}
					}
				}
			}

			return new Boolean(dataSetChanged);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Redraws the list only when a change was recorded and the task was not cancelled.
		 */
		@Override
		protected final void onPostExecute(final Object result) {
			final Boolean dataSetChanged = (Boolean)result;
			// The unboxing assumes doInBackground returned a Boolean, which it always does.
			if (!isCancelled() && dataSetChanged) {
				if (activity._recyclerView != null) {
					final RecyclerView.Adapter adapter = activity._recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    // Inflates the options menu and adjusts it: share becomes an always-shown action, and refresh
    // stays only for expandable playlists.
    final MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // When the share action is disabled, its menu entry is removed entirely.
    if (_showMenuShareActionBar) {
      final MenuItem shareMenuItem = menu.findItem(R.id.share);
      if (shareMenuItem != null) {
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareMenuItem != null) {
          shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // This is where a spinner requested before the menu existed is finally started.
    if (_needRefreshActionInMenu) {
      _refreshAction = menu.findItem(R.id.refresh);
      if (_startProgressWhenReady) {
        startRefreshAnimation();
      }
    } else {
      _refreshAction = null;
      menu.removeItem(R.id.refresh);
    }

    // Passes the inflater and menu on to the base class with a false flag.
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Checks the current shuffle and repeat modes in their submenus.
   *
   * @param menu - Menu
   * @return boolean
   */
  @Override
  public boolean onPrepareOptionsMenu(final Menu menu) {
    // Marks the radio entry for the saved shuffle mode; anything but SEQUENTIAL checks "on".
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu shuffleMenu = shuffleItem.getSubMenu();
      if (shuffleMenu != null) {
        MenuItem menuItem = shuffleMenu.findItem(getShuffleMode() == PlaybackOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (menuItem != null)
          menuItem.setChecked(true);
      }
    }

    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu repeatMenu = repeatItem.getSubMenu();
      if (repeatMenu != null) {
        RepeatMode repeatMode = getRepeatMode();
        int repeatItemId;
        // Unknown repeat modes check the "off" entry.
        switch (repeatMode) {
          case OFF:
            repeatItemId = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            repeatItemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            repeatItemId = R.id.repeat_mode_all;
            break;
          default:
            repeatItemId = R.id.repeat_mode_off;
            break;
        }
        MenuItem menuItem = repeatMenu.findItem(repeatItemId);
        if (menuItem != null)
          menuItem.setChecked(true);
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Register a receiver that only takes broadcasts sent from within this app
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// Android 13 (TIRAMISU) and later require an export flag when registering; older versions
		// use the two-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Reads the default play mode into _playerType on every start.
		_playerType = PodcastPreferences.getDefaultPlayMode(this);

		// Binds without starting the service: the START intent is only used to bind, and playback
		// begins through later action intents.
		if (!_serviceIsBound && !_serviceIsBinding) {
			_serviceIsBinding = true;
			final Intent mediaPlayerServiceIntent = new Intent("com.garnotec.ruqyahsyariyyahfullmp3.audio.action.START", null, this, AudioService.class);
			mediaPlayerServiceIntent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.PLAYER_TYPE", 0);
			bindService(mediaPlayerServiceIntent, _serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only if onStop cleared it, so repeated starts
		// never register twice.
		if (_audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.STATE_CHANGED");
			filter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.POSITION_CHANGED");
			filter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.TRACK_CHANGED");
			filter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			_audioServiceReceiver = new AudioServiceReceiver();
			if (_audioServiceReceiver != null)
				registerAppReceiver(_audioServiceReceiver, filter);
		}

		if (_setRingtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.garnotec.ruqyahsyariyyahfullmp3.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			_setRingtoneReceiver = new SetRingtoneReceiver();
			if (_setRingtoneReceiver != null)
				registerAppReceiver(_setRingtoneReceiver, filter);
		}

		if (_playlistManagerReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.garnotec.ruqyahsyariyyahfullmp3.Audio208521.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.Audio208521.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.Audio208521.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.Audio208521.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.Audio208521.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			_playlistManagerReceiver = new PlaylistManagerReceiver();
			if (_playlistManagerReceiver != null)
				registerAppReceiver(_playlistManagerReceiver, filter);
		}

		// Updates the seek bar right away in case the service is already bound from before.
		updateSeekBar();
	}

	/**
	 *  Called when the Activity is no longer visible at all.
	 *  Stop updates and release Service.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Expandable lists are saved on stop unless the manager is already saving or expanding, so
		// a running expansion's save is not overtaken.
		if (_playlistIsExpandable && !Audio208521_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		// Stops any cache cleanup pass so it does not run on after the activity has stopped.
		if (_playlistLoadTask != null) {
			_playlistLoadTask.cancel(true);
			_playlistLoadTask = null;
		}

		// Unbinding here matches the binding in onStart; clearing both flags lets the next onStart
		// bind again.
		if (_serviceIsBound) {
			unbindService(_serviceConnection);
			_serviceIsBound = false;
			_serviceIsBinding = false;
		}

		if (_audioServiceReceiver != null) {
			unregisterReceiver(_audioServiceReceiver);
			_audioServiceReceiver = null;
		}

		if (_setRingtoneReceiver != null) {
			unregisterReceiver(_setRingtoneReceiver);
			_setRingtoneReceiver = null;
		}

		if (_playlistManagerReceiver != null) {
			unregisterReceiver(_playlistManagerReceiver);
			_playlistManagerReceiver = null;
		}

		// Cached views are dropped so they are looked up again after restart.
		_nowPlaying = null;
		_seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onPause() {
		super.onPause();

    // Saves the scroll row and track state on every pause, which covers leaving the screen and
    // rotation.
    savePlaylistState();

    _retainingConfiguration = false;
	}

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the instance is being recreated for a configuration change; onPause clears it.
    _retainingConfiguration = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cancels any running info fetch so it does not report to a destroyed activity.
		if (_getTrackInfoTask != null) {
			_getTrackInfoTask.cancel(true);
			_getTrackInfoTask = null;
		}

		_getTrackInfo = null;
		_audioService = null;
	}

  @Override
  protected void onRestart() {
    super.onRestart();

    // Only expandable lists refresh on restart. The manager status picks the path: a finished
    // expansion is redone, and a saved copy is reloaded if it is no older than 24 hours.
    if (_playlistIsExpandable) {
        AdHelper.refresh();
        PlaylistStatus status = Audio208521_PlaylistManager.getStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
          expandPlaylist();
        } else if (status == PlaylistStatus.SAVED) {
          // 86400000 ms is 24 × 60 × 60 × 1000, the same limit onCreate uses.
          loadPlaylistWithMaxAge(86400000L);
        }
    }
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      // Back from the system settings screen: if the grant now holds and a request is pending, the
      // storage step continues; otherwise the pending request is dropped.
      case REQUEST_CODE_MANAGE_WRITE_SETTINGS:
        if (canWriteSettings()) {
          // Both values must be set; a pending value cleared in the meantime stops the flow.
          if (_pendingPermisionRequest != -1 && _pendingPermissionTrack != -1)
            requestWritePermissionThenSet(_pendingPermisionRequest, _pendingPermissionTrack);
        } else {
          _pendingPermisionRequest = -1;
          _pendingPermissionTrack = -1;
        }
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the sound type from requestWritePermissionThenSet, so each case sets
		// the matching kind; a denied or empty result does nothing.
		switch (requestCode) {
			case PERMISSION_SET_RINGTONE:
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setAsRingtone(_pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
					}
				}
				break;
			case PERMISSION_SET_NOTIFICATION_SOUND:
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setAsRingtone(_pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
					}
				}
				break;
			case PERMISSION_SET_ALARM_SOUND:
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setAsRingtone(_pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
					}
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

    // Pending values are cleared after every result, granted or not, including codes passed to
    // super.
    _pendingPermisionRequest = -1;
    _pendingPermissionTrack = -1;
  }

  @Override
  public void onClick(final View view) {
		if (view != null) {
			final int viewId = view.getId();
			// Play gives the service this playlist and starts the current index (0 without a
			// playlist). Pause and stop send their actions. Prev and next go through the service
			// only when this playlist is active; otherwise they move the local cursor and redraw
			// the list.
			if (viewId == R.id.play) {
				if (_audioService != null) {
					_audioService.setPlaylist(_playlist);
					_audioService.startIndex = 0;
					final Intent fileLoaderServiceIntent = new Intent(_audioService.getPlayAction(), null, this, _audioService.getClass());
					// With no playlist the index sent is 0.
					fileLoaderServiceIntent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.TRACK_INDEX", _playlist != null ? _playlist.getCurrentIndex() : 0);
					fileLoaderServiceIntent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.PLAYER_TYPE", 0);
					startService(fileLoaderServiceIntent);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (_audioService != null) {
					final Intent fileLoaderServiceIntent = new Intent(_audioService.getPauseAction(), null, this, _audioService.getClass());
					startService(fileLoaderServiceIntent);
				}
			} else if (viewId == R.id.stop) {
				if (_audioService != null) {
					final Intent fileLoaderServiceIntent = new Intent(_audioService.getStopAction(), null, this, _audioService.getClass());
					startService(fileLoaderServiceIntent);
				}
			} else if (viewId == R.id.prev) {
				// When another list is playing, prev and next only move this list's cursor and do
				// not touch the service.
				if (isPlaylistActive()) {
					final Intent fileLoaderServiceIntent = new Intent(_audioService.getPrevAction(), null, this, _audioService.getClass());
					startService(fileLoaderServiceIntent);
				} else if (_playlist != null) {
					_playlist.previous();
					final RecyclerView.Adapter adapter = _recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isPlaylistActive()) {
					final Intent fileLoaderServiceIntent = new Intent(_audioService.getNextAction(), null, this, _audioService.getClass());
					startService(fileLoaderServiceIntent);
				} else if (_playlist != null) {
					_playlist.advance(AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = _recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

			} else if (viewId == R.id.indicator_shuffle) {
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast
				// naming the new state.
				PlaybackOrder shuffleMode = getShuffleMode();
				if (shuffleMode == PlaybackOrder.SEQUENTIAL) {
					setShuffleMode(PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				RepeatMode repeatMode = getRepeatMode();
				// The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for
				// each step.
				switch (repeatMode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}
}
