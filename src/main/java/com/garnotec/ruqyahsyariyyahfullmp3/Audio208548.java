/*
 * Shows one fixed playlist of audio tracks in a RecyclerView with play, pause, previous, next,
 * shuffle and repeat controls, and drives playback through a bound AudioService. On create, the
 * list is either built straight from string-array resources or requested from
 * Audio208548_PlaylistManager. That service answers with broadcasts, and PlaylistManagerReceiver
 * turns them into the playlist field, which onServiceConnected and syncWithService hand to the
 * player service. AudioServiceReceiver mirrors playback state into the seek bar, time labels and
 * title while the service plays this list. Shuffle and repeat modes live in shared preferences,
 * and per-track context menus set ringtones through a permission chain or open a track info
 * dialog.
 */
package com.garnotec.ruqyahsyariyyahfullmp3;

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
 * Acts as the click listener for the control buttons and as the track click and context-menu
 * listener for PlaylistAdapter, which refreshList builds with this activity passed three times.
 * The service reference, playlist and cached views are fields shared by the lifecycle callbacks,
 * the broadcast receivers and the two service connections below.
 */
public class Audio208548 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    private static boolean firstLaunch = true;
    /**
     * Shared by every instance; isParentReachable delegates to it with the argument "material".
     */
    private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True while track info dialog 2 should be on screen. It is set when the dialog is shown and
     * cleared by its OK button or by cancelling. It is saved, so onCreate can ask for a playlist
     * load with max age 0 when the dialog was open.
     */
    boolean showingTrackInfo;
    /**
     * The trackInfo strings are written by showTrackInfo or TrackInfoCallback, read by
     * onPrepareDialog, and saved and restored across recreation. For streams the title may hold
     * the item title, two line separators and the current song title.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being gathered while progress dialog 3 is up. onPrepareDialog reads it,
     * and the result paths clear it. A non-null value saved under "GettingTrackInfo" tells
     * onCreate on restore that the info request was still pending.
     */
    AudioItem pendingTrack;
    /**
     * The running info task, kept so that cancelling dialog 3 or destroying the activity can
     * cancel it; null when no fetch is in progress.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Url of a stream whose metadata fetch reported status -1 or -3. isNewHtml then returns false
     * for it, so a later info request for that stream shows the dialog with empty metadata instead
     * of fetching again.
     */
    volatile String lastBadHtml;
    /**
     * Vertical scroll offset of the info dialog's scroll view. It is captured in
     * onSaveInstanceState, reapplied by a posted scrollTo in onPrepareDialog, and reset to 0 each
     * time a new track's info is filled in.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    private CacheLoader pendingLoad;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Cancelled and cleared in onStop; doInBackground checks isCancelled on every pass of its
     * loops.
     */
    private SyncCacheTask syncTask;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Control views are cached lazily: helpers such as setCurrentTime and updatePlayPauseButtons
     * look a view up only when its field is null. onStop clears trackTitleView and seekBar so they
     * are looked up again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    /**
     * Last text passed to setStatusText. It is saved and restored with the instance state, and
     * compared with the no_track string when playback stops or the now-playing text changes.
     */
    private String statusText;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * -1 means not yet resolved; onCreate replaces it with AppInfo.getAppColor, and both share
     * paths pass it to AppInfo.getAppName.
     */
    int defaultColor = -1;
    /**
     * Menu group (1, 2 or 3) of a ringtone request that is waiting on a permission; -1 means
     * nothing is pending. It outlives the write-settings screen and the permission dialogs, so the
     * request can resume in onActivityResult or onRequestPermissionsResult.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Holds the track index (the context menu item id) of the pending request; -1 when nothing is
     * pending. The ringtone type itself comes from the request code: 1 gives 1, 2 gives 2 and 3
     * gives 4.
     */
    private int pendingRingtoneType = -1;
    /**
     * Computed from the track type and file resources. When true, the list comes from the playlist
     * manager, is saved in onStop and is reloaded or re-expanded in onRestart, and the refresh
     * menu action is offered.
     */
    private boolean playlistExpandable;
    /**
     * True only when onCreate ran without saved state. Whichever of onServiceConnected and
     * refreshList first finds both the playlist and the service may start track 0, and then clears
     * the flag, so this happens at most once per launch.
     */
    private boolean initialLoad;
    private PlayerType playerType = PlayerType.STREAM;
    private boolean cacheBound;
    private boolean retainingConfig;
    /**
     * The refresh item from the options menu, or null before the menu exists or when refreshing is
     * not offered; the refresh animation is installed as its action view.
     */
    private MenuItem refreshMenuItem;
    private boolean needRefreshAction;
    /**
     * Records that a refresh animation was requested while refreshMenuItem was still null;
     * onCreateOptionsMenu starts it once the item exists. It is saved across recreation under
     * "StartProgressWhenActionReady".
     */
    private boolean startProgressWhenReady;
    private Playlist playlist;
    /**
     * A single Toast reused by showToast, so rapid shuffle or repeat toggles replace the text
     * instead of queuing one message per tap.
     */
    private Toast toast = null;
    /**
     * Tint for active controls, with inactiveColor the tint for indicators that are off;
     * applyToolbarTheme replaces both in onCreate and again when a toolbar swatch arrives.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private int toolbarColor;
    /**
     * serviceBound is set only in onServiceConnected, while bindRequested marks that bindService
     * was already called, keeping onStart from binding twice before the connection arrives. onStop
     * clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Switches for the context menu entries and the share action; each starts true and none is
     * reassigned in this class.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Visibility the blink runnable applies next to the current time label, flipped on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created during construction, so it posts to the thread that built the activity;
     * showTrackInfo and the info paths of onPrepareDialog use it to run dialog work there.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Connection to AudioService, bound in onStart or playTrackAt and unbound in onStop.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries the service in serviceRef; audioService must be assigned before
            // bindSeekBar, which reads it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            bindSeekBar();
            // A connection made while playback is paused starts the blinking of the time label.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }
            // Reconciles this activity's list with the one the service holds; if the service holds
            // some other non-empty list, that list is left untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // The service has no list yet, or an empty one: it receives this list at start
                // index 0 with autoplay switched off.
                if (servicePlaylist == null || servicePlaylist.getSize() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // Same list as the service already holds: the service's instance is adopted,
                    // so its current index and state show in the adapter.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }
                // On a fresh launch, the first track is played once both the list and the
                // service are ready, if the service is stopped or paused on another list. The
                // flag is then cleared so this happens only once.
                // refreshList performs the same check for the case where the list arrives after
                // the service.
                if (initialLoad) {
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                        playTrackAt(0);
                    }
                    initialLoad = false;
                }
            }
            // Redraws both indicators from the stored modes once the service is known.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Same binder pattern as the player connection; switchCache then points the cache
            // service at this activity's own cache file.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.switchCache("Audio208548_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The pending load is dropped together with the connection.
            cacheBound = false;
            pendingLoad = null;
        }
    };
    /**
     * Toggles the current time label between visible and invisible on each tick of the controller.
     * It is started while playback is paused, and stopped with the label forced visible on
     * Preparing, Playing and Stopped.
     */
    private BlinkController progressBlinker = new BlinkController(new Runnable() {

        @Override
        public final void run() {
            boolean off = false;
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible ? true : off;
            }

        }
    });
    /**
     * Refreshes the seek bar and the current time label from the service once a second. It reposts
     * itself only while the service reports playing, so the loop ends on its own after a pause or
     * stop; bindSeekBar starts it again.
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
                    } else {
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
     * Builds share text for an item: the title, then the non-empty parts of artist, album and year
     * in parentheses, then the url when the item shows it. With no title, the url alone is used.
     * For title "T", no artist, album "B" and year "Y" the text is "T (B, Y)". The result always
     * goes through the listening_to format string, and a null item yields that string around "".
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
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
                    text = text + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }

                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasAlbum) {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text = text + year;
                    }

                    text = text + ")";
                }

                // A space separates the url from the title text, which is non-empty on this
                // branch.
                if (item.showsUrl()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }

                    text = text + item.url;
                }
            } else {
                String url = item.url;
                text = url != null && url.length() > 0 ? item.url : "";
            }
        }

        return this.getString(R.string.listening_to, text);
    }

    /**
     * Continues a ringtone, notification or alarm request once storage write access exists. If the
     * permission is already granted, it calls setRingtone and clears the pending state. If a
     * rationale is due, a confirm dialog asks first. Otherwise the system request is made, and
     * onRequestPermissionsResult completes it under the same request code.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        this.pendingPermissionRequest = requestCode;
        this.pendingRingtoneType = trackIndex;
        // 0 is PackageManager.PERMISSION_GRANTED.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == 0) {
            // Request code to ringtone type: 1 stays 1, 2 stays 2 and 3 becomes 4, matching
            // getTypeName's cases. Any other code sets nothing but still clears the pending state
            // below.
            switch (requestCode) {
                case 1:
                    this.setRingtone(this.pendingRingtoneType, 1);
                    break;
                case 2:
                    this.setRingtone(this.pendingRingtoneType, 2);
                    break;
                case 3:
                    this.setRingtone(this.pendingRingtoneType, 4);
            }

            this.pendingPermissionRequest = -1;
            this.pendingRingtoneType = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    // -2 is the negative button and -1 the positive one. Only OK leads to the
                    // system permission request, which reuses the stored request code; every other
                    // outcome drops the pending request.
                    switch (which) {
                        case -2:
                            Audio208548.this.pendingPermissionRequest = -1;
                            Audio208548.this.pendingRingtoneType = -1;
                            break;
                        case -1:
                            ActivityCompat.requestPermissions(Audio208548.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionRequest);
                            break;
                        default:
                            Audio208548.this.pendingPermissionRequest = -1;
                            Audio208548.this.pendingRingtoneType = -1;
                    }

                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    Audio208548.this.pendingPermissionRequest = -1;
                    Audio208548.this.pendingRingtoneType = -1;
                }
            });
        } else {
            // The answer arrives in onRequestPermissionsResult, which reads the
            // pendingRingtoneType stored above.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
        }

    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAge in
     * milliseconds: 86400000, one day, in normal use, and 0 when onCreate restores an info dialog.
     * The outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.garnotec.ruqyahsyariyyahfullmp3.Audio208548.PlaylistManager.action.LOAD", null, this, Audio208548_PlaylistManager.class);
        intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME", "Audio208548_playlist.json");
        intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Fills the info strings for an item and shows dialog 2, removing progress dialog 3 first. The
     * task and pending track are cleared at once, but the dialog work runs in a handler post, so
     * the method can be called from the fetch listener as well as from onPrepareDialog.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        this.trackInfoTask = null;
        this.pendingTrack = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio208548.this.removeDialog(3);
                    // empty() is compared by reference; only a real metadata object adds the song
                    // title and the listener figures.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String separator = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Five lines joined by the platform line separator: online or offline
                        // status, current and unique listeners, peak listeners, maximum listeners
                        // and bitrate.
                        trackInfoShoutcast = (metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + separator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + separator + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator + getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Stream metadata carries no tag fields, so onPrepareDialog hides the artist,
                    // album and year sections because these strings are empty.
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
     * Tints the shuffle button: the active colour for SHUFFLE, the inactive colour for SEQUENTIAL
     * or any other value. Only the non-shuffle branches reset the drawable.
     */
    private void updateShuffleIndicator(Playlist.PlaybackOrder mode) {
        ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * Applies a playback order to this activity's list and to the service's list, reshuffling when
     * the order is SHUFFLE. It then redraws the indicator, persists the order, and shows msg as a
     * toast when msg is non-empty; the menu paths pass null to skip the toast.
     */
    private void setShuffleMode(Playlist.PlaybackOrder mode, String msg) {
        if (this.playlist != null) {
            this.playlist.playbackOrder = mode;
            if (mode == Playlist.PlaybackOrder.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = mode;
            // The service list is shuffled only when there is no local list, or when
            // Playlist.matches reports that it differs from the local one.
            if (mode == Playlist.PlaybackOrder.SHUFFLE && (this.playlist != null ? !servicePlaylist.matches(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIndicator(mode);
        // Stored under PLAYLIST_MODE in a named preferences file rather than the per-activity one,
        // so getShuffleMode reads the same value after the activity is recreated; commit writes
        // synchronously.
        SharedPreferences preferences = this.getSharedPreferences("com.garnotec.ruqyahsyariyyahfullmp3.AudioActivity", 0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            this.showToast(msg);
        }

    }

    /**
     * Picks icon and tint for the repeat indicator: the repeat-one icon for ONE_TRACK, the plain
     * repeat icon for OFF and ALL_TRACKS, and the active tint for both repeating modes.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * Pushes the repeat mode to the service, then to the local list, redraws the indicator and
     * persists the mode under REPEAT_MODE, which getRepeatMode reads first.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIndicator(mode);
        SharedPreferences preferences = this.getSharedPreferences("com.garnotec.ruqyahsyariyyahfullmp3.AudioActivity", 0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            this.showToast(msg);
        }

    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument;
     * dismissing with back or an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener listener1) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(listener1).create().show();
    }

    /**
     * Shows pause instead of play only when playing is true and the service is playing this
     * activity's list; for any other list the play button stays visible. Buttons missing from the
     * layout are skipped.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * False for a null url and for the url last recorded in lastBadHtml, so a stream whose fetch
     * already failed that way is not fetched again.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * First step of the chain when write-settings access is missing: confirm, then open the system
     * screen for this package with request code 50. onActivityResult checks the access again and,
     * if it is granted, continues into requestStoragePermission with the same pending values.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingPermissionRequest = requestCode;
        this.pendingRingtoneType = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Audio208548.this.pendingPermissionRequest = -1;
                        Audio208548.this.pendingRingtoneType = -1;
                        break;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.garnotec.ruqyahsyariyyahfullmp3"));
                        Audio208548.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio208548.this.pendingPermissionRequest = -1;
                        Audio208548.this.pendingRingtoneType = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio208548.this.pendingPermissionRequest = -1;
                Audio208548.this.pendingRingtoneType = -1;
            }
        });
    }

    // Hands the freshly loaded playlist to the service, carrying over the current track and player state.
    private void syncWithService(Playlist newPlaylist) {
        // Nothing happens without a service or a new list. When the service holds no list, the new
        // one is handed over directly.
        if (this.audioService != null && newPlaylist != null) {
            Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                // Resets Playlist's shared random state before the lists are compared.
                Playlist.resetRandom();
                // When the service's list equals this activity's list, only the player state is
                // carried over. When it differs but isSameAs the new list, the current track is
                // carried over as well. Otherwise the service is on another list, and the method
                // returns without touching it.
                if (!current.isEqualTo((Object) this.playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // The service list's index is used only if it still points at the item the
                    // service is playing. Otherwise that item is looked up in the new list, first
                    // as an item and then by url. Example: the service plays "x.mp3" at index 5
                    // and the reloaded list has it at 3, so index becomes 3.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(item.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or outside the new list leaves the new list's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's actual playback state before it replaces the
                // service's list.
                newPlaylist.playerState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty messages are ignored; otherwise the shared toast is retexted and shown again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private void setTotalTime(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }

    }

    /**
     * Chooses tint colours for the control bar. A colour of -1 means take the colour from the
     * theme named by the toolbar_theme attribute. inactiveColor starts equal to activeColor and is
     * replaced by the theme's second colour when that theme resolves. Play, pause, prev, next,
     * title and both time labels get the active colour; the two indicators get the inactive one
     * until their update methods recolour them.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int themeRes = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                Context themeContext = ThemeUtils.themeContext(this, themeRes);
                this.activeColor = ThemeUtils.getThemeColor(themeContext);
            }
        } else {
            this.activeColor = color;
        }

        this.inactiveColor = this.activeColor;
        int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveColor = ThemeUtils.getThemeColorOrDefault(ThemeUtils.themeContext(this, toolbarTheme), this.activeColor);
        }

        ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

        ImageView imageView = (ImageView) this.findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = (TextView) this.findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.activeColor);
        }

    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the track is not live, and that type 1 has telephony. Only then does it start
     * SetRingtoneService with the item, the playlist folder and the type. Each failed check shows
     * a long toast.
     */
    private void setRingtone(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }

                if (item != null) {
                    if (item.trackType.isLive()) {
                        // getTypeName accepts only 1, 2 and 4 and throws for anything else, so
                        // every caller passes one of those types.
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!this.hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getTypeName(type)), Toast.LENGTH_LONG).show();
        }

    }

    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }

    }

    /**
     * Starts playback of one track: marks it current in the local list, hands the list to the
     * service and sends the play action with the index. Nothing is sent without both an adapter
     * item and a service, although the local current index still moves.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // A null item from the adapter ends the method here.
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), (Uri) null, this, this.audioService.getClass());
            intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing the cached title view makes bindSeekBar look it up again and refill the
            // title from the service, because it sets the title only when this field is null.
            this.trackTitleView = null;
            // If the service is not bound yet, the connection callback runs bindSeekBar later;
            // otherwise it runs now.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
            } else {
                this.bindSeekBar();
            }
        }

    }

    /**
     * Yields "audio_event".
     */
    private static String getAnalyticsEventName() {
        return ("Audio").toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio208548_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Maps a ringtone type code to its display name; codes other than 1, 2 and 4 throw
     * IllegalArgumentException.
     */
    private String getTypeName(int type) {
        String name;
        switch (type) {
            case 1:
                name = this.getString(R.string.ringtone);
                break;
            case 2:
                name = this.getString(R.string.notification_sound);
                break;
            case 4:
                name = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    /**
     * Updates the title label and remembers the text, so it can be saved and compared later.
     */
    private void setStatusText(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    /**
     * The expander is handed to the playlist manager through setCurrentPlaylist before the intent is sent,
     * so the service can find it when it handles EXPAND. The result comes back as a
     * PLAYLIST_EXPANDED broadcast, and that handler stops the refresh animation started here.
     */
    private void expandPlaylist() {
        // The expander describes the list by its fixed id, AUTOMATIC expansion, the stored shuffle
        // and repeat modes and this class as owner; build() yields the playlist handed to the
        // manager.
        Intent intent = new Intent("com.garnotec.ruqyahsyariyyahfullmp3.Audio208548.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio208548_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio208548/playlist_684486_517578_208548";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.playbackOrder = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio208548_PlaylistManager.setCurrentPlaylist(expander.build());
        // The manager receives the resource ids of the four track arrays and the same JSON file
        // name that loadPlaylist reads; SAVE_AFTER_EXPANDING is set, so the expanded list is
        // stored there.
        intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio208548_track_files);
        intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio208548_track_titles);
        intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio208548_track_descriptions);
        intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio208548_track_types);
        intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME", "Audio208548_playlist.json");
        intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Shows this.playlist in the list. The first call creates the adapter, and later calls swap
     * its playlist. It then scrolls to the row saved by savePosition (0 when none). On a fresh
     * launch with the service already bound, it may start track 0 the same way onServiceConnected
     * would.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                // This activity fills three of the adapter's constructor arguments, along with the
                // list and the row layout.
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio208548));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            if (this.initialLoad && this.playlist != null && this.audioService != null) {
                boolean sameList = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !sameList) {
                    this.playTrackAt(0);
                }

                this.initialLoad = false;
            }

        }
    }

    /**
     * Since getString falls back to OFF's name, mode is null only when the preferences object is
     * null; the list's mode, the service's mode or OFF is then used, in that order. An unknown
     * stored name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = this.getSharedPreferences("com.garnotec.ruqyahsyariyyahfullmp3.AudioActivity", 0);
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Mirrors getRepeatMode for the playback order, with SEQUENTIAL as the default and the last
     * fallback.
     */
    private Playlist.PlaybackOrder getShuffleMode() {
        Playlist.PlaybackOrder mode = null;
        SharedPreferences preferences = this.getSharedPreferences("com.garnotec.ruqyahsyariyyahfullmp3.AudioActivity", 0);
        if (preferences != null) {
            mode = Playlist.PlaybackOrder.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.playbackOrder;
            } else if (this.audioService != null) {
                mode = this.audioService.getPlaybackOrder();
            } else {
                mode = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Stores the first fully visible row in activity-private preferences for refreshList, or 0
     * when the layout manager reports -1 because no row is fully visible. The list's player state
     * and current index are stored with it. Called from onPause and before a refresh expands the
     * list.
     */
    private void savePosition() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * True only when the service, the local list and the service's list are all present and the
     * lists agree by isSameAs. Most controls use it to choose between commanding the service and
     * changing only the local list.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from API 23; earlier versions are treated as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Phone type 0 is TelephonyManager.PHONE_TYPE_NONE. Without telephony, the ringtone entry is
     * left out of the context menu and setRingtone refuses type 1; a null manager counts as having
     * telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) this.getSystemService("phone");
        return manager == null || manager.getPhoneType() != 0;
    }

    /**
     * Installs a ProgressBar as the refresh item's action view. If the menu is not built yet, it
     * records the request for onCreateOptionsMenu instead.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, new android.widget.ProgressBar(this));
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }

    }

    /**
     * Removes the action view, so the refresh icon returns, and drops any deferred start.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Rebinds the seek bar to the service state. The bar is enabled only while the service plays
     * this list. Its maximum is then the track duration, and progress and labels follow the
     * position (0:00 for -1). The once-a-second updater starts if the service is playing.
     * Otherwise the bar is disabled.
     */
    private void bindSeekBar() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is filled only when no title view is cached, which playTrackAt and
                    // onStop arrange by clearing the field.
                    if (this.trackTitleView == null) {
                        this.setStatusText(this.audioService.getTitle());
                    }

                    int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }

                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTime(TimeFormatter.format(duration));
                    } else {
                        this.setTotalTime("0:00");
                    }

                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // Only user drags seek, and only while the service is on this list, though the
                // label follows the drag either way; progress set by the updater arrives with
                // fromUser false and is ignored.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                // Runs only on the enabled branch, so the buttons are not updated while the
                // service is on another list.
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }

    }

    /**
     * The list is handed over through setCurrentPlaylist before the service starts, matching the
     * expandPlaylist handshake.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.garnotec.ruqyahsyariyyahfullmp3.Audio208548.PlaylistManager.action.SAVE", null, this, Audio208548_PlaylistManager.class);
        intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME", "Audio208548_playlist.json");
        Audio208548_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    @Override
    public final void onTrackClick(int index) {
        // Negative indexes are ignored; any other index is played through playTrackAt.
        if (index >= 0) {
            this.playTrackAt(index);
            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
        }

    }

    /**
     * Builds the per-track context menu. Each entry's item id is the track index, and its group id
     * selects the action in onContextItemSelected: 6 track info, 1 ringtone, 2 notification sound,
     * 3 alarm sound, 4 share. With no playlist or an invalid index, the menu stays empty.
     */
    @Override
    public final void onTrackMenu(ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs telephony as well as its switch.
            if (this.ringtoneMenuEnabled && this.hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }

        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 returns from the write-settings screen opened by
     * requestWriteSettingsPermission. If access is now granted and a request is pending, the chain
     * continues with the storage permission step; otherwise the pending request is dropped. Every
     * result also reaches the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionRequest != -1 && this.pendingRingtoneType != -1) {
                    this.requestStoragePermission(this.pendingPermissionRequest, this.pendingRingtoneType);
                }
            } else {
                this.pendingPermissionRequest = -1;
                this.pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar by view id. Play hands the local list to the service and starts
     * it at the list's current index, or at 0 without a list, with player type 0.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), (Uri) null, this, this.audioService.getClass());
                    int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), (Uri) null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                RecyclerView.Adapter prevAdapter;
                // With the service on this list, prev and next go to it as service actions.
                // Otherwise only the local list's current index moves and the rows are redrawn;
                // with no list a toast reports it.
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getPrevAction(), (Uri) null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    prevAdapter = this.recyclerView.getAdapter();
                    if (prevAdapter != null) {
                        prevAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                RecyclerView.Adapter nextAdapter;
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), (Uri) null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    nextAdapter = this.recyclerView.getAdapter();
                    if (nextAdapter != null) {
                        nextAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode, and
                // toasts the new state.
                if (this.getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each new
                // mode.
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                }
            }
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled;
        // The item id is the track index set in onTrackMenu. An id of -1 is left to the
        // superclass.
        if (itemId != -1) {
            handled = true;
            Intent intent;
            AudioItem selected;
            RecyclerView.Adapter adapter;
            // Groups 1 to 3 start the permission chain with the track index: the write-settings
            // step when canWriteSettings is false, the storage step otherwise.
            switch (item.getGroupId()) {
                case 1:
                    if (this.ringtoneMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(1, itemId);
                        } else {
                            this.requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(2, itemId);
                        } else {
                            this.requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(3, itemId);
                        } else {
                            this.requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                // Share sends the selected item's text through an ACTION_SEND chooser; if the text
                // is empty, the app name is used instead.
                case 4:
                    if (this.shareMenuEnabled) {
                        if (this.playlist != null) {
                            AudioItem item1 = this.playlist.getItem(itemId);
                            if (item1 != null) {
                                String text = this.buildNowPlayingText(item1);
                                if (text.length() == 0) {
                                    text = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.defaultColor));
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }

                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                // Track info stores the item and shows progress dialog 3; onPrepareDialog then
                // starts the fetch that fits the track type.
                case 6:
                    if (this.playlist != null) {
                        selected = this.playlist.getItem(itemId);
                        if (selected != null) {
                            selected.trackType.isLive();
                            this.pendingTrack = selected;
                            this.showDialog(3);
                        }
                    }
                    break;
                // Groups 11 and 12 download a downloadable, non-live track, either through the
                // bound cache service or through a DOWNLOAD intent when it is not bound. Group 11
                // passes true as the last download argument and in the AUTOPLAY extra; group 12
                // passes false.
                case 11:
                    if (this.playlist != null) {
                        selected = this.playlist.getItem(itemId);
                        if (selected != null && selected.isDownloadable() && !selected.trackType.isLive()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(selected.url, false, true);
                            } else {
                                Intent downloadIntent = new Intent("com.garnotec.ruqyahsyariyyahfullmp3.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.FROM_URI", selected.url);
                                downloadIntent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.AUTOPLAY", true);
                                this.startService(downloadIntent);
                            }

                            getAnalyticsEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        selected = this.playlist.getItem(itemId);
                        if (selected != null && selected.isDownloadable() && !selected.trackType.isLive()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(selected.url, false, false);
                            } else {
                                Intent downloadIntent = new Intent("com.garnotec.ruqyahsyariyyahfullmp3.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.FROM_URI", selected.url);
                                downloadIntent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; without one nothing happens.
                case 13:
                    if (this.playlist != null && this.cacheService != null) {
                        selected = this.playlist.getItem(itemId);
                        if (selected != null) {
                            this.cacheService.cancelDownload(selected.url);
                        }
                    }
                    break;
                // Both groups play the chosen track.
                case 14:
                    this.playTrackAt(itemId);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                case 15:
                    this.playTrackAt(itemId);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the service plays this list and the chosen track is
                // its current one; autoplay is switched off before the action is sent.
                case 16:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(this.audioService.getPauseAction(), (Uri) null, this, this.audioService.getClass());
                        this.startService(pauseIntent);
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        intent = new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                // Resets a track. If it is the service's current track, playback seeks to 0. In
                // both cases the cache entry's recorded size becomes 0 when the cache service is
                // bound. Rows are redrawn only when something changed.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed = false;
                        boolean isCurrent = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                        if (isCurrent) {
                            changed = true;
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setItemSize(this.playlist.getUrl(itemId), 0);
                            }
                        } else if (this.cacheService != null) {
                            changed = true;
                            this.cacheService.setItemSize(this.playlist.getUrl(itemId), 0);
                        }

                        if (changed) {
                            adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file, directly when the cache service is bound and through a
                // DELETE intent otherwise.
                case 19:
                    if (this.playlist != null) {
                        AudioItem item2 = this.playlist.getItem(itemId);
                        if (item2 != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteItem(item2.url);
                            } else {
                                Intent deleteIntent = new Intent("com.garnotec.ruqyahsyariyyahfullmp3.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.FROM_URI", item2.url);
                                this.startService(deleteIntent);
                            }
                        }
                    }
                    break;
                // Any other group goes to the superclass.
                default:
                    handled = super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Sets up the controls and the list first, then restores saved dialog and status state, then
     * chooses how the playlist is obtained. It finishes with the volume stream, the content ad,
     * the display rotation and the initial tint.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Audio208548_activity_title);
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout, which
            // onToolbarSwatchReady looks up as R.id.music_controls.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) this.findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        ImageButton button1 = (ImageButton) this.findViewById(R.id.next);
        if (button1 != null) {
            button1.setOnClickListener(this);
        }

        button1 = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button1 != null) {
            button1.setOnClickListener(this);
        }

        button1 = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (button1 != null) {
            button1.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.defaultColor == -1) {
            this.defaultColor = AppInfo.getAppColor(this);
        }

        boolean showTrackInfoDialog = false;
        // Restores what onSaveInstanceState wrote; the keys must match exactly. A pending track
        // means the progress dialog was up, and that also forces a fresh playlist load below.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrack != null) {
                showTrackInfoDialog = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setStatusText(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Auto-start of track 0 is armed only on a fresh launch, never after recreation.
        this.initialLoad = savedInstanceState == null;
        // If the manager is idle, expandable lists are requested from it, and others are built
        // straight from resources and shown. If it is already loading or expanding, its broadcast
        // will bring the list, so only the flags and the refresh animation are set here.
        if (!Audio208548_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio208548_track_types, R.array.Audio208548_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // One day in milliseconds, reduced to 0 when an info dialog or its progress dialog
                // is being restored.
                long maxAge = 86400000L;
                if (this.showingTrackInfo || showTrackInfoDialog) {
                    maxAge = 0L;
                }

                this.loadPlaylist(maxAge);
            } else {
                // A non-expandable list is built synchronously with the stored modes, with no
                // round trip to the manager.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = "Audio208548/playlist_684486_517578_208548";
                Playlist.PlaylistExpander expander = builder.loadFromResources(this, R.array.Audio208548_track_files, R.array.Audio208548_track_titles, R.array.Audio208548_track_descriptions, R.array.Audio208548_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.playbackOrder = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start while the manager is busy there are no saved flags, so they are
                // computed here.
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio208548_track_types, R.array.Audio208548_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if (Audio208548_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }

        this.applyToolbarTheme(-1);
    }

    /**
     * Dialog 2 is the track info view, which onPrepareDialog fills; closing it with OK or by
     * cancelling clears showingTrackInfo. Dialog 3 is an indeterminate progress dialog. Cancelling
     * it cancels the running task and removes the dialog, so it is created afresh next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Object dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio208548.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio208548.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog dialog1 = new ProgressDialog(this);
                dialog = dialog1;
                dialog1.setMessage(this.getString(R.string.getting_track_info));
                dialog1.setIndeterminate(true);
                dialog1.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio208548.this.trackInfoTask != null) {
                            Audio208548.this.trackInfoTask.cancel(true);
                            Audio208548.this.trackInfoTask = null;
                            Audio208548.this.pendingTrack = null;
                            Audio208548.this.removeDialog(3);
                        }

                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return (Dialog) dialog;
    }

    /**
     * Inflates the options menu. The share item is kept or removed by its switch, and the refresh
     * item is kept only when needRefreshAction is set; a refresh animation that was deferred
     * starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS.
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any info task and drops the pending track and service reference; the binding itself
     * was already released in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrack = null;
        this.audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean done = false;
        int itemId = item.getItemId();
        String title;
        switch (itemId) {
            // Share text prefers the service's current title, unless it equals no_track, plus the
            // url when the item shows it. Without a service track, the list's current item goes
            // through buildNowPlayingText. If both give nothing, the app name is used.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    title = audioService.getTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.showsUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + current.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
                }

                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                startActivity(intent);
                done = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass()));
                }

                done = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first, so refreshList can restore it when the
                // expanded list arrives.
                this.savePosition();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                done = true;
                break;
            // The shuffle options leave done false, so the superclass also handles them.
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
                done = false;
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                done = false;
                break;
            // The repeat options are handled only when a list exists; otherwise they fall through
            // to the superclass.
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    done = true;
                } else {
                    done = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    done = true;
                } else {
                    done = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    done = true;
                } else {
                    done = false;
                }
                break;
            // This option always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                done = true;
                break;
        }

        return done || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and current track whenever the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePosition();
        this.retainingConfig = false;
    }

    /**
     * Runs each time a managed dialog is shown. For dialog 2, each optional section (artist,
     * album, year, stream status, description) shows its heading, rule and text only when its
     * string is non-empty, and an empty title shows track_has_no_title.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        View heading;
        TextView text;
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                text = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        text.setText(this.trackInfoTitle);
                    } else {
                        text.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting delays the scrollTo until after the text just set has been
                            // laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Streams fetch metadata over the network unless their url is in lastBadHtml. Assets
            // and files read tags through background tasks. Every path ends in showTrackInfo, or
            // in a posted helper, and both close dialog 3.
            final AudioItem track = this.pendingTrack;
            if (track != null) {
                if (track.trackType.isLive()) {
                    if (this.isNewHtml(track.url)) {
                        this.pendingTrack = track;
                        MetadataFetchTask fetchTask = new MetadataFetchTask(new TrackDownloadListener(this, track));
                        this.trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{track.url});
                    } else {
                        this.showTrackInfo(track, StreamMetadata.empty());
                    }
                } else {
                    this.pendingTrack = track;
                    TrackInfoListener infoHandler = new TrackInfoCallback(this, track);
                    if (track.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(infoHandler);
                        this.trackInfoTask = assetTask;

                        try {
                            String url = track.url;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // Asset path example: folder "audio" and url "a.mp3" give
                            // "audio/a.mp3"; a null or empty folder leaves the url alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the task is abandoned and
                            // TrackFallbackRunnable is posted with the track.
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrack = null;
                            if (this.handler != null) {
                                this.handler.post(new TrackFallbackRunnable(this, track));
                            }
                        }
                    } else {
                        // Other non-live tracks are read from their url by FileInfoTask; both tag
                        // tasks report to TrackInfoCallback.
                        FileInfoTask fileTask = new FileInfoTask(infoHandler);
                        this.trackInfoTask = fileTask;
                        fileTask.execute(new String[]{track.url});
                    }
                }
            } else if (this.handler != null) {
                // With no pending track, TrackInfoErrorRunnable is posted instead.
                this.handler.post(new TrackInfoErrorRunnable(this));
            }
        }

    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens; any unexpected repeat mode checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        SubMenu subMenu;
        MenuItem checkedItem;
        if (shuffleItem != null) {
            subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                int checkedId;
                if (this.getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
                    checkedId = R.id.shuffle_mode_off;
                } else {
                    checkedId = R.id.shuffle_mode_on;
                }

                checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int checkedId;
                switch (repeatMode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }

                checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Completes a storage permission request. Codes 1, 2 and 3 set the pending track as ringtone,
     * notification or alarm (types 1, 2 and 4) when the first result is granted. Other codes go to
     * the superclass. The pending values are cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantedPermissions) {
        switch (requestCode) {
            case 1:
                if (grantedPermissions.length > 0) {
                    if (grantedPermissions[0] == 0) {
                        this.setRingtone(this.pendingRingtoneType, 1);
                    }
                }
                break;
            case 2:
                if (grantedPermissions.length > 0) {
                    if (grantedPermissions[0] == 0) {
                        this.setRingtone(this.pendingRingtoneType, 2);
                    }
                }
                break;
            case 3:
                if (grantedPermissions.length > 0) {
                    if (grantedPermissions[0] == 0) {
                        this.setRingtone(this.pendingRingtoneType, 4);
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantedPermissions);
        }

        this.pendingPermissionRequest = -1;
        this.pendingRingtoneType = -1;
    }

    /**
     * Only manager-based lists react. The content ad is refreshed, then the manager's status
     * decides: EXPANDED expands again, SAVED reloads with a one-day limit, and any other status
     * does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio208548_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog, status and refresh state that onCreate reads back. The scroll offset is
     * taken from the live view only while the info dialog is showing; otherwise no offset is
     * written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrack);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Register a receiver that only takes broadcasts sent from within this app
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // TIRAMISU is API 33; below it, registerReceiver is called without an export flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Reads the default play mode, binds the player service once, registers the three receivers
     * and then redraws the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);
        // The bind uses the START action with player type 0; onServiceConnected then hands the
        // playlist over.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.garnotec.ruqyahsyariyyahfullmp3.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        // Each receiver is created only while its field is null, and onStop unregisters it and
        // nulls the field, so every registration is paired with one unregistration.
        if (this.audioServiceReceiver == null) {
            filter = new IntentFilter("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.STATE_CHANGED");
            filter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerAppReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            filter = new IntentFilter("com.garnotec.ruqyahsyariyyahfullmp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.registerAppReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            filter = new IntentFilter("com.garnotec.ruqyahsyariyyahfullmp3.Audio208548.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.Audio208548.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.Audio208548.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.Audio208548.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.Audio208548.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.registerAppReceiver(this.playlistReceiver, filter);
            }
        }

        this.bindSeekBar();
    }

    /**
     * Undoes onStart. A manager-based list is saved unless the manager is busy saving or
     * expanding. Then the sync task is cancelled, the service unbound and the receivers
     * unregistered, the seek bar and title views are dropped, and the refresh animation is
     * stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio208548_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.syncTask != null) {
            this.syncTask.cancel(true);
            this.syncTask = null;
        }

        if (this.serviceBound) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * A background of -1 leaves the control bar's background unchanged. The foreground colour
     * becomes the tint, where -1 again means the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarTheme(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Updates the controls from AudioService broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every action is ignored unless the service is playing this activity's list.
            if (Audio208548.this.isPlayingCurrentPlaylist()) {
                if ("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.STATE");
                    intent.getIntExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.PLAYER_TYPE", 0);
                    // A missing or unknown STATE extra makes valueOf throw.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing shows the new title and the pause button, stops the blinking,
                        // and resets bar and time to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                String title = audioService.getTitle();
                                setStatusText(title);
                            }
                            updatePlayPauseButtons(true);
                            if (Audio208548.this.progressBlinker != null && Audio208548.this.currentTimeView != null) {
                                Audio208548.this.progressBlinker.stop();
                                Audio208548.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (Audio208548.this.seekBar != null) {
                                Audio208548.this.seekBar.setProgress(0);
                            }

                            Audio208548.this.setCurrentTime("0:00");
                            break;
                        // Paused shows the play button and starts the blinking time label.
                        case Paused:
                            Audio208548.this.updatePlayPauseButtons(false);
                            if (Audio208548.this.progressBlinker != null) {
                                Audio208548.this.progressBlinker.start();
                            }
                            break;
                        case Playing:
                            // Playing rebinds the seek bar, which also restarts the progress
                            // updater, and stops the blinking.
                            Audio208548.this.bindSeekBar();
                            Audio208548.this.updatePlayPauseButtons(true);
                            if (Audio208548.this.progressBlinker != null && Audio208548.this.currentTimeView != null) {
                                Audio208548.this.progressBlinker.stop();
                                Audio208548.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Stopped resets the bar and the time and stops the blinking. It blanks
                        // the title unless the title already reads no_track.
                        case Stopped:
                            if (Audio208548.this.seekBar == null) {
                                Audio208548.this.seekBar = (SeekBar) Audio208548.this.findViewById(R.id.seekbar);
                            }

                            if (Audio208548.this.seekBar != null) {
                                Audio208548.this.seekBar.setProgress(0);
                            }

                            Audio208548.this.setCurrentTime("0:00");
                            Audio208548.this.updatePlayPauseButtons(false);
                            if (Audio208548.this.progressBlinker != null && Audio208548.this.currentTimeView != null) {
                                Audio208548.this.progressBlinker.stop();
                                Audio208548.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (Audio208548.this.statusText != null && !Audio208548.this.statusText.equals(Audio208548.this.getString(R.string.no_track))) {
                                Audio208548.this.setStatusText("");
                            }
                    }

                    // Every state change redraws the rows.
                    RecyclerView.Adapter adapter = Audio208548.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio208548.this.seekBar != null) {
                        int position = intent.getIntExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.SEEK_POSITION", 0);
                        Audio208548.this.seekBar.setProgress(position);
                        Audio208548.this.setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text becomes no_track. A non-empty text that arrives while the
                    // service is stopped blanks the title instead, unless the title already shows
                    // no_track.
                    String nowPlaying = intent.getStringExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.NOW_PLAYING_TEXT");
                    if (nowPlaying != null && nowPlaying.length() != 0) {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    } else {
                        nowPlaying = Audio208548.this.getString(R.string.no_track);
                    }

                    Audio208548.this.setStatusText(nowPlaying);
                } else if (!"com.garnotec.ruqyahsyariyyahfullmp3.broadcast.TRACK_CHANGED".equals(action) && "com.garnotec.ruqyahsyariyyahfullmp3.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio208548.this.setStatusText(errorMessage);
                    }
                }
            }

        }
    }

    /**
     * Applies playlist manager results. Loaded and expanded lists replace this.playlist, keep the
     * stored modes, are synced to the service and shown. NOT_LOADED falls back to expanding from
     * resources. EXPANDED and ERROR_EXPANDING stop the refresh animation, and SAVED is ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService;
            Playlist.RepeatMode repeatMode;
            Playlist.PlaybackOrder playbackOrder;
            Playlist loaded;
            if ("com.garnotec.ruqyahsyariyyahfullmp3.Audio208548.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before this.playlist is replaced: the service is updated only if it
                // holds no list or holds the same list as the old local one.
                updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                repeatMode = getRepeatMode();
                playbackOrder = getShuffleMode();
                loaded = Audio208548_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    syncWithService(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is saved again; the expanded path skips this step because its
                    // expand request already asked the manager to save.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    bindSeekBar();
                    // Restarts the blinking time label when the list arrives while the service is
                    // paused on it.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused && progressBlinker != null) {
                        progressBlinker.start();
                    }
                }
            } else if ("com.garnotec.ruqyahsyariyyahfullmp3.Audio208548.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved was usable, so the list is expanded from resources, which also
                // starts the refresh animation.
                Audio208548.this.expandPlaylist();
            } else if ("com.garnotec.ruqyahsyariyyahfullmp3.Audio208548.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                repeatMode = getRepeatMode();
                playbackOrder = getShuffleMode();
                loaded = Audio208548_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    syncWithService(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Stopped even when the manager returned no list.
                Audio208548.this.stopRefreshAnimation();
            } else if (!"com.garnotec.ruqyahsyariyyahfullmp3.Audio208548.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if ("com.garnotec.ruqyahsyariyyahfullmp3.Audio208548.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusStr = intent.getStringExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.STATUS");
                    if (statusStr != null) {
                        PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                        switch (status) {
                            case ERROR_EXPANDING:
                                Audio208548.this.stopRefreshAnimation();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }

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

    // Brings the cache entries of the playlist in line with the files on disk and the player state.
    final class SyncCacheTask extends AsyncTask {
        /**
         * Must be assigned before execute, because both doInBackground and onPostExecute
         * dereference it without a check.
         */
        Audio208548 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // keepFiles comes from CacheSettings.isCacheCleanup. An autoDelete entry loses that
            // flag when keepFiles is false or its file is gone. With the service bound, QUEUED
            // entries download when auto download is on. PLAYING or STREAMING entries other than
            // the playing track become STOPPED, and the playing track gets STREAMING, PLAYING or
            // PAUSED from the service. Without the service, only the autoDelete flags are checked.
            boolean changed = false;
            Object result;
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                boolean keepFiles = CacheSettings.isCacheCleanup();
                boolean autoDownload = CacheSettings.isAutoDownload();
                if (this.activity.audioService != null) {
                    boolean sameList = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // current comes from the service only when it plays this list; otherwise
                    // AudioItem.empty() is compared against each row.
                    AudioItem current = sameList ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.getSize();

                    // The loop checks isCancelled on each pass, so onStop can end it early.
                    for (int index = 0; index < count && !this.isCancelled(); ++index) {
                        AudioItem item = this.activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrent = item.isSameAs(current);
                            if (this.activity.cacheService.containsItem(url)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(url);
                                if (cacheItem.autoDelete && (!keepFiles || this.activity.cacheService == null || url == null || url.length() <= 0 || !(new File(this.activity.cacheService.getFilePath(url))).exists())) {
                                    this.activity.cacheService.setItemFlag(url, false);
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLive()) {
                                        this.activity.cacheService.download(item.url, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    boolean stop;
                                    if (sameList && isCurrent) {
                                        stop = false;
                                    } else {
                                        stop = true;
                                    }

                                    if (stop) {
                                        this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            if (sameList && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = this.activity.playlist.getSize();

                    for (int index = 0; index < count && !this.isCancelled(); ++index) {
                        AudioItem item = this.activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.url;
                            if (this.activity.cacheService.containsItem(url)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(url);
                                if (cacheItem.autoDelete && (!keepFiles || this.activity.cacheService == null || url == null || url.length() <= 0 || !(new File(this.activity.cacheService.getFilePath(url))).exists())) {
                                    this.activity.cacheService.setItemFlag(url, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }

                // The Boolean tells onPostExecute whether any entry changed.
                result = new Boolean(changed);
            } else {
                if (this.activity.playlist != null) {
                    AudioCacheService service = this.activity.cacheService;
                }

                result = new Boolean(false);
            }

            return result;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The rows are redrawn only when something changed and the task was not cancelled.
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * Receives the result of a track info download for an audio item.
     */
    static final class TrackDownloadListener implements MetadataFetchTask.DownloadListener {
        final Audio208548 activity;
        final AudioItem item;

        TrackDownloadListener(final Audio208548 activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        /**
         * Hands the fetched metadata to showTrackInfo, which does its dialog work in a handler
         * post.
         */
        @Override
        public final void onResult(StreamMetadata metadata) {
            activity.showTrackInfo(item, metadata);
        }

        @Override
        public final void onError(String url, int status) {
            // Statuses -1 and -3 record the url in lastBadHtml, so isNewHtml skips that stream
            // next time; other statuses are ignored here.
            switch (status) {
                case -3:
                case -1:
                    activity.lastBadHtml = url;
                    break;
                default:
            }
        }
    }

    /**
     * Fills in and shows the track info dialog once the track info has been fetched.
     */
    static final class TrackInfoCallback implements TrackInfoListener {
        final Audio208548 activity;
        final AudioItem item;

        TrackInfoCallback(final Audio208548 activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        /**
         * Builds the dialog text from tags read by AssetInfoTask or FileInfoTask. A null trackInfo
         * leaves artist, album and year empty, which hides those sections. The progress dialog is
         * removed and the task released before the fields are written.
         */
        @Override
        public final void onTrackInfo(final TrackInfo trackInfo) {
            activity.removeDialog(3);
            activity.trackInfoTask = null;
            activity.trackInfoTitle = item.title;

            if (trackInfo != null) {
                activity.trackInfoArtist = trackInfo.artist;
                activity.trackInfoAlbum = trackInfo.album;
                activity.trackInfoYear = trackInfo.year;
            }
            else {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
            }

            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            // Here the pending track is cleared after the fields are filled.
            activity.pendingTrack = null;
            activity.showDialog(2);
        }
    }
}
