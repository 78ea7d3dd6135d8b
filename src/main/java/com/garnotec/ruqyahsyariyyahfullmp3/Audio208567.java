/*
 * Runs an audio playlist screen. It builds or loads the track list, shows it in a RecyclerView,
 * and passes play, pause, skip, seek, shuffle and repeat actions to a bound AudioService, mostly
 * through start intents. Loading, saving and expanding the list run in a separate playlist manager
 * service that answers by broadcast; PlaylistManagerReceiver installs each result, syncs it with
 * the audio service and redraws the rows. The activity binds and registers its receivers in
 * onStart and undoes both in onStop, so audioService can be null and most methods check for that.
 * Shuffle and repeat choices persist in shared preferences, and per-track context menus set
 * ringtones, share text, drive the download cache and open a track info dialog filled by
 * background tasks.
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

import java.io.File;
import java.io.IOException;

public class Audio208567 extends AndromoActivity
        implements View.OnClickListener,
			PlaylistAdapter.TrackClickListener,
			PlaylistAdapter.TrackMenuListener {

	private static boolean analyticsEnabled = true;

	/**
	 * Static, so one checker is shared by every instance; isParentReachable asks it about the
	 * "material" parent.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Set in onServiceConnected and cleared only in onDestroy, so it can still hold the reference
	 * from an earlier binding after onStop unbinds.
	 */
	private AudioService audioService;

	private CacheLoader cacheLoader;
	/**
	 * Set by cacheServiceConnection; while it is null, the download and delete menu actions fall
	 * back to start intents aimed at AudioCacheService.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Cancelled and dropped in onStop so a scan never outlives the visible screen.
	 */
	private CacheScanTask cacheScanTask;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;

	/**
	 * Inflated in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads the
	 * dialog's scroll offset from it.
	 */
	private View trackInfoView;
	/**
	 * Text and scroll position for the track info dialog, written by showTrackInfo and
	 * round-tripped through the instance bundle so an open dialog can be rebuilt after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; a non-null value in the saved bundle makes onCreate treat
	 * the dialog as needing restoration.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * The running info task, kept so onDestroy and the progress dialog's cancel listener can stop
	 * it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * A stream url equal to this value makes hasNewHtml return false, so onPrepareDialog shows
	 * that stream with empty metadata instead of fetching; saved under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/**
	 * Overwritten in onStart from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Playlist playlist;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Created once by showToast and reused, so a new message replaces the text of the toast
	 * already on screen.
	 */
	private Toast toast = null;
	/**
	 * Both tint colours are replaced by applyToolbarColors, which onCreate calls before any
	 * control is drawn.
	 */
	private int themeColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;
	/**
	 * Last title passed to setTrackTitle; saved in the bundle and compared against the no_track
	 * string to decide whether to blank the title.
	 */
	private String statusText;
	private int swatchColor;

	/**
	 * serviceBound turns true in onServiceConnected; bindRequested is set whenever bindService is
	 * called so onStart does not bind twice; onStop resets both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Each flag gates one context menu entry in onTrackMenu and its handler in
	 * onContextItemSelected.
	 */
	private boolean contextRingtoneEnabled = true;
	private boolean contextNotificationEnabled = true;
	private boolean contextAlarmEnabled = true;
	private boolean contextShareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * True when the track list has to come from the playlist manager; it decides whether onStop
	 * saves the list and whether onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	private boolean retainingInstance;
	/**
	 * The visibility the next blink tick applies; it flips on every tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Built with the activity, so posted runnables run on the main thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * True only for a creation without saved state; the first auto-play check, in
	 * refreshPlaylistView or onServiceConnected, clears it.
	 */
	private boolean firstLaunch;
	private int displayRotation = -1;
	/**
	 * -1 marks that the app colour has not been resolved yet; onCreate fills it.
	 */
	int defaultColor = -1;
    boolean showingTrackInfo;
	/**
	 * Ringtone type code (1 ringtone, 2 notification, 3 alarm) and playlist index waiting for a
	 * permission answer; -1 in either means nothing is pending.
	 */
	private int pendingRingtoneType = -1;
	private int pendingItemIndex = -1;
	/**
	 * Set when the refresh spinner is asked for before the menu item exists; onCreateOptionsMenu
	 * starts it once the item is there.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh menu item is kept; it is removed from the menu when false.
	 */
	private boolean needRefreshAction;

	// Toggles the current time label while playback is paused
	private BlinkController blinkTimer = new BlinkController(new Runnable() {
		@Override
		public void run() {
			// The time view can still be unresolved before the seek bar first sets its text, so
			// ticks do nothing until then; blinkVisible flips after each tick, so successive ticks
			// alternate shown and hidden.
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

    public Audio208567() {
	}

	/**
	 * Share text for a track: title, then artist, album and year in parentheses, comma separated,
	 * with the remote url appended. For example "T", "A" and "1999" give "T (A, 1999)". Without a
	 * title the url alone is used. A null item gives an empty argument to listening_to.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String s = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					s = title + " (";
					if (hasArtist) {
						s += artist;
						if (hasAlbum) {
							s += ", " + album;
						}
						if (hasYear) {
							s += ", " + year;
						}
					} else if (hasAlbum) {
						s += album;
						if (hasYear) {
							s += ", " + year;
						}
					} else if (hasYear) {
						s += year;
					}
					s += ")";
				} else {
					s = title;
				}
				// The url follows after one space, only when the item says it shows its url, so "T
				// (A)" becomes "T (A)" plus a space and the url.
				if (item.showsUrl()) {
					if (s.length() > 0) {
						s += " ";
					}
					s += item.url;
				}
			} else {
				// An untitled item with an empty or null url leaves s empty as well.
				String uri = item.url;
				if (uri != null && uri.length() > 0) {
					s = item.url;
				}
			}
		}
		return getString(R.string.listening_to, s);
	}

	/**
	 * Before API 23 this permission comes with the install, so true is returned without asking.
	 */
	private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT < 23) || Settings.System.canWrite(this);
    }

	/**
	 * Stores the request so a permission callback can finish it. Without storage permission it
	 * shows a rationale dialog first when the system asks for one, otherwise requests directly;
	 * either way the type code 1, 2 or 3 is the request code that onRequestPermissionsResult maps
	 * back. With permission it maps the code to a RingtoneManager type, starts the service at once
	 * and clears the pending values; a code outside 1 to 3 starts nothing.
	 */
	private void requestWriteAndSetSound(int ringtoneType, int itemIndex) {
		pendingRingtoneType = ringtoneType;
		pendingItemIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is read from the field at click time, so it
								// carries the type stored above.
								ActivityCompat.requestPermissions(Audio208567.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								// Declining clears the pending request so a later permission or
								// settings result cannot act on it.
								pendingRingtoneType = -1;
								pendingItemIndex = -1;
								break;
							case DialogInterface.BUTTON_NEUTRAL:
							default:
								pendingRingtoneType = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingItemIndex = -1;
					}
				};
				showConfirmDialog(message,listener,cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
			}
		} else {
			// For example, code 2 becomes RingtoneManager.TYPE_NOTIFICATION.
			switch (ringtoneType) {
				case 1:
					startSetRingtoneService(itemIndex,RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					startSetRingtoneService(itemIndex,RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					startSetRingtoneService(itemIndex,RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRingtoneType = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Asks the user to grant system settings write access before any sound is set. OK opens the
	 * system page for this package with request code 50; onActivityResult checks the permission
	 * again and continues through requestWriteAndSetSound with the stored type and index.
	 */
	private void requestWriteSettingsThenSet(int ringtoneType,int itemIndex) {
		pendingRingtoneType = ringtoneType;
		pendingItemIndex = itemIndex;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Respond to positive button press
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.garnotec.ruqyahsyariyyahfullmp3"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRingtoneType = -1;
						pendingItemIndex = -1;
						break;
					case DialogInterface.BUTTON_NEUTRAL:
					default:
						pendingRingtoneType = -1;
						pendingItemIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRingtoneType = -1;
				pendingItemIndex = -1;
			}
		};
		showConfirmDialog(message,listener,cancelListener);

	}

	/**
	 * OK and Cancel share one listener that tells them apart by the which argument; back or a
	 * touch outside goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Asks the playlist manager to read the saved JSON list, passing the maximum age extra;
	 * onCreate passes 0 when a track info dialog must be restored and 86400000 ms (24 × 60 × 60 ×
	 * 1000, one day) otherwise. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent(
				"com.garnotec.ruqyahsyariyyahfullmp3.Audio208567.PlaylistManager.action.LOAD",
				null,
				this,
				Audio208567_PlaylistManager.class);
		intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME", "Audio208567_playlist.json");
		intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * The first call creates the adapter; later calls swap the new playlist into the existing
	 * adapter. Either way the list scrolls back to the row saved by savePlaylistState. On a first
	 * launch with a bound service, it then starts track 0 when the service is stopped, or paused
	 * on a different sequence; onServiceConnected runs the same check, so whichever of playlist
	 * and service arrives second triggers it.
	 */
	private void refreshPlaylistView() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(
						new PlaylistAdapter(
								this,
								this,
								this,
								playlist,
								R.layout.audio_list_row_audio208567));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// listIndex is the first fully visible row, written in onPause and before a refresh.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			if (firstLaunch && playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean sequenceMatches = playlist.isSameAs(servicePlaylist);
				if (audioService.isStopped()
						|| (audioService.isPaused()
						&& !sequenceMatches)) {
					playTrackAt(0);
				}
				// Cleared even when nothing was started, so auto-play is considered once per
				// launch.
				firstLaunch = false;
			}
		}
	}

	/**
	 * Marks the index current on the local playlist, hands the playlist to the service and sends a
	 * play intent carrying the index. recyclerView must already exist, since its adapter supplies
	 * the item; without an item or a service nothing is sent, although the index was already set.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
			intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.TRACK_INDEX",index);
			startService(intent);
			// Dropping the cached view makes updateSeekBar look it up again and reset the title
			// from the service.
			trackTitleView = null;
			if (!serviceBound) {
				bindRequested = true;
				// When not yet bound, the same play intent is used to bind; onServiceConnected
				// then refreshes the seek bar.
				bindService(intent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

    /**
     * Only the three RingtoneManager types have names; any other value throws, and every caller
     * shown passes one of those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

	/**
	 * Checks in order: external storage mounted, a playlist present, a valid index, a non-live
	 * track, and for ringtones a device with phone hardware; each failure shows its own toast. For
	 * example, index 5 on a three-track list fails isValidIndex and shows the could-not-get-item
	 * message. On success the item, the playlist folder and the type go to SetRingtoneService as
	 * extras.
	 */
	private void startSetRingtoneService(int itemIndex,int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
				if (item != null) {
					if (item.trackType.isLive()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else if (!isCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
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
					getString(R.string.unable_to_set_no_external_storage,getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Gives "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Starts a fresh expansion. An expander-built playlist with the stored shuffle and repeat
	 * modes is published through the manager's static current playlist, and the intent carries the
	 * resource ids of the four track arrays with a request to save afterwards. The manager answers
	 * with PLAYLIST_EXPANDED or ERROR, and both paths stop the spinner started here (ERROR only
	 * for ERROR_EXPANDING).
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.garnotec.ruqyahsyariyyahfullmp3.Audio208567.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio208567_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio208567/playlist_684486_517578_208567";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.playbackOrder = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // Published before startService so the playlist is in place when the manager handles the
        // intent.
        Audio208567_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio208567_track_files);
        intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio208567_track_titles);
        intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio208567_track_descriptions);
        intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio208567_track_types);
        intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME", "Audio208567_playlist.json");
        intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Publishes the current playlist for the manager and asks it to write the same file that
	 * loadPlaylist reads.
	 */
	private void savePlaylist() {
        Intent intent = new Intent(
				"com.garnotec.ruqyahsyariyyahfullmp3.Audio208567.PlaylistManager.action.SAVE",
				null,
				Audio208567.this,
				Audio208567_PlaylistManager.class);
		intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME","Audio208567_playlist.json");
		Audio208567_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Hands a freshly loaded list to the service. If the service list differs from the activity's
	 * list but is the same sequence as the new one, the playing position moves into the new list;
	 * if it is a different sequence, the method returns and the service keeps its own list. For
	 * example, with service index 3 whose item is not the playing item X, the index becomes
	 * newPlaylist.indexOf(X), then the index of X's url; -1 leaves the current index unchanged.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Reset before comparing lists; what the reset covers lives in Playlist.
				Playlist.resetRandom();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's stored index can be -1 or can point at a different item than
					// the one playing. In that case the playing item is looked up in the new list,
					// first as an item and then by its url.
					if (index == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(index),audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == - 1) {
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
				// The new list takes the service's playback state, so rows and buttons show the
				// playing state after the swap.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Clears the fetch state and posts the dialog work to the main-thread handler, so it can be
	 * called from any thread. Stream metadata, when present and not the shared empty instance,
	 * adds the current song to the title and fills the status section; artist, album and year are
	 * emptied so onPrepareDialog hides them.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		trackInfoTask = null;
		gettingTrackInfo = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// The comparison is by identity with the shared empty instance that
					// onPrepareDialog passes for skipped streams.
					if (metadata != null && metadata != StreamMetadata.empty()) {
						String lineEnd = System.getProperty("line.separator");
						// For example, item "Radio" and song "Song" give "Radio", a blank line,
						// then "Song".
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineEnd + lineEnd + metadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// Five lines: online state, current and unique listeners, peak, maximum,
						// then bitrate, joined by the platform line separator.
						trackInfoShoutcast = (metadata.online == 0 ? getString(R.string.metadata_status_offline) : getString(R.string.metadata_status_online)) + lineEnd
								+ getString(R.string.metadata_current_listeners,metadata.currentListeners,metadata.uniqueListeners) + lineEnd
								+ getString(R.string.metadata_peak_listeners,metadata.peakListeners) + lineEnd
								+ getString(R.string.metadata_max_listeners,metadata.maxListeners) + lineEnd
								+ getString(R.string.metadata_bitrate,metadata.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
                    trackInfoYear = "";
					trackInfoDescription = item.description;
					// A new dialog opens at the top rather than at the previous track's scroll
					// offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasNewHtml(item.url);
				}
			});
		}
	}

	/**
	 * Writes the first fully visible row, the playlist's player state name and its current index
	 * to the activity's private preferences. NO_POSITION, given for an empty list or when no row
	 * is fully visible, is stored as row 0. commit writes synchronously before returning.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int visibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (visibleIndex == RecyclerView.NO_POSITION) {
				visibleIndex = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex",visibleIndex);
					if (playlist != null) {
						editor.putString(
								"playerState",
								playlist.playerState.name());
						editor.putInt(
								"currentTrack",
								playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Sets the order on the local list and on the service's list, shuffling each when SHUFFLE is
	 * chosen; the service list is reshuffled only when it does not match the local one just
	 * shuffled, or when there is no local list. The mode is stored under PLAYLIST_MODE, where
	 * getShuffleMode reads it, and a toast is shown only for a non-empty message, so the menu
	 * paths that pass null stay silent.
	 */
	private void setShuffleMode(Playlist.PlaybackOrder shuffleMode,String message) {
		if (playlist != null) {
			playlist.playbackOrder = shuffleMode;
			if (shuffleMode == Playlist.PlaybackOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.playbackOrder = shuffleMode;
			if (shuffleMode == Playlist.PlaybackOrder.SHUFFLE) {
				if (playlist != null ? !servicePlaylist.matches(playlist) : true) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getSharedPreferences(
				"com.garnotec.ruqyahsyariyyahfullmp3.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE",shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it with the theme colour; any other order
	 * restores the shuffle icon tinted with the secondary colour.
	 */
	private void updateShuffleIndicator(Playlist.PlaybackOrder shuffleMode) {
		ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			switch (shuffleMode) {
				case SHUFFLE:
					imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Pushes the mode to the service and the local list, redraws the indicator and stores it under
	 * REPEAT_MODE; the toast rule matches setShuffleMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode,String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getSharedPreferences(
				"com.garnotec.ruqyahsyariyyahfullmp3.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE",repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF and unknown modes show the plain repeat icon in the secondary colour, ONE_TRACK shows
	 * the repeat-one icon and ALL_TRACKS the plain icon, both in the theme colour. In ALL_TRACKS
	 * the later SRC_IN filter is the one left in effect.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (repeatMode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;

			}
		}
	}

	/**
	 * Reads REPEAT_MODE with OFF as the default, so a missing key gives OFF; valueOf throws
	 * IllegalArgumentException for a stored name that is not a constant. The playlist, service and
	 * OFF fallbacks run only if no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.garnotec.ruqyahsyariyyahfullmp3.AudioActivity",Context.MODE_PRIVATE);
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same pattern as getRepeatMode with PLAYLIST_MODE and a SEQUENTIAL default.
	 */
	private Playlist.PlaybackOrder getShuffleMode() {
		Playlist.PlaybackOrder shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences("com.garnotec.ruqyahsyariyyahfullmp3.AudioActivity",Context.MODE_PRIVATE);
		if (prefs != null) {
			shuffleMode = Playlist.PlaybackOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.playbackOrder;
			} else if (audioService != null) {
				shuffleMode = audioService.getPlaybackOrder();
			} else {
				shuffleMode = Playlist.PlaybackOrder.SEQUENTIAL;
			}
		}
		return shuffleMode;

	}

	/**
	 * Pause shows only when playing and the service is on this activity's list; otherwise play
	 * shows, so exactly one of the two is visible once both are found.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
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
	 * Looks the seek bar up again on each call and enables it only while the service plays this
	 * activity's list. Max is the track duration, and a position or duration of -1 shows "0:00".
	 * While playing, progressUpdater is posted one second ahead and keeps itself going. A fresh
	 * change listener is installed each time.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getTitle());
					}
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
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
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater,1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek; progress set by code also fires this callback and
						// must not seek.
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingCurrentPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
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

	/**
	 * Copies the service position to the bar and label, then re-posts itself every 1000 ms while
	 * the service reports playing; once paused or stopped the chain ends until updateSeekBar posts
	 * it again. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if(audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * The view is cached after the first lookup; onStop does not clear this one.
	 */
	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}

	}

	/**
	 * Cached after the first lookup; the blink runnable and the state receiver use the same field.
	 */
	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Removes the spinner action view and clears the pending flag so onCreateOptionsMenu will not
	 * start it again.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * True for any non-null url that differs from lastBadHtml; a null url gives false.
	 */
	private boolean hasNewHtml(String source) {
		return source != null && !source.equals(lastBadHtml);
	}

	/**
	 * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE marks a device without
	 * phone hardware.
	 */
	private boolean isCellularPhone() {
		TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * statusText is stored even when the view is missing, so saved state can restore the title
	 * later; onStop clears the cached view.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}

	}

	/**
	 * False before binding, before a playlist exists, or while the service plays some other list;
	 * many controls and the state receiver depend on it.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null
				&& playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	@Override
	public final void onTrackClick(int index) {
		if (index >= 0) {
			playTrackAt(index);
			String eventName = getEventName();
			String label = getActivityTitleForAnalytics();
		}
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * The activity title doubles as the analytics label.
	 */
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio208567_activity_title);
	}

	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Delegates to the shared static checker with the "material" parent name.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

    @Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Candidate parent activity class names come from a string array resource.
	 */
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Builds the screen: inflates the music controls stub, wires the buttons, sets up the list,
	 * and restores track info and refresh state from the bundle. It then gets a playlist one of
	 * three ways: asks the manager to load when the list is expandable, builds it straight from
	 * resources when not, or, when the manager is already loading, just restores the flags and
	 * spinner and waits for its broadcast. firstLaunch is true only when no bundle was passed.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio208567_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID makes the inflated view keep the id from its own layout instead of taking the
			// stub's.
			stub.setInflatedId(ViewStub.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		// No null check here, so the layout must contain R.id.recycler.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultColor == -1) {
			defaultColor = AppInfo.getAppColor(this);
		}

        boolean needRestoreTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch still pending or a dialog still open both mean the track info must be shown
            // again.
            if (gettingTrackInfo != null) {
                needRestoreTrackInfo = true;
            } else {
                needRestoreTrackInfo = showingTrackInfo;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The title view is looked up and filled before any service binds.
                setTrackTitle(statusText);
            }
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		firstLaunch = savedInstanceState == null;
		// When the manager is mid-load, no second load starts; its broadcast will deliver the
		// list.
		if (!Audio208567_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio208567_track_types,
					R.array.Audio208567_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 0 when a dialog must be restored, otherwise one day (86400000 ms).
				long cacheTimeoutMillis = showingTrackInfo || needRestoreTrackInfo ?
						0 : 86400000L;
                loadPlaylist(cacheTimeoutMillis);
			} else {
                // A non-expandable list is built synchronously from the four track arrays, so the
                // view can be filled at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio208567/playlist_684486_517578_208567";
                expander = expander.loadFromResources(
                        this,
                        R.array.Audio208567_track_files,
                        R.array.Audio208567_track_titles,
                        R.array.Audio208567_track_descriptions,
                        R.array.Audio208567_track_types
                );
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.playbackOrder = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
				refreshPlaylistView();
			}
		} else {
			// On recreation playlistExpandable and needRefreshAction already came from the bundle;
			// they are recomputed only on a fresh start.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Audio208567_track_types,
						R.array.Audio208567_track_files);
				needRefreshAction = playlistExpandable;
			}
			// An expansion in progress gets its spinner back; the PLAYLIST_EXPANDED broadcast
			// stops it.
			if (Audio208567_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadContentAd(
				this,
				(LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 means take the colour from the toolbar theme.
		applyToolbarColors(-1);
	}

	/**
	 * Register a receiver that only takes broadcasts sent from within this app
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// The flag form exists from API 33; older versions use the two-argument overload.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * Binds to AudioService with the START action and player type 0 unless a bind is already
	 * pending, registers the three receivers once each (onStop unregisters and nulls them), and
	 * refreshes the seek bar. Because audioService keeps an older reference until onDestroy, the
	 * bar can update before the new connection arrives.
	 */
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent serviceIntent = new Intent(
					"com.garnotec.ruqyahsyariyyahfullmp3.audio.action.START",
					null,
					this,
					AudioService.class);
			serviceIntent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.PLAYER_TYPE",0);
			bindService(serviceIntent,playlistServiceConnection,Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			// Playback state, title, position, track change and error broadcasts, all handled in
			// AudioServiceReceiver.
			IntentFilter filter = new IntentFilter("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.STATE_CHANGED");
			filter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.POSITION_CHANGED");
			filter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.TRACK_CHANGED");
			filter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerAppReceiver(audioServiceReceiver,filter);
			}
		}
		if (setRingtoneReceiver == null) {
			// Results from SetRingtoneService.
			IntentFilter filter = new IntentFilter("com.garnotec.ruqyahsyariyyahfullmp3.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerAppReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			// Load, save, expand and error answers from the playlist manager.
			IntentFilter filter = new IntentFilter("com.garnotec.ruqyahsyariyyahfullmp3.Audio208567.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.Audio208567.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.Audio208567.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.Audio208567.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.Audio208567.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerAppReceiver(playlistManagerReceiver,filter);
			}
		}
		updateSeekBar();
	}
	protected void onResume() {
		super.onResume();
	}

	protected void onPause() {
		super.onPause();
		// Saved here so refreshPlaylistView can scroll back to the same row.
		savePlaylistState();
		retainingInstance = false;
	}

	/**
	 * Saves an expandable list unless the manager is already saving, cancels the cache scan,
	 * unbinds, unregisters all three receivers, drops the cached title view and seek bar so they
	 * are looked up again, and stops the spinner.
	 */
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Audio208567_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}
		if (cacheScanTask != null) {
			cacheScanTask.cancel(true);
			cacheScanTask = null;
		}
		if (serviceBound) {
			unbindService(playlistServiceConnection);
			serviceBound = false;
			bindRequested = false;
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
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * For expandable lists only: refreshes the ad, then re-expands if the manager last finished an
	 * expansion, or reloads with a one-day age if it last saved; any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio208567_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A running info task is cancelled so its callback does not reach this destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;
	}

	/**
	 * -1 means no swatch; otherwise it becomes the background of the music controls before the
	 * toolbar colours are applied.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;

            LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(this.swatchColor);
            }
        }
		applyToolbarColors(toolbarColor);
	}

	/**
	 * Picks the theme colour from the toolbar theme style when given -1, otherwise uses the passed
	 * colour. The secondary colour starts equal to it and is replaced by the style's value when
	 * the style resolves. Play, pause, prev, next and the labels take the theme colour; the
	 * shuffle and repeat indicators take the secondary one.
	 */
	private void applyToolbarColors(int toolbarColor) {
		if (toolbarColor == -1) {
			int styleResId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
			if (styleResId != 0) {
				themeColor = ThemeUtils.getThemeColor(ThemeUtils.themeContext(this,styleResId));
			}
		} else {
			themeColor = toolbarColor;
		}
		secondaryColor = themeColor;
		int styleResId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
		if (styleResId != 0) {
			secondaryColor = ThemeUtils.getThemeColorOrDefault(ThemeUtils.themeContext(this, styleResId), themeColor);
		}
		ImageView imageView;
		imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(themeColor,PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(themeColor,PorterDuff.Mode.SRC_IN);
		}
		TextView view;
		view = (TextView)findViewById(R.id.track_title);
		if (view != null) {
			view.setTextColor(themeColor);
		}
		view = (TextView)findViewById(R.id.time_current);
		if (view != null) {
			view.setTextColor(themeColor);
		}
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(themeColor,PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(themeColor,PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor,PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor,PorterDuff.Mode.SRC_IN);
		}
		view = (TextView)findViewById(R.id.time_total);
		if (view != null) {
			view.setTextColor(themeColor);
		}
	}

	/**
	 * Stores track info, the refresh flags and the title under the keys onCreate reads back. The
	 * scroll offset is read from the live dialog view and saved only while the dialog is showing;
	 * otherwise the key is absent and onCreate restores 0.
	 */
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (gettingTrackInfo != null) {
			savedInstanceState.putParcelable("GettingTrackInfo",gettingTrackInfo);
		}
		savedInstanceState.putString("LastBad7Html",lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo",showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY",trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle",trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum",trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist",trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear",trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast",trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription",trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction",needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable",playlistExpandable);
        savedInstanceState.putString("StatusText",statusText);
    }

	protected void onUserLeaveHint() {
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Set here and cleared in onPause.
	 */
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * 50 is the request code used by requestWriteSettingsThenSet. With access granted the stored
	 * request resumes only when both pending values are set; without it the request is dropped.
	 * super is called in both cases.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode ==  50) {
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
					requestWriteAndSetSound(pendingRingtoneType,pendingItemIndex);
				}
			} else {
				pendingRingtoneType = -1;
				pendingItemIndex = -1;

			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Request codes 1, 2 and 3 come from requestWriteAndSetSound and map to ringtone, notification
	 * and alarm. A denied or empty result sets nothing. The pending values are cleared for every
	 * request code, including ones passed to super.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingItemIndex,RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRingtoneType = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Checks the radio items that match the stored shuffle and repeat modes each time the menu
	 * opens; unknown repeat modes check the off item.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.PlaybackOrder shuffleMode = getShuffleMode();
				MenuItem radioItem = subMenu.findItem(
						shuffleMode == Playlist.PlaybackOrder.SEQUENTIAL ?
								R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (radioItem != null) {
					radioItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id;
				switch (repeatMode) {
					case OFF:
					default:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}
				MenuItem radioItem = subMenu.findItem(id);
				if (radioItem != null) {
					radioItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Removes the share item when sharing is off, and keeps the refresh item only when
	 * needRefreshAction is set, starting a spinner requested earlier. The three-argument
	 * superclass overload finishes the menu.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu,menu);
		if (shareMenuEnabled) {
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
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
        return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * A false result hands the item to super; the shuffle items leave it false, so super sees them
	 * too. Repeat items need a playlist to count as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(
						Audio208567.this,
						R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				result = true;
				break;
			case R.id.refresh:
				savePlaylistState();
				expandPlaylist();
				String eventName = getEventName();
                String label = getActivityTitleForAnalytics();
				result = true;
				break;
			// Share text comes from the service's title unless it is the no_track text, plus the
			// current item's url when that item shows it; without a service track it uses the
			// local current item through buildNowPlayingText. The app name is used only when the
			// text is still empty.
			case R.id.share:
				String name = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getTitle();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						name = getString(R.string.listening_to, title);
					}
					AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null && item1.showsUrl()) {
						if (name.length() > 0) {
							name += " ";
						}
						name += item1.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					name = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (name.length() == 0) {
					name = getString(R.string.listening_to,AppInfo.getAppName(this, defaultColor));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, name);
				startActivity(shareIntent);
				result = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlaybackOrder.SHUFFLE,null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL,null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			// The stop action is sent only with a service; the item counts as handled either way.
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
				result = true;
				break;
		}
		if (!result) {
			result = super.onOptionsItemSelected(item);
		}
        return result;
	}

    /**
     * Dispatch on the group id set by onTrackMenu and related menus. getItemId holds the
     * playlist index, and -1 falls through to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
		int index;
        int groupId = item.getGroupId();
        // Groups 1 to 3 set sounds, 4 shares, 6 opens track info, 11 to 13 and 19 work on the
        // download cache, 14 to 18 control playback.
        switch (groupId) {
			case 1:
				index = item.getItemId();
				if (index != -1) {
					if (contextRingtoneEnabled) {
						// Without settings write access the settings page comes first and the
						// request resumes in onActivityResult.
						if (canWriteSettings()) {
							requestWriteAndSetSound(1,index);
						} else {
							requestWriteSettingsThenSet(1,index);
						}
					}
					result = true;
				} else {
					result = super.onContextItemSelected(item);
				}
				break;
			case 2:
				index = item.getItemId();
				if (index != -1) {
					if (contextNotificationEnabled) {
						if (canWriteSettings()) {
							requestWriteAndSetSound(2,index);
						} else {
							requestWriteSettingsThenSet(2,index);
						}
					}
					result = true;
				} else {
					result = super.onContextItemSelected(item);
				}
				break;
			case 3:
				index = item.getItemId();
				if (index != -1) {
					if (contextAlarmEnabled) {
						if (canWriteSettings()) {
							requestWriteAndSetSound(3,index);
						} else {
							requestWriteSettingsThenSet(3,index);
						}
					}
					result = true;
				} else {
					result = super.onContextItemSelected(item);
				}
				break;
			case 4:
				index = item.getItemId();
				if (index != -1) {
    				if (contextShareEnabled) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem item1 = playlist.getItem(index);
							if (item1 != null) {
								String name = buildNowPlayingText(item1);
								if (name.length() == 0) {
									name = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, name);
							} else {
								Toast.makeText(
										this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(
									this,
									R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
    				}
					result = true;
				} else {
					result = super.onContextItemSelected(item);
				}
				break;
			case 11:
				index = item.getItemId();
				if (index != -1) {
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(index);
						if (item1 != null && item1.isDownloadable() && !item1.trackType.isLive()) {
							// A bound cache service is called directly; otherwise a DOWNLOAD
							// intent carries the url and an autoplay flag of true.
							if (audioCacheService != null) {
								audioCacheService.download(item1.url, false, true);
							} else {
								Intent intent = new Intent(
										"com.garnotec.ruqyahsyariyyahfullmp3.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.FROM_URI",item1.url);
								intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.AUTOPLAY",true);
								startService(intent);
							}
							String eventName = getEventName();
                            String label = getActivityTitleForAnalytics();
						}
					}
					result = true;
				} else {
					result = super.onContextItemSelected(item);
				}
				break;
			case 12:
				index = item.getItemId();
				// Same as group 11 but with autoplay off in both paths.
				if (index != -1) {
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(index);
						if (item1 != null && item1.isDownloadable() && !item1.trackType.isLive()) {
							if (audioCacheService != null) {
								audioCacheService.download(item1.url,false,false);
							} else {
								Intent intent = new Intent(
										"com.garnotec.ruqyahsyariyyahfullmp3.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.FROM_URI",item1.url);
								intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.AUTOPLAY",false);
								startService(intent);
							}
						}
					}
					result = true;
				} else {
					result = super.onContextItemSelected(item);
				}
				break;
			case 13:
				index = item.getItemId();
				if (index != -1) {
					// Cancelling needs a bound cache service; without one nothing happens.
					if (playlist != null && audioCacheService != null) {
						AudioItem item1 = playlist.getItem(index);
						if (item1 != null) {
							audioCacheService.cancelDownload(item1.url);
						}
					}
					result = true;
				} else {
					result = super.onContextItemSelected(item);
				}
				break;
			case 14:
				index = item.getItemId();
				if (index != -1) {
					playTrackAt(index);
					String eventName = getEventName();
                    String label = getActivityTitleForAnalytics();
					result = true;
				} else {
					result = super.onContextItemSelected(item);
				}
				break;
			case 15:
				index = item.getItemId();
				if (index != -1) {
					playTrackAt(index);
					String eventName = getEventName();
                    String label = getActivityTitleForAnalytics();
					result = true;
				} else {
					result = super.onContextItemSelected(item);
				}
				break;
			case 16:
				index = item.getItemId();
				if (index != -1) {
					if (audioService != null && playlist != null) {
						// Acts only when the service is on this activity's list and the chosen row
						// is its current item; other rows are ignored.
						boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
						if (isPlaying) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(
									audioService.getPauseAction(),
									null,
									this,
									audioService.getClass());
							startService(intent);
						}
					}
					result = true;
				} else {
					result = super.onContextItemSelected(item);
				}
				break;
			case 17:
				index = item.getItemId();
				if (index != -1) {
					if (audioService != null && playlist != null) {
						boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
						if (isPlaying) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(
									audioService.getStopAction(),
									null,
									this,
									audioService.getClass());
							startService(intent);
						}
					}
					result = true;
				} else {
					result = super.onContextItemSelected(item);
				}
				break;
			case 18:
				index = item.getItemId();
				if (index != -1) {
					if (audioService != null && playlist != null) {
						boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
						if (isPlaying) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							// Rewinds the playing item, and the cached size for the row's url is
							// set to 0; either change marks result so the list redraws.
							audioService.seekTo(0);
							result = true;
						}
						if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getUrl(index),0);
							result = true;
						}
						if (result) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					// Reported handled even when neither service was present.
					result = true;
				} else {
					result = super.onContextItemSelected(item);
				}
				break;
			case 19:
				index = item.getItemId();
				if (index != -1) {
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(index);
						if (item1 != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteItem(item1.url);
							} else {
								// Without a bound cache service a DELETE intent carries the url.
								Intent intent = new Intent(
										"com.garnotec.ruqyahsyariyyahfullmp3.AudioCache.action.DELETE",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.FROM_URI",item1.url);
								startService(intent);
							}
						}
					}
					result = true;
				} else {
					result = super.onContextItemSelected(item);
				}
				break;
            case 6:
                index = item.getItemId();
                if (index != -1) {
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(index);
						if (item1 != null) {
							item1.trackType.isLive();
							// showDialog runs onPrepareDialog, which reads this field and starts
							// the fetch.
							gettingTrackInfo = item1;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					result = true;
                } else {
                    result = super.onContextItemSelected(item);
                }
                break;
            default:
                return super.onContextItemSelected(item);
		}
		return result;
    }

    /**
     * Dialog ids for the activity's managed showDialog and removeDialog calls.
     */
    static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * The info view is inflated each time the dialog is created and kept in trackInfoView for
	 * onPrepareDialog. OK and cancel clear showingTrackInfo so the dialog is not rebuilt after
	 * recreation. Cancelling the progress dialog stops a running task and clears its state.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(Audio208567.this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(Audio208567.this).setCancelable(true).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				final ProgressDialog getTrackInfoProgressDialog = new ProgressDialog(Audio208567.this);
				dialog = getTrackInfoProgressDialog;
				getTrackInfoProgressDialog.setMessage(getString(R.string.getting_track_info));
				getTrackInfoProgressDialog.setIndeterminate(true);
				getTrackInfoProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfo = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Runs on every showDialog call. For the info dialog each section is shown only when its text
	 * is non-empty, with its heading and divider hidden together; an empty title shows the
	 * no-title string. For the progress dialog it starts the fetch for gettingTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id,dialog);

		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the saved offset is applied after the new text has been
							// laid out.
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
                    if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Chooses how track info is gathered. Live streams get stream metadata, asset files
			// are read from the asset folder, and other files are read by path. A null item shows
			// an error toast.
			final AudioItem item = gettingTrackInfo;
			if (item != null) {
				if (item.trackType.isLive()) {
					// A stream whose url equals lastBadHtml skips the network fetch and is shown
					// with empty metadata.
					if (hasNewHtml(item.url)) {
						gettingTrackInfo = item;

						// The task is kept in trackInfoTask so cancelling the progress dialog or
						// destroying the activity can stop it.
						MetadataFetchTask task = new MetadataFetchTask(new Audio208567_MetadataCallback(this, item));
						trackInfoTask = task;
						task.execute(item.url);

					} else {
						showTrackInfo(item,StreamMetadata.empty());
					}
				} else {
					gettingTrackInfo = item;
					TrackInfoListener listener = new Audio208567_AssetInfoCallback(this, item);
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						try {
							String audioFilename = item.url;
							String audioFolder = playlist != null ? playlist.folder : null;
							// An empty or null audio folder means the url is already the asset
							// path. For example, folder "a" and file "b.mp3" give "a/b.mp3".
							String assetPath = (audioFolder != null && !"".equals(audioFolder)) ? audioFolder + "/" + audioFilename : audioFilename;
							// openFd throws IOException when the asset cannot be opened as a
							// descriptor; the catch clears the fetch state and posts an error
							// runnable to the main thread.
							task.execute(Audio208567.this.getAssets().openFd(assetPath));
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfo = null;
							if (handler != null) {
								handler.post(new Audio208567_AssetOpenErrorRunnable(this, item));
							}
						}
					} else {
						// Tracks that are neither live nor assets are read by their url as a path.
						FileInfoTask task = new FileInfoTask(listener);
						trackInfoTask = task;
						task.execute(item.url);
					}
				}
			} else {
				if (handler != null) {
					handler.post(new Audio208567_MissingTrackInfoRunnable(this));
				}
			}
		}
	}

	/**
	 * Builds the long-press menu for one row. Each entry's item id is the playlist index and its
	 * group id picks the handler in onContextItemSelected. An invalid index adds nothing, and the
	 * ringtone entry appears only on devices with phone hardware.
	 */
	@Override
	public final void onTrackMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (contextRingtoneEnabled && isCellularPhone()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (contextNotificationEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (contextAlarmEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (contextShareEnabled) {
				menu.add(4, index,0,R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Reconciles cache entries with the playlist in the background. Auto-delete entries lose their
	 * flag unless cleanup is on and their file exists; with cleanup off every such entry loses it.
	 * Queued items are downloaded again when auto-download is on, stale PLAYING or STREAMING marks
	 * become STOPPED, and the item the service plays gets PLAYING, STREAMING or PAUSED. The result
	 * is true when any entry changed, and onPostExecute then redraws the list.
	 */
	final class CacheScanTask extends AsyncTask {
		Audio208567 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean result = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean deleteUnused = CacheSettings.isCacheCleanup();
				boolean cancelQueued = CacheSettings.isAutoDownload();
				if (activity.audioService != null) {
					boolean isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another list, the empty item stands in as current, so
					// no row matches it.
					AudioItem currentItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.getSize();
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String uri = item.url;
							boolean isCurrent = item.isSameAs(currentItem);
							if (activity.audioCacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.autoDelete) {
									boolean fileExists = deleteUnused && activity.audioCacheService != null && uri != null && uri.length() > 0 && new File(activity.audioCacheService.getFilePath(uri)).exists();
									if (fileExists) {
										// Do nothing
									} else {
										activity.audioCacheService.setItemFlag(uri, false);
										result = true;
									}
								}
								CacheItem.CacheState status = cacheItem.state;
								if (cancelQueued && status == CacheItem.CacheState.QUEUED) {
									if (!item.isDownloadable() || item.trackType.isLive()) {
										// Do nothing
									} else {
										activity.audioCacheService.download(item.url, false, false);
									}
								} else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
									// A playing or streaming mark stays only on the item the
									// service is actually playing from this list.
									if (!isPlaying || !isCurrent) {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										result = true;
									}
								}
							}
							if (isPlaying && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
										result = true;
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
										result = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				} else {
					// Without an audio service only the auto-delete flags are reconciled.
					int count = activity.playlist.getSize();
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String uri = item.url;
							if (activity.audioCacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.autoDelete) {
									boolean fileExists = deleteUnused && activity.audioCacheService != null && uri != null && uri.length() > 0 && new File(activity.audioCacheService.getFilePath(uri)).exists();
									if (fileExists) {
										// Do nothing
									} else {
										activity.audioCacheService.setItemFlag(uri, false);
										result = true;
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
			return Boolean.valueOf(result);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean booleanResult = (Boolean)result;
			if (!isCancelled() && booleanResult && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Obtains the service from the binder's serviceRef, refreshes the seek bar and starts the
	 * blink when paused. It then reconciles lists: an empty service list receives this activity's,
	 * and a service list with the same sequence is adopted so both sides share one object. The
	 * indicators are refreshed from stored preferences last.
	 */
	private ServiceConnection playlistServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder serviceBinder = (ServiceBinder)service;
			audioService = (AudioService)serviceBinder.serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.getSize() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else {
					if (playlist.isSameAs(servicePlaylist)) {
						// From here the activity and the service hold the same Playlist instance,
						// so index changes on one are seen by the other.
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// A fresh launch (no saved state) starts the first track once the service is
				// reachable, if it is stopped or paused on another list. The flag is cleared so
				// later rebinds in onStart never restart playback.
				if (firstLaunch) {
					if (audioService.isStopped()
							|| (audioService.isPaused()
							&& !playlist.isSameAs(servicePlaylist))) {
						playTrackAt(0);
					}
					firstLaunch = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * On connect, the cache service switches to this screen's own cache file; on disconnect the
	 * loader reference is dropped.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder serviceBinder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)serviceBinder.serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.switchCache("Audio208567_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			cacheLoader = null;
		}
	};

	/**
	 * Every broadcast is ignored unless the service plays this activity's list. STATE_CHANGED maps
	 * the state name to the enum (valueOf throws for an unknown name), sets buttons, seek bar and
	 * blinking per state, and then redraws every row.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingCurrentPlaylist()) {
				if ("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.STATE");
					intent.getIntExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.PLAYER_TYPE", 0);
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					switch (state) {
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							// The title is blanked on stop unless it already shows the no_track
							// text.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getTitle());
							}
							updatePlayPauseButtons(true);
							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						case Paused:
							updatePlayPauseButtons(false);
							if (blinkTimer != null) {
								blinkTimer.start();
							}
							break;
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int seekPosition = intent.getIntExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
				} else if ("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// An empty text becomes the no_track string; a real text is blanked while the
					// service is stopped and the shown title is a real title.
					String statusText = intent.getStringExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.NOW_PLAYING_TEXT");
					if (statusText == null || statusText.length() == 0) {
						statusText = getString(R.string.no_track);
					} else {
						if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
							if (Audio208567.this.statusText != null && !Audio208567.this.statusText.equals(getString(R.string.no_track))) {
								statusText = "";
							}
						}
					}
					setTrackTitle(statusText);
				} else if (!"com.garnotec.ruqyahsyariyyahfullmp3.broadcast.TRACK_CHANGED".equals(action)
						&& "com.garnotec.ruqyahsyariyyahfullmp3.broadcast.ERROR".equals(action)) {
					// Only ERROR reaches this branch; its message, when present, replaces the
					// title.
					String message = intent.getStringExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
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

	/**
	 * PLAYLIST_LOADED and PLAYLIST_EXPANDED both install the manager's list with the stored modes,
	 * sync it with the service and redraw; the loaded case also saves it back and refreshes the
	 * seek bar and blink. PLAYLIST_NOT_LOADED starts an expansion. ERROR stops the spinner only
	 * for ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garnotec.ruqyahsyariyyahfullmp3.Audio208567.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service list
                // with the previous local list.
                boolean syncWithService = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getShuffleMode();
                Playlist loadedPlaylist = Audio208567_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playbackOrder;
					syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the loaded list back through the manager with the modes just applied.
                    savePlaylist();
                    if (syncWithService) {
                        audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
            } else if ("com.garnotec.ruqyahsyariyyahfullmp3.Audio208567.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.garnotec.ruqyahsyariyyahfullmp3.Audio208567.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean syncWithService = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getShuffleMode();
                Playlist loadedPlaylist = Audio208567_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playbackOrder;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
                    if (syncWithService) {
                        audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The spinner stops even when the manager returned no playlist.
				stopRefreshAnimation();
			} else if (!"com.garnotec.ruqyahsyariyyahfullmp3.Audio208567.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.garnotec.ruqyahsyariyyahfullmp3.Audio208567.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// valueOf throws for a status name that is not a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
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
	 * Play hands the local list to the service and sends play for its current index, or 0 without
	 * a list. Prev and next go through the service only when it plays this list; otherwise they
	 * just move the local index and redraw, without starting playback. Shuffle toggles, and repeat
	 * cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int itemId = view.getId();
			if (itemId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(
							audioService.getPlayAction(),
							null,
							Audio208567.this,
							audioService.getClass());
					intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.TRACK_INDEX",
										playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.PLAYER_TYPE",0);
					startService(intent);
					String eventName = getEventName();
					String label = getActivityTitleForAnalytics();
				}
			} else if (itemId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getPauseAction(),
							null,
							Audio208567.this,
							audioService.getClass());
					startService(intent);
				}
			} else if (itemId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getStopAction(),
							null,
							Audio208567.this,
							audioService.getClass());
					startService(intent);
				}
			} else if (itemId == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(
							audioService.getPrevAction(),
							null,
							Audio208567.this,
							audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio208567.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (itemId == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(
							audioService.getNextAction(),
							null,
							Audio208567.this,
							audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio208567.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (itemId == R.id.indicator_shuffle) {
				Playlist.PlaybackOrder shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.PlaybackOrder.SEQUENTIAL) {
					setShuffleMode(Playlist.PlaybackOrder.SHUFFLE,getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL,getString(R.string.audio_shuffle_is_off));
				}
			} else if (itemId == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * Reuses one Toast so quick taps replace its text instead of queueing new toasts.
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
	 * Before the menu exists only the wish is recorded; onCreateOptionsMenu starts the spinner
	 * once the refresh item is found.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Supplies the layout the superclass inflates; onCreate expects it to hold the recycler and
	 * the music controls stub.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
}
