/*
 * Drives an audio playlist screen. It builds the track list locally or asks the playlist manager
 * service to load or expand it, shows the list in a RecyclerView through PlaylistAdapter, and
 * sends play, pause, stop, skip and seek requests to a bound AudioService as start-service
 * intents. Broadcast receivers registered in onStart and removed in onStop carry state back; they
 * update the title, seek bar, time labels and buttons, and swap in a newly loaded list that is
 * then handed to the service. Shuffle and repeat choices live in shared preferences and are copied
 * onto both playlists. Context-menu actions can set a track as ringtone, notification or alarm
 * sound after a permission flow, share it, or fetch its metadata into a dialog.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

import com.garnotec.ruqyahsyariyyahfullmp3.Playlist.AdvanceReason;
import com.garnotec.ruqyahsyariyyahfullmp3.Playlist.PlaybackOrder;
import com.garnotec.ruqyahsyariyyahfullmp3.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * Implements the adapter's click and menu callbacks, so a tapped or long-pressed row reaches
 * playTrackAt or onTrackMenu. It also implements the view click listener, so each transport and
 * indicator button wired up in onCreate ends in onClick.
 */
public class Audio208568 extends AndromoActivity
    implements PlaylistAdapter.TrackClickListener,
               PlaylistAdapter.TrackMenuListener,
               View.OnClickListener
{
    private static boolean enabledByDefault = true;
    /**
     * Static, so one checker serves every instance of this screen; isParentReachable asks it with
     * the "material" key.
     */
    private static AndromoActivity.ParentChecker navigationChecker
        = new AndromoActivity.ParentChecker();

    // UI variables.
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private View trackInfoView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Holds a copy only after onToolbarSwatchReady delivers a color other than -1, which it then
     * paints behind the music controls.
     */
    private int toolbarColor;
    /**
     * Built lazily by showToast and then reused, so a quick run of mode changes replaces the text
     * of one toast instead of queuing several.
     */
    private Toast toast = null;
    /**
     * Stays -1 unless onCreate can read the default display, in which case it holds that display's
     * rotation constant.
     */
    private int displayRotation = -1;

    // Dedicated menu items.
    private MenuItem refreshMenuItem;

    // Dialog IDs.
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * IDs for the managed showDialog, onCreateDialog and onPrepareDialog cycle. Preparing the
     * progress dialog starts the metadata lookup, and showTrackInfoDialog later removes it and
     * shows the info dialog.
     */
    static final int DIALOG_GETTING_INFO = 3;

    /**
     * Codes 1 to 3 are passed both to requestPermissions and kept in permissionRequestCode.
     * onRequestPermissionsResult and requestRingtonePermission map them back to media types 1, 2
     * and 4 for setAsMedia.
     */
    private static final int REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen. It is kept apart from codes 1 to 3 so
     * that onActivityResult can tell this return from a permission result.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Maximum age of the playlist cache before the playlist is expanded again.
    private static final long MAX_PLAYLIST_AGE = DateUtils.DAY_IN_MILLIS;

    // Bundle keys.
    private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Keys shared by onSaveInstanceState and onCreate. Each value is read back under the key it
     * was written with, so renaming a key on one side loses that value on restore.
     */
    private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_LAST_BAD_HTML = "LastBad7Html";
    private static final String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_TRACK_INFO_PODCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String BUNDLE_STATUS_TEXT = "StatusText";

    // Track info variables
    String trackTitle;
    /**
     * Fields shown by onPrepareDialog in the info dialog. showTrackInfoDialog fills them for live
     * streams and the tag listener fills them for files; they are saved and restored with the
     * instance state.
     */
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Scroll offset of the info dialog. onSaveInstanceState captures it and onPrepareDialog
     * reapplies it through a posted scrollTo.
     */
    int trackInfoScrollY;
    /**
     * Track whose info lookup is running. The context menu sets it before showDialog, and it is
     * cleared when the lookup ends, fails or is cancelled. It is saved as a parcelable so a
     * recreated activity reopens the progress dialog and runs the lookup again.
     */
    AudioItem pendingTrack;
    /**
     * The running lookup task, kept so that the progress dialog's cancel listener and onDestroy
     * can cancel it with interruption.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Set by TrackDownloadListener.onError for response codes -1 and -3, and compared with a track
     * URL by hasNewHtml. When the two match, the live lookup is skipped and an empty metadata
     * dialog is shown at once. It is volatile so that a write made on one thread is seen on
     * others.
     */
    volatile String lastHtml;
    /**
     * -1 means not read yet; onCreate fills it from AppInfo.getAppColor only in that case, so the
     * value is read at most once per instance.
     */
    int fallbackColor = -1;

    // Permissions.
    private int permissionRequestCode = -1;
    /**
     * State of a pending permission flow: the request code (1 to 3) and, in pendingRingtoneType,
     * the track index taken from the context-menu item ID, which setAsMedia later receives as its
     * first argument. Both are -1 when nothing is pending, and each branch of the flow resets them
     * when it ends.
     */
    private int pendingRingtoneType = -1;

    // Player type.
    private PlayerType playerType = PlayerType.STREAM;

    // Variables to control drawing of the various menu components.
    private boolean startProgressWhenReady;
    /**
     * True when the track resources are expandable; it decides in onCreateOptionsMenu whether the
     * refresh action stays in the menu.
     */
    private boolean needRefresh;
    /**
     * Result of Playlist.isExpandable for this screen's track resources. It gates the load or
     * expand in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * These flags start true and nothing in this class changes them; they gate the context-menu
     * entries and the share action in the toolbar.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    // Service variables.
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, so a second onStart made before onServiceConnected
     * does not bind again; onStop clears it together with serviceBound.
     */
    private boolean serviceBinding = false;
    /**
     * True only on a fresh start without saved state. Whichever of onServiceConnected and
     * refreshPlaylistView first sees both the service and a playlist may start track 0, then
     * clears the flag, so this automatic start happens at most once.
     */
    private boolean pendingRefresh;
    /**
     * Set in onServiceConnected and cleared only in onDestroy; every use checks it for null
     * because broadcasts and clicks can arrive before the binding completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by cacheConnection. When cacheService is non-null, cache actions call it directly;
     * otherwise they are sent to AudioCacheService as start-service intents.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Both receivers are created and registered in onStart only when null, and unregistered and
     * nulled in onStop, so each is registered at most once at a time.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // State variables.
    boolean showingTrackInfo;
    /**
     * Set true by onRetainCustomNonConfigurationInstance and back to false by onPause.
     */
    private boolean retaining;
    /**
     * The list shown in the RecyclerView. It can be replaced by the service's own instance when
     * both hold the same tracks, or by the manager's list after a load or expansion, so code
     * should read the field again instead of keeping a copy.
     */
    private Playlist playlist;
    /**
     * The last text passed to setTrackTitle, kept even when no title view exists and saved across
     * recreation. Stopped-state code compares it with the no-track string to decide whether a
     * stale title is cleared.
     */
    private String statusText;

    // Widget variables.
    private TextView titleView;
    /**
     * Looked up lazily by the setters below; onStop drops titleView and seekBar so that the next
     * update looks them up again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    // Boolean to control the blinking of currentTimeView.
    private boolean blinkVisible = false;

    // Classes for faster UI responses.
    private final Handler handler = new Handler();

    // Loaders, async tasks, etc.
    private CacheRefreshTask cacheTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader loadTask;

    // Manages blinking of currentTimeView.
    private BlinkController blinkTimer = new BlinkController (
        new Runnable ()
        {
            @Override
            public final void run()
            {
                // BlinkController runs this repeatedly while started. Each tick applies the
                // current flag and then flips it, so the time label alternates between visible and
                // invisible while paused. Callers that stop the blinker also force the label
                // visible, because it may have stopped on an invisible tick.
                if (currentTimeView != null)
                {
                    if (blinkVisible)
                        currentTimeView.setVisibility (View.VISIBLE);
                    else
                        currentTimeView.setVisibility (View.INVISIBLE);

                    blinkVisible = !blinkVisible;
                }
            }
        });

    // Variables to handle the rendering of the view.
    private int accentColor = 0xdfffffff;
    /**
     * Defaults until applyColorTheme runs. The accent tints the transport buttons and the time and
     * title text; the icon color tints the shuffle and repeat indicators when they are off.
     */
    private int iconColor = 0xdfffffff;

    // Manages the position of the current track.
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // Polls the service once a second while playing. It reposts itself only while
            // isPlaying is true, so it ends on pause or stop, and updateSeekBar starts it again
            // later.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    // Get the current position and set the progress bar
                    // accordingly.
                    int position;
                    // The service returns -1 when the position is unknown.
                    position = audioService.getPosition();
                    if (position != -1)
                    {
                        // Position and label both come from the same millisecond value. For
                        // example, 75000 moves the bar to 75000 and shows the value TimeFormatter
                        // gives for it.
                        seekBar.setProgress (position);
                        setCurrentTime (TimeFormatter.format (position));
                    }
                    else
                    {
                        // Here the bar receives -1, which SeekBar clamps to its lower bound, and
                        // the label is reset to 0:00.
                        seekBar.setProgress (position);
                        setCurrentTime ("0:00");
                    }

                    // Repeat UI updater if service is playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed (progressUpdater, 1000);
                }
            }
        }
    };

    // Service connections.
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        // Runs when the binding completes. It stores the service, syncs the seek bar and blinker,
        // reconciles this screen's list with the service's list, may start the first track on a
        // fresh launch, and redraws the mode indicators. audioService must be assigned first,
        // because every later step reads it.
        @Override
        public final void onServiceConnected (ComponentName className,
            IBinder serviceBinder)
        {
            // Get the service reference.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
            // updateSeekBar is called next and needs audioService set, because it goes through
            // isPlaylistPlaying.
            serviceBound = true;

            // Update the position of the seek bar, current position, and total
            // time.
            updateSeekBar();

            // If service is paused, start the blinker.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                // Broadcasts sent while the activity was unbound were missed, so a service already
                // paused restarts the blinker here.
                if (blinkTimer != null)
                    blinkTimer.start();
            }

            // Update the playlist when in doubt.
            Playlist refPlaylist;
            // Three cases. If the service has no tracks, it takes this list with auto-play off. If
            // it holds the same tracks, this screen adopts the service's instance so that both
            // share the current index and player state. Otherwise the service keeps its own list
            // untouched.
            if (playlist != null && audioService != null)
            {
                refPlaylist = audioService.getPlaylist();
                // A list of size 0 counts as no list.
                if (refPlaylist == null || refPlaylist.getSize() == 0)
                {
                    audioService.setPlaylist (playlist);
                    // Resets the start index and auto-play so that handing over the list does not
                    // begin playback by itself.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay (false);
                }
                else if (playlist.isSameAs (refPlaylist))
                {
                    // The field now points at the service's instance, and the adapter gets the
                    // same instance below so that row highlights follow the service.
                    playlist = refPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay (false);

                    PlaylistAdapter adapter
                        = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist (refPlaylist);
                }

                // Play something if nothing is being played.
                if (pendingRefresh)
                {
                    // '&&' binds tighter than '||', so this reads: stopped, or paused on a
                    // different list. For example, a stopped service starts track 0, and a service
                    // paused on this same list is left paused.
                    if (audioService.isStopped()
                     || audioService.isPaused()
                     && !playlist.isSameAs (audioService.getPlaylist()))
                        playTrackAt (0);
                    // Cleared even when nothing was started, so later connections never trigger
                    // this automatic start.
                    pendingRefresh = false;
                }
            }

            // Update the shuffle and repeat indicators.
            updateShuffleIndicator (getShuffleMode());
            // The mode getters read the stored preferences, so the indicators show the user's last
            // choice whether or not a playlist exists yet.
            updateRepeatIndicator (getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected (ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its last reference, so the null checks
            // elsewhere still pass after a disconnect.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected (ComponentName className,
            IBinder serviceBinder)
        {
            // The cast assumes the binder came from AudioCacheService and exposes it through
            // serviceRef.
            cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
            cacheBound = true;
            // Points the cache service at this screen's own cache file before anything queries it.
            cacheService.switchCache ("Audio208568_cache.dat");
        }

        @Override
        public final void onServiceDisconnected (ComponentName className)
        {
            cacheBound = false;
            // Forgets the load task together with the connection.
            loadTask = null;
        }
    };

    // AUDIO SERVICE RECEIVER
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Handles state, position, now-playing text and error broadcasts from the playback
         * service. TRACK_CHANGED is also in the registered filter but matches none of the branches
         * below, so it changes nothing.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String stateName;
            AudioService.PlaybackState playerState;     // For the STATE_CHANGED broadcast
            RecyclerView.Adapter adapter;
            String text;                                // For the NOW_PLAYING_TEXT_CHANGED and ERROR broadcasts

            // Broadcasts are ignored unless the service is playing this screen's list, so playback
            // started from another screen leaves these controls alone.
            if (!isPlaylistPlaying())
                return;

            if ("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.STATE_CHANGED".equals (action))
            {
                // The extra must hold an exact PlaybackState constant name, because Enum.valueOf
                // throws on a missing or unknown name.
                stateName = intent.getStringExtra ("com.garnotec.ruqyahsyariyyahfullmp3.extra.STATE");
                intent.getIntExtra ("com.garnotec.ruqyahsyariyyahfullmp3.extra.PLAYER_TYPE", 0);

                // Process the player state change.
                playerState = AudioService.PlaybackState.valueOf (stateName);
                // Each state drives the play/pause buttons, the blinker and the seek bar. Only
                // Paused starts blinking; every other handled state stops it and forces the label
                // visible.
                switch (playerState)
                {
                    // A new track is loading, so the title is taken from the service and the bar
                    // and label go back to zero before the duration is known.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle (audioService.getTitle());
                        updatePlayPauseButtons (true);

                        // Stop the blinking and show the colon.
                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility (View.VISIBLE);
                        }

                        if (seekBar != null)
                            seekBar.setProgress (0);
                        setCurrentTime ("0:00");

                        break;

                    // Reached once the duration exists, so updateSeekBar can set the bar's maximum
                    // and restart the per-second updater.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons (true);

                        // Stop the blinking and show the colon.
                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility (View.VISIBLE);
                        }

                        break;

                    case Paused:
                        updatePlayPauseButtons (false);

                        // Blink the colon while paused.
                        if (blinkTimer != null)
                            blinkTimer.start();

                        break;

                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again before being reset to
                        // zero.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById
                                (R.id.seekbar);
                        }
                        if (seekBar != null)
                            seekBar.setProgress (0);
                        setCurrentTime ("0:00");
                        updatePlayPauseButtons (false);

                        // Stop the blinking and show the colon.
                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility (View.VISIBLE);
                        }

                        // If the current status text is not equal to No Track, clear it.
                        if (statusText != null && !statusText.equals
                            (getString (R.string.no_track)))
                        {
                            // A stale track title is cleared, but the no-track message is left in
                            // place so the user still sees it.
                            setTrackTitle ("");
                        }

                        break;

                    default:
                        break;
                }

                // Give the adapter a poke so that it updates the player state.
                adapter = recyclerView.getAdapter();
                // Rebinds every row so that each row's play-state icon follows the new state.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.POSITION_CHANGED".equals (action))
            {
                if (seekBar != null)
                {
                    // The extra defaults to 0 when it is missing.
                    int position = intent.getIntExtra
                        ("com.garnotec.ruqyahsyariyyahfullmp3.extra.SEEK_POSITION", 0);

                    seekBar.setProgress (position);
                    setCurrentTime (TimeFormatter.format (position));
                }
            }
            else if ("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals (action))
            {
                // Update the current media title.
                text = intent.getStringExtra
                    ("com.garnotec.ruqyahsyariyyahfullmp3.extra.NOW_PLAYING_TEXT");
                // A missing or empty title falls back to the no-track string.
                if (text == null || text.length() == 0)
                    text = getString (R.string.no_track);
                else
                {
                    // Do not set the text if the current state is stopped
                    // and the current status text being displayed now is not No track.
                    if (audioService != null 
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                    && statusText != null && !statusText.equals (getString (R.string.no_track)))
                    {
                        // While stopped, a new title is blanked unless the screen already shows
                        // the no-track message. This keeps the stopped state from showing a track
                        // name.
                        text = "";
                    }
                }
                setTrackTitle (text);
            }
            else if ("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.ERROR".equals (action))
            {
                // Show the error.
                text = intent.getStringExtra ("com.garnotec.ruqyahsyariyyahfullmp3.extra.ERROR_MESSAGE");
                // A null message leaves the current title unchanged.
                if (text != null)
                    setTrackTitle (text);
            }
        }
    }

    // AUDIO CACHE RECEIVER
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    // RINGTONE RECEIVER
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.garnotec.ruqyahsyariyyahfullmp3.SetRingtoneService.RINGTONE_SET".equals (action))
            {}
            else if ("com.garnotec.ruqyahsyariyyahfullmp3.SetRingtoneService.ERROR".equals (action))
            {}
        }
    }

    // PLAYLIST MANAGER
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Reacts to the playlist manager service. A loaded or expanded list replaces the field,
         * gets the stored modes, is synced into the service and redrawn. A failed load starts an
         * expansion, and an expansion error stops the refresh animation.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String statusText;
            PlaylistStatus playlistStatus;
            if ("com.garnotec.ruqyahsyariyyahfullmp3.Audio208568.PlaylistManager.broadcast.PLAYLIST_LOADED".equals (action))
            {
                Playlist refPlaylist;
                // Computed before the field is replaced. It is true when the service has no list
                // or holds the same tracks as the old list, meaning the service was following this
                // screen and should switch to the new list.
                boolean asyncLoaded =
                    (audioService != null
                 && (audioService.getPlaylist() == null
                 || audioService.getPlaylist().isSameAs (playlist)));

                // Apply the current shuffle and repeat modes to the
                // newly-loaded playlist.
                RepeatMode repeatMode = getRepeatMode();
                // Read from preferences before the swap, so the loaded list keeps the user's
                // shuffle and repeat choice instead of whatever was stored with it.
                PlaybackOrder playbackOrder = getShuffleMode();

                // Set up the UI.
                refPlaylist = Audio208568_PlaylistManager.getCurrentPlaylist();
                // A null current list skips the whole update, including the seek-bar refresh.
                if (refPlaylist != null)
                {
                    // From here on every call works on the new instance.
                    playlist = refPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;

                    // Copy the player state and current index.
                    syncServicePlaylist (playlist);

                    // Reuses the adapter if one exists and restores the saved scroll position, and
                    // may also perform the one-time automatic start.
                    refreshPlaylistView();

                    updateShuffleIndicator (getShuffleMode());
                    updateRepeatIndicator (getRepeatMode());

                    // Synchronize the saved playlist.
                    savePlaylist();

                    // Hands the new list to the service again and resets its start index.
                    // syncServicePlaylist above may already have done this.
                    if (asyncLoaded)
                    {
                        audioService.setPlaylist (playlist);
                        audioService.startIndex = 0;
                    }

                    // Update the seekBar.
                    updateSeekBar();

                    // If there is a current track, make sure the UI is in the
                    // paused state if the service is paused.
                    if (audioService != null && isPlaylistPlaying())
                    {
                        // A list loaded while the service is paused brings the blinker back,
                        // matching what the Paused broadcast would have done.
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinkTimer != null)
                                blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.garnotec.ruqyahsyariyyahfullmp3.Audio208568.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals (action))
            {
                // No saved list is available, so one is expanded from the track resources instead.
                expandPlaylist();
            }
            else if ("com.garnotec.ruqyahsyariyyahfullmp3.Audio208568.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals (action))
            {
                // Same steps as a load, except that nothing is saved here (the expand request asks
                // the manager to save afterwards) and the seek bar is not refreshed.
                Playlist refPlaylist;
                // Computed before the field is replaced, for the same reason as in the load
                // branch.
                boolean asyncExpanded =
                    (audioService != null
                 && (audioService.getPlaylist() == null
                 || audioService.getPlaylist().isSameAs (playlist)));

                // Apply the current shuffle and repeat modes to the
                // newly-expanded playlist.
                RepeatMode repeatMode = getRepeatMode();
                // Keeps the user's stored modes on the freshly expanded list.
                PlaybackOrder playbackOrder = getShuffleMode();

                // Set up the UI.
                refPlaylist = Audio208568_PlaylistManager.getCurrentPlaylist();
                if (refPlaylist != null)
                {
                    playlist = refPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;

                    // Copy the player state and current index.
                    syncServicePlaylist (playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator (getShuffleMode());
                    updateRepeatIndicator (getRepeatMode());

                    // Hands the expanded list to the service only when it was following this
                    // screen.
                    if (asyncExpanded)
                    {
                        audioService.setPlaylist (playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Stop the refresh animation.
                stopRefreshAnimation();
            }
            else if ("com.garnotec.ruqyahsyariyyahfullmp3.Audio208568.PlaylistManager.broadcast.PLAYLIST_SAVED".equals (action))
            {}
            else if ("com.garnotec.ruqyahsyariyyahfullmp3.Audio208568.PlaylistManager.broadcast.ERROR".equals (action))
            {
                // Get the status.
                statusText = intent.getStringExtra ("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.STATUS");
                // A null status is ignored. Otherwise the text must name a PlaylistStatus
                // constant, or valueOf throws.
                if (statusText != null)
                {
                    playlistStatus = PlaylistStatus.valueOf (statusText);
                    switch (playlistStatus)
                    {
                        // Only an expansion error needs action here: the spinner started by
                        // expandPlaylist would otherwise keep running.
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
     * Background pass that makes cache entries agree with the cache settings and with what the
     * service is playing. It returns true when any entry changed, so that onPostExecute redraws
     * the list. The activity field must be set before execute, because doInBackground dereferences
     * it without a check.
     */
    final class CacheRefreshTask extends AsyncTask
    {
        /**
         * Explicit reference to the owning activity; the task reads the playlist, the services and
         * the helper methods through it.
         */
        Audio208568 activity;

        @Override
        protected final Object doInBackground (Object[] params)
        {
            boolean b;

            // Without a playlist or a bound cache service there is nothing to reconcile, and the
            // result is false.
            if (activity.playlist != null && activity.cacheService != null)
            {
                String uri;
                CacheItem cacheItem;
                CacheItem.CacheState state;
                boolean isCurrentItemInPlaylist;
                boolean isCurrentItem;
                int size;

                // Get the "keep" and "preload" settings.
                final boolean keep = CacheSettings.isCacheCleanup();
                // Read once before the loop, so a settings change during the pass does not apply
                // until the next run.
                final boolean preload = CacheSettings.isAutoDownload();

                // With a service, the pass also syncs the playing and paused states. Without one,
                // only the auto-delete flags are checked in the loop further down.
                if (activity.audioService != null)
                {
                    // If the playlist and the one in the audio service are
                    // the same, retrieve the current item.
                    isCurrentItemInPlaylist = activity.playlist.isSameAs
                        (activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands in as the
                    // current item.
                    AudioItem currentItem = isCurrentItemInPlaylist
                        ? activity.audioService.getCurrentItem()
                        : AudioItem.empty();

                    // Start the refresh loop.
                    size = activity.playlist.getSize();
                    b = false;
                    // Checks isCancelled on each iteration, so onStop's cancel ends the pass
                    // between items.
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem (i);
                        if (audioItem != null)
                        {
                            uri = audioItem.url;
                            // Marks the one item that should carry a playing, streaming or paused
                            // state.
                            isCurrentItem = audioItem.isSameAs (currentItem);

                            // Get the cache item.
                            if (activity.cacheService.containsItem (uri))
                            {
                                // Only URIs already known to the cache are examined; items never
                                // cached are skipped here.
                                cacheItem = activity.cacheService.getItem (uri);

                                // Check "keep" setting
                                if (cacheItem.autoDelete
                                    && !(keep && activity.isCachedFileAvailable (uri)))
                                {
                                    // Clears the flag when autoDelete is set, unless keep is on
                                    // and the file still exists. For example, autoDelete true and
                                    // keep false clears it; autoDelete true, keep true and the
                                    // file present leaves it.
                                    activity.cacheService.setItemFlag (uri, false);
                                    b = true;
                                }

                                // The state is read from the entry fetched before the flag change
                                // above.
                                state = cacheItem.state;

                                // Check "preload" setting.
                                if (preload && state == CacheItem.CacheState.QUEUED)
                                {
                                    // With preload on, a queued entry is downloaded only if it is
                                    // downloadable and not a live stream. The false arguments
                                    // match those of the no-play download from the context menu.
                                    if (audioItem.isDownloadable()
                                        && !audioItem.trackType.isLive())
                                    {
                                        activity.cacheService.download (audioItem.url, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING)
                                    && (!isCurrentItemInPlaylist || !isCurrentItem))
                                {
                                    // An entry still marked playing or streaming that is not the
                                    // service's current item is reset to stopped. The condition
                                    // equals "not both true" for the two current-item flags.
                                    activity.cacheService.setItemStatus (uri,
                                        CacheItem.CacheState.STOPPED);
                                    b = true;
                                }
                            }

                            // Update the state if the item matches the current
                            // item.
                            if (isCurrentItemInPlaylist && isCurrentItem)
                            {
                                // The service's current item gets STREAMING or PLAYING while
                                // playing, and PAUSED while paused. Any other service state leaves
                                // the entry unchanged.
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setItemStatus (uri,
                                            CacheItem.CacheState.STREAMING);
                                        b = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus (uri,
                                            CacheItem.CacheState.PLAYING);
                                        b = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setItemStatus (uri,
                                        CacheItem.CacheState.PAUSED);
                                    b = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Start the refresh loop.
                    size = activity.playlist.getSize();
                    b = false;
                    // Without a service, only the auto-delete rule above is applied to each item.
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem (i);
                        if (audioItem != null)
                        {
                            uri = audioItem.url;
                            // The same keep rule as above: the flag is cleared unless keep is on
                            // and the cached file is present.
                            if (activity.cacheService.containsItem (uri)
                                && activity.cacheService.getItem (uri).autoDelete
                                && !(keep && activity.isCachedFileAvailable (uri)))
                            {
                                activity.cacheService.setItemFlag (uri, false);
                                b = true;
                            }
                        }
                    }
                }
            }
            else
                b = false;

            // Boxed so that the untyped AsyncTask can pass the flag to onPostExecute.
            return new Boolean (b);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the main thread. It redraws the list only when the pass changed something and
         * was not cancelled.
         */
        @Override
        protected final void onPostExecute (Object result)
        {
            Boolean cacheRefresh;

            cacheRefresh = (Boolean) result;
            // The cast assumes doInBackground always returns a Boolean, which every path above
            // does.
            if (!isCancelled() && cacheRefresh.booleanValue()
                && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter;

                adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Resumes the ringtone flow after the write-settings screen returns. The grant is checked
     * directly and resultCode is not read. Without the grant both pending values are cleared,
     * which ends the flow.
     */
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                // Both values must still be pending. A flow that was reset meanwhile is not
                // resumed.
                if (permissionRequestCode != -1 && pendingRingtoneType != -1)
                    requestRingtonePermission (permissionRequestCode, pendingRingtoneType);
            }
            else
            {
                permissionRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        // Other request codes, and this one too, are always passed on to the base class.
        super.onActivityResult (requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Routes each button by view ID. Play, pause and stop always go to the service. Previous and
     * next go to the service only when it is playing this list; otherwise they move this list's
     * selection locally.
     */
    @Override
    public void onClick (View v)
    {
        int id;
        RecyclerView.Adapter adapter;

        if (v != null)
        {
            // Get the view ID.
            id = v.getId();

            // Play button
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // The service is given this list before the play intent, so the index in the
                    // intent refers to this list.
                    audioService.setPlaylist (playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent (audioService.getPlayAction(), null,
                        Audio208568.this, audioService.getClass());
                    // Starts at the list's current index, or at 0 when there is no list.
                    intent.putExtra ("com.garnotec.ruqyahsyariyyahfullmp3.extra.TRACK_INDEX", playlist != null
                        ? playlist.getCurrentIndex() : 0);
                    intent.putExtra ("com.garnotec.ruqyahsyariyyahfullmp3.extra.PLAYER_TYPE", 0);

                    startService (intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }

            // Pause button
            else if (id == R.id.pause)
            {
                // Each service command is sent as an intent naming the service's own action, so
                // the service handles it in its start-command path.
                if (audioService != null)
                {
                    Intent intent = new Intent (audioService.getPauseAction(), null,
                        Audio208568.this, audioService.getClass());
                    startService (intent);
                }
            }

            // Stop button
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent (audioService.getStopAction(), null,
                        Audio208568.this, audioService.getClass());
                    startService (intent);
                }
            }

            // Prev button
            else if (id == R.id.prev)
            {
                // When the service plays this list, it changes tracks itself. Otherwise only the
                // highlighted row moves and nothing plays.
                if (isPlaylistPlaying())
                {
                    Intent intent = new Intent (audioService.getPrevAction(), null,
                        Audio208568.this, audioService.getClass());
                    startService (intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText (Audio208568.this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            // Next button
            else if (id == R.id.next)
            {
                if (isPlaylistPlaying())
                {
                    Intent intent = new Intent (audioService.getNextAction(), null,
                        Audio208568.this, audioService.getClass());
                    startService (intent);
                }
                else if (playlist != null)
                {
                    // MANUAL tells the playlist that the user asked for the move; the repeat and
                    // shuffle rules in Playlist decide the next index.
                    playlist.advance (AdvanceReason.MANUAL);
                    adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText (Audio208568.this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            // Shuffle indicator button
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles between the two orders. The description string becomes a toast through
                // setShuffleMode.
                if (getShuffleMode() == PlaybackOrder.SEQUENTIAL)
                {
                    setShuffleMode (PlaybackOrder.SHUFFLE,
                        getString (R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode (PlaybackOrder.SEQUENTIAL,
                        getString (R.string.audio_shuffle_is_off));
                }
            }

            // Repeat indicator button
            else if (id == R.id.indicator_repeat)
            {
                RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming each
                // new mode.
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode (RepeatMode.ONE_TRACK,
                            getString (R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode (RepeatMode.ALL_TRACKS,
                            getString (R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode (RepeatMode.OFF,
                            getString (R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item ID carries the track index and the group ID selects the action; an ID of -1 goes to
     * the base class. Every handled group returns true, even when its enabling flag is off.
     */
    @Override
    public boolean onContextItemSelected (MenuItem item)
    {
        int itemId;

        // Get the index from the item ID.
        itemId = item.getItemId();
        if (itemId != -1)
        {
            // Perform the appropriate action.
            switch (item.getGroupId())
            {
                // Group IDs 1 to 4 and 6 match those added in onTrackMenu, and the
                // item ID is the track index. Without the write-settings grant, the settings
                // screen is requested first.
                case 1:     // Ringtone
                    // With the write-settings grant, this goes straight to the storage-permission
                    // step; without it, the settings screen is offered first and onActivityResult
                    // continues from there.
                    if (ringtoneMenuEnabled)
                    {
                        // Set as ringtone
                        if (canWriteSettings())
                        {
                            requestRingtonePermission
                                (REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE,
                                itemId);
                        }
                        else
                        {
                            requestWriteSettingsPermission
                                (REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE,
                                itemId);
                        }
                    }

                    break;

                case 2:     // Notification sound
                    if (notificationMenuEnabled)
                    {
                        // Set as notification sound
                        if (canWriteSettings())
                        {
                            requestRingtonePermission
                                (REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND,
                                itemId);
                        }
                        else
                        {
                            requestWriteSettingsPermission
                                (REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND,
                                itemId);
                        }
                    }

                    break;

                case 3:     // Alarm sound
                    if (alarmMenuEnabled)
                    {
                        // Set as alarm sound
                        if (canWriteSettings())
                        {
                            requestRingtonePermission
                                (REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND,
                                itemId);
                        }
                        else
                        {
                            requestWriteSettingsPermission
                                (REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND,
                                itemId);
                        }
                    }

                    break;

                case 4:     // Share this track.
                    // Builds a text/plain send intent describing the chosen track. It shows a
                    // toast instead when there is no list or no item at that index.
                    if (shareMenuEnabled)
                    {
                        Intent intent = null;
                        String text;
                        AudioItem audioItem;

                        if (playlist != null)
                        {
                            audioItem = playlist.getItem (itemId);
                            if (audioItem != null)
                            {
                                // describeTrack wraps its result in the listening-to string.
                                text = describeTrack (audioItem);
                                if (text.length() == 0)
                                    text = getString (R.string.listening_to, AppInfo.getAppName (this, fallbackColor));

                                // Create the intent.
                                intent = new Intent (Intent.ACTION_SEND);
                                intent.setType ("text/plain");
                                intent.putExtra (Intent.EXTRA_TEXT, text);
                            }
                            else
                                Toast.makeText (Audio208568.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText (Audio208568.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();

                        // If the intent exists, try to start the activity.
                        if (intent != null)
                            startActivity (intent);
                    }

                    break;

                case 6:     // Get the track info.
                    // Only records the track and shows the progress dialog; the lookup itself
                    // starts in onPrepareDialog, which reads pendingTrack.
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem (itemId);
                        if (audioItem != null)
                        {
                            audioItem.trackType.isLive();

                            // Initiate the action.
                            pendingTrack = audioItem;
                            // The lookup task is created when this dialog is prepared, not here.
                            showDialog (DIALOG_GETTING_INFO);
                        }
                    }

                    break;

                // Downloads and then plays. It calls the bound cache service when present;
                // otherwise the same request goes as a DOWNLOAD intent with AUTOPLAY true.
                case 11:    // Download this item.
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem (itemId);
                        if (audioItem != null && audioItem.isDownloadable()
                            && !audioItem.trackType.isLive())
                        {
                            // Start the download.
                            if (cacheService != null)
                            {
                                // Passing true as the third argument matches AUTOPLAY true in the
                                // intent branch below.
                                cacheService.download (audioItem.url, false, true);
                            }
                            else
                            {
                                Intent intent = new Intent ("com.garnotec.ruqyahsyariyyahfullmp3.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra ("com.garnotec.ruqyahsyariyyahfullmp3.extra.FROM_URI", audioItem.url);
                                intent.putExtra ("com.garnotec.ruqyahsyariyyahfullmp3.extra.AUTOPLAY", true);
                                startService (intent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }

                    break;

                // Same as the group above but without playing: false as the third argument, and
                // AUTOPLAY false in the intent.
                case 12:    // Download this item without playing.
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem (itemId);
                        if (audioItem != null && audioItem.isDownloadable()
                            && !audioItem.trackType.isLive())
                        {
                            // Start the download.
                            if (cacheService != null)
                            {
                                cacheService.download (audioItem.url, false, false);
                            }
                            else
                            {
                                Intent intent = new Intent ("com.garnotec.ruqyahsyariyyahfullmp3.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra ("com.garnotec.ruqyahsyariyyahfullmp3.extra.FROM_URI", audioItem.url);
                                intent.putExtra ("com.garnotec.ruqyahsyariyyahfullmp3.extra.AUTOPLAY", false);
                                startService (intent);
                            }
                        }
                    }

                    break;

                case 13:    // Cancel the download.
                    // Cancelling needs the bound cache service; there is no intent fallback for
                    // it.
                    if (playlist != null && cacheService != null)
                    {
                        // Get the cache item from the playlist.
                        AudioItem cacheItem = playlist.getItem (itemId);
                        if (cacheItem != null)
                            cacheService.cancelDownload (cacheItem.url);
                    }

                    break;

                // Groups 14 and 15 both play the chosen index through playTrackAt.
                case 14:    // Play this now.
                    playTrackAt (itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();

                    break;

                case 15:    // Play this now.
                    playTrackAt (itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    
                    break;

                // Acts only when the chosen row is the current index of the list the service is
                // playing. Auto-play is cleared first so the service does not resume by itself.
                case 16:    // Pause
                    // Pause the active item and clear playOnLoad.
                    if (audioService != null && playlist != null
                        && playlist.isSameAs (audioService.getPlaylist())
                        && playlist.isCurrentIndex (itemId))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay (false);
                        Intent intent = new Intent (audioService.getPauseAction(), null,
                            Audio208568.this, audioService.getClass());
                        startService (intent);
                    }

                    break;

                // Same guard as pause: only the current track of the shared list can be stopped
                // from its row.
                case 17:    // Stop
                    // Stop the active item and clear playOnLoad.
                    if (audioService != null && playlist != null
                        && playlist.isSameAs (audioService.getPlaylist())
                        && playlist.isCurrentIndex (itemId))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay (false);
                        Intent intent = new Intent (audioService.getStopAction(), null,
                            Audio208568.this, audioService.getClass());
                        startService (intent);
                    }

                    break;

                // Resets one item. If it is the current track of the shared list, playback seeks
                // to 0 and its cached size is set to 0; otherwise only the cached size is reset.
                // The list is redrawn only when something changed.
                case 18:    // Clear this item.
                    if (audioService != null && playlist != null)
                    {
                        boolean resetTitle;
                        if (playlist.isSameAs (audioService.getPlaylist())
                         && playlist.isCurrentIndex (itemId))
                        {
                            // Clear playOnLoad.
                            audioService.startIndex = 0;
                            audioService.setAutoPlay (false);

                            // Seek back to the beginning.
                            audioService.seekTo (0);

                            // Also clear the cached item.
                            if (cacheService != null)
                                cacheService.setItemSize (playlist.getUrl (itemId), 0);
                            resetTitle = true;
                        }
                        else if (cacheService != null)
                        {
                            // Just clear the cache item.
                            cacheService.setItemSize (playlist.getUrl (itemId), 0);
                            resetTitle = true;
                        }
                        else
                            resetTitle = false;

                        // Update the view.
                        if (resetTitle)
                        {
                            RecyclerView.Adapter adapter
                                = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }

                    break;

                // Deletes the cached file for the item, directly when bound, otherwise through a
                // DELETE intent to the cache service.
                case 19:    // Delete this item.
                    if (playlist != null)
                    {
                        // Delete the item in the cache.
                        AudioItem audioItem = playlist.getItem (itemId);
                        if (audioItem != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteItem (audioItem.url);
                            }
                            else
                            {
                                Intent intent = new Intent ("com.garnotec.ruqyahsyariyyahfullmp3.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra ("com.garnotec.ruqyahsyariyyahfullmp3.extra.FROM_URI", audioItem.url);
                                startService (intent);
                            }
                        }
                    }

                    break;

                default:
                    return super.onContextItemSelected (item);
            }

            // Reached for every handled group, so the base class never sees those items.
            return true;
        }
        else
            return super.onContextItemSelected (item);
    }

    /**
     * Order matters here. The views are wired first, saved state is restored second, and only then
     * is the playlist loaded or built, because that choice reads the restored flags.
     */
    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        ViewStub stub;
        LinearLayout contentAdLayout;

        // The base class sets the content view, so the views looked up below already exist.
        super.onCreate (savedInstanceState);

        // Set the toolbar title.
        setToolbarTitle (R.string.Audio208568_activity_title);

        // Inflate the view stub.
        stub = (ViewStub) findViewById (R.id.music_controls);
        // Puts the music controls layout in the stub. If the stub is missing, the button lookups
        // below return null and are skipped.
        if (stub != null)
        {
            stub.setLayoutResource (R.layout.music_controls);
            // -1 is View.NO_ID, which leaves the inflated layout's own ID in place.
            stub.setInflatedId (-1);
            if (stub.inflate() == null)
                stub.setVisibility (View.GONE);
        }

        // Get the widgets and assign listeners.
        if (playButton == null)
            playButton = (ImageButton) findViewById (R.id.play);
        // The buttons are looked up only when still null, and each click goes to onClick.
        if (playButton != null)
            playButton.setOnClickListener (this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById (R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener (this);
        ImageButton prevButton = (ImageButton) findViewById  (R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener (this);
        ImageButton nextButton = (ImageButton) findViewById  (R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener (this);
        ImageButton shuffleIndicator = (ImageButton) findViewById (R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener (this);
        ImageButton repeatIndicator = (ImageButton) findViewById
                (R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener (this);

        // Get the RecyclerView and its layout manager.
        recyclerView = (RecyclerView) findViewById (R.id.recycler);
        // The recycler is assumed to be in the layout; later code calls it without checking. Fixed
        // size lets RecyclerView skip re-measuring itself when rows change.
        recyclerView.setHasFixedSize (true);
        layoutManager = new LinearLayoutManager (this);
        recyclerView.setLayoutManager (layoutManager);

        // Get the default fallback color.
        if (fallbackColor == -1)
            fallbackColor = AppInfo.getAppColor (this);

        // Restore the saved instance.
        boolean savedTrackInfo = false;
        if (savedInstanceState != null)
        {
            // Use savedTrackInfo to decide how old a loaded playlist may be.
            savedTrackInfo = showingTrackInfo = savedInstanceState.getBoolean
                (BUNDLE_SHOWING_TRACK_INFO);
            // Restores the URL of the last failed live lookup, so a repeat lookup of that URL is
            // still skipped after recreation.
            lastHtml = savedInstanceState.getString (BUNDLE_LAST_BAD_HTML);
            // A non-null pending track means a lookup was running. The managed progress dialog is
            // recreated and prepares a new lookup, and savedTrackInfo becomes true.
            pendingTrack = (AudioItem) savedInstanceState.getParcelable
                (BUNDLE_GETTING_TRACK_INFO);
            if (pendingTrack != null)
                savedTrackInfo = true;
            trackTitle = savedInstanceState.getString
                (BUNDLE_TRACK_INFO_TITLE);
            trackAlbum = savedInstanceState.getString
                (BUNDLE_TRACK_INFO_ALBUM);
            trackArtist = savedInstanceState.getString
                (BUNDLE_TRACK_INFO_ARTIST);
            trackYear = savedInstanceState.getString
                (BUNDLE_TRACK_INFO_YEAR);
            trackShoutcast = savedInstanceState.getString
                (BUNDLE_TRACK_INFO_PODCAST);
            trackDescription = savedInstanceState.getString
                (BUNDLE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt
                (BUNDLE_TRACK_INFO_SCROLL_Y, 0);
            // Restores the title text. setTrackTitle writes it into the view and stores it back
            // into statusText.
            statusText = savedInstanceState.getString (BUNDLE_STATUS_TEXT);

            // Set the title.
            if (statusText != null)
                setTrackTitle (statusText);

            // These three flags decide the refresh animation, the refresh action and the load path
            // below, so they are restored before that choice is made.
            startProgressWhenReady = savedInstanceState.getBoolean
                (BUNDLE_START_PROGRESS_WHEN_ACTION_READY);
            needRefresh = savedInstanceState.getBoolean
                (BUNDLE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean
                (BUNDLE_PLAYLIST_IS_EXPANDABLE);
        }

        // Indicate that a refresh is necessary when there's no saved
        // instance state.
        pendingRefresh = (savedInstanceState == null);

        // Make sure the playlist is not being loaded or expanded.
        if (!Audio208568_PlaylistManager.isLoading (this))
        {
            // Determine whether an expansion is possible.
            playlistExpandable = Playlist.isExpandable
                (this, R.array.Audio208568_track_types, R.array.Audio208568_track_files);
            // An expandable source loads through the manager service; otherwise the list is built
            // locally from the array resources.
            if (playlistExpandable)
            {
                // Trigger a load.
                needRefresh = true;

                long maxPlaylistAge;
                // When the info dialog was showing or a lookup was pending, the load is requested
                // with a maximum age of 0 instead of one day.
                maxPlaylistAge
                    = (showingTrackInfo || savedTrackInfo) ? 0 : MAX_PLAYLIST_AGE;
                loadPlaylistIfStale (maxPlaylistAge);
            }
            else
            {
                // Create the playlist.
                Playlist.PlaylistExpander expander
                    = new Playlist.PlaylistExpander (this);
                // Fixed ID shared with expandPlaylist, so the local and expanded lists count as
                // the same list.
                expander.playlistId = "Audio208568/playlist_684486_517578_208568";
                // Fills the expander from four parallel arrays (files, titles, descriptions,
                // types) and keeps the returned expander.
                expander = expander.loadFromResources (this,
                    R.array.Audio208568_track_files,
                    R.array.Audio208568_track_titles,
                    R.array.Audio208568_track_descriptions,
                    R.array.Audio208568_track_types);
                // The order and repeat mode come from preferences, so the built list starts in the
                // user's last modes.
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.playbackOrder = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                // Records which screen owns the list.
                expander.ownerClassName = getClass().getName();

                // Get the full playlist.
                playlist = expander.build();

                // Display the playlist.
                refreshPlaylistView();
            }

        }
        else
        {
            // Make sure the app knows that the playlist needs to be
            // refreshed.
            if (savedInstanceState == null)
            {
                // While a load is running, only a fresh start recomputes these flags; after
                // recreation the restored values are kept.
                needRefresh = Playlist.isExpandable
                    (this, R.array.Audio208568_track_types, R.array.Audio208568_track_files);
                playlistExpandable = needRefresh;
            }
            // If an expansion is under way, the spinner is started or deferred until the menu
            // exists.
            if (Audio208568_PlaylistManager.isExpanding (this))
            {
                // Start the refresh animation on the refresh action.
                startRefreshAnimation();
            }
        }

        // Let the volume keys control the music stream.
        setVolumeControlStream (AudioManager.STREAM_MUSIC);

        // Load an ad banner.
        contentAdLayout
            = (LinearLayout) findViewById (R.id.contentAdLayout);
        // The banner goes into the content layout if the layout exists.
        AdHelper.loadContentAd (this, contentAdLayout);

        // Determine the rotation.
        WindowManager windowManager
            = (WindowManager) getSystemService (Context.WINDOW_SERVICE);
        // If no display is returned, displayRotation stays -1.
        Display display = windowManager.getDefaultDisplay();
        // Reads the current rotation constant from the display.
        if (display != null)
            displayRotation = display.getRotation();

        // Apply the theme colors.
        applyColorTheme (-1);
    }

    /**
     * Creates the two managed dialogs on first use; the framework caches each one until
     * removeDialog is called for its ID.
     */
    @Override
    protected Dialog onCreateDialog (int id)
    {
        Dialog dialog;
        ProgressDialog progress;

        switch (id)
        {
            case DIALOG_GETTING_INFO:     // Getting info.
                // An indeterminate progress dialog whose cancel stops the lookup.
                progress = new ProgressDialog (this);
                progress.setMessage (getString (R.string.getting_track_info));
                progress.setIndeterminate (true);
                // Cancelling stops the task with interruption, forgets the track, and removes the
                // dialog, so the next showDialog creates and prepares a fresh one.
                progress.setOnCancelListener (new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel (DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel (true);   // True: Interrupt if necessary.
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog (DIALOG_GETTING_INFO);
                        }
                    }
                });
                dialog = progress;
                break;

            case DIALOG_TRACK_INFO:     // Track info.
                LayoutInflater inflater = LayoutInflater.from (this);
                // Kept in a field because onPrepareDialog fills this view and onSaveInstanceState
                // reads its scroll position.
                trackInfoView = inflater.inflate (R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder (this)
                    .setCancelable (true)
                    .setView (trackInfoView)
                    .setPositiveButton (android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        // Clearing the flag on OK or on cancel keeps a closed dialog from being
                        // reopened by onPrepareDialog or restored after recreation.
                        @Override
                        public final void onClick (DialogInterface dialog,
                            int whichButton)
                        {
                            // Clear the flag.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener (new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel (DialogInterface dialog)
                        {
                            // Clear the flag.
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            default:
                dialog = super.onCreateDialog (id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu)
    {
        MenuInflater menuInflater;
        MenuItem shareAction;

        // Menu inflater
        menuInflater = getMenuInflater();

        // Inflate the menu.
        menuInflater.inflate (R.menu.audio_list_options_menu, menu);

        // Hide the share action if necessary.
        if (shareActionEnabled)
        {
            // Pins the share action to the toolbar with a share icon when sharing is enabled.
            shareAction = menu.findItem (R.id.share);
            if (shareAction != null)
            {
                shareAction.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareAction != null)
                {
                    shareAction.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon (R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem (R.id.share);

        // The refresh item is kept only for expandable lists. A spinner that was asked for before
        // the menu existed is started now.
        if (needRefresh)
        {
            // Start the refresh animation on the refresh action.
            refreshMenuItem = menu.findItem (R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        }
        else
        {
            // Remove the refresh action.
            refreshMenuItem = null;
            // Non-expandable lists cannot be refreshed, so the action is removed and the field
            // cleared; the animation helpers then only toggle the deferred flag.
            menu.removeItem (R.id.refresh);
        }

        // Calls the base class's three-argument form with the already inflated menu.
        return super.onCreateOptionsMenu (menuInflater, menu, false);
    }

    /**
     * Builds the long-press menu for one row. The item ID of every entry is the row index, and the
     * group ID selects the action that onContextItemSelected performs: 6 is track info and 1 to 4
     * are ringtone, notification, alarm and share.
     */
    @Override
    public void onTrackMenu (ContextMenu menu, int index)
    {
        // Group 6 is the track-info action.
        int groupId = 6;
        AudioItem audioItem;

        // Create the header.
        if (playlist != null && playlist.isValidIndex (index))
        {
            // If the row has no item, a generic header is used and no info entry is added, but the
            // other entries are still offered.
            audioItem = playlist.getItem (index);
            if (audioItem != null)
            {
                menu.setHeaderTitle (audioItem.title);
                menu.add (groupId, index, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle (R.string.audio_context_menu_title);

            // Create menu items.
            // Ringtone
            if (ringtoneMenuEnabled && hasTelephony())
            {
                // The ringtone entry appears only on devices with telephony; hasTelephony also
                // counts a missing manager as telephony present.
                menu.add (1, index, 0,
                    R.string.audio_context_menu_ringtone);
            }

            // Notification sound
            if (notificationMenuEnabled)
            {
                menu.add (2, index, 0,
                    R.string.audio_context_menu_notification_sound);
            }

            // Alarm sound
            if (alarmMenuEnabled)
            {
                menu.add (3, index, 0,
                    R.string.audio_context_menu_alarm_sound);
            }

            // Share
            if (shareMenuEnabled)
                menu.add (4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Cancels any running lookup and drops the service reference. The binding and receivers are
     * already released in onStop.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Cancel the metadata task.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel (true);    // True: ok to interrupt if necessary.
            trackInfoTask = null;
        }
        // Cleared so that a late listener callback finds no pending track.
        pendingTrack = null;
        audioService = null;
    }

    /**
     * Handles the toolbar actions. The shuffle items and any repeat item chosen without a playlist
     * leave handled false, so the base class also receives them.
     */
    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
        boolean handled = true;
        Intent intent;

        switch (item.getItemId())
        {
            case R.id.share:
                // Create the share intent.
                String text = "";
                // With a loaded service track, the text is "listening to" plus the title (unless
                // it is the no-track string), followed by the URL when the item shows its URL. For
                // example, title T with a shown URL u gives the listening-to text for T, a space,
                // and then u.
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getTitle();
                    if (title != null && title.length() > 0
                        && !title.equals (getString (R.string.no_track)))
                    {
                        text = getString (R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUrl())
                    {
                        if (text.length() > 0)
                            text += " ";
                        text += currentItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    text = describeTrack (playlist.getCurrentItem());
                // An empty text falls back to the listening-to string built around the app name.
                if (text.length() == 0)
                   text = getString (R.string.listening_to, AppInfo.getAppName (this, fallbackColor));
                intent = new Intent (android.content.Intent.ACTION_SEND);
                intent.setType ("text/plain");
                intent.putExtra (android.content.Intent.EXTRA_TEXT, text);
                startActivity (intent);

                break;

            case R.id.stop:
                // Stop the service.
                if (audioService != null)
                {
                    intent = new Intent (audioService.getStopAction(), null,
                            Audio208568.this, audioService.getClass());
                    startService (intent);
                }
                break;

            // Saves the scroll position first, so the rebuilt list reopens at the same row.
            case R.id.refresh:
                // Re-expand the playlist.
                savePlaylistPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.shuffle_mode_on:
                // handled stays false, so the base class also processes these items after the mode
                // is stored.
                setShuffleMode (PlaybackOrder.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode (PlaybackOrder.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                // Repeat modes are applied only when a list exists; otherwise the base class gets
                // the item.
                if (playlist != null)
                    setRepeatMode (RepeatMode.OFF, null);
                else
                    handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode (RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode (RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;

            // This action only shows the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText (this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            default:
                handled = false;
                break;
        }

        // The base class is asked only when this method did not handle the item.
        return handled || super.onOptionsItemSelected (item);
    }

    /**
     * Saves the scroll position, player state and current index on every pause, so they survive
     * even if the process is killed later.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        // Save the current position.
        savePlaylistPosition();

        // Make a note of the retainer.
        retaining = false;
    }

    /**
     * Runs each time a managed dialog is shown. For the info dialog it copies the fields into the
     * view; for the progress dialog it starts the matching lookup task.
     */
    @Override
    protected void onPrepareDialog (int id, Dialog dialog)
    {
        super.onPrepareDialog (id, dialog);
        View headingView;
        View viewLine;
        TextView viewText;

        switch (id)
        {
            case DIALOG_TRACK_INFO:     // Track info.
                // Fills the view only while the flag is set and the view exists. A dialog shown
                // after a cancel or OK therefore keeps its old contents.
                if (showingTrackInfo && trackInfoView != null)
                {
                    // Update the fields.
                    // Title
                    viewText = (TextView) trackInfoView.findViewById (R.id.title_text);
                    if (viewText != null)
                    {
                        // A missing or empty title shows the no-title string, so the title row is
                        // never hidden.
                        if (trackTitle != null && trackTitle.length() > 0)
                            viewText.setText (trackTitle);
                        else
                            viewText.setText (getString (R.string.track_has_no_title));
                    }

                    // Artist
                    headingView = trackInfoView.findViewById  (R.id.artist_heading);
                    viewLine = trackInfoView.findViewById (R.id.artist_line);
                    viewText = (TextView) trackInfoView.findViewById  (R.id.artist_text);
                    // Each optional field shows or hides its heading, separator line and text
                    // together, so no empty heading appears. The same pattern repeats for album,
                    // year, stream details and description.
                    if (trackArtist != null && trackArtist.length() > 0)
                    {
                        if (headingView != null)
                            headingView.setVisibility (View.VISIBLE);
                        if (viewLine != null)
                            viewLine.setVisibility (View.VISIBLE);
                        if (viewText != null)
                        {
                            viewText.setText (trackArtist);
                            viewText.setVisibility (View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility (View.GONE);
                        if (viewLine != null)
                            viewLine.setVisibility (View.GONE);
                        if (viewText != null)
                            viewText.setVisibility (View.GONE);
                    }

                    // Album
                    headingView = trackInfoView.findViewById  (R.id.album_heading);
                    viewLine = trackInfoView.findViewById (R.id.album_line);
                    viewText = (TextView) trackInfoView.findViewById  (R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0)
                    {
                        if (headingView != null)
                            headingView.setVisibility (View.VISIBLE);
                        if (viewLine != null)
                            viewLine.setVisibility (View.VISIBLE);
                        if (viewText != null)
                        {
                            viewText.setText (trackAlbum);
                            viewText.setVisibility (View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility (View.GONE);
                        if (viewLine != null)
                            viewLine.setVisibility (View.GONE);
                        if (viewText != null)
                            viewText.setVisibility (View.GONE);
                    }

                    // Year
                    headingView = trackInfoView.findViewById  (R.id.year_heading);
                    viewLine = trackInfoView.findViewById (R.id.year_line);
                    viewText = (TextView) trackInfoView.findViewById  (R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0)
                    {
                        if (headingView != null)
                            headingView.setVisibility (View.VISIBLE);
                        if (viewLine != null)
                            viewLine.setVisibility (View.VISIBLE);
                        if (viewText != null)
                        {
                            viewText.setText (trackYear);
                            viewText.setVisibility (View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility (View.GONE);
                        if (viewLine != null)
                            viewLine.setVisibility (View.GONE);
                        if (viewText != null)
                            viewText.setVisibility (View.GONE);
                    }

                    // Shoutcast
                    headingView = trackInfoView.findViewById  (R.id.shoutcast_heading);
                    viewLine = trackInfoView.findViewById (R.id.shoutcast_line);
                    viewText = (TextView) trackInfoView.findViewById  (R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0)
                    {
                        if (headingView != null)
                            headingView.setVisibility (View.VISIBLE);
                        if (viewLine != null)
                            viewLine.setVisibility (View.VISIBLE);
                        if (viewText != null)
                        {
                            viewText.setText (trackShoutcast);
                            viewText.setVisibility (View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility (View.GONE);
                        if (viewLine != null)
                            viewLine.setVisibility (View.GONE);
                        if (viewText != null)
                            viewText.setVisibility (View.GONE);
                    }

                    // Description
                    headingView = trackInfoView.findViewById  (R.id.description_heading);
                    viewLine = trackInfoView.findViewById (R.id.description_line);
                    viewText = (TextView) trackInfoView.findViewById  (R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0)
                    {
                        if (headingView != null)
                            headingView.setVisibility (View.VISIBLE);
                        if (viewLine != null)
                            viewLine.setVisibility (View.VISIBLE);
                        if (viewText != null)
                        {
                            viewText.setText (trackDescription);
                            viewText.setVisibility (View.VISIBLE);
                            // Posting the scroll lets it run after layout, when the description's
                            // height is known; an immediate scrollTo would clamp to the unlaid-out
                            // height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById  (R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post (new Runnable ()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo (0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility (View.GONE);
                        if (viewLine != null)
                            viewLine.setVisibility (View.GONE);
                        if (viewText != null)
                            viewText.setVisibility (View.GONE);
                    }
                }

                break;

            // Starts a background metadata lookup for pendingTrack. Live streams use
            // MetadataFetchTask, assets use AssetInfoTask, and other files use FileInfoTask. The
            // stream listener ends in showTrackInfoDialog; the tag listener fills the fields itself.
            case DIALOG_GETTING_INFO:     // Getting info.
            {
                // Copied to a final local because the listeners and the error path capture it.
                final AudioItem trackItem = pendingTrack;
                if (trackItem != null)
                {
                    // Start the task.
                    if (trackItem.trackType.isLive())
                    {
                        // Check for duplicate.
                        if (hasNewHtml (trackItem.url))
                        {
                            // Re-stored so that a recreation during the lookup can resume it.
                            pendingTrack = trackItem;
                            // The listener ends in showTrackInfoDialog on success, or records the
                            // URL on codes -1 and -3.
                            MetadataFetchTask task
                                = new MetadataFetchTask (new TrackDownloadListener (this, trackItem));
                            trackInfoTask = task;
                            task.execute (new String[] {trackItem.url});
                        }
                        else
                            showTrackInfoDialog (trackItem, StreamMetadata.empty());
                    }
                    else
                    {
                        // For files, the tag listener fills the fields itself, so only the task is
                        // kept here.
                        pendingTrack = trackItem;
                        TrackInfoListener listener = new TrackInfoReceiver (this, trackItem);
                        // Assets are opened through the asset manager under the list's folder; any
                        // other URL is read by FileInfoTask.
                        if (trackItem.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask (listener);
                            trackInfoTask = task;

                            try
                            {
                                // Get the file path.
                                String uri = trackItem.url;
                                String folder = playlist != null ? playlist.folder : null;
                                // The path is prefixed with the list's folder when it has one. For
                                // example, folder "audio" and URL "a.mp3" give "audio/a.mp3"; a
                                // null or empty folder leaves the URL unchanged.
                                String path = folder != null && !"".equals (folder)
                                    ? folder + "/" + uri : uri;
                                task.execute (new AssetFileDescriptor[] {getAssets().openFd (path)});
                            }
                            catch (IOException e)
                            {
                                // Admit defeat.
                                e.printStackTrace();
                                // The failed lookup is forgotten and a fallback is posted to the
                                // handler, so the dialog state changes after this prepare call
                                // returns.
                                trackInfoTask = null;
                                pendingTrack = null;
                                if (handler != null)
                                {
                                    // The fallback receives the track that failed to open.
                                    handler.post (new TrackInfoFallback (this, trackItem));
                                }
                            }
                        }
                        else
                        {
                            FileInfoTask task = new FileInfoTask (listener);
                            trackInfoTask = task;
                            task.execute (new String[] {trackItem.url});
                        }
                    }
                }
                else if (handler != null)
                {
                    // Nothing to look up.
                    handler.post (new TrackInfoErrorToast (this));
                }

                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu)
    {
        // Manage the shuffle and repeat modes.
        RepeatMode repeatMode;

        // Ticks the submenu entries that match the stored shuffle and repeat modes, so the menu
        // agrees with the indicators.
        MenuItem shuffleAction = menu.findItem  (R.id.shuffle_mode);
        if (shuffleAction != null)
        {
            // Set the current shuffle mode.
            SubMenu shuffleMenu = shuffleAction.getSubMenu();
            if (shuffleMenu != null)
            {
                MenuItem shuffleChild = shuffleMenu.findItem
                    (getShuffleMode() == PlaybackOrder.SEQUENTIAL
                 ? R.id.shuffle_mode_off
                 : R.id.shuffle_mode_on);
                if (shuffleChild != null)
                    shuffleChild.setChecked (true);
            }
        }

        MenuItem repeatAction = menu.findItem  (R.id.repeat_mode);
        if (repeatAction != null)
        {
            // Set the current repeat mode.
            SubMenu repeatMenu = repeatAction.getSubMenu();
            if (repeatMenu != null)
            {
                int repeatId;
                repeatMode = getRepeatMode();
                // Any mode not listed falls back to ticking "off".
                switch (repeatMode)
                {
                    case OFF:
                        repeatId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;

                    default:
                        repeatId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatChild = repeatMenu.findItem (repeatId);
                if (repeatChild != null)
                    repeatChild.setChecked (true);
            }
        }

        // Call inherited method.
        return super.onPrepareOptionsMenu (menu);
    }

    /**
     * Maps the three codes to media types 1, 2 and 4 and calls setAsMedia only on a grant. A
     * denial or an empty result array does nothing. Unknown codes go to the base class.
     */
    @Override
    public void onRequestPermissionsResult (int requestCode,
        String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
                // Did the user grant the permission request?
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Set as a ringtone.
                    setAsMedia (pendingRingtoneType, 1);
                }

                break;

            case REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND:
                // Did the user grant the permission request?
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Set as a notification sound.
                    setAsMedia (pendingRingtoneType, 2);
                }

                break;

            case REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND:
                // Did the user grant the permission request?
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Set as an alarm sound.
                    setAsMedia (pendingRingtoneType, 4);
                }

                break;

            default:
                super.onRequestPermissionsResult (requestCode, permissions,
                    grantResults);
                break;
        }

        // Reset the request code and pending ringtone type.
        permissionRequestCode = -1;
        // Both pending values are reset on every path, including denial and unknown codes, so a
        // later result cannot act on a stale index.
        pendingRingtoneType = -1;
    }

    /**
     * Runs only for expandable lists. A stored EXPANDED status expands again; SAVED reloads if
     * older than one day; any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Load or expand the playlist if necessary.
        PlaylistStatus playlistStatus;
        if (playlistExpandable)
        {
            // Resume the ad.
            AdHelper.refresh();

            // Get the status.
            playlistStatus = Audio208568_PlaylistManager.getStoredStatus (this);

            // Load or expand.
            if (playlistStatus == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                // The standard one-day maximum age, unlike onCreate, which can pass 0.
                long maxPlaylistAge = MAX_PLAYLIST_AGE;
                loadPlaylistIfStale (maxPlaylistAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState)
    {
        super.onRestoreInstanceState (savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Records that the activity is being kept across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Make a note of the retainer.
        retaining = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the pending lookup, the last failed URL, the info fields, the dialog scroll offset,
     * the menu flags and the title text, matching the keys onCreate reads.
     */
    @Override
    public void onSaveInstanceState (Bundle savedInstanceState)
    {
        View scrollView;

        super.onSaveInstanceState (savedInstanceState);
        // Stored only when a lookup is running; onCreate treats its presence as an open info
        // dialog.
        if (pendingTrack != null)
        {
            savedInstanceState.putParcelable (BUNDLE_GETTING_TRACK_INFO,
                pendingTrack);
        }

        // Save the last-streamed html and the track info.
        savedInstanceState.putString (BUNDLE_LAST_BAD_HTML, lastHtml);
        savedInstanceState.putBoolean (BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is captured only while the info dialog is showing; otherwise the last
        // known value is saved.
        if (showingTrackInfo && trackInfoView != null)
        {
            scrollView = trackInfoView.findViewById  (R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt (BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString (BUNDLE_TRACK_INFO_TITLE, trackTitle);
        savedInstanceState.putString (BUNDLE_TRACK_INFO_ALBUM, trackAlbum);
        savedInstanceState.putString (BUNDLE_TRACK_INFO_ARTIST, trackArtist);
        savedInstanceState.putString (BUNDLE_TRACK_INFO_YEAR, trackYear);
        savedInstanceState.putString (BUNDLE_TRACK_INFO_PODCAST, trackShoutcast);
        savedInstanceState.putString (BUNDLE_TRACK_INFO_DESCRIPTION, trackDescription);

        // Save the flags.
        savedInstanceState.putBoolean (BUNDLE_START_PROGRESS_WHEN_ACTION_READY,
            startProgressWhenReady);
        savedInstanceState.putBoolean (BUNDLE_NEED_REFRESH_ACTION, needRefresh);
        savedInstanceState.putBoolean (BUNDLE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        // Save the status text.
        savedInstanceState.putString (BUNDLE_STATUS_TEXT, statusText);
    }

    /**
     * Register a receiver that only takes broadcasts sent from within this app
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        // From API 33 on, the receiver is registered as not exported; earlier platforms use the
        // two-argument call without a flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

    /**
     * Binds the playback service, registers the three receivers and refreshes the seek bar. The
     * guards make a repeated onStart harmless; onStop undoes each step.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Get the preferred play mode.
        playerType = PodcastPreferences.getDefaultPlayMode (this);

        // Bind the playback service.
        if (!serviceBound)
        {
            // Bind the service if it has not yet been bound.
            if (!serviceBinding)
            {
                // Set before bindService so that a second onStart before the connection completes
                // does not bind again.
                serviceBinding = true;
                // The binding intent carries the START action and player type 0, the same type the
                // play intents use.
                Intent intent = new Intent ("com.garnotec.ruqyahsyariyyahfullmp3.audio.action.START", null,
                    this, AudioService.class);
                intent.putExtra ("com.garnotec.ruqyahsyariyyahfullmp3.extra.PLAYER_TYPE", 0);
                bindService (intent, playbackConnection, 1);
            }
        }

        // Create and register a receiver for the playback service.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter ("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.STATE_CHANGED");
            filter.addAction ("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction ("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.POSITION_CHANGED");
            // TRACK_CHANGED is in the filter even though AudioServiceReceiver has no branch for
            // it.
            filter.addAction ("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.TRACK_CHANGED");
            filter.addAction ("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.ERROR");
            filter.addCategory (Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerAppReceiver(audioServiceReceiver, filter);
        }

        // Create and register a receiver for the ringtone service.
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter ("com.garnotec.ruqyahsyariyyahfullmp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction ("com.garnotec.ruqyahsyariyyahfullmp3.SetRingtoneService.ERROR");
            filter.addCategory (Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerAppReceiver(ringtoneReceiver, filter);
        }

        // Create and register a receiver for the playlist manager.
        if (playlistReceiver == null)
        {
            // Receives every manager outcome: loaded, not loaded, saved, expanded and error.
            IntentFilter filter = new IntentFilter ("com.garnotec.ruqyahsyariyyahfullmp3.Audio208568.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction ("com.garnotec.ruqyahsyariyyahfullmp3.Audio208568.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction ("com.garnotec.ruqyahsyariyyahfullmp3.Audio208568.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction ("com.garnotec.ruqyahsyariyyahfullmp3.Audio208568.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction ("com.garnotec.ruqyahsyariyyahfullmp3.Audio208568.PlaylistManager.broadcast.ERROR");
            filter.addCategory (Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerAppReceiver(playlistReceiver, filter);
        }

        // Update the UI.
        updateSeekBar();
    }

    /**
     * Saves the list unless a save is already running, cancels the cache task, unbinds,
     * unregisters the receivers and drops cached views. Each step is guarded so that a second
     * onStop without an onStart is harmless.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Save the playlist if necessary.
        if (playlistExpandable)
        {
            // Skips starting a second save while one is in progress.
            if (!Audio208568_PlaylistManager.isSaving (this))
                savePlaylist();
        }

        // Cancel a cache refresh task if it is running.
        if (cacheTask != null)
        {
            cacheTask.cancel (true);
            cacheTask = null;
        }

        // Unbind the service.
        if (serviceBound)
        {
            // Both flags are cleared together so the next onStart binds again.
            unbindService (playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister the receivers.
        if (audioServiceReceiver != null)
        {
            unregisterReceiver (audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            unregisterReceiver (ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            unregisterReceiver (playlistReceiver);
            playlistReceiver = null;
        }

        // Dropped so that later updates look the views up again; setting titleView null also lets
        // updateSeekBar rewrite the title.
        titleView = null;
        seekBar = null;

        // Also clears the deferred-start flag, so a restarted activity does not show a stale
        // spinner.
        stopRefreshAnimation();
    }

    /**
     * Receives the toolbar colors. It paints the controls background only for a real color (-1
     * means none) and re-tints the controls with the title color.
     */
    @Override
    protected void onToolbarSwatchReady (int toolbarColor, int textTitleColor)
    {
        LinearLayout controlsLayout;

        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;

            // Set the background color.
            controlsLayout
                = (LinearLayout) findViewById (R.id.music_controls);
            // The controls layout takes the toolbar color so the bar and the controls match.
            if (controlsLayout != null)
                controlsLayout.setBackgroundColor (this.toolbarColor);
        }

        // Set the activity-wide theme.
        applyColorTheme (textTitleColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Negative indexes are ignored; any other index is played through playTrackAt.
     */
    @Override
    public void onTrackClick (int index)
    {
        // Start the selected item.
        if (index >= 0)
        {
            playTrackAt (index);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    protected void setContentView()
    {
        setContentView (R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString (R.string.Audio208568_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent class names
        return getResources().getStringArray
            (R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Asks the shared static checker whether the parent screen can be reached under the
        // "material" key.
        return navigationChecker.isReachable (this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * A textTitleColor of -1 means the accent is read from the toolbar theme; any other value is
     * used as the accent directly. The icon color then comes from the same theme, with the accent
     * as the default.
     */
    private void applyColorTheme(int textTitleColor)
    {
        // Set the accent colors within the activity.
        if (textTitleColor == -1)
        {
            // A resource ID of 0 means the theme attribute is not set, and the current accent is
            // kept.
            int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
                accentColor = ThemeUtils.getThemeColor(ThemeUtils.themeContext(this, toolbarTheme));
        }
        else
            accentColor = textTitleColor;

        // The icon color starts as the accent and is overwritten only when the toolbar theme
        // resolves.
        iconColor = accentColor;

        int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            iconColor = ThemeUtils.getThemeColorOrDefault (ThemeUtils.themeContext
                (this, toolbarTheme), accentColor);

        ImageView imageView;
        TextView timeText;
        TextView nowPlayingText;

        // Play button
        imageView = (ImageView)
            findViewById (R.id.play);
        if (imageView != null)
            imageView.setColorFilter (accentColor,
                PorterDuff.Mode.SRC_IN);

        // Pause button
        imageView = (ImageView)
            findViewById (R.id.pause);
        if (imageView != null)
            imageView.setColorFilter (accentColor,
                PorterDuff.Mode.SRC_IN);

        // .track_title
        nowPlayingText = (TextView)
            findViewById (R.id.track_title);
        if (nowPlayingText != null)
            nowPlayingText.setTextColor (accentColor);

        // .time_current
        timeText = (TextView)
            findViewById (R.id.time_current);
        if (timeText != null)
            timeText.setTextColor (accentColor);

        // Previous button
        imageView = (ImageView)
            findViewById (R.id.prev);
        if (imageView != null)
            imageView.setColorFilter (accentColor,
                PorterDuff.Mode.SRC_IN);

        // Next button
        imageView = (ImageView)
            findViewById (R.id.next);
        if (imageView != null)
            imageView.setColorFilter (accentColor,
                PorterDuff.Mode.SRC_IN);

        // Shuffle and repeat modes
        imageView = (ImageView)
            findViewById (R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter (iconColor,
                PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)
            findViewById (R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter (iconColor,
                PorterDuff.Mode.SRC_IN);

        // .time_total
        timeText = (TextView) findViewById (R.id.time_total);
        if (timeText != null)
            timeText.setTextColor (accentColor);
    }

    /**
     * Asks the manager service to load the saved list file, passing the maximum age in
     * milliseconds. The manager answers with one of the broadcasts handled by
     * PlaylistManagerReceiver.
     */
    private void loadPlaylistIfStale (long playlistAge)
    {
        // Start the service to load the playlist if too old.
        Intent intent = new Intent ("com.garnotec.ruqyahsyariyyahfullmp3.Audio208568.PlaylistManager.action.LOAD", null,
            this, Audio208568_PlaylistManager.class);
        intent.putExtra ("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME",
            "Audio208568_playlist.json");
        // A value of 0 is passed from onCreate while an info dialog or lookup is being restored;
        // otherwise MAX_PLAYLIST_AGE is passed.
        intent.putExtra ("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", playlistAge);
        startService (intent);
    }

    private static String getAnalyticsEventName()
    {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Shows exactly one of play or pause. Pause is shown only when playing is true and the service
     * is playing this list; in every other case play is shown.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean shown = false;

        if (playing && isPlaylistPlaying())
            shown = true;

        // play button
        if (playButton == null)
            playButton = (ImageButton) findViewById (R.id.play);

        if (playButton != null)
        {
            if (shown)
                playButton.setVisibility (View.GONE);
            else
                playButton.setVisibility (View.VISIBLE);
        }

        // pause button
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById (R.id.pause);

        if (pauseButton != null)
        {
            if (shown)
                pauseButton.setVisibility (View.VISIBLE);
            else
                pauseButton.setVisibility (View.GONE);
        }
    }

    // Whether the stream URL differs from the last one looked up.
    private boolean hasNewHtml (String html)
    {
        // A null URL gives false, and any other URL gives true unless it equals lastHtml. For
        // example, with lastHtml null, every non-null URL gives true.
        return html != null && !html.equals (lastHtml);
    }

    // Whether the cached file of the given URI exists.
    private boolean isCachedFileAvailable (String uri)
    {
        // The URI is resolved to a file path through the cache service. A null or empty URI, or no
        // bound service, counts as not available.
        return cacheService != null && uri != null && uri.length() > 0
            && new File (cacheService.getFilePath (uri)).exists();
    }

    /**
     * Builds "listening to" text. The title is followed by a parenthesised artist, album and year,
     * using only the parts present. For example, title T, artist A and album B give "T (A, B)";
     * only a year Y gives "T (Y)". The URL is appended when the item shows it.
     */
    private String describeTrack(AudioItem item)
    {
        String title;
        // A null item or an item with neither title nor URL gives an empty part, which is still
        // wrapped in the listening-to string.
        if (item != null)
        {
            // Get the title.
            title = item.title;
            if (title != null && title.length() > 0)
            {
                // Get the separate parts.
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist
                    = (artist != null && artist.length() > 0);
                boolean haveAlbum
                    = (album != null && album.length() > 0);
                boolean haveYear
                    = (year != null && year.length() > 0);

                if (haveArtist || haveAlbum || haveYear)
                {
                    // Create the title.
                    title += " (";
                    if (haveArtist)
                    {
                        title += artist;
                        if (haveAlbum)
                            title += ", " + album;
                        if (haveYear)
                            title += ", " + year;
                    }
                    else if (haveAlbum)
                    {
                        title += album;
                        if (haveYear)
                            title += ", " + year;
                    }
                    else if (haveYear)
                        title += year;
                    title += ")";
                }

                // Show the URI if necessary.
                if (item.showsUrl())
                {
                    if (title.length() > 0)
                        title += " ";
                    title += item.url;
                }
            }
            else if (item.url != null && item.url.length() > 0)
                title = item.url;
            else
                title = "";
        }
        else
            title = "";

        return getString (R.string.listening_to, title);
    }

    /**
     * Sets the manager's current list to a new expander's build, which carries only the ID, mode
     * and ordering; the track resources go in the intent instead. It then starts the expansion and
     * the refresh spinner.
     */
    private void expandPlaylist()
    {
        // Create the service intent.
        Intent intent = new Intent ("com.garnotec.ruqyahsyariyyahfullmp3.Audio208568.PlaylistManager.action.EXPAND", null, getApplicationContext(),
            Audio208568_PlaylistManager.class);

        // Create the basic playlist expander.
        Playlist.PlaylistExpander expander
            = new Playlist.PlaylistExpander (this);
        // Must match the ID used in onCreate so both builds count as the same list.
        expander.playlistId = "Audio208568/playlist_684486_517578_208568";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.playbackOrder = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        // Update the manager's current playlist.
        Audio208568_PlaylistManager.setCurrentPlaylist (expander.build());

        // Enhance the intent.
        intent.putExtra ("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio208568_track_files);
        // The manager reads the four parallel arrays by resource ID, in the same roles as
        // loadFromResources in onCreate.
        intent.putExtra ("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio208568_track_titles);
        intent.putExtra ("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio208568_track_descriptions);
        intent.putExtra ("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio208568_track_types);
        intent.putExtra ("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME",
            "Audio208568_playlist.json");
        // Asks the manager to save after expanding, which is why the expanded branch of the
        // receiver does not save.
        intent.putExtra ("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Send the intent.
        startService (intent);

        // Start the refresh animation.
        startRefreshAnimation();
    }

    // Copies the service's player state and current index into the new
    // playlist, then hands the playlist to the service.
    private void syncServicePlaylist (Playlist newPlaylist)
    {
        // Does nothing without both a service and a list. When the service has no list, the new
        // one is handed over directly.
        if (audioService != null && newPlaylist != null)
        {
            Playlist refPlaylist = audioService.getPlaylist();
            if (refPlaylist != null)
            {
                Playlist.resetRandom();
                // The callers assign the field before calling, so this compares the service's list
                // with the new list itself. An equal list skips the index copy and only takes the
                // player state.
                if (!refPlaylist.isEqualTo ((Object) playlist))
                {
                    // A service playing different tracks keeps its own list, and nothing is handed
                    // over.
                    if (!refPlaylist.isSameAs (newPlaylist))
                        return;

                    int index = refPlaylist.getCurrentIndex();
                    // The service's index is trusted only if it points at the service's current
                    // item. Otherwise the item is searched for in the new list, first by item and
                    // then by URL. For example, an item at service index 3 that has moved to
                    // position 5 ends up with index 5.
                    if (index == -1 || !AudioItem.areSame (refPlaylist.getItem (index),
                        audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf (currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUrl (currentItem.url);
                        }
                        else
                            index = -1;
                    }

                    // An index not found, -1, leaves the new list's current index unchanged.
                    if (newPlaylist.isValidIndex (index))
                        newPlaylist.setCurrentIndex (index);
                }
                // Copies whether the service is playing, paused or stopped, so the rows draw the
                // right state.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // The start index is reset so the handover does not pick a start position.
            audioService.setPlaylist (newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Selects the index in this list even when playback cannot start. Playback starts only when
     * the adapter has an item at that index and a service is bound.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter;
        adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem (index) : null) != null
            && audioService != null)
        {
            // Gives the service this list with auto-play off, then sends the play intent with the
            // chosen index.
            audioService.setPlaylist (playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay (false);
            Intent intent = new Intent (audioService.getPlayAction(), null,
                Audio208568.this, audioService.getClass());
            intent.putExtra ("com.garnotec.ruqyahsyariyyahfullmp3.extra.TRACK_INDEX", index);
            startService (intent);
            // Dropping the cached title view makes the next updateSeekBar rewrite the title from
            // the service.
            titleView = null;

            // Bind the service if it is not already bound.
            if (!serviceBound)
            {
                serviceBinding = true;
                // Reuses the play intent for binding when the connection is not up yet;
                // onServiceConnected then refreshes the seek bar.
                bindService (intent, playbackConnection, 1);
            }
            else
            {
                // Update the seekBar.
                updateSeekBar();
            }
        }
    }

    /**
     * Creates the adapter on first use or hands it the current list, then restores the saved
     * scroll position. On a fresh start it may also start track 0 once.
     */
    private void refreshPlaylistView()
    {
        PlaylistAdapter adapter;
        SharedPreferences prefs;
        int firstVisibleItem;

        if (recyclerView != null)
        {
            // Create the adapter if necessary.
            if (recyclerView.getAdapter() == null)
            {
                // The activity is passed as both the click and the menu listener.
                recyclerView.setAdapter (new PlaylistAdapter (this,
                    Audio208568.this, Audio208568.this, playlist,
                    R.layout.audio_list_row_audio208568));
            }
            else
            {
                // Otherwise, just manually refresh the data.
                adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist (playlist);
            }

            // Restore the list position from the preferences.
            prefs = getPreferences (MODE_PRIVATE);
            if (prefs != null)
            {
                // Reads the row saved by savePlaylistPosition; 0 when none was saved.
                firstVisibleItem = prefs.getInt ("listIndex", 0);

                if (layoutManager != null)
                    layoutManager.scrollToPosition (firstVisibleItem);
            }

            // Make sure this is done only after the list is shown.
            if (pendingRefresh && playlist != null && audioService != null)
            {
                boolean matching = playlist.isSameAs (audioService.getPlaylist());

                // The same test as in onServiceConnected: play when stopped, or when paused on a
                // different list.
                if (audioService.isStopped()
                 || audioService.isPaused() && !matching)
                {
                    // Start playback.
                    playTrackAt (0);
                }

                // Clear the refresh flag.
                pendingRefresh = false;
            }
        }
    }

    /**
     * Reads the stored order, with SEQUENTIAL as the default. The fallback chain below is used
     * only when the preferences object is null.
     */
    private PlaybackOrder getShuffleMode()
    {
        PlaybackOrder playbackOrder = null;

        // Get the preferred playback order.
        SharedPreferences prefs
            = getSharedPreferences
            ("com.garnotec.ruqyahsyariyyahfullmp3.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            String playbackOrderString = prefs.getString
                ("PLAYLIST_MODE", PlaybackOrder.SEQUENTIAL.name());
            // A stored string must be a PlaybackOrder constant name, or valueOf throws.
            playbackOrder = Playlist.PlaybackOrder.valueOf (playbackOrderString);
        }

        // Get the playback order from the current playlist.
        // Show the sequential mode when there is no playlist.
        if (playbackOrder == null)
        {
            // Fallback order: this list's mode, then the service's, then SEQUENTIAL.
            if (playlist != null)
                playbackOrder = playlist.playbackOrder;
            else if (audioService != null)
                playbackOrder = audioService.getPlaybackOrder();
            else
                playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
        }

        return playbackOrder;
    }

    private RepeatMode getRepeatMode()
    {
        RepeatMode repeatMode = null;

        // Get the preferred repeat mode.
        SharedPreferences prefs
            = getSharedPreferences
            ("com.garnotec.ruqyahsyariyyahfullmp3.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            String modeString = prefs.getString
                ("REPEAT_MODE", RepeatMode.OFF.name());
            // Same rules as the shuffle getter: default OFF, and valueOf throws on an unknown
            // name.
            repeatMode = Playlist.RepeatMode.valueOf (modeString);
        }

        // Get the repeat mode from the current playlist.
        if (repeatMode == null)
        {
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
     * Stores the first fully visible row and, when there is a list, its player state and current
     * index. Nothing is stored without a layout manager.
     */
    private void savePlaylistPosition()
    {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;
        int firstVisibleItem;

        if (layoutManager != null)
        {
            // Get the first visible item.
            firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example in an empty list; 0 is stored instead.
            if (firstVisibleItem == -1)
            {
                firstVisibleItem = 0;
            }

            // Save the list position.
            prefs = getPreferences (MODE_PRIVATE);
            if (prefs != null)
            {
                editor = prefs.edit();
                if (editor != null)
                {
                    // Save the first visible item.
                    editor.putInt ("listIndex", firstVisibleItem);

                    // Save the current playlist's position and player state.
                    if (playlist != null)
                    {
                        editor.putString ("playerState", playlist.playerState.name());
                        editor.putInt ("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Publishes the field as the manager's current list, then asks the manager to write it to the
     * playlist file.
     */
    private void savePlaylist()
    {
        // Create the service intent.
        Intent intent = new Intent ("com.garnotec.ruqyahsyariyyahfullmp3.Audio208568.PlaylistManager.action.SAVE", null, this,
            Audio208568_PlaylistManager.class);
        intent.putExtra ("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME",
            "Audio208568_playlist.json");
        // Must come before startService, because the manager saves whatever current list it holds.
        Audio208568_PlaylistManager.setCurrentPlaylist  (playlist);

        // Send the intent.
        startService (intent);
    }

    private void setTrackTitle(String title)
    {
        // Stored before the view lookup, so the text survives even when the view does not exist
        // yet.
        statusText = title;
        if (titleView == null)
            titleView = (TextView) findViewById (R.id.track_title);
        if (titleView != null)
            titleView.setText (title);
    }

    private void setCurrentTime(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById (R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText (text);
    }

    private void setTotalTime(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById (R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText (text);
    }

    private boolean isPlaylistPlaying()
    {
        // True only when the service holds the same tracks as this list; most broadcast and
        // control paths check this first.
        return (audioService != null && playlist != null &&
            playlist.isSameAs (audioService.getPlaylist()));
    }

    /**
     * Always looks the seek bar up again. When the service plays this list, it sets the maximum,
     * position, times, title and listener and restarts the updater; otherwise it disables the bar.
     */
    private void updateSeekBar()
    {
        // Update the seek bar.
        seekBar = (SeekBar) findViewById  (R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService != null && isPlaylistPlaying())
            {
                // Set the maximum seek length.
                seekBar.setEnabled (true);
                // Without a loaded track the bar is enabled but reset to 0, and the time labels
                // are left unchanged.
                if (audioService.hasTrack())
                {
                    // The service's duration becomes the bar's maximum, so progress values are in
                    // the same units as getPosition.
                    seekBar.setMax (audioService.getDuration());

                    // Set the title if necessary.
                    if (titleView == null)
                        setTrackTitle (audioService.getTitle());

                    // Set the current progress.
                    int position;
                    position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress (position);
                        setCurrentTime (TimeFormatter.format (position));
                    }
                    else
                    {
                        seekBar.setProgress (0);
                        setCurrentTime ("0:00");
                    }

                    // Set the total.
                    position = audioService.getDuration();
                    if (position != -1)
                        setTotalTime (TimeFormatter.format (position));
                    else
                        setTotalTime ("0:00");

                    // Starts the once-a-second updater only while playing; it stops itself when
                    // playback stops.
                    if (audioService.isPlaying())
                        seekBar.postDelayed (progressUpdater, 1000);
                }
                else
                {
                    // Clear the current progress.
                    seekBar.setProgress (0);
                }

                // A new listener replaces the previous one on each call.
                seekBar.setOnSeekBarChangeListener (new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Seek the media.
                        if (fromUser && audioService != null)
                        {
                            // Seeks only when the service plays this list, but the label follows
                            // the thumb either way.
                            if (isPlaylistPlaying())
                                audioService.seekTo (progress);
                            setCurrentTime (TimeFormatter.format (progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch (SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch (SeekBar seekBar)
                    {
                    }
                });

                // Set the status.
                updatePlayPauseButtons (audioService.isPlaying());
            }
            else
            {
                // Disable the seek bar.
                seekBar.setEnabled (false);
            }
        }
    }

    /**
     * Shows a spinner in the refresh action when it exists; otherwise sets startProgressWhenReady
     * so onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation()
    {
        // Animate the refresh item, or do so once it is ready.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView (refreshMenuItem, new android.widget.ProgressBar (this));
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    /**
     * Removes the spinner if the item exists and always clears the deferred flag, so a menu built
     * later does not start it.
     */
    private void stopRefreshAnimation()
    {
        // Stop the refresh item animation.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView (refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the icon color. SHUFFLE keeps the current drawable and
     * tints it with the accent.
     */
    private void updateShuffleIndicator(PlaybackOrder playbackOrder)
    {
        ImageButton imageButton;

        imageButton = (ImageButton)
            findViewById (R.id.indicator_shuffle);
        if (imageButton != null)
        {
            switch (playbackOrder)
            {
                case SEQUENTIAL:
                    imageButton.setImageDrawable (getResources().getDrawable
                        (R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter (iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    imageButton.setColorFilter (accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageButton.setImageDrawable (getResources().getDrawable
                        (R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter (iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the order on this list and, when shuffling, shuffles it. It mirrors the order onto the
     * service's list, stores it in preferences and shows a toast if a description is given.
     */
    private void setShuffleMode(PlaybackOrder playbackOrder,
        String description)
    {
        // Apply shuffle mode to the playlist in this activity.
        if (playlist != null)
        {
            playlist.playbackOrder = playbackOrder;
            if (playbackOrder == PlaybackOrder.SHUFFLE)
                playlist.shuffle();
        }

        // Enforce consistency of shuffle mode across the app.
        Playlist refPlaylist;
        if (audioService != null)
            refPlaylist = audioService.getPlaylist();
        else
            refPlaylist = null;

        if (refPlaylist != null)
        {
            refPlaylist.playbackOrder = playbackOrder;
            if (playbackOrder == PlaybackOrder.SHUFFLE)
            {
                // Randomize only when the reference list does not hold the
                // same items as the one used here.
                if (playlist != null)
                {
                    // The service's list is reshuffled only when it does not match this list,
                    // which avoids shuffling one shared instance twice.
                    if (!refPlaylist.matches (playlist))
                        refPlaylist.shuffle();
                }
                else
                    refPlaylist.shuffle();
            }
        }

        // Update the icon.
        updateShuffleIndicator (playbackOrder);

        // Save the new shuffle mode.
        SharedPreferences prefs = getSharedPreferences
            ("com.garnotec.ruqyahsyariyyahfullmp3.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Stored under the key that getShuffleMode reads, as the enum's name.
                editor.putString ("PLAYLIST_MODE",
                    playbackOrder.name());
                editor.commit();
            }
        }

        // Show a notification if necessary.
        if (description != null && description.length() > 0)
            showToast (description);
    }

    /**
     * OFF shows the plain icon in the icon color. ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain icon, both in the accent.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode)
    {
        ImageView imageView;

        imageView = (ImageView)
            findViewById (R.id.indicator_repeat);
        if (imageView != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    imageView.setImageDrawable (getResources().getDrawable
                        (R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter (iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable (getResources().getDrawable
                        (R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter (accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable (getResources().getDrawable
                        (R.drawable.ic_repeat_black_24dp));
                    // The later SRC_IN filter with the accent replaces this one.
                    imageView.setColorFilter (ThemeUtils.resolveColor (this,
                        R.attr.colorPrimary));
                    imageView.setColorFilter (accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable (getResources().getDrawable
                        (R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter (iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sends the mode to the service and this list, updates the indicator, stores it under the key
     * getRepeatMode reads, and shows a toast if a description is given.
     */
    private void setRepeatMode(RepeatMode repeatMode, String description)
    {
        // Apply repeat mode to the media service.
        if (audioService != null)
            audioService.setRepeatMode (repeatMode);

        // Apply repeat mode to the playlist in this activity.
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator (repeatMode);

        // Save the new repeat mode.
        SharedPreferences prefs = getSharedPreferences
            ("com.garnotec.ruqyahsyariyyahfullmp3.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString ("REPEAT_MODE",
                    repeatMode.name());
                editor.commit();
            }
        }

        // Show a notification if necessary.
        if (description != null && description.length() > 0)
            showToast (description);
    }

    /**
     * Clears the lookup state at once, then posts the dialog work to the handler, so the listener
     * may call it from any thread. A null or empty metadata object shows only the item's title and
     * description.
     */
    void showTrackInfoDialog (final AudioItem refActivityItem, final StreamMetadata metadata)
    {
        // Display the info.
        trackInfoTask = null;
        pendingTrack = null;
        // The handler belongs to the main thread, so the removeDialog and showDialog calls inside
        // run there.
        if (handler != null)
        {
            // Post the dialog showing code to the handler.
            handler.post (new Runnable ()
            {
                @Override
                public final void run()
                {
                    // Remove the old dialog if necessary.
                    removeDialog (DIALOG_GETTING_INFO);

                    // Update the data.
                    final String newline = System.getProperty ("line.separator");
                    if (metadata != null && metadata != StreamMetadata.empty())
                    {
                        // A non-empty song title is placed under the item title after a blank
                        // line. For example, item T and song S give T, a blank line, then S.
                        if (metadata.getSongTitle().length() > 0)
                        {
                            trackTitle = refActivityItem.title
                                + newline + newline
                                + metadata.getSongTitle();
                        }
                        else
                            trackTitle = refActivityItem.title;

                        // A nonzero online counts as online.
                        trackShoutcast = (metadata.online != 0
                            ? getString (R.string.metadata_status_online)
                            : getString (R.string.metadata_status_offline))
                            + newline
                            + getString
                            (R.string.metadata_current_listeners,
                            Integer.valueOf (metadata.currentListeners),
                            Integer.valueOf (metadata.uniqueListeners))
                            + newline
                            + getString (R.string.metadata_peak_listeners,
                            Integer.valueOf (metadata.peakListeners))
                            + newline
                            + getString (R.string.metadata_max_listeners,
                            Integer.valueOf (metadata.maxListeners))
                            + newline
                            + getString (R.string.metadata_bitrate,
                            Integer.valueOf (metadata.bitrate));
                    }
                    else
                    {
                        trackTitle = refActivityItem.title;
                        trackShoutcast = "";
                    }

                    // Streams have no tag fields, so these are cleared and their rows are hidden
                    // by onPrepareDialog.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = refActivityItem.description;
                    // Scroll resets to the top for a new track, and the flag lets onPrepareDialog
                    // fill the view.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog (DIALOG_TRACK_INFO);

                    hasNewHtml (refActivityItem.url);
                }
            });
        }
    }

    /**
     * A missing telephony manager is treated as telephony present; only a phone type of NONE gives
     * false.
     */
    private boolean hasTelephony()
    {
        // Get the telephony manager.
        TelephonyManager manager
            = (TelephonyManager) getSystemService (Context.TELEPHONY_SERVICE);

        // Return a boolean indicating whether telephony is available.
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void showToast (String text)
    {
        if (text != null && text.length() > 0)
        {
            // Create the Toast if necessary.
            if (toast == null)
            {
                // Made once with empty text and then reused by setting new text.
                toast = Toast.makeText (Audio208568.this, "",
                    Toast.LENGTH_SHORT);
            }

            // Display the message.
            if (toast != null)
            {
                toast.setText (text);
                toast.show();
            }
        }
    }

    /**
     * The same click listener serves both buttons, and it tells them apart by the which argument.
     */
    private void showConfirmDialog(String message,
        DialogInterface.OnClickListener positiveListener,
        DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder (this)
            .setMessage (message)
            .setPositiveButton (android.R.string.ok, positiveListener)
            .setNegativeButton (android.R.string.cancel, positiveListener)
            .setOnCancelListener (cancelListener).create().show();
    }

    /**
     * Before Android M, no runtime grant is needed and the result is true.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;

        // Writing system settings needs a special permission from Android M on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite (this);
        }

        return canWrite;
    }

    /**
     * Records the pending code and track index, then offers to open the system write-settings
     * screen for this app. Declining or cancelling clears both values; accepting continues in
     * onActivityResult.
     */
    private void requestWriteSettingsPermission (final int code,
        final int ringtoneType)
    {
        String message;
        DialogInterface.OnClickListener positiveListener;
        DialogInterface.OnCancelListener cancelListener;

        // Note down the request code and pending ringtone type.
        permissionRequestCode = code;
        pendingRingtoneType = ringtoneType;

        // Show the dialog.
        message = getString (R.string.write_settings_permission_request);
        positiveListener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick (DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // Open the settings screen. Processing continues in
                        // the onActivityResult method.
                        Intent intent = new
                            Intent (Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data URI names this app's package, so the settings screen opens on
                        // this app's toggle.
                        intent.setData (Uri.parse
                            ("package:com.garnotec.ruqyahsyariyyahfullmp3"));
                        startActivityForResult (intent,
                            REQUEST_WRITE_SETTINGS);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Return without doing anything.
                        permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };
        // Cancelling by back or outside touch ends the flow like the negative button.
        cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel (DialogInterface dialog)
            {
                // Return without doing anything.
                permissionRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };
        showConfirmDialog (message, positiveListener, cancelListener);
    }

    /**
     * Records the pending code and track index. Without the storage grant it asks, showing a
     * rationale first when the platform suggests one. With the grant it calls setAsMedia at once
     * and resets the pending values.
     */
    private void requestRingtonePermission (final int code,
        final int ringtoneType)
    {
        String message;
        DialogInterface.OnClickListener positiveListener;
        DialogInterface.OnCancelListener cancelListener;

        permissionRequestCode = code;
        pendingRingtoneType = ringtoneType;
        // When the grant is missing, the flow continues in onRequestPermissionsResult, which reads
        // the recorded values.
        if (ContextCompat.checkSelfPermission
            (this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED)
        {
            // The permission is not available yet,
            // but do we need an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale
                (this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                message = getString (R.string.file_save_permission_request);
                positiveListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick (DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the recorded field, which holds the same code as the
                                // argument unless a reset happened in between.
                                ActivityCompat.requestPermissions
                                    (Audio208568.this, new String[]
                                    {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    permissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Return without doing anything.
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };
                cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel (DialogInterface dialog)
                    {
                        // Return without doing anything.
                        permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };
                showConfirmDialog (message, positiveListener, cancelListener);
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions (this, new String[]
                    {Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    code);
            }
        }
        else
        {
            // Permission granted. Do what we need to do.
            switch (code)
            {
                // Codes 1, 2 and 3 map to media types 1, 2 and 4; any other code does nothing.
                case REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
                    // Set as a ringtone.
                    setAsMedia (ringtoneType, 1);

                    break;

                case REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND:
                    // Set as a notification sound.
                    setAsMedia (ringtoneType, 2);

                    break;

                case REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND:
                    // Set as an alarm sound.
                    setAsMedia (ringtoneType, 4);

                    break;

                default:
                    break;
            }

            // Reset the request code and pending ringtone type.
            permissionRequestCode = -1;
            // Reset only on the granted path; the asking paths keep the values for the result
            // callback.
            pendingRingtoneType = -1;
        }
    }

    /**
     * Checks, in order, that storage is mounted, a list exists, the index is valid, the item is
     * not live, and a ringtone is not requested on a device without telephony. Each failed check
     * shows a toast; if all pass, the item, its folder and the type are sent to
     * SetRingtoneService.
     */
    private void setAsMedia (int index, int ringtoneType)
    {
        AudioItem audioItem;

        // Set the track as a ringtone (1), notification sound (2), or alarm sound (4).
        // Make sure the external storage is available.
        if (Environment.MEDIA_MOUNTED.equals (Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                // An invalid index gives a null item and the could-not-get-item toast.
                audioItem = (playlist.isValidIndex (index))
                    ? playlist.getItem (index)
                    : null;
                if (audioItem != null)
                {
                    if (audioItem.trackType.isLive())
                    {
                        Toast.makeText (this,
                            getString (R.string.unable_to_set_live_stream,
                            getRingtoneTypeName (ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == 1)
                    {
                        Toast.makeText (this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Start the service.
                        Intent intent = new Intent (this, SetRingtoneService.class);
                        // The whole item travels as a parcelable extra, with the folder so the
                        // service can resolve asset paths.
                        intent.putExtra ("com.garnotec.ruqyahsyariyyahfullmp3.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra ("com.garnotec.ruqyahsyariyyahfullmp3.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                        intent.putExtra ("com.garnotec.ruqyahsyariyyahfullmp3.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);

                        startService (intent);
                    }
                }
                else
                    Toast.makeText (this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText (this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
        else
        {
            Toast.makeText (this,
                getString (R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName (ringtoneType)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Names a type for the error toasts. Only 1, 2 and 4 are accepted, and any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName (int ringtoneType)
    {
        String name;
        switch (ringtoneType)
        {
            case 1:
                name = getString (R.string.ringtone);
                break;

            case 2:
                name = getString (R.string.notification_sound);
                break;

            case 4:
                name = getString (R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException ("Invalid type: " + ringtoneType);
        }

        return name;
    }

    /**
     * Static nested listener holding an explicit reference to the activity and the item, so
     * success can open the dialog for that item.
     */
    static final class TrackDownloadListener implements MetadataFetchTask.DownloadListener
    {
        final Audio208568 audio;
        final AudioItem item;

        TrackDownloadListener(Audio208568 audio, AudioItem item)
        {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onResult(final StreamMetadata metadata)
        {
            // Success always opens the info dialog, even if the activity has since started another
            // lookup.
            this.audio.showTrackInfoDialog(this.item, metadata);
        }

        @Override
        public final void onError(final String html, final int response)
        {
            // Codes -1 and -3 record the URL so hasNewHtml skips it next time. Every code,
            // including these two, then falls into default and ends; no dialog is shown and
            // pendingTrack is not cleared on this path.
            switch(response)
            {
                case -1:
                case -3:
                {
                    this.audio.lastHtml = html;
                }
                default:
                {
                    break;
                }
            }
        }
    }
}
