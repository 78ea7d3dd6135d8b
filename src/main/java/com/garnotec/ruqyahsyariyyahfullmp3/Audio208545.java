/*
 * Runs a screen that lists an audio playlist and drives a separately bound playback service that
 * does the actual playing. The list comes from one of two sources: it is built inline from
 * resource arrays, or a playlist manager service loads, expands and saves it and reports back
 * through broadcasts. onStart binds the playback service and registers three receivers, and onStop
 * undoes both. The activity and the service each hold a playlist, and the code keeps the two in
 * step through isSameAs checks. Shuffle and repeat choices are kept in shared preferences, and
 * track info, ringtone setting and cache states each run as a separate request flow.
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

import java.io.File;
import java.io.IOException;

public class Audio208545 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
	private static boolean firstRun = true;

	/**
	 * One checker is shared by every instance of this class. isParentReachable asks it about the
	 * "material" key.
	 */
	private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	/**
	 * True when Playlist.isExpandable reports that the track arrays must be expanded. In that case
	 * the list arrives through the playlist manager broadcasts instead of being built in onCreate.
	 * The flag is saved across recreation and gates saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Set only when onCreate runs without saved state. It is consumed once, by onServiceConnected
	 * or by refreshList, whichever first runs with both a playlist and a service, and then cleared
	 * so the start-up track choice is not repeated.
	 */
	private boolean needsTrackRefresh;
	private View trackInfoView;
	/**
	 * Stays -1 until onCreate reads the default display's rotation.
	 */
	private int displayRotation = -1;
	/**
	 * Becomes true when the system asks for a non-configuration instance, which happens before a
	 * configuration-change recreation. onPause sets it back to false.
	 */
	private boolean retainingConfig;
	/**
	 * True while the track info dialog (id 2) is meant to be up. Its OK button and its cancel both
	 * clear it, it is saved across recreation, and onCreate uses it to avoid accepting a stale
	 * saved playlist.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll of the info dialog's scroll view. onSaveInstanceState captures it and
	 * onPrepareDialog restores it after the text is set.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are the text fields that onPrepareDialog copies into the info dialog.
	 * A null or empty field hides that section's heading, divider line and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The background task currently fetching info for gettingTrackInfo. It is cancelled on destroy
	 * or when the progress dialog is cancelled, and cleared when a result is shown.
	 */
	TrackInfoTask metadataTask;
	/**
	 * The item whose info is being fetched. It is set before showDialog(3), because the prepare
	 * step for that dialog reads it to choose a fetch route. It is saved as a parcelable so a
	 * pending request survives recreation.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * URL that isNewHtml treats as already known. A live item whose URL equals it is shown with
	 * empty metadata and is not fetched. volatile makes writes from one thread visible to reads on
	 * another.
	 */
	volatile String lastBadHtml;

	/**
	 * Guards onStart against a second bindService while an earlier bind has been requested but has
	 * not yet connected. onStop resets it together with serviceBound.
	 */
	private boolean serviceBindRequested = false;
	/**
	 * The enabled flags decide which context menu entries onTrackMenu adds, and
	 * onContextItemSelected checks them again before acting. The ringtone entry also needs
	 * hasTelephony().
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Last text passed to setTrackTitle, even when the title view was missing. It is saved and
	 * restored so the title survives recreation, and it is compared with the no_track string to
	 * tell a real title from the placeholder.
	 */
	private String statusText;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView trackTitleView;
	/**
	 * One Toast is reused by showToast, so quick repeated taps replace its text instead of
	 * queueing separate toasts.
	 */
	private Toast toast = null;

	// blinks the position text
	private BlinkController blinker = new BlinkController(new Runnable() {
		// Each run shows or hides the position text according to blinkVisible and then flips the
		// flag, so successive runs alternate. The blinker is started when the service reports
		// Paused and is stopped through stopBlinking. It does nothing while currentTimeView is
		// still null.
		@Override
		public void run() {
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

	// updates the CurrentTimeText and seekBar
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// The runnable reschedules itself one second later only while the service reports
			// playing, so the loop ends on pause or stop. onStop nulls seekBar, and the null check
			// then ends the loop as well. A position of -1 is passed to the bar as it is, and the
			// text shows "0:00".
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		// Runs on the main thread once the bind completes. The binder carries a reference to the
		// service instance. The seek bar and the blinker are updated before the playlists are
		// reconciled, and the shuffle and repeat indicators are redrawn last.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			// When the service is already paused at connect time, the blinker starts at once,
			// because no Paused broadcast will arrive for a state that already exists.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				blinker.start();
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				// When the service's list is empty, the activity's list is handed over with
				// autoplay off, so it becomes the service's list without anything starting.
				if (servicePlaylist == null || servicePlaylist.getSize() == 0) {
					// The service doesn't have a playlist yet.
					// Put our playlist in the service.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else {
					// Both the service and the activity have playlists.
					// If they match, use the service playlist.
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// The one-time refresh asked for in onCreate, done after the playlist has been
				// reconciled above. Track 0 is started when the service is stopped, or is paused
				// on a different list.
				if (needsTrackRefresh) {
					// Example: the service is paused on another screen's list, so samePlaylist is
					// false and track 0 of this list is started. If it is paused on this same
					// list, nothing is started and the paused track stays current.
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
						playTrackAt(0);
					}
					needsTrackRefresh = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		// Only the flag is cleared here. audioService still points at the old instance until
		// onDestroy nulls it, so code that checks only audioService can still reach that instance.
		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private CacheLoader pendingCacheService;
	private boolean cacheServiceBound;
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		// On connect, the cache service is given this screen's own cache file name, so the cache
		// states it reports belong to this playlist's items.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.switchCache("Audio208545_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			pendingCacheService = null;
		}
	};

	/**
	 * These starting values stay in place only if applyToolbarColors finds no toolbar theme
	 * attribute and is given no explicit color.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	private int toolbarColor;
	private boolean serviceBound = false;
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	/**
	 * -1 means not read yet. onCreate fills it from AppInfo.getAppColor, and it is passed to
	 * AppInfo.getAppName for the fallback share text.
	 */
	int accentColor = -1;

	/**
	 * The pending pair records an unfinished set-as-sound request across the permission round
	 * trips. The request code is 1 for ringtone, 2 for notification and 3 for alarm, and
	 * pendingRingtoneType holds the playlist index of the chosen track. -1 in either field means
	 * nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * refreshMenuItem is set only while the menu contains the refresh item. refreshPending records
	 * a request for a spinner made before that item existed. refreshNeeded decides whether
	 * onCreateOptionsMenu keeps the item at all.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshPending;
	private boolean refreshNeeded;


	/**
	 * Negative positions are ignored, which covers -1 from a row that is no longer bound. Valid
	 * positions go through playTrackAt, which also updates the list's current index.
	 */
	@Override
	public void onTrackClick(int position) {
		if (position >= 0) {
			playTrackAt(position);
			final String eventName = getAnalyticsEventName();
			final String eventLabel = getActivityTitleForAnalytics();
		}
	}

	/**
	 * The menu group id encodes the action and the item id carries the track index, so
	 * onContextItemSelected can recover both from the chosen entry. A null item still gets the
	 * sound and share entries, but its track info entry is left out.
	 */
	@Override
	public void onTrackMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if ((ringtoneEnabled) && hasTelephony()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dispatches on the group id and treats the item id as a track index. An id of -1 skips every
	 * case and goes to super. Each case falls through to handled = true even when its checks did
	 * nothing, and only unknown groups return super's answer directly.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		int id = item.getItemId();
		if (id != -1) {
			switch (item.getGroupId()) {
				case 1: {
					// Ringtone
					if (ringtoneEnabled) {
						// The system write-settings permission is checked before storage. Without
						// it, the request goes through the settings screen and is resumed in
						// onActivityResult with the pending code and index.
						if (canWriteSettings()) {
							requestStoragePermissionAndSet(1, id);
						} else {
							requestWriteSettingsPermission(1, id);
						}
					}
					break;
				}
				case 2: {
					// Notification sound
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestStoragePermissionAndSet(2, id);
						} else {
							requestWriteSettingsPermission(2, id);
						}
					}
					break;
				}
				case 3: {
					// Alarm sound
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestStoragePermissionAndSet(3, id);
						} else {
							requestWriteSettingsPermission(3, id);
						}
					}
					break;
				}
				// Play and Enqueue both go through playTrackAt, so each makes the chosen row
				// current and starts it.
				case 14: {
					// Play
					playTrackAt(id);
					final String eventName = getAnalyticsEventName();
					final String eventLabel = getActivityTitleForAnalytics();
					break;
				}
				case 15: {
					// Enqueue
					playTrackAt(id);
					final String eventName = getAnalyticsEventName();
					final String eventLabel = getActivityTitleForAnalytics();
					break;
				}
				// Acts only when the service is on this same list and on this very index, so a
				// row's menu cannot pause a track from another list. Autoplay is turned off first,
				// so the service does not move on to a next track.
				case 16: {
					// Pause
					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist())) {
							if (playlist.isCurrentIndex(id)) {
								// Turn off autoplay, then call pause().
								audioService.startIndex = 0;
								audioService.setAutoPlay(false);
								Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(serviceIntent);
							}
						}
					}
					break;
				}
				case 17: {
					// Stop
					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist())) {
							if (playlist.isCurrentIndex(id)) {
								// Turn off autoplay, then call stop().
								audioService.startIndex = 0;
								audioService.setAutoPlay(false);
								Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(serviceIntent);
							}
						}
					}
					break;
				}
				// For the service's current track, the playback is rewound and the cached size is
				// zeroed. For a track on a list the service is not playing, only the cached size
				// is zeroed. The list redraws when either change was made.
				case 18: {
					// Seek to start
					if (audioService != null && playlist != null) {
						boolean updateItem = false;
						if (playlist.isSameAs(audioService.getPlaylist())) {
							if (playlist.isCurrentIndex(id)) {
								// Turn off autoplay, then call seekTo(0).
								audioService.startIndex = 0;
								audioService.setAutoPlay(false);
								audioService.seekTo(0);
								if (audioCacheService != null) {
									audioCacheService.setItemSize(playlist.getUrl(id), 0);
								}
								updateItem = true;
							}
						} else if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getUrl(id), 0);
							updateItem = true;
						}
						if (updateItem) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				// When the item lookup fails, a toast is shown and shareIntent stays null, so no
				// chooser opens.
				case 4: {
					// Share
					if (shareEnabled) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem track = playlist.getItem(id);
							if (track != null) {
								String shareText = describeNowPlaying(track);
								if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
								}
								shareIntent = new Intent(android.content.Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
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
					break;
				}
				// The progress dialog is opened after gettingTrackInfo is set, because preparing
				// dialog 3 reads that field to start the fetch.
				case 6: {
					// Track info
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(id);
						if (item2 != null) {
							boolean isLive = item2.trackType.isLive();
							gettingTrackInfo = item2;
							showDialog(3);
						}
					}
					break;
				}
				// With the cache service bound, it deletes directly. Otherwise the service is
				// started with a DELETE action and the URL extra, so the delete still happens
				// without a binding.
				case 19: {
					// Delete
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(id);
						if (item2 != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteItem(item2.url);
							} else {
								// Do this the hard way. Start the AudioCacheService.
								Intent deleteIntent = new Intent("com.garnotec.ruqyahsyariyyahfullmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.FROM_URI", item2.url);
								startService(deleteIntent);
							}
						}
					}
					break;
				}
				// This case has no fallback intent. The cancel happens only while the cache
				// service is bound.
				case 13: {
					// Cancel download
					if (playlist != null && audioCacheService != null) {
						AudioItem item2 = playlist.getItem(id);
						if (item2 != null) {
							audioCacheService.cancelDownload(item2.url);
						}
					}
					break;
				}
				// Live items and items that cannot be downloaded are skipped. This case differs
				// from Download only by the true passed last and by the AUTOPLAY extra being set
				// to true in the fallback intent.
				case 11: {
					// Cache and play
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(id);
						if (item2 != null && item2.isDownloadable() && !item2.trackType.isLive()) {
							if (audioCacheService != null) {
								audioCacheService.download(item2.url, false, true);
							} else {
								// Do this the hard way. Start the AudioCacheService and let it
								// handle the download.
								Intent intent = new Intent("com.garnotec.ruqyahsyariyyahfullmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.FROM_URI", item2.url);
								intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.AUTOPLAY", true);
								startService(intent);
							}
							final String eventName = getAnalyticsEventName();
							final String eventLabel = getActivityTitleForAnalytics();
						}
					}
					break;
				}
				case 12: {
					// Download
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(id);
						if (item2 != null && item2.isDownloadable() && !item2.trackType.isLive()) {
							if (audioCacheService != null) {
								audioCacheService.download(item2.url, false, false);
							} else {
								// Do this the hard way. Start the AudioCacheService and let it
								// handle the download.
								Intent intent = new Intent("com.garnotec.ruqyahsyariyyahfullmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.FROM_URI", item2.url);
								intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				}
				default:
					return super.onContextItemSelected(item);
			}
			handled = true;
		}
		return handled || super.onContextItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
			if (shuffleMenu != null) {
				MenuItem item = shuffleMenu.findItem(
						(getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) ?
								R.id.shuffle_mode_off :
								R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatMenu = repeatMenuItem.getSubMenu();
			if (repeatMenu != null) {
				int item;
				switch (getRepeatMode()) {
					case OFF: {
						item = R.id.repeat_mode_off;
						break;
					}

					case ONE_TRACK: {
						item = R.id.repeat_mode_single;
						break;
					}

					case ALL_TRACKS: {
						item = R.id.repeat_mode_all;
						break;
					}
					default: {
						item = R.id.repeat_mode_off;
						break;
					}
				}

				MenuItem menuItem = repeatMenu.findItem(item);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				showRefreshItem();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			// Example: the service is playing a track titled "X" whose URL is shown, so the text
			// is the listening_to string with "X", a space, and the URL. With no service track,
			// the playlist's current item is described instead. If both are empty, the app name is
			// used.
			case R.id.share: {
				// Share what the service is playing, or else the current playlist item,
				// or else a message that we're listening to the app.
				String shareText = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getTitle();
					if (title != null && title.length() > 0) {
						if (!title.equals(getString(R.string.no_track))) {
							shareText = getString(R.string.listening_to, title);
						}
					}
					AudioItem track = audioService.getCurrentItem();
					if (track != null) {
						if (track.showsUrl()) {
							if (shareText.length() > 0) {
								shareText = shareText + " ";
							}
							shareText = shareText + track.url;
						}
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = describeNowPlaying(playlist.getCurrentItem());
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
				}
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			// The scroll position and state are stored first, then a new expansion starts, and
			// that expansion shows the refresh spinner.
			case R.id.refresh: {
				// Allow the playlist to update if it needs to.
				savePlaylistState();
				expandPlaylist();
				final String eventName = getAnalyticsEventName();
				final String eventLabel = getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			// These two cases leave handled false, so super also receives the item after the mode
			// has been set.
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
				break;
			}
			// The repeat items count as handled only when a playlist exists. Without one, the mode
			// is not changed here and super gets the item.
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
			// Marked handled even without a service, so super never sees stop.
			case R.id.stop: {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				handled = true;
				break;
			}
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 3: {
				// Show the progress dialog while the track info is fetched.
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Only a cancel with a live task removes the dialog and clears the pending item.
				// With no task, the dialog is dismissed without removeDialog.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancel the task if possible.
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							gettingTrackInfo = null;
							removeDialog(3);
						}
					}
				});
				break;
			}

			case 2: {
				// Show a dialog with information about the track.
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Fill in the track info fields if the dialog view exists.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleTextView.setText(trackInfoTitle);
					} else {
						titleTextView.setText(getString(R.string.track_has_no_title));
					}
				}

				// Each optional section shows or hides its heading, divider and text together, so
				// an empty field leaves no blank heading behind.
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistTextLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistTextLine != null) {
						artistTextLine.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistTextLine != null) {
						artistTextLine.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the new description text has been
						// laid out. Scrolling at once could be clamped to the old, shorter
						// content.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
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
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Start fetching the track info in the background.
			if (gettingTrackInfo == null) {
				// gettingTrackInfo is null, so there is nothing to fetch. The dialog is removed, and the
				// user told, by a posted task instead of during prepare.
				if (handler != null) {
					handler.post(new TrackInfoErrorTask(this));
				}
			} else {
				// Live items are fetched from the stream server only when their URL differs from
				// lastBadHtml. A URL equal to it goes straight to the info dialog with empty
				// metadata.
				if (gettingTrackInfo.trackType.isLive()) {
					if (isNewHtml(gettingTrackInfo.url)) {
						final AudioItem item = gettingTrackInfo;
						// It's live. Try getting it from the stream server.
						gettingTrackInfo = item;
						MetadataFetchTask fetchTask = new MetadataFetchTask(new MetadataResultListener(this, item));
						metadataTask = fetchTask;
						fetchTask.execute(item.url);
					} else {
						showTrackInfo(gettingTrackInfo, StreamMetadata.empty());
					}
				} else {
					// The current item is not a live stream. It's either an asset or a file.
					final AudioItem item = gettingTrackInfo;
					gettingTrackInfo = item;
					TrackInfoListener listener = new TrackInfoReadyListener(this, item);
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						metadataTask = assetTask;
						try {
							String itemUrl = item.url;
							String folder = playlist != null ? playlist.folder : null;
							String path;
							// Asset paths are relative to the playlist's folder. For example,
							// folder "audio" and URL "a.mp3" open "audio/a.mp3", while an empty or
							// null folder opens "a.mp3".
							if (folder != null && !"".equals(folder)) {
								path = folder + "/" + itemUrl;
							} else {
								path = itemUrl;
							}
							// openFd throws IOException when the asset cannot be opened as a
							// descriptor. The catch then clears the request and posts a task that
							// shows the item's own title and description.
							assetTask.execute(getAssets().openFd(path));
						} catch (IOException e) {
							// The asset failed to load.
							e.printStackTrace();
							metadataTask = null;
							gettingTrackInfo = null;
							if (handler != null) {
								handler.post(new ShowTrackInfoTask(this, item));
							}
						}
					} else {
						FileInfoTask urlTask = new FileInfoTask(listener);
						metadataTask = urlTask;
						urlTask.execute(item.url);
					}
				}
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio208545_activity_title);
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			final int id = view.getId();
			if (id == R.id.play) {
				// Make sure the service is ready to play.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.PLAYER_TYPE", 0);
					startService(intent);
					final String eventName = getAnalyticsEventName();
					final String eventLabel = getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// The shuffle button toggles between the two orders. The repeat button cycles OFF
				// to ONE_TRACK to ALL_TRACKS and back to OFF, and each step shows its own toast.
				if (getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
					setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				switch (getRepeatMode()) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50: {
				// Returning from the write settings screen.
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
						requestStoragePermissionAndSet(
								pendingRequestCode,
								pendingRingtoneType);
					}
				} else {
					// The user refused the permission, so forget this particular operation.
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
				}
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio208545_activity_title);

		// The controls come from a ViewStub. NO_ID as the inflated id leaves the inflated root
		// with its own layout id.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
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

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = AppInfo.getAppColor(this);
		}

		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// This key must match the one written in onSaveInstanceState, or the last known URL is
			// lost on recreation.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// Info counts as being restored when a fetch was pending or the info dialog was
			// showing.
			restoringTrackInfo = gettingTrackInfo != null ? true : showingTrackInfo;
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
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		// Always consider this to be the first reference to the current playlist. In other
		// words, the current track needs to be updated once the service connects.
		needsTrackRefresh = savedInstanceState == null;

		// When the playlist manager is idle, the source is chosen now. An expandable list is
		// requested from the manager, and a fixed list is built from the resource arrays at once
		// and shown.
		if (!Audio208545_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio208545_track_types,
					R.array.Audio208545_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;

				// Accept a day-old list, unless track info is being shown or restored.
				long limit = !showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;
				loadPlaylist(limit);
			} else {
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.playlistId = "Audio208545/playlist_684486_517578_208545";
				Playlist.PlaylistExpander resourceExpander = playlistExpander.loadFromResources(
						this,
						R.array.Audio208545_track_files,
						R.array.Audio208545_track_titles,
						R.array.Audio208545_track_descriptions,
						R.array.Audio208545_track_types);
				// The built list takes its order and repeat from the stored preferences, so it
				// matches the indicators.
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.playbackOrder = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();

				refreshList();
			}
		} else {
			// The manager is busy, so the list will come through a broadcast. On a fresh start,
			// the expandable flag is recomputed here because there is no saved state to supply it.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Audio208545_track_types,
						R.array.Audio208545_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Audio208545_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
		}

		// Make the volume control keys affect the music stream type.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// If desired, show the banner ad.
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, layout);

		// Get the initial display rotation.
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyToolbarColors to take the colors from the toolbar theme attribute.
		applyToolbarColors(-1);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int primaryDarkColor) {
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(primaryDarkColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isParentReachable() {
		boolean result = false;

		if (themeHelper.isReachable(this, "material")) {
			result = true;
		}

		return result;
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
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		boolean permissionGranted;
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0) {
					permissionGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED;

					if (permissionGranted) {
						setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
					}
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0) {
					permissionGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED;

					if (permissionGranted) {
						setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
					}
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0) {
					permissionGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED;

					if (permissionGranted) {
						setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
					}
				}
				break;
			}

			default: {

				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.refresh();

			PlaylistStatus status = Audio208545_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (gettingTrackInfo != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// Save the scroll position if the track info dialog is up.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Register a receiver that only takes broadcasts sent from within this app
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// RECEIVER_NOT_EXPORTED exists from API 33, so older releases use the two-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	protected void onStart() {
		// Each receiver is registered only while its field is null, and onStop unregisters and
		// nulls it, so registrations stay paired across start and stop cycles. The final
		// updateSeekBar runs before the bind completes. When audioService is still null, the bar
		// stays disabled until onServiceConnected runs.
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// Bind the service.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			// The bind uses the START action with player type 0, and BIND_AUTO_CREATE creates the
			// service if it is not running.
			Intent intent = new Intent("com.garnotec.ruqyahsyariyyahfullmp3.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		// Register our broadcast receiver so we can update the playing title.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.STATE_CHANGED");
			filter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.POSITION_CHANGED");
			filter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.TRACK_CHANGED");
			filter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerAppReceiver(audioServiceReceiver, filter);
			}
		}

		// Same for the setRingtoneReceiver.
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.garnotec.ruqyahsyariyyahfullmp3.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerAppReceiver(setRingtoneReceiver, filter);
			}
		}

		// Finally, the playlistReceiver.
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.garnotec.ruqyahsyariyyahfullmp3.Audio208545.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.Audio208545.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.Audio208545.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.Audio208545.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.Audio208545.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerAppReceiver(playlistManagerReceiver, filter);
			}
		}

		updateSeekBar();
	}

	@Override
	protected void onPause() {
		super.onPause();

		savePlaylistState();
		retainingConfig = false;
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Save the playlist.
		if (playlistExpandable && !Audio208545_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Cancel the cache status task.
		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}

		// Unbind from the service.
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		// Unregister the receivers, and set them to null so they
		// aren't unregistered twice.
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

		trackTitleView = null;
		seekBar = null;

		// Remove any progress animation on the refresh menu item.
		hideRefreshItem();
	}

	/**
	 * color -1 means the active color comes from the toolbar theme attribute, and is left
	 * unchanged when that attribute does not resolve. The inactive color starts equal to the
	 * active one, and the theme can override it. The transport controls and time texts use the
	 * active color, while the shuffle and repeat icons use the inactive one.
	 */
	private void applyToolbarColors(int color) {
		if (color == -1) {
			// Map the via-toolbar attribute, if present.
			int toolbarThemeResId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				activeColor = ThemeUtils.getThemeColor(ThemeUtils.themeContext(this, toolbarThemeResId));
			}
		} else {

			activeColor = color;
		}

		inactiveColor = activeColor;
		// Map the via-toolbar attribute, if present.
		int toolbarThemeResId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			inactiveColor = ThemeUtils.getThemeColorOrDefault(ThemeUtils.themeContext(this, toolbarThemeResId), activeColor);
		}

		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(activeColor);
		}
		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(activeColor);
		}
		ImageView prevImage = (ImageView) findViewById(R.id.prev);
		if (prevImage != null) {
			prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextImage = (ImageView) findViewById(R.id.next);
		if (nextImage != null) {
			nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null) {
			shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(activeColor);
		}
	}

	/**
	 * Asks the manager to load the saved list file, accepting it only if it is younger than
	 * maxAge. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
	 * latter triggers an expansion.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent(
				"com.garnotec.ruqyahsyariyyahfullmp3.Audio208545.PlaylistManager.action.LOAD",
				null,
				this,
				Audio208545_PlaylistManager.class);
		intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME", "Audio208545_playlist.json");
		intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	// Builds the "listening to" text for an item: its title with any details, and its URL if shown.
	private String describeNowPlaying(AudioItem item) {
		// Example: title "T" with artist "A" and year "Y" but no album gives "T (A, Y)", then a
		// space and the URL when showsUrl is true. An item with no title falls back to its URL, or
		// to "". The result is always wrapped in the listening_to format.
		String text;
		if (item != null) {
			text = item.title;
			if (text != null && text.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String details = text + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasAlbum) {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasYear) {
						details = details + year;
					}
					text = details + ")";
				}
				if (item.showsUrl()) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + item.url;
				}
			} else {
				String url = item.url;
				if (url != null && url.length() > 0) {
					text = item.url;
				} else {
					text = "";
				}
			}
		} else {
			text = "";
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * The request fields are cleared at once so a new request can start. The dialog work is posted
	 * to the handler, which was created with this activity on the main thread, so callers on other
	 * threads can use this method.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		metadataTask = null;
		gettingTrackInfo = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Close the "getting track info" dialog.
					removeDialog(3);

					// Empty metadata shows only the item's title. Otherwise the stream's song
					// title goes after a blank line, and the shoutcast section lists the online
					// state, the current and unique listeners, the peak and maximum listeners, and
					// the bitrate, one per line.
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
						trackInfoShoutcast = "" +
								(metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newLine +
								getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine +
								getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine +
								getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine +
								getString(R.string.metadata_bitrate, metadata.bitrate);
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.url);
				}
			});
		}
	}

	/**
	 * The first fully visible row is stored, with -1 for an empty or unlaid-out list stored as 0.
	 * The state goes to this activity's private preferences, where refreshList reads listIndex
	 * back.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			android.content.SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
			if (sharedPrefs != null) {
				android.content.SharedPreferences.Editor editor = sharedPrefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when both sides exist and isSameAs matches, meaning the service is on this
	 * screen's list. Seeking, prev and next, the pause button and the broadcast handling all
	 * depend on it.
	 */
	private boolean isPlayingThisPlaylist() {
		return
				audioService != null &&
						playlist != null &&
						playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Below API 23 the write-settings permission needs no runtime grant, so this returns true
	 * there.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * SHUFFLE only recolors the button and keeps whatever drawable it already shows. The other
	 * modes set the shuffle icon in the inactive color.
	 */
	private void updateShuffleIndicator(Playlist.PlaybackOrder mode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (mode) {
				case SEQUENTIAL: {
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE: {
					shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * The activity's list is reshuffled whenever SHUFFLE is chosen. The service's copy is
	 * reshuffled only when it does not match the activity's list, or when there is no activity
	 * list. The mode is stored under PLAYLIST_MODE, where getShuffleMode reads it.
	 */
	private void setShuffleMode(Playlist.PlaybackOrder mode, String toastText) {
		Playlist servicePlaylist = null;
		if (playlist != null) {
			playlist.playbackOrder = mode;
			if (mode == Playlist.PlaybackOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.playbackOrder = mode;
			if (mode == Playlist.PlaybackOrder.SHUFFLE) {
				if (playlist != null) {
					if (!servicePlaylist.matches(playlist)) {
						servicePlaylist.shuffle();
					}
				} else {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences sharedPrefs = getSharedPreferences("com.garnotec.ruqyahsyariyyahfullmp3.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * The preference is read whenever the preferences object exists, with OFF as the default, so
	 * the fallbacks below run only when it is null. A stored name that is not a RepeatMode
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences sharedPrefs = getSharedPreferences("com.garnotec.ruqyahsyariyyahfullmp3.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			mode = Playlist.RepeatMode.valueOf(sharedPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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

	/**
	 * Follows the same rules as getRepeatMode. SEQUENTIAL is the default, and a stored name
	 * outside PlaybackOrder makes valueOf throw.
	 */
	private Playlist.PlaybackOrder getShuffleMode() {
		Playlist.PlaybackOrder mode = null;
		SharedPreferences sharedPrefs = getSharedPreferences("com.garnotec.ruqyahsyariyyahfullmp3.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			mode = Playlist.PlaybackOrder.valueOf(sharedPrefs.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name()));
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

	/**
	 * ONE_TRACK swaps to the repeat-one icon. ALL_TRACKS and ONE_TRACK end up in the active color,
	 * while OFF and unknown modes use the inactive color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch (mode) {
				case OFF: {
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					int primaryColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
					repeatButton.setColorFilter(primaryColor);
					repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Empty or null messages show nothing.
	 */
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

	/**
	 * The service, the local list, the indicator and the REPEAT_MODE preference are all updated,
	 * so getRepeatMode returns this mode afterwards even with no service or list.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);

		SharedPreferences sharedPrefs = getSharedPreferences("com.garnotec.ruqyahsyariyyahfullmp3.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Checks run in order: external storage mounted, a playlist present, a valid index, then not a
	 * live stream. Without telephony, only the ringtone type is refused. The work is handed to
	 * SetRingtoneService with the item, the folder and the type, and its outcome comes back as
	 * broadcasts to SetRingtoneReceiver.
	 */
	private void setAsRingtone(int ratIndex, int ringtoneType) {
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(ratIndex)) {
					item = playlist.getItem(ratIndex);
				}
				if (item != null) {
					// Live streams can't be set as a ringtone.
					if (item.trackType.isLive()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else {
						// Without telephony, only the ringtone option is refused.
						if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						} else {
							Toast.makeText(
									this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Callers pass only the three RingtoneManager types. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String ringtoneName;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				ringtoneName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				ringtoneName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				ringtoneName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return ringtoneName;
	}

	/**
	 * The pending pair is stored first, because a grant arrives later in
	 * onRequestPermissionsResult, which reads it. When the system asks for a rationale, a confirm
	 * dialog comes before the request, and declining or cancelling it clears the pair. With
	 * storage already granted, the sound is set at once and the pair is cleared.
	 */
	private void requestStoragePermissionAndSet(int permissionRequestId, int ratIndex) {
		pendingRequestCode = permissionRequestId;
		pendingRingtoneType = ratIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(
										Audio208545.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				};

				showConfirmDialog(message, listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestId);
			}
		} else {
			switch (permissionRequestId) {
				case 1:
					setAsRingtone(ratIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(ratIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(ratIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * The pair stays set while the user visits the system screen for this package.
	 * onActivityResult with code 50 resumes it, and declining the dialog clears it.
	 */
	private void requestWriteSettingsPermission(final int permissionRequestId, final int ratIndex) {
		pendingRequestCode = permissionRequestId;
		pendingRingtoneType = ratIndex;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.garnotec.ruqyahsyariyyahfullmp3"));
						startActivityForResult(intent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingRingtoneType = -1;

				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		};

		showConfirmDialog(message, listener, cancelListener);
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which value. A back-press
	 * cancel goes to the separate cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE makes this
	 * false.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * When the menu item exists, a ProgressBar replaces its icon. Otherwise the request is
	 * remembered, and onCreateOptionsMenu applies it.
	 */
	private void showRefreshItem() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
			refreshPending = false;
		} else {
			refreshPending = true;
		}
	}

	/**
	 * Clearing the action view restores the normal icon. The remembered request is dropped either
	 * way.
	 */
	private void hideRefreshItem() {
		// Hide the refresh progress, if the menu item exists.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		refreshPending = false;
	}

	// Stops blinking and leaves the position text visible.
	private void stopBlinking() {
		// When the position view has not been looked up yet, the blinker is left running.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		// Receives status broadcasts from SetRingtoneService; nothing is done with them.
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.garnotec.ruqyahsyariyyahfullmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.garnotec.ruqyahsyariyyahfullmp3.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	/**
	 * Handles the manager's results. Loaded and expanded lists are installed with the stored order
	 * and repeat, handed to the service where appropriate, and shown. A list that failed to load
	 * triggers an expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// isPlaying is computed before the playlist field is replaced, because isSameAs must
			// compare against the list this screen was showing. Computing it afterwards would
			// compare against the new list.
			if ("com.garnotec.ruqyahsyariyyahfullmp3.Audio208545.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Set the playlist, and refresh the view. Only hand the playlist to the
				// service if it has none or is already playing this one.
				boolean isPlaying = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.PlaybackOrder order = getShuffleMode();

				Playlist newPlaylist = Audio208545_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeat;
					playlist.playbackOrder = order;

					inlineSetPlaylist(playlist);
					refreshList();

					// Update the playlist display modes.
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Save the playlist.
					savePlaylist();

					// A service with no list, or one on the previous version of this list, gets
					// the new list. A service on another screen's list keeps it.
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();
					if (audioService != null) {
						if (isPlayingThisPlaylist()) {
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.garnotec.ruqyahsyariyyahfullmp3.Audio208545.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The playlist wasn't loaded. Try to expand it.
				expandPlaylist();
			} else if ("com.garnotec.ruqyahsyariyyahfullmp3.Audio208545.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// The playlist was expanded. Install it.
				boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.PlaybackOrder order = getShuffleMode();

				Playlist newPlaylist = Audio208545_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeat;
					playlist.playbackOrder = order;

					inlineSetPlaylist(playlist);
					refreshList();

					// Update the playlist display modes.
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Remove the refresh item.
				hideRefreshItem();
			} else if ("com.garnotec.ruqyahsyariyyahfullmp3.Audio208545.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// The playlist was saved; nothing to do.
			} else if ("com.garnotec.ruqyahsyariyyahfullmp3.Audio208545.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Something went wrong.
				String statusValue = intent.getStringExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.STATUS");
				if (statusValue != null) {
					PlaylistStatus errorStatus = PlaylistStatus.valueOf(statusValue);
					switch (errorStatus) {
						case ERROR_EXPANDING: {
							// Stop showing the refresh progress.
							hideRefreshItem();
							break;
						}
					}
				}
			}
		}
	}

	// Puts the new playlist in the service, keeping the track the service is on.
	private void inlineSetPlaylist(Playlist newPlaylist) {
		// When the service's list is not equal to the new one but isSameAs matches, the service's
		// current track is located in the new list, first by item and then by URL. Example: the
		// service plays an item whose URL sits at index 4 of the new list, so index 4 becomes
		// current. An unrelated service list makes the method return early, and the service keeps
		// its list.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.resetRandom();
				if (!servicePlaylist.isEqualTo((Object) playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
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
				// The player state is copied so rows show the service's playing or paused state.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * The view is looked up lazily and cached, and text is dropped while the view does not exist.
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * statusText is recorded before the view check, so saved state holds the title even when no
	 * view exists.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * The list's current index is set first, even when no item can be played. Starting needs a
	 * non-null adapter item and a service. trackTitleView is nulled so the next updateSeekBar
	 * takes the title from the service. When not bound, the same play intent is used to bind.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(position);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.TRACK_INDEX", position);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * The view is looked up lazily like the other text setters, and the blinker acts only once it
	 * has been found.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	// Bound service broadcast receiver.
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Each receiver is created and registered in onStart and unregistered and nulled in onStop.
	 * The null field is how both methods tell whether a registration is active.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	//
	// Playlist methods.
	//

	// Expand the playlist. This involves showing the busy indicator and starting the service.
	private void expandPlaylist() {
		// A freshly built expander is published as the manager's current list before the service
		// starts. It carries the stored order and repeat, and this class as owner. The resource
		// ids and the save file name let the manager build and then save the expanded list.
		Intent serviceIntent = new Intent(
				"com.garnotec.ruqyahsyariyyahfullmp3.Audio208545.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio208545_PlaylistManager.class);

		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.playlistId = "Audio208545/playlist_684486_517578_208545";
		playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistExpander.playbackOrder = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.ownerClassName = getClass().getName();

		Audio208545_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

		serviceIntent.putExtra(
				"com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio208545_track_files);
		serviceIntent.putExtra(
				"com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio208545_track_titles);
		serviceIntent.putExtra(
				"com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio208545_track_descriptions);
		serviceIntent.putExtra(
				"com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio208545_track_types);

		// Also specify the filename of the file used for saving the playlist.
		serviceIntent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME", "Audio208545_playlist.json");
		serviceIntent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);

		showRefreshItem();
	}

	/**
	 * The manager saves whatever is published as its current list, so this list is published
	 * before the SAVE action starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.garnotec.ruqyahsyariyyahfullmp3.Audio208545.PlaylistManager.action.SAVE",
				null,
				this,
				Audio208545_PlaylistManager.class);
		intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME", "Audio208545_playlist.json");
		Audio208545_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The first call creates the adapter with this activity as click and menu listener, and later
	 * calls only swap the list. The saved scroll row is restored each time. The one-time start-up
	 * track check also runs here, for when the service connected before the list arrived.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio208545));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Restore state.
			android.content.SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
			if (sharedPrefs != null) {
				int listIndex = sharedPrefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			if (needsTrackRefresh && playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Track 0 is started when the service is stopped, or is paused on a
				// different list.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrackAt(0);
				}
				needsTrackRefresh = false;
			}
		}
	}

	/**
	 * The bar is looked up again on each call, because onStop clears it. It is enabled only while
	 * the service is on this list. The max is set to the duration and the progress to the
	 * position, and progressUpdater is posted while playing. The listener is replaced on each
	 * call, and only user-driven changes seek.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			// The seek bar is only enabled while the service is on this playlist.
			if (audioService == null || !isPlayingThisPlaylist()) {
				seekBar.setEnabled(false);
			} else {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getTitle());
					}

					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}

					// If we're playing, update a second later.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					// The service does not have a track.
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only changes made by the user seek, so progress set by the code does not
						// feed back into the service.
						if (fromUser) {
							if (audioService != null) {
								// Only seek if the service is playing this playlist.
								if (isPlayingThisPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) { }

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) { }
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	//
	// Broadcast receiver for events from the audio playback service.
	//

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Broadcasts are ignored unless the service is on this screen's list, so another list's
		 * playback does not change these controls. Each state change ends with a list redraw so
		 * rows can show the new state.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (isPlayingThisPlaylist()) {
				if ("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.STATE_CHANGED".equals(action)) {
					String stateValue = intent.getStringExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.STATE");
					intent.getIntExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.PLAYER_TYPE", 0);
					// A STATE extra that is missing or not a PlaybackState name makes valueOf
					// throw.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
					switch (state) {
						case Preparing: {
							if (audioService != null) {
								setTrackTitle(audioService.getTitle());
							}

							updatePlayPauseButtons(true);

							// Stop the blinker and reset the progress display.
							stopBlinking();
							// Preparing resets the position to zero and shows the pause button.
							// Stopped also resets and shows play, and clears a real title while
							// leaving the no_track placeholder. Playing rebuilds the seek bar, and
							// Paused starts the blinker.
							if (Audio208545.this.seekBar != null) {
								Audio208545.this.seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						}
						case Stopped: {
							if (Audio208545.this.seekBar == null) {
								Audio208545.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (Audio208545.this.seekBar != null) {
								Audio208545.this.seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");

							updatePlayPauseButtons(false);
							stopBlinking();
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						}
						case Playing: {
							updateSeekBar();

							updatePlayPauseButtons(true);
							stopBlinking();
							break;
						}
						case Paused: {
							updatePlayPauseButtons(false);
							blinker.start();
							break;
						}
					}

					RecyclerView.Adapter adapter = Audio208545.this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.POSITION_CHANGED".equals(action)) {
					// Update the playing progress bar.
					if (Audio208545.this.seekBar != null) {
						int position = intent.getIntExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.SEEK_POSITION", 0);
						Audio208545.this.seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if ("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// Update the display.
					String nowPlayingText = intent.getStringExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.NOW_PLAYING_TEXT");
					if (nowPlayingText != null && nowPlayingText.length() != 0) {
						if (audioService != null &&
								audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
								statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					} else {
						nowPlayingText = getString(R.string.no_track);
					}
					setTrackTitle(nowPlayingText);
				} else if ("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.TRACK_CHANGED".equals(action)) {

				} else if ("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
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

	// Updates the cache state of the playlist items in the background.
	private CacheStatusTask cacheStatusTask;

	/**
	 * Background pass that brings the cache service's item states in line with the playback
	 * service, holding the activity through its activity field, which must be set before execute.
	 * It returns whether anything changed, and onPostExecute then redraws the list. Each loop
	 * checks isCancelled on every item, so the cancel in onStop stops it early.
	 */
	final class CacheStatusTask extends AsyncTask {
		Audio208545 activity;

		@Override
		protected final Object doInBackground(Object[] parameters) {
			boolean dirty = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean keepLocal = CacheSettings.isCacheCleanup();
				boolean autoCache = CacheSettings.isAutoDownload();
				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = activity.playlist.getSize();
					for (int index = 0; index < itemCount && !isCancelled(); ++index) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String url = item.url;
							boolean currentlyPlaying = item.isSameAs(currentItem);
							if (activity.audioCacheService.containsItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								// An auto-delete flag is cleared when cleanup is off or the cached
								// file is missing.
								if (cacheItem.autoDelete) {
									if (!keepLocal || !activity.isFileAvailable(url)) {
										activity.audioCacheService.setItemFlag(url, false);
										dirty = true;
									}
								}

								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, queued downloadable non-live items start
								// downloading. Any other item still marked PLAYING or STREAMING is
								// set to STOPPED.
								if (autoCache && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.trackType.isLive()) {
										activity.audioCacheService.download(item.url, false, false);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if (!samePlaylist || !currentlyPlaying) {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
										dirty = true;
									}
								}
							}

							// Set the state of the item that is actually playing.
							if (samePlaylist && currentlyPlaying) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
										dirty = true;
									} else {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
										dirty = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
									dirty = true;
								}
							}
						}
					}
				} else {
					// Without a playback service, only the auto-delete flag pass runs, and no play
					// states are touched.
					int count = activity.playlist.getSize();
					for (int index = 0; index < count && !isCancelled(); ++index) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String url = item.url;
							if (activity.audioCacheService.containsItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.autoDelete) {
									if (!keepLocal || !activity.isFileAvailable(url)) {
										activity.audioCacheService.setItemFlag(url, false);
										dirty = true;
									}
								}
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService service = activity.audioCacheService;
				}
			}

			return new Boolean(dirty);
		}

		@Override
		protected final void onPostExecute(Object result) {
			if (!isCancelled()) {
				// The list is redrawn only when the pass changed a state and the task was not
				// cancelled.
				if ((Boolean) result && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	// Checks whether the cached file for the URL exists.
	boolean isFileAvailable(String url) {
		// False for a missing cache service or an empty URL. Otherwise the result depends on
		// whether the cache service's path for the URL exists on disk.
		return audioCacheService != null && url != null && url.length() > 0 && new File(audioCacheService.getFilePath(url)).exists();
	}

	/**
	 * A null URL gives false, so a live item without a URL is never fetched. Any URL other than
	 * lastBadHtml gives true.
	 */
	private boolean isNewHtml(String html) {
		boolean newData = false;

		if (html != null) {
			newData = !html.equals(lastBadHtml);
		}

		return newData;
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Exactly one of the two buttons is shown. Pause shows only while playing this same list,
		// and every other case shows play.
		boolean showPause = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Lower-casing "Audio" gives the event name "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Posted when an asset cannot be opened, so the dialog change happens after the current
	 * prepare step finishes. It holds a strong reference to the activity until it runs.
	 */
	static final class ShowTrackInfoTask implements Runnable {
		final Audio208545 owner;
		final AudioItem item;

		ShowTrackInfoTask(final Audio208545 owner, final AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void run() {
			// Same as TrackInfoReadyListener with no fetched info, but here the pending item is
			// cleared before the fields are filled.
			owner.removeDialog(3);
			owner.metadataTask = null;
			owner.gettingTrackInfo = null;
			owner.trackInfoTitle = item.title;
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			owner.trackInfoScrollY = 0;
			owner.showingTrackInfo = true;
			owner.showDialog(2);
		}

	}

	/**
	 * Posted when the progress dialog is prepared with no item to fetch. It closes that dialog and
	 * tells the user that no info was found.
	 */
	static final class TrackInfoErrorTask implements Runnable {
		final Audio208545 owner;

		TrackInfoErrorTask(final Audio208545 owner) {
			this.owner = owner;
		}

		@Override
		public final void run() {
			owner.removeDialog(3);
			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}

	}
}
