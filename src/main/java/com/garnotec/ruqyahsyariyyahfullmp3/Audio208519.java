/*
 * Drives an audio playlist screen: it lists the tracks in a RecyclerView, binds to AudioService
 * for playback state and position, and sends it play, pause, stop, next and previous commands as
 * startService intents. The playlist is either built straight from resource arrays or, when
 * expandable, loaded from or expanded into a JSON file by Audio208519_PlaylistManager, whose
 * broadcasts swap the new playlist in and hand it to the service. Playback state, the now-playing
 * text and playlist results arrive through three receivers that onStart registers and onStop
 * unregisters, along with the service binding. Shuffle and repeat modes live in shared
 * preferences, and per-track context actions cover a track info dialog, ringtone setting after
 * permission checks, sharing and cache downloads.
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

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the transport buttons and as the adapter's track click and
 * track menu listener, so taps on list rows and on the control bar reach the same playTrackAt and
 * context menu code.
 */
public class Audio208519 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    /**
     * Last text given to setTrackTitle. It is saved under STATUS_TEXT, and the Stopped and
     * now-playing handlers compare it with the no_track string to decide whether to blank the
     * title.
     */
    private String statusText;
    //region AudioCacheService
    private AudioCacheService audioCacheService;
    /**
     * Set by cacheConnection when the cache service connects and cleared when it disconnects.
     */
    private boolean cacheServiceBound;
    private CacheLoader pendingPlaylistTask;
    /**
     * On connect, takes the AudioCacheService instance from the binder's serviceRef and switches
     * it to this screen's own cache file. On disconnect it marks the service unbound and drops
     * pendingPlaylistTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.switchCache("Audio208519_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            pendingPlaylistTask = null;
        }
    };
    //endregion AudioCacheService

    //region AudioCacheServiceReceiver
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    //endregion AudioCacheServiceReceiver

    //region AudioService
    private AudioService audioService;
    /**
     * The list of tracks and its linear layout manager. layoutManager also supplies the first
     * fully visible row for savePlaylistPosition, and refreshPlaylistView scrolls it back to that
     * row.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    //endregion AudioService

    //region String variables
    private static final String LAST_BAD_HTML = "LastBad7Html";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate. A key renamed on only
     * one side makes that value come back as its default after recreation.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATUS_TEXT = "StatusText";
    /**
     * getAnalyticsEventName appends this tag to "audio", which gives "audio_event".
     */
    private static final String ANALYTICS_TAG = "_event";
    //endregion String variables

    //region Dialog ids
    static final int DIALOG_SHOW_TRACK_INFO = 2;
    /**
     * Managed dialog ids passed to showDialog. onCreateDialog builds each dialog once, and
     * onPrepareDialog runs before every showing. For DIALOG_GET_TRACK_INFO that preparation step
     * is what starts the background info fetch.
     */
    static final int DIALOG_GET_TRACK_INFO = 3;
    //endregion Dialog ids

    //region CacheSyncTask
    private CacheSyncTask cacheSyncTask;

    /**
     * Background pass that brings the cache service's per-item records in line with the playlist
     * and with what the audio service is doing. It returns whether any record changed, so
     * onPostExecute redraws the list only when needed. onStop cancels it, and the loops check
     * isCancelled to stop early.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio208519 activity;

            @Override
            protected final Object doInBackground(Object[] args) {
                // Becomes true as soon as any cache record is written, and only then does the list
                // get redrawn.
                boolean dataChanged;

                if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                    // Both cache settings are read once per run, so a change made mid-run takes
                    // effect on the next pass.
                    boolean deleteUnused = CacheSettings.isCacheCleanup();
                    boolean download = CacheSettings.isAutoDownload();
                    if (activity.audioService != null) {
                        // When the service holds a different playlist, currentItem becomes
                        // AudioItem.empty(), so no row in this playlist counts as the current one.
                        boolean serviceMatches = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                        AudioItem currentItem = serviceMatches ? activity.audioService.getCurrentItem() : AudioItem.empty();
                        int count = activity.playlist.getSize();
                        dataChanged = false;
                        // The loop guards against null items from getItem and leaves the cache
                        // alone for URLs it has no record of, apart from the current-item status
                        // below.
                        for (int i = 0; i < count && !isCancelled(); i++) {
                            AudioItem item = activity.playlist.getItem(i);
                            if (item != null) {
                                String url = item.url;
                                boolean isCurrentItem = item.isSameAs(currentItem);

                                if (activity.audioCacheService.containsItem(url)) {
                                    CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                    // The autoDelete flag is kept only when cleanup is enabled and
                                    // the cached file exists. For example, with cleanup off the
                                    // flag is always cleared, and with cleanup on it is cleared
                                    // only when the file is missing.
                                    if (cacheItem.autoDelete && !(deleteUnused && activity.isCachedFileExisting(url))) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        dataChanged = true;
                                    }

                                    CacheItem.CacheState cacheStatus = cacheItem.state;
                                    // Queued items are downloaded only when auto-download is on
                                    // and the item is downloadable and not a live stream. Live
                                    // tracks stay queued.
                                    if (download && (cacheStatus == CacheItem.CacheState.QUEUED)) {
                                        if (item.isDownloadable() && !item.trackType.isLive()) {
                                            activity.audioCacheService.download(item.url, false, false);
                                        }
                                    }
                                    else if (((cacheStatus == CacheItem.CacheState.PLAYING) || (cacheStatus == CacheItem.CacheState.STREAMING))
                                            && (!serviceMatches || !isCurrentItem)) {
                                        // A PLAYING or STREAMING state on an item that is not the
                                        // service's current item is reset to STOPPED. This way at
                                        // most one row shows as active.
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        dataChanged = true;
                                    }
                                }

                                // The current item's cache state is refreshed from the live
                                // service state: STREAMING or PLAYING while playing, PAUSED while
                                // paused. In any other state, such as stopped, its record is left
                                // as it is.
                                if (serviceMatches && isCurrentItem) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                            dataChanged = true;
                                        }
                                        else {
                                            activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                            dataChanged = true;
                                        }
                                    }
                                    else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                        dataChanged = true;
                                    }
                                }
                            }
                        }
                    }
                    else {
                        // Without a bound audio service nothing counts as current, so only the
                        // autoDelete flag pass runs.
                        int count = activity.playlist.getSize();
                        dataChanged = false;
                        for (int i = 0; i < count && !isCancelled(); i++) {
                            AudioItem item = activity.playlist.getItem(i);
                            if (item != null) {
                                String url = item.url;
                                if (activity.audioCacheService.containsItem(url) && activity.audioCacheService.getItem(url).autoDelete
                                        && !(deleteUnused && activity.isCachedFileExisting(url))) {
                                    activity.audioCacheService.setItemFlag(url, false);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    if (activity.playlist != null) {
                        AudioCacheService service = activity.audioCacheService;
                    }
                    dataChanged = false;
                }

                // Boxed so that onPostExecute can unbox it from the generic Object result.
                return new Boolean(dataChanged);
            }

    @Override
    protected final void onCancelled () {
        }

    @Override
    protected final void onPostExecute(Object result) {
        // Runs on the UI thread. The adapter is notified only when the task was not cancelled,
        // something changed and the list view exists.
        Boolean dataChanged = (Boolean)result;

            if (!isCancelled() && dataChanged && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    //endregion CacheSyncTask

    //region Color variables
    private int activeColor = 0xDFFFFFFF;
    /**
     * Starts equal to activeColor. applyToolbarColors recomputes both from the toolbar theme or
     * from the swatch text color before the controls are tinted.
     */
    private int inactiveColor = activeColor;
    //endregion Color variables

    //region Playlist variables
    private Playlist playlist;
    /**
     * True when the resource track list has to be expanded by the playlist manager rather than
     * built directly. It decides between the load, expand and save paths in onCreate, onRestart
     * and onStop, and it is kept across recreation.
     */
    private boolean playlistExpandable;
    //endregion Playlist variables

    //region PlaylistManagerReceiver variables
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Handles the playlist manager's results. A loaded or expanded playlist replaces the screen's
     * playlist, gets the stored shuffle and repeat modes, goes to the service and redraws the
     * list. A playlist that could not be loaded starts an expansion, and an expansion error stops
     * the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean serviceMatches;

            // PLAYLIST_LOADED: the saved JSON playlist was accepted.
            if ("com.garnotec.ruqyahsyariyyahfullmp3.Audio208519.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // serviceMatches is computed before the playlist field is replaced. It is true
                // when a service is bound and holds either no playlist or one that isSameAs the
                // old playlist, and only then is the service told to switch to the new one below.
                serviceMatches = true;
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist))) {
                    serviceMatches = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getShuffleMode();

                // The manager hands the result over through a static current-playlist slot rather
                // than through the intent. A null here leaves the old playlist in place.
                Playlist loadedPlaylist = Audio208519_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Shuffle and repeat are taken from preferences rather than from the loaded
                    // file, so the user's latest choice wins over the saved copy.
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    applyPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the freshly loaded playlist back through the manager, which also puts
                    // it in the manager's static slot.
                    savePlaylist();

                    // applyPlaylistToService may have returned early without handing over the
                    // playlist, so a matching service gets it here unconditionally.
                    if (serviceMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();
                    // The service may already be paused on this playlist when the load completes.
                    // The blink is then started here, because no Paused broadcast will arrive to
                    // start it.
                    if ((audioService != null) && (isServicePlayingPlaylist()) && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
            }
            else if ("com.garnotec.ruqyahsyariyyahfullmp3.Audio208519.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // PLAYLIST_NOT_LOADED, for example when the saved file is older than the requested
                // maximum age: the list is rebuilt by expanding from resources.
                expandPlaylist();
            }
            else if ("com.garnotec.ruqyahsyariyyahfullmp3.Audio208519.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // PLAYLIST_EXPANDED follows the same steps as a load but does not save, because
                // expandPlaylist asked the manager to save after expanding.
                serviceMatches = true;
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist))) {
                    serviceMatches = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getShuffleMode();

                Playlist loadedPlaylist = Audio208519_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    applyPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (serviceMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner is hidden even when no playlist was returned, so a finished
                // expansion never leaves it running.
                hideRefreshAction();
            }
            else if ("com.garnotec.ruqyahsyariyyahfullmp3.Audio208519.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.garnotec.ruqyahsyariyyahfullmp3.Audio208519.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus) {
                        // Only an expansion error affects the screen: it stops the refresh
                        // spinner. Other errors leave the current playlist shown.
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
    //endregion PlaylistManagerReceiver variables

    //region AudioService variables
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One reused Toast, so rapid shuffle or repeat changes replace the visible message instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Control bar views looked up lazily with findViewById. onStop and playTrackAt set some of
     * them to null so that the next use looks them up again.
     */
    private TextView currentTimeView;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * serviceBound is true between onServiceConnected and unbinding. serviceBindRequested blocks a
     * second bindService call while a bind is pending; onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;
    //endregion AudioService variables

    //region SetRingtoneReceiver variables

    private boolean ringtoneMenuEnabled = true;
    /**
     * Switches for the track context menu entries. onContextItemSelected checks the same flags
     * again before acting on a selection.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Decides in onCreateOptionsMenu whether the share action stays in the menu, always shown as
     * an action, or is removed.
     */
    private boolean shareActionVisible = true;

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garnotec.ruqyahsyariyyahfullmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.garnotec.ruqyahsyariyyahfullmp3.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    /**
     * Registered in onStart and unregistered in onStop; null means not currently registered.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    //endregion SetRingtoneReceiver variables

    //region AudioServiceReceiver
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Every broadcast is ignored unless the bound service is playing this screen's playlist,
         * so another audio screen's playback never changes these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (isServicePlayingPlaylist()) {
                if ("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.STATE_CHANGED".equals(action)) {
                    String playbackStateName = intent.getStringExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.STATE");
                    intent.getIntExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.PLAYER_TYPE", 0);

                    // The state name from the extra is mapped back to the enum with valueOf. Each
                    // case sets the play/pause buttons, the seek bar and the blinking of the
                    // elapsed time to match the state.
                    switch (AudioService.PlaybackState.valueOf(playbackStateName)) {
                        // Preparing resets the seek bar and elapsed time to zero and shows the
                        // pause button ahead of playback. The blink is stopped and the time view
                        // made visible again, because the blink may have left it hidden.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTitle());
                            }
                            updatePlayPauseButtons(true);
                            if ((blinkTask != null) && (currentTimeView != null)) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        // Stopped looks the seek bar up again because onStop sets it to null.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if ((blinkTask != null) && (currentTimeView != null)) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is blanked only when it shows a real track title. The
                            // no_track placeholder is left in place.
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if ((blinkTask != null) && (currentTimeView != null)) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Paused makes the elapsed time blink until playback resumes or stops.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                            break;

                        default:
                            break;
                    }
                    // Rows show per-track play state, so the whole list is redrawn after every
                    // state change.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position uses the same units as getDuration, which updateSeekBar
                        // sets as the bar's maximum.
                        int progress = intent.getIntExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(progress);
                        setCurrentTime(formatTimeLabel(progress));
                    }
                }
                else if ("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String newStatusText = intent.getStringExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.NOW_PLAYING_TEXT");

                    // Empty or missing text becomes the no_track string. A real title that arrives
                    // while the service is stopped becomes "" when the screen currently shows a
                    // real title rather than the no_track string.
                    if ((newStatusText == null) || (newStatusText.length() == 0)) {
                        newStatusText = getString(R.string.no_track);
                    }
                    else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            newStatusText = "";
                        }
                    }
                    setTrackTitle(newStatusText);
                }
                else if ("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.ERROR".equals(action)) {
                    // Errors replace the track title with the service's message, and the message
                    // stays until the next title update.
                    String message = intent.getStringExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }
    //endregion AudioServiceReceiver

    //region Other variables
    private int toolbarColor;

    /**
     * -1 until onCreate records the display rotation.
     */
    private int lastRotation = -1;

    /**
     * Binding callback for AudioService. On connect it syncs the seek bar and blink state, then
     * reconciles playlists: a non-empty service playlist that isSameAs this one is adopted,
     * instance included, so both sides share one object. An empty or missing service playlist is
     * replaced with this one. A different non-empty playlist is left alone.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // The seek bar can only show position and duration once the service is known, which
            // makes this the first point where updateSeekBar does anything.
            updateSeekBar();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Adopting the service's instance keeps its current index and player state, and
                // the adapter is pointed at that same object so the rows reflect it.
                if ((servicePlaylist != null) && (servicePlaylist.getSize() != 0)) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Continue with the playlist already in the service
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // Service didn't have one yet, so send it ours
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // On a fresh launch, playback starts at track 0 once the service is bound, if the
                // service is stopped, or paused on another playlist.
                if (refreshOnResume) {
                    // The autoplay check also runs in refreshPlaylistView, because the playlist
                    // and the service binding can be ready in either order. Whichever of the two
                    // runs with both present plays track 0 and clears refreshOnResume, so it
                    // happens once per fresh launch.
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrackAt(0);
                    }
                    refreshOnResume = false;
                }
            }
            // Indicators are redrawn from preferences, which are the source of truth for both
            // modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared. audioService keeps the old reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    //endregion Other variables

    //region TrackInfo variables
    private View trackInfoView;
    /**
     * Track info dialog contents. setTrackInfoText fills them, onPrepareDialog reads them, and
     * they are saved and restored with the instance so the dialog survives recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is wanted. onPrepareDialog starts the fetch for it, and it is parcelled into
     * the bundle, so a recreated activity with the progress dialog open starts the fetch again.
     * showTrackInfo and the cancel paths set it to null.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info fetch. The progress dialog's cancel and onDestroy cancel it, and showTrackInfo
     * clears it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL excluded from live-stream metadata fetching by isNewBadHtml. It is saved and restored
     * with the instance state.
     */
    volatile String lastBadHtml;
    /**
     * True only on a fresh launch (no saved state). It lets playback start at track 0 once both
     * the playlist and the service are ready, and it is cleared after that first check.
     */
    private boolean refreshOnResume;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Remembers that the refresh spinner was requested before the options menu existed.
     * onCreateOptionsMenu shows the spinner when this is set.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh menu item. It is true only for expandable playlists and is restored from
     * the bundle.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible. It is set in showTrackInfo and
     * cleared by the dialog's OK button or cancel.
     */
    boolean showingTrackInfo;
    /**
     * Refresh menu item found in onCreateOptionsMenu, or null when the item was removed or the
     * menu is not created yet.
     */
    private MenuItem refreshMenuItem;
    //endregion TrackInfo variables

    int defaultAccentColor = -1;

    /**
     * Builds the share text for one item: the title followed by "(artist, album, year)" with only
     * the non-empty parts, then the URL when showsUrl allows it. Without a title only the URL is
     * used. The result always goes through the listening_to format string. For example title "A",
     * artist "B", no album and year "C" gives "A (B, C)" before formatting.
     */
    private String buildTrackTitle(AudioItem item) {
        String full = "";

        // Append the track title, if present
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                full = title;

                // If present, append the item's descriptors (artist, album, year)
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean first = true;
                boolean artistPresent = (artist != null) && (artist.length() > 0);
                boolean albumPresent = ((album != null) && (album.length() > 0));
                boolean yearPresent = (year != null) && (year.length() > 0);
                // Parentheses are added only when at least one descriptor is present. first tracks
                // whether a ", " separator is needed before the next part.
                if (artistPresent || albumPresent || yearPresent) {
                    full += " (";

                    if (artistPresent) {
                        full += artist;
                        first = false;
                    }
                    if (albumPresent) {
                        if (!first) {
                            full += ", ";
                        }
                        first = false;
                        full += album;
                    }
                    if (yearPresent) {
                        if (!first) {
                            full += ", ";
                        }
                        first = false;
                        full += year;
                    }

                    full += ")";
                }

                // If present, append the track's URL
                if (item.showsUrl()) {
                    // A space separates the URL from whatever text came before it.
                    if (full.length() > 0) {
                        full += " ";
                    }
                    full += item.url;
                }
            }
            else {
                // A null or empty title falls back to the URL. If that is also empty, full stays
                // "".
                String url = item.url;
                if ((url != null) && (url.length() > 0)) {
                    // Use the track's URL
                    full = item.url;
                }
            }
        }
        // A null item or an item with neither title nor URL still reaches here, so the format
        // string is applied to "".
        full = getString(R.string.listening_to, full);

        return full;
    }

    /**
     * Pending ringtone request: the type code 1 to 3 (ringtone, notification, alarm) and the track
     * index. -1 in either means nothing is pending. They are kept across the settings screen and
     * the permission dialog, then reset.
     */
    private int pendingPermissionType = -1;
    private int pendingItemIndex = -1;

    /**
     * Despite the parameter names, description carries the type code 1 to 3, which is also the
     * permission request code, and ringtoneType carries the track index. If storage write
     * permission is missing it is requested, with a confirm dialog first when a rationale is due.
     * Otherwise setRingtone runs at once for the matching RingtoneManager type.
     */
    private void requestStoragePermission(int description, int ringtoneType) {
        pendingPermissionType = description;
        pendingItemIndex = ringtoneType;

        // When the permission is not yet granted, onRequestPermissionsResult finishes the job
        // using the stored track index.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending type, and
                                // onRequestPermissionsResult maps it back to the ringtone type.
                                ActivityCompat.requestPermissions(Audio208519.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                    }
                };
                // Declining or dismissing the rationale dialog clears the pending request, so
                // nothing runs later.
                showConfirmDialog(getString(R.string.file_save_permission_request), handler, cancelHandler);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        description);
            }
        } else {
            // Permission already granted: the type code selects the RingtoneManager type directly.
            // Any other code does nothing.
            switch (description) {
                case 1:
                    setRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared here as well, because no permission callback will follow in this branch.
            pendingPermissionType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the button constant. A dismissal
     * without a button goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist if it is no older than age
     * milliseconds. PlaylistManagerReceiver handles the outcome through the PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED actions.
     */
    private void loadPlaylistFromFile(long age) {
        Intent intent = new Intent("com.garnotec.ruqyahsyariyyahfullmp3.Audio208519.PlaylistManager.action.LOAD", null, Audio208519.this, Audio208519_PlaylistManager.class);
        intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME", "Audio208519_playlist.json");
        intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
        startService(intent);
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as RecyclerView's -1 for a row that is no longer bound, are
        // ignored.
        if (position >= 0) {
            playTrackAt(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onTrackMenu(ContextMenu menu, int position) {
        // Builds a track's context menu. Each entry's item id is the track position and its group
        // id names the action, which onContextItemSelected reads back. Invalid positions produce
        // no entries.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6, track info, is offered only when the item itself could be read.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only on devices that report a phone type, while notification and
            // alarm depend only on their flags.
            if (ringtoneMenuEnabled && hasGsmPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio208519_activity_title);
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
        // Reachability of the parent screen is decided by the shared static helper under the
        // "material" key.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
    private static boolean firstLaunch = true;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 50 is the write-settings screen launched by requestWriteSettingsPermission.
        // When the permission is now granted, the remembered request goes on to the storage
        // permission step; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingPermissionType != -1) && (pendingItemIndex != -1)) {
                    requestStoragePermission(pendingPermissionType, pendingItemIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Play hands this playlist to the service and asks it to play the playlist's current
            // index, or index 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int currentTrack = 0;
                    if (playlist != null) {
                        currentTrack = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.TRACK_INDEX", currentTrack);
                    intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // Previous and next go through the service only while it plays this playlist.
                // Otherwise only the local cursor moves and the list is redrawn, without starting
                // playback.
                if (isServicePlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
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
            }
            else if (id == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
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
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle. setPlaylistMode persists the choice and
                // reshuffles.
                Playlist.PlaybackOrder playbackOrder = getShuffleMode();
                if (playbackOrder == Playlist.PlaybackOrder.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for each
                // step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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
     * Context menu actions keyed by group id, with the item id holding the track position. 1 to 3
     * set a ringtone, notification or alarm sound, 4 shares, 6 shows track info, 11 to 13 download
     * or cancel caching, 14 and 15 play, 16 to 18 pause, stop or rewind the current track, and 19
     * deletes its cached file. Anything unhandled goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int itemIndex = item.getItemId();
        // Entries without a position id are passed straight to the base class.
        if (itemIndex != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        // The write-settings permission is checked first. Only after it is granted
                        // does the storage permission step run, through onActivityResult when the
                        // settings screen was needed.
                        if (canWriteSettings()) {
                            requestStoragePermission(1, itemIndex);
                        } else {
                            requestWriteSettingsPermission(1, itemIndex);
                        }
                    }
                    break;

                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, itemIndex);
                        } else {
                            requestWriteSettingsPermission(2, itemIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, itemIndex);
                        } else {
                            requestWriteSettingsPermission(3, itemIndex);
                        }
                    }
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        // Shares the text from buildTrackTitle as plain text. The app-name
                        // fallback applies if that text is empty.
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem speaker = playlist.getItem(itemIndex);
                            if (speaker != null) {
                                String text = buildTrackTitle(speaker);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this, defaultAccentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Records the item and opens the progress dialog. onPrepareDialog then starts the
                // actual fetch for pendingTrackItem.
                case 6:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(itemIndex);
                        if (item2 != null) {
                            item2.trackType.isLive();
                            pendingTrackItem = item2;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;

                // Group 11 downloads a non-live, downloadable track. It goes directly through a
                // bound cache service, passing true as the last argument; without one it starts
                // the service with a DOWNLOAD intent whose AUTOPLAY extra is true.
                case 11:
                    if (playlist != null) {
                        AudioItem speaker = playlist.getItem(itemIndex);
                        if (speaker != null) {
                            if (speaker.isDownloadable() && !speaker.trackType.isLive()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(speaker.url, false, true);
                                } else {
                                    Intent intent = new Intent("com.garnotec.ruqyahsyariyyahfullmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.FROM_URI", speaker.url);
                                    intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;

                // Group 12 is the same download with false in place of true, both in the direct
                // call and in the AUTOPLAY extra.
                case 12:
                    if (playlist != null) {
                        AudioItem speaker = playlist.getItem(itemIndex);
                        if (speaker != null) {
                            if (speaker.isDownloadable() && !speaker.trackType.isLive()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(speaker.url, false, false);
                                } else {
                                    Intent intent = new Intent("com.garnotec.ruqyahsyariyyahfullmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.FROM_URI", speaker.url);
                                    intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service. Without one the selection is still
                // reported as handled.
                case 13:
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem speaker = playlist.getItem(itemIndex);
                        if (speaker != null) {
                            audioCacheService.cancelDownload(speaker.url);
                        }
                    }
                    break;

                // Groups 14 and 15 both play the selected track.
                case 14:
                    playTrackAt(itemIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrackAt(itemIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause is sent only when the service plays this playlist and the selected track
                // is its current one. Autoplay is turned off first.
                case 16:
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // Stop applies the same current-track rule as pause.
                case 17:
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // For the current track of the playing playlist this seeks to 0 and zeroes its
                // cached size. For any other track it only zeroes the cached size, which needs the
                // cache service. The list is redrawn only when something was changed.
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        boolean changed;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUrl(itemIndex), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUrl(itemIndex), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached copy directly through a bound cache service, or otherwise
                // through a DELETE intent to that service.
                case 19:
                    if (playlist != null) {
                        AudioItem speaker = playlist.getItem(itemIndex);
                        if (speaker != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(speaker.url);
                            }
                            else {
                                Intent intent = new Intent("com.garnotec.ruqyahsyariyyahfullmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.FROM_URI", speaker.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Unknown groups fall through to the base class below.
                default:
                    handled = false;
                    break;
            }
        }
        else {
            handled = false;
        }
        if (!handled) {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Inflates the control bar, wires the buttons and the list, restores saved state, then obtains
     * the playlist. If the manager is idle, an expandable playlist is loaded from file and any
     * other is built from resources. If the manager is busy, only the refresh state is set up.
     * Finally it sets the volume stream, loads the content ad and colours the controls.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio208519_activity_title);

        // The control bar is a ViewStub swapped for the music_controls layout. If inflation yields
        // nothing, the stub is hidden.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 (View.NO_ID) leaves the inflated view with the id from its own layout, so later
            // lookups such as R.id.music_controls in onToolbarSwatchReady still find it.
            viewStub.setInflatedId(-1);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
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
        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // Fixed size lets the RecyclerView skip re-measuring itself when the adapter contents
        // change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the accent colour as not fetched yet, so it is read from AppInfo once per
        // instance.
        if (defaultAccentColor == -1) {
            defaultAccentColor = AppInfo.getAppColor(this);
        }
        // Restore what was saved with this instance
        boolean trackInfoActive = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // The track info flow counts as active when an info fetch was pending or the info
            // dialog was open at save time.
            trackInfoActive = (pendingTrackItem != null) || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // The saved title is put back at once, because the service's now-playing broadcast may
            // not come again.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        // Start playback once the service connects, but only on a fresh start
        refreshOnResume = savedInstanceState == null;

        // When the manager is not loading or expanding, this screen starts fresh work. Otherwise
        // it waits for that work's broadcast.
        if (!Audio208519_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio208519_track_types, R.array.Audio208519_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Accept a saved playlist of at most one day old
                long oneDayInMilliseconds = 1 * 24 * 60 * 60 * 1000;
                // The day limit is 1×24×60×60×1000 = 86,400,000 ms. While the info flow is active,
                // 0 is passed as the maximum age instead.
                loadPlaylistFromFile(!showingTrackInfo && !trackInfoActive ? oneDayInMilliseconds : 0);
            } else {
                // A non-expandable playlist is built synchronously from the resource arrays with
                // the stored shuffle and repeat modes, so no manager round trip happens.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio208519/playlist_684486_517578_208519";
                Playlist.PlaylistExpander resourceExpander = expander.loadFromResources(this, R.array.Audio208519_track_files, R.array.Audio208519_track_titles,
                        R.array.Audio208519_track_descriptions, R.array.Audio208519_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.playbackOrder = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                this.playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            // After a recreation these flags came from the bundle. They are recomputed only on a
            // fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio208519_track_types, R.array.Audio208519_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The spinner is shown while an expansion is running. If the menu does not exist yet,
            // showRefreshAction records that for onCreateOptionsMenu.
            if (Audio208519_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The current rotation is stored in lastRotation.
            lastRotation = display.getRotation();
        }

        // -1 means no swatch text colour is known yet, so the toolbar theme supplies the control
        // colours.
        applyToolbarColors(-1);
    }

    /**
     * Builds the two managed dialogs. The info dialog clears showingTrackInfo on OK or cancel.
     * Cancelling the progress dialog stops the fetch and removes the dialog so it is rebuilt next
     * time.
     */
    @Override
    protected Dialog onCreateDialog(int which) {
        Dialog dialog;

        switch (which) {
            case DIALOG_SHOW_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(Audio208519.this);
                // The inflated view is kept in trackInfoView so that onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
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

            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(Audio208519.this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling only has an effect while a fetch task exists. removeDialog
                        // drops the cached dialog so the next showDialog creates a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(which);
                break;
        }

        return dialog;
    }

    /**
     * Inflates the options menu and applies the share and refresh settings. A spinner requested
     * before the menu existed is shown here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for playlists that need it. Removing it leaves
        // refreshMenuItem null, so showRefreshAction then only records the request.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * An info fetch still running is cancelled here, and the service reference is set to null.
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
     * Handles the options menu: share, stop, refresh, the shuffle and repeat submenus, and
     * go-to-current-track. Shuffle choices leave handled false so the base class also receives
     * them, and repeat choices fall back to the base class when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        int id = item.getItemId();

        if (id == R.id.share) {
            String text = "";
            // With a track loaded in the service, the share text comes from the service's title,
            // unless it is the no_track text, plus the current item's URL when it shows one.
            // Otherwise the playlist's current item is described with buildTrackTitle.
            if ((audioService != null) && audioService.hasTrack()) {
                String songTitle = audioService.getTitle();
                if ((songTitle != null) && (songTitle.length() > 0) && !songTitle.equals(getString(R.string.no_track))) {
                    songTitle = getString(R.string.listening_to, songTitle);
                    text += songTitle;
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if ((currentItem != null) && currentItem.showsUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += currentItem.url;
                }
            }
            else {
                if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    text = buildTrackTitle(playlist.getCurrentItem());
                }
            }
            // If no text could be built, the share uses the app name in the listening_to format.
            if (text.length() == 0) {
                text = getString(R.string.listening_to, AppInfo.getAppName(this, defaultAccentColor));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.refresh) {
            // The scroll position is saved before expanding, so refreshPlaylistView can scroll
            // back to it when the expanded list arrives.
            savePlaylistPosition();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
        else if (id == R.id.shuffle_mode_on) {
            setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, null);
            handled = false;
        }
        else if (id == R.id.shuffle_mode_off) {
            setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
            handled = false;
        }
        else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            else {
                handled = false;
            }
        }
        else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            else {
                handled = false;
            }
        }
        else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            else {
                handled = false;
            }
        }
        else if (id == R.id.goto_current_track) {
            // This entry only shows the no_current_track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        else {
            handled = false;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Saves the scroll row, player state and current track each time the screen goes to the
     * background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistPosition();
        retainingInstance = false;
    }

    /**
     * Runs before each showing of a managed dialog. For the info dialog it fills each section and
     * hides empty ones. For the progress dialog it starts the fetch that fits the pending item:
     * stream metadata for live tracks, asset info for bundled files, or file info otherwise.
     */
    @Override
    protected void onPrepareDialog(int which, Dialog dialog) {
        super.onPrepareDialog(which, dialog);

        if (which == DIALOG_SHOW_TRACK_INFO) {
            // The fields are filled only while the dialog is meant to show and its view has been
            // inflated.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artist_header = trackInfoView.findViewById(R.id.artist_heading);
                View artist_line = trackInfoView.findViewById(R.id.artist_line);
                TextView artist_text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section, whether artist, album, year, stream status or
                // description, has a heading, a line and a text view. All three are shown when the
                // value is non-empty and set to GONE otherwise, so empty sections take no space.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artist_header != null) {
                        artist_header.setVisibility(View.VISIBLE);
                    }
                    if (artist_line != null) {
                        artist_line.setVisibility(View.VISIBLE);
                    }
                    if (artist_text != null) {
                        artist_text.setText(trackInfoArtist);
                        artist_text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artist_header != null) {
                        artist_header.setVisibility(View.GONE);
                    }
                    if (artist_line != null) {
                        artist_line.setVisibility(View.GONE);
                    }
                    if (artist_text != null) {
                        artist_text.setVisibility(View.GONE);
                    }
                }
                View album_header = trackInfoView.findViewById(R.id.album_heading);
                View album_line = trackInfoView.findViewById(R.id.album_line);
                TextView album_text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (album_header != null) {
                        album_header.setVisibility(View.VISIBLE);
                    }
                    if (album_line != null) {
                        album_line.setVisibility(View.VISIBLE);
                    }
                    if (album_text != null) {
                        album_text.setText(trackInfoAlbum);
                        album_text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (album_header != null) {
                        album_header.setVisibility(View.GONE);
                    }
                    if (album_line != null) {
                        album_line.setVisibility(View.GONE);
                    }
                    if (album_text != null) {
                        album_text.setVisibility(View.GONE);
                    }
                }
                View year_header = trackInfoView.findViewById(R.id.year_heading);
                View year_line = trackInfoView.findViewById(R.id.year_line);
                TextView year_text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (year_header != null) {
                        year_header.setVisibility(View.VISIBLE);
                    }
                    if (year_line != null) {
                        year_line.setVisibility(View.VISIBLE);
                    }
                    if (year_text != null) {
                        year_text.setText(trackInfoYear);
                        year_text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (year_header != null) {
                        year_header.setVisibility(View.GONE);
                    }
                    if (year_line != null) {
                        year_line.setVisibility(View.GONE);
                    }
                    if (year_text != null) {
                        year_text.setVisibility(View.GONE);
                    }
                }
                View shoutcast_header = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcast_line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast_text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcast_header != null) {
                        shoutcast_header.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast_line != null) {
                        shoutcast_line.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast_text != null) {
                        shoutcast_text.setText(trackInfoShoutcast);
                        shoutcast_text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcast_header != null) {
                        shoutcast_header.setVisibility(View.GONE);
                    }
                    if (shoutcast_line != null) {
                        shoutcast_line.setVisibility(View.GONE);
                    }
                    if (shoutcast_text != null) {
                        shoutcast_text.setVisibility(View.GONE);
                    }
                }
                View description_header = trackInfoView.findViewById(R.id.description_heading);
                View description_line = trackInfoView.findViewById(R.id.description_line);
                TextView description_text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (description_header != null) {
                        description_header.setVisibility(View.VISIBLE);
                    }
                    if (description_line != null) {
                        description_line.setVisibility(View.VISIBLE);
                    }
                    if (description_text != null) {
                        description_text.setText(trackInfoDescription);
                        description_text.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable, after the new
                        // text has been laid out. Scrolling before layout would have no content to
                        // scroll.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                    if (description_header != null) {
                        description_header.setVisibility(View.GONE);
                    }
                    if (description_line != null) {
                        description_line.setVisibility(View.GONE);
                    }
                    if (description_text != null) {
                        description_text.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (which == DIALOG_GET_TRACK_INFO) {
            // A null pending item, for example after a cancel, posts the missing-info runnable
            // instead of fetching.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.trackType.isLive()) {
                    // A live stream URL other than lastBadHtml gets a metadata fetch. For
                    // lastBadHtml the fetch is skipped and the dialog shows with empty metadata.
                    if (isNewBadHtml(item.url)) {
                        pendingTrackItem = item;
                        MetadataFetchTask.DownloadListener delegate = new Audio208519_MetadataCallback(this, item);
                        MetadataFetchTask metadataTask = new MetadataFetchTask(delegate);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.url});
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    TrackInfoListener delegate = new Audio208519_AssetInfoCallback(this, item);
                    // Asset tracks are opened as a file descriptor from the APK's assets. Other
                    // tracks are read by path or URL.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(delegate);
                        trackInfoTask = assetTask;
                        try {
                            String pathToFile = item.url;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // A non-empty playlist folder is prefixed to the asset path. For
                            // example folder "a" and url "b.mp3" open "a/b.mp3".
                            if ((folder != null) && !"".equals(folder)) {
                                pathToFile = folder + "/" + pathToFile;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(pathToFile);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio208519_AssetOpenErrorRunnable(this, item));
                            }
                        }
                    } else {
                        FileInfoTask fileTask = new FileInfoTask(delegate);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{item.url});
                    }
                }
            }
            else {
                if (handler != null) {
                    handler.post(new Audio208519_MissingTrackInfoRunnable(this));
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes from preferences,
     * so the radio selection follows changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.PlaybackOrder currentShuffle = getShuffleMode();
                int wantedItemId = (currentShuffle == Playlist.PlaybackOrder.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleItem = subMenu.findItem(wantedItemId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode currentRepeat = getRepeatMode();
                int wantedId = R.id.repeat_mode_off;
                switch (currentRepeat) {
                    case OFF:
                        wantedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        wantedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        wantedId = R.id.repeat_mode_all;
                        break;
                    default:
                        wantedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatItem = subMenu.findItem(wantedId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the type codes that requestStoragePermission passed. Each one sets
     * the matching sound for the remembered track, but only if the first result was a grant.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Reset for every request code, granted or not, so a stale index cannot reach a later
        // request.
        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Coming back to an expandable playlist refreshes the ad and resyncs with the manager. An
        // EXPANDED status expands again, and SAVED reloads the file if it is under a day old
        // (86,400,000 ms).
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio208519_PlaylistManager.getStatus(Audio208519.this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(24 * 60 * 60 * 1000);      // No more than one day old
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
        // Marks that the activity is being kept through a configuration change. onPause clears the
        // flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info state, the title text, and the refresh and expandable flags that
     * onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is written only when present. onCreate then reads null, which keeps the
        // info flow inactive.
        if (pendingTrackItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing, otherwise the
        // last stored value is written.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Register a receiver that only takes broadcasts sent from within this app
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // The RECEIVER_NOT_EXPORTED flag is passed only from API 33 (TIRAMISU) on. Older versions
        // use the plain two-argument registration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Binds to the audio service and registers the three receivers, each only if not already done,
     * then refreshes the seek bar. onStop undoes all of this, so the pair must stay balanced.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // The bind intent carries a START action and a player type extra. BIND_AUTO_CREATE creates
        // the service if it is not running. serviceBindRequested stops a repeat bind before the
        // connection callback arrives.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.garnotec.ruqyahsyariyyahfullmp3.audio.action.START", null, Audio208519.this, AudioService.class);
            intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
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
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garnotec.ruqyahsyariyyahfullmp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerAppReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garnotec.ruqyahsyariyyahfullmp3.Audio208519.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.Audio208519.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.Audio208519.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.Audio208519.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.Audio208519.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerAppReceiver(playlistManagerReceiver, filter);
            }
        }

        // The seek bar is refreshed here as well as on connect. If the service is not connected
        // yet, the bar stays disabled.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache pass, unbinds and unregisters. It also drops cached views and stops the refresh
     * spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Saving is skipped while the manager is busy, so the manager's own save or expansion is
        // not overwritten.
        if (playlistExpandable && !Audio208519_PlaylistManager.isSavingOrExpanding(Audio208519.this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Both bind flags are reset so that the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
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
        // The next use looks these views up again. The Stopped handler and updateSeekBar rely on
        // that.
        trackTitleView = null;
        seekBar = null;
        // A spinner left running would be wrong after returning. onCreate, onRestart or a
        // broadcast starts it again if needed.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarTextColor) {
        // -1 means no swatch colour. In that case only the text colour is applied and the control
        // bar background stays as it is.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(toolbarTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The screen's layout is audio_main. onCreate then fills its music_controls stub.
        setContentView(R.layout.audio_main);
    }

    //region TrackInfo functions
    private void showToast(String message) {
        // Empty or null messages are ignored. Otherwise the one reused Toast gets the new text and
        // is shown again.
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(Audio208519.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Fills the info dialog fields. With real stream metadata the title becomes the item title, a
     * blank line and the song title, and the stream block lists status, current and unique
     * listeners, peak, maximum and bitrate on separate lines. Artist, album and year are always
     * blanked, and the description comes from the item.
     */
    private void setTrackInfoText(AudioItem item, StreamMetadata metadata) {
        if ((metadata != null) && (metadata != StreamMetadata.empty())) {
            String newline = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }
            String shoutcastInfo = "";
            // A non-zero online value selects the online text. For example, 0 gives the offline
            // text followed by the listener and bitrate lines.
            shoutcastInfo += metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
            shoutcastInfo += newline + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
            shoutcastInfo += newline + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
            shoutcastInfo += newline + getString(R.string.metadata_max_listeners, metadata.maxListeners);
            shoutcastInfo += newline + getString(R.string.metadata_bitrate, metadata.bitrate);
            trackInfoShoutcast = shoutcastInfo;
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // True when the url is not the one that last returned bad html
    private boolean isNewBadHtml(String url) {
        // A null URL counts as not new. When lastBadHtml is null, any non-null URL counts as new.
        return (url != null) && !url.equals(lastBadHtml);
    }

    private boolean isCachedFileExisting(String url) {
        // True only when the cache service is bound, the URL is non-empty and a file exists at the
        // path the service reports for it.
        return (audioCacheService != null) && (url != null) && (url.length() > 0)
                && new File(audioCacheService.getFilePath(url)).exists();
    }

    /**
     * Receives a finished info fetch, possibly off the main thread. The task and pending
     * references are cleared at once, and the dialog swap is posted to the handler, which runs it
     * on the main thread.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog is shown. The scroll
                    // resets to the top for a new track.
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    setTrackInfoText(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    isNewBadHtml(item.url);
                }
            });
        }
    }
    //endregion TrackInfo functions

    //region PlaylistManager functions
    private void expandPlaylist() {
        // Seeds the manager's static current-playlist slot with a playlist built from an expander
        // carrying only the id, expand mode, shuffle and repeat modes and owner class. It then
        // asks the manager to expand from the resource arrays and save to the JSON file
        // afterwards, and shows the spinner until PLAYLIST_EXPANDED or an error arrives.
        Intent intent = new Intent("com.garnotec.ruqyahsyariyyahfullmp3.Audio208519.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio208519_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio208519.this);
        expander.playlistId = "Audio208519/playlist_684486_517578_208519";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.playbackOrder = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio208519_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio208519_track_files);
        intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio208519_track_titles);
        intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio208519_track_descriptions);
        intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio208519_track_types);
        intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME", "Audio208519_playlist.json");
        intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, so the list keeps its
     * adapter. It then scrolls to the row saved by savePlaylistPosition, with 0 when none is
     * saved, and runs the fresh-launch autoplay check when the service is already bound.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, Audio208519.this, playlist, R.layout.audio_list_row_audio208519));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (refreshOnResume && (playlist != null) && (audioService != null)) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Plays track 0 when the service is stopped, or when it is paused on a different
                // playlist. Playback of this same playlist in progress is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
                refreshOnResume = false;
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the service's position. When the
     * service's playlist isEqualTo the screen's playlist field, only the player state is copied.
     * When it is a different list (not isSameAs), the method returns without handing anything
     * over. Otherwise the service's current item is located in the new list and made current
     * there.
     */
    private void applyPlaylistToService(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.resetRandom();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if it still points at the service's
                    // current item. Otherwise the item is searched in the new list, first by
                    // identity and then by URL, with -1 when not found.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // A missing item (-1) leaves the new list's current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list gets the service's playback state, so rows show the right play or
                // pause state at once.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }
    //endregion PlaylistManager functions

    //region AudioService functions
    private void updateSeekBar() {

        // Looks up the seek bar again each time because onStop sets it to null. It is enabled only
        // while the service plays this playlist.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // trackTitleView is null after onStop or playTrackAt, which makes this the
                    // point where the service's title is written again.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getTitle());
                    }
                    // -1 position or duration means unknown, and both are shown as 0 and "0:00".
                    int curr = audioService.getPosition();
                    if (curr != -1) {
                        seekBar.setProgress(curr);
                        setCurrentTime(formatTimeLabel(curr));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int max = audioService.getDuration();
                    if (max != -1) {
                        setTotalTime(formatTimeLabel(max));
                    }
                    else {
                        setTotalTime("0:00");
                    }
                    // Starts the one-second progress loop only while playing. progressUpdater
                    // stops rescheduling itself once playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while the service plays this playlist.
                // Programmatic setProgress calls from broadcasts arrive with fromUser false and
                // are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isServicePlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(formatTimeLabel(progress));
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
                // The buttons follow isPlaying, so a paused or stopped service shows the play
                // button.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // With another playlist playing, or no service, the bar is disabled so drags
                // cannot seek the other playlist.
                seekBar.setEnabled(false);
            }
        }
    }

    private void setTrackTitle(String title) {
        // Recorded even when the view is missing, so the title survives onSaveInstanceState and
        // the Stopped checks.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Polls the service position once per second while it plays. Each run posts itself again, so
     * the loop ends by itself after playback stops and updateSeekBar starts it again. A -1
     * position is passed through to the bar as it is, with "0:00" shown as the time.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int curr = audioService.getPosition();
                    if (curr != -1) {
                        seekBar.setProgress(curr);
                        setCurrentTime(formatTimeLabel(curr));
                    }
                    else {
                        seekBar.setProgress(curr);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    //endregion AudioService functions

    //region PlaylistManager functions
    private void savePlaylist() {
        // Saves the playlist through the manager, which writes the JSON file. The playlist goes
        // through the manager's static slot, so it must be set before the service starts.
        Intent intent = new Intent("com.garnotec.ruqyahsyariyyahfullmp3.Audio208519.PlaylistManager.action.SAVE", null, this, Audio208519_PlaylistManager.class);
        intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME", "Audio208519_playlist.json");
        Audio208519_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    //endregion PlaylistManager functions

    //region Other Audio Activity functions
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // ONE_TRACK switches to the repeat-one icon tinted active, ALL_TRACKS uses the plain
        // repeat icon tinted active, and OFF and any other value use the plain icon tinted
        // inactive.
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the repeat mode to the service and the local playlist, redraws the indicator,
     * persists the mode and shows the toast when one is given. A null or empty message, as the
     * options menu passes, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getSharedPreferences("com.garnotec.ruqyahsyariyyahfullmp3.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so a getRepeatMode call right after reads the new
                // value.
                editor.commit();
            }
        }

        if ((toastMessage != null) && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the playback order on the local playlist and reshuffles it when turning shuffle on.
     * Then it does the same for the service's playlist, persists the order, and redraws the
     * indicator.
     */
    private void setPlaylistMode(Playlist.PlaybackOrder playbackOrder, String toastMessage) {
        if (playlist != null) {
            playlist.playbackOrder = playbackOrder;
            if (playbackOrder == Playlist.PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = playbackOrder;
            if (playbackOrder == Playlist.PlaybackOrder.SHUFFLE) {
                // The service's playlist is shuffled only if it does not match the local one, or
                // when there is no local playlist.
                if ((playlist != null) ? !servicePlaylist.matches(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(playbackOrder);
        SharedPreferences preferences = getSharedPreferences("com.garnotec.ruqyahsyariyyahfullmp3.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playbackOrder.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * SEQUENTIAL and unknown values restore the shuffle icon with the inactive tint. SHUFFLE only
     * changes the tint to active and keeps the current icon.
     */
    private void updateShuffleIndicator(Playlist.PlaybackOrder playbackOrder) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (playbackOrder) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Preferences are the source of truth, defaulting to SEQUENTIAL when nothing is stored. The
     * playlist, the service and finally SEQUENTIAL are used only when no preferences object is
     * available.
     */
    private Playlist.PlaybackOrder getShuffleMode() {
        Playlist.PlaybackOrder playbackOrder = null;
        SharedPreferences preferences = getSharedPreferences("com.garnotec.ruqyahsyariyyahfullmp3.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            String stringValue = preferences.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name());
            // valueOf throws IllegalArgumentException if the stored text is not a PlaybackOrder
            // constant name.
            playbackOrder = Playlist.PlaybackOrder.valueOf(stringValue);
        }
        if (playbackOrder == null) {
            if (playlist != null) {
                playbackOrder = playlist.playbackOrder;
            }
            else if (audioService != null) {
                playbackOrder = audioService.getPlaybackOrder();
            }
            else {
                playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return playbackOrder;
    }

    /**
     * Same lookup order as getShuffleMode, for the REPEAT_MODE key with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat = null;
        SharedPreferences preferences = getSharedPreferences("com.garnotec.ruqyahsyariyyahfullmp3.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            String stringValue = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeat = Playlist.RepeatMode.valueOf(stringValue);
        }
        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            }
            else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }
        return repeat;
    }

    /**
     * Stores the first fully visible row, with -1 (none fully visible) stored as 0. With a
     * playlist present it also stores the player state name and the current index, all in this
     * activity's private preferences.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isServicePlayingPlaylist() {
        // True only when a service is bound, a playlist exists and the service's playlist isSameAs
        // it. Receivers and controls use this to tell whether the service is busy with this
        // screen.
        boolean flag = audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
        return flag;
    }

    private boolean canWriteSettings() {
        boolean can = true;
        // The system write-settings permission exists from API 23 (M). Earlier versions are
        // treated as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            can = Settings.System.canWrite(Audio208519.this);
        }
        return can;
    }

    /**
     * Remembers the type and track and asks the user to open the system write-settings page for
     * this package. The result arrives in onActivityResult under request code 50, and declining or
     * dismissing clears the pending request.
     */
    private void requestWriteSettingsPermission(final int itemType, final int itemIndex) {
        pendingPermissionType = itemType;
        pendingItemIndex = itemIndex;

        DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings page for this app instead of the
                        // general list.
                        settingsIntent.setData(Uri.parse("package:com.garnotec.ruqyahsyariyyahfullmp3"));
                        startActivityForResult(settingsIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), handler, cancelHandler);
    }

    private boolean hasGsmPhone() {
        // Only PHONE_TYPE_NONE counts as no phone. Any other type, and a missing telephony
        // service, count as having one.
        boolean gsm = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                gsm = false;
            }
        }
        return gsm;
    }
    //endregion Other Audio Activity functions

    //region Other functions
    private void applyToolbarColors(int toolbarTextColor) {

        // -1 asks for the toolbar theme's colour as the active colour. If no theme resolves,
        // activeColor keeps its previous value.
        if (toolbarTextColor == -1) {
            int themeId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeUtils.getThemeColor(ThemeUtils.themeContext(this, themeId));
            }
        }
        else {
            activeColor = toolbarTextColor;
        }

        // The inactive colour comes from the theme with activeColor as the default, so both are
        // equal when the theme gives nothing.
        inactiveColor = activeColor;
        int themeId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getThemeColorOrDefault(ThemeUtils.themeContext(this, themeId), activeColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageButton = (ImageView)findViewById(R.id.pause);
        if (pauseImageButton != null) {
            pauseImageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTextView = (TextView)findViewById(R.id.track_title);
        if (trackTextView != null) {
            trackTextView.setTextColor(activeColor);
        }
        TextView timeTextView = (TextView)findViewById(R.id.time_current);
        if (timeTextView != null) {
            timeTextView.setTextColor(activeColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start with the inactive tint. The update indicator methods switch
        // them to active when a mode is on.
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        timeTextView = (TextView)findViewById(R.id.time_total);
        if (timeTextView != null) {
            timeTextView.setTextColor(activeColor);
        }
    }

    private void playTrackAt(int trackIndex) {
        // Moves the cursor, then takes the item from the adapter. Nothing is sent to the service
        // unless both the item and the service exist. The play intent carries the index, and the
        // service is bound with that same intent when not bound yet.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Setting this to null makes the next updateSeekBar write the new track's title.
            trackTitleView = null;
            // If the service was not bound, onServiceConnected refreshes the seek bar; otherwise
            // it is refreshed here.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index is
     * valid, that the track is not a live stream, and for ringtones that the device has a phone.
     * It then hands the item, folder and type to SetRingtoneService, and each failed check shows
     * its own toast.
     */
    private void setRingtone(int itemIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(itemIndex)) ? playlist.getItem(itemIndex) : null;
                if (item != null) {
                    if (item.trackType.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasGsmPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int type) {
        // Maps the three RingtoneManager types to display names and throws for any other value.
        // setRingtone only passes those three.
        String name;
        switch (type) {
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

    private static String getAnalyticsEventName() {
        // Gives "audio_event".
        return "Audio".toLowerCase() + ANALYTICS_TAG;
    }

    private void setCurrentTime(String currentTimeLabel) {
        // Looks the view up once, then reuses it. A missing view makes the call do nothing.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeLabel);
        }
    }

    /**
     * The TimeFormatter turns the millisecond value into the label shown next to the seek bar.
     */
    private static String formatTimeLabel(int milliseconds) {
        return TimeFormatter.format(milliseconds);
    }

    private void setTotalTime(String currentTimeLabel) {
        // Same lazy lookup as setCurrentTime, for the total time view.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(currentTimeLabel);
        }
    }

    private void showRefreshAction() {
        // Swaps the refresh item for a ProgressBar. Without the item, the request is stored in
        // startProgressWhenReady for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        // Restores the refresh icon and drops any stored spinner request, so onCreateOptionsMenu
        // will not start a spinner later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    private void updatePlayPauseButtons(boolean paused) {
        // Callers pass true for the playing look (Preparing, Playing, or isPlaying()). The pause
        // button is shown only when that is true and the service plays this playlist; otherwise
        // the play button is shown.
        boolean playing = paused && isServicePlayingPlaylist();
        if (!playing) {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
        else {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Runs the blink of the elapsed time. Each run flips the time view between visible and
     * invisible, and the code that stops it makes the view visible again.
     */
    private BlinkController blinkTask = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Next visibility for the blink runnable: true means show on the next run.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it, such as
     * showTrackInfo's dialog swap, run on the main thread.
     */
    private final Handler handler = new Handler();
    //endregion Other functions
}
