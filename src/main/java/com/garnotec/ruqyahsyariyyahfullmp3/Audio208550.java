/*
 * Runs a screen that lists one audio playlist and plays it through a bound audio service. It also
 * offers shuffle, repeat, sharing, a track info dialog and per-track ringtone, notification and
 * alarm actions. The playlist is built straight from resource arrays or comes from a playlist
 * manager service, which loads, expands and saves it and answers with broadcasts handled in
 * PlaylistManagerReceiver; the audio service reports playback through broadcasts handled in
 * AudioServiceReceiver. activePlaylist and audioService are the shared state: the activity hands
 * its list to the service, and when the service already holds a matching list the activity adopts
 * the service's instance. Shuffle and repeat live in shared preferences and are reapplied to each
 * newly loaded list, and a fresh start plays track 0 only once both list and service exist.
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

public class Audio208550 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener
{
	/**
	 * Id given to every PlaylistExpander built here, both in expandPlaylist and in the
	 * resource-only path of onCreate, so both paths produce lists under the same id.
	 */
	private static final String PLAYLIST_KEY = "Audio208550/playlist_684486_517578_208550";
	/**
	 * Intent actions sent to the playlist manager service: sendLoadIntent uses LOAD,
	 * sendSaveIntent uses SAVE and expandPlaylist uses EXPAND.
	 */
	private static final String LOAD_ACTION = "com.garnotec.ruqyahsyariyyahfullmp3.Audio208550.PlaylistManager.action.LOAD";
	private static final String SAVE_ACTION = "com.garnotec.ruqyahsyariyyahfullmp3.Audio208550.PlaylistManager.action.SAVE";
	private static final String EXPAND_ACTION = "com.garnotec.ruqyahsyariyyahfullmp3.Audio208550.PlaylistManager.action.EXPAND";

	private static final String ACTIVITY_TYPE = "Audio";
	/**
	 * Sent as the FILENAME extra with every load, save and expand request, so all three work on
	 * the same stored playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Audio208550_playlist.json";
	/**
	 * Shared preferences file holding only the shuffle and repeat modes under the two keys below;
	 * the list scroll position and player state go to getPreferences instead.
	 */
	private static final String SHARED_PREFS_NAME = "com.garnotec.ruqyahsyariyyahfullmp3.AudioActivity";
	private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
	private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
	/**
	 * Handed to the cache service through switchCache as soon as cacheConnection reports it bound.
	 */
	private static final String CACHE_FILENAME = "Audio208550_cache.dat";

	/**
	 * These three codes serve as context-menu group ids in onTrackMenu, as runtime permission
	 * request codes and as the value kept in pendingRequestCode, so onContextItemSelected,
	 * requestStoragePermission and onRequestPermissionsResult all switch on the same numbers.
	 */
	private static final int RINGTONE_REQUEST_CODE = 1;
	private static final int NOTIFICATION_REQUEST_CODE = 2;
	private static final int ALARM_REQUEST_CODE = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume the
	 * pending ringtone action.
	 */
	private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Dialog ids for showDialog: GET_TRACK_INFO_DIALOG is the progress dialog whose
	 * onPrepareDialog starts the fetch, and TRACK_INFO_DIALOG shows the fetched result.
	 */
	static final int TRACK_INFO_DIALOG = 2;
	static final int GET_TRACK_INFO_DIALOG = 3;

	private static boolean firstLaunch = true;
	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable queries it.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private int toolbarColor;

	/**
	 * -1 means not yet resolved; onCreate fills it from AppInfo.getAppColor, and the share actions
	 * pass it to AppInfo.getAppName for the fallback text.
	 */
	int appIconRes = -1;																	// resource ID of app icon
	/**
	 * Kept across recreation in the saved state; onStop saves the playlist and onRestart reloads
	 * or re-expands it only when this is true.
	 */
	private boolean playlistExpandable;														// indicates that playlist can be expanded
	/**
	 * Last text given to setTrackTitleText, kept even when the view is missing so
	 * onSaveInstanceState can store it; the receiver compares it with the no_track string.
	 */
	private String statusText;
	private View trackInfoView;																// view for AlertDialog
	int trackInfoScrollY;																	// vertical scroll position of track info text
	String trackInfoTitle;																	// pre-formatted text for track info display
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;																// indicates that the track info dialog is in front
	/**
	 * A live item whose url equals this value skips the metadata fetch and shows empty metadata;
	 * stored in the saved state under "LastBad7Html".
	 */
	volatile String lastBadHtml;
	AudioItem pendingTrackInfoItem;															// AudioItem that we are trying to get more info about
	TrackInfoTask trackInfoTask;															// background task for getting track info

	private boolean needRefreshAction;														// indicates that button should be added to Action Bar
	private boolean progressStartPending;													// indicates that we should start progress indicator, but the button hasn't been created yet
	private MenuItem refreshMenuItem;														// button on Action Bar

	// Our model objects.
	private Playlist activePlaylist;
	/**
	 * Taken from the binder in onServiceConnected and cleared in onDestroy, so it is null before
	 * the first bind and after destruction, which is why most uses check it first.
	 */
	private AudioService audioService;

	private boolean retainingInstance;
	/**
	 * True only when onCreate ran without saved state; cleared by whichever of onServiceConnected
	 * and refreshList first finds both the playlist and the service present.
	 */
	private boolean refreshPending;															// play from the start once the playlist and the service are ready

	protected LinearLayoutManager layoutManager;											// helps RecyclerView with layout
	protected RecyclerView recyclerView;													// scrollable list of rows

	private CacheLoader cacheLoader;

	/**
	 * -1 in both fields means nothing is pending; the pair is set together and cleared together on
	 * every refusal, cancel or completed action.
	 */
	private int pendingRequestCode = -1;													// user is getting permissions before performing some action
	private int pendingItemIndex = -1;
	private CacheSyncTask cacheSyncTask;													// keeps cache in sync with downloaded files

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;

	// Themeable colors
	private int activeColor = 0xdfffffff;													// indicators on controls when they are active
	private int inactiveColor = 0xdfffffff;													// indicators on controls when they are inactive

	// Status values
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	// Hide or show items on menus
	private boolean showRingtoneAction = true;
	private boolean showNotificationAction = true;
	private boolean showAlarmAction = true;
	private boolean showShareAction = true;
	private boolean showShareMenuAction = true;

	private boolean cacheBound;
	private AudioCacheService cacheService;

	/**
	 * The blink runnable applies this value to the time view and then flips it, so consecutive
	 * runs alternate visible and invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so posted runnables run on the main thread; callbacks use it to
	 * touch dialogs and views.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Defaults to true when no TelephonyManager is available; returns false only when the phone
	 * type is PHONE_TYPE_NONE. It hides the ringtone menu entry and blocks the ringtone type in
	 * setRingtone.
	 */
	private boolean isCellularDevice()
	{
		boolean result = true;

		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (tm != null)
			result = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

		return result;
	}

	/**
	 * Before Android M the write-settings permission is granted at install, so the result stays
	 * true; from M on it asks Settings.System.canWrite.
	 */
	private boolean canWriteSettings()
	{
		boolean result = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			result = Settings.System.canWrite(this);

		return result;
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; the cancel
	 * listener covers back-press or tapping outside.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Records the pending type and row first, because the rationale dialog and the system
	 * permission prompt answer later through callbacks that read these fields. With the permission
	 * already held the ringtone is set at once and the pair cleared; otherwise either a rationale
	 * dialog or a direct request follows, using the type code as the request code.
	 */
	private void requestStoragePermission(int ringtoneType, int itemIndex)
	{
		pendingRequestCode = ringtoneType;
		pendingItemIndex = itemIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// The permission has not been granted yet.

			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Explain to the user why the permission is needed.

				String message = getString(R.string.file_save_permission_request);

				showPermissionDialog(message,
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									// The request code comes from the recorded field, so
									// onRequestPermissionsResult later receives the same code and
									// maps it to a ringtone type.
									ActivityCompat.requestPermissions(Audio208550.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingRequestCode);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
									// User didn't want to grant permission.
									pendingRequestCode = -1;
									pendingItemIndex = -1;
									break;

								// Any button other than positive or negative is treated the same
								// as a refusal.
								default:
									pendingRequestCode = -1;
									pendingItemIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							// User canceled the dialog.
							pendingRequestCode = -1;
							pendingItemIndex = -1;
						}
					}
				);
			}
			else
			{
				// Request the permission directly.

				ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					ringtoneType);
			}
		}
		else
		{
			// Permission has already been granted.

			switch (ringtoneType)
			{
				case RINGTONE_REQUEST_CODE:
					setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case NOTIFICATION_REQUEST_CODE:
					setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case ALARM_REQUEST_CODE:
					setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			// The action finished synchronously, so nothing stays pending.
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Always asks first through a dialog. A positive answer opens the system write-settings screen
	 * for this app, and its return lands in onActivityResult under
	 * PERMISSION_REQUEST_WRITE_SETTINGS, which continues with requestStoragePermission using the
	 * recorded pair.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int itemIndex)
	{
		pendingRequestCode = ringtoneType;
		pendingItemIndex = itemIndex;

		String message = getString(R.string.write_settings_permission_request);

		showPermissionDialog(message,
			new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.garnotec.ruqyahsyariyyahfullmp3"));
						startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						// User didn't want to grant permission.
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						break;

					default:
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						break;
				}
			}
		},
			new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				// User canceled the dialog.
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		);
	}

	/**
	 * Gates most service-driven UI updates: true only when both objects exist and
	 * Playlist.isSameAs reports the service's list as this activity's list.
	 */
	private boolean isPlayingThisList()
	{
		// Check to see if the service has the same list as this activity.
		return ((audioService != null) && (activePlaylist != null) && activePlaylist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Reuses a single Toast, so quick repeated mode changes replace the text instead of queueing
	 * several toasts; null or empty messages are ignored.
	 */
	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0))
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * A primaryColor of -1 means take the color from the toolbar theme; if the theme defines no
	 * toolbar theme, activeColor keeps its previous value. inactiveColor starts equal to
	 * activeColor and is replaced by the theme's override when one exists.
	 */
	private void applyThemeColor(int primaryColor)
	{
		if (primaryColor == -1)
		{
			// If the theme defines a toolbar theme, take the primary color from it.

			int toolbarThemeAttrId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
			if (toolbarThemeAttrId != 0)
			{
				Context toolbarThemeId = ThemeUtils.themeContext(this, toolbarThemeAttrId);
				activeColor = ThemeUtils.getThemeColor(toolbarThemeId);
			}
		}
		else
			activeColor = primaryColor;

		// Check for color overrides.
		inactiveColor = activeColor;
		int toolbarThemeAttrId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
			if (toolbarThemeAttrId != 0)
			{
				Context toolbarThemeId = ThemeUtils.themeContext(this, toolbarThemeAttrId);
				inactiveColor = ThemeUtils.getThemeColorOrDefault(toolbarThemeId, activeColor);
			}

		// Play, pause, prev, next, title and both time labels get activeColor; the shuffle and
		// repeat indicators get inactiveColor here, and updateShuffleIcon and updateRepeatIcon
		// later retint them by mode.
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(activeColor);

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(activeColor);

		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(activeColor);
	}

	/**
	 * Builds share text for one item. Without a title the url is used; with a title, any of
	 * artist, album and year are joined by ", " in brackets, for example title "Song", artist "A",
	 * no album and year "1999" give "Song (A, 1999)". The url is appended when the item showsUrl,
	 * and the whole result is placed into the listening_to string.
	 */
	private String describeItem(AudioItem item)
	{
		String result = "";

		if (item != null)
		{
			String title = item.title;
			if ((title == null) || (title.length() == 0))
			{
				String url = item.url;
				if ((url != null) && (url.length() > 0))
					result = item.url;
			}
			else
			{
				boolean hasArtist;
				boolean hasAlbum;
				boolean hasYear;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				hasArtist = ((artist != null) && (artist.length() > 0));
				hasAlbum = ((album != null) && (album.length() > 0));
				hasYear = ((year != null) && (year.length() > 0));
				if (!hasArtist && !hasAlbum && !hasYear)
					result = title;
				else
				{
					String details = "";

					if (hasArtist)
					{
						details += artist;
						if (hasAlbum)
							details += ", " + album;
						if (hasYear)
							details += ", " + year;
					}
					else if (hasAlbum)
					{
						details += album;
						if (hasYear)
							details += ", " + year;
					}
					else if (hasYear)
						details += year;

					result = title + " (" + details + ")";
				}

				if (item.showsUrl())
					result += " " + item.url;
			}
		}

		return getString(R.string.listening_to, result);
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, valid row, not a live
	 * stream, and for TYPE_RINGTONE a cellular device. Only when all pass is the item, its folder
	 * and the type handed to SetRingtoneService; each failure shows its own long toast.
	 */
	private void setRingtone(int position, int ringtoneType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (activePlaylist != null)
			{
				AudioItem item = null;
				if (activePlaylist.isValidIndex(position))
					item = activePlaylist.getItem(position);

				if (item != null)
				{
					if (item.trackType.isLive())
					{
						String ringtoneLabel = getRingtoneLabel(ringtoneType);
						String text = getString(R.string.unable_to_set_live_stream, ringtoneLabel);
						Toast.makeText(this, text, Toast.LENGTH_LONG).show();
					}
					else if (!isCellularDevice() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.SetRingtoneService.AUDIO_FOLDER", activePlaylist.folder);
						intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
		{
			String ringtoneLabel = getRingtoneLabel(ringtoneType);
			String text = getString(R.string.unable_to_set_no_external_storage, ringtoneLabel);
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Throws IllegalArgumentException for any type other than the three RingtoneManager constants,
	 * which are the only values this class passes.
	 */
	private String getRingtoneLabel(int ringtoneType)
	{
		String result;

		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				result = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				result = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				result = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return result;
	}

	/**
	 * Reads the stored order name, defaulting to SEQUENTIAL when unset. Enum.valueOf throws on an
	 * unknown name rather than returning null, so the fallback chain below runs only when no
	 * preferences object is returned.
	 */
	private Playlist.PlaybackOrder getShuffleMode()
	{
		Playlist.PlaybackOrder result = null;

		SharedPreferences preferences = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (preferences != null)
		{
			String playlistMode = preferences.getString(KEY_PLAYLIST_MODE, Playlist.PlaybackOrder.SEQUENTIAL.name());
			result = Playlist.PlaybackOrder.valueOf(playlistMode);
		}

		if (result == null)
		{
			// CASE: We need defaults.

			if (activePlaylist != null)
				result = activePlaylist.playbackOrder;
			else if (audioService != null)
				result = audioService.getPlaybackOrder();
			else
				result = Playlist.PlaybackOrder.SEQUENTIAL;
		}

		return result;
	}

	/**
	 * Applies the mode to the activity's list, then to the service's list, then updates the icon,
	 * stores the name in preferences and toasts. Choosing SHUFFLE reshuffles the lists each time
	 * it is applied.
	 */
	private void setShuffleMode(Playlist.PlaybackOrder shuffleMode, String message)
	{
		if (activePlaylist != null)
		{
			activePlaylist.playbackOrder = shuffleMode;
			if (shuffleMode == Playlist.PlaybackOrder.SHUFFLE)
				activePlaylist.shuffle();
		}

		Playlist servicePlaylist = null;

		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();

		if (servicePlaylist != null)
		{
			servicePlaylist.playbackOrder = shuffleMode;
			if (shuffleMode == Playlist.PlaybackOrder.SHUFFLE)
			{
				// If the current service playlist is the same one as the active
				// playlist, then it's already been shuffled. Only do this if they
				// are different.
				boolean shouldShuffle = (activePlaylist != null) ? !servicePlaylist.matches(activePlaylist) : true;
				if (shouldShuffle)
					servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences preferences = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(KEY_PLAYLIST_MODE, shuffleMode.name());
				// commit writes before returning, so a later getShuffleMode already sees the new
				// value.
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
			showToast(message);
	}

	/**
	 * Only SEQUENTIAL and unknown values reset the drawable; SHUFFLE keeps the current drawable
	 * and just takes activeColor.
	 */
	private void updateShuffleIcon(Playlist.PlaybackOrder shuffleMode)
	{
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Same pattern as getShuffleMode: the stored name wins, OFF is the default, and the playlist
	 * or service values are consulted only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode result = null;

		SharedPreferences preferences = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (preferences != null)
		{
			String repeatModeString = preferences.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			result = Playlist.RepeatMode.valueOf(repeatModeString);
		}

		if (result == null)
		{
			// CASE: We need defaults.

			if (activePlaylist != null)
				result = activePlaylist.repeatMode;
			else if (audioService != null)
				result = audioService.getRepeatMode();
			else
				result = Playlist.RepeatMode.OFF;
		}

		return result;
	}

	/**
	 * The service is updated through its setter while the activity's list has its field set
	 * directly; the mode is stored even when neither exists.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if ((activePlaylist != null))
			activePlaylist.repeatMode = repeatMode;

		updateRepeatIcon(repeatMode);

		SharedPreferences preferences = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(KEY_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
			showToast(message);
	}

	/**
	 * OFF and ALL_TRACKS share one drawable and differ only in tint; ONE_TRACK uses its own
	 * drawable.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null)
		{
			switch (repeatMode)
			{
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					int themeColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
					view.setColorFilter(themeColor);
					// This SRC_IN filter is applied last, so the icon ends tinted with
					// activeColor.
					view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Reads the persisted modes rather than the playlist fields, so icons match what preferences
	 * say.
	 */
	private void updateModeIcons()
	{
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * A null url yields false, so such an item skips the metadata fetch in onPrepareDialog just as
	 * a url equal to lastBadHtml does.
	 */
	private boolean differsFromLastBadHtml(String url)
	{
		boolean result = false;

		if (url != null)
			result = !url.equals(lastBadHtml);

		return result;
	}

	/**
	 * Looks the seek bar up on every call because onStop clears the field. The bar is enabled only
	 * while the service holds this list; its max is the service duration, and a position or
	 * duration of -1 shows as "0:00". While playing it starts the one-second polling in
	 * progressUpdater, and user drags seek the service only if it still holds this list.
	 */
	private void refreshSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			boolean isPlayingThisList = isPlayingThisList();

			if ((audioService != null) && isPlayingThisList)
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					// trackTitleView is null after onStop or playTrackAt, so this refills the
					// title from the service.
					if (trackTitleView == null)
						setTrackTitleText(audioService.getTitle());

					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1)
						setTotalTimeText(TimeFormatter.format(duration));
					else
						setTotalTimeText("0:00");

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
					seekBar.setProgress(0);

				seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener()
					{
						@Override
						public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
						{
							if (fromUser && (audioService != null))
							{
								if (isPlayingThisList())
									audioService.seekTo(progress);

								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}

						@Override
						public final void onStartTrackingTouch(SeekBar seekBar) { }

						@Override
						public final void onStopTrackingTouch(SeekBar seekBar) { }
					}
				);

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
				seekBar.setEnabled(false);
		}
	}

	private void resetSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/**
	 * Runs about once a second while the service reports playing, reposting itself each time; it
	 * stops when the service stops playing, or when seekBar is null after onStop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Connection for the audio service, bound in onStart and playTrackAt.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			ServiceBinder audioServiceBinder = (ServiceBinder)binder;
			// The binder carries a reference to the service object, so calls go directly to it in
			// this process.
			audioService = (AudioService)audioServiceBinder.serviceRef.get();
			serviceBound = true;

			// Runs before the playlist handoff below, so the seek bar reflects whatever list the
			// service held when it connected.
			refreshSeekBar();

			AudioService.PlaybackState playbackState = audioService.getPlaybackState();
			// stopBlink starts the blinking of the time view, marking the paused state.
			if (playbackState == AudioService.PlaybackState.Paused)
				stopBlink();

			if ((activePlaylist != null) && (audioService != null))
			{
				// The service may have a different list than the activity; pass ours if it has none.

				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service gets this activity's list without autoplay, so binding alone
				// never starts sound.
				if ((servicePlaylist == null) || (servicePlaylist.getSize() == 0))
				{
					audioService.setPlaylist(activePlaylist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else
				{
					// When the service already plays this list, the activity adopts the service's
					// instance so both see one current index and state; the adapter is repointed
					// to match.
					if (activePlaylist.isSameAs(servicePlaylist))
					{
						activePlaylist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						// Make sure the adapter is using the service playlist.
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}

				// On a first launch, playback starts at track 0 only once both the playlist and
				// the service are available, and only if the service is idle or paused on a
				// different list. Whichever of this callback and refreshList happens second does it.
				if (refreshPending)
				{
					boolean isPlayingThisList = activePlaylist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisList))
						playTrackAt(0);
					refreshPending = false;
				}
			}

			updateModeIcons();
		}

		// The system calls this only when the connection is lost, not on unbindService, so onStop
		// resets the flags itself.
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * On connect the cache service switches to this activity's cache file; losing the connection
	 * also drops cacheLoader.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			ServiceBinder audioCacheServiceBinder = (ServiceBinder)binder;
			cacheService = (AudioCacheService)audioCacheServiceBinder.serviceRef.get();
			cacheBound = true;

			cacheService.switchCache(CACHE_FILENAME);
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;

			cacheLoader = null;
		}
	};

	// Toggles the visibility of the current time each time it runs.
	private BlinkController blinkController = new BlinkController(
		new Runnable()
		{
			@Override
			public final void run()
			{
				if (currentTimeView != null)
				{
					if (blinkVisible)
						currentTimeView.setVisibility(View.VISIBLE);
					else
						currentTimeView.setVisibility(View.INVISIBLE);

					blinkVisible = !blinkVisible;
				}
			}
		}
	);

	/**
	 * Stops the controller and forces the time view visible; used for the Preparing, Stopped and
	 * Playing states.
	 */
	private void startBlink()
	{
		if ((blinkController != null) && (currentTimeView != null))
		{
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Starts the controller so the time view flashes; used when playback is paused.
	 */
	private void stopBlink()
	{
		if (blinkController != null)
			blinkController.start();
	}

	/**
	 * Caches the view lookup; onStop does not clear this field.
	 */
	private void setCurrentTimeText(String timeText)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(timeText);
	}

	private void setTotalTimeText(String timeText)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);

		if (totalTimeView != null)
			totalTimeView.setText(timeText);
	}

	/**
	 * The pause button shows only when playing and the service holds this list; otherwise play
	 * shows, so at most one of the two is visible.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean imageViewIsPlaying = isPlaying && isPlayingThisList();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if (playButton != null)
		{
			if (imageViewIsPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (pauseButton != null)
		{
			if (imageViewIsPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Stores the text even when the view is missing, so the saved state and receiver checks see
	 * it.
	 */
	private void setTrackTitleText(String message)
	{
		statusText = message;

		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setText(message);
	}

	/**
	 * If the menu item does not exist yet, sets progressStartPending; onCreateOptionsMenu calls
	 * this again once it has found the refresh item.
	 */
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
			progressStartPending = false;
		}
		else
			progressStartPending = true;
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		progressStartPending = false;
	}

	/**
	 * The max age is passed in milliseconds; the manager answers with a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast.
	 */
	private void sendLoadIntent(long millisecsBetweenRefresh)
	{
		Intent intent = new Intent(LOAD_ACTION, null, this, Audio208550_PlaylistManager.class);
		intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", millisecsBetweenRefresh);
		startService(intent);
	}

	/**
	 * The playlist reaches the manager through its static setter, not through an extra, so it must
	 * be set before the service starts.
	 */
	private void sendSaveIntent()
	{
		Intent intent = new Intent(SAVE_ACTION, null, this, Audio208550_PlaylistManager.class);
		intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio208550_PlaylistManager.setCurrentPlaylist(activePlaylist);
		startService(intent);
	}

	/**
	 * Builds a playlist from an expander carrying the current modes and registers it with the
	 * manager. The resource arrays go as ids so the service can read them, and
	 * SAVE_AFTER_EXPANDING asks the manager to save afterwards. The refresh animation runs until a
	 * PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast stops it.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent(EXPAND_ACTION, null, getApplicationContext(), Audio208550_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = PLAYLIST_KEY;
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.playbackOrder = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		Audio208550_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio208550_track_files);
		intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio208550_track_titles);
		intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio208550_track_descriptions);
		intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio208550_track_types);
		intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on the first call and later only swaps its playlist. It restores the
	 * scroll position that savePreferences stored under "listIndex", then performs the
	 * refreshPending step when the service is already bound.
	 */
	private void refreshList()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, activePlaylist, R.layout.audio_list_row_audio208550));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(activePlaylist);
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				int lastViewIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(lastViewIndex);
			}

			// Same start rule as in onServiceConnected: track 0 plays when the service is stopped,
			// or paused on a different list.
			if (refreshPending && (activePlaylist != null) && (audioService != null))
			{
				boolean isPlayingThisList = activePlaylist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisList))
					playTrackAt(0);
				refreshPending = false;
			}
		}
	}

	// Brings the service in line with a newly loaded playlist.
	private void syncServicePlaylist(Playlist playlist)
	{
		// Both callers set activePlaylist to the new list before calling, so the isEqualTo check
		// compares the service's list with the new one. If the service holds a different list that
		// isSameAs also rejects, the method returns and the service keeps its list. If both are
		// the same list, the new list takes the service's current track: the service's index when
		// it still matches the service's current item, else a search by item and then by url. A
		// null service list just receives the new one.
		if ((audioService != null) && (playlist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.resetRandom();
				if (!servicePlaylist.isEqualTo(activePlaylist))
				{
					if (!servicePlaylist.isSameAs(playlist))
						return;

					// Set the playlist's index to match the service's current track.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if ((trackIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
					{
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null)
						{
							trackIndex = playlist.indexOf(audioItem);
							if (trackIndex == -1)
								trackIndex = playlist.indexOfUrl(audioItem.url);
						}
						else
							trackIndex = -1;
					}
					if (playlist.isValidIndex(trackIndex))
						playlist.setCurrentIndex(trackIndex);
				}
				playlist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Needs recyclerView, which onCreate sets. It marks the row current, hands the activity's list
	 * to the service and sends the play action with the index. If the service is not bound, the
	 * same intent is bound as well; otherwise the seek bar refreshes at once.
	 */
	private void playTrackAt(int index)
	{
		if (activePlaylist != null)
			activePlaylist.setCurrentIndex(index);

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null)
			audioItem = adapter.getItem(index);

		if ((audioItem != null) && (audioService != null))
		{
			audioService.setPlaylist(activePlaylist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached view makes refreshSeekBar write the service's title for the new
			// track.
			trackTitleView = null;

			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
				refreshSeekBar();
		}
	}

	@Override
	public final void onTrackClick(int index)
	{
		// Negative indexes are ignored.
		if (index >= 0)
		{
			playTrackAt(index);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Stores the first fully visible row, using 0 when none is, plus the player state and current
	 * track when a list exists. getPreferences uses a file private to this activity, separate from
	 * SHARED_PREFS_NAME.
	 */
	private void savePreferences()
	{
		if (layoutManager != null)
		{
			int firstViewIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstViewIndex == -1)
				firstViewIndex = 0;

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstViewIndex);
					if (activePlaylist != null)
					{
						editor.putString("playerState", activePlaylist.playerState.name());
						editor.putInt("currentTrack", activePlaylist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Lowercases ACTIVITY_TYPE and appends "_event", so "Audio" gives "audio_event".
	 */
	private static String getEventName()
	{
		return ACTIVITY_TYPE.toLowerCase() + "_event";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent activity class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return ACTIVITY_TYPE;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio208550_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Asks the shared static checker, passing "material".
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Handles the playlist manager's broadcasts. LOADED and EXPANDED install the new list, keep
	 * the stored modes, sync it into the service, redraw and re-hand it when the service was
	 * sharing the old list; only LOADED then saves it, and only EXPANDED ends the refresh
	 * animation. NOT_LOADED falls back to expanding, and ERROR_EXPANDING also ends the animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.garnotec.ruqyahsyariyyahfullmp3.Audio208550.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// The service shares our playlist unless it has a different one.
				boolean isSharingPlaylist = true;
				// Evaluated before activePlaylist is replaced: a missing service gives false,
				// while a service with no list counts as sharing.
				if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(activePlaylist)))
					isSharingPlaylist = false;

				// Save shuffle and repeat settings.
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.PlaybackOrder shuffle = getShuffleMode();

				// Set up active playlist.
				Playlist playlist = Audio208550_PlaylistManager.getCurrentPlaylist();
				if (playlist != null)
				{
					activePlaylist = playlist;

					// Restore shuffle and repeat settings.
					activePlaylist.repeatMode = repeat;
					activePlaylist.playbackOrder = shuffle;

					syncServicePlaylist(activePlaylist);

					// Use active playlist.
					refreshList();

					updateModeIcons();

					// Save active playlist.
					sendSaveIntent();

					// isSharingPlaylist can be true only when audioService is non-null, so the
					// calls below need no check.
					if (isSharingPlaylist)
					{
						audioService.setPlaylist(activePlaylist);
						audioService.startIndex = 0;
					}

					refreshSeekBar();

					if ((audioService != null) && isPlayingThisList())
					{
						AudioService.PlaybackState playbackState = audioService.getPlaybackState();
						if (playbackState == AudioService.PlaybackState.Paused)
							stopBlink();
					}
				}
			}
			else if ("com.garnotec.ruqyahsyariyyahfullmp3.Audio208550.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist could be loaded, so one is built from the resource arrays.
				expandPlaylist();
			}
			else if ("com.garnotec.ruqyahsyariyyahfullmp3.Audio208550.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// The service shares our playlist unless it has a different one.
				boolean isPlayingThisList = true;
				if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(activePlaylist)))
					isPlayingThisList = false;

				// Save shuffle and repeat settings.
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.PlaybackOrder shuffle = getShuffleMode();

				// Set up the main playlist.
				Playlist playlist = Audio208550_PlaylistManager.getCurrentPlaylist();
				if (playlist != null)
				{
					activePlaylist = playlist;

					// Restore shuffle and repeat.
					activePlaylist.repeatMode = repeat;
					activePlaylist.playbackOrder = shuffle;

					syncServicePlaylist(activePlaylist);

					// Use active playlist.
					refreshList();

					updateModeIcons();

					if (isPlayingThisList)
					{
						audioService.setPlaylist(activePlaylist);
						audioService.startIndex = 0;
					}
				}

				stopRefreshAnimation();
			}
			else if ("com.garnotec.ruqyahsyariyyahfullmp3.Audio208550.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// do nothing
			}
			else if ("com.garnotec.ruqyahsyariyyahfullmp3.Audio208550.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// PlaylistStatus.valueOf throws on a status name the enum lacks.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Handles the audio service's broadcasts; all of them are dropped while the service plays a
	 * list other than this activity's.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingThisList())
				// Stop here if we are not playing the active playlist.
				return;

			if ("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.STATE");
				intent.getIntExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.PLAYER_TYPE", 0);

				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState)
				{
					// A new track is loading: title from the service, pause button shown, time
					// held steady at 0:00.
					case Preparing:
						if (audioService != null)
							setTrackTitleText(audioService.getTitle());
						updatePlayPauseButtons(true);
						startBlink();

						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;

					// The title is blanked unless it currently shows the no_track message.
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						startBlink();
						if (statusText != null)
						{
							if (!statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitleText("");
							}
						}
						break;

					case Playing:
						refreshSeekBar();
						updatePlayPauseButtons(true);
						startBlink();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						stopBlink();
						break;

					default:
						break;
				}

				// Rows are redrawn after every state change so each row reflects the current
				// playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// An empty or missing text shows no_track. Non-empty text is replaced by "" when
				// the service is stopped and the title is not already the no_track message.
				String nowPlayingText = intent.getStringExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.NOW_PLAYING_TEXT");

				if ((nowPlayingText != null) && (nowPlayingText.length() != 0))
				{
					if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
						&& (statusText != null) && !statusText.equals(getString(R.string.no_track)))
						nowPlayingText = "";
				}
				else
					nowPlayingText = getString(R.string.no_track);

				setTrackTitleText(nowPlayingText);
			}
			else if ("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.ERROR_MESSAGE");

				if (errorMessage != null)
					setTrackTitleText(errorMessage);
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.garnotec.ruqyahsyariyyahfullmp3.SetRingtoneService.RINGTONE_SET".equals(action))
			{

			}
			else if ("com.garnotec.ruqyahsyariyyahfullmp3.SetRingtoneService.ERROR".equals(action))
			{

			}
		}
	}

	/**
	 * After the write-settings screen returns, a granted permission continues to the storage step
	 * with the recorded type and row, while a refusal clears the pending pair. The base class
	 * still receives every result.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case PERMISSION_REQUEST_WRITE_SETTINGS:
				if (canWriteSettings())
				{
					if ((pendingRequestCode != -1) && (pendingItemIndex != -1))
						requestStoragePermission(pendingRequestCode, pendingItemIndex);
				}
				else
				{
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}
				break;

			default:
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Share is pinned to the action bar when enabled. The refresh item is kept only when
	 * needRefreshAction is set, and a refresh animation requested before the menu existed starts
	 * here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareMenuAction)
		{
			MenuItem menuItem = menu.findItem(R.id.share);

			if (menuItem != null)
			{
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null)
				{
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressStartPending)
				startRefreshAnimation();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * The submenu checks mirror the stored modes; any order other than SEQUENTIAL checks the "on"
	 * entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenuItem != null)
		{
			SubMenu subMenu = shuffleModeMenuItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.PlaybackOrder shuffleMode = getShuffleMode();
				int subMenuItemId = (shuffleMode == Playlist.PlaybackOrder.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

				MenuItem subMenuItem = subMenu.findItem(subMenuItemId);
				if (subMenuItem != null)
					subMenuItem.setChecked(true);
			}
		}

		MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenuItem != null)
		{
			SubMenu subMenu = repeatModeMenuItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int subMenuItemId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case OFF:
						subMenuItemId = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						subMenuItemId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						subMenuItemId = R.id.repeat_mode_all;
						break;

					default:
						subMenuItemId = R.id.repeat_mode_off;
						break;
				}
				MenuItem subMenuItem = subMenu.findItem(subMenuItemId);
				if (subMenuItem != null)
					subMenuItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Builds share text from the first source available: the service's current title plus url when
	 * it has a track, else the list's current item, else the app name. The remaining entries stop
	 * playback, refresh the list or change modes.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;

		int id = item.getItemId();
		if (id == R.id.share)
		{
			String trackDescription = "";

			if ((audioService != null) && audioService.hasTrack())
			{
				String trackTitle = audioService.getTitle();
				if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track)))
					trackDescription = getString(R.string.listening_to, trackTitle);

				AudioItem audioItem;

				audioItem = audioService.getCurrentItem();
				if ((audioItem != null) && audioItem.showsUrl())
				{
					if (trackDescription.length() > 0)
						trackDescription += " ";
					trackDescription += audioItem.url;
				}
			}
			else if ((activePlaylist != null) && (activePlaylist.getCurrentIndex() != -1))
			{
				trackDescription = describeItem(activePlaylist.getCurrentItem());
			}

			// Falls back to the app name when nothing else produced text.
			if (trackDescription.length() == 0)
				trackDescription = getString(R.string.listening_to, AppInfo.getAppName(this, appIconRes));
			Intent textIntent = new Intent(Intent.ACTION_SEND);
			textIntent.setType("text/plain");
			textIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);

			startActivity(textIntent);

			result = true;
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

			result = true;
		}
		else if (id == R.id.refresh)
		{
			// The scroll position is stored first so refreshList can restore it after the expanded
			// list arrives.
			savePreferences();

			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();

			result = true;
		}
		else if (id == R.id.shuffle_mode_on)
		{
			// result stays false here, so the base class also receives the shuffle items.
			setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
		}
		else if (id == R.id.shuffle_mode_off)
		{
			setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
		}
		else if (id == R.id.repeat_mode_off)
		{
			// Repeat changes need a playlist; without one the item passes to the base class.
			if (activePlaylist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				result = true;
			}
		}
		else if (id == R.id.repeat_mode_single)
		{
			if (activePlaylist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				result = true;
			}
		}
		else if (id == R.id.repeat_mode_all)
		{
			if (activePlaylist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				result = true;
			}
		}
		else if (id == R.id.goto_current_track)
		{
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
		}

		return result || super.onOptionsItemSelected(item);
	}

	/**
	 * Cancels any running track info task and drops the service reference, so later callbacks skip
	 * service calls.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		audioService = null;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Stores the scroll position and player state each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePreferences();

		retainingInstance = false;
	}

	/**
	 * Play sends the list's current index to the service. Prev and next go through the service
	 * while it plays this list; otherwise they only move the activity's own current index and
	 * redraw the rows.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(activePlaylist);
					audioService.startIndex = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = 0;
					if (activePlaylist != null)
						trackIndex = activePlaylist.getCurrentIndex();
					intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			else if (id == R.id.prev)
			{
				if (isPlayingThisList())
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				else
				{
					if (activePlaylist != null)
					{
						activePlaylist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisList())
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				else
				{
					if (activePlaylist != null)
					{
						activePlaylist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Toggles between the two orders and toasts the new state.
				if (getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL)
					setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat)
			{
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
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
	 * Every added entry uses the row index as its item id and the action as its group id: 6 for
	 * track info, 4 for share and the three request codes for sounds. The ringtone entry appears
	 * only on devices with phone hardware.
	 */
	@Override
	public final void onTrackMenu(ContextMenu menu, int index)
	{
		if ((activePlaylist != null) && activePlaylist.isValidIndex(index))
		{
			AudioItem audioItem = activePlaylist.getItem(index);

			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (showRingtoneAction)
				if (isCellularDevice())
					menu.add(RINGTONE_REQUEST_CODE, index, 0, R.string.audio_context_menu_ringtone);
			if (showNotificationAction)
				menu.add(NOTIFICATION_REQUEST_CODE, index, 0, R.string.audio_context_menu_notification_sound);
			if (showAlarmAction)
				menu.add(ALARM_REQUEST_CODE, index, 0, R.string.audio_context_menu_alarm_sound);
			if (showShareAction)
				menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Decodes the row from the item id and the action from the group id; handled groups return
	 * true, and unknown groups go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean result;

		int index = item.getItemId();
		if (index != -1)
		{
			AudioItem audioItem;
			int requestCode = item.getGroupId();

			switch (requestCode)
			{
				case 4:
					if (showShareAction)
					{
						Intent shareIntent = null;
						if (activePlaylist != null)
						{
							audioItem = activePlaylist.getItem(index);

							if (audioItem != null)
							{
								String trackDescription = describeItem(audioItem);

								if (trackDescription.length() == 0)
									trackDescription = getString(R.string.listening_to, AppInfo.getAppName(this, appIconRes));
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
							}
							else
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

						if (shareIntent != null)
							startActivity(shareIntent);
					}
					break;

				// Write-settings permission is checked before storage permission, and each step
				// may wait for the user before setRingtone runs.
				case RINGTONE_REQUEST_CODE:
					if (showRingtoneAction)
					{
						if (canWriteSettings())
						{
							requestStoragePermission(Audio208550.RINGTONE_REQUEST_CODE, index);
						}
						else
							requestWriteSettingsPermission(Audio208550.RINGTONE_REQUEST_CODE, index);
					}
					break;

				case NOTIFICATION_REQUEST_CODE:
					if (showNotificationAction)
					{
						if (canWriteSettings())
						{
							requestStoragePermission(Audio208550.NOTIFICATION_REQUEST_CODE, index);
						}
						else
							requestWriteSettingsPermission(Audio208550.NOTIFICATION_REQUEST_CODE, index);
					}
					break;

				case ALARM_REQUEST_CODE:
					if (showAlarmAction)
					{
						if (canWriteSettings())
						{
							requestStoragePermission(Audio208550.ALARM_REQUEST_CODE, index);
						}
						else
							requestWriteSettingsPermission(Audio208550.ALARM_REQUEST_CODE, index);
					}
					break;

				// Records the item and shows the progress dialog; its onPrepareDialog starts the
				// actual fetch.
				case 6:
				{
					if (activePlaylist != null)
					{
						audioItem = activePlaylist.getItem(index);

						if (audioItem != null)
						{
							audioItem.trackType.isLive();

							pendingTrackInfoItem = audioItem;
							showDialog(GET_TRACK_INFO_DIALOG);
						}
					}
					break;
				}
				// Downloads a non-live, downloadable item with autoplay, directly when the cache
				// service is bound, otherwise by a DOWNLOAD intent to it.
				case 11:
					if (activePlaylist != null)
					{
						audioItem = activePlaylist.getItem(index);
						if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.trackType.isLive())
						{
							if (cacheService != null)
								cacheService.download(audioItem.url, false, true);
							else
							{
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

				// Same download path as group 11, but without autoplay.
				case 12:
					if (activePlaylist != null)
					{
						audioItem = activePlaylist.getItem(index);
						if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.trackType.isLive())
						{
							if (cacheService != null)
								cacheService.download(audioItem.url, false, false);
							else
							{
								Intent intent = new Intent("com.garnotec.ruqyahsyariyyahfullmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.FROM_URI", audioItem.url);
								intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;

				// Cancels a download only through a bound cache service.
				case 13:
				{
					if ((activePlaylist != null) && (cacheService != null))
					{
						audioItem = activePlaylist.getItem(index);

						if (audioItem != null)
							cacheService.cancelDownload(audioItem.url);
					}
					break;
				}
				case 14:
				{
					playTrackAt(index);
					getEventName();
					getActivityTitleForAnalytics();

					break;
				}
				case 15:
				{
					playTrackAt(index);
					getEventName();
					getActivityTitleForAnalytics();

					break;
				}
				case 16:
				{
					// canMessYource is true only when the service holds this list and the row is
					// its current track; only then is the pause sent.
					boolean canMessYource = false;

					if ((audioService != null) && (activePlaylist != null))
					{
						canMessYource = activePlaylist.isSameAs(audioService.getPlaylist());
						canMessYource = canMessYource && activePlaylist.isCurrentIndex(index);
					}

					if (canMessYource)
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				}
				case 17:
				{
					// Same condition as group 16, here guarding a stop.
					boolean canMessYource = false;

					if ((audioService != null) && (activePlaylist != null))
					{
						canMessYource = activePlaylist.isSameAs(audioService.getPlaylist());
						canMessYource = canMessYource && activePlaylist.isCurrentIndex(index);
					}

					if (canMessYource)
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				}
				case 18:
				{
					// For the current track of a shared list the service seeks to 0; in either
					// case a bound cache service records size 0 for the row's url, and the rows
					// are redrawn.
					if ((audioService != null) && (activePlaylist != null))
					{
						boolean canMessYource = false;

						canMessYource = activePlaylist.isSameAs(audioService.getPlaylist());
						canMessYource = canMessYource && activePlaylist.isCurrentIndex(index);

						boolean shouldRefreshList = false;

						if (canMessYource)
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							audioService.seekTo(0);

							if (cacheService != null)
								cacheService.setItemSize(activePlaylist.getUrl(index), 0);

							shouldRefreshList = true;
						}
						else if (cacheService != null)
						{
							cacheService.setItemSize(activePlaylist.getUrl(index), 0);

							shouldRefreshList = true;
						}
						if (shouldRefreshList)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
				}
				// Deletes the item's cached file, directly when the cache service is bound,
				// otherwise by a DELETE intent.
				case 19:
				{
					if (activePlaylist != null)
					{
						audioItem = activePlaylist.getItem(index);

						if (audioItem != null)
						{
							if (cacheService != null)
								cacheService.deleteItem(audioItem.url);
							else
							{
								Intent intent = new Intent("com.garnotec.ruqyahsyariyyahfullmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.FROM_URI", audioItem.url);
								startService(intent);
							}
						}
					}
					break;
				}
				default:
					return super.onContextItemSelected(item);
			}

			result = true;
		}
		else
			result = super.onContextItemSelected(item);

		return result;
	}

	/**
	 * The request code equals the ringtone kind chosen earlier; a cancelled request has empty
	 * result arrays and sets nothing. The pending pair is cleared after every result, including
	 * codes passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case RINGTONE_REQUEST_CODE:
			{
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

			case NOTIFICATION_REQUEST_CODE:
			{
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

			case ALARM_REQUEST_CODE:
			{
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	// Fills the track info fields from the item and any stream metadata.
	private void setTrackInfo(AudioItem audioItem, StreamMetadata metadata)
	{
		// Compares against the empty() instance by reference. Example: item title "Radio" with
		// song title "Live Set" gives "Radio", two line separators, then "Live Set"; the listener,
		// peak, max and bitrate figures form the second section.
		if ((metadata != null) && (metadata != StreamMetadata.empty()))
		{
			String newline = System.getProperty("line.separator");

			if (metadata.getSongTitle().length() > 0)
				trackInfoTitle = audioItem.title + newline + newline + metadata.getSongTitle();
			else
				trackInfoTitle = audioItem.title;

			String online = (metadata.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
			trackInfoShoutcast = online + newline + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline + getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline + getString(R.string.metadata_bitrate, metadata.bitrate);
		}
		else
		{
			trackInfoTitle = audioItem.title;
			trackInfoShoutcast = "";
		}

		// Artist, album and year are always blanked here, so onPrepareDialog hides those sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * Clears the task and pending item, then posts the dialog work to the handler so it runs on
	 * the main thread. There it replaces the progress dialog with the info dialog, scrolled to the
	 * top.
	 */
	void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(GET_TRACK_INFO_DIALOG);

					setTrackInfo(audioItem, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(TRACK_INFO_DIALOG);

					differsFromLastBadHtml(audioItem.url);
				}
			});
		}
	}

	/**
	 * Wires the controls, restores saved state and gets a playlist by one of three paths: a load
	 * request when the list can expand, a synchronous build from resources followed by
	 * refreshList, or waiting on a load already in progress.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio208550_activity_title);

		// Inflate audio controls.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated root's own id instead of giving it the stub's id.
			stub.setInflatedId(View.NO_ID);

			View inflatedView = stub.inflate();
			if (inflatedView == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton)findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);

		// Use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// No null check: the layout is expected to contain the recycler, and playTrackAt and the
		// receivers use it directly.
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appIconRes == -1)
			appIconRes = AppInfo.getAppColor(this);

		// If we have a saved state, use it to restore any settings.
		boolean trackInfoPending = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			// The key matches the literal written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoPending = (pendingTrackInfoItem != null) || showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitleText(statusText);

			progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// If we are creating the activity for the first time, need to refresh.
		refreshPending = (savedInstanceState == null);

		if (!Audio208550_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio208550_track_types, R.array.Audio208550_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// With no track info dialog showing or pending the maximum age is 86400000 ms,
				// which is 24 * 60 * 60 * 1000, one day; otherwise 0 is sent.
				sendLoadIntent((!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = PLAYLIST_KEY;
				expander = expander.loadFromResources(this, R.array.Audio208550_track_files, R.array.Audio208550_track_titles, R.array.Audio208550_track_descriptions, R.array.Audio208550_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.playbackOrder = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = this.getClass().getName();
				activePlaylist = expander.build();
				refreshList();
			}
		}
		else
		{
			// The playlist is loading; decide here whether to show the Refresh button.

			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio208550_track_types, R.array.Audio208550_track_files);
				needRefreshAction = playlistExpandable;
			}

			// If the playlist is currently expanding, update the UI.
			if (Audio208550_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adLayout);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

		// -1 selects the toolbar theme colors; onToolbarSwatchReady may reapply with palette
		// colors later.
		applyThemeColor(-1);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Refreshes ads and follows the manager's status: EXPANDED re-expands, SAVED reloads with
		// a one-day (24 * 60 * 60 * 1000 ms) maximum age.
		if (playlistExpandable)
		{
			AdHelper.refresh();

			PlaylistStatus status = Audio208550_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				sendLoadIntent(24 * 60 * 60 * 1000);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set true only here; onPause resets it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrackInfoItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);

		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is read live so that onPrepareDialog can restore it after
		// recreation.
		if (showingTrackInfo && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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

		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressStartPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Register a receiver that only takes broadcasts sent from within this app
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
	{
		// The RECEIVER_NOT_EXPORTED flag exists from API 33; older versions use the two-argument
		// form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter);
	}

	/**
	 * Binds the audio service unless already bound or a bind is pending, registers the three
	 * receivers that onStop removes, and refreshes the seek bar.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		Context context = this;
		playerType = PodcastPreferences.getDefaultPlayMode(context);

		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			// Binding with BIND_AUTO_CREATE creates the service if it is not running.
			Intent intent = new Intent("com.garnotec.ruqyahsyariyyahfullmp3.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter;

			intentFilter = new IntentFilter("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				registerAppReceiver(audioServiceReceiver, intentFilter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.garnotec.ruqyahsyariyyahfullmp3.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				registerAppReceiver(ringtoneReceiver, intentFilter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.garnotec.ruqyahsyariyyahfullmp3.Audio208550.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.Audio208550.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.Audio208550.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.Audio208550.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.Audio208550.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				registerAppReceiver(playlistReceiver, intentFilter);
		}

		refreshSeekBar();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Skips the save when the manager is already saving.
		if (playlistExpandable && !Audio208550_PlaylistManager.isSaving(this))
			sendSaveIntent();

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Both flags reset so the next onStart binds again.
		if (serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Clearing the cached views makes the next start look them up again; a null seekBar also
		// ends the progressUpdater loop.
		trackTitleView = null;

		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * The info dialog's view is kept in trackInfoView, which onPrepareDialog fills and
	 * onSaveInstanceState reads. Dismissing it clears showingTrackInfo. Cancelling the progress
	 * dialog cancels a running fetch and removes the dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			case TRACK_INFO_DIALOG:
			{
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}

			case GET_TRACK_INFO_DIALOG:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							if (trackInfoTask != null)
							{
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								removeDialog(GET_TRACK_INFO_DIALOG);
							}
						}
					}
				);
				break;
			}

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			// Each section shows only when its text is non-empty, and the title falls back to
			// track_has_no_title.
			case TRACK_INFO_DIALOG:
				if (showingTrackInfo && (trackInfoView != null))
				{
					TextView textView;
					View heading;
					View separator;

					textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
							textView.setText(trackInfoTitle);
						else
							textView.setText(getString(R.string.track_has_no_title));
					}

					heading = trackInfoView.findViewById(R.id.artist_heading);
					separator = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);

						if (separator != null)
							separator.setVisibility(View.VISIBLE);

						if (textView != null)
						{
							textView.setText(trackInfoArtist);

							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);

						if (separator != null)
							separator.setVisibility(View.GONE);

						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					separator = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);

						if (separator != null)
							separator.setVisibility(View.VISIBLE);

						if (textView != null)
						{
							textView.setText(trackInfoAlbum);

							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);

						if (separator != null)
							separator.setVisibility(View.GONE);

						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					separator = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);

						if (separator != null)
							separator.setVisibility(View.VISIBLE);

						if (textView != null)
						{
							textView.setText(trackInfoYear);

							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);

						if (separator != null)
							separator.setVisibility(View.GONE);

						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					separator = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);

						if (separator != null)
							separator.setVisibility(View.VISIBLE);

						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);

							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);

						if (separator != null)
							separator.setVisibility(View.GONE);

						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					separator = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);

						if (separator != null)
							separator.setVisibility(View.VISIBLE);

						if (textView != null)
						{
							textView.setText(trackInfoDescription);

							textView.setVisibility(View.VISIBLE);

							// Posted so the saved offset applies after the new text has been laid
							// out.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								scrollView.post(new Runnable()
								{
									@Override
									public final void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);

						if (separator != null)
							separator.setVisibility(View.GONE);

						if (textView != null)
							textView.setVisibility(View.GONE);
					}
				}
				break;

			// Picks the fetch by item kind. A live stream fetches stream metadata unless its url
			// matches lastBadHtml. An asset is opened under the playlist folder, for example
			// folder "audio" and url "a.mp3" give "audio/a.mp3", and anything else goes to
			// FileInfoTask. Each task reports back through a callback that carries this activity.
			case GET_TRACK_INFO_DIALOG:
			{
				final AudioItem audioItem = this.pendingTrackInfoItem;
				if (audioItem != null)
				{
					if (audioItem.trackType.isLive())
					{
						// Attempt to fetch stream metadata, then show the track info when done.
						if (differsFromLastBadHtml(audioItem.url))
						{
							pendingTrackInfoItem = audioItem;

							MetadataFetchTask task = new MetadataFetchTask(new Audio208550_MetadataCallback(this, audioItem));
							trackInfoTask = task;
							task.execute(new String[] { audioItem.url });
						}
						else
							showTrackInfo(audioItem, StreamMetadata.empty());
					}
					else
					{
						pendingTrackInfoItem = audioItem;

						TrackInfoListener callback = new Audio208550_AssetInfoCallback(this, audioItem);

						if (audioItem.isAsset())
						{
							AssetInfoTask task = new AssetInfoTask(callback);
							trackInfoTask = task;
							try
							{
								String fullAssetPath = audioItem.url;

								String internalPath = (activePlaylist != null) ? activePlaylist.folder : null;
								if ((internalPath != null) && !"".equals(internalPath))
									fullAssetPath = internalPath + "/" + fullAssetPath;
								task.execute(new AssetFileDescriptor[] { getAssets().openFd(fullAssetPath) });
							}
							catch (IOException e)
							{
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;

								if (handler != null)
								{
									handler.post(new Audio208550_AssetOpenErrorRunnable(this, audioItem));
								}
							}
						}
						else
						{
							FileInfoTask task = new FileInfoTask(callback);
							trackInfoTask = task;
							task.execute(new String[] { audioItem.url });
						}
					}
				}
				else
				{
					// Dismiss dialog and abort.

					if (handler != null)
					{
						// No item is pending, so the posted runnable handles the abort.
						handler.post(new Audio208550_MissingTrackInfoRunnable(this));
					}
				}
				break;
			}

			default:
				break;
		}
	}

	@Override
	protected void onToolbarSwatchReady(int titleColor, int primaryColor)
	{
		// -1 means no title color was found; the controls' background changes only for a real
		// color.
		if (titleColor != -1)
		{
			toolbarColor = titleColor;

			LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (linearLayout != null)
				linearLayout.setBackgroundColor(toolbarColor);
		}

		applyThemeColor(primaryColor);
	}

	/**
	 * Background pass over the list that reconciles cache entries with files on the device and
	 * with the service's state; owner must be set before execute, and both loops stop early once
	 * cancelled. It returns whether any entry changed, and onPostExecute redraws the rows only
	 * then.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio208550 owner;

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changed;

			if ((owner.activePlaylist != null) && (owner.cacheService != null))
			{
				boolean deleteFromCacheWhenNotOnDevice = CacheSettings.isCacheCleanup();
				boolean restartFromCacheWhenQueued = CacheSettings.isAutoDownload();

				if (owner.audioService != null)
				{
					boolean isPlayingThisList = owner.activePlaylist.isSameAs(owner.audioService.getPlaylist());
					AudioItem currentAudioItem = isPlayingThisList ? owner.audioService.getCurrentItem() : AudioItem.empty();

					int size = owner.activePlaylist.getSize();
					changed = false;
					for (int i = 0; (i < size) && !isCancelled(); ++i)
					{
						AudioItem audioItem = owner.activePlaylist.getItem(i);
						if (audioItem != null)
						{
							String uri = audioItem.url;
							boolean isCurrentAudioItem = audioItem.isSameAs(currentAudioItem);

							if (owner.cacheService.containsItem(uri))
							{
								CacheItem cacheItem = owner.cacheService.getItem(uri);

								// With cleanup on, an auto-delete entry keeps its flag only when
								// its file exists; with cleanup off, deviceFileExists stays false,
								// so the flag is cleared.
								if (cacheItem.autoDelete)
								{
									boolean deviceFileExists = false;

									if (deleteFromCacheWhenNotOnDevice)
									{
										if (owner.cacheService != null)
										{
											if ((uri != null) && (uri.length() > 0))
												deviceFileExists = (new File(owner.cacheService.getFilePath(uri)).exists());
										}
									}

									if (!deviceFileExists)
									{
										owner.cacheService.setItemFlag(uri, false);
										changed = true;
									}
								}

								CacheItem.CacheState status = cacheItem.state;

								// With auto-download on, a queued non-live downloadable item is
								// queued for download again.
								if (restartFromCacheWhenQueued && (status == CacheItem.CacheState.QUEUED))
								{
									if (audioItem.isDownloadable() && !audioItem.trackType.isLive())
										owner.cacheService.download(audioItem.url, false, false);
								}
								else if ((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING))
								{
									// Only the service's current item may stay playing or streaming.

									boolean isOnQueue = isPlayingThisList && isCurrentAudioItem;
									if (!isOnQueue)
									{
										owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// Set the status of the service's current item from the service.

							if (isPlayingThisList && isCurrentAudioItem)
							{
								if (owner.audioService.isPlaying())
								{
									if (owner.audioService.isStreaming())
									{
										owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else
									{
										owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if (owner.audioService.isPaused())
								{
									owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}

				}
				else
				{
					// Without a service, only the auto-delete flags are reconciled.
					int size = owner.activePlaylist.getSize();
					changed = false;
					for (int i = 0; (i < size) && !isCancelled(); ++i)
					{
						AudioItem audioItem = owner.activePlaylist.getItem(i);
						if (audioItem != null)
						{
							String uri = audioItem.url;

							if (owner.cacheService.containsItem(uri))
							{
								if (owner.cacheService.getItem(uri).autoDelete)
								{
									boolean deviceFileExists = false;

									if (deleteFromCacheWhenNotOnDevice)
									{
										if (owner.cacheService != null)
										{
											if ((uri != null) && (uri.length() > 0))
												deviceFileExists = (new File(owner.cacheService.getFilePath(uri)).exists());
										}
									}

									if (!deviceFileExists)
									{
										owner.cacheService.setItemFlag(uri, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			else
			{
				changed = false;
			}

			// Boxed because this raw AsyncTask returns Object.
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			boolean changed = ((Boolean)result).booleanValue();

			if (!isCancelled() && changed)
			{
				if (owner.recyclerView != null)
				{
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}
}
