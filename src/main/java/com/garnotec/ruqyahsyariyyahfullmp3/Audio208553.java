/*
 * Drives an audio playlist screen: it lists tracks in a RecyclerView, mirrors a bound AudioService
 * in its play, pause, seek, title and time controls, and sends play, pause, stop, previous and
 * next requests to that service as intents. The playlist is either built at once from resource
 * arrays or, when expandable, loaded, expanded and saved by Audio208553_PlaylistManager, whose
 * results arrive as broadcasts that replace the playlist field and hand it to the service. Shuffle
 * and repeat choices live in a shared preferences file and are read back whenever the menu, the
 * icons or a new playlist need them. A per-track context menu sets ringtones through a
 * write-settings then storage permission chain that carries the choice in pendingRequestCode and
 * pendingItemIndex, opens a track info dialog filled by background fetch tasks, and drives the
 * cache service. Binding and receivers are set up in onStart and torn down in onStop, so code that
 * needs the service checks for it before use.
 */
package com.garnotec.ruqyahsyariyyahfullmp3;

import android.Manifest;
import android.app.Activity;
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
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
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
import com.garnotec.ruqyahsyariyyahfullmp3.Playlist.AdvanceReason;
import com.garnotec.ruqyahsyariyyahfullmp3.Playlist.ExpandMode;
import com.garnotec.ruqyahsyariyyahfullmp3.Playlist.PlaybackOrder;
import com.garnotec.ruqyahsyariyyahfullmp3.Playlist.PlaylistExpander;
import com.garnotec.ruqyahsyariyyahfullmp3.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons and as the track click and track menu
 * listener for PlaylistAdapter, so every user action on the list or the controls comes back into
 * this one object.
 */
public class Audio208553 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
	/**
	 * Context menu group ids: onTrackMenu puts the action in the group id and the track position
	 * in the item id. The ringtone, notification and alarm values also serve as runtime permission
	 * request codes and as pendingRequestCode, so onRequestPermissionsResult can tell which sound
	 * to set.
	 */
	protected final static int MENU_RINGTONE = 1;
	protected final static int MENU_NOTIFICATION = 2;
	protected final static int MENU_ALARM = 3;
	protected final static int MENU_SHARE = 4;
	protected final static int MENU_TRACK_INFO = 6;
	protected final static int MENU_CACHE_PLAY = 11;
	protected final static int MENU_CACHE = 12;
	protected final static int MENU_CACHE_CANCEL = 13;
	protected final static int MENU_PLAY = 14;
	protected final static int MENU_STREAM = 15;
	protected final static int MENU_PAUSE = 16;
	protected final static int MENU_STOP = 17;
	protected final static int MENU_DELETE_FROM_CACHE = 18;
	protected final static int MENU_CLEAR_CACHE = 19;

	/**
	 * Ids passed to showDialog; onCreateDialog builds and onPrepareDialog fills the dialog for
	 * each id.
	 */
	protected final static int TRACK_INFO_DIALOG = 2;
	protected final static int GETTING_TRACK_INFO_DIALOG = 3;

	/**
	 * Request code for returning from the system write-settings screen, handled in
	 * onActivityResult; it differs from the menu group values that are used as permission request
	 * codes.
	 */
	protected final static int WRITE_SETTINGS_SETTINGS_PERMISSION_REQUEST_CODE = 50;

	private static boolean autoStartEnabled = true;

	/**
	 * Text shown in the track info dialog; showTrackInfo fills these fields, onPrepareDialog
	 * copies them into the views, and onSaveInstanceState and onCreate carry them across
	 * recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched; set before the progress dialog is shown, read by
	 * onPrepareDialog to start the fetch, saved as a parcelable, and cleared when the fetch ends
	 * or is cancelled.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running info fetch; the progress dialog's cancel listener and onDestroy cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Live item URL compared by differsFromLastBadHtml: a live track whose URL equals it skips the
	 * metadata fetch and shows empty metadata. It is saved and restored with the instance state.
	 */
	volatile String lastBadHtml;

	/**
	 * Shared by all instances of this activity; isParentReachable delegates to it.
	 */
	private static ParentChecker navigationHelper = new ParentChecker();
	private CacheLoader cacheStatus;
	/**
	 * Refresh menu item, or null before the options menu exists or when the refresh action was
	 * removed; showRefreshAction falls back to startProgressWhenReady while it is null.
	 */
	private MenuItem refreshMenuItem;
	private View trackInfoView;
	private CacheSyncTask cacheSyncTask;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private String statusText;
	/**
	 * True only when the activity was created without saved state; the first check that runs with
	 * a bound service and a playlist may auto-play track 0 and then clears it.
	 */
	private boolean refreshOnResume;
	private boolean retainingInstance;
	/**
	 * Whether the options menu keeps the refresh item; set when the playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * Whether the playlist comes from Audio208553_PlaylistManager rather than straight from
	 * resources; it decides the load path in onCreate, the reload in onRestart and the save in
	 * onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Set when the progress spinner was requested before the refresh menu item existed;
	 * onCreateOptionsMenu applies it once the item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Gates for the context menu entries; onContextItemSelected checks the same flags again before
	 * acting.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;

	private boolean shareMenuEnabled = true;
	private boolean shareOptionVisible = true;

	/**
	 * Created while the activity is constructed, so it posts to the main thread; showTrackInfo and
	 * the asset-error path post their UI work through it.
	 */
	private final Handler handler = new Handler();
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	protected RecyclerView recyclerView;
	private Playlist playlist;
	protected LinearLayoutManager layoutManager;
	boolean showingTrackInfo;
	/**
	 * -1 means not yet loaded; onCreate fills it from AppInfo, and the share paths pass it to
	 * AppInfo.getAppName.
	 */
	int defaultColor = -1;
	/**
	 * Replaced in onStart from PodcastPreferences before the service is bound.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Set when playerConnection connects and cleared in onDestroy; null means no service is
	 * available yet.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * serviceBound tracks playerConnection, cacheServiceBound tracks cacheConnection; both are
	 * cleared when the matching service disconnects.
	 */
	private boolean serviceBound = false;
	private boolean cacheServiceBound;
	/**
	 * Flipped on each blink tick so the current time view alternates between visible and
	 * invisible.
	 */
	private boolean blinkOn = false;
	/**
	 * -1 in both means no ringtone choice is waiting; they keep the menu choice across the
	 * permission dialog, the settings screen and the permission result.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	/**
	 * A single Toast reused by showToast, so a new message replaces the shown one instead of
	 * queueing behind it.
	 */
	private Toast toast = null;
	private int toolbarColor;
	/**
	 * Tints for the controls; applyToolbarColors replaces both from the theme or the toolbar
	 * swatch.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	/**
	 * Stops onStart from issuing a second bind while one is outstanding; onStop clears it only
	 * after unbinding.
	 */
	private boolean bindPending = false;
	private AudioServiceReceiver audioServiceReceiver;
	private int displayRotation = -1;
	/**
	 * On connect, takes the service from the binder, syncs the controls, and reconciles the
	 * activity's playlist with the service's before restoring the shuffle and repeat icons.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName component, IBinder binder) {
			// The binder carries a reference to the service object, read through serviceRef.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			// Runs first so the seek bar, times and buttons show the service's state before the
			// playlist is reconciled.
			syncPlayerControls();

			// A paused service makes the current time blink, as the Paused broadcast does.
			if (audioService.getPlaybackState() == PlaybackState.Paused) {
				if (progressBlinker != null)
					progressBlinker.start();
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, takes this activity's playlist
				// without auto-play, starting from index 0.
				if (servicePlaylist == null || servicePlaylist.getSize() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}

				// Only a fresh start, with no saved state, auto-plays the first track, and only when
				// the player is stopped or paused on a different playlist. The flag is cleared so a
				// later rebind does not restart playback.
				if (refreshOnResume) {
					if (audioService.isStopped() || (audioService.isPaused()
							&& !playlist.isSameAs(audioService.getPlaylist())))
						playTrackAt(0);
					refreshOnResume = false;
				}
			}

			// Icons follow the stored preferences, which setShuffleMode and setRepeatMode keep
			// current.
			updateShuffleIcon(loadShuffleMode());
			updateRepeatIcon(loadRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName component) {
			serviceBound = false;
		}
	};
	/**
	 * On connect, keeps the cache service and switches it to this activity's cache file; on
	 * disconnect, drops the cache status.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName component,
				IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;

			cacheService.switchCache("Audio208553_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName component) {
			cacheServiceBound = false;
			cacheStatus = null;
		}
	};
	/**
	 * Each run flips the current time view's visibility; started while paused and stopped on
	 * Preparing, Stopped and Playing broadcasts, after which the view is forced visible.
	 */
	private BlinkController progressBlinker = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkOn)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);

				blinkOn = !blinkOn;
			}
		}
	});
	/**
	 * Copies the service's position into the seek bar and the current time text, then re-posts
	 * itself after 1000 ms only while the service is playing, so the updates stop on their own
	 * after a pause or stop. A position of -1 shows "0:00".
	 */
	private Runnable seekBarUpdater = new Runnable() {
		@Override
		public final void run() {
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

					// Rescheduling depends on the playing state at this tick; a later Playing
					// broadcast or syncPlayerControls call starts the loop again.
					if (audioService.isPlaying())
						seekBar.postDelayed(seekBarUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Builds the share text for an item: the title followed by the album, artist and year that are
	 * present, in parentheses and comma-separated, then the URL when the item shows it. For
	 * example title "Intro", album "Set", no artist and year "2010" gives "Intro (Set, 2010)".
	 * Without a title the URL alone is used; the result is formatted into the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";

		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				text = title;

				// Parentheses are added only when at least one of album, artist or year is
				// non-empty, so a bare title stays unadorned.
				if (hasAlbum || hasArtist || hasYear) {
					text += " (";

					if (hasAlbum) {
						text += album;

						if (hasArtist)
							text += ", " + artist;

						if (hasYear)
							text += ", " + year;
					} else if (hasArtist) {
						text += artist;

						if (hasYear)
							text += ", " + year;
					} else if (hasYear) {
						text += year;
					}

					text += ")";
				}

				// The URL is appended after a space for items that report showsUrl.
				if (item.showsUrl()) {
					if (text.length() > 0)
						text += " ";

					text += item.url;
				}
			} else {
				// Untitled item: the URL stands in for the title, or an empty text when there is
				// none.
				String url = item.url;
				if (url != null && url.length() > 0)
					text = item.url;
				else
					text = "";
			}
		} else {
			text = "";
		}

		// A null item still yields the formatted listening_to text around an empty string.
		return getString(R.string.listening_to, text);
	}

	/**
	 * Second step of the ringtone chain, after write-settings access: records the choice, then
	 * either sets the sound at once when WRITE_EXTERNAL_STORAGE is granted or asks for it. The
	 * request code is the menu group, so onRequestPermissionsResult maps it back to the sound type
	 * and reads pendingItemIndex.
	 */
	private void ensureStoragePermissionThenSet(final int requestCode,
			int itemIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		int permissionStatus = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, the request waits behind a confirm dialog; OK requests with
			// pendingRequestCode, and Cancel or dismissal clears both pending fields so no stale
			// choice is acted on.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
											Audio208553.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								case DialogInterface.BUTTON_NEUTRAL:
								default:
									pendingRequestCode = -1;
									pendingItemIndex = -1;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingItemIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(
						Audio208553.this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		} else {
			// 1, 2 and 4 are the RingtoneManager TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM
			// values that getRingtoneTypeName switches on. Any other request code does nothing
			// here, but the pending fields are still cleared.
			switch (requestCode) {
			case MENU_RINGTONE:
				setRingtoneForItem(itemIndex, 1);
				break;
			case MENU_NOTIFICATION:
				setRingtoneForItem(itemIndex, 2);
				break;
			case MENU_ALARM:
				setRingtoneForItem(itemIndex, 4);
				break;
			}

			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing maxAge as the
	 * maximum age in milliseconds. The answer comes back to PlaylistManagerReceiver as
	 * PLAYLIST_LOADED, which installs the playlist, or PLAYLIST_NOT_LOADED, which starts an
	 * expansion from resources.
	 */
	private void requestPlaylistLoad(long maxAge) {
		Intent intent = new Intent(
				"com.garnotec.ruqyahsyariyyahfullmp3.Audio208553.PlaylistManager.action.LOAD",
				null, this, Audio208553_PlaylistManager.class);
		intent.putExtra(
				"com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME",
				"Audio208553_playlist.json");
		intent.putExtra(
				"com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(intent);
	}

	/**
	 * Ends an info fetch and shows its result: the task and pending item are cleared at once, and
	 * the text building and showDialog are posted to the main-thread handler. Metadata adds the
	 * stream's current song below the track title and a block of status, listener and bitrate
	 * lines; artist, album and year are always blank on this path.
	 */
	void showTrackInfo(final AudioItem item,
			final StreamMetadata metadata) {
		// Cleared before posting so the progress dialog's cancel listener no longer finds a task
		// to cancel and onSaveInstanceState stops saving the item.
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG);

					String newline = System.getProperty("line.separator");

					// The empty metadata object is compared by reference and treated the same as
					// null: title only, no status block.
					if (metadata != null && metadata != StreamMetadata.empty()) {
						if (metadata.getSongTitle().length() > 0)
							trackInfoTitle = item.title + newline + newline
									+ metadata.getSongTitle();
						else
							trackInfoTitle = item.title;

						// A non-zero online field selects the online status string; each listener
						// and bitrate value goes through its own format string, one per line.
						trackInfoShoutcast = (metadata.online != 0 ? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline))
								+ newline
								+ getString(
										R.string.metadata_current_listeners,
										metadata.currentListeners,
										metadata.uniqueListeners)
								+ newline
								+ getString(
										R.string.metadata_peak_listeners,
										metadata.peakListeners)
								+ newline
								+ getString(
										R.string.metadata_max_listeners,
										metadata.maxListeners)
								+ newline
								+ getString(R.string.metadata_bitrate,
										metadata.bitrate);
					} else {
						// Without metadata the stream block is empty, so onPrepareDialog hides
						// that section.
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A new result opens scrolled to the top; a restored dialog uses the saved
					// offset instead.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);

					differsFromLastBadHtml(item.url);
				}
			});
		}
	}

	/**
	 * Applies a playback order to the activity's playlist and to the service's, reshuffling each
	 * when SHUFFLE is chosen, updates the icon, stores the order under PLAYLIST_MODE for
	 * loadShuffleMode, and shows the toast when a message is given. The menu paths pass null and
	 * show none.
	 */
	private void setShuffleMode(Playlist.PlaybackOrder shuffleMode,
			String toastMessage) {
		if (playlist != null) {
			playlist.playbackOrder = shuffleMode;
			if (shuffleMode == PlaybackOrder.SHUFFLE)
				playlist.shuffle();
		}

		// labelName holds the service's playlist, which may be a different object from the
		// activity's.
		Playlist labelName = null;
		if (audioService != null)
			labelName = audioService.getPlaylist();
		if (labelName != null) {
			labelName.playbackOrder = shuffleMode;
			// The service's playlist is shuffled only when it does not match the activity's, so a
			// shared playlist is not shuffled twice.
			if (shuffleMode == PlaybackOrder.SHUFFLE
					&& (playlist != null ? !labelName.matches(playlist) : true))
				labelName.shuffle();
		}

		updateShuffleIcon(shuffleMode);

		// Same preferences file that loadShuffleMode and loadRepeatMode read; commit writes
		// synchronously.
		SharedPreferences preferences = getSharedPreferences(
				"com.garnotec.ruqyahsyariyyahfullmp3.AudioActivity",
				Activity.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * SHUFFLE keeps the current drawable and applies the active tint; SEQUENTIAL and any other
	 * value restore the plain shuffle drawable with the inactive tint.
	 */
	private void updateShuffleIcon(PlaybackOrder shuffleMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleButton.setColorFilter(activeColor,
						PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * Sets the repeat mode on the service and the activity's playlist, refreshes the icon, stores
	 * it under REPEAT_MODE and shows the toast if one is given.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;

		updateRepeatIcon(repeatMode);

		SharedPreferences preferences = getSharedPreferences(
				"com.garnotec.ruqyahsyariyyahfullmp3.AudioActivity",
				Activity.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * OFF and any unknown value show the plain repeat icon with the inactive tint; ONE_TRACK
	 * switches to the repeat-one drawable and ALL_TRACKS to the plain drawable, both with the
	 * active tint.
	 */
	private void updateRepeatIcon(RepeatMode repeatMode) {
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatButton != null) {
			switch (repeatMode) {
			case OFF:
				repeatButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				repeatButton.setColorFilter(activeColor,
						PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatButton
						.setColorFilter(
								ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeatButton.setColorFilter(activeColor,
						PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * OK and Cancel share one click listener, so callers switch on the button; back or
	 * outside-touch dismissal goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener).create()
				.show();
	}

	/**
	 * The pause button replaces play only when asked for and when the service holds this
	 * activity's playlist; otherwise play shows. Both buttons are looked up once and cached.
	 */
	private void updatePlayPauseButtons(boolean showPauseButton) {
		if (showPauseButton && isPlayingCurrentPlaylist())
			showPauseButton = true;
		else
			showPauseButton = false;

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (showPauseButton)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPauseButton)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * True only for a non-null URL that differs from lastBadHtml, so a live item with a null URL
	 * gets the empty-metadata path in onPrepareDialog.
	 */
	private boolean differsFromLastBadHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * First step of the ringtone chain when the app may not write system settings: records the
	 * choice and, after the user confirms, opens the system screen for this package. The result
	 * returns to onActivityResult under WRITE_SETTINGS_SETTINGS_PERMISSION_REQUEST_CODE, which
	 * continues with the storage step.
	 */
	private void requestWriteSettingsThenSet(final int requestCode,
			int itemIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog,
							int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Cancel or dismissal clears the pending choice, so a later settings
							// result does nothing.
							Intent permissionRequestIntent = new Intent(
									"android.settings.action.MANAGE_WRITE_SETTINGS");
							permissionRequestIntent.setData(Uri
									.parse("package:com.garnotec.ruqyahsyariyyahfullmp3"));
							startActivityForResult(permissionRequestIntent,
									WRITE_SETTINGS_SETTINGS_PERMISSION_REQUEST_CODE);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						case DialogInterface.BUTTON_NEUTRAL:
						default:
							pendingRequestCode = -1;
							pendingItemIndex = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
	}

	// Hands the reloaded playlist to the service, keeping its current track where possible
	private void reconcileServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.resetRandom();
				// When the service's playlist is the activity's current one, no index needs
				// moving. When it is a different playlist altogether, the method returns without
				// replacing it, so the service keeps playing what it has.
				if (!servicePlaylist.isEqualTo((Object) playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist))
						return;

					// The service playlist's own index is kept while it still points at the
					// service's current item; otherwise the item is looked up in the new playlist,
					// first as an item and then by URL, and -1 means it was not found.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOfUrl(currentItem.url);
						} else {
							index = -1;
						}
					}

					// An invalid or -1 index leaves the new playlist's own current index in place.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}

				// Carries the service's playback state so the list can show which track is
				// playing.
				newPlaylist.playerState = audioService.getPlaybackState();
			}

			// Reached as well when the service had no playlist, which then takes the new one
			// directly.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Empty or null messages are ignored; the toast is created on first use and its text replaced
	 * afterwards.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Chooses tints for the music controls: -1 means no swatch color, so the active color comes
	 * from the toolbar theme when one resolves and otherwise stays unchanged. The inactive color
	 * comes from the theme with the active color as its default, and the shuffle and repeat
	 * indicators get it until their update methods tint them again.
	 */
	private void applyToolbarColors(int toolbarColor) {
		if (toolbarColor == -1) {
			int themeResourceId = ThemeUtils.resolveThemeRes(this,
					R.attr.toolbar_theme);
			if (themeResourceId != 0) {
				activeColor = ThemeUtils.getThemeColor(ThemeUtils.themeContext(this, themeResourceId));
			}
		} else
			activeColor = toolbarColor;

		// Starts equal to the active color so it has a value even when no toolbar theme resolves.
		inactiveColor = activeColor;
		int themeResourceId = ThemeUtils.resolveThemeRes(this,
				R.attr.toolbar_theme);
		if (themeResourceId != 0) {
			inactiveColor = ThemeUtils.getThemeColorOrDefault(ThemeUtils.themeContext(this, themeResourceId),
					activeColor);
		}

		ImageView playImageView = (ImageView) findViewById(R.id.play);
		if (playImageView != null)
			playImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
		if (pauseImageView != null)
			pauseImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		TextView titleTextView = (TextView) findViewById(R.id.track_title);
		if (titleTextView != null)
			titleTextView.setTextColor(activeColor);
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null)
			timeCurrent.setTextColor(activeColor);
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null)
			prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null)
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null)
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null)
			timeTotal.setTextColor(activeColor);
	}

	/**
	 * Checks in turn for mounted external storage, a playlist, a valid index, a non-live track
	 * and, for ringtones only, telephony, showing a long toast at the first failure. Otherwise it
	 * passes the item, the playlist folder and the type to SetRingtoneService, whose result
	 * broadcasts go to SetRingtoneReceiver.
	 */
	private void setRingtoneForItem(int position, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED
				.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position))
					item = playlist.getItem(position);

				if (item != null) {
					// Live streams are refused with a message naming the sound type, which
					// getRingtoneTypeName gives only for the three known types.
					if (!item.trackType.isLive()) {
						// Notification and alarm sounds are allowed on devices without a phone;
						// only the ringtone needs telephony.
						if (hasTelephony()
								|| ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this,
									SetRingtoneService.class);
							intent.putExtra(
									"com.garnotec.ruqyahsyariyyahfullmp3.SetRingtoneService.AUDIO_ITEM",
									item);
							intent.putExtra(
									"com.garnotec.ruqyahsyariyyahfullmp3.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra(
									"com.garnotec.ruqyahsyariyyahfullmp3.SetRingtoneService.RINGTONE_TYPE",
									ringtoneType);
							startService(intent);
						} else {
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The view is looked up on first use, and again after onStop has dropped the other cached
	 * views.
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	/**
	 * Moves the playlist's current index to the position, then, when the adapter has an item there
	 * and the service exists, gives the playlist to the service and sends its play action with the
	 * track index. The index moves even when nothing is sent. recyclerView must already be set, as
	 * onCreate does.
	 */
	private void playTrackAt(int position) {
		if (playlist != null)
			playlist.setCurrentIndex(position);

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
				.getAdapter();
		AudioItem audioItem = adapter != null ? adapter
				.getItem(position) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra(
					"com.garnotec.ruqyahsyariyyahfullmp3.extra.TRACK_INDEX",
					position);
			startService(intent);

			// Dropping the cached title view makes the next syncPlayerControls call rewrite the
			// title from the service, since it only does so while this is null.
			trackTitleView = null;

			// Without a binding, the play intent is also used to bind, and onServiceConnected
			// syncs the controls once connected.
			if (!serviceBound) {
				bindPending = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				syncPlayerControls();
			}
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	/**
	 * Yields "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String name = null;

		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: "
					+ ringtoneType);
		}

		return name;
	}

	/**
	 * statusText keeps the shown title for onSaveInstanceState and for the no_track comparisons in
	 * AudioServiceReceiver.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	/**
	 * Starts an expansion of the playlist from the resource arrays: a PlaylistExpander carrying
	 * the playlist id, the stored shuffle and repeat modes and this class name is built and handed
	 * to the manager, and the EXPAND intent asks it to save afterwards. The refresh spinner shows
	 * until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.garnotec.ruqyahsyariyyahfullmp3.Audio208553.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Audio208553_PlaylistManager.class);

		PlaylistExpander expander = new PlaylistExpander(this);
		expander.playlistId = "Audio208553/playlist_684486_517578_208553";
		expander.expandMode = ExpandMode.AUTOMATIC;
		expander.playbackOrder = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.ownerClassName = getClass().getName();

		// The built playlist is placed in the manager's static slot before the intent is sent.
		Audio208553_PlaylistManager.setPlaylist(expander.build());

		// Resource ids, not contents, travel in the intent.
		intent.putExtra(
				"com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio208553_track_files);
		intent.putExtra(
				"com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio208553_track_titles);
		intent.putExtra(
				"com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio208553_track_descriptions);
		intent.putExtra(
				"com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio208553_track_types);
		intent.putExtra(
				"com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME",
				"Audio208553_playlist.json");
		intent.putExtra(
				"com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);

		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use and afterwards swaps its playlist, scrolls to the row saved
	 * by savePlaybackPrefs, and applies the first-start auto-play rule also used in
	 * onServiceConnected.
	 */
	private void refreshPlaylistView() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView
						.setAdapter(new PlaylistAdapter(this, this, this,
								playlist,
								R.layout.audio_list_row_audio208553));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
						.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}

			// Read from the activity's own preferences, a separate file from the one holding
			// shuffle and repeat.
			SharedPreferences preferences = getPreferences(Activity.MODE_PRIVATE);
			if (preferences != null) {
				int listIndex = preferences.getInt("listIndex", 0);

				if (layoutManager != null)
					layoutManager.scrollToPosition(listIndex);
			}

			// Auto-play runs only on a fresh start with a bound service: track 0 starts when the
			// service is stopped, or paused on another playlist. Whichever of this and
			// onServiceConnected reaches the check first clears the flag, so playback starts at
			// most once.
			if (refreshOnResume && playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSameAs(
						audioService.getPlaylist());

				if (audioService.isStopped()
						|| (audioService.isPaused() && !samePlaylist))
					playTrackAt(0);

				refreshOnResume = false;
			}
		}
	}

	/**
	 * Reads REPEAT_MODE, defaulting to OFF; a stored name that is not a RepeatMode constant makes
	 * valueOf throw. The playlist, the service and OFF are consulted only when no preferences
	 * object is returned.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences = getSharedPreferences(
				"com.garnotec.ruqyahsyariyyahfullmp3.AudioActivity",
				Activity.MODE_PRIVATE);

		if (preferences != null) {
			repeatMode = Playlist.RepeatMode.valueOf(preferences
					.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (repeatMode == null) {
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	/**
	 * Same lookup for PLAYLIST_MODE, defaulting to SEQUENTIAL.
	 */
	private Playlist.PlaybackOrder loadShuffleMode() {
		Playlist.PlaybackOrder playbackOrder = null;
		SharedPreferences preferences = getSharedPreferences(
				"com.garnotec.ruqyahsyariyyahfullmp3.AudioActivity",
				Activity.MODE_PRIVATE);

		if (preferences != null) {
			playbackOrder = Playlist.PlaybackOrder.valueOf(preferences
					.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL
							.name()));
		}

		if (playbackOrder == null) {
			if (playlist != null)
				playbackOrder = playlist.playbackOrder;
			else if (audioService != null)
				playbackOrder = audioService.getPlaybackOrder();
			else
				playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
		}

		return playbackOrder;
	}

	/**
	 * Stores the first fully visible row, falling back to 0 on NO_POSITION, together with the
	 * playlist's player state and current index, in the activity's own preferences. Nothing is
	 * saved before the layout manager exists.
	 */
	private void savePlaybackPrefs() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;

			SharedPreferences preferences = getPreferences(Activity.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState",
								playlist.playerState.name());
						editor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * True when the service holds the same playlist as this activity, whether or not it is
	 * playing; most broadcast and control handling is gated on it.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Write-settings access needs a user grant only from Android M on; earlier versions always
	 * allow it.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return android.provider.Settings.System.canWrite(this);
		else
			return true;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; PHONE_TYPE_NONE means the device has
	 * no phone radio.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
				Context.TELEPHONY_SERVICE);
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Swaps the refresh item's view for a progress bar, or, before the menu exists, sets
	 * startProgressWhenReady so onCreateOptionsMenu does it later.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem,
					new android.widget.ProgressBar(this));
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clears the progress view and any deferred request.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null)
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);

		startProgressWhenReady = false;
	}

	/**
	 * Brings the seek bar, times, title and buttons in line with the service. The seek bar is
	 * looked up again on each call because onStop drops it; it is enabled only while the service
	 * holds this playlist and disabled otherwise.
	 */
	private void syncPlayerControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The title is written only when no title view is cached, which playTrackAt
					// and onStop arrange.
					if (trackTitleView == null)
						setTrackTitle(audioService.getTitle());

					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1)
						setTotalTimeText(TimeFormatter.format(duration));
					else
						setTotalTimeText("0:00");

					// Starts the once-a-second updater while the service is playing.
					if (audioService.isPlaying())
						seekBar.postDelayed(seekBarUpdater, 1000);

				} else {
					seekBar.setProgress(0);
				}

				// A fresh listener is set on each sync; only changes made by the user seek, and
				// only while the service still holds this playlist, though the time text follows
				// the drag either way.
				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekbar,
							int position, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist())
								audioService.seekTo(position);

							setCurrentTimeText(
									TimeFormatter.format(position));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekbar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekbar) {
					}
				});

				// Buttons follow the service's actual playing state.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Places the current playlist in the manager's static slot and asks it to save to the same
	 * JSON file that requestPlaylistLoad reads.
	 */
	private void savePlaylistToFile() {
		Intent intent = new Intent(
				"com.garnotec.ruqyahsyariyyahfullmp3.Audio208553.PlaylistManager.action.SAVE",
				null, this, Audio208553_PlaylistManager.class);
		intent.putExtra(
				"com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME",
				"Audio208553_playlist.json");
		Audio208553_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	@Override
	public final void onTrackClick(int position) {
		// Negative positions such as RecyclerView.NO_POSITION are ignored.
		if (position >= 0) {
			playTrackAt(position);

			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Builds the per-track context menu: each entry's group id is the action and its item id is
	 * the track position, which onContextItemSelected reads back. Track info appears only for a
	 * non-null item, the ringtone entry also needs telephony, and nothing is added for an invalid
	 * position.
	 */
	@Override
	public final void onTrackMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(MENU_TRACK_INFO, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled && hasTelephony())
				menu.add(MENU_RINGTONE, position, 0,
						R.string.audio_context_menu_ringtone);
			if (notificationMenuEnabled) {
				menu.add(MENU_NOTIFICATION, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(MENU_ALARM, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(MENU_SHARE, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio208553_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * On return from the write-settings screen, continues with the storage permission step if
	 * access is now granted and a choice is pending; otherwise the choice is dropped. Every result
	 * still goes to super.
	 */
	@Override
	protected void onActivityResult(int requestCode, int result, Intent data) {
		switch (requestCode) {
		case WRITE_SETTINGS_SETTINGS_PERMISSION_REQUEST_CODE:
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemIndex != -1) {
					ensureStoragePermissionThenSet(pendingRequestCode,
							pendingItemIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
			break;
		}

		super.onActivityResult(requestCode, result, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Routes control button clicks. Play hands the activity's playlist to the service and plays
	 * its current index, or 0 without a playlist. Pause and stop forward to the service. Previous
	 * and next go to the service when it holds this playlist; otherwise they only move the local
	 * selection and redraw the list.
	 */
	@Override
	public void onClick(View view) {
		Intent intent = null;

		if (view != null) {
			switch (view.getId()) {
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					intent.putExtra(
							"com.garnotec.ruqyahsyariyyahfullmp3.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra(
							"com.garnotec.ruqyahsyariyyahfullmp3.extra.PLAYER_TYPE",
							0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.prev:
				if (isPlayingCurrentPlaylist()) {
					intent = new Intent(audioService.getPrevAction(), null, this,
							audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				if (isPlayingCurrentPlaylist()) {
					intent = new Intent(audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				break;
			// Toggles from the stored order rather than from a playlist, so the button works
			// before any playlist loads.
			case R.id.indicator_shuffle:
				PlaybackOrder currentShuffleMode = loadShuffleMode();

				if (currentShuffleMode == PlaybackOrder.SEQUENTIAL) {
					setShuffleMode(PlaybackOrder.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(PlaybackOrder.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
				break;
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
			case R.id.indicator_repeat:
				RepeatMode currentRepeatMode = loadRepeatMode();

				switch (currentRepeatMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
				break;
			}
		}
	}

	/**
	 * The item id is the track position set by onTrackMenu and the group id picks the action. The
	 * ringtone, notification and alarm groups go through write-settings access first when it is
	 * missing, then the storage permission. Play and stream both start the track; pause and stop
	 * act only on the current track of a playlist the service holds.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		boolean consumed = true;
		int position = menuItem.getItemId();
		Intent intent = null;
		AudioItem audioItem;

		switch (position) {
		// -1 marks an item without a track position, which is left to the superclass.
		case -1:
			consumed = super.onContextItemSelected(menuItem);
			break;
		default:
			switch (menuItem.getGroupId()) {
			case MENU_RINGTONE:
				if (ringtoneMenuEnabled) {
					if (canWriteSettings())
						ensureStoragePermissionThenSet(MENU_RINGTONE, position);
					else
						requestWriteSettingsThenSet(MENU_RINGTONE, position);
				}

				break;
			case MENU_NOTIFICATION:
				if (notificationMenuEnabled) {
					if (canWriteSettings())
						ensureStoragePermissionThenSet(MENU_NOTIFICATION, position);
					else
						requestWriteSettingsThenSet(MENU_NOTIFICATION, position);
				}

				break;
			case MENU_ALARM:
				if (alarmMenuEnabled) {
					if (canWriteSettings())
						ensureStoragePermissionThenSet(MENU_ALARM, position);
					else
						requestWriteSettingsThenSet(MENU_ALARM, position);
				}

				break;
			// Shares the chosen track's text; a null item or a missing playlist shows a toast
			// instead and no share sheet opens.
			case MENU_SHARE:
				if (shareMenuEnabled) {
					if (playlist != null) {
						audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String text = buildNowPlayingText(audioItem);
							// Falls back to the app name when the built text is empty.
							if (text.length() == 0)
								text = getString(R.string.listening_to,
										AppInfo.getAppName(this, defaultColor));

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					if (intent != null)
						startActivity(intent);
				}
				break;
			// Only records the item and shows the progress dialog; onPrepareDialog starts the
			// actual fetch.
			case MENU_TRACK_INFO:
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.trackType.isLive();
						pendingTrackInfoItem = audioItem;
						showDialog(GETTING_TRACK_INFO_DIALOG);
					}
				}
				break;
			// Downloadable, non-live tracks are downloaded with autoplay, through the bound cache
			// service or, without one, an intent to AudioCacheService.
			case MENU_CACHE_PLAY:
				if (playlist != null) {
					AudioItem audioItem1 = playlist.getItem(position);
					if (audioItem1 != null) {
						if (audioItem1.isDownloadable()
								&& !audioItem1.trackType.isLive()) {
							if (cacheService != null) {
								cacheService.download(audioItem1.url, false,
										true);
							}
							else {
								Intent intent1 = new Intent(
										"com.garnotec.ruqyahsyariyyahfullmp3.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent1.putExtra(
										"com.garnotec.ruqyahsyariyyahfullmp3.extra.FROM_URI",
										audioItem1.url);
								intent1.putExtra(
										"com.garnotec.ruqyahsyariyyahfullmp3.extra.AUTOPLAY",
										true);
								startService(intent1);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
					}
				}
				break;
			// Same download without autoplay.
			case MENU_CACHE:
				if (playlist != null) {
					AudioItem audioItem1 = playlist.getItem(position);
					if (audioItem1 != null) {
						if (audioItem1.isDownloadable()
								&& !audioItem1.trackType.isLive()) {
							if (cacheService != null)
								cacheService.download(audioItem1.url, false,
										false);
							else {
								Intent intent1 = new Intent(
										"com.garnotec.ruqyahsyariyyahfullmp3.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);

								intent1.putExtra(
										"com.garnotec.ruqyahsyariyyahfullmp3.extra.FROM_URI",
										audioItem1.url);
								intent1.putExtra(
										"com.garnotec.ruqyahsyariyyahfullmp3.extra.AUTOPLAY",
										false);
								startService(intent1);
							}
						}
					}
				}
				break;
			case MENU_CACHE_CANCEL:
				if (playlist != null && cacheService != null) {
					AudioItem audioItem1 = playlist.getItem(position);
					if (audioItem1 != null)
						cacheService.cancelDownload(audioItem1.url);
				}
				break;
			case MENU_PLAY:
				playTrackAt(position);

				getEventName();
				getActivityTitleForAnalytics();
				break;
			case MENU_STREAM:
				playTrackAt(position);

				getEventName();
				getActivityTitleForAnalytics();
				break;
			// The pause and stop requests also reset the service's start index and auto-play.
			case MENU_PAUSE:
				if (audioService != null && playlist != null) {
					boolean hasPlaylist = playlist.isSameAs(audioService
							.getPlaylist());
					if (hasPlaylist && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						startService(new Intent(
								audioService.getPauseAction(), null, this,
								audioService.getClass()));
					}
				}
				break;
			case MENU_STOP:
				if (audioService != null && playlist != null) {
					boolean hasPlaylist = playlist.isSameAs(audioService
							.getPlaylist());
					if (hasPlaylist && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						startService(new Intent(
								audioService.getStopAction(),
								null, this, audioService.getClass()));
					}
				}
				break;
			// Sets the cache entry's size to 0 through the cache service; for the track being
			// played it also seeks back to the start. The list is redrawn only when something
			// changed.
			case MENU_DELETE_FROM_CACHE:
				if (audioService != null && playlist != null) {
					boolean changed;
					boolean hasPlaylist = playlist.isSameAs(audioService.getPlaylist());

					if (hasPlaylist && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if (cacheService != null)
							cacheService.setItemSize(playlist.getUrl(position), 0);

						changed = true;
					} else if (cacheService != null) {
						cacheService.setItemSize(playlist.getUrl(position), 0);
						changed = true;
					} else {
						changed = false;
					}

					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;

			// Deletes the track's cache entry through the bound service or, without one, a DELETE
			// intent.
			case MENU_CLEAR_CACHE:
				if (playlist != null) {
					AudioItem audioItem1 = playlist.getItem(position);
					if (audioItem1 != null) {
						if (cacheService != null) {
							cacheService.deleteItem(audioItem1.url);
						} else {
							Intent intent1 = new Intent(
									"com.garnotec.ruqyahsyariyyahfullmp3.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent1.putExtra(
									"com.garnotec.ruqyahsyariyyahfullmp3.extra.FROM_URI",
									audioItem1.url);
							startService(intent1);
						}
					}
				}
				break;
			default:
				consumed = super.onContextItemSelected(menuItem);
				break;
			}
		}

		return consumed;
	}

	/**
	 * Inflates the control bar, wires the buttons and the list, restores dialog and flag state,
	 * then gets the playlist: built from resources at once, requested from the manager, or left to
	 * a manager job already running. Volume, ads, display rotation and theme tints come last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio208553_activity_title);

		ViewStub musicControlsViewStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsViewStub != null) {
			musicControlsViewStub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated view keep its own id instead of taking the stub's.
			musicControlsViewStub.setInflatedId(View.NO_ID);
			View inflatedView = musicControlsViewStub.inflate();
			if (inflatedView == null)
				musicControlsViewStub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Loaded once; -1 marks it unset.
		if (defaultColor == -1)
			defaultColor = AppInfo.getAppColor(this);

		boolean hasArtOverlay = false;

		// hasArtOverlay is true when an info fetch was pending or the info dialog was showing,
		// which makes the playlist load below ask for maximum age 0.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null)
				hasArtOverlay = true;
			else
				hasArtOverlay = showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Only a fresh creation may auto-play.
		refreshOnResume = savedInstanceState == null;

		// With the manager idle, an expandable playlist is requested with maximum age 0 when the
		// info dialog is involved and 86,400,000 ms (24 × 60 × 60 × 1000, one day) otherwise. A
		// fixed playlist is built from the resource arrays here, with the stored modes, and shown
		// at once.
		if (!Audio208553_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio208553_track_types,
					R.array.Audio208553_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;

				if (showingTrackInfo || hasArtOverlay) {
					requestPlaylistLoad(0);
				} else {
					requestPlaylistLoad(86400000L);
				}
			} else {
				PlaylistExpander expander = new PlaylistExpander(this);
				expander.playlistId = "Audio208553/playlist_684486_517578_208553";
				expander = expander.loadFromResources(this,
						R.array.Audio208553_track_files,
						R.array.Audio208553_track_titles,
						R.array.Audio208553_track_descriptions,
						R.array.Audio208553_track_types);
				expander.expandMode = ExpandMode.AUTOMATIC;
				expander.playbackOrder = loadShuffleMode();
				expander.repeatMode = loadRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();

				refreshPlaylistView();
			}
		} else {
			// With the manager busy, the playlist arrives later by broadcast; on a fresh start the
			// flags are recomputed, and an expansion in progress shows the spinner.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio208553_track_types,
						R.array.Audio208553_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio208553_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load ads
		LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adContainer);

		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// -1 uses theme colors until onToolbarSwatchReady supplies a swatch.
		applyToolbarColors(-1);
	}

	/**
	 * The info dialog keeps its inflated view in trackInfoView for onPrepareDialog and
	 * onSaveInstanceState, and both OK and cancel clear showingTrackInfo. The progress dialog's
	 * cancel cancels a running fetch and removes the dialog so the next showing builds it anew.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case TRACK_INFO_DIALOG:
			LayoutInflater layoutInflater = LayoutInflater.from(this);
			trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);

			android.support.v7.app.AlertDialog.Builder alertDialogBuilder =
					new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true);
			alertDialogBuilder.setView(trackInfoView);
			alertDialogBuilder.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog,
						int which) {
					showingTrackInfo = false;
				}
			});
			alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			});
			dialog = alertDialogBuilder.create();
			break;
		case GETTING_TRACK_INFO_DIALOG:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;

						removeDialog(GETTING_TRACK_INFO_DIALOG);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * Pins the share action, keeps the refresh item only when needRefreshAction is set, and
	 * applies a spinner requested before the menu existed; the superclass then finishes the menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareOptionVisible) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else
			menu.removeItem(R.id.share);

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				showRefreshAction();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Cancels any info fetch and drops the pending item and the service reference; unbinding
	 * already happened in onStop.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		audioService = null;
	}

	/**
	 * Share text comes from the service's title when it has a track, skipping the no_track
	 * placeholder and adding the URL when shown; otherwise from the playlist's current item, and
	 * finally the app name. Shuffle choices and repeat choices without a playlist leave handled
	 * false, so the superclass also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		String message = null;
		boolean handled = true;

		switch (menuItem.getItemId()) {
		case R.id.share:
			message = "";

			if (audioService != null && audioService.hasTrack()) {
				String currentTitle = audioService.getTitle();
				if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track)))
					message = getString(R.string.listening_to, currentTitle);

				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null) {
					if (currentItem.showsUrl()) {
						if (message.length() > 0)
							message += " ";

						message += currentItem.url;
					}
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				message = buildNowPlayingText(playlist.getCurrentItem());
			}

			if (message.length() == 0)
				message = getString(R.string.listening_to,
						AppInfo.getAppName(this, defaultColor));

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(shareIntent);
			break;
		case R.id.stop:
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			break;
		// Saves the list position before expanding, since the expanded playlist replaces the
		// adapter's data.
		case R.id.refresh:
			savePlaybackPrefs();
			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(PlaybackOrder.SHUFFLE, null);
			handled = false;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(PlaybackOrder.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		default:
			handled = false;
			break;
		}

		// The superclass is consulted only when this method did not handle the item.
		return handled || super.onOptionsItemSelected(menuItem);
	}

	/**
	 * Saves the list position and playback state each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackPrefs();

		retainingInstance = false;
	}

	/**
	 * Runs on every showDialog. For the info dialog it copies the stored text into the view and
	 * hides each section whose text is empty. For the progress dialog it starts the fetch: stream
	 * metadata for live tracks, asset or file tags otherwise, and each result comes back through a
	 * callback.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == TRACK_INFO_DIALOG) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						titleText.setText(trackInfoTitle);
					else
						titleText.setText(getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// The saved scroll offset is applied in a post so it takes effect after
						// the text has been laid out.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		} else if (id == GETTING_TRACK_INFO_DIALOG) {
			// A null item here, such as a progress dialog restored without one, posts the
			// missing-info runnable instead.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				if (item.trackType.isLive()) {
					// A live URL equal to lastBadHtml is not fetched again; empty metadata is
					// shown at once.
					if (differsFromLastBadHtml(item.url)) {
						pendingTrackInfoItem = item;
						MetadataFetchTask metadataTask = new MetadataFetchTask(
								new Audio208553_MetadataCallback(this, item));
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[] { item.url });
					} else {
						showTrackInfo(item, StreamMetadata.empty());
					}
				} else {
					pendingTrackInfoItem = item;
					TrackInfoListener callback = new Audio208553_AssetInfoCallback(this, item);

					// Assets are opened through the AssetManager, other tracks are read by file
					// path.
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						trackInfoTask = assetTask;

						try {
							String assetUri = item.url;

							// A non-empty playlist folder is prefixed: folder "audio" and URL
							// "a.mp3" give "audio/a.mp3".
							if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
								assetUri = playlist.folder + "/" + assetUri;

							AssetFileDescriptor descriptor = getAssets().openFd(assetUri);
							assetTask.execute(new AssetFileDescriptor[] { descriptor });
						} catch (IOException e) {
							e.printStackTrace();

							// Cleared so the dialog's cancel and onSaveInstanceState no longer see
							// a fetch in progress.
							trackInfoTask = null;
							pendingTrackInfoItem = null;

							// An asset that can't be opened still shows its own title and
							// description.
							if (handler != null)
								handler.post(new Audio208553_AssetOpenErrorRunnable(this, item));
						}
					} else {
						FileInfoTask fileTask = new FileInfoTask(callback);
						trackInfoTask = fileTask;
						fileTask.execute(new String[] { item.url });
					}
				}
			} else {
				if (handler != null)
					handler.post(new Audio208553_MissingTrackInfoRunnable(this));
			}
		}
	}

	/**
	 * Checks the shuffle and repeat submenu entries that match the stored preferences each time
	 * the menu is shown; an unknown repeat mode checks OFF.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
		SubMenu shuffleModeSubMenu = shuffleModeMenuItem != null ? shuffleModeMenuItem.getSubMenu() : null;
		MenuItem repeatModeMenuItem;
		SubMenu repeatModeSubMenu;

		if (shuffleModeSubMenu != null) {
			Playlist.PlaybackOrder playbackOrder1 = loadShuffleMode();
			int resourceId = playbackOrder1 == Playlist.PlaybackOrder.SEQUENTIAL ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on;
			MenuItem item = shuffleModeSubMenu.findItem(resourceId);
			if (item != null)
				item.setChecked(true);
		}

		repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		repeatModeSubMenu = repeatModeMenuItem != null ? repeatModeMenuItem.getSubMenu() : null;

		if (repeatModeSubMenu != null) {
			Playlist.RepeatMode repeatMode = loadRepeatMode();
			int resourceId;
			switch (repeatMode) {
			case OFF:
			default:
				resourceId = R.id.repeat_mode_off;
				break;
			case ONE_TRACK:
				resourceId = R.id.repeat_mode_single;
				break;
			case ALL_TRACKS:
				resourceId = R.id.repeat_mode_all;
			}

			MenuItem item = repeatModeSubMenu.findItem(resourceId);
			if (item != null)
				item.setChecked(true);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the menu group, mapped to the RingtoneManager type for ringtone,
	 * notification or alarm; a denied request sets nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case MENU_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtoneForItem(pendingItemIndex, 1);
			break;
		case MENU_NOTIFICATION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtoneForItem(pendingItemIndex, 2);
			break;
		case MENU_ALARM:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtoneForItem(pendingItemIndex, 4);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// Cleared in every case, including codes passed to the superclass.
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * For an expandable playlist, refreshes the ads and catches up with the manager: an EXPANDED
	 * status starts a new expansion, and a SAVED one reloads with a one-day maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.refresh();

			PlaylistStatus playlistStatus = Audio208553_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				requestPlaylistLoad(86400000L);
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
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys that onCreate reads back; the info scroll offset is read live from the
	 * dialog's scroll view while it shows.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		AudioItem item = pendingTrackInfoItem;
		if (item != null)
			savedInstanceState.putParcelable("GettingTrackInfo", item);

		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Register a receiver that only takes broadcasts sent from within this app
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// The flag-taking overload is used from TIRAMISU on; earlier versions register without it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * Reads the default player type, binds the audio service once, registers the three receivers
	 * that onStop removes, and syncs the controls.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// bindPending stops a second bind while the first is still connecting.
		if (!serviceBound && !bindPending) {
			bindPending = true;

			Intent bindIntent = new Intent("com.garnotec.ruqyahsyariyyahfullmp3.audio.action.START",
					null, this, AudioService.class);
			bindIntent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created only when none is registered; onStop nulls them so the next
		// start registers fresh ones.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.garnotec.ruqyahsyariyyahfullmp3.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				registerAppReceiver(audioServiceReceiver, intentFilter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.garnotec.ruqyahsyariyyahfullmp3.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
				registerAppReceiver(ringtoneReceiver, intentFilter);
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.garnotec.ruqyahsyariyyahfullmp3.Audio208553.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction(
					"com.garnotec.ruqyahsyariyyahfullmp3.Audio208553.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction(
					"com.garnotec.ruqyahsyariyyahfullmp3.Audio208553.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction(
					"com.garnotec.ruqyahsyariyyahfullmp3.Audio208553.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction(
					"com.garnotec.ruqyahsyariyyahfullmp3.Audio208553.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				registerAppReceiver(playlistReceiver, intentFilter);
		}

		syncPlayerControls();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels
	 * cache syncing, unbinds and clears both bind flags so onStart binds again, removes the
	 * receivers, drops cached views so they are found again, and hides the spinner.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio208553_PlaylistManager.isSavingOrExpanding(this))
			savePlaylistToFile();

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindPending = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cleared so later lookups find the views afresh.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	/**
	 * -1 means no swatch was found: the control bar keeps its background but the tints are still
	 * reapplied from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textAccessibleColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}

		applyToolbarColors(textAccessibleColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Receives the SetRingtoneService result broadcasts; neither action changes any state here.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.garnotec.ruqyahsyariyyahfullmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.garnotec.ruqyahsyariyyahfullmp3.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Updates the controls from service broadcasts, and only while the service holds this
	 * activity's playlist; broadcasts about any other playlist are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (isPlayingCurrentPlaylist()) {
				if ("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent
							.getStringExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.STATE");
					intent.getIntExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.PLAYER_TYPE", 0);
					// The state name must match a PlaybackState constant, or valueOf throws.
					PlaybackState state = PlaybackState.valueOf(stateName);

					switch (state) {
					// Preparing shows the new title, the pause button and a reset seek bar and
					// time, and ends any blinking.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getTitle());

						updatePlayPauseButtons(true);

						if (progressBlinker != null && currentTimeView != null) {
							progressBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null)
							seekBar.setProgress(0);

						setCurrentTimeText("0:00");
						break;
					// Stopped resets the seek bar and time and shows play; a title other than the
					// no_track text is cleared.
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);

						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);

						if (progressBlinker != null && currentTimeView != null) {
							progressBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					// Playing resyncs every control, which also restarts the seek bar updater.
					case Playing:
						syncPlayerControls();

						updatePlayPauseButtons(true);

						if (progressBlinker != null && currentTimeView != null) {
							progressBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					// Paused shows play and makes the current time blink.
					case Paused:
						updatePlayPauseButtons(false);

						if (progressBlinker != null)
							progressBlinker.start();
						break;
					default:
						break;
					}

					// Every state change redraws the list so the row markers follow the state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.POSITION_CHANGED".equals(action)) {
					// The broadcast position goes straight into the seek bar and time text.
					if (seekBar != null) {
						int currentTimeSeconds = intent.getIntExtra(
								"com.garnotec.ruqyahsyariyyahfullmp3.extra.SEEK_POSITION", 0);
						seekBar.setProgress(currentTimeSeconds);
						setCurrentTimeText(TimeFormatter.format(currentTimeSeconds));
					}
				} else if ("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra(
							"com.garnotec.ruqyahsyariyyahfullmp3.extra.NOW_PLAYING_TEXT");
					// An empty text shows no_track; while stopped, a non-empty text is blanked
					// unless the title already reads no_track.
					if (nowPlayingText != null && nowPlayingText.length() != 0) {
						if (audioService != null
								&& audioService.getPlaybackState() == PlaybackState.Stopped
								&& statusText != null
								&& !statusText.equals(getString(R.string.no_track)))
							nowPlayingText = "";
					} else {
						nowPlayingText = getString(R.string.no_track);
					}

					setTrackTitle(nowPlayingText);
				} else if ("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.ERROR".equals(action)) {
					// Errors replace the title with their message.
					String errorMessage = intent.getStringExtra(
							"com.garnotec.ruqyahsyariyyahfullmp3.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Installs playlists produced by the manager. PLAYLIST_LOADED and PLAYLIST_EXPANDED both adopt
	 * the new playlist with the stored modes, reconcile it with the service, redraw the list and
	 * icons, and hand it to the service when that had none or had the old one. Loading also saves
	 * and resyncs the controls; expansion hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.garnotec.ruqyahsyariyyahfullmp3.Audio208553.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Computed before the playlist field is replaced, since it compares against the
				// old playlist.
				boolean samePlaylistMain = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.PlaybackOrder playbackOrder = loadShuffleMode();
				Playlist playlist1 = Audio208553_PlaylistManager.getPlaylist();
				if (playlist1 != null) {
					playlist = playlist1;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playbackOrder;

					reconcileServicePlaylist(playlist);
					refreshPlaylistView();

					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());
					// Saves the loaded playlist back through the manager.
					savePlaylistToFile();

					if (samePlaylistMain) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					syncPlayerControls();

					// Restarts the time blink if the service is paused on this playlist.
					if (audioService != null && isPlayingCurrentPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (progressBlinker != null)
								progressBlinker.start();
						}
					}
				}
			} else if ("com.garnotec.ruqyahsyariyyahfullmp3.Audio208553.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No saved playlist: expand from resources instead.
				expandPlaylist();
			} else if ("com.garnotec.ruqyahsyariyyahfullmp3.Audio208553.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean samePlaylistMain = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.PlaybackOrder playbackOrder = loadShuffleMode();
				Playlist playlist1 = Audio208553_PlaylistManager.getPlaylist();
				if (playlist1 != null) {
					playlist = playlist1;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playbackOrder;

					reconcileServicePlaylist(playlist);
					refreshPlaylistView();

					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());

					if (samePlaylistMain) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Hidden even when the manager returned no playlist.
				hideRefreshAction();
			} else if ("com.garnotec.ruqyahsyariyyahfullmp3.Audio208553.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.garnotec.ruqyahsyariyyahfullmp3.Audio208553.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// The status name must match a PlaylistStatus constant; only ERROR_EXPANDING acts,
				// by hiding the spinner.
				String statusId = intent.getStringExtra(
						"com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.STATUS");
				if (statusId != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusId);

					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Background pass over the playlist that brings cache entries in line with playback, reading
	 * the activity's fields from the worker thread. It clears the auto-delete flag of entries
	 * whose file is missing, downloads queued tracks when auto-download is on, sets entries shown
	 * as playing or streaming but not current back to STOPPED, and marks the current track. The
	 * result says whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
		Audio208553 activity;

		CacheSyncTask(Audio208553 mainActivity) {
			super();
			activity = mainActivity;
		}

		@Override
		protected final Boolean doInBackground(Object... params) {
			boolean changed = false;

			// Needs both the playlist and the cache service; otherwise it reports no change.
			if (activity.playlist != null && activity.cacheService != null) {
				boolean autoDelete = CacheSettings.isCacheCleanup();
				boolean autoDownload = CacheSettings.isAutoDownload();

				if (activity.audioService != null) {
					boolean isPlayingCurrentPlaylist = activity.playlist.isSameAs(
							activity.audioService.getPlaylist());
					// When the service holds another playlist, the empty item is used as the
					// comparison, and the current-track branches below are skipped because they
					// also test isPlayingCurrentPlaylist.
					AudioItem audioItem = isPlayingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.getSize();

					for (int i = 0; i < size; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.url;
							boolean isCurrentItem = item.isSameAs(audioItem);

							if (activity.cacheService.containsItem(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);

								if (cacheItem.autoDelete) {
									boolean fileExists = false;

									// With cleanup off, fileExists stays false, so the auto-delete
									// flag is cleared whether or not the file exists.
									if (autoDelete) {
										if (activity.cacheService != null && url != null
												&& url.length() > 0) {
											File f = new File(activity
													.cacheService.getFilePath(url));
											fileExists = f.exists();
										}
									}

									if (!fileExists) {
										activity.cacheService.setItemFlag(url, false);
										changed = true;
									}
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued entries are downloaded without autoplay, and only for
								// downloadable, non-live tracks.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.trackType.isLive())
										activity.cacheService.download(item.url, false, false);
								} else if (state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING) {
									// A playing or streaming state is kept only on the current
									// track of the playlist the service holds.
									if (!isPlayingCurrentPlaylist || !isCurrentItem) {
										activity.cacheService.setItemStatus(url,
												CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The current track's entry mirrors the service: STREAMING or PLAYING
							// while playing, PAUSED while paused, and unchanged when stopped.
							if (isPlayingCurrentPlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(url,
												CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.cacheService.setItemStatus(url,
												CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(url,
											CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a service, only the auto-delete flags are reconciled.
					int size = activity.playlist.getSize();
					for (int i1 = 0; i1 < size; i1++) {

						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i1);
						if (item != null) {
							String url = item.url;

							if (activity.cacheService.containsItem(url)) {
								if (activity.cacheService.getItem(url).autoDelete) {
									boolean fileExists = false;

									if (autoDelete) {
										if (activity.cacheService != null && url != null
												&& url.length() > 0) {
											File f = new File(activity
													.cacheService.getFilePath(url));
											fileExists = f.exists();
										}
									}

									if (!fileExists) {
										activity.cacheService.setItemFlag(url, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * The list is redrawn only when the pass changed something and was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Boolean result) {
			if (!isCancelled() && result && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView
						.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
