/*
 * Presents a fixed set of tracks as a playable list and drives playback through a bound
 * AudioService, with transport buttons, a seek bar, shuffle and repeat toggles, sharing, ringtone
 * setting and a track information dialog. The playlist is either built directly from resource
 * arrays or, when it is expandable, loaded and expanded by the Audio208542_PlaylistManager
 * service, whose results come back as broadcasts to PlaylistManagerReceiver. Playback events from
 * the service arrive in AudioServiceReceiver, which reacts only while the service holds this
 * activity's playlist. Shuffle and repeat choices live in shared preferences and are re-read on
 * each use, so that store, not the playlist objects, is the reference. Receivers are registered
 * and the service bound in onStart, and all of it is undone in onStop.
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

public class Audio208542
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackMenuListener
{
    private static boolean initialized = true;
    /**
     * One checker shared by every instance of this activity; isParentReachable is its only user
     * here.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Last text passed to setTrackTitleText, kept even when the title view is missing. It is saved
     * under "StatusText" and restored in onCreate, and the Stopped handling compares it against
     * the no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared in onDestroy. Nearly every caller null-checks it
     * because broadcasts, clicks and menu actions can arrive before the binding completes.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Cancelled and dropped in onStop so no background pass outlives the visible activity.
     */
    private CacheStateTask cacheStateTask;
    /**
     * A value of -1 means not yet resolved; onCreate fills it from AppInfo.getAppColor and the
     * share code passes it to AppInfo.getAppName for the fallback text.
     */
    int listeningToStyle = -1;
    private View trackInfoView;
    /**
     * Content of the track information dialog (id 2). It is filled by populateTrackInfo or
     * ShowTrackInfoTask, read by onPrepareDialog, and saved and restored with the instance state
     * so the dialog survives recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    /**
     * Item whose information is being fetched for the progress dialog (id 3). onPrepareDialog
     * reads it to start the fetch, and it is saved as "GettingTrackInfo" so a recreated activity
     * can resume the request.
     */
    AudioItem  pendingInfoItem;
    TrackInfoTask infoTask;
    /**
     * Compared against an item's url by isNewInfoHtml to decide whether a live stream's metadata
     * must be fetched again; it is restored from the "LastBad7Html" key.
     */
    volatile String lastInfoHtml;
    /**
     * True when the resource arrays describe a list that must go through the playlist manager
     * rather than being built in place; it decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * True only when onCreate had no saved state. It is cleared after the first automatic play
     * decision, made by whichever of onServiceConnected or refreshPlaylistView first sees both a
     * playlist and a service.
     */
    private boolean startingFresh;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Menu item that hosts the refresh spinner; it is null until the menu is created, and stays
     * null when the refresh item is removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before the menu existed, so onCreateOptionsMenu can show it
     * once refreshItem is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only for expandable
     * playlists and survives recreation.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * Ringtone request code (1 ringtone, 2 notification, 3 alarm) waiting for a permission answer;
     * -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the track index for the pending request, not a RingtoneManager type; -1 means nothing
     * is pending. Both pending fields are always reset together.
     */
    private int pendingRingtoneType = -1;
    private PlayerType podcastPreferences = PlayerType.STREAM;
    private Playlist playlist;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheLoader audioCacheConnection;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Reused by showToast so that repeated taps replace the text instead of queueing new toasts.
     */
    private Toast toast = null;
    private int toolbarSwatch;
    /**
     * Tint for the transport controls; it keeps this default until applyToolbarColors runs at the
     * end of onCreate.
     */
    private int accentColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators in their inactive state; applyToolbarColors
     * derives it from the toolbar theme, falling back to accentColor.
     */
    private int iconColor = 0xdfffffff;
    /**
     * bound is true while audioServiceConnection is connected; binding marks a bind already
     * requested, so onStart does not call bindService a second time before the connection arrives.
     * onStop clears both.
     */
    private boolean bound = false;
    private boolean binding = false;
    /**
     * Feature switches for the track context menu and the share action; each is read before its
     * menu entry is added or its action is run.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareAsAction = true;
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it from task callbacks
     * run where dialogs may be shown.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display recorded in onCreate; -1 means the display was not
     * available.
     */
    private int displayRotation = -1;

    /**
     * Called when the bind from onStart or playTrackAt completes. It reconciles the service's
     * playlist with this activity's list and may start the first track on a fresh launch.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder only carries a reference to the service, which is read back and cast to
            // AudioService.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            bound = true;
            updateSeekBar();
            // A service that is already paused makes the current-time label blink at once, as the
            // Paused broadcast would.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinkController != null)
                    blinkController.start();
            }
            if (playlist != null && audioService != null)
            {
                Playlist playlist = audioService.getPlaylist();
                // A service with no tracks receives this activity's list without autoplay, so the
                // controls work immediately without starting playback.
                if (playlist == null || playlist.getSize() == 0)
                {
                    audioService.setPlaylist(Audio208542.this.playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (Audio208542.this.playlist.isSameAs(playlist))
                {
                    Audio208542.this.playlist = playlist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(playlist);
                }
                //
                // On a fresh start, play the first track the first time we bind
                //
                if (startingFresh)
                {
                    boolean samePlaylist = Audio208542.this.playlist.isSameAs(audioService.getPlaylist());
                    // Track 0 is played when the service is stopped, or when it is paused on
                    // another playlist; a service paused on this same list is left alone so the
                    // user can resume where they stopped.
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                        playTrackAt(0);
                    // Cleared at once so later reconnections never restart playback.
                    startingFresh = false;
                }
            }
            // Icons are drawn from the stored preferences, not from the service, so they reflect
            // the user's last choice.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            bound = false;
        }
    };

    /**
     * Connection for the audio cache service. On connect it switches the service to this
     * activity's cache file, so cache lookups and downloads concern this list only.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCache("Audio208542_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // Dropping the connection reference lets a later bind create a fresh one.
            audioCacheConnection = null;
        }
    };

    /**
     * The blink runnable flips the current-time label between visible and invisible on each tick;
     * start is called on pause.
     */
    private BlinkController blinkController = new BlinkController(new Runnable()
    {
        @Override
        public final void run()
        {
            // The label is looked up lazily by setCurrentTimeText, so the blink does nothing until
            // the label has been found at least once.
            if (currentTimeView != null)
            {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible? true: false;
            }
        }
    });

    /**
     * Builds the share text for an item. With title "A", artist "B" and year "2000", the text
     * becomes "A (B, 2000)"; with only an album "C" it becomes "A (C)". When the item shows its
     * url, it is appended after a space. Without a title the url alone is used, or an empty string
     * when there is none; a null item also gives an empty string. Each result is passed through
     * the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlayingText = "";
        if (item != null)
        {
            nowPlayingText = item.title;
            if (nowPlayingText != null && nowPlayingText.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear)
                {
                    // The parentheses are added only when at least one of artist, album or year is
                    // present, so a bare title has no empty "()" suffix.
                    nowPlayingText += " (";
                    if (hasArtist)
                    {
                        nowPlayingText += artist;
                        if (hasAlbum)
                            nowPlayingText += ", " + album;
                        if (hasYear)
                            nowPlayingText += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        nowPlayingText += album;
                        if (hasYear)
                            nowPlayingText += ", " + year;
                    }
                    else if (hasYear)
                        nowPlayingText += year;
                    nowPlayingText += ")";
                }
                if (item.showsUrl())
                {
                    if (nowPlayingText.length() > 0)
                        nowPlayingText += " ";
                    nowPlayingText += item.url;
                }
            }
            else
            {
                String url = item.url;
                if (url != null && url.length() > 0)
                    nowPlayingText = item.url;
                else
                    nowPlayingText = "";
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Starts a full expansion of the playlist in the manager service. The expander settings, with
     * the current shuffle and repeat preferences, are placed in the manager as its current
     * playlist before the EXPAND intent carries the resource arrays and the file name. The result
     * returns as a PLAYLIST_EXPANDED or ERROR broadcast, both of which hide the spinner shown
     * here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.garnotec.ruqyahsyariyyahfullmp3.Audio208542.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio208542_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = "Audio208542/playlist_684486_517578_208542";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.playbackOrder = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio208542_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio208542_track_files);
        intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio208542_track_titles);
        intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio208542_track_descriptions);
        intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio208542_track_types);
        intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME", "Audio208542_playlist.json");
        // Asks the manager to write the expanded list to the same JSON file that loadPlaylist
        // reads, so a later start can load instead of expanding again.
        intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any other value throws
     * IllegalArgumentException, so callers must pass one of the three constants.
     */
    private String getRingtoneTypeName(int type)
    {
        String name = null;
        switch (type)
        {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the track is not a live stream, and, for ringtones only, that isPhoneIdle
     * holds. Each failure shows a toast and stops. Otherwise SetRingtoneService receives the item,
     * the playlist folder and the type, and reports back with the broadcasts SetRingtoneReceiver
     * listens for.
     */
    private void setRingtoneOrSound(final int trackIndex, final int type)
    {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState))
        {
            if (playlist != null)
            {
                AudioItem item = null;
                // An out-of-range index leaves item null and leads to the could-not-get-item toast
                // instead of an exception.
                if (playlist.isValidIndex(trackIndex))
                    item = playlist.getItem(trackIndex);
                if (item != null)
                {
                    if (item.trackType.isLive())
                    {
                        String typeName = getRingtoneTypeName(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                    }
                    else if (!isPhoneIdle() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        // Can't set ringtone on Wi-Fi only devices
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent service = new Intent(this, SetRingtoneService.class);
                        service.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.SetRingtoneService.AUDIO_ITEM", item);
                        service.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        service.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(service);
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
            String typeName = getRingtoneTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Both buttons go to the same listener, which tells them apart by the which argument, so only
     * BUTTON_POSITIVE proceeds. Dismissing by back or a touch outside reaches the cancel listener
     * instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener yesListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog builder = new AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, yesListener).
                setNegativeButton(android.R.string.cancel, yesListener).
                setOnCancelListener(cancelListener).
                create();
        builder.show();
    }

    /**
     * Stores the request code and track index, then asks the user to open the system
     * write-settings screen. OK launches it with request code 50, and onActivityResult picks the
     * flow back up from there; any other answer, or cancelling, clears the pending fields.
     */
    private void requestWriteSettingsPermission(int requestCode, final int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingRingtoneType = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the write-settings screen for this app
                                // directly, not the list of all apps.
                                intent.setData(Uri.parse("package:com.garnotec.ruqyahsyariyyahfullmp3"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * Before Android M the write-settings permission did not exist, so the method returns true
     * there.
     */
    private boolean canWriteSettings()
    {
        boolean can = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            can = Settings.System.canWrite(this);
        return can;
    }

    /**
     * Second step of ringtone setting: the storage write permission. When it is missing, the user
     * sees a rationale dialog or the system prompt, and the answer arrives in
     * onRequestPermissionsResult under the same code. When it is already granted, the matching
     * type is set at once and the pending fields are cleared.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingRingtoneType = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode still holds the requestCode stored
                                        // above, so the permission result arrives under the same
                                        // code.
                                        ActivityCompat.requestPermissions(Audio208542.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            }
            else
                ActivityCompat.requestPermissions(Audio208542.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        }
        else
        {
            // Codes 1, 2 and 3 match the context-menu group ids for ringtone, notification and
            // alarm; other codes only clear the pending state.
            switch (requestCode)
            {
                case 1:
                    setRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Completes a storage permission request started by requestRingtonePermission. An empty or
     * denied result sets nothing, and the pending fields are cleared in every case, so a new menu
     * action is needed to retry.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1: // Ringtone
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2: // Notification sound
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3: // Alarm sound
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Shows exactly one of play and pause. Playing is forced false unless the service holds this
     * playlist, so another list's playback shows the play button here. Both buttons are looked up
     * lazily and skipped when the layout lacks them.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        playing = playing && isPlayingPlaylist();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True when the service's playlist is this one by isSameAs; it says nothing about whether
     * audio is actually running.
     */
    private boolean isPlayingPlaylist()
    {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * statusText is stored before the view lookup so the title survives in saved state even when
     * the view does not exist yet.
     */
    private void setTrackTitleText(final String title)
    {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void setCurrentTimeText(final String time)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTotalTimeText(final String time)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * Copies the service position to the seek bar once a second. It reposts itself only while the
     * service is playing, so the loop stops on pause or stop, and updateSeekBar starts it again. A
     * position of -1 is shown as "0:00".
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
                    int current = audioService.getPosition();
                    if (current != -1)
                    {
                        seekBar.setProgress(current);
                        setCurrentTimeText(TimeFormatter.format(current));
                    }
                    else
                    {
                        seekBar.setProgress(current);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Re-finds the seek bar on every call because onStop drops it. The bar is enabled only while
     * the service holds this playlist; then the range comes from the track duration, progress and
     * both time labels are filled, the second-by-second updater is started if audio is playing,
     * and a user-drag listener is attached. For any other state the bar is disabled.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // A null title view means playTrackAt or onStop asked for a refresh, so the
                    // service's current title is fetched once.
                    if (trackTitleView == null)
                        setTrackTitleText(audioService.getTitle());
                    int current = audioService.getPosition();
                    if (current != -1)
                    {
                        seekBar.setProgress(current);
                        setCurrentTimeText(TimeFormatter.format(current));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    duration = audioService.getDuration();
                    // A duration of -1 shows "0:00" instead of a formatted negative time.
                    if (duration != -1)
                        setTotalTimeText(TimeFormatter.format(duration));
                    else
                        setTotalTimeText("0:00");
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                    seekBar.setProgress(0);
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek; programmatic setProgress calls from the updater
                        // and the broadcasts pass fromUser as false and do not feed back into the
                        // service.
                        if (fromUser && audioService != null)
                        {
                            // The label follows the drag even when the service is on another list,
                            // but the seek is sent only for this playlist.
                            if (isPlayingPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
                seekBar.setEnabled(false);
        }
    }

    /**
     * Applies a playback order to both the local playlist and the service's playlist, updates the
     * icon and stores the name under "PLAYLIST_MODE". The local list is shuffled whenever shuffle
     * is chosen, while the service's list is shuffled only when there is no local list or the two
     * do not match. commit writes synchronously, so getShuffleMode sees the new value at once.
     * Menu callers pass null and get no toast.
     */
    private void setShuffleMode(Playlist.PlaybackOrder order, String toastText)
    {
        if (playlist != null)
        {
            playlist.playbackOrder = order;
            if (order == Playlist.PlaybackOrder.SHUFFLE)
                playlist.shuffle();
        }
        // This local variable shadows the field, which is reached through this.playlist below.
        Playlist playlist = audioService != null ? audioService.getPlaylist() : null;
        if (playlist != null)
        {
            playlist.playbackOrder = order;
            if (order == Playlist.PlaybackOrder.SHUFFLE)
            {
                if (this.playlist == null || !playlist.matches(this.playlist))
                    playlist.shuffle();
            }
        }
        updateShuffleIcon(order);
        SharedPreferences preferences = getSharedPreferences("com.garnotec.ruqyahsyariyyahfullmp3.AudioActivity", MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Sets the repeat mode on the service and the local playlist, updates the icon and stores the
     * name under "REPEAT_MODE" with a synchronous commit. Only a non-empty toastText shows a
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIcon(mode);
        SharedPreferences preferences = getSharedPreferences("com.garnotec.ruqyahsyariyyahfullmp3.AudioActivity", MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Shuffle on keeps the current drawable and only tints it with accentColor; every other order
     * resets the drawable and uses iconColor.
     */
    private void updateShuffleIcon(Playlist.PlaybackOrder order)
    {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            switch (order)
            {
                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Each mode picks a drawable and a tint: ONE_TRACK uses the repeat-one icon, OFF and
     * ALL_TRACKS the plain repeat icon. ONE_TRACK and ALL_TRACKS end with the accentColor tint,
     * applied last, while OFF and unknown modes use iconColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeat)
    {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            switch (repeat)
            {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The stored "PLAYLIST_MODE" name wins, defaulting to SEQUENTIAL when absent. valueOf throws
     * IllegalArgumentException for a stored name that no longer matches an enum constant. The
     * fallbacks to the playlist, then the service, then SEQUENTIAL are reached only when no
     * preferences object is returned.
     */
    private Playlist.PlaybackOrder getShuffleMode()
    {
        Playlist.PlaybackOrder order = null;
        SharedPreferences preferences = getSharedPreferences("com.garnotec.ruqyahsyariyyahfullmp3.AudioActivity", MODE_PRIVATE);
        if (preferences != null)
            order = Playlist.PlaybackOrder.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name()));
        if (order == null)
        {
            if (playlist != null)
                order = playlist.playbackOrder;
            else if (audioService != null)
                order = audioService.getPlaybackOrder();
            else
                order = Playlist.PlaybackOrder.SEQUENTIAL;
        }
        return order;
    }

    /**
     * Same lookup as getShuffleMode, using the "REPEAT_MODE" key with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getSharedPreferences("com.garnotec.ruqyahsyariyyahfullmp3.AudioActivity", MODE_PRIVATE);
        if (preferences != null)
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Marks the track as current, then plays it through the service. The item is fetched through
     * the adapter, so nothing happens when the adapter is missing or returns no item for the
     * index, or when the service is not connected. startService, not only the binding, delivers
     * the play action with the track index, so playback continues after onStop unbinds. The
     * service is bound again if needed; otherwise the seek bar is refreshed.
     */
    private void playTrackAt(int trackIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        AudioItem item = null;
        // recyclerView is assigned in onCreate, so this lookup assumes onCreate has run.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
            item = adapter.getItem(trackIndex);
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached title view makes updateSeekBar fetch the new track's title from
            // the service.
            trackTitleView = null;
            if (!bound)
            {
                binding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
                updateSeekBar();
        }
    }

    /**
     * Stores the first fully visible row in the activity's own preferences, separate from the
     * shared shuffle and repeat store. A result of -1, when no row is fully visible or the list is
     * empty, is stored as 0. refreshPlaylistView reads "listIndex" back; the player state and
     * current track are written alongside it.
     */
    private void savePlaylistPosition()
    {
        if (layoutManager != null)
        {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
                position = 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", position);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON list. onCreate passes 0 while track information is
     * shown or restored, and otherwise 24 * 3600 * 1000 = 86,400,000 ms, one day, as the maximum
     * age. A PLAYLIST_LOADED broadcast installs the result, and PLAYLIST_NOT_LOADED makes the
     * receiver fall back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs)
    {
        Intent intent = new Intent("com.garnotec.ruqyahsyariyyahfullmp3.Audio208542.PlaylistManager.action.LOAD", null, this, Audio208542_PlaylistManager.class);
        intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME", "Audio208542_playlist.json");
        intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Creates the adapter on first use, with this activity as both track listeners, and later only
     * swaps its playlist so the list keeps its state. It then scrolls to the saved row and, on a
     * fresh start with a service already connected, makes the same play decision as
     * onServiceConnected.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio208542));
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }
            if (startingFresh && playlist != null && audioService != null)
            {
                //
                // On a fresh start, play the first track once, unless the
                // service is paused on this playlist
                //
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrackAt(0);
                startingFresh = false;
            }
        }
    }

    /**
     * The spinner can only be placed in an existing menu item. Without one the request is deferred
     * through startProgressWhenReady, which onCreateOptionsMenu checks.
     */
    private void showRefreshSpinner()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, new android.widget.ProgressBar(this));
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    /**
     * Restore the refresh menu item to normal
     */
    private void hideRefreshSpinner()
    {
        if (refreshItem != null)
            MenuItemCompat.setActionView(refreshItem, (View) null);
        // The deferred request is cleared too, so a menu created later does not show a spinner
        // that is no longer wanted.
        startProgressWhenReady = false;
    }

    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event".
     */
    private static String sendPlaybackEvent()
    {
        String medium = "Audio".toLowerCase();
        String label = medium + "_event";
        return label;
    }

    /**
     * Fills the dialog fields for an item. Metadata that is non-null and not the empty() instance,
     * compared by reference, adds the stream's song title after two line separators and builds the
     * status text line by line: online or offline, current and unique listeners, peak, maximum and
     * bitrate. Otherwise only the item title is used. Artist, album and year are always cleared,
     * so those sections stay hidden.
     */
    private void populateTrackInfo(AudioItem item, StreamMetadata metadata)
    {
        String LF = System.getProperty("line.separator");
        if (metadata != null && metadata != StreamMetadata.empty())
        {
            if (metadata.getSongTitle().length() > 0)
                trackInfoTitle = item.title + LF + LF + metadata.getSongTitle();
            else
                trackInfoTitle = item.title;
            trackInfoShoutcast = (metadata.online != 0?
                    getString(R.string.metadata_status_online): getString(R.string.metadata_status_offline)) + LF +
                    getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + LF +
                    getString(R.string.metadata_peak_listeners,metadata.peakListeners) + LF +
                    getString(R.string.metadata_max_listeners,metadata.maxListeners) + LF +
                    getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * May be called from a task callback, so the dialog work is posted to the main-thread handler,
     * while the task state is cleared at once to mark the fetch finished. The posted code drops
     * the progress dialog, fills the fields, resets the scroll and shows the information dialog.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // removeDialog discards the managed progress dialog, so a later showDialog(3)
                    // builds a new one and onPrepareDialog starts a new fetch.
                    removeDialog(3);
                    populateTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewInfoHtml(item.url);
                }
            });
        }
    }

    /**
     * Builds the controls and the list, restores the saved fields, then decides where the playlist
     * comes from. When the manager is not already busy, an expandable list is loaded from its
     * saved file, and any other list is built straight from the resource arrays and shown. When
     * the manager is busy, its results arrive through the receiver registered in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio208542_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            // The stub is replaced by the shared control layout; NO_ID keeps the inflated view's
            // own id so the lookups below find the buttons.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null)
                stub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton stopButton = (ImageButton)findViewById(R.id.prev);
        if (stopButton != null)
            stopButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);

        // recyclerView is used without null checks later in this class, so the layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager= new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (listeningToStyle == -1)
            listeningToStyle = AppInfo.getAppColor(this);

        boolean restoringTrackInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one written in onSaveInstanceState.
            lastInfoHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // Track information is being restored when a fetch was pending or the dialog was open;
            // loadPlaylist then gets a maximum age of 0.
            restoringTrackInfo = pendingInfoItem != null || showingTrackInfo;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only a launch without saved state may auto-play the first track.
        startingFresh = savedInstanceState == null;
        if (!Audio208542_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio208542_track_types, R.array.Audio208542_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                long maxAge = showingTrackInfo || restoringTrackInfo? 0: 24 * 3600 * 1000;
                loadPlaylist(maxAge);
            }
            else
            {
                // A non-expandable list is built synchronously from the four resource arrays, with
                // the stored shuffle and repeat preferences applied.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = "Audio208542/playlist_684486_517578_208542";
                builder = builder.loadFromResources(this, R.array.Audio208542_track_files,
                        R.array.Audio208542_track_titles,
                        R.array.Audio208542_track_descriptions,
                        R.array.Audio208542_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.playbackOrder = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // With the manager busy, a restored activity keeps the flags from its saved state; a
            // fresh one derives them again from the resource arrays.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio208542_track_types, R.array.Audio208542_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion still running shows the spinner, which the PLAYLIST_EXPANDED or ERROR
            // broadcast later hides.
            if (Audio208542_PlaylistManager.isExpanding(this))
                showRefreshSpinner();
        }

        // Hardware volume keys adjust the music stream while this screen is visible, even when
        // nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
        // -1 means no swatch is available, so the colors come from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyToolbarColors(-1);
    }

    /**
     * Register a receiver that only takes broadcasts sent from within this app
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        // The overload taking an export flag exists from Tiramisu; older versions fall back to the
        // two-argument registration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

    /**
     * Binds the audio service once, registers the three receivers, and refreshes the seek bar.
     * Each receiver is registered only while its field is null, and onStop unregisters it and
     * nulls the field, so the two methods pair up across repeated start and stop cycles. The seek
     * bar stays disabled until the service connects.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        podcastPreferences = PodcastPreferences.getDefaultPlayMode(this);
        if (!bound && !binding)
        {
            binding = true;
            // Binding with the START action and player type 0 creates the service if needed;
            // onServiceConnected then finishes the setup.
            Intent intent = new Intent("com.garnotec.ruqyahsyariyyahfullmp3.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.STATE_CHANGED");
            filter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerAppReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.garnotec.ruqyahsyariyyahfullmp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerAppReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.garnotec.ruqyahsyariyyahfullmp3.Audio208542.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.Audio208542.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.Audio208542.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.Audio208542.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.Audio208542.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerAppReceiver(playlistManagerReceiver, filter);
        }
        updateSeekBar();
    }

    /**
     * Only expandable playlists are refreshed when the activity returns from the stopped state. A
     * manager status of EXPANDED triggers a new expansion, SAVED reloads the file with a one-day
     * maximum age, and any other status changes nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdHelper.refresh();
            PlaylistStatus status = Audio208542_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(24 * 3600 * 1000);
        }
    }

    /**
     * A null url never counts as new. Any other url is new unless it equals lastInfoHtml, so with
     * a null lastInfoHtml every non-null url is new.
     */
    private boolean isNewInfoHtml(String html)
    {
        return html == null? false: !html.equals(lastInfoHtml);
    }

    /**
     * Builds the two managed dialogs: id 2 shows track information and id 3 is the indeterminate
     * progress shown while fetching it. The information view is kept in trackInfoView so
     * onPrepareDialog and onSaveInstanceState can reach its children. Other ids are passed to the
     * superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case 2: // track info
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                AlertDialog trackInfoAlert = builder
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int id)
                            {
                                // Clearing the flag on OK or cancel keeps a recreated activity
                                // from reopening the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                dialog = trackInfoAlert;
                break;
            case 3: // getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog stops the running fetch and forgets the
                        // item, so its result can no longer open the information dialog.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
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
     * Runs on every showDialog. For id 2 it fills each section and hides its heading, divider and
     * text when the value is empty. For id 3 it starts the fetch that suits the pending item:
     * stream metadata for live tracks, asset metadata for bundled files, file metadata otherwise.
     * Each fetch reports to a listener that ends in showTrackInfo; with no pending item, a message
     * about the failure is posted instead.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 2: // track info
            {
                // The information view is filled only while the dialog is meant to be open, so a
                // prepare call after it was closed does nothing.
                if (showingTrackInfo)
                {
                    if (trackInfoView != null)
                    {
                        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null)
                        {
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                                titleText.setText(trackInfoTitle);
                            else
                                titleText.setText(getString(R.string.track_has_no_title));
                        }

                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                        {
                            if (artistHeading != null)
                                artistHeading.setVisibility(View.VISIBLE);
                            if (artistLine != null)
                                artistLine.setVisibility(View.VISIBLE);
                            if (artistText != null)
                            {
                                artistText.setText(trackInfoArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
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
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                        {
                            if (albumHeading != null)
                                albumHeading.setVisibility(View.VISIBLE);
                            if (albumLine != null)
                                albumLine.setVisibility(View.VISIBLE);
                            if (albumText != null)
                            {
                                albumText.setText(trackInfoAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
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
                        if (trackInfoYear != null && trackInfoYear.length() > 0)
                        {
                            if (yearHeading != null)
                                yearHeading.setVisibility(View.VISIBLE);
                            if (yearLine != null)
                                yearLine.setVisibility(View.VISIBLE);
                            if (yearText != null)
                            {
                                yearText.setText(trackInfoYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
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
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                        {
                            if (shoutcastHeading != null)
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            if (shoutcastLine != null)
                                shoutcastLine.setVisibility(View.VISIBLE);
                            if (shoutcastText != null)
                            {
                                shoutcastText.setText(trackInfoShoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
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
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                        {
                            if (descriptionHeading != null)
                                descriptionHeading.setVisibility(View.VISIBLE);
                            if (descriptionLine != null)
                                descriptionLine.setVisibility(View.VISIBLE);
                            if (descriptionText != null)
                            {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);
                                final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scroll != null)
                                {
                                    // The scroll is posted so it runs after the new text has been
                                    // laid out; earlier, the ScrollView would clamp the offset to
                                    // its old height.
                                    scroll.post(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            scroll.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            if (descriptionHeading != null)
                                descriptionHeading.setVisibility(View.GONE);
                            if (descriptionLine != null)
                                descriptionLine.setVisibility(View.GONE);
                            if (descriptionText != null)
                                descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: // getting track info
            {
                final AudioItem item = pendingInfoItem;
                if (item != null)
                {
                    if (item.trackType.isLive())
                    {
                        String currentHtml = item.url;
                        // A live stream is fetched again only when its url differs from
                        // lastInfoHtml; otherwise the dialog opens with empty metadata.
                        if (isNewInfoHtml(currentHtml))
                        {
                            pendingInfoItem = item;
                            MetadataFetchTask.DownloadListener listener = new ItemDownloadListener(this, item);
                            MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
                            infoTask = metadataTask;
                            metadataTask.execute(new String[]{item.url});
                        }
                        else
                            showTrackInfo(item, StreamMetadata.empty());
                    }
                    else
                    {
                        pendingInfoItem = item;
                        TrackInfoListener listener = new ItemTrackInfoListener(this, item);
                        if (item.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            infoTask = assetTask;
                            try
                            {
                                String filePath = item.url;
                                // Assets are looked up under the playlist folder when one is set:
                                // folder "audio" with url "a.mp3" opens "audio/a.mp3", and a null
                                // or empty folder opens the url as it stands.
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder))
                                    filePath = folder + "/" + filePath;
                                AssetFileDescriptor afd = getAssets().openFd(filePath);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                infoTask = null;
                                pendingInfoItem = null;
                                if (handler != null)
                                    handler.post(new ShowTrackInfoTask(this, item));
                            }
                        }
                        else
                        {
                            FileInfoTask fileTask = new FileInfoTask(listener);
                            infoTask = fileTask;
                            fileTask.execute(new String[]{item.url});
                        }
                    }
                }
                else
                {
                    // No pending item, as after an interrupted restore, leads to a failure message
                    // posted on the handler.
                    if (handler != null)
                        handler.post(new UnableToGetInfoTask(this));
                }
                break;
            }
        }
    }

    @Override
    protected void setContentView()
    {
        // Supplies the layout the base activity inflates; the music_controls stub and the recycler
        // inflated in onCreate must be part of it.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The scroll position is saved on every pause, so a later refreshPlaylistView returns to
        // the same row.
        savePlaylistPosition();
        retainingConfig = false;
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or expanding it.
        if (playlistExpandable)
        {
            if (!Audio208542_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }
        // Order matters: tasks are cancelled and the service unbound before the receivers go, and
        // the cached views are dropped last so the next onStart finds them again.
        if (cacheStateTask != null)
        {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }
        if (bound)
        {
            unbindService(audioServiceConnection);
            // Both flags are reset so the next onStart binds again.
            bound = false;
            binding = false;
        }
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Nulling the title view makes updateSeekBar fetch the title again from the service after
        // a restart.
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // A fetch still running would otherwise report to a destroyed activity and try to open a
        // dialog.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Writes the fields onCreate reads back, under the same keys. The pending item is written only
     * when set, and the scroll offset is read live from the open dialog, so rotation restores the
     * dialog where it was.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        outState.putString("LastBad7Html", lastInfoHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            final View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null)
            {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedState)
    {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // In share-as-action mode the item is always shown in the toolbar with the share icon;
        // otherwise it is removed from the menu.
        if (shareAsAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);
        // The refresh item exists only for expandable lists. Keeping a reference lets
        // showRefreshSpinner attach its progress view, and a spinner requested earlier is shown
        // now.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshSpinner();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries from the stored preferences each time the menu opens, so they
     * match choices made with the on-screen toggles. Any order other than SEQUENTIAL checks the
     * shuffle-on entry, and unknown repeat modes check the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null)
            {
                MenuItem selectedShuffle = shuffleSubMenu.findItem(getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (selectedShuffle != null)
                    selectedShuffle.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null)
            {
                MenuItem selectedRepeat = null;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
                {
                    case OFF:
                        selectedRepeat = repeatSubMenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        selectedRepeat = repeatSubMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        selectedRepeat = repeatSubMenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        selectedRepeat = repeatSubMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (selectedRepeat != null)
                    selectedRepeat.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu. Share builds its text from the service's current title and url
     * when the service has a track, otherwise from the local playlist's current item, and falls
     * back to the app name when both give nothing. Refresh saves the scroll position before
     * starting a full expansion. The repeat entries do nothing without a playlist, and the
     * go-to-current-track entry only shows a toast.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.share:
                String body = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String nowPlaying = audioService.getTitle();
                    // A title equal to the no_track string is treated as no title, so the share
                    // text never says the user is listening to "no track".
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track)))
                        body = getString(R.string.listening_to, nowPlaying);
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.showsUrl())
                    {
                        if (body.length() > 0)
                            body += " ";
                        body += current.url;
                    }
                }
                else
                {
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        AudioItem current = playlist.getCurrentItem();
                        body = buildNowPlayingText(current);
                    }
                }
                if (body.length() == 0)
                    body = getString(R.string.listening_to, AppInfo.getAppName(this, listeningToStyle));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, body);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();
                sendPlaybackEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons. Play hands the local playlist to the service and plays its
     * current index (0 without a playlist); pause and stop send service actions. Previous and next
     * control the service only while it holds this playlist; otherwise they only move the local
     * selection and redraw the list. The shuffle indicator toggles between SEQUENTIAL and SHUFFLE,
     * and the repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, each with a
     * toast.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.TRACK_INDEX", index);
                    intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    sendPlaybackEvent();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // isPlayingPlaylist guarantees audioService is non-null in this branch.
                if (isPlayingPlaylist())
                {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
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
                if (isPlayingPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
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
                Playlist.PlaybackOrder order = getShuffleMode();
                if (order == Playlist.PlaybackOrder.SEQUENTIAL)
                    setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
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
                }
            }
        }
    }

    /**
     * A smallImageSwatch of -1 means no swatch was found, and the controls keep their background;
     * the toolbar colors are applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(final int smallImageSwatch, final int toolbarSwatch)
    {
        if (smallImageSwatch != -1)
        {
            this.toolbarSwatch = smallImageSwatch;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(this.toolbarSwatch);
        }
        applyToolbarColors(toolbarSwatch);
    }

    /**
     * A value of -1 takes the accent from the toolbar theme, keeping the previous accent when the
     * theme attribute does not resolve; any other value is used directly. The indicator color
     * comes from the same theme with the accent as default. Play, pause, previous, next and the
     * text views get accentColor, the shuffle and repeat indicators get iconColor.
     */
    private void applyToolbarColors(int toolbarSwatch)
    {
        if (toolbarSwatch == -1)
        {
            int themeAttr = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (themeAttr != 0)
            {
                Context theme = ThemeUtils.themeContext(this, themeAttr);
                accentColor = ThemeUtils.getThemeColor(theme);
            }
        }
        else
            accentColor = toolbarSwatch;
        iconColor = accentColor;
        int themeAttr = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (themeAttr != 0)
        {
            Context theme = ThemeUtils.themeContext(this, themeAttr);
            iconColor = ThemeUtils.getThemeColorOrDefault(theme, accentColor);
        }
        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null)
            playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null)
            pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(accentColor);
        TextView curTime = (TextView)findViewById(R.id.time_current);
        if (curTime != null)
            curTime.setTextColor(accentColor);
        ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if (prevIcon != null)
            prevIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if (nextIcon != null)
            nextIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
            shuffleIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
            repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        TextView remainingTime = (TextView)findViewById(R.id.time_total);
        if (remainingTime != null)
            remainingTime.setTextColor(accentColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * The list is handed over through the manager's static current-playlist slot before the SAVE
     * intent starts, and the same JSON file name is used as in load and expand.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.garnotec.ruqyahsyariyyahfullmp3.Audio208542.PlaylistManager.action.SAVE", null, this, Audio208542_PlaylistManager.class);
        intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME", "Audio208542_playlist.json");
        Audio208542_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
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
     * Handles results from the playlist manager. A loaded or expanded list replaces the local one,
     * takes the stored repeat and shuffle choices, is synchronised with the service and shown.
     * Only after loading is it saved again and the seek bar refreshed; after expanding, the
     * spinner is hidden even when no new list was handed over. A list that could not be loaded
     * leads to a full expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.garnotec.ruqyahsyariyyahfullmp3.Audio208542.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the playlist is replaced, so it compares the service against
                // the old local list: true when the service has no list or holds the same one.
                boolean playing = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getShuffleMode();
                // getCurrentPlaylist hands over the pending result; a null means there is nothing new
                // and the current list stays.
                Playlist newPlaylist = Audio208542_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    // Values from the stored preferences override whatever the loaded file
                    // carried.
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    if (playing)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // A service paused on the new list restarts the blinking that a Paused
                    // broadcast would have started.
                    if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkController != null)
                            blinkController.start();
                    }
                }
            }
            else if ("com.garnotec.ruqyahsyariyyahfullmp3.Audio208542.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                expandPlaylist();
            else if ("com.garnotec.ruqyahsyariyyahfullmp3.Audio208542.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playing = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getShuffleMode();
                Playlist newPlaylist = Audio208542_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playing)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshSpinner();
            }
            else if ("com.garnotec.ruqyahsyariyyahfullmp3.Audio208542.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.garnotec.ruqyahsyariyyahfullmp3.Audio208542.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusValue = intent.getStringExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.STATUS");
                if (statusValue != null)
                {
                    // valueOf throws IllegalArgumentException for a status name outside
                    // PlaylistStatus; only ERROR_EXPANDING has an effect, hiding the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Aligns a freshly loaded or expanded playlist with whatever the bound service is playing. If
     * the service has no playlist, the new one is simply handed over. If the service holds a
     * different playlist, which is neither equal to this.playlist nor the same playlist by
     * isSameAs, the method returns early and leaves the service untouched.
     */
    private void syncPlaylistWithService(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                int position = -1;
                Playlist.resetRandom();
                // When the service holds a list equal to the current local one, no position search
                // is needed, and only the player state is copied before the handover.
                if (!servicePlaylist.isEqualTo((Object)playlist))
                {
                    if (servicePlaylist.isSameAs(newPlaylist))
                    {
                        // Example: the service is at index 3 on item X and the new list has X at
                        // index 5. When the service's list has no current index, or its item there
                        // differs from the service's current item, X is searched in the new list
                        // by item and then by url, and 5 becomes the new current index. An invalid
                        // result leaves the new list's index as it was.
                        position = servicePlaylist.getCurrentIndex();
                        AudioItem currentItem = position != -1? servicePlaylist.getItem(position): null;
                        if (position == -1 || !AudioItem.areSame(currentItem, audioService.getCurrentItem()))
                        {
                            currentItem = audioService.getCurrentItem();
                            if (currentItem != null)
                            {
                                position = newPlaylist.indexOf(currentItem);
                                if (position == -1)
                                    position = newPlaylist.indexOfUrl(currentItem.url);
                            }
                            else
                                position = -1;
                        }
                        if (newPlaylist.isValidIndex(position))
                            newPlaylist.setCurrentIndex(position);
                    }
                    else
                        return;
                }
                // The new list takes the service's playback state so the rows show the right
                // playing or paused status.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Keeps the controls in step with service broadcasts. Every action is ignored while the
     * service holds another playlist, so playback from another screen never changes these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (isPlayingPlaylist())
            {
                if ("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateName = intent.getStringExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.STATE");
                    intent.getIntExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state)
                    {
                        // Preparing shows the new title and the pause button, stops the blink, and
                        // resets the position to zero before the track starts.
                        case Preparing:
                            if (audioService != null)
                                setTrackTitleText(audioService.getTitle());
                            updatePlayPauseButtons(true);
                            if (blinkController != null && currentTimeView != null)
                            {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            // The bar may have been dropped by onStop, so it is looked up again.
                            if (seekBar == null)
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkController != null && currentTimeView != null)
                            {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is blanked unless it already shows the no_track text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitleText("");
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkController != null && currentTimeView != null)
                            {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            // Paused starts the blink; Preparing, Stopped and Playing stop it and
                            // force the label visible so it never stays hidden.
                            updatePlayPauseButtons(false);
                            if (blinkController != null)
                                blinkController.start();
                            break;
                        default:
                            break;
                    }
                    // Any state change redraws the rows, so per-track playing indicators follow
                    // the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        // The value is used directly as seek bar progress and formatted for the
                        // label, so it is taken in the same units as getPosition.
                        int second = intent.getIntExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(second);
                        setCurrentTimeText(TimeFormatter.format(second));
                    }
                }
                else if ("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String nowPlayingText = intent.getStringExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.NOW_PLAYING_TEXT");
                    // An empty text shows the no_track string. A stopped service blanks the title
                    // unless it already shows no_track, matching the Stopped branch above.
                    if (nowPlayingText == null || nowPlayingText.length() == 0)
                        nowPlayingText = getString(R.string.no_track);
                    else if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                    setTrackTitleText(nowPlayingText);
                }
                else if ("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.ERROR".equals(action))
                {
                    String message = intent.getStringExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.ERROR_MESSAGE");
                    if (message != null)
                        setTrackTitleText(message);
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
     * Background pass that brings each cached track's state in line with the service. It clears
     * the flag of auto-delete entries whose file is missing, starts queued downloads when
     * auto-download is on, turns stale PLAYING or STREAMING entries into STOPPED, and marks the
     * track being played as STREAMING, PLAYING or PAUSED. It returns whether anything changed, and
     * onPostExecute then redraws the list. The activity field must be assigned before execute, as
     * doInBackground dereferences it.
     */
    final class CacheStateTask extends AsyncTask
    {
        Audio208542 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean updated = false;
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                boolean cacheEnabled = CacheSettings.isCacheCleanup();
                boolean queueEnabled = CacheSettings.isAutoDownload();
                if (activity.audioService != null)
                {
                    boolean playing = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, playing is false, so the current-track
                    // branch at the end of the loop is skipped for every item.
                    AudioItem current = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.getSize();
                    // Cancellation is checked before each item, so a cancel from onStop ends the
                    // walk between tracks.
                    for (int i = 0; i < size && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String filePath = item.url;
                            boolean isCurrent = item.isSameAs(current);
                            if (activity.audioCacheService.containsItem(filePath))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(filePath);
                                if (cacheItem.autoDelete)
                                {
                                    // exists is true only when cache cleanup is enabled and the
                                    // cached file is on disk; with cleanup disabled, every
                                    // auto-delete entry has its flag cleared.
                                    boolean exists = cacheEnabled && activity.audioCacheService != null && filePath != null && filePath.length() > 0 && new File(activity.audioCacheService.getFilePath(filePath)).exists();
                                    if (!exists)
                                    {
                                        activity.audioCacheService.setItemFlag(filePath, false);
                                        updated = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (queueEnabled && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.trackType.isLive())
                                    {
                                        boolean prepared = false;
                                        activity.audioCacheService.download(item.url, prepared, false);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                {
                                    // An entry still marked as playing or streaming that is not
                                    // the service's current track of this list is reset to
                                    // STOPPED.
                                    if (!playing || !isCurrent)
                                    {
                                        activity.audioCacheService.setItemStatus(filePath, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            if (playing && isCurrent)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setItemStatus(filePath, CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(filePath, CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemStatus(filePath, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service connection only the auto-delete check runs, since nothing
                    // is known about what is playing.
                    int size = activity.playlist.getSize();
                    for (int i = 0; i < size && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String filePath = item.url;
                            if (activity.audioCacheService.containsItem(filePath))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(filePath);
                                if (cacheItem.autoDelete)
                                {
                                    boolean exists = cacheEnabled && activity.audioCacheService != null && filePath != null && filePath.length() > 0 && new File(activity.audioCacheService.getFilePath(filePath)).exists();
                                    if (!exists)
                                    {
                                        activity.audioCacheService.setItemFlag(filePath, false);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                if (activity.playlist != null)
                {
                    AudioCacheService audioCacheService = activity.audioCacheService;
                }
            }
            return new Boolean(updated);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean updated = (Boolean)result;
            // The cancellation check prevents a redraw after onStop, and nothing is redrawn when
            // the pass changed nothing.
            if (!isCancelled() && updated && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }
    
    @Override
    public void onTrackClick(int trackIndex)
    {
        // Negative indexes are ignored.
        if (trackIndex >= 0)
        {
            playTrackAt(trackIndex);
            sendPlaybackEvent();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The group id of each entry encodes the action and the item id carries the track index, which
     * onContextItemSelected decodes. Nothing is added for an invalid index; a null item still gets
     * the ringtone, sound and share entries, without the track-info entry. The ringtone entry
     * needs isPhoneIdle as well as its switch.
     */
    @Override
    public void onTrackMenu(ContextMenu menu, int trackIndex)
    {
        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (ringtoneEnabled && isPhoneIdle())
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    private boolean isPhoneIdle()
    {
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // True when no telephony manager is available or the device reports a phone type other
        // than NONE; false only for a PHONE_TYPE_NONE device.
        return manager != null? manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE: true;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio208542_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }
    
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Candidate parent activity class names come from a resource array, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }
    
    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static checker with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50: returning from the write settings screen
        if (requestCode == 50)
        {
            // If the user granted write-settings access and a request is still pending, the flow
            // moves on to the storage-permission step; otherwise the pending request is dropped.
            // Every result is still passed to the superclass.
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1)
                    requestRingtonePermission(pendingRequestCode, pendingRingtoneType);
            }
            else
            {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }    

    /**
     * Decodes a context-menu choice: the group id is the action and the item id is the track
     * index. Ringtone, notification and alarm go through the write-settings permission and then
     * the storage permission. Pause, stop and rewind act only when the service holds this list and
     * the track is its current one; rewind otherwise only resets the track's cache size. Downloads
     * use the bound cache service when present and otherwise start it with an intent. An index of
     * -1 or an unknown group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int groupId = menuItem.getGroupId();
        int trackIndex = menuItem.getItemId();
        boolean handled = false;
        if (trackIndex != -1)
        {
            switch (groupId)
            {
                case 1: // ringtone
                    if (ringtoneEnabled)
                    {
                        // Write-settings access is checked first; without it,
                        // requestWriteSettingsPermission stores the request and resumes it from
                        // onActivityResult.
                        if (canWriteSettings())
                            requestRingtonePermission(1, trackIndex);
                        else
                            requestWriteSettingsPermission(1, trackIndex);
                    }
                    handled = true;
                    break;
                case 2: // notification sound
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                            requestRingtonePermission(2, trackIndex);
                        else
                            requestWriteSettingsPermission(2, trackIndex);
                    }
                    handled = true;
                    break;
                case 3: // alarm sound
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                            requestRingtonePermission(3, trackIndex);
                        else
                            requestWriteSettingsPermission(3, trackIndex);
                    }
                    handled = true;
                    break;
                case 4: // share
                    if (shareEnabled)
                    {
                        Intent intent = null;
                        if (playlist != null)
                        {
                            AudioItem selectedItem = playlist.getItem(trackIndex);
                            if (selectedItem != null)
                            {
                                String body = buildNowPlayingText(selectedItem);
                                // An empty share text falls back to the app name.
                                if (body.length() == 0)
                                    body = getString(R.string.listening_to, AppInfo.getAppName(this, listeningToStyle));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, body);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        if (intent != null)
                            startActivity(intent);
                    }
                    handled = true;
                    break;
                // Groups 14 and 15 both play the chosen track in the same way.
                case 14:
                    playTrackAt(trackIndex);
                    sendPlaybackEvent();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                case 15:
                    playTrackAt(trackIndex);
                    sendPlaybackEvent();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                case 16: // pause
                    if (audioService != null && playlist != null)
                    {
                        boolean playing = playlist.isSameAs(audioService.getPlaylist());
                        if (playing && playlist.isCurrentIndex(trackIndex))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;
                case 17: // stop
                    if (audioService != null && playlist != null)
                    {
                        boolean playing = playlist.isSameAs(audioService.getPlaylist());
                        if (playing && playlist.isCurrentIndex(trackIndex))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;
                case 18: // rewind to start
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean updated = false;
                        boolean playing = playlist.isSameAs(audioService.getPlaylist());
                        if (playing && playlist.isCurrentIndex(trackIndex))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            // Seeking to 0 and zeroing the cache size restart the track from the
                            // beginning; the redraw below shows the new state.
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setItemSize(playlist.getUrl(trackIndex), 0);
                            updated = true;
                        }
                        else if (audioCacheService != null)
                        {
                            String url = playlist.getUrl(trackIndex);
                            audioCacheService.setItemSize(url, 0);
                            updated = true;
                        }
                        if (updated)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    handled = true;
                    break;
                }
                case 6: // track info
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null)
                        {
                            item.trackType.isLive();
                            // Only the item is stored here; showDialog(3) runs onPrepareDialog,
                            // which starts the actual fetch.
                            pendingInfoItem = item;
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;
                case 11: // download and play
                {
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null && item.isDownloadable() && !item.trackType.isLive())
                        {
                            // Group 11 downloads with autoplay on and group 12 (below) with it
                            // off; without a bound cache service, the same request goes out as a
                            // DOWNLOAD intent carrying the url and the autoplay flag.
                            if (audioCacheService != null)
                                audioCacheService.download(item.url, false, true);
                            else
                            {
                                Intent intent = new Intent("com.garnotec.ruqyahsyariyyahfullmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.FROM_URI", item.url);
                                intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            sendPlaybackEvent();
                            getActivityTitleForAnalytics();
                        }
                    }
                    handled = true;
                    break;
                }
                case 12: // download
                {
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null && item.isDownloadable() && !item.trackType.isLive())
                        {
                            if (audioCacheService != null)
                                audioCacheService.download(item.url, false, false);
                            else
                            {
                                Intent intent = new Intent("com.garnotec.ruqyahsyariyyahfullmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.FROM_URI", item.url);
                                intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case 13: // cancel download
                {
                    if (playlist != null)
                    {
                        // Cancelling needs the bound cache service; without it the choice does
                        // nothing.
                        if (audioCacheService != null)
                        {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null)
                                audioCacheService.cancelDownload(item.url);
                        }
                    }
                    handled = true;
                    break;
                }
                case 19: // delete cached file
                {
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null)
                        {
                            // Deletion uses the bound cache service when present, otherwise a
                            // DELETE intent with the item's url.
                            if (audioCacheService != null)
                                audioCacheService.deleteItem(item.url);
                            else
                            {
                                Intent intent = new Intent("com.garnotec.ruqyahsyariyyahfullmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.FROM_URI", item.url);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                default:
                    handled = super.onContextItemSelected(menuItem);
                    break;
            }
        }
        else
            handled = super.onContextItemSelected(menuItem);
        return handled;
    }

    /**
     * Fallback used when asset metadata cannot be read. It shows the information dialog with only
     * the title and description, after dropping the progress dialog and the fetch state, and must
     * run on the main thread, which is why it is posted to the handler.
     */
    static final class ShowTrackInfoTask implements Runnable {
        final Audio208542 audio;
        final AudioItem item;
        ShowTrackInfoTask(Audio208542 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void run() {
            this.audio.removeDialog(3);
            this.audio.infoTask = null;
            this.audio.pendingInfoItem = null;
            this.audio.trackInfoTitle = item.title;
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
            this.audio.trackInfoShoutcast = "";
            this.audio.trackInfoDescription = item.description;
            this.audio.trackInfoScrollY = 0;
            // The flag is set before showDialog so onPrepareDialog fills the view instead of
            // skipping it.
            this.audio.showingTrackInfo = true;
            this.audio.showDialog(2);
        }
    }
}
