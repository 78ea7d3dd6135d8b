/*
 * Runs the audio playlist screen. It builds the playlist or asks a playlist manager service to
 * load or expand it, shows it in a RecyclerView, and plays tracks through a bound AudioService,
 * using an AudioCacheService whenever that service is connected. Buttons, row menus and the
 * options menu mostly become intents sent with startService. Broadcasts from the audio service and
 * the playlist manager come back through inner receivers, which update the seek bar, the title
 * line and the list rows. The `playlist` field is handed to the service when the service connects,
 * when a load or expand broadcast arrives, and on each play request. Service bindings and
 * receivers are set up in onStart and released in onStop, while shuffle and repeat modes persist
 * in shared preferences under string keys.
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

/**
 * Acts as its own click listener for the control bar buttons and as the tap and long-press
 * listener for playlist rows, so every user action on the controls and rows ends up in a method of
 * this class.
 */
public class Audio208544 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    /**
     * Context menu group ids. onContextItemSelected switches on the group id, and the item id
     * carries the track position, so these values must stay distinct from one another.
     */
    private static final int CONTEXT_MENU_RINGTONE_GROUP = 1;

    private static final int CONTEXT_MENU_NOTIFICATION_GROUP = 2;

    private static final int CONTEXT_MENU_ALARM_GROUP = 3;

    private static final int CONTEXT_MENU_SHARE_GROUP = 4;

    private static final int CONTEXT_MENU_TRACKINFO_GROUP = 6;

    private static final int CONTEXT_MENU_QUEUE_FOR_DOWNLOAD_GROUP = 11;

    private static final int CONTEXT_MENU_DOWNLOAD_GROUP = 12;

    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD_GROUP = 13;

    private static final int CONTEXT_MENU_PLAY_GROUP = 14;

    private static final int CONTEXT_MENU_FORCESTART_DOWNLOAD_GROUP = 15;

    private static final int CONTEXT_MENU_PAUSE_GROUP = 16;

    private static final int CONTEXT_MENU_STOP_GROUP = 17;

    private static final int CONTEXT_MENU_PREP_DOWNLOAD_GROUP = 18;

    private static final int CONTEXT_MENU_DELETE_DOWNLOAD_GROUP = 19;

    /**
     * Managed dialog ids passed to showDialog and removeDialog. onCreateDialog and onPrepareDialog
     * switch on them; they live in a separate namespace from the request codes below.
     */
    static final int DIALOG_TRACKINFO = 2;

    static final int DIALOG_GET_TRACKINFO = 3;

    /**
     * Request code for the write-settings screen opened with startActivityForResult.
     * onActivityResult matches it; it is kept apart from the runtime-permission codes 1 to 3,
     * which return through onRequestPermissionsResult instead.
     */
    private static final int REQUEST_ALLOW_MODIFY = 50;

    /**
     * Runtime-permission request codes. Each one maps to a RingtoneManager type in
     * requestStorageAndSetRingtone and onRequestPermissionsResult, and is also kept in
     * pendingRequestCode while the user answers the permission prompts.
     */
    private static final int REQUEST_PERMISSION_SET_RINGTONE_RINGTONE = 1;

    private static final int REQUEST_PERMISSION_SET_RINGTONE_NOTIFICATION = 2;

    private static final int REQUEST_PERMISSION_SET_RINGTONE_ALARM = 3;

    private static boolean initialized = true;

    /**
     * One checker shared by all instances, used by isParentReachable with the "material" argument.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /** Background color of the music controls. */
    private int toolbarColor;

    /**
     * Last text passed to setTrackTitle. It is saved in instance state and restored in onCreate,
     * and the Stopped and now-playing handlers compare it with the no_track string to decide
     * whether to blank the title.
     */
    private String statusText;

    /** Controls media playback */
    private AudioService audioService;

    /** Audio broadcast receiver */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set and cleared only by cacheServiceConnection.
     */
    private boolean cacheServiceBound;

    /**
     * May be null whenever the cache service is not connected. Download and delete actions then
     * fall back to sending intents to AudioCacheService, and CacheSyncTask skips its work.
     */
    private AudioCacheService audioCacheService;

    /** Set ringtone, notification sound, and alarm broadcast receiver */
    private SetRingtoneReceiver setRingtoneReceiver;

    /** Playlist manager broadcast receiver */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Cancelled and dropped in onStop, so a running sync cannot post results after the screen
     * stops.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Root view of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills its
     * fields, and onSaveInstanceState reads the scroll offset of its scroll view.
     */
    private View trackInfoView;

    /**
     * Vertical scroll of the track info description. showTrackInfo resets it to 0 for each new
     * dialog, onSaveInstanceState captures it from the live view, and onPrepareDialog applies it
     * after layout.
     */
    int trackInfoScrollY;

    /**
     * Text for the sections of the track info dialog. A null or empty value hides that section's
     * heading, divider and text in onPrepareDialog. Each value is saved and restored under its own
     * instance-state key.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Track whose info is being fetched. It is non-null from the context menu choice until
     * showTrackInfo or a cancel clears it, and it is saved as a parcelable so onCreate can tell
     * that a fetch was under way.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * The running info task. The progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * URL compared by hasNewHtml. It is volatile so a value written on another thread is seen by
     * the UI thread, and it is saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    /** Whether the playlist may need expanding */
    private boolean playlistExpandable;

    /** Whether the first track should be started once the playlist is shown */
    private boolean pendingRefresh;

    /**
     * Set to true when a configuration instance is retained and back to false in onPause.
     */
    private boolean configurationRetained;

    /**
     * Assigned in onCreate without a null check, and many handlers call getAdapter on it directly,
     * so the layout must contain R.id.recycler.
     */
    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action from the options menu, or null before the menu is built. That gap is why
     * showRefreshIcon may defer its work through startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;

    /** Whether to start refresh animation when refresh button is ready */
    private boolean startProgressWhenReady;

    /** Whether the refresh action is shown */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is meant to be open. It is saved across recreation, and in
     * onCreate it forces a playlist reload with a maximum age of 0.
     */
    boolean showingTrackInfo;

    /**
     * The list shown on screen. It is null until it is built from resources or a load or expand
     * broadcast delivers it, and it may be replaced by the service's own instance when both are
     * the same list.
     */
    private Playlist playlist;

    private CacheLoader cacheLoader;

    /**
     * Lazily looked-up control views. onStop nulls seekBar and trackTitleView so they are found
     * again after a restart, and playTrack nulls trackTitleView so updateSeekBar refreshes the
     * title.
     */
    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private TextView trackTitleView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo.getAppColor.
     */
    int themeColor = -1;

    /**
     * Request code used to associate a permission request with the context menu item that caused
     * it.
     */
    private int pendingRequestCode = -1;

    /**
     * Track index used to associate a permission request with the context menu item that caused it.
     */
    private int pendingTrackIndex = -1;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast is reused, so a new message replaces the one on screen instead of queueing
     * behind it.
     */
    private Toast toast = null;

    /** Color used to theme buttons and text. */
    private int selectedColor = -536870913;

    /** Color used to theme indicators. */
    private int unselectedColor = -536870913;

    /** Whether bound to audio service. */
    private boolean serviceBound = false;

    /** Whether a service binding request has been made. */
    private boolean serviceBindRequested = false;

    /** Show/hide ringtone action. */
    private boolean showRingtoneMenu = true;

    /** Show/hide notification sound action. */
    private boolean showNotificationMenu = true;

    /** Show/hide alarm sound action. */
    private boolean showAlarmMenu = true;

    /** Show/hide share menu item. */
    private boolean showShareMenu = true;

    /** Show/hide share action. */
    private boolean showShareAction = true;

    /**
     * Visibility the blink runnable applies on its next tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created as the activity is constructed, so it posts to the main thread's looper. Task
     * callbacks rely on it to run dialog work on the UI thread.
     */
    private final Handler handler = new Handler();

    /** Display rotation at creation. */
    private int lastRotation = -1;

    /**
     * When the audio service connects, the screen and the service agree on one playlist without
     * starting playback, unless a fresh start is still waiting to play the first track.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // The service instance comes from the binder's serviceRef, so the binder returned for
            // this connection must be a ServiceBinder.
            audioService = (AudioService) ((ServiceBinder) rawBinder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // A service that is already paused resumes the blinking time display at once, since no
            // Paused broadcast will arrive for it.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service holds a non-empty list that isSameAs the local one, the service's
                // instance is adopted so the current index and state match the player. If it holds
                // nothing, it receives the local list. A different non-empty service list is left
                // untouched on both sides.
                if (servicePlaylist != null && servicePlaylist.getSize() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // startIndex 0 and autoplay off ensure that handing over the list does not
                        // itself start a track.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        final PlaylistAdapter adapter =
                            (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // On a fresh start the first track begins once both the playlist and the service
                // exist, if the service is stopped or paused on a different list; the flag is
                // cleared so that a later reconnection does not restart playback.
                if (pendingRefresh) {
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !sameList)) {
                        playTrack(0);
                    }
                    pendingRefresh = false;
                }
            }
            // The indicators are refreshed here because getShuffleMode and getRepeatMode can fall
            // back to the service once it exists.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService still refers to the old instance, and only
            // onDestroy sets it to null.
            serviceBound = false;
        }
    };

    /**
     * The cache connection tells the cache service which data file this screen uses.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchCache("Audio208544_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // audioCacheService is not nulled here, so calls after a disconnect still reach the
            // old instance.
            cacheLoader = null;
        }
    };

    /** Toggles the current time text on and off while paused. */
    private BlinkController blinkHandler = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // The value is applied first and flipped afterwards, so successive ticks alternate
                // between hiding and showing the current time.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Keeps the seek bar and current time in step once a second while the service plays.
     * updateSeekBar starts the loop, and it ends by itself once isPlaying turns false.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    // -1 means the position is unknown. The bar still receives -1, which
                    // ProgressBar clamps to 0, and the time text shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posting on the seek bar runs the next tick on the UI thread; nothing is
                        // posted while paused or stopped.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Returns a description of the specified track.
     *
     * @param item The specified track.
     * @return A description of the specified track.
     */
    private String describeTrack(AudioItem item) {
        // Builds the share text for a track as the title followed by whichever of artist, album
        // and year exist in parentheses, then optionally the URL. For example, title "T" with
        // album "B" and year "1999" but no artist gives "T (B, 1999)". With no title the URL alone
        // is used, and a null item gives an empty description.
        String trackTitle = "";
        if (item != null) {
            if (item.title != null
                && item.title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;

                final boolean haveArtist = artist != null
                    && artist.length() > 0;
                final boolean haveAlbum = album != null
                    && album.length() > 0;
                final boolean haveYear = year != null
                    && year.length() > 0;

                if (haveArtist
                    || haveAlbum
                    || haveYear) {
                    trackTitle = item.title + " (";
                    if (haveArtist) {
                        trackTitle += artist;
                        if (haveAlbum) {
                            trackTitle += ", " + album;
                        }
                        if (haveYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (haveAlbum) {
                        trackTitle += album;
                        if (haveYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (haveYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                } else {
                    trackTitle = item.title;
                }
                // The URL is appended only for items that ask for it, separated from the title by
                // a space.
                if (item.showsUrl()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.url;
                }
            } else if (item.url != null
                && item.url.length() > 0) {
                trackTitle = item.url;
            }
        }
        // The result is always formatted through the listening_to string, even when trackTitle is
        // empty.
        return getString(R.string.listening_to, trackTitle);
    }

    /*
     * Requests permission to write to external storage, then sets the ringtone.
     */
    private void requestStorageAndSetRingtone(int requestCode, int trackIndex) {
        // The code and index are stored first, so the rationale dialog and
        // onRequestPermissionsResult can find out which menu action and track started the request.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the user is asked first. OK
            // requests the permission with pendingRequestCode, while Cancel or backing out clears
            // both pending values so a later result cannot act on a stale track.
            if (ActivityCompat.
                    shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(
                                        Audio208544.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    break;
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            } else {
                // Without a rationale the permission is requested at once, and the answer arrives
                // in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // With the permission already granted, the ringtone type is applied right away. A code
            // outside 1 to 3 does nothing.
            switch (requestCode) {
                case REQUEST_PERMISSION_SET_RINGTONE_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_PERMISSION_SET_RINGTONE_NOTIFICATION:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_PERMISSION_SET_RINGTONE_ALARM:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared after the direct path, so no later callback can reuse this request.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /*
     * Asks the playlist manager to load the saved playlist if it is older than the given age.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        // Sends a LOAD request for this screen's saved playlist file, with the maximum age in
        // milliseconds. PlaylistManagerReceiver handles the LOADED and NOT_LOADED broadcasts, and
        // on NOT_LOADED it falls back to expandPlaylist.
        final Intent loadIntent = new Intent(
            "com.garnotec.ruqyahsyariyyahfullmp3.Audio208544.PlaylistManager.action.LOAD",
            null,
            this,
            Audio208544_PlaylistManager.class);
        loadIntent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME",
                "Audio208544_playlist.json");
        loadIntent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(loadIntent);
    }

    /*
     * Fills in the track info fields from stream metadata.
     */
    private void applyStreamMetadata(AudioItem item, StreamMetadata metadata) {
        // Null and the shared empty instance are treated alike by a reference comparison with
        // StreamMetadata.empty(), so an empty but distinct instance takes the metadata branch.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            final String lineTerminator = System.getProperty("line.separator");
            // A current song title goes below the item title after a blank line, for example
            // "Station" then an empty line then "Song"; otherwise the title is shown alone.
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineTerminator
                                 + lineTerminator + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // The stream status block lists online or offline status, current and unique
            // listeners, peak, maximum and bitrate, one per line.
            trackInfoShoutcast = new StringBuilder()
                .append(metadata.online != 0
                    ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline))
                .append(lineTerminator)
                .append(getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners))
                .append(lineTerminator)
                .append(getString(R.string.metadata_peak_listeners,
                    metadata.peakListeners))
                .append(lineTerminator)
                .append(getString(R.string.metadata_max_listeners,
                    metadata.maxListeners))
                .append(lineTerminator)
                .append(getString(R.string.metadata_bitrate,
                    metadata.bitrate))
                .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are emptied so onPrepareDialog hides those sections for the
        // stream.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called once the track info is known, including directly from onPrepareDialog with empty
     * metadata.
     */
    void showTrackInfo(
        final AudioItem item,
        final StreamMetadata metadata) {
        // Clearing the task and the pending item before posting means a state save that happens
        // next no longer records a fetch in progress.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            // The dialog work is posted to the main-thread handler so it runs on the UI thread
            // whichever thread calls showTrackInfo; it then removes the progress dialog, fills the
            // fields and shows the info dialog.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACKINFO);
                    applyStreamMetadata(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACKINFO);
                    hasNewHtml(item.url);
                }
            });
        }
    }

    /*
     * Updates the UI indicator for shuffle mode, showing the proper icon.
     *
     * @param playbackOrder The shuffle mode currently in use.
     */
    @SuppressWarnings("deprecation")
    private void updateShuffleIndicator(Playlist.PlaybackOrder playbackOrder) {
        // Sequential mode, and any value other than the two named ones, resets the icon and uses
        // the unselected tint. SHUFFLE only changes the tint and keeps the current drawable.
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (playbackOrder) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /*
     * Sets the shuffle mode of the service and the current playlist, updating
     * GUI elements accordingly. If a message is passed, it will display this
     * message as a toast.
     *
     * @param playbackOrder The shuffle mode to use.
     * @param message The message to display, which should indicate the mode.
     */
    private void setShuffleMode(
        Playlist.PlaybackOrder playbackOrder, String message) {
        /* Update the current playlist */
        if (playlist != null) {
            // The local list is reshuffled on every switch to SHUFFLE, even when it was already
            // shuffled.
            playlist.playbackOrder = playbackOrder;
            if (playbackOrder == Playlist.PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        /* Update the current playlist in the service */
        final Playlist servicePlaylist =
            audioService != null
                ? audioService.getPlaylist()
                : null;
        // The service's list is updated separately. It is reshuffled when there is no local list
        // or when it does not match the local one; a matching list is left as it is.
        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = playbackOrder;
            if (playbackOrder == Playlist.PlaybackOrder.SHUFFLE
                && (playlist != null
                    ? !servicePlaylist.matches(playlist)
                    : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(playbackOrder);

        /* Save the preference */
        SharedPreferences preferences = getSharedPreferences(
            "com.garnotec.ruqyahsyariyyahfullmp3.AudioActivity",
            Context.MODE_PRIVATE);
        // The mode is stored as the enum name in the shared "AudioActivity" preferences, and
        // getShuffleMode reads it back with valueOf. Renaming an enum constant would make a stored
        // value throw IllegalArgumentException.
        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString(
                    "PLAYLIST_MODE",
                    playbackOrder.name());
                preferencesEditor.commit();
            }
        }

        /* Report menu selection */
        if (message != null
            && message.length() > 0) {
            // Callers from the options menu pass null, so only the toggle button shows a toast.
            showToast(message);
        }
    }

    /*
     * Updates the UI indicator for repeat mode, showing the proper icon.
     *
     * @param repeatMode The repeat mode currently in use.
     */
    @SuppressWarnings("deprecation")
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // ONE_TRACK is shown by the repeat-one icon; OFF and ALL_TRACKS share the plain repeat
        // icon and differ in tint.
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(
                        ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /*
     * Sets the repeat mode of the service and the current playlist, updating
     * GUI elements accordingly. If a message is passed, it will display this
     * message as a toast.
     *
     * @param repeatMode The repeat mode to use.
     * @param message The message to display, which should indicate the mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        /* Update the current playlist in the service */
        if (audioService != null) {
            // The service is updated before the local list, and either step is skipped when its
            // target is null; the indicator and the preference are updated in every case.
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        /* Save the preference */
        SharedPreferences preferences = getSharedPreferences(
            "com.garnotec.ruqyahsyariyyahfullmp3.AudioActivity",
            Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString(
                    "REPEAT_MODE",
                    repeatMode.name());
                preferencesEditor.commit();
            }
        }

        /* Report menu selection */
        if (message != null
            && message.length() > 0) {
            showToast(message);
        }
    }

    /*
     * Shows a dialog to confirm the specified action.
     *
     * @param message The UI message associated with the action.
     * @param clickListener The click listener receiving events from the dialog.
     * @param cancelListener The listener called when the dialog is cancelled.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        // The same click listener receives both buttons, so callers must switch on `which` and
        // treat every value other than BUTTON_POSITIVE as a refusal. Back or an outside tap goes
        // to the cancel listener instead.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Exactly one of the play and pause buttons is visible. Pause shows only while playing is
     * requested and the service holds this screen's list; otherwise play shows.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingCurrentPlaylist();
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

    /**
     * False when the cache service is absent or the URI is null or empty; otherwise it checks that
     * the file exists at the cache service's path. CacheSyncTask calls it off the main thread.
     */
    private boolean isCachedFileAvailable(String uri) {
        return audioCacheService != null
            && uri != null
            && uri.length() > 0
            && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /*
     * Whether the given URL differs from the last one that returned bad HTML.
     */
    private boolean hasNewHtml(String url) {
        // False for a null URL or for the URL stored in lastBadHtml. onPrepareDialog uses it to
        // choose between fetching stream metadata and showing the item's own info at once.
        return url != null && !url.equals(lastBadHtml);
    }

    /*
     * Asks the user to allow the app to write settings, then sets the ringtone.
     */
    private void requestWriteSettingsAndSetRingtone(int requestCode, int trackIndex) {
        // Stores the pending action, then asks the user to allow system-settings changes. OK opens
        // the system write-settings page for this package, and the answer returns to
        // onActivityResult under REQUEST_ALLOW_MODIFY, where the storage step continues.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI makes the settings page open for this app and must
                            // match the app's package name.
                            settingsIntent.setData(Uri.parse("package:com.garnotec.ruqyahsyariyyahfullmp3"));
                            startActivityForResult(settingsIntent, REQUEST_ALLOW_MODIFY);
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /*
     * Hands the given playlist to the service, keeping the playing track selected when the
     * service is playing the same list.
     */
    private void attachPlaylistToService(Playlist newPlaylist) {
        // Does nothing until both the service and a list exist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // With no list in the service, the new list is handed over directly with no index
            // carried over.
            if (servicePlaylist != null) {
                // The return value of Playlist.resetRandom is not used; it is called before the
                // comparisons below.
                Playlist.resetRandom();
                // When the service's list is not equal to the local field but isSameAs the new
                // list, the playing position is carried over. A service list that is neither is
                // left alone and the method returns without handing anything over.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when it still points at the playing item.
                    // Otherwise the item is searched for in the new list by identity, then by URL.
                    // For example, a service index of -1 with the playing URL at position 5 of the
                    // new list gives 5; with nothing playing the result is -1.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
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
                    // Only a valid index is applied, so -1 leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the player's state so later savePlaylistState calls
                // record it.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null
            && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(
                    this,
                    "",
                    Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /*
     * Sets colors using the specified color.
     *
     * @param color The specified color, or -1 to use the toolbar theme.
     */
    private void applyToolbarColors(int color) {
        // -1 means the toolbar theme's color should be used; if the theme attribute does not
        // resolve (id 0), selectedColor keeps its current value.
        if (color == -1) {
            int themeId = ThemeUtils.resolveThemeRes(this,
                           R.attr.toolbar_theme);
            if (themeId != 0) {
                selectedColor =
                    ThemeUtils.getThemeColor(ThemeUtils.themeContext(this, themeId));
            }
        } else {
            selectedColor = color;
        }
        // The unselected color starts equal to the selected one and is then replaced by the
        // theme's value, with the selected color as the default.
        unselectedColor = selectedColor;

        int themeId = ThemeUtils.resolveThemeRes(this,
                       R.attr.toolbar_theme);
        if (themeId != 0) {
            unselectedColor =
                ThemeUtils.getThemeColorOrDefault(
                    ThemeUtils.themeContext(this, themeId),
                    selectedColor);
        }

        // Transport buttons, title and times take the selected color, while the shuffle and repeat
        // indicators take the unselected one. The update*Indicator methods later retint those two
        // according to mode.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(
                selectedColor,
                PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(
                selectedColor,
                PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(selectedColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(selectedColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(
                selectedColor,
                PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(
                selectedColor,
                PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(
                unselectedColor,
                PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(
                unselectedColor,
                PorterDuff.Mode.SRC_IN);
        }
        timeView = (TextView) findViewById(R.id.time_total);
        if (timeView != null) {
            timeView.setTextColor(selectedColor);
        }
    }

    /**
     * Sets the specified track as a ringtone, notification sound, or alarm sound.
     *
     * @param position The position of the selected track.
     * @param ringtoneType The ringtone type.
     */
    private void setRingtone(int position, int ringtoneType) {
        // Checks run in order: external storage mounted, a playlist present, a valid index, not a
        // live stream, and a phone radio unless the type is notification or alarm. Each failure
        // shows its own long toast.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                              getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        } else if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }

            if (item != null) {
                if (item.trackType.isLive()) {
                    Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream,
                                  getRingtoneTypeName(ringtoneType)),
                        Toast.LENGTH_LONG).show();
                } else if (hasTelephony()
                    || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                    // SetRingtoneService receives the item, the playlist folder and the type; its
                    // RINGTONE_SET and ERROR broadcasts go to SetRingtoneReceiver.
                    final Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra(
                        "com.garnotec.ruqyahsyariyyahfullmp3.SetRingtoneService.AUDIO_ITEM", item);
                    setRingtoneIntent.putExtra(
                        "com.garnotec.ruqyahsyariyyahfullmp3.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                    setRingtoneIntent.putExtra(
                        "com.garnotec.ruqyahsyariyyahfullmp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(setRingtoneIntent);
                } else {
                    Toast.makeText(this,
                                   R.string.unable_to_set_ringtone_on_wifi,
                                   Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                               R.string.error_could_not_get_selected_item,
                               Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                           R.string.error_no_playlist,
                           Toast.LENGTH_LONG).show();
        }
    }

    /*
     * Sets the total time of the current track.
     *
     * @param timeString The total time to show.
     */
    private void setTotalTimeText(String timeString) {
        // The view is looked up once and cached; a missing view makes this call a no-op.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /*
     * Starts playback of the track at the specified position.
     *
     * @param position The position of the item in the list.
     */
    private void playTrack(final int position) {
        // The position serves both as playlist index and as adapter position, so the two must line
        // up. The local current index moves even when playback cannot start.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item =
            adapter != null
                ? adapter.getItem(position)
                : null;

        // Without an adapter item, or before the service has connected, nothing is sent to the
        // service.
        if (item != null && audioService != null) {
            // The list goes to the service with autoplay off, and the explicit play action with
            // TRACK_INDEX then chooses the track.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            final Intent startServiceIntent =
                new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
            startServiceIntent.putExtra(
                "com.garnotec.ruqyahsyariyyahfullmp3.extra.TRACK_INDEX",
                position);
            startService(startServiceIntent);
            // Clearing the cached title view makes updateSeekBar fetch the title from the service
            // again.
            trackTitleView = null;
            // If the connection has dropped, the same intent is used to bind again and the
            // connection callback refreshes the controls; otherwise the seek bar is refreshed at
            // once.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(startServiceIntent,
                            audioServiceConnection,
                            Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /*
     * Sets the time currently played.
     *
     * @param timeString The new time to show.
     */
    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /*
     * Returns the name of the specified ringtone type.
     *
     * @param ringtoneType The ringtone type.
     * @return The name of the specified ringtone type.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        // Any type other than the three RingtoneManager constants throws IllegalArgumentException;
        // setRingtone is called only with those three.
        final String result;
        switch (ringtoneType) {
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

    /*
     * Sets the track title.
     *
     * @param trackTitle The new track title text.
     */
    private void setTrackTitle(String trackTitle) {
        // statusText changes even when the title view cannot be found, so instance state still
        // holds the latest text.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView =
                (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /*
     * Asks the playlist manager to re-expand the playlist.
     */
    private void expandPlaylist() {
        // The intent uses the application context so it does not hold onto this activity.
        final Intent expanderIntent = new Intent(
            "com.garnotec.ruqyahsyariyyahfullmp3.Audio208544.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio208544_PlaylistManager.class);
        // The expander for this screen's playlist id and current modes is published through
        // setCurrentPlaylist before the EXPAND request, together with the resource ids of the
        // track arrays and a request to save after expanding. The spinner starts here, and a
        // PLAYLIST_EXPANDED or expansion ERROR broadcast, or onStop, stops it.
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio208544/playlist_684486_517578_208544";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.playbackOrder = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio208544_PlaylistManager.setCurrentPlaylist(expander.build());

        expanderIntent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILES_RES_ID",
                                R.array.Audio208544_track_files);
        expanderIntent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.TITLES_RES_ID",
                                R.array.Audio208544_track_titles);
        expanderIntent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                R.array.Audio208544_track_descriptions);
        expanderIntent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                R.array.Audio208544_track_types);
        expanderIntent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME",
                                "Audio208544_playlist.json");
        expanderIntent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expanderIntent);
        showRefreshIcon();
    }

    /*
     * Shows the current playlist in the list and restores the saved scroll position.
     */
    private void refreshPlaylistView() {
        // The adapter is created once; later calls only swap in the current list.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio208544));
            } else {
                final PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // The scroll position comes from the activity-private preferences written by
            // savePlaylistState, which are separate from the shared mode preferences.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int topItemIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(topItemIndex);
                }
            }

            // Counterpart of the check in audioServiceConnection: whichever of the two runs once
            // both the list and the service exist plays track 0, then clears the flag.
            if (pendingRefresh && playlist != null && audioService != null) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /*
     * Returns the saved repeat mode, or else that of the current playlist or service.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // The stored name is read with OFF as the default and converted with valueOf, so an
        // unrecognised stored name throws IllegalArgumentException.
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences preferences =
                getSharedPreferences("com.garnotec.ruqyahsyariyyahfullmp3.AudioActivity",
                    Context.MODE_PRIVATE);
        if (preferences != null) {
            repeatMode =
                    Playlist.RepeatMode.valueOf(
                        preferences.getString(
                            "REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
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

    /*
     * Returns the saved shuffle mode, or else that of the current playlist or service.
     */
    private Playlist.PlaybackOrder getShuffleMode() {
        // Same scheme as getRepeatMode, with SEQUENTIAL as the default name under the key
        // "PLAYLIST_MODE".
        Playlist.PlaybackOrder playbackOrder = null;
        final SharedPreferences preferences =
            getSharedPreferences("com.garnotec.ruqyahsyariyyahfullmp3.AudioActivity",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            playbackOrder = Playlist.PlaybackOrder.valueOf(preferences.getString(
                "PLAYLIST_MODE",
                Playlist.PlaybackOrder.SEQUENTIAL.name()));
        }
        if (playbackOrder == null) {
            if (playlist != null) {
                playbackOrder = playlist.playbackOrder;
            } else if (audioService != null) {
                playbackOrder = audioService.getPlaybackOrder();
            } else {
                playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return playbackOrder;
    }

    /*
     * Saves the list position and playback state to the preferences.
     */
    private void savePlaylistState() {
        // -1 means no row is fully visible and is saved as 0. The current track is saved too, and
        // so is the player state, whose name is written without a null check.
        if (layoutManager != null) {
            int topItem =
                layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topItem == -1) {
                topItem = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topItem);
                    if (playlist != null) {
                        // playlist.playerState must not be null here, as its name is written directly.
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

    /*
     * Return a Boolean indicating whether the current playlist is being played.
     */
    private boolean isPlayingCurrentPlaylist() {
        // Only the lists are compared, not the playback state, so a paused or stopped service
        // holding this list still counts.
        return audioService != null
            && playlist != null
            && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * From API 23, changing system settings needs Settings.System.canWrite; earlier releases treat
     * it as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * The time text is left visible after blinking stops so it cannot remain hidden.
     */
    private void stopBlinking() {
        if (blinkHandler != null && currentTimeView != null) {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; PHONE_TYPE_NONE marks a device
     * without a voice radio.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /*
     * Show the refresh icon and animate it. The caller should call
     * hideRefreshIcon to reset the button and animation when its job is done.
     */
    private void showRefreshIcon() {
        // A ProgressBar replaces the refresh icon as a spinner. Before the menu exists the request
        // is remembered, and onCreateOptionsMenu applies it.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /*
     * Hide the refresh icon and stop animating it.
     */
    private void hideRefreshIcon() {
        // A null action view restores the icon, and clearing the flag stops a later menu build
        // from spinning again.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Sets the bar and the time text back to zero.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * The seek bar is looked up anew on each call. It is enabled only while the service holds this
     * list; then it takes the service's duration and position, shows 0:00 for unknown (-1) values,
     * and starts progressUpdater while playing.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no title view is cached, which
                    // happens after playTrack or onStop.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getTitle());
                    }
                    final int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(
                            TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    final int totalDuration = audioService.getDuration();
                    if (totalDuration != -1) {
                        setTotalTimeText(
                            TimeFormatter.format(totalDuration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when this list is the one playing; the
                        // time text follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(
                                TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /*
     * Asks the playlist manager to save the current playlist.
     */
    private void savePlaylist() {
        // The list is published through setCurrentPlaylist before the SAVE intent that names this
        // screen's playlist file.
        final Intent saveIntent = new Intent(
            "com.garnotec.ruqyahsyariyyahfullmp3.Audio208544.PlaylistManager.action.SAVE",
            null,
            this,
            Audio208544_PlaylistManager.class);
        saveIntent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME",
                "Audio208544_playlist.json");
        Audio208544_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Starts the pause blink on the current time.
     */
    private void startBlinking() {
        if (blinkHandler != null) {
            blinkHandler.start();
        }
    }

    @Override
    public void onTrackClick(int position) {
        // A negative position such as RecyclerView.NO_POSITION is ignored.
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onTrackMenu(ContextMenu menu, int position) {
        // Each entry uses a group id for the action and the track position as its item id, which
        // onContextItemSelected reads back. Track info is offered only when the item exists.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACKINFO_GROUP,
                         position,
                         0,
                         R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry shows only on devices with a phone radio, matching the check in
            // setRingtone.
            if (showRingtoneMenu && hasTelephony()) {
                menu.add(CONTEXT_MENU_RINGTONE_GROUP,
                        position,
                        0,
                        R.string.audio_context_menu_ringtone);
            }

            if (showNotificationMenu) {
                menu.add(CONTEXT_MENU_NOTIFICATION_GROUP,
                    position,
                    0,
                    R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmMenu) {
                menu.add(CONTEXT_MENU_ALARM_GROUP,
                    position,
                    0,
                    R.string.audio_context_menu_alarm_sound);
            }

            if (showShareMenu) {
                menu.add(CONTEXT_MENU_SHARE_GROUP,
                        position,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio208544_activity_title);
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings page, the result code is not used; canWriteSettings
        // decides. If writing is now allowed and a request is pending, the storage-permission step
        // follows, otherwise the pending action is dropped.
        if (requestCode == REQUEST_ALLOW_MODIFY) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStorageAndSetRingtone(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        // Play hands the local list to the service and plays its current index, or 0 without a
        // list; nothing happens before the service connects.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                final Intent startServiceIntent =
                    new Intent(audioService.getPlayAction(),
                                null,
                                this,
                                audioService.getClass());
                startServiceIntent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.TRACK_INDEX",
                    playlist != null
                        ? playlist.getCurrentIndex()
                        : 0);
                startServiceIntent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.PLAYER_TYPE", 0);
                startService(startServiceIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(),
                                        null,
                                        this,
                                        audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                                        null,
                                        this,
                                        audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // Previous and next go to the service only while it holds this list. Otherwise they
            // just move the local current index and redraw the rows, without starting playback.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPrevAction(),
                                        null,
                                        this,
                                        audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(),
                                        null,
                                        this,
                                        audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between the two modes, with a toast naming the new one.
            if (getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
                setShuffleMode(
                    Playlist.PlaybackOrder.SHUFFLE,
                    getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(
                    Playlist.PlaybackOrder.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            final Playlist.RepeatMode repeatMode = getRepeatMode();
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(
                        Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(
                        Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(
                        Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean wasHandled = true;

        // The item id is the track position set in onTrackMenu; -1 goes to the superclass.
        final int index = item.getItemId();
        AudioItem selectedItem;

        if (index != -1) {
            switch (item.getGroupId()) {
                // Ringtone, notification and alarm share one chain: write-settings approval when
                // needed, then the storage permission, then setRingtone.
                case CONTEXT_MENU_RINGTONE_GROUP:
                    if (showRingtoneMenu) {
                        if (canWriteSettings()) {
                            requestStorageAndSetRingtone(REQUEST_PERMISSION_SET_RINGTONE_RINGTONE, index);
                        } else {
                            requestWriteSettingsAndSetRingtone(REQUEST_PERMISSION_SET_RINGTONE_RINGTONE, index);
                        }
                    }
                    break;
                case CONTEXT_MENU_NOTIFICATION_GROUP:
                    if (showNotificationMenu) {
                        if (canWriteSettings()) {
                            requestStorageAndSetRingtone(REQUEST_PERMISSION_SET_RINGTONE_NOTIFICATION, index);
                        } else {
                            requestWriteSettingsAndSetRingtone(REQUEST_PERMISSION_SET_RINGTONE_NOTIFICATION, index);
                        }
                    }
                    break;
                case CONTEXT_MENU_ALARM_GROUP:
                    if (showAlarmMenu) {
                        if (canWriteSettings()) {
                            requestStorageAndSetRingtone(REQUEST_PERMISSION_SET_RINGTONE_ALARM, index);
                        } else {
                            requestWriteSettingsAndSetRingtone(REQUEST_PERMISSION_SET_RINGTONE_ALARM, index);
                        }
                    }
                    break;
                case CONTEXT_MENU_SHARE_GROUP:
                    if (showShareMenu) {
                        Intent intent = null;
                        if (playlist != null) {
                            selectedItem = playlist.getItem(index);
                            if (selectedItem != null) {
                                // Shares the same description that describeTrack builds, and falls
                                // back to the app name if it is empty.
                                String audioText = describeTrack(selectedItem);
                                if (audioText.length() == 0) {
                                    audioText = getString(R.string.listening_to,
                                           AppInfo.getAppName(this, themeColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, audioText);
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
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case CONTEXT_MENU_TRACKINFO_GROUP:
                    if (playlist != null) {
                        selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            selectedItem.trackType.isLive();
                            // Only the pending item is recorded here; onPrepareDialog starts the
                            // fetch once the progress dialog appears.
                            pendingTrackInfoItem = selectedItem;
                            showDialog(DIALOG_GET_TRACKINFO);
                        }
                    }
                    break;
                // Queue and plain download differ only in passing true as the last download
                // argument and in the AUTOPLAY extra of the fallback intent. Both skip live
                // streams and items that are not downloadable.
                case CONTEXT_MENU_QUEUE_FOR_DOWNLOAD_GROUP:
                    if (playlist != null) {
                        selectedItem = playlist.getItem(index);
                        if (selectedItem != null
                                && selectedItem.isDownloadable()
                                && !selectedItem.trackType.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.url, false, true);
                            } else {
                                final Intent downloadIntent =
                                        new Intent(
                                            "com.garnotec.ruqyahsyariyyahfullmp3.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                downloadIntent.putExtra(
                                        "com.garnotec.ruqyahsyariyyahfullmp3.extra.FROM_URI",
                                        selectedItem.url);
                                downloadIntent.putExtra(
                                        "com.garnotec.ruqyahsyariyyahfullmp3.extra.AUTOPLAY",
                                        true);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case CONTEXT_MENU_DOWNLOAD_GROUP:
                    if (playlist != null) {
                        selectedItem = playlist.getItem(index);
                        if (selectedItem != null
                               && selectedItem.isDownloadable()
                               && !selectedItem.trackType.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.url, false, false);
                            } else {
                                final Intent downloadIntent =
                                    new Intent(
                                        "com.garnotec.ruqyahsyariyyahfullmp3.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra(
                                    "com.garnotec.ruqyahsyariyyahfullmp3.extra.FROM_URI",
                                    selectedItem.url);
                                downloadIntent.putExtra(
                                    "com.garnotec.ruqyahsyariyyahfullmp3.extra.AUTOPLAY",
                                    false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_CANCEL_DOWNLOAD_GROUP:
                    if (playlist != null && audioCacheService != null) {
                        selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.url);
                        }
                    }
                    break;
                case CONTEXT_MENU_PLAY_GROUP:
                    playTrack(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case CONTEXT_MENU_FORCESTART_DOWNLOAD_GROUP:
                    playTrack(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the row is the current track of the list the
                // service is playing.
                case CONTEXT_MENU_PAUSE_GROUP:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(),
                                                null,
                                                this,
                                                audioService.getClass()));
                    }
                    break;
                case CONTEXT_MENU_STOP_GROUP:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(),
                                                null,
                                                this,
                                                audioService.getClass()));
                    }
                    break;
                case CONTEXT_MENU_PREP_DOWNLOAD_GROUP:
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        // For the current track the player rewinds to 0 as well; in both cases the
                        // cached size is reset to 0 when the cache service is present, and the
                        // rows are redrawn only if something changed.
                        if (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUrl(index), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUrl(index), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_DELETE_DOWNLOAD_GROUP:
                    if (playlist != null) {
                        selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            // Deletes through the connected cache service, or else through a
                            // DELETE intent to AudioCacheService.
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(selectedItem.url);
                            } else {
                                final Intent deleteIntent =
                                    new Intent(
                                        "com.garnotec.ruqyahsyariyyahfullmp3.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent.putExtra(
                                    "com.garnotec.ruqyahsyariyyahfullmp3.extra.FROM_URI",
                                    selectedItem.url);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    wasHandled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            wasHandled = super.onContextItemSelected(item);
        }

        return wasHandled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio208544_activity_title);

        // The control bar is inflated from a stub. An inflated id of -1 keeps the layout's own
        // root id, which onToolbarSwatchReady looks up as R.id.music_controls.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        /* Register control buttons. */
        if (playButton == null) {
            // Every control button sends its click to onClick.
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
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleButton =
            (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        final ImageButton repeatButton =
            (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppInfo.getAppColor(this);
        }

        boolean gettingInfo = false;
        // Restores the track info dialog state, the title line and the refresh flags. The keys
        // must match the ones written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                gettingInfo = true;
            }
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
            startProgressWhenReady =
                savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Only a fresh start, with no saved state, will auto-play the first track.
        pendingRefresh = savedInstanceState == null;

        // When no load is running, an expandable list is reloaded from its saved file with a
        // maximum age of 0 if an info dialog was active, else 86400000 ms (24 hours). A list that
        // cannot expand is built straight from the resource arrays and shown at once.
        if (!Audio208544_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                Playlist.isExpandable(this,
                                      R.array.Audio208544_track_types,
                                      R.array.Audio208544_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long age;
                if (showingTrackInfo || gettingInfo) {
                    age = 0L;
                } else {
                    age = 86400000L;
                }
                loadPlaylistIfStale(age);
            } else {
                final Playlist.PlaylistExpander playlistExpander =
                    new Playlist.PlaylistExpander(this);
                playlistExpander.playlistId = "Audio208544/playlist_684486_517578_208544";
                final Playlist.PlaylistExpander trackExpander =
                    playlistExpander.loadFromResources(this,
                                                   R.array.Audio208544_track_files,
                                                   R.array.Audio208544_track_titles,
                                                   R.array.Audio208544_track_descriptions,
                                                   R.array.Audio208544_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.playbackOrder = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();
                refreshPlaylistView();
            }
        } else {
            // During a load already in progress, no second request is sent; the flags are
            // recomputed only on a fresh start, and the spinner is shown if an expansion is
            // running.
            if (savedInstanceState == null) {
                playlistExpandable =
                    Playlist.isExpandable(this,
                        R.array.Audio208544_track_types,
                        R.array.Audio208544_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio208544_PlaylistManager.isExpanding(this)) {
                showRefreshIcon();
            }
        }
        /* Make volume keys adjust the media stream. */
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Fills the content ad area found by its id.
        AdHelper.loadContentAd(
            this,
            (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation at creation is recorded.
        final Display display =
            ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // The initial colors come from the theme until the toolbar swatch arrives.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Both OK and cancel clear showingTrackInfo so the dialog is not reopened after
            // recreation.
            case DIALOG_TRACKINFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_GET_TRACKINFO:
                // Cancelling the progress dialog cancels the fetch and removes the dialog, so the
                // next showDialog builds a fresh one. It does this only while a task exists.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACKINFO);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        /* Ensure the share action is shown, if configured to do so. */
        if (showShareAction) {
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

        /* Ensure the refresh icon is showing if the playlist can be refreshed. */
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshIcon();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A task still running is cancelled so it cannot show dialogs for a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        if (itemId == R.id.share) {
            /* Share music */
            String nowPlayingText = "";

            // Share text prefers the service's title, unless it is empty or the no_track text,
            // plus the URL when the item shows it. Otherwise it describes the local current item,
            // and as a last resort it names the app.
            if (audioService != null && audioService.hasTrack()) {
                final String title = audioService.getTitle();

                if (title != null
                    && title.length() > 0
                    && !title.equals(getString(R.string.no_track))) {
                    nowPlayingText =
                            getString(R.string.listening_to, title);
                }
                final AudioItem currentItem =
                        audioService.getCurrentItem();

                if (currentItem != null
                    && currentItem.showsUrl()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += currentItem.url;
                }
            } else if (playlist != null
               && playlist.getCurrentIndex() != -1) {
                nowPlayingText = describeTrack(playlist.getCurrentItem());
            }

            if (nowPlayingText.length() == 0) {
                nowPlayingText =
                    getString(R.string.listening_to,
                       AppInfo.getAppName(this, themeColor));
            }

            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            startActivity(intent);
            handled = true;
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                                        null,
                                        this,
                                        audioService.getClass()));
            }
            handled = true;
        } else if (itemId == R.id.refresh) {
            /* Save current state. */
            savePlaylistState();
            // The scroll position is saved before expanding so refreshPlaylistView can restore it
            // when the expanded list arrives.
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
        } else if (itemId == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
        } else if (itemId == R.id.repeat_mode_off) {
            // Repeat choices count as handled only when a list exists; otherwise the superclass
            // receives them.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (itemId == R.id.goto_current_track) {
            // This choice always shows the no_current_track message.
            Toast.makeText(this,
                            R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
            handled = true;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here keeps the scroll position and current track even if the process is killed in
        // the background.
        savePlaylistState();
        configurationRetained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section of the info dialog is shown only when its text is non-empty. Otherwise its
        // heading, divider and text are all hidden, while the title falls back to
        // track_has_no_title.
        if (id == DIALOG_TRACKINFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView infoTextView;
                infoTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (infoTextView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        infoTextView.setText(trackInfoTitle);
                    } else {
                        infoTextView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View infoLabel =
                        trackInfoView.findViewById(R.id.artist_heading);
                View infoLine =
                        trackInfoView.findViewById(R.id.artist_line);
                infoTextView =
                        (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (infoLabel != null) {
                        infoLabel.setVisibility(View.VISIBLE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.VISIBLE);
                    }
                    if (infoTextView != null) {
                        infoTextView.setText(trackInfoArtist);
                        infoTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (infoLabel != null) {
                        infoLabel.setVisibility(View.GONE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.GONE);
                    }
                    if (infoTextView != null) {
                        infoTextView.setVisibility(View.GONE);
                    }
                }
                infoLabel =
                        trackInfoView.findViewById(R.id.album_heading);
                infoLine =
                        trackInfoView.findViewById(R.id.album_line);
                infoTextView =
                        (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (infoLabel != null) {
                        infoLabel.setVisibility(View.VISIBLE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.VISIBLE);
                    }
                    if (infoTextView != null) {
                        infoTextView.setText(trackInfoAlbum);
                        infoTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (infoLabel != null) {
                        infoLabel.setVisibility(View.GONE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.GONE);
                    }
                    if (infoTextView != null) {
                        infoTextView.setVisibility(View.GONE);
                    }
                }
                infoLabel =
                        trackInfoView.findViewById(R.id.year_heading);
                infoLine =
                        trackInfoView.findViewById(R.id.year_line);
                infoTextView =
                        (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (infoLabel != null) {
                        infoLabel.setVisibility(View.VISIBLE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.VISIBLE);
                    }
                    if (infoTextView != null) {
                        infoTextView.setText(trackInfoYear);
                        infoTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (infoLabel != null) {
                        infoLabel.setVisibility(View.GONE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.GONE);
                    }
                    if (infoTextView != null) {
                        infoTextView.setVisibility(View.GONE);
                    }
                }
                infoLabel =
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                infoLine =
                        trackInfoView.findViewById(R.id.shoutcast_line);
                infoTextView =
                        (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (infoLabel != null) {
                        infoLabel.setVisibility(View.VISIBLE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.VISIBLE);
                    }
                    if (infoTextView != null) {
                        infoTextView.setText(trackInfoShoutcast);
                        infoTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (infoLabel != null) {
                        infoLabel.setVisibility(View.GONE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.GONE);
                    }
                    if (infoTextView != null) {
                        infoTextView.setVisibility(View.GONE);
                    }
                }
                infoLabel =
                        trackInfoView.findViewById(R.id.description_heading);
                infoLine =
                        trackInfoView.findViewById(R.id.description_line);
                infoTextView =
                        (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (infoLabel != null) {
                        infoLabel.setVisibility(View.VISIBLE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.VISIBLE);
                    }
                    if (infoTextView != null) {
                        infoTextView.setText(trackInfoDescription);
                        infoTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the dialog lays out; scrolling
                            // earlier would be clamped to an empty view.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (infoLabel != null) {
                        infoLabel.setVisibility(View.GONE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.GONE);
                    }
                    if (infoTextView != null) {
                        infoTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GET_TRACKINFO) {
            // Live streams fetch metadata unless their URL is the one in lastBadHtml, in which
            // case the info shows at once with empty metadata. Assets and files read their tags
            // with a matching task, and a missing item posts a runnable instead of fetching.
            final AudioItem currentItem = pendingTrackInfoItem;
            if (currentItem != null) {
                if (currentItem.trackType.isLive()) {
                    if (hasNewHtml(currentItem.url)) {
                        pendingTrackInfoItem = currentItem;
                        final MetadataFetchTask fetchTask = new MetadataFetchTask(new Audio208544_MetadataCallback(this, currentItem));
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[] {currentItem.url});
                    } else {
                        showTrackInfo(currentItem, StreamMetadata.empty());
                    }
                } else {
                    pendingTrackInfoItem = currentItem;
                    final TrackInfoListener infoListener = new Audio208544_AssetInfoCallback(this, currentItem);
                    if (currentItem.isAsset()) {
                        final AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                        trackInfoTask = assetTask;
                        try {
                            // The asset path joins folder and file name, for example "audio" and
                            // "a.mp3" give "audio/a.mp3"; a null or empty folder leaves just
                            // "a.mp3".
                            String fileName = currentItem.url;
                            String folder = playlist != null ? playlist.folder : null;
                            String path = folder != null && !"".equals(folder)
                                    ? folder + "/" + fileName
                                    : fileName;
                            // openFd can throw if the path is missing or the asset is compressed;
                            // the catch below closes the progress dialog and shows the item's own info.
                            assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio208544_AssetOpenErrorRunnable(this, currentItem));
                            }
                        }
                    } else {
                        final FileInfoTask fileTask = new FileInfoTask(infoListener);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[] {currentItem.url});
                    }
                }
            } else if (handler != null) {
                handler.post(new Audio208544_MissingTrackInfoRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the current shuffle mode.
        final MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            final SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                final MenuItem shuffleItem =
                    subMenu.findItem(
                        getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL
                            ? R.id.shuffle_mode_off
                            : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            final SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                // An unexpected repeat value checks the OFF entry.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int idToCheck;
                switch (repeatMode) {
                    case OFF:
                        idToCheck = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        idToCheck = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        idToCheck = R.id.repeat_mode_all;
                        break;
                    default:
                        idToCheck = R.id.repeat_mode_off;
                        break;
                }
                final MenuItem repeatItem =
                    subMenu.findItem(idToCheck);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // On a grant, the stored track gets the type for that code. An empty result array, which
        // Android sends when the request is interrupted, counts as a denial.
        switch (requestCode) {
            case REQUEST_PERMISSION_SET_RINGTONE_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex,
                                RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_PERMISSION_SET_RINGTONE_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex,
                                RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_PERMISSION_SET_RINGTONE_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex,
                                RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        /* Reset in case they didn't grant permission */
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed on return. An expanded status expands again, and a
        // saved one reloads if it is older than 24 hours.
        if (playlistExpandable) {
            AdHelper.refresh();
            final PlaylistStatus playlistStatus =
                Audio208544_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration instance is being retained.
        configurationRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is written only while a fetch is under way, and the scroll offset only
        // while the info dialog and its view exist.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Register a receiver that only takes broadcasts sent from within this app
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // RECEIVER_NOT_EXPORTED exists from API 33 (TIRAMISU); earlier releases get the plain
        // two-argument registration.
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

        /* Connect to the media service */
        if (!serviceBound && !serviceBindRequested) {
            // serviceBindRequested stops a second bind before the first connects, and onStop
            // resets both flags so the next start binds again.
            serviceBindRequested = true;
            final Intent bindServiceIntent =
                new Intent("com.garnotec.ruqyahsyariyyahfullmp3.audio.action.START",
                            null,
                            this,
                            AudioService.class);
            bindServiceIntent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.PLAYER_TYPE", 0);
            bindService(bindServiceIntent,
                        audioServiceConnection,
                        Context.BIND_AUTO_CREATE);
        }

        /* Register the broadcast receiver from the media service */
        if (audioServiceReceiver == null) {
            // The receivers are registered once per start and unregistered in onStop, so each null
            // check keeps a receiver from being registered twice.
            final IntentFilter broadcastFilter =
                new IntentFilter("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerAppReceiver(audioServiceReceiver,
                                    broadcastFilter);
            }
        }

        /* Register the broadcast receiver from the ringtone service */
        if (setRingtoneReceiver == null) {
            final IntentFilter broadcastFilter =
                new IntentFilter("com.garnotec.ruqyahsyariyyahfullmp3.SetRingtoneService.RINGTONE_SET");
            broadcastFilter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.SetRingtoneService.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerAppReceiver(setRingtoneReceiver,
                                    broadcastFilter);
            }
        }

        /* Register the broadcast receiver from the playlist manager */
        if (playlistManagerReceiver == null) {
            final IntentFilter broadcastFilter =
                new IntentFilter("com.garnotec.ruqyahsyariyyahfullmp3.Audio208544.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastFilter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.Audio208544.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.Audio208544.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastFilter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.Audio208544.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastFilter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.Audio208544.PlaylistManager.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerAppReceiver(playlistManagerReceiver,
                                    broadcastFilter);
            }
        }

        // Controls are refreshed at once in case the service is already connected.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved when leaving, unless a save is already under way.
        if (playlistExpandable && !Audio208544_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        /* Free up the cache task */
        if (cacheSyncTask != null) {
            // The sync task is cancelled and dropped.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        /* Disconnect from the media service and unregister the broadcast receivers. */
        if (serviceBound) {
            // Unbinding resets both flags so onStart can bind again; audioService itself is kept.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        // Cached views are dropped and the spinner stopped, so the next start looks them up and
        // rebuilds cleanly.
        trackTitleView = null;
        seekBar = null;

        hideRefreshIcon();
    }

    @Override
    protected void onToolbarSwatchReady(int darkSwatch, int lightSwatch) {
        // -1 means no dark swatch, so the control bar keeps its background. The light swatch is
        // passed through, and -1 there falls back to the theme color.
        if (darkSwatch != -1) {
            toolbarColor = darkSwatch;
            final LinearLayout musicControlBar =
                (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlBar != null) {
                musicControlBar.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(lightSwatch);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The screen's layout must contain the views this class looks up by id.
        setContentView(R.layout.audio_main);
    }

    /**
     * Receive set ringtone events in the GUI thread
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.garnotec.ruqyahsyariyyahfullmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.garnotec.ruqyahsyariyyahfullmp3.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receive playlist management events in the GUI thread
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // On a loaded list, sameList is computed before the list is replaced and is true when
            // the service holds nothing or holds the same list as the old one. The saved modes are
            // applied to the new list, which is attached, shown and saved again; if sameList, the
            // service is then given the new list directly.
            if ("com.garnotec.ruqyahsyariyyahfullmp3.Audio208544.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                boolean sameList = audioService != null
                    && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getShuffleMode();

                final Playlist loadedPlaylist = Audio208544_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    attachPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // The blink resumes when the newly attached list is the one the paused service
                    // holds.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.garnotec.ruqyahsyariyyahfullmp3.Audio208544.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A list that failed to load is rebuilt by expansion.
                expandPlaylist();
            } else if ("com.garnotec.ruqyahsyariyyahfullmp3.Audio208544.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // An expanded list is handled like a loaded one, without a save, since the expand
                // request asked for saving after expansion; the spinner stops either way.
                boolean sameList = audioService != null
                    && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getShuffleMode();

                final Playlist expandedPlaylist = Audio208544_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    attachPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshIcon();
            } else if (!"com.garnotec.ruqyahsyariyyahfullmp3.Audio208544.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.garnotec.ruqyahsyariyyahfullmp3.Audio208544.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Only ERROR_EXPANDING has an effect, and it stops the spinner. An unrecognised
                // status string throws IllegalArgumentException.
                final String statusString =
                        intent.getStringExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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
     * Handle events from the cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handle progress and state change messages from the media service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Every broadcast is ignored unless the service holds this screen's list.
            if (isPlayingCurrentPlaylist()) {
                if ("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.STATE_CHANGED".equals(action)) {
                    /* Player state has changed, so update appropriate GUI elements. */
                    final String stateName =
                        intent.getStringExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.STATE");
                    intent.getIntExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be present and be a constant of PlaybackState; valueOf
                    // throws on null or an unknown name.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        // Preparing shows the new title and the pause button and zeroes the bar.
                        // Stopped resets the bar, shows play and blanks any real title. Playing
                        // refreshes everything, and Paused starts the blink.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTitle());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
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
                    // Rows are redrawn after every state change so they can reflect the new state.
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.POSITION_CHANGED".equals(action)) {
                    /* Update the seek bar. */
                    if (seekBar != null) {
                        // A missing position extra is taken as 0.
                        int seekPosition =
                            intent.getIntExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.SEEK_POSITION",
                                               0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(
                            TimeFormatter.format(seekPosition));
                    }
                } else if ("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.NOW_PLAYING_TEXT_CHANGED"
                        .equals(action)) {
                    /* Update the now-playing text. */
                    String nowPlayingText =
                        intent.getStringExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track. A text that arrives while the service is
                    // stopped and a real title is shown clears the title instead.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);
                } else if (!"com.garnotec.ruqyahsyariyyahfullmp3.broadcast.TRACK_CHANGED".equals(action)
                        && "com.garnotec.ruqyahsyariyyahfullmp3.broadcast.ERROR".equals(action)) {
                    /* An error occurred. */
                    String errorMessage =
                        intent.getStringExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.ERROR_MESSAGE");
                    // An error message replaces the title line.
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Brings the cache state of the playlist items in line with the files and the player.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, since no constructor assigns it; the loop reads this
         * activity's fields from the background thread.
         */
        Audio208544 activity;

        /**
         * For each item in the local list, the cache entry is brought in line with the files and
         * the player. An auto-delete flag is cleared when storage or the file is missing, a queued
         * item is downloaded when auto-download is on, and a stale PLAYING or STREAMING entry
         * becomes STOPPED. The playing item then gets STREAMING, PLAYING or PAUSED.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean storageAvailable = CacheSettings.isStorageAvailable();
                boolean downloadAllowed = CacheSettings.isAutoDownload();
                if (activity.audioService != null) {
                    boolean isCurrentList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentList
                        ? activity.audioService.getCurrentItem()
                        : AudioItem.empty();
                    int count = activity.playlist.getSize();
                    changed = false;
                    // The loop checks isCancelled on each step so onStop can end it early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.autoDelete
                                        && !(storageAvailable && activity.isCachedFileAvailable(uri))) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLive()) {
                                        activity.audioCacheService.download(item.url, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentList || !isCurrentItem)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item marks the list as changed whenever it is playing or
                            // paused, even if its state was already that value, so the rows are
                            // redrawn.
                            if (isCurrentList && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the auto-delete pass runs.
                    int count = activity.playlist.getSize();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            if (activity.audioCacheService.containsItem(uri)
                                    && activity.audioCacheService.getItem(uri).autoDelete
                                    && !(storageAvailable && activity.isCachedFileAvailable(uri))) {
                                activity.audioCacheService.setItemFlag(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The rows are redrawn only for an uncancelled run that changed something while the
            // list view still exists.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
