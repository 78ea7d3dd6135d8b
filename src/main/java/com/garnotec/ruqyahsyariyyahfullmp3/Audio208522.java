/*
 * Drives an audio playlist screen: a track list, play, pause, previous, next and seek controls,
 * shuffle and repeat toggles, a track-info dialog, sharing, and setting a track as ringtone,
 * notification or alarm sound. Playback runs in AudioService, which is bound in onStart, unbound
 * in onStop and driven through startService intents; its broadcasts update the controls through
 * AudioServiceReceiver. The playlist is either built directly from resource arrays or loaded and
 * expanded by Audio208522_PlaylistManager, whose broadcasts hand the result over through that
 * class's static current playlist. Shuffle and repeat modes live in shared preferences and are
 * pushed to both the local and the service playlist.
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
 * Acts as its own click listener for the control buttons, and as the track click and track menu
 * listener that refreshPlaylistAdapter hands to PlaylistAdapter.
 */
public class Audio208522 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
   /**
    * Dialog id for the indeterminate progress dialog shown while track info is fetched; the
    * finished info uses the literal dialog id 2 in showDialog, onCreateDialog and onPrepareDialog.
    */
   private static final int GET_TRACK_INFO_PROGRESS = 3;
   /**
    * Request code for the system write-settings screen; onActivityResult uses it to resume a
    * pending sound request.
    */
   private static final int REQUEST_SYS_SETTINGS = 50;
   /**
    * Used both as storage permission request codes and as the stored permissionRequestCode. They
    * map to sound types 1, 2 and 4 in setAsSound, so the alarm code 3 becomes type 4.
    */
   private static final int REQUEST_SAVE_RINGTONE = 1;
   private static final int REQUEST_SAVE_NOTIFICATION_SOUND = 2;
   private static final int REQUEST_SAVE_ALARM_SOUND = 3;
   /**
    * Context menu group ids handled in onContextItemSelected, kept apart from the ALLOW_ groups 1
    * to 4 and the track info group 6.
    */
   private static final int DOWNLOAD_TO_CACHE = 11;
   private static final int DOWNLOAD_AND_CACHE = 12;
   private static final int CANCEL_CACHE_DOWNLOAD = 13;
   /**
    * Context menu group ids that onTrackMenu adds; the item id of each entry is the track index,
    * which onContextItemSelected reads back.
    */
   private static final int ALLOW_RINGTONE = 1;
   private static final int ALLOW_NOTIFICATION_SOUND = 2;
   private static final int ALLOW_ALARM_SOUND = 3;
   private static final int ALLOW_SHARING = 4;
   /**
    * Named preferences file that holds the shuffle and repeat modes; the list scroll position and
    * player state go to the activity's own getPreferences file instead.
    */
   private static final String PREFS_NAME = "com.garnotec.ruqyahsyariyyahfullmp3.AudioActivity";
   private static final String PREF_LIST_INDEX = "listIndex";
   private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
   private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
   /**
    * Bundle keys written in onSaveInstanceState and read back in onCreate.
    */
   private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
   private static final String KEY_TRACKINFO_DIALOG = "ShowingTrackInfo";
   private static final String KEY_TRACKINFO_TITLE = "TrackInfoTitle";
   private static final String KEY_TRACKINFO_ALBUM = "TrackInfoAlbum";
   private static final String KEY_TRACKINFO_ARTIST = "TrackInfoArtist";
   private static final String KEY_TRACKINFO_SHOUTCAST = "TrackInfoShoutcast";
   private static final String KEY_TRACKINFO_DESCRIPTION = "TrackInfoDescription";
   private static final String KEY_TRACKINFO_YEAR = "TrackInfoYear";
   private static final String KEY_TRACKINFO_SCROLLY = "TrackInfoScrollY";
   private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
   private static final String KEY_LAST_BAD7_HTML = "LastBad7Html";
   private static final String KEY_STATUS_TEXT = "StatusText";
   private static final String KEY_START_PROGRESS_ONRESUME = "StartProgressWhenActionReady";
   private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
   /**
    * Cache file the cache service switches to when cacheConnection connects.
    */
   private static final String CACHE_FILENAME = "Audio208522_cache.dat";
   /**
    * File name the playlist manager loads from and saves to.
    */
   private static final String PLAYLIST_FILENAME = "Audio208522_playlist.json";
   /**
    * Age limit in milliseconds (86400000 ms, 24 hours) passed as MAX_AGE_MILLISECS to the playlist
    * manager by onCreate and onRestart.
    */
   private static final long FILE_TTL = 86400000L;

   private static boolean firstRun = true;
   /**
    * Static, so one checker serves every instance; isParentReachable asks it about this activity.
    */
   private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();

   /**
    * -1 means not yet resolved; onCreate fills it from AppInfo.getAppColor, and the share fallback
    * passes it to AppInfo.getAppName.
    */
   int accentColor = -1;
   private int toolbarColor;
   /**
    * Tints for the active and inactive control states; applyThemeColors replaces primaryColor when
    * a toolbar theme resolves or a swatch color arrives, and derives secondaryColor from it.
    */
   private int primaryColor = -536870913;
   private int secondaryColor = -536870913;
   /**
    * serviceBound is set on connection; bindPending is set when a bind is requested, so onStart
    * does not bind a second time while a connection is outstanding. onStop clears both when it
    * unbinds.
    */
   private boolean serviceBound = false;
   private boolean bindPending = false;
   /**
    * Set in onServiceConnected and cleared in onDestroy, not in onStop, so it stays non-null while
    * the activity is stopped.
    */
   private AudioService audioService;
   private AudioServiceReceiver serviceReceiver;
   private boolean cacheBound;
   private AudioCacheService cacheService;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   /**
    * Playlist shown in the list; replaced when the manager broadcasts a loaded or expanded
    * playlist, and by the service's own instance when onServiceConnected finds it is the same
    * playlist, so both then share one object.
    */
   private Playlist playlist;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   private PlayerType streamType = PlayerType.STREAM;
   private Toast toast = null;
   /**
    * Created with the activity on the main thread, so runnables posted to it by showTrackInfo and
    * onPrepareDialog run there.
    */
   private final Handler handler = new Handler();
   /**
    * Track-info dialog state; saved in onSaveInstanceState so the dialog contents survive a
    * configuration change.
    */
   boolean showingTrackInfo;
   String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
   int trackInfoScrollY;
   /**
    * Track whose info is being looked up; non-null while the progress dialog's lookup runs, and
    * saved to the bundle so onCreate knows a lookup was in progress.
    */
   AudioItem pendingTrackItem;
   TrackInfoTask trackInfoTask;
   /**
    * Compared by hasNewTrackHtml with a live track's URL; volatile so a value written off the main
    * thread is seen there.
    */
   volatile String lastBad7Html;

   /**
    * Gate which context menu entries onTrackMenu adds and whether onContextItemSelected acts on
    * them.
    */
   private boolean ringtoneAllowed = true;
   private boolean notificationAllowed = true;
   private boolean alarmAllowed = true;
   private boolean shareAllowed = true;
   /**
    * When false, onCreateOptionsMenu removes the share item.
    */
   private boolean showShareAction = true;

   /**
    * Visibility the next blink tick applies to the current-time label.
    */
   private boolean blinkState = false;
   /**
    * Cancelled and dropped in onStop.
    */
   private CacheSyncTask cacheSyncTask;
   /**
    * Refresh menu item, held only while the menu has one; null makes showRefreshIcon defer through
    * progressWhenReady.
    */
   private MenuItem refreshMenuItem;
   private boolean retainingConfig;
   /**
    * True only for a launch without saved state; cleared after the first-track check runs in
    * refreshPlaylistAdapter or onServiceConnected, whichever has both playlist and service first.
    */
   private boolean needsInitialLoad;
   /**
    * Whether the options menu keeps its refresh item; set when the playlist is expandable.
    */
   private boolean refreshNeeded;
   private boolean playlistExpandable;
   /**
    * Set when a spinner was requested before the menu existed; onCreateOptionsMenu applies it.
    */
   private boolean progressWhenReady;
   /**
    * Pending sound request between permission steps; -1 means none. The type field carries the
    * track position, not the sound type.
    */
   private int permissionRequestCode = -1;
   private int permissionRequestType = -1;
   private SeekBar seekBar;
   private CacheLoader pendingCacheTask;
   /**
    * Inflated in onCreateDialog for dialog 2; onPrepareDialog fills it and onSaveInstanceState
    * reads its scroll offset.
    */
   private View trackInfoView;
   private int displayRotation = -1;

   /**
    * Views looked up lazily; onStop and playTrackAt reset some of them to null to force a new
    * lookup.
    */
   private ImageButton playButton;
   private ImageButton pauseButton;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView trackTitleView;
   /**
    * Last text passed to setTrackTitle, saved across configuration changes and compared with the
    * no-track text by the service receiver.
    */
   private String statusText;

   /**
    * Tick for the paused-state blink: each run flips the current-time label between visible and
    * invisible. startBlinking and stopBlinking control it.
    */
   private BlinkController blinkTask = new BlinkController(new Runnable() {
      @Override
      public final void run() {
         if (currentTimeView != null) {
            if (blinkState) {
               currentTimeView.setVisibility(View.VISIBLE);
            }
            else {
               currentTimeView.setVisibility(View.INVISIBLE);
            }
            // Flipped after applying, so with blinkState false the first tick hides the label.
            blinkState = !blinkState;
         }
      }
   });

   /**
    * Refreshes the seek bar and time label from the service and reschedules itself 1000 ms later
    * while the service is playing; once playback stops the chain ends until updateSeekBar posts it
    * again.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public final void run() {
         if (audioService != null) {
            if (seekBar != null) {
               int position = audioService.getPosition();
               // -1 means the service has no position; the label then shows 0:00.
               if (position != -1) {
                  seekBar.setProgress(position);
                  setCurrentTime(TimeFormatter.format(position));
               }
               else {
                  seekBar.setProgress(position);
                  setCurrentTime("0:00");
               }
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000L);
               }
            }
         }
      }
   };

   /**
    * Formats an item as its title followed by the non-empty ones of artist, album and year in
    * parentheses, then the URL when the item shows it, and wraps the result in the listening_to
    * string. Example: title T, no artist, album B, year 2001 gives T (B, 2001). With an empty
    * title the URL alone is used, and a null item gives an empty inner text.
    */
   private String buildNowPlayingText(AudioItem item) {
      String nowPlayingText;
      if (item != null) {
         nowPlayingText = item.title;
         if (nowPlayingText != null && nowPlayingText.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean haveArtist = artist != null && artist.length() > 0;
            boolean haveAlbum = album != null && album.length() > 0;
            boolean haveYear = year != null && year.length() > 0;
            if (haveArtist || haveAlbum || haveYear) {
               String text = nowPlayingText + " (";
               if (haveArtist) {
                  text += artist;
                  if (haveAlbum) {
                     text += ", " + album;
                  }
                  if (haveYear) {
                     text += ", " + year;
                  }
               }
               else if (haveAlbum) {
                  text += album;
                  if (haveYear) {
                     text += ", " + year;
                  }
               }
               else if (haveYear) {
                  text += year;
               }
               nowPlayingText = text + ")";
            }
            // This branch has a title; an item without one already uses the URL as its whole text.
            if (item.showsUrl()) {
               if (nowPlayingText.length() > 0) {
                  nowPlayingText += " ";
               }
               nowPlayingText += item.url;
            }
         }
         else {
            String url = item.url;
            if (url != null && url.length() > 0) {
               nowPlayingText = item.url;
            }
            else {
               nowPlayingText = "";
            }
         }
      }
      else {
         nowPlayingText = "";
      }
      return getString(R.string.listening_to, nowPlayingText);
   }

   /**
    * True when the value is non-null and differs from lastBad7Html; a null lastBad7Html makes any
    * non-null value count as new. onPrepareDialog passes the track URL.
    */
   private boolean hasNewTrackHtml(String html) {
      return html != null && !html.equals(lastBad7Html);
   }

   /**
    * Requires a connected cache service and a non-empty URL, then checks that the file at the
    * service's path for that URL exists; this touches the disk, and CacheSyncTask calls it from
    * its background method.
    */
   private boolean isCachedFileAvailable(String url) {
      return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getFilePath(url)).exists();
   }

   /**
    * Returns audio_event.
    */
   private static String getAnalyticsEventName() {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Maps the sound type codes 1, 2 and 4 to display names; other values, including 3, throw
    * IllegalArgumentException, so callers must pass the mapped type, not a REQUEST_SAVE code.
    */
   private String getSoundTypeName(int type) {
      String name;
      switch (type) {
         case 1:
            name = getString(R.string.ringtone);
            break;
         case 2:
            name = getString(R.string.notification_sound);
            break;
         case 4:
            name = getString(R.string.alarm_sound);
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + type);
      }
      return name;
   }

   /**
    * Hands one playlist item to SetRingtoneService as ringtone (1), notification (2) or alarm (4)
    * sound; position is a playlist index. The checks run in order: external storage mounted,
    * playlist present, valid index, not a live stream, and for a ringtone a telephony-capable
    * device; each failure shows a toast instead. The service reports back through the RINGTONE_SET
    * and ERROR broadcasts that ringtoneReceiver listens for.
    */
   private void setAsSound(int position, int type) {
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
         if (playlist != null) {
            AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (item != null) {
               if (item.trackType.isLive()) {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
               }
               else if (hasTelephony() || type != 1) {
                  Intent service = new Intent(this, SetRingtoneService.class);
                  service.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.SetRingtoneService.AUDIO_ITEM", item);
                  service.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                  service.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.SetRingtoneService.RINGTONE_TYPE", type);
                  // The item, its playlist folder and the type travel as extras.
                  startService(service);
               }
               else {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               }
            }
            else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         }
         else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
      }
   }

   /**
    * First step when writing system settings is not yet allowed: records the pending request, asks
    * for confirmation, and on OK opens the system screen for this package. onActivityResult then
    * continues with requestStoragePermission. Declining or cancelling clears the pending request.
    */
   private void requestSettingsPermission(int requestCode, int requestType) {
      permissionRequestCode = requestCode;
      permissionRequestType = requestType;
      showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
               // showConfirmDialog gives the same listener to both buttons, so the button is told
               // apart by which.
               switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                     Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                     intent.setData(Uri.parse("package:com.garnotec.ruqyahsyariyyahfullmp3"));
                     startActivityForResult(intent, REQUEST_SYS_SETTINGS);
                     break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                     permissionRequestCode = -1;
                     permissionRequestType = -1;
               }
            }
         }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
               permissionRequestCode = -1;
               permissionRequestType = -1;
            }
         }
      );
   }

   /**
    * Second step: records the request and, if storage writing is already granted, runs setAsSound
    * at once with the request code mapped to a sound type (alarm 3 to 4) and clears the request.
    * Otherwise the system permission prompt follows, directly or after a rationale dialog, and
    * onRequestPermissionsResult resumes with the same code.
    */
   private void requestStoragePermission(int requestCode, int requestType) {
      permissionRequestCode = requestCode;
      permissionRequestType = requestType;
      if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                  @Override
                  public final void onClick(DialogInterface dialog, int which) {
                     switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                           ActivityCompat.requestPermissions(Audio208522.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
                           break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                           permissionRequestCode = -1;
                           permissionRequestType = -1;
                     }
                  }
               }, new DialogInterface.OnCancelListener() {
                  @Override
                  public final void onCancel(DialogInterface dialog) {
                     permissionRequestCode = -1;
                     permissionRequestType = -1;
                  }
               }
            );
         }
         else {
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
         }
      }
      else {
         switch (requestCode) {
            case REQUEST_SAVE_RINGTONE:
               setAsSound(requestType, 1);
               break;
            case REQUEST_SAVE_NOTIFICATION_SOUND:
               setAsSound(requestType, 2);
               break;
            case REQUEST_SAVE_ALARM_SOUND:
               setAsSound(requestType, 4);
               break;
            default:
               break;
         }
         permissionRequestCode = -1;
         permissionRequestType = -1;
      }
   }

   /**
    * Looks the label up once and reuses it; if the layout has no such view the text is dropped.
    */
   private void setCurrentTime(String value) {
      if (currentTimeView == null) {
         currentTimeView = (TextView)findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
         currentTimeView.setText(value);
      }
   }

   private void setTotalTime(String value) {
      if (totalTimeView == null) {
         totalTimeView = (TextView)findViewById(R.id.time_total);
      }
      if (totalTimeView != null) {
         totalTimeView.setText(value);
      }
   }

   /**
    * statusText is recorded before the view lookup, so the text is kept for saving even when the
    * view is missing.
    */
   private void setTrackTitle(String value) {
      statusText = value;
      if (trackTitleView == null) {
         trackTitleView = (TextView)findViewById(R.id.track_title);
      }
      if (trackTitleView != null) {
         trackTitleView.setText(value);
      }
   }

   /**
    * Makes trackNumber current in the local playlist, then, only if the adapter has an item there
    * and the service is known, hands the playlist to the service and starts that track with a play
    * intent; startService keeps the service running past unbinding. Clearing trackTitleView makes
    * the next updateSeekBar load the title from the service. When not bound, a bind is requested
    * and onServiceConnected refreshes the seek bar; otherwise it is refreshed now.
    */
   private void playTrackAt(int trackNumber) {
      if (playlist != null) {
         playlist.setCurrentIndex(trackNumber);
      }
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if ((adapter != null ? adapter.getItem(trackNumber) : null) != null && audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.startIndex = 0;
         audioService.setAutoPlay(false);
         Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         serviceIntent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.TRACK_INDEX", trackNumber);
         startService(serviceIntent);
         trackTitleView = null;
         if (!serviceBound) {
            bindPending = true;
            bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
         }
         else {
            updateSeekBar();
         }
      }
   }

   /**
    * Creates the adapter on first use, passing this activity as click and menu listener, or swaps
    * the playlist into the existing one. The scroll position saved by savePlaybackState is
    * restored, and on a fresh launch with a service available the first-track check runs once.
    */
   private void refreshPlaylistAdapter() {
      if (recyclerView != null) {
         if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio208522));
         }
         else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
               adapter.setPlaylist(playlist);
            }
         }
         SharedPreferences preferences = getPreferences(MODE_PRIVATE);
         if (preferences != null) {
            int listPosition = preferences.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
               layoutManager.scrollToPosition(listPosition);
            }
         }
         // Track 0 starts if the service is stopped, or paused on another playlist; paused on this
         // playlist it is left alone so the user can resume. Without a service the check waits for
         // onServiceConnected.
         if (needsInitialLoad && playlist != null && audioService != null) {
            boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() ||
               audioService.isPaused() && !playlistsMatch) {
               playTrackAt(0);
            }
            needsInitialLoad = false;
         }
      }
   }

   /**
    * True when the service holds this playlist, whatever its playback state; used to decide
    * whether controls act on the service or only on the local list.
    */
   private boolean isServicePlayingPlaylist() {
      return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
   }

   /**
    * From API 23 the WRITE_SETTINGS grant must be checked at runtime with
    * Settings.System.canWrite; earlier releases return true here.
    */
   private boolean canWriteSettings() {
      return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
   }

   /**
    * A missing TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE counts as no
    * phone.
    */
   private boolean hasTelephony() {
      TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * The stored preference wins, defaulting to SEQUENTIAL when unset. The playlist, service and
    * SEQUENTIAL fallbacks apply only when no preferences object is returned; a stored name
    * matching no constant makes valueOf throw IllegalArgumentException.
    */
   private Playlist.PlaybackOrder getPlaybackOrder() {
      Playlist.PlaybackOrder order = null;
      SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
      if (preferences != null) {
         order = Playlist.PlaybackOrder.valueOf(preferences.getString(PREF_PLAYLIST_MODE, Playlist.PlaybackOrder.SEQUENTIAL.name()));
      }
      if (order == null) {
         if (playlist != null) {
            order = playlist.playbackOrder;
         }
         else if (audioService != null) {
            order = audioService.getPlaybackOrder();
         }
         else {
            order = Playlist.PlaybackOrder.SEQUENTIAL;
         }
      }
      return order;
   }

   /**
    * Applies the order to the local playlist, reshuffling it for SHUFFLE, then to the service's
    * playlist, which is reshuffled only when there is no local playlist or it does not match the
    * local one. The indicator is updated and the choice is committed synchronously to preferences.
    * A null or empty description skips the toast, as the menu path does.
    */
   private void setShuffleMode(Playlist.PlaybackOrder order, String description) {
      if (playlist != null) {
         playlist.playbackOrder = order;
         if (order == Playlist.PlaybackOrder.SHUFFLE) {
            playlist.shuffle();
         }
      }
      Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
      if (servicePlaylist != null) {
         servicePlaylist.playbackOrder = order;
         if (order == Playlist.PlaybackOrder.SHUFFLE && (playlist != null ? !servicePlaylist.matches(playlist) : true)) {
            servicePlaylist.shuffle();
         }
      }
      updateShuffleIndicator(order);
      SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
      if (preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null) {
            editor.putString(PREF_PLAYLIST_MODE, order.name());
            editor.commit();
         }
      }
      if (description != null && description.length() > 0) {
         showToast(description);
      }
   }

   /**
    * Same lookup as getPlaybackOrder, with OFF as the default.
    */
   private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode repeatMode = null;
      SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
      if (preferences != null) {
         repeatMode = Playlist.RepeatMode.valueOf(preferences.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
      }
      if (repeatMode == null) {
         if (playlist != null) {
            repeatMode = playlist.repeatMode;
         }
         else if (audioService != null) {
            repeatMode = audioService.getRepeatMode();
         }
         else {
            repeatMode = Playlist.RepeatMode.OFF;
         }
      }
      return repeatMode;
   }

   /**
    * Sets the mode on the service and the local playlist, updates the indicator and commits the
    * choice; a null or empty description skips the toast.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String description) {
      if (audioService != null) {
         audioService.setRepeatMode(repeatMode);
      }
      if (playlist != null) {
         playlist.repeatMode = repeatMode;
      }
      updateRepeatIndicator(repeatMode);
      SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
      if (preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null) {
            editor.putString(PREF_REPEAT_MODE, repeatMode.name());
            editor.commit();
         }
      }
      if (description != null && description.length() > 0) {
         showToast(description);
      }
   }

   /**
    * SHUFFLE keeps the current image and tints it with primaryColor; SEQUENTIAL and any other
    * value reset the shuffle image and tint it with secondaryColor.
    */
   private void updateShuffleIndicator(Playlist.PlaybackOrder order) {
      ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (shuffleIndicator != null) {
         switch (order) {
            case SEQUENTIAL:
               shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               break;
            case SHUFFLE:
               shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS use the plain repeat icon, with
    * ALL_TRACKS tinted primaryColor and OFF secondaryColor.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
      ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
      if (repeatIndicator != null) {
         switch (repeatMode) {
            case OFF:
               repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               break;
            case ONE_TRACK:
               repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
               break;
            case ALL_TRACKS:
               repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
               repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * Asks the playlist manager to load the saved playlist file, passing maxAgeMilliSecs as the
    * allowed age. The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes
    * the receiver call expandPlaylist.
    */
   private void startPlaylistLoad(long maxAgeMilliSecs) {
      Intent playlistService = new Intent("com.garnotec.ruqyahsyariyyahfullmp3.Audio208522.PlaylistManager.action.LOAD", null, this, Audio208522_PlaylistManager.class);
      playlistService.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
      playlistService.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
      startService(playlistService);
   }

   /**
    * Builds an empty playlist shell with this playlist id, the stored shuffle and repeat modes and
    * this class as owner, publishes it through the manager's static setCurrentPlaylist before
    * starting the service, and passes the resource array ids the manager fills it from.
    * SAVE_AFTER_EXPANDING asks for the result to be written to PLAYLIST_FILENAME. The spinner
    * shown here is hidden on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
    */
   private void expandPlaylist() {
      Intent expanderService = new Intent("com.garnotec.ruqyahsyariyyahfullmp3.Audio208522.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio208522_PlaylistManager.class);
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.playlistId = "Audio208522/playlist_684486_517578_208522";
      expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
      expander.playbackOrder = getPlaybackOrder();
      expander.repeatMode = getRepeatMode();
      expander.ownerClassName = getClass().getName();
      Audio208522_PlaylistManager.setCurrentPlaylist(expander.build());
      expanderService.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio208522_track_files);
      expanderService.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio208522_track_titles);
      expanderService.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio208522_track_descriptions);
      expanderService.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio208522_track_types);
      expanderService.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
      expanderService.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(expanderService);
      showRefreshIcon();
   }

   /**
    * Fills the dialog fields from a track and optional stream metadata. With metadata the stream's
    * song title is appended after a blank line and a status block is built; tags !=
    * StreamMetadata.empty() compares references. Artist, album and year are always cleared here,
    * so onPrepareDialog hides those rows.
    */
   private void fillTrackInfo(AudioItem trackItem, StreamMetadata tags) {
      if (tags != null && tags != StreamMetadata.empty()) {
         String separator = System.getProperty("line.separator");
         if (tags.getSongTitle().length() > 0) {
            trackInfoTitle = trackItem.title + separator + separator + tags.getSongTitle();
         }
         else {
            trackInfoTitle = trackItem.title;
         }
         // An online status of 0 is shown as offline, and any other value as online.
         trackInfoShoutcast = new StringBuilder()
            .append(tags.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
            .append(separator)
            .append(getString(R.string.metadata_current_listeners, Integer.valueOf(tags.currentListeners), Integer.valueOf(tags.uniqueListeners)))
            .append(separator)
            .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(tags.peakListeners)))
            .append(separator)
            .append(getString(R.string.metadata_max_listeners, Integer.valueOf(tags.maxListeners)))
            .append(separator)
            .append(getString(R.string.metadata_bitrate, Integer.valueOf(tags.bitrate)))
            .toString();
      }
      else {
         trackInfoTitle = trackItem.title;
         trackInfoShoutcast = "";
      }
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = trackItem.description;
   }

   /**
    * Called when a lookup finishes: the pending state is cleared at once, then the dialog work is
    * posted to the main-thread handler, which removes the progress dialog, fills the fields,
    * resets the scroll and shows dialog 2, whose contents onPrepareDialog sets.
    */
   void showTrackInfo(final AudioItem trackItem, final StreamMetadata tags) {
      trackInfoTask = null;
      pendingTrackItem = null;
      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public final void run() {
               removeDialog(GET_TRACK_INFO_PROGRESS);
               fillTrackInfo(trackItem, tags);
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(2);
            }
         });
      }
   }

   /**
    * Hands a newly loaded playlist to the service while keeping the track the service is on. If
    * the service plays a different playlist (not isSameAs), the method returns and the service
    * keeps it. Otherwise the current index comes from the service playlist when its item there is
    * still what the service plays, else from searching the new list by item, then by URL. Example:
    * the service plays a track at index 3 of the old copy that sits at index 5 in the new list;
    * index 3 no longer matches, indexOf finds 5, and 5 becomes current.
    */
   private void syncWithServicePlaylist(Playlist newPlaylist) {
      if (audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null) {
            // resetRandom() is called before the equality and match checks below.
            Playlist.resetRandom();
            // Both callers assign the new playlist to the playlist field first, so this compares
            // the service's instance with the new one; when isEqualTo holds, the index search is
            // skipped.
            if (!servicePlaylist.isEqualTo((Object)playlist)) {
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
                  }
                  else {
                     index = -1;
                  }
               }
               if (newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }
            // The service's playback state is copied even when the index search was skipped.
            newPlaylist.playerState = audioService.getPlaybackState();
         }
         audioService.setPlaylist(newPlaylist);
         audioService.startIndex = 0;
      }
   }

   /**
    * Re-finds the seek bar and enables it only when the service holds this playlist. With a track
    * loaded it sets the maximum to the duration, shows position and total time, loads the title if
    * trackTitleView was reset, and starts progressUpdater while playing; without one the bar is
    * set to 0. The change listener is installed on each call.
    */
   private void updateSeekBar() {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
      if (seekBar != null) {
         if (audioService != null && isServicePlayingPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
               seekBar.setMax(audioService.getDuration());
               if (trackTitleView == null) {
                  setTrackTitle(audioService.getTitle());
               }
               int position = audioService.getPosition();
               if (position != -1) {
                  seekBar.setProgress(position);
                  setCurrentTime(TimeFormatter.format(position));
               }
               else {
                  seekBar.setProgress(0);
                  setCurrentTime("0:00");
               }
               int duration = audioService.getDuration();
               if (duration != -1) {
                  setTotalTime(TimeFormatter.format(duration));
               }
               else {
                  setTotalTime("0:00");
               }
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000L);
               }
            }
            else {
               seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                  @Override
                  public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                     if (fromUser && audioService != null) {
                        if (isServicePlayingPlaylist()) {
                           // A drag seeks the service only while it still holds this playlist, but
                           // the label follows the thumb either way.
                           audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                     }
                  }

                  @Override
                  public final void onStartTrackingTouch(SeekBar seekbar) {}

                  @Override
                  public final void onStopTrackingTouch(SeekBar seekbar) {}
               }
            );
            updatePlayPauseButtons(audioService.isPlaying());
         }
         else {
            seekBar.setEnabled(false);
         }
      }
   }

   /**
    * Zeroes the bar and label without touching the service; used when the service reports Stopped.
    */
   private void resetSeekBar() {
      if (seekBar == null) {
         seekBar = (SeekBar)findViewById(R.id.seekbar);
      }
      if (seekBar != null) {
         seekBar.setProgress(0);
      }
      setCurrentTime("0:00");
   }

   private void startBlinking() {
      if (blinkTask != null) {
         blinkTask.start();
      }
   }

   /**
    * Stops only once the label is known, and forces it visible so a stop mid-blink does not leave
    * it hidden.
    */
   private void stopBlinking() {
      if (blinkTask != null && currentTimeView != null) {
         blinkTask.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Stores the first fully visible row, or 0 when none is fully visible (-1), in the activity's
    * preferences, where refreshPlaylistAdapter reads it back; with a playlist, its player state
    * name and current index are stored too.
    */
   private void savePlaybackState() {
      if (layoutManager != null) {
         int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (firstPosition == -1) {
            firstPosition = 0;
         }
         SharedPreferences preferences = getPreferences(MODE_PRIVATE);
         if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
               editor.putInt(PREF_LIST_INDEX, firstPosition);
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
    * Publishes the playlist through the manager's static setCurrentPlaylist, then starts the SAVE
    * action, which answers with PLAYLIST_SAVED.
    */
   private void savePlaylist() {
      Intent intent = new Intent("com.garnotec.ruqyahsyariyyahfullmp3.Audio208522.PlaylistManager.action.SAVE", null, this, Audio208522_PlaylistManager.class);
      intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
      Audio208522_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   private void updatePlaybackIndicators() {
      updateShuffleIndicator(getPlaybackOrder());
      updateRepeatIndicator(getRepeatMode());
   }

   /**
    * The pause button shows only when playing is true and the service holds this playlist;
    * otherwise the play button shows, so when both exist one of them is visible.
    */
   private void updatePlayPauseButtons(boolean playing) {
      boolean showPause = playing && isServicePlayingPlaylist();

      if (playButton == null) {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null) {
         if (showPause) {
            playButton.setVisibility(View.GONE);
         }
         else {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (showPause) {
            pauseButton.setVisibility(View.VISIBLE);
         }
         else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * Replaces the refresh item with a spinning ProgressBar. Before the options menu exists,
    * progressWhenReady records the request and onCreateOptionsMenu applies it.
    */
   private void showRefreshIcon() {
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
         progressWhenReady = false;
      }
      else {
         progressWhenReady = true;
      }
   }

   /**
    * A null action view restores the plain refresh item.
    */
   private void hideRefreshIcon() {
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
      }
      progressWhenReady = false;
   }

   /**
    * One Toast is reused, so rapid shuffle or repeat toggles replace its text instead of queueing
    * messages.
    */
   private void showToast(String description) {
      if (description != null && description.length() > 0) {
         if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null) {
            toast.setText(description);
            toast.show();
         }
      }
   }

   /**
    * OK and Cancel share one listener; back or outside taps go to cancelListener.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
      new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * Updates the controls from AudioService broadcasts, ignoring them unless the service holds
    * this playlist.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (isServicePlayingPlaylist()) {
            if ("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.STATE_CHANGED".equals(action)) {
               String stateName = intent.getStringExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.STATE");
               intent.getIntExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.PLAYER_TYPE", 0);
               // The state name maps to AudioService.PlaybackState through valueOf. Preparing
               // shows the pause button and a zero time before audio starts; Stopped resets the
               // bar and clears the title unless it already shows the no-track text; Playing
               // refreshes the bar; Paused starts blinking.
               switch (AudioService.PlaybackState.valueOf(stateName)) {
                  case Preparing:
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
                  case Stopped:
                     resetSeekBar();
                     updatePlayPauseButtons(false);
                     stopBlinking();
                     if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                     }
                     break;
                  case Playing:
                     updateSeekBar();
                     updatePlayPauseButtons(true);
                     stopBlinking();
                     break;
                  case Paused:
                     updatePlayPauseButtons(false);
                     startBlinking();
                     break;
                  default:
                     break;
               }
               // The list is redrawn after each state change so rows can reflect the new state.
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
            else if ("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.POSITION_CHANGED".equals(action)) {
               if (seekBar != null) {
                  int newPosition = intent.getIntExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.SEEK_POSITION", 0);
                  seekBar.setProgress(newPosition);
                  setCurrentTime(TimeFormatter.format(newPosition));
               }
            }
            else if ("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
               String nowPlaying = intent.getStringExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.NOW_PLAYING_TEXT");
               // Empty text becomes the no-track string. While the service is stopped and the
               // title shows anything other than that string, the title is blanked instead; for
               // example, stopped with title X and text Y arriving gives an empty title.
               if (nowPlaying == null || nowPlaying.length() == 0) {
                  nowPlaying = getString(R.string.no_track);
               }
               else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                     statusText != null && !statusText.equals(getString(R.string.no_track))) {
                  nowPlaying = "";
               }
               setTrackTitle(nowPlaying);
            }
            else if ("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.ERROR".equals(action)) {
               // An error message replaces the title; a null message leaves it unchanged.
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
         String intentAction = intent.getAction();
         if ("com.garnotec.ruqyahsyariyyahfullmp3.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
         }
         else if ("com.garnotec.ruqyahsyariyyahfullmp3.SetRingtoneService.ERROR".equals(intentAction)) {
         }
      }
   }

   /**
    * Receives playlist manager results. For LOADED and EXPANDED, playlistsMatch is computed before
    * the local playlist is replaced: it holds when the service exists and has no playlist or the
    * same one as before. Without a service it is false, so the later audioService calls are
    * skipped.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.garnotec.ruqyahsyariyyahfullmp3.Audio208522.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            boolean playlistsMatch = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
            // The stored modes are read before adoption so they override whatever the loaded
            // playlist holds.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();

            Playlist loadedPlaylist = Audio208522_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.playbackOrder = playbackOrder;
               // Runs before refreshPlaylistAdapter, whose first-track check compares the playlist
               // with the one the service holds after this call.
               syncWithServicePlaylist(playlist);
               refreshPlaylistAdapter();
               updatePlaybackIndicators();

               // The adopted playlist, with the applied modes, is written back through the
               // manager.
               savePlaylist();

               if (playlistsMatch) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
               updateSeekBar();
               if (audioService != null && isServicePlayingPlaylist() &&
                     audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                  startBlinking();
               }
            }
         }
         else if ("com.garnotec.ruqyahsyariyyahfullmp3.Audio208522.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No usable saved file, so the playlist is rebuilt from the resource arrays.
            expandPlaylist();
         }
         else if ("com.garnotec.ruqyahsyariyyahfullmp3.Audio208522.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean playlistsMatch = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();

            Playlist loadedPlaylist = Audio208522_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.playbackOrder = playbackOrder;
               syncWithServicePlaylist(playlist);
               refreshPlaylistAdapter();
               updatePlaybackIndicators();

               if (playlistsMatch) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
            }
            // The spinner is hidden even when no playlist came back.
            hideRefreshIcon();
         }
         else if ("com.garnotec.ruqyahsyariyyahfullmp3.Audio208522.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
         }
         else if ("com.garnotec.ruqyahsyariyyahfullmp3.Audio208522.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusString = intent.getStringExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.STATUS");
            if (statusString != null) {
               // Only ERROR_EXPANDING needs handling here, to hide the spinner started by
               // expandPlaylist.
               PlaylistStatus status = PlaylistStatus.valueOf(statusString);
               switch (status) {
                  case ERROR_EXPANDING:
                     hideRefreshIcon();
                     break;
                  default:
                     break;
               }
            }
         }
      }
   }

   /**
    * Connection to AudioService. On connect the service is read from the binder's reference, and
    * the seek bar and blink state follow its playback state. With a local playlist the two are
    * reconciled: a non-empty service playlist that isSameAs the local one replaces it, so activity
    * and service share one object, and a missing or empty one receives the local playlist.
    */
   private ServiceConnection playerConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder service) {
         audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
         serviceBound = true;

         updateSeekBar();

         // A service already paused starts the blink right away.
         if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            startBlinking();
         }

         if (playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.getSize() != 0) {
               if (playlist.isSameAs(servicePlaylist)) {
                  playlist = servicePlaylist;
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);
                  PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            }
            else {
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               audioService.setAutoPlay(false);
            }

            // On a fresh launch the first track is played once the service is available, if the
            // service is stopped, or is paused on a different playlist.
            if (needsInitialLoad) {
               boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
               if (audioService.isStopped() ||
                  audioService.isPaused() && !playlistsMatch) {
                  playTrackAt(0);
               }
               needsInitialLoad = false;
            }
         }
         updatePlaybackIndicators();
      }

      @Override
      public final void onServiceDisconnected(ComponentName className) {
         // Only the flag is cleared; audioService stays set until onDestroy.
         serviceBound = false;
      }
   };

   /**
    * Connection to AudioCacheService; on connect the service switches to this activity's cache
    * file, and a disconnect drops the pending cache task.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder service) {
         cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
         cacheBound = true;
         cacheService.switchCache(CACHE_FILENAME);
      }

      @Override
      public final void onServiceDisconnected(ComponentName className) {
         cacheBound = false;
         pendingCacheTask = null;
      }
   };

   /**
    * Background pass that brings cache entries in line with the cleanup settings and playback. The
    * activity field must be set before execute, as doInBackground reads it without a check. The
    * result tells onPostExecute whether any entry changed.
    */
   final class CacheSyncTask extends AsyncTask {
      Audio208522 activity;

      @Override
      protected final Object doInBackground(Object[] params) {
         boolean flag;
         if (activity.playlist != null && activity.cacheService != null) {
            boolean autoDelete = CacheSettings.isCacheCleanup();
            boolean autoDownload = CacheSettings.isAutoDownload();
            if (activity.audioService != null) {
               boolean playlistsMatch = activity.playlist.isSameAs(activity.audioService.getPlaylist());
               // When the service holds another playlist, an empty placeholder stands in for the
               // current item.
               AudioItem currentItem = playlistsMatch ? activity.audioService.getCurrentItem() : AudioItem.empty();
               int size = activity.playlist.getSize();
               flag = false;
               // isCancelled is checked per item so cancel(true) in onStop ends the loop early.
               for (int count = 0; count < size && !isCancelled(); count++) {
                  AudioItem item = activity.playlist.getItem(count);
                  if (item != null) {
                     String url = item.url;
                     boolean isCurrent = item.isSameAs(currentItem);
                     if (activity.cacheService.containsItem(url)) {
                        CacheItem cacheItem = activity.cacheService.getItem(url);
                        // The auto-delete flag is cleared unless cleanup is enabled and the file
                        // exists.
                        if (cacheItem.autoDelete && !(autoDelete && activity.isCachedFileAvailable(url))) {
                           activity.cacheService.setItemFlag(url, false);
                           flag = true;
                        }
                        CacheItem.CacheState state = cacheItem.state;
                        // Queued items start downloading when auto-download is on and the item is
                        // a downloadable, non-live track; entries marked PLAYING or STREAMING that
                        // are no longer the service's current item become STOPPED.
                        if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                           if (item.isDownloadable() && !item.trackType.isLive()) {
                              activity.cacheService.download(item.url, false, false);
                           }
                        }
                        else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playlistsMatch || !isCurrent)) {
                           activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                           flag = true;
                        }
                     }
                     // The service's current item takes STREAMING, PLAYING or PAUSED from the
                     // service's own state.
                     if (playlistsMatch && isCurrent) {
                        if (activity.audioService.isPlaying()) {
                           if (activity.audioService.isStreaming()) {
                              activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                              flag = true;
                           }
                           else {
                              activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                              flag = true;
                           }
                        }
                        else if (activity.audioService.isPaused()) {
                           activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                           flag = true;
                        }
                     }
                  }
               }
            }
            else {
               // Without a service only the auto-delete flags are reconciled.
               int size = activity.playlist.getSize();
               flag = false;
               for (int count = 0; count < size && !isCancelled(); count++) {
                  AudioItem item = activity.playlist.getItem(count);
                  if (item != null) {
                     String url = item.url;
                     if (activity.cacheService.containsItem(url) && activity.cacheService.getItem(url).autoDelete &&
                           !(autoDelete && activity.isCachedFileAvailable(url))) {
                        activity.cacheService.setItemFlag(url, false);
                        flag = true;
                     }
                  }
               }
            }
         }
         else {
            flag = false;
         }
         return new Boolean(flag);
      }

      @Override
      protected final void onCancelled() {}

      @Override
      protected final void onPostExecute(Object result) {
         // Runs on the main thread; the list is redrawn only for an uncancelled pass that changed
         // something.
         Boolean dataChanged = (Boolean)result;
         if (!isCancelled() && dataChanged && activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   /**
    * Routes control button taps by view id.
    */
   @Override
   public void onClick(View view) {
      if (view != null) {
         int id = view.getId();
         // Play hands the playlist to the service and starts the local current index (0 without a
         // playlist) with player type 0.
         if (id == R.id.play) {
            if (audioService != null) {
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               serviceIntent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
               serviceIntent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.PLAYER_TYPE", 0);
               startService(serviceIntent);
               getAnalyticsEventName();
               getActivityTitleForAnalytics();
            }
         }
         else if (id == R.id.pause) {
            // Pause and stop act on whatever the service is playing, without checking the
            // playlist.
            if (audioService != null) {
               Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(serviceIntent);
            }
         }
         else if (id == R.id.stop) {
            if (audioService != null) {
               Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(serviceIntent);
            }
         }
         else if (id == R.id.prev) {
            // When the service holds this playlist the service moves; otherwise only the local
            // selection moves and the list is redrawn, without starting playback.
            if (isServicePlayingPlaylist()) {
               Intent serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
               startService(serviceIntent);
            }
            else if (playlist != null) {
               playlist.previous();
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
            else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         else if (id == R.id.next) {
            if (isServicePlayingPlaylist()) {
               Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
               startService(serviceIntent);
            }
            else if (playlist != null) {
               playlist.advance(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
            else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         else if (id == R.id.indicator_shuffle) {
            // SEQUENTIAL turns into SHUFFLE; any other order turns into SEQUENTIAL.
            Playlist.PlaybackOrder currentOrder = getPlaybackOrder();
            Playlist.PlaybackOrder newOrder;
            String text = null;
            if (currentOrder == Playlist.PlaybackOrder.SEQUENTIAL) {
               newOrder = Playlist.PlaybackOrder.SHUFFLE;
               text = getString(R.string.audio_shuffle_is_on);
            }
            else {
               newOrder = Playlist.PlaybackOrder.SEQUENTIAL;
               text = getString(R.string.audio_shuffle_is_off);
            }
            setShuffleMode(newOrder, text);
         }
         else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode currentRepeatMode = getRepeatMode();
            // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
            switch (currentRepeatMode) {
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
    * Negative track numbers are ignored.
    */
   @Override
   public final void onTrackClick(int trackNumber) {
      if (trackNumber >= 0) {
         playTrackAt(trackNumber);
         getAnalyticsEventName();
         getActivityTitleForAnalytics();
      }
   }

   /**
    * Builds a row's long-press menu: the group id says the action and the item id is the track
    * index. The info entry appears only for a present item, and the ringtone entry only on a
    * telephony-capable device.
    */
   @Override
   public final void onTrackMenu(ContextMenu menu, int trackNumber) {
      if (playlist != null && playlist.isValidIndex(trackNumber)) {
         AudioItem item = playlist.getItem(trackNumber);
         if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, trackNumber, 0, R.string.audio_context_menu_track_info);
         }
         else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if (ringtoneAllowed && hasTelephony()) {
            menu.add(ALLOW_RINGTONE, trackNumber, 0, R.string.audio_context_menu_ringtone);
         }
         if (notificationAllowed) {
            menu.add(ALLOW_NOTIFICATION_SOUND, trackNumber, 0, R.string.audio_context_menu_notification_sound);
         }
         if (alarmAllowed) {
            menu.add(ALLOW_ALARM_SOUND, trackNumber, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (shareAllowed) {
            menu.add(ALLOW_SHARING, trackNumber, 0, R.string.audio_context_menu_share);
         }
      }
   }

   /**
    * Dispatches context actions by group id with the track index as item id; item id -1 goes
    * straight to the superclass.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      boolean handled;
      int menuItemIndex = item.getItemId();
      if (menuItemIndex != -1) {
         AudioItem audioItem = null;
         switch (item.getGroupId()) {
            case ALLOW_RINGTONE:
               // Sound entries go straight to the storage step when settings can be written, else
               // through the settings step first, with the track index carried as the request
               // type. Example: choosing alarm on row 5 leads to requestStoragePermission(3, 5)
               // and then setAsSound(5, 4).
               if (ringtoneAllowed) {
                  if (canWriteSettings()) {
                     requestStoragePermission(REQUEST_SAVE_RINGTONE, menuItemIndex);
                  }
                  else {
                     requestSettingsPermission(REQUEST_SAVE_RINGTONE, menuItemIndex);
                  }
               }
               handled = true;
               break;
            case ALLOW_NOTIFICATION_SOUND:
               if (notificationAllowed) {
                  if (canWriteSettings()) {
                     requestStoragePermission(REQUEST_SAVE_NOTIFICATION_SOUND, menuItemIndex);
                  }
                  else {
                     requestSettingsPermission(REQUEST_SAVE_NOTIFICATION_SOUND, menuItemIndex);
                  }
               }
               handled = true;
               break;
            case ALLOW_ALARM_SOUND:
               if (alarmAllowed) {
                  if (canWriteSettings()) {
                     requestStoragePermission(REQUEST_SAVE_ALARM_SOUND, menuItemIndex);
                  }
                  else {
                     requestSettingsPermission(REQUEST_SAVE_ALARM_SOUND, menuItemIndex);
                  }
               }
               handled = true;
               break;
            case ALLOW_SHARING:
               if (shareAllowed) {
                  Intent shareIntent = null;
                  if (playlist != null) {
                     audioItem = playlist.getItem(menuItemIndex);
                     if (audioItem != null) {
                        String shareText = buildNowPlayingText(audioItem);

                        // Fall back to a sentence with the app name when there is nothing else to share
                        if (shareText.length() == 0) {
                           shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                     }
                     else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                     }
                  }
                  else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }

                  if (shareIntent != null) {
                     startActivity(shareIntent);
                  }
               }
               handled = true;
               break;
            // Group 6 is the track info entry added in onTrackMenu. It opens the progress
            // dialog, which starts the lookup.
            case 6:
               if (playlist != null) {
                  audioItem = playlist.getItem(menuItemIndex);
                  if (audioItem != null) {
                     pendingTrackItem = audioItem;
                     showDialog(GET_TRACK_INFO_PROGRESS);
                  }
               }
               handled = true;
               break;
            // With the cache service connected the download starts directly with autoplay on;
            // otherwise an intent starts AudioCacheService with the URL and autoplay on.
            case DOWNLOAD_TO_CACHE:
               if (playlist != null) {
                  AudioItem audioItem1 = playlist.getItem(menuItemIndex);
                  if (audioItem1 != null && audioItem1.isDownloadable() && !audioItem1.trackType.isLive()) {
                     if (cacheService != null) {
                        cacheService.download(audioItem1.url, false, true);
                     }
                     else {
                        Intent serviceIntent = new Intent("com.garnotec.ruqyahsyariyyahfullmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.FROM_URI", audioItem1.url);
                        serviceIntent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.AUTOPLAY", true);
                        startService(serviceIntent);
                     }
                     getAnalyticsEventName();
                     getActivityTitleForAnalytics();
                  }
               }
               handled = true;
               break;
            // Same path with autoplay off.
            case DOWNLOAD_AND_CACHE:
               if (playlist != null) {
                  AudioItem audioItem2 = playlist.getItem(menuItemIndex);
                  if (audioItem2 != null && audioItem2.isDownloadable() && !audioItem2.trackType.isLive()) {
                     boolean autoplay = false;
                     if (cacheService != null) {
                        cacheService.download(audioItem2.url, false, autoplay);
                     }
                     else {
                        Intent serviceIntent = new Intent("com.garnotec.ruqyahsyariyyahfullmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.FROM_URI", audioItem2.url);
                        serviceIntent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.AUTOPLAY", autoplay);
                        startService(serviceIntent);
                     }
                  }
               }
               handled = true;
               break;
            case CANCEL_CACHE_DOWNLOAD:
               if (playlist != null && cacheService != null) {
                  AudioItem audioItem3 = playlist.getItem(menuItemIndex);
                  if (audioItem3 != null) {
                     cacheService.cancelDownload(audioItem3.url);
                  }
               }
               handled = true;
               break;
            // Groups 14 and 15 both start the row's track.
            case 14:
               playTrackAt(menuItemIndex);
               getAnalyticsEventName();
               getActivityTitleForAnalytics();
               handled = true;
               break;
            case 15:
               playTrackAt(menuItemIndex);
               getAnalyticsEventName();
               getActivityTitleForAnalytics();
               handled = true;
               break;
            // Pause and stop act only when the row is the service's current track in this
            // playlist.
            case 16:
               if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);
                  Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                  startService(serviceIntent);
               }
               handled = true;
               break;
            case 17:
               if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);
                  Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                  startService(serviceIntent);
               }
               handled = true;
               break;
            // For the service's current track the service seeks to 0 and the cached size is reset
            // to 0; for other rows only the size is reset. The list is redrawn when anything was
            // done.
            case 18:
               if (audioService != null && playlist != null) {
                  boolean updated = false;
                  if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
                     audioService.startIndex = 0;
                     audioService.setAutoPlay(false);
                     audioService.seekTo(0);

                     if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUrl(menuItemIndex), 0);
                     }
                     updated = true;
                  }
                  else if (cacheService != null) {
                     cacheService.setItemSize(playlist.getUrl(menuItemIndex), 0);
                     updated = true;
                  }

                  if (updated) {
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if (adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }
               handled = true;
               break;
            // Deletes the row's cached file through the connected cache service, or through a
            // DELETE intent when it is not connected.
            case 19:
               if (playlist != null) {
                  AudioItem audioItem5 = playlist.getItem(menuItemIndex);
                  if (audioItem5 != null) {
                     if (cacheService != null) {
                        cacheService.deleteItem(audioItem5.url);
                     }
                     else {
                        Intent serviceIntent = new Intent("com.garnotec.ruqyahsyariyyahfullmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.FROM_URI", audioItem5.url);
                        startService(serviceIntent);
                     }
                  }
               }
               handled = true;
               break;
            // Unknown groups return the superclass result directly.
            default:
               return super.onContextItemSelected(item);
         }
      }
      else {
         handled = super.onContextItemSelected(item);
      }
      return handled;
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio208522_activity_title);
   }

   /**
    * Derives the control tints. A backgroundColor of -1 means primaryColor is resolved from the
    * toolbar theme; any other value is used as is. secondaryColor starts equal to primaryColor and
    * takes the toolbar theme's color when one resolves. Play, pause, previous, next and the time
    * and title texts get primaryColor; the shuffle and repeat indicators get secondaryColor.
    */
   private void applyThemeColors(int backgroundColor) {
      if (backgroundColor == -1) {
         int resId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
         if (resId != 0) {
            this.primaryColor = ThemeUtils.getThemeColor(ThemeUtils.themeContext(this, resId));
         }
      }
      else {
         this.primaryColor = backgroundColor;
      }
      secondaryColor = primaryColor;
      int resId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
      if (resId != 0) {
         secondaryColor = ThemeUtils.getThemeColorOrDefault(ThemeUtils.themeContext(this, resId), primaryColor);
      }
      ImageView play = (ImageView)findViewById(R.id.play);
      if (play != null) {
         play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView pause = (ImageView)findViewById(R.id.pause);
      if (pause != null) {
         pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }
      TextView titleText = (TextView)findViewById(R.id.track_title);
      if (titleText != null) {
         titleText.setTextColor(primaryColor);
      }
      TextView timeText = (TextView)findViewById(R.id.time_current);
      if (timeText != null) {
         timeText.setTextColor(primaryColor);
      }
      ImageView prev = (ImageView)findViewById(R.id.prev);
      if (prev != null) {
         prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView next = (ImageView)findViewById(R.id.next);
      if (next != null) {
         next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
      if (shuffle != null) {
         shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
      if (repeat != null) {
         repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
      }
      TextView totalText = (TextView)findViewById(R.id.time_total);
      if (totalText != null) {
         totalText.setTextColor(primaryColor);
      }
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

   /**
    * Asks the shared static checker with the material key.
    */
   @Override
   protected boolean isParentReachable() {
      return themeChecker.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * Returning from the write-settings screen: if the grant now holds and a request is pending,
    * the storage step continues; otherwise the request is cleared. The result is always passed to
    * the superclass.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (requestCode == REQUEST_SYS_SETTINGS) {
         if (canWriteSettings()) {
            if (permissionRequestCode != -1 && permissionRequestType != -1) {
               requestStoragePermission(permissionRequestCode, permissionRequestType);
            }
         }
         else {
            permissionRequestCode = -1;
            permissionRequestType = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Sets up the controls and list, restores saved dialog and menu state, and picks the playlist
    * source; needsInitialLoad is set only for a launch without saved state.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setToolbarTitle(R.string.Audio208522_activity_title);
      // Inflates the control bar into its stub; a null result hides the stub.
      ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
      if (stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         stub.setInflatedId(View.NO_ID);
         View view = stub.inflate();
         if (view == null) {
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
      ImageButton btn = null;
      btn = (ImageButton)findViewById(R.id.prev);
      if (btn != null) {
         btn.setOnClickListener(this);
      }
      btn = (ImageButton)findViewById(R.id.next);
      if (btn != null) {
         btn.setOnClickListener(this);
      }
      btn = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (btn != null) {
         btn.setOnClickListener(this);
      }
      btn = (ImageButton)findViewById(R.id.indicator_repeat);
      if (btn != null) {
         btn.setOnClickListener(this);
      }

      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);
      if (accentColor == -1) {
         accentColor = AppInfo.getAppColor(this);
      }
      // Local flag that also counts a lookup still in progress, so the load below can choose a
      // zero age.
      boolean showingTrackInfo = false;
      if (savedInstanceState != null) {
         showingTrackInfo = this.showingTrackInfo = savedInstanceState.getBoolean(KEY_TRACKINFO_DIALOG);
         lastBad7Html = savedInstanceState.getString(KEY_LAST_BAD7_HTML);
         pendingTrackItem = (AudioItem)savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
         showingTrackInfo = pendingTrackItem != null || showingTrackInfo;
         trackInfoTitle = savedInstanceState.getString(KEY_TRACKINFO_TITLE);
         trackInfoAlbum = savedInstanceState.getString(KEY_TRACKINFO_ALBUM);
         trackInfoArtist = savedInstanceState.getString(KEY_TRACKINFO_ARTIST);
         trackInfoYear = savedInstanceState.getString(KEY_TRACKINFO_YEAR);
         trackInfoShoutcast = savedInstanceState.getString(KEY_TRACKINFO_SHOUTCAST);
         trackInfoDescription = savedInstanceState.getString(KEY_TRACKINFO_DESCRIPTION);
         trackInfoScrollY = savedInstanceState.getInt(KEY_TRACKINFO_SCROLLY, 0);
         statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
         if (statusText != null) {
            setTrackTitle(statusText);
         }
         progressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_ONRESUME);
         refreshNeeded = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
         playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
      }
      needsInitialLoad = savedInstanceState == null;

      // When the manager is idle, an expandable playlist is loaded from the file with a 24-hour
      // age limit, or 0 when the track-info dialog was open, and the refresh item is enabled; a
      // fixed playlist is built here. When the manager is busy, such as after a rotation mid-load,
      // no new job starts and its result reaches the receiver registered in onStart.
      if (!Audio208522_PlaylistManager.isLoadingOrExpanding(this)) {
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio208522_track_types, R.array.Audio208522_track_files);
         if (playlistExpandable) {
            long maxAge = !showingTrackInfo ? FILE_TTL : 0L;
            refreshNeeded = true;
            startPlaylistLoad(maxAge);
         }
         else {
            // When isExpandable is false, the playlist is built directly from the resource
            // arrays, with no manager round trip and no refresh action.
            Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
            builder.playlistId = "Audio208522/playlist_684486_517578_208522";
            Playlist.PlaylistExpander trackBuilder = builder.loadFromResources(this, R.array.Audio208522_track_files, R.array.Audio208522_track_titles, R.array.Audio208522_track_descriptions, R.array.Audio208522_track_types);
            trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
            trackBuilder.playbackOrder = getPlaybackOrder();
            trackBuilder.repeatMode = getRepeatMode();
            trackBuilder.ownerClassName = getClass().getName();
            playlist = trackBuilder.build();
            refreshPlaylistAdapter();
         }
      }
      else {
         // On a fresh launch the expandable state is recomputed; otherwise it comes from the
         // bundle.
         if (savedInstanceState == null) {
            refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio208522_track_types, R.array.Audio208522_track_files);
         }
         if (Audio208522_PlaylistManager.isExpanding(this)) {
            showRefreshIcon();
         }
      }

      // Volume keys adjust the music stream while this screen is shown.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

      Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
         displayRotation = display.getRotation();
      }

      // Runs last so the inflated controls exist to be tinted; onToolbarSwatchReady may tint them
      // again.
      applyThemeColors(-1);
   }

   @Override
   protected void onUserLeaveHint() {
   }

    /**
     * Register a receiver that only takes broadcasts sent from within this app
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // The three-argument overload with an export flag exists from Android 13; earlier releases
        // use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

   /**
    * Binds to AudioService with the START action unless bound or pending, and registers the three
    * receivers once each; onStop undoes both. The closing updateSeekBar shows state from a service
    * already known from an earlier start.
    */
   @Override
   protected void onStart() {
      super.onStart();

      streamType = PodcastPreferences.getDefaultPlayMode(this);

      if (!serviceBound && !bindPending) {
         bindPending = true;
         Intent intent = new Intent("com.garnotec.ruqyahsyariyyahfullmp3.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.PLAYER_TYPE", 0);
         bindService(intent, playerConnection, BIND_AUTO_CREATE);
      }
      if (serviceReceiver == null) {
         IntentFilter filter = new IntentFilter("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.STATE_CHANGED");
         filter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.POSITION_CHANGED");
         filter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.TRACK_CHANGED");
         filter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         serviceReceiver = new AudioServiceReceiver();
         if (serviceReceiver != null) {
            registerAppReceiver(serviceReceiver, filter);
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
         IntentFilter filter = new IntentFilter("com.garnotec.ruqyahsyariyyahfullmp3.Audio208522.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.Audio208522.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.Audio208522.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.Audio208522.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.Audio208522.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null) {
            registerAppReceiver(playlistReceiver, filter);
         }
      }

      updateSeekBar();
   }

   /**
    * Fills managed dialogs before each show. Dialog 2 copies the track fields into trackInfoView,
    * hiding a field's heading, rule and text when it is empty. The progress dialog starts the
    * lookup for pendingTrackItem.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      switch (id) {
         case 2:
            if (showingTrackInfo && trackInfoView != null) {
               TextView text1 = (TextView)trackInfoView.findViewById(R.id.title_text);
               if (text1 != null) {
                  if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                     text1.setText(trackInfoTitle);
                  }
                  else {
                     text1.setText(getString(R.string.track_has_no_title));
                  }
               }
               View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
               View artistLine = trackInfoView.findViewById(R.id.artist_line);
               TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
               if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                  if (artistHeading != null) {
                     artistHeading.setVisibility(View.VISIBLE);
                  }
                  if (artistLine != null) {
                     artistLine.setVisibility(View.VISIBLE);
                  }
                  if (artist != null) {
                     artist.setText(trackInfoArtist);
                     artist.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (artistHeading != null) {
                     artistHeading.setVisibility(View.GONE);
                  }
                  if (artistLine != null) {
                     artistLine.setVisibility(View.GONE);
                  }
                  if (artist != null) {
                     artist.setVisibility(View.GONE);
                  }
               }
               View albumHeading = trackInfoView.findViewById(R.id.album_heading);
               View albumLine = trackInfoView.findViewById(R.id.album_line);
               TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
               if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                  if (albumHeading != null) {
                     albumHeading.setVisibility(View.VISIBLE);
                  }
                  if (albumLine != null) {
                     albumLine.setVisibility(View.VISIBLE);
                  }
                  if (album != null) {
                     album.setText(trackInfoAlbum);
                     album.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (albumHeading != null) {
                     albumHeading.setVisibility(View.GONE);
                  }
                  if (albumLine != null) {
                     albumLine.setVisibility(View.GONE);
                  }
                  if (album != null) {
                     album.setVisibility(View.GONE);
                  }
               }
               View yearHeading = trackInfoView.findViewById(R.id.year_heading);
               View yearLine = trackInfoView.findViewById(R.id.year_line);
               TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
               if (trackInfoYear != null && trackInfoYear.length() > 0) {
                  if (yearHeading != null) {
                     yearHeading.setVisibility(View.VISIBLE);
                  }
                  if (yearLine != null) {
                     yearLine.setVisibility(View.VISIBLE);
                  }
                  if (year != null) {
                     year.setText(trackInfoYear);
                     year.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (yearHeading != null) {
                     yearHeading.setVisibility(View.GONE);
                  }
                  if (yearLine != null) {
                     yearLine.setVisibility(View.GONE);
                  }
                  if (year != null) {
                     year.setVisibility(View.GONE);
                  }
               }
               View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
               View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
               TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
               if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                  if (shoutcastHeading != null) {
                     shoutcastHeading.setVisibility(View.VISIBLE);
                  }
                  if (shoutcastLine != null) {
                     shoutcastLine.setVisibility(View.VISIBLE);
                  }
                  if (shoutcast != null) {
                     shoutcast.setText(trackInfoShoutcast);
                     shoutcast.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (shoutcastHeading != null) {
                     shoutcastHeading.setVisibility(View.GONE);
                  }
                  if (shoutcastLine != null) {
                     shoutcastLine.setVisibility(View.GONE);
                  }
                  if (shoutcast != null) {
                     shoutcast.setVisibility(View.GONE);
                  }
               }
               View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
               View descriptionLine = trackInfoView.findViewById(R.id.description_line);
               TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
               if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                  if (descriptionHeading != null) {
                     descriptionHeading.setVisibility(View.VISIBLE);
                  }
                  if (descriptionLine != null) {
                     descriptionLine.setVisibility(View.VISIBLE);
                  }
                  if (description != null) {
                     description.setText(trackInfoDescription);
                     description.setVisibility(View.VISIBLE);

                     final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                     if (scrollView != null) {
                        // Posted so the scroll runs after the dialog lays out, restoring the saved
                        // offset.
                        scrollView.post(new Runnable() {
                           @Override
                           public final void run() {
                              scrollView.scrollTo(0, trackInfoScrollY);
                           }
                        });
                     }
                  }
               }
               else {
                  if (descriptionHeading != null) {
                     descriptionHeading.setVisibility(View.GONE);
                  }
                  if (descriptionLine != null) {
                     descriptionLine.setVisibility(View.GONE);
                  }
                  if (description != null) {
                     description.setVisibility(View.GONE);
                  }
               }
            }
            break;
         case GET_TRACK_INFO_PROGRESS:
            final AudioItem trackItem = pendingTrackItem;
            if (trackItem != null) {
               if (trackItem.trackType.isLive()) {
                  // Metadata for a live stream is fetched only when this URL did not fail last
                  // time. A failed fetch records the URL so that the next request skips the fetch.
                  if (hasNewTrackHtml(trackItem.url)) {
                     pendingTrackItem = trackItem;
                     MetadataFetchTask.DownloadListener fetchCompleteListener = new Audio208522_MetadataCallback(this, trackItem);
                     MetadataFetchTask task = new MetadataFetchTask(fetchCompleteListener);
                     trackInfoTask = task;
                     task.execute(new String[] { trackItem.url });
                  }
                  else {
                     showTrackInfo(trackItem, StreamMetadata.empty());
                  }
               }
               else {
                  pendingTrackItem = trackItem;
                  TrackInfoListener fileFetchCompleteListener = new Audio208522_AssetInfoCallback(this, trackItem);
                  // Assets are opened as file descriptors, prefixed with the playlist folder when
                  // one is set: folder audio and URL a.mp3 give audio/a.mp3. Other tracks are read
                  // by URL through FileInfoTask.
                  if (trackItem.isAsset()) {
                     AssetInfoTask task = new AssetInfoTask(fileFetchCompleteListener);
                     trackInfoTask = task;
                     try {
                        String url = trackItem.url;
                        String folderPath = playlist != null ? playlist.folder : null;
                        String path = folderPath != null && !"".equals(folderPath) ? folderPath + "/" + url : url;
                        task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                     } catch (IOException e1) {
                        e1.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                           handler.post(new Audio208522_AssetOpenErrorRunnable(this, trackItem));
                        }
                     }
                  }
                  else {
                     FileInfoTask task = new FileInfoTask(fileFetchCompleteListener);
                     trackInfoTask = task;
                     task.execute(new String[] { trackItem.url });
                  }
               }
            }
            else if (handler != null) {
               handler.post(new Audio208522_MissingTrackInfoRunnable(this));
            }
            break;
      }
   }

   /**
    * Creates managed dialogs. Dialog 2 inflates trackInfoView and keeps it for onPrepareDialog and
    * onSaveInstanceState; OK and cancel clear showingTrackInfo so a closed dialog is not restored.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog = null;
      switch (id) {
         case 2:
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
         case GET_TRACK_INFO_PROGRESS:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog interrupts the lookup and removes the dialog, so the
            // next request builds a fresh one; with no task running, cancel leaves the state as
            // is.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  if (trackInfoTask != null) {
                     trackInfoTask.cancel(true);

                     trackInfoTask = null;
                     pendingTrackItem = null;
                     removeDialog(GET_TRACK_INFO_PROGRESS);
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
    * The share item, when kept, is shown as an action with the share icon. The refresh item is
    * kept only when refreshNeeded, and a spinner requested earlier is applied now. The base
    * class's three-argument onCreateOptionsMenu gives the result.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      boolean result = false;

      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      if (showShareAction) {
         MenuItem share = menu.findItem(R.id.share);
         if (share != null) {
            share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (share != null) {
               share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               share.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else {
         menu.removeItem(R.id.share);
      }

      if (refreshNeeded) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (progressWhenReady) {
            showRefreshIcon();
         }
      }
      else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      result = super.onCreateOptionsMenu(inflater, menu, false);

      return result;
   }

   /**
    * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
    * opens.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
      if (shuffleModeItem != null) {
         SubMenu subMenu = shuffleModeItem.getSubMenu();
         if (subMenu != null) {
            MenuItem itemToCheck = subMenu.findItem(getPlaybackOrder() == Playlist.PlaybackOrder.SEQUENTIAL ?
               R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (itemToCheck != null) {
               itemToCheck.setChecked(true);
            }
         }
      }
      MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
      if (repeatModeItem != null) {
         SubMenu subMenu = repeatModeItem.getSubMenu();
         if (subMenu != null) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            int resID = 0;
            switch (repeatMode) {
               case OFF:
                  resID = R.id.repeat_mode_off;
                  break;
               case ONE_TRACK:
                  resID = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  resID = R.id.repeat_mode_all;
                  break;
               default:
                  resID = R.id.repeat_mode_off;
                  break;
            }
            MenuItem itemToCheck = subMenu.findItem(resID);
            if (itemToCheck != null) {
               itemToCheck.setChecked(true);
            }
         }
      }
      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Handles options items; anything unhandled goes to the superclass.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = false;
      switch (item.getItemId()) {
         case R.id.stop:
         {
            if (audioService != null) {
               Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(serviceIntent);
            }
            handled = true;
            break;
         }
         case R.id.refresh:
         {
            // The scroll position is saved before the playlist is rebuilt.
            savePlaybackState();

            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
         }
         case (R.id.share):
         {
            // Prefers the service's track title, unless it is the no-track text, plus its URL when
            // shown; then the local current item; then a sentence with the app name.
            String shareText = "";
            if (audioService != null && audioService.hasTrack()) {
               String title = audioService.getTitle();
               if (title != null && title.length() > 0 &&
                  !title.equals(getString(R.string.no_track))) {

                  shareText = getString(R.string.listening_to, title);
               }
               AudioItem audioItem = audioService.getCurrentItem();
               if (audioItem != null && audioItem.showsUrl()) {
                  if (shareText.length() > 0) {
                     shareText += " ";
                  }
                  shareText += audioItem.url;
               }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
               AudioItem audioItem = playlist.getCurrentItem();
               shareText = buildNowPlayingText(audioItem);
            }

            // Fall back to a sentence with the app name when there is nothing else to share
            if (shareText.length() == 0) {
               shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
            handled = true;
            break;
         }
         case (R.id.shuffle_mode_off):
         {
            // Menu shuffle choices pass no description, so no toast appears.
            setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
            break;
         }
         case (R.id.shuffle_mode_on):
         {
            setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
            break;
         }
         case (R.id.repeat_mode_off):
         {
            // Repeat choices need a playlist.
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
            }
            break;
         }
         case (R.id.repeat_mode_single):
         {
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
            }
            break;
         }
         case (R.id.repeat_mode_all):
         {
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
            }
            break;
         }
         case R.id.goto_current_track:
         {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
         }
      }
      handled = handled || super.onOptionsItemSelected(item);
      return handled;
   }

   /**
    * Resumes a sound request after the system prompt. The track position comes from
    * permissionRequestType because the prompt carries only the code. An empty grantResults, as
    * when the prompt is interrupted, does nothing. The pending request is cleared in every case.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch (requestCode) {
         case REQUEST_SAVE_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsSound(permissionRequestType, 1);
            }
            break;
         case REQUEST_SAVE_NOTIFICATION_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsSound(permissionRequestType, 2);
            }
            break;
         case REQUEST_SAVE_ALARM_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsSound(permissionRequestType, 4);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      permissionRequestCode = -1;
      permissionRequestType = -1;
   }

   /**
    * For an expandable playlist, calls AdHelper.refresh and resyncs from the manager's last
    * status: EXPANDED expands again, SAVED loads the file within the 24-hour limit, and other
    * statuses do nothing.
    */
   @Override
   protected void onRestart() {
      super.onRestart();
      if (playlistExpandable) {
         AdHelper.refresh();
         PlaylistStatus status = Audio208522_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         }
         else if (status == PlaylistStatus.SAVED) {
            startPlaylistLoad(FILE_TTL);
         }
      }
   }

   /**
    * pendingTrackItem is stored only when present, so onCreate's getParcelable yields null
    * otherwise. The scroll offset is read from the live dialog view while it is open.
    */
   @Override
   public void onSaveInstanceState(Bundle savedInstanceState) {
      super.onSaveInstanceState(savedInstanceState);

      if (pendingTrackItem != null) {
         savedInstanceState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackItem);
      }

      savedInstanceState.putString(KEY_LAST_BAD7_HTML, lastBad7Html);
      savedInstanceState.putBoolean(KEY_TRACKINFO_DIALOG, showingTrackInfo);

      if (showingTrackInfo && trackInfoView != null) {
         View rootView = trackInfoView.findViewById(R.id.scrollview);
         if (rootView != null) {
            trackInfoScrollY = rootView.getScrollY();
            savedInstanceState.putInt(KEY_TRACKINFO_SCROLLY, trackInfoScrollY);
         }
      }
      savedInstanceState.putString(KEY_TRACKINFO_TITLE, trackInfoTitle);
      savedInstanceState.putString(KEY_TRACKINFO_ALBUM, trackInfoAlbum);
      savedInstanceState.putString(KEY_TRACKINFO_ARTIST, trackInfoArtist);
      savedInstanceState.putString(KEY_TRACKINFO_YEAR, trackInfoYear);
      savedInstanceState.putString(KEY_TRACKINFO_SHOUTCAST, trackInfoShoutcast);
      savedInstanceState.putString(KEY_TRACKINFO_DESCRIPTION, trackInfoDescription);
      savedInstanceState.putBoolean(KEY_START_PROGRESS_ONRESUME, progressWhenReady);
      savedInstanceState.putBoolean(KEY_NEED_REFRESH_ACTION, refreshNeeded);
      savedInstanceState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
      savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   /**
    * Saves the list position each time the activity leaves the foreground.
    */
   @Override
   protected void onPause() {
      super.onPause();
      savePlaybackState();
      retainingConfig = false;
   }

   /**
    * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
    * cache pass, unbinds, unregisters the receivers and drops cached views so the next start looks
    * them up again.
    */
   @Override
   protected void onStop() {
      super.onStop();

      if (playlistExpandable && !Audio208522_PlaylistManager.isSavingOrExpanding(this)) {
         savePlaylist();
      }

      if (cacheSyncTask != null) {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      if (serviceBound) {
         unbindService(playerConnection);
         serviceBound = false;
         bindPending = false;
      }
      if (serviceReceiver != null) {
         unregisterReceiver(serviceReceiver);
         serviceReceiver = null;
      }
      if (ringtoneReceiver != null) {
         unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }
      if (playlistReceiver != null) {
         unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }
      // Clearing trackTitleView makes the next updateSeekBar reload the title from the service.
      trackTitleView = null;
      seekBar = null;
      hideRefreshIcon();
   }

   /**
    * Cancels any lookup and drops the service reference, which onStop keeps.
    */
   @Override
   protected void onDestroy() {
      super.onDestroy();

      if (trackInfoTask != null) {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      pendingTrackItem = null;

      audioService = null;
   }

   /**
    * Marks the instance as retained across a configuration change; onPause resets the flag.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      retainingConfig = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * A swatch color other than -1 becomes the control bar background, and the swatch text color
    * becomes the control tint through applyThemeColors, where -1 falls back to the theme.
    */
   @Override
   protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
      if (backgroundColor != -1) {
         toolbarColor = backgroundColor;
         LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
         if (controls != null) {
            controls.setBackgroundColor(toolbarColor);
         }
      }
      applyThemeColors(textColor);
   }

   /**
    * Supplies the layout the base class installs.
    */
   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }
}
