/*
 * An activity that lists a playlist of audio tracks above a control bar and drives playback
 * through a bound audio service. On creation it either builds the playlist directly from resource
 * arrays or asks a playlist manager service to load or expand it; that service answers with
 * broadcasts handled by PlaylistManagerReceiver. When the audio service connects, the activity
 * reconciles its own playlist with the one the service holds. From then on, button clicks and list
 * taps become intents to the service, and the service's state and position broadcasts update the
 * seek bar, title and play/pause buttons. Shuffle and repeat modes persist in shared preferences.
 * Track context menus open track info dialogs, share text, or set a track as ringtone,
 * notification or alarm sound after permission checks.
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

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for every control-bar button and as the adapter's track click and
 * track menu listener. The adapter is built with this activity passed in those roles.
 */
public class Audio208561 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    /**
     * -1 means not yet set. onCreate fills it once from AppInfo.getAppColor, and the share
     * fallbacks pass it to AppInfo.getAppName.
     */
    int defaultListeningIndex = -1;
    private final static String activityType = "Audio";

    /**
     * Codes 1 to 3 serve both as runtime permission request codes and as the selector for the
     * RingtoneManager type in setAsRingtone. Code 50 identifies the return from the system
     * write-settings screen in onActivityResult.
     */
    private final static int RINGTONE_REQUEST_CODE = 1;
    private final static int NOTIFICATION_REQUEST_CODE = 2;
    private final static int ALARM_REQUEST_CODE = 3;
    private final static int WRITE_SETTINGS_REQUEST_CODE = 50;
    /**
     * These two fields carry a ringtone request across a confirm dialog, the settings screen or
     * the permission prompt, and -1 marks that nothing is pending. Every caller passes the list
     * position of the track as the ringtone type, and setAsRingtone later reads that value as its
     * track index.
     */
    private int pendingPermissionRequest = -1;
    private int pendingRingtoneType = -1;

    /**
     * Each flag starts true. onTrackMenu uses them to decide which context entries to add, and
     * onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Static, so every instance shares one checker. isParentReachable consults it.
     */
    private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();
    private static boolean firstRun = true;

    /**
     * These are managed-dialog ids for showDialog, onCreateDialog and onPrepareDialog. The
     * progress dialog starts the info fetch, and the info dialog shows its result.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_PROGRESS = 3;
    /**
     * Bundle key under which a track whose info is still being fetched is saved, so a recreated
     * activity knows a fetch was under way.
     */
    private static final String trackInfoKey = "GettingTrackInfo";
    private PlayerType playerSourceType = PlayerType.STREAM;
    private Toast toast = null;
    private boolean serviceBound;
    private AudioService audioService;
    /**
     * Binds to AudioService. On connect it records the instance, reconciles playlists and
     * refreshes the controls. Binding starts in onStart or playTrackAt and ends in onStop.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service is expected to return a ServiceBinder, and the service object is read
            // from its serviceRef.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            // restart progress bar
            updateSeekBar();

            // A service that is already paused at bind time makes the elapsed-time label blink
            // straight away, matching what a Paused broadcast would do.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // If the service holds no playlist or an empty one, it receives ours without
            // auto-play. If it holds the same playlist, we adopt the service's instance so that
            // index changes are shared and the adapter shows it. A different playlist on the
            // service is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.getSize() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }

                // Set only on a fresh launch (no saved state). Playback starts at track 0 once, as
                // soon as the service is available and idle, and the flag is then cleared so it
                // never fires again.
                if (refreshPending) {
                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // Paused on this same playlist is left untouched, so the user can resume where
                    // the track stopped instead of restarting at track 0.
                    if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrackAt(0);
                    }
                    refreshPending = false;
                }
            }

            // Icons are refreshed here because the mode getters can fall back to the service's
            // values once it is bound.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy
            // nulls it.
            serviceBound = false;
        }
    };

    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    /**
     * Connection for the download cache service. On connect it points the cache at this activity's
     * own cache file, so items from other lists are not mixed in.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;
            cacheService.switchCache("Audio208561_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Dropping the loader reference on disconnect stops later code from using a task tied
            // to the lost service.
            playlistTask = null;
        }
    };

    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Inflated once in onCreateDialog for DIALOG_TRACK_INFO and kept, so onPrepareDialog and
     * onSaveInstanceState can reach its title, section and scroll views.
     */
    private View trackInfoView;
    /**
     * Text shown in the track info dialog. It is filled by setStreamTrackInfo and saved to and
     * restored from the instance bundle, so an open dialog survives recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The item whose info the progress dialog is fetching. It is null when no fetch is pending,
     * and it is cleared when the fetch finishes or is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info task, kept so the progress dialog's cancel and onDestroy can stop it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isHtmlChanged compares a live stream's URL against this value to decide whether to fetch
     * stream metadata again. It is saved and restored with the instance state.
     */
    volatile String lastFailedHtml;
    /**
     * True while the info dialog is open. It makes onPrepareDialog fill the views and
     * onSaveInstanceState store the scroll offset.
     */
    boolean showingTrackInfo;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Preference key for the first fully visible row, written by savePlaybackState and read back
     * by refreshAdapter.
     */
    private static final String indexKey = "listIndex";

    /**
     * Keys for the playlist's player state name and current index in the activity's own
     * preferences, written on pause.
     */
    private static final String stateKey =  "playerState";
    private static final String trackKey =  "currentTrack";
    /**
     * The list the adapter shows. The manager broadcasts can replace it, and onServiceConnected
     * can swap it for the service's instance when both are the same playlist.
     */
    private Playlist playlist;
    private CacheLoader playlistTask;
    /**
     * True when the track resources need expanding through the manager. It gates the manager load,
     * the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch with no saved state. Whichever of service connection or adapter
     * refresh finds both playlist and service ready plays track 0 once and clears it.
     */
    private boolean refreshPending;
    /**
     * Remembers a request to show refresh progress that came before the options menu existed.
     * onCreateOptionsMenu applies it once refreshMenuItem is set.
     */
    private boolean startProgressOnReady;
    /**
     * Decides whether the options menu keeps its refresh item. It is set when the playlist is
     * expandable and restored from the bundle.
     */
    private boolean needRefreshAction;
    /**
     * Set when the platform asks for a retained non-configuration instance and reset in onPause.
     */
    private boolean retainingInstance;
    /**
     * The refresh menu item, or null when the menu hasn't been built or the item was removed. The
     * refresh progress view is attached to it.
     */
    private MenuItem refreshMenuItem;

    /**
     * Reads the stored repeat mode, which defaults to OFF when none is stored. valueOf throws on a
     * stored name that isn't a constant rather than returning null, so the fallback chain below
     * runs only when getSharedPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        // This named preferences file is shared with getShuffleMode, setRepeatMode and
        // setShuffleMode. Because it is not the per-activity preferences, the modes are
        // independent of this activity's saved list position.
        SharedPreferences preferences = getSharedPreferences("com.garnotec.ruqyahsyariyyahfullmp3.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            String repeatModeName =
                    preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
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
     * Works like getRepeatMode for playback order, with SEQUENTIAL as the default. The playlist,
     * service and SEQUENTIAL fallbacks apply only if no preferences object is returned.
     */
    private Playlist.PlaybackOrder getShuffleMode() {
        Playlist.PlaybackOrder playbackOrder = null;

        SharedPreferences preferences = getSharedPreferences("com.garnotec.ruqyahsyariyyahfullmp3.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            String playbackOrderName =
                    preferences.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name());
            playbackOrder = Playlist.PlaybackOrder.valueOf(playbackOrderName);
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

    /**
     * Cancelled and cleared in onStop so a background reconciliation does not outlive the visible
     * activity.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Created with the activity on the main thread. showTrackInfo and the asset and missing-info
     * paths post through it, so dialog work runs on the UI thread even when a fetch callback does
     * not.
     */
    private final Handler handler = new Handler();
    /**
     * Each blinker tick toggles the elapsed-time label. With blinkOn false the label hides and the
     * flag flips to true, and the next tick shows it again, so a paused track's time flashes.
     */
    private boolean blinkOn = false;
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Colour last applied to the control bar background by onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Both start at the same default and are replaced by applyToolbarColors. Controls that are on
     * get the active colour, while shuffle and repeat indicators that are off get the inactive
     * one.
     */
    private int activeIconColor = 0xdfffffff, inactiveIconColor = 0xdfffffff;

    /**
     * Gives "audio_event", because activityType is "Audio".
     */
    private static String getEventName() {
        return activityType.toLowerCase() + "_event";
    }

    /**
     * Mirror of the text last put in the title view. It survives recreation through the bundle and
     * is compared with the no_track string to decide when to blank the title.
     */
    private String statusText;

    /**
     * Maps a RingtoneManager type to its label for user messages. Any other value throws, so
     * callers must pass one of the three types.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument. The cancel
     * listener covers back presses and taps outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * On Android M and later, writing system settings needs a separate user grant from the
     * settings screen. OK opens that screen for this package, and onActivityResult resumes the
     * pending request when the screen closes. Cancel, the negative button or dismissal clears the
     * pending values.
     */
    private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
        pendingPermissionRequest = requestCode;
        pendingRingtoneType = ringtoneType;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI makes the settings screen open on this app's
                                // own entry instead of the full list.
                                intent.setData(Uri.parse("package:com.garnotec.ruqyahsyariyyahfullmp3"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * Second step for a ringtone request: storage write permission. If it is missing, the user
     * first sees a rationale dialog when the platform asks for one, or else the system prompt, and
     * onRequestPermissionsResult finishes the job. If it is granted, the sound is set at once.
     */
    private void requestRingtonePermission(int requestCode, int ringtoneType) {
        pendingPermissionRequest = requestCode;
        pendingRingtoneType = ringtoneType;
        int permissionState =
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog's OK requests the permission with the stored
            // pendingPermissionRequest, so the result comes back under the same code as a direct
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio208561.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                // The result arrives in onRequestPermissionsResult, which reads
                // pendingRingtoneType to know which track to use.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // permission already granted
            switch (requestCode) {
                // The ringtoneType argument is passed as setAsRingtone's track index, while the
                // request code picks the sound type. For example, ALARM_REQUEST_CODE with list
                // position 5 calls setAsRingtone(5, TYPE_ALARM).
                case RINGTONE_REQUEST_CODE:
                    setAsRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_REQUEST_CODE:
                    setAsRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_REQUEST_CODE:
                    setAsRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Nothing is left waiting, so both values return to -1, as they do on every other exit
            // path.
            pendingPermissionRequest = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Creates the adapter on first use or hands the current playlist to the existing one, restores
     * the saved scroll row and, on a fresh launch, may start playback.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                // The activity is passed three times, as context, track click listener and track
                // menu listener, with the row layout for this list.
                recyclerView.setAdapter(
                        new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio208561));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }

            // restore list index
            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                // Row 0 is used when no position was ever saved.
                int listIndex = preferences.getInt(indexKey, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // do refresh work if needed
            if (refreshPending && playlist != null && audioService != null) {
                // This check matches the one in onServiceConnected. Whichever of playlist arrival
                // or service connection happens second starts track 0, and clearing refreshPending
                // stops the other from doing it again.
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }

                refreshPending = false;
            }
        }
    }

    /**
     * Called from onPause and before a manual refresh. It stores the top fully visible row and,
     * when a playlist exists, its player state name and current index.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // The layout manager reports -1 when no row is fully visible, for example while the
            // list is empty, so 0 is stored instead.
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(indexKey, listIndex);

                    if (playlist != null) {
                        editor.putString(stateKey, playlist.playerState.name());
                        editor.putInt(trackKey, playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before the activity
                    // goes away.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and holds a playlist that isSameAs ours. Nearly every
     * control path checks this before touching the service, so another list's playback is left
     * alone.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * The view is looked up lazily and cached. onStop does not clear this cache, unlike the title
     * view and seek bar.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Moves the playlist cursor, then looks up the row through the adapter. Only when that row
     * exists and the service is set does it give the service our playlist and send a play intent
     * with the index. With no service only the cursor moves. recyclerView must already exist,
     * which onCreate guarantees.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(index) : null);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                // The intent names the service's own play action and class, so it goes to the same
                // service the activity is bound to.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.TRACK_INDEX", index);
                startService(intent);

                // Clearing the cached title view makes updateSeekBar treat the title as unset and
                // reload it from the service for the new track.
                trackTitleView = null;
                // If not yet bound, the same intent is used to bind, and serviceStarting stops
                // onStart from binding a second time. If bound, the seek bar refreshes right away.
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Records the text in statusText even when the view can't be found, so the value is still
     * saved with the instance state.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * True between a bind request and onStop. It stops onStart and playTrackAt from issuing
     * duplicate binds while a connection is still pending.
     */
    private boolean serviceStarting;

    /**
     * A swatch of -1 means no palette colour is available, and the toolbar theme's colour is used
     * if that theme resolves. Shuffle and repeat take the theme's own colour, or the active colour
     * when the theme gives none. The colours are then pushed to every control and label.
     */
    private void applyToolbarColors(int swatchColor) {
        // set toolbar element colors
        if (swatchColor == -1) {
            int toolbarThemeResId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                activeIconColor = ThemeUtils.getThemeColor(ThemeUtils.themeContext(this, toolbarThemeResId));
            }
        } else {
            activeIconColor = swatchColor;
        }

        // The inactive colour starts equal to the active one, so with no toolbar theme both
        // indicators look the same whether on or off.
        inactiveIconColor = activeIconColor;

        int toolbarThemeResId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            inactiveIconColor = ThemeUtils.getThemeColorOrDefault(ThemeUtils.themeContext(this, toolbarThemeResId), activeIconColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeIconColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeIconColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeIconColor);
        }
    }

    /**
     * Shows pause only when the caller says playing and the service is playing this same playlist.
     * Otherwise play is shown, so another list's playback never shows a pause button here.
     */
    private void updatePlayPauseVisibility(boolean isPlaying) {
        if (isPlaying && isPlayingThisPlaylist()) {
            if (playButton == null) {
                playButton = (ImageButton)findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton)findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (playButton == null) {
                playButton = (ImageButton)findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton)findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Screen rotation captured in onCreate, or -1 when no display was available.
     */
    private int displayRotation = -1;

    /**
     * Checks in order: mounted external storage, a playlist, a valid index, a track that is not
     * live, and, for the ringtone type only, a telephony-capable device. It then asks
     * SetRingtoneService to do the work with the item, the playlist folder and the type. Each
     * failed check shows a long toast instead.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);
                if (item != null) {
                    // Live streams have no fixed file to copy, so they are refused with a message
                    // naming the sound type.
                    if (item.trackType.isLive()) {
                        String message =
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        // hasTelephony reports true when no TelephonyManager is available.
                        // Notification and alarm sounds skip the phone check entirely, so only the
                        // ringtone type is refused on a device without a phone.
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.SetRingtoneService.AUDIO_ITEM", item);
                            serviceIntent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(serviceIntent);
                        } else {
                            String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    String message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else {
                String message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else {
            String message =
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * While the service reports playing, this runnable reschedules itself every second on the seek
     * bar, so the loop stops on its own once playback pauses or stops. A position of -1 means none
     * is known, and the label then shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        int delay = 1000; // milliseconds
                        seekBar.postDelayed(this, delay);
                    }
                }
            }
        }
    };

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Returns the bar and the elapsed label to zero after a stop. It looks up the seek bar again
     * if onStop cleared it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * The name is misleading: the code stops the blinker and forces the time label visible. It is
     * called for Preparing, Playing and Stopped, so the label stays steady outside a pause.
     */
    private void startBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The name is misleading: the code starts the blinker. It is called for Paused, so the elapsed
     * time flashes while playback is held.
     */
    private void stopBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Looks up the seek bar each time, because onStop drops it. The bar is enabled only while the
     * service plays this playlist; otherwise it is disabled. With a track loaded it takes the
     * duration as its maximum, the current position and the total time, and starts the
     * once-a-second updater when playing. It also installs the drag listener and syncs the
     * play/pause buttons.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                // hasTrack false means no track is loaded, so the bar just sits at zero while
                // staying enabled.
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // The title is reloaded from the service only when no title view is cached.
                    // playTrackAt and onStop clear that cache on purpose to force a fresh title.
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

                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        int delay = 1000; // milliseconds
                        seekBar.postDelayed(progressUpdater, delay);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only drags by the user are acted on, because fromUser is false when progress is
                // set in code. A seek is sent only if this playlist is playing, but the time label
                // follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int seekPosition, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(seekPosition);
                                }
                                setCurrentTimeText(TimeFormatter.format(seekPosition));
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

                updatePlayPauseVisibility(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Background pass that brings each row's cache record into line with the service and the
     * settings. The activity field must be set before execute, because doInBackground reads the
     * activity's playlist and services from the worker thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio208561 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean result = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // storeLocal comes from CacheSettings.isCacheCleanup(), and autoCache decides
                // whether queued items are downloaded during this pass.
                boolean storeLocal = CacheSettings.isCacheCleanup();
                boolean autoCache = CacheSettings.isAutoDownload();

                if (activity.audioService != null) {
                    // When another playlist is playing, no row counts as the now-playing item, so
                    // all stale PLAYING and STREAMING marks are reset below.
                    boolean isPlayingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // AudioItem.empty() stands in when another playlist is playing, so isSameAs() is
                    // false for every row.
                    AudioItem nowPlayingItem = (isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int itemCount = activity.playlist.getSize();
                    // isCancelled is checked on each pass through the loop, so onStop's cancel
                    // ends the loop at the next item instead of running through the whole list.
                    for (int j = 0; j < itemCount && !isCancelled(); j++) {
                        AudioItem item = activity.playlist.getItem(j);
                        if (item != null) {
                            String uri = item.url;
                            boolean isSameItem = item.isSameAs(nowPlayingItem);
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem localItem = activity.cacheService.getItem(uri);
                                boolean isFlagged = localItem.autoDelete;
                                // An item flagged autoDelete keeps the flag only when storeLocal
                                // is on and its local file still exists. For example, with
                                // storeLocal false every flagged item is unflagged and result
                                // becomes true.
                                if (isFlagged) {
                                    boolean hasLocalFile = false;
                                    if (storeLocal) {
                                        if (activity.cacheService != null) {
                                            if (uri != null && uri.length() > 0) {
                                                String localPath = activity.cacheService.getFilePath(uri);
                                                File file = new File(localPath);
                                                hasLocalFile = file.exists();
                                            }
                                        }
                                    }
                                    if (!hasLocalFile) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        result = true;
                                    }
                                }

                                CacheItem.CacheState state = localItem.state;
                                // Only queued items that are downloadable and not live are
                                // fetched, and only when autoCache is on.
                                if (autoCache && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLive()) {
                                        activity.cacheService.download(item.url, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark is kept only for the item
                                    // actually playing from this playlist; every other such mark
                                    // becomes STOPPED.
                                    if (!isPlayingThisPlaylist || !isSameItem) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // The now-playing row gets STREAMING or PLAYING from the service's
                            // streaming state, or PAUSED when paused. A stopped service leaves the
                            // record as it is.
                            if (isPlayingThisPlaylist && isSameItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        result = true;
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        result = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no bound audio service, nothing can be playing here, so only the
                    // autoDelete flag cleanup is done.
                    int itemCount = activity.playlist.getSize();
                    for (int j = 0; j < itemCount && !isCancelled(); j++) {
                        AudioItem item = activity.playlist.getItem(j);
                        if (item != null) {
                            String uri = item.url;
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem localItem = activity.cacheService.getItem(uri);
                                boolean isFlagged = localItem.autoDelete;
                                if (isFlagged) {
                                    boolean hasLocalFile = false;
                                    if (storeLocal) {
                                        if (activity.cacheService != null) {
                                            if (uri != null && uri.length() > 0) {
                                                String localPath = activity.cacheService.getFilePath(uri);
                                                File file = new File(localPath);
                                                hasLocalFile = file.exists();
                                            }
                                        }
                                    }
                                    if (!hasLocalFile) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // result is true when any record changed, and onPostExecute uses it to decide whether
            // to redraw.
            return new Boolean(result);
        }

        /**
         * Runs on the UI thread. The list is redrawn only when the task was not cancelled and at
         * least one record changed.
         */
        @Override
        protected void onPostExecute(Object value) {
            Boolean result = (Boolean)value;
            if (!isCancelled() && result) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * The manager service reads the playlist through a static hand-off set just before the SAVE
     * intent starts it, so setPlaylist must come before startService. The file name must match the
     * one used for LOAD and EXPAND.
     */
    private void savePlaylist() {
        Intent intent =
                new Intent("com.garnotec.ruqyahsyariyyahfullmp3.Audio208561.PlaylistManager.action.SAVE", null, this, Audio208561_PlaylistManager.class);
        intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME", "Audio208561_playlist.json");
        Audio208561_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Handles playback broadcasts from the audio service. Everything is ignored unless the service
     * is playing this activity's playlist, so another list's events don't change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String actionName = intent.getAction();

            if (isPlayingThisPlaylist()) {
                if ("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.STATE_CHANGED".equals(actionName)) {
                    // PLAYER_TYPE is read but not used. valueOf below throws if STATE is missing
                    // or isn't a PlaybackState name.
                    String state = intent.getStringExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.STATE");
                    intent.getIntExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // A new track is loading, so the title comes from the service, the pause
                        // button shows, the time label stops blinking and progress resets to zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTitle());
                            }
                            updatePlayPauseVisibility(true);
                            startBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseVisibility(false);
                            // Blinking also ends on Stopped; only Paused blinks.
                            startBlinking();

                            // After a stop the title is blanked, unless it already shows the
                            // no_track placeholder.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseVisibility(true);
                            startBlinking();
                            break;
                        // Paused shows the play button and makes the time label flash.
                        case Paused:
                            updatePlayPauseVisibility(false);
                            stopBlinking();
                            break;
                        default:
                            break;
                    }

                    // Rows are redrawn after every state change so the now-playing marker follows
                    // the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.POSITION_CHANGED".equals(actionName)) {
                    // The position broadcast moves both the bar and the label, which keeps them in
                    // step between the once-a-second polls.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(actionName)) {
                    // Empty text becomes the no_track placeholder. Non-empty text is replaced by
                    // an empty title when the service is stopped and the title isn't already the
                    // placeholder, matching the Stopped case above. For example, "Song" arriving
                    // while stopped with title "Song" gives "".
                    String text = intent.getStringExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }

                    setTrackTitle(text);
                } else if (!"com.garnotec.ruqyahsyariyyahfullmp3.broadcast.TRACK_CHANGED".equals(actionName)
                        && "com.garnotec.ruqyahsyariyyahfullmp3.broadcast.ERROR".equals(actionName)) {
                    // Only the ERROR action reaches this branch. Its message replaces the title
                    // when present; TRACK_CHANGED is not handled here.
                    String errorMessage = intent.getStringExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Receiver for the cache service; its onReceive takes no action.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED install the new playlist and
     * sync it with the service, NOT_LOADED starts an expansion, and ERROR with ERROR_EXPANDING
     * removes the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isSameService;
            String actionName = intent.getAction();

            if ("com.garnotec.ruqyahsyariyyahfullmp3.Audio208561.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(actionName)) {
                // Computed before the playlist field is replaced, so the service's list is
                // compared with the old one. It is true when the service has no playlist or holds
                // ours.
                isSameService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                // The user's stored modes are read first and then overwrite whatever the loaded
                // playlist carried.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.PlaybackOrder savedPlaylistMode = getShuffleMode();

                Playlist loadedPlaylist = Audio208561_PlaylistManager.getPlaylist();
                // A null result from the manager leaves the current playlist and the view
                // unchanged.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.playbackOrder = savedPlaylistMode;

                    // The order matters: the service is synced before the adapter redraws.
                    // refreshAdapter may then start playback on a fresh launch against a service
                    // that already holds the new list.
                    syncServices(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The freshly loaded playlist, now carrying the user's modes, is written back
                    // through the manager.
                    savePlaylist();

                    // Only a service that had no list or had ours is pointed at the new instance.
                    // syncServices may already have done this, and repeating it with startIndex 0
                    // does no harm.
                    if (isSameService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();

                    // If a paused track from this list is showing after the reload, the elapsed
                    // time resumes flashing.
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                            if (playbackState == AudioService.PlaybackState.Paused) {
                                stopBlinking();
                            }
                        }
                    }
                }
            } else if ("com.garnotec.ruqyahsyariyyahfullmp3.Audio208561.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(actionName)) {
                // With no stored playlist to load, the manager is asked to build one from the
                // resource arrays. Its answer comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.garnotec.ruqyahsyariyyahfullmp3.Audio208561.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(actionName)) {
                // Same steps as PLAYLIST_LOADED except for the save, because expandPlaylist
                // requests SAVE_AFTER_EXPANDING itself.
                isSameService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.PlaybackOrder savedPlaylistMode = getShuffleMode();

                Playlist expandedPlaylist = Audio208561_PlaylistManager.getPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.playbackOrder = savedPlaylistMode;

                    syncServices(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isSameService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh progress is removed even when the manager returned no playlist, so
                // the menu never stays spinning.
                hideRefreshAction();
            } else if (!"com.garnotec.ruqyahsyariyyahfullmp3.Audio208561.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(actionName)
                    && "com.garnotec.ruqyahsyariyyahfullmp3.Audio208561.PlaylistManager.broadcast.ERROR".equals(actionName)) {
                // This local statusText hides the field of the same name, so the title text is not
                // touched here.
                String statusText = intent.getStringExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws on a status name that PlaylistStatus does not define.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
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
     * Brings a new playlist into line with what the service is playing. If the service's list is
     * neither equal to nor the same as the new one, the service is left alone. Otherwise the new
     * list's cursor is placed on the service's current item and its player state copied, before
     * the service receives the new list.
     */
    private void syncServices(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // The shared random state is reset whenever the service has a playlist, before any
                // comparison.
                Playlist.resetRandom();
                // Callers assign the playlist field before calling, so playlist and newPlaylist
                // are the same object here. An equal list needs no index search.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The stored index is trusted only while the item at that index is still the
                    // service's current item. Otherwise the item is searched for, first as an
                    // object and then by URL. For example, if index 3 now holds another track and
                    // the current item sits at 5, the cursor moves to 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            index = newPlaylist.indexOf(serviceItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(serviceItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An item found in neither way leaves index -1, and the new list keeps its own
                    // cursor.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.playerState = audioService.getPlaybackState();
            }

            // The service receives the new list with startIndex 0 both when there was no service
            // list and after a successful match.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Asks the manager to load the saved playlist file. maxElapsedTime is passed as the maximum
     * age: onCreate passes a day normally and 0 when a track info dialog is being restored, and
     * onRestart passes a day.
     */
    private void loadPlaylist(long maxElapsedTime) {
        Intent intent =
                new Intent("com.garnotec.ruqyahsyariyyahfullmp3.Audio208561.PlaylistManager.action.LOAD", null, this, Audio208561_PlaylistManager.class);
        intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME", "Audio208561_playlist.json");
        intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxElapsedTime);
        startService(intent);
    }

    /**
     * Builds an empty playlist shell carrying the id, modes and owner class, and hands it to the
     * manager through the static setter. It then starts the manager with the resource array ids to
     * fill it and asks for a save afterwards. The refresh progress shows until PLAYLIST_EXPANDED
     * or ERROR arrives.
     */
    private void expandPlaylist() {
        // The application context is used for this intent, while load and save use the activity.
        Intent intent =
                new Intent("com.garnotec.ruqyahsyariyyahfullmp3.Audio208561.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                        Audio208561_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio208561/playlist_684486_517578_208561";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.playbackOrder = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio208561_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio208561_track_files);
        intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio208561_track_titles);
        intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio208561_track_descriptions);
        intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio208561_track_types);
        intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME", "Audio208561_playlist.json");
        intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * If the menu hasn't been built yet, the request is remembered in startProgressOnReady, and
     * onCreateOptionsMenu shows it once the item exists.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem,
                    new android.widget.ProgressBar(this));
            startProgressOnReady = false;
        } else {
            startProgressOnReady = true;
        }
    }

    /**
     * Also clears any request that was waiting for the menu, so a later menu build doesn't start a
     * spinner that nothing will stop.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        startProgressOnReady = false;
    }

    /**
     * Before Android M no grant is needed to write system settings, so the check is treated as
     * passed.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A phone type of NONE marks a device without telephony. A missing TelephonyManager counts as
     * having telephony.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Inflates the control bar, wires the buttons and the list, and restores track info and menu
     * flags from saved state. It then either asks the manager for an expandable playlist or builds
     * a plain one from resources right away. Playback itself waits for the service bind in
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio208561_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout instead of the
            // stub's.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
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

        // The recycler view is required: it is used without a null check here and in playTrackAt
        // and the receivers.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only filled the first time, because the field starts at -1.
        if (defaultListeningIndex == -1) {
            defaultListeningIndex = com.garnotec.ruqyahsyariyyahfullmp3.AppInfo.getAppColor(this);
        }

        boolean restoringTrackInfo;
        // These keys match those written in onSaveInstanceState. A pending item or an open dialog
        // marks that track info is being restored.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(trackInfoKey);
            restoringTrackInfo = pendingTrackInfoItem != null || showingTrackInfo;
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
            startProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // A fresh launch, with no saved state, is the only case where playback may start on its
        // own at track 0.
        refreshPending = savedInstanceState == null;

        // A manager already loading, for example after recreation, will deliver the playlist by
        // broadcast, so a second request is not sent.
        if (!Audio208561_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio208561_track_types, R.array.Audio208561_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A max age of 0 is passed while a track info dialog is being restored, and a day
                // otherwise.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A list that can't be expanded is built from the four resource arrays on the
                // spot, using the user's stored modes, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio208561/playlist_684486_517578_208561";
                Playlist.PlaylistExpander trackExpander = expander.loadFromResources(this, R.array.Audio208561_track_files,
                        R.array.Audio208561_track_titles, R.array.Audio208561_track_descriptions,
                        R.array.Audio208561_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.playbackOrder = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();
                refreshAdapter();
            }
        } else {
            // While the manager is busy, the flags are recomputed only on a fresh launch. A
            // restored activity already has them from the bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio208561_track_types, R.array.Audio208561_track_files);
            }
            if (Audio208561_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        com.garnotec.ruqyahsyariyyahfullmp3.AdHelper.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Reads the screen rotation from the window manager's default display.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // The theme colour is applied until onToolbarSwatchReady supplies a palette colour.
        applyToolbarColors(-1);
    }

    /**
     * Dispatches control-bar taps by view id. Play, pause and stop need the bound service.
     * Previous and next go to the service only while it plays this list, and otherwise just move
     * the local cursor.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands our playlist to the service and starts from the playlist's current index,
            // or 0 with no playlist. Nothing happens before the service is bound.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When this list isn't playing, the cursor moves locally and rows are redrawn, so
                // the highlighted track changes without starting playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // MANUAL is passed as the reason, which separates a user skip from an advance
                    // at the end of a track.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle flips between SEQUENTIAL and SHUFFLE, based on the stored mode.
                if (getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
                // each new state.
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
     * Context items carry the list position as their item id and the action as their group id, as
     * added in onTrackMenu. A position of -1 or an unknown group goes to the superclass. Every
     * known group counts as handled even when its guard skips the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        int position = item.getItemId();
        if (position != -1) {
            AudioItem audioItem = null;
            switch (item.getGroupId()) {
                // Deletes the track's cached copy, directly through the bound cache service or
                // else through a DELETE intent.
                case 19:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.url);
                            } else {
                                Intent serviceIntent =
                                        new Intent("com.garnotec.ruqyahsyariyyahfullmp3.AudioCache.action.DELETE", null, getApplicationContext(),
                                                AudioCacheService.class);
                                serviceIntent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.FROM_URI", audioItem.url);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                // Resets the track's recorded cache size to 0. For the now-playing track the
                // service first seeks to the start; otherwise the size is reset only when the
                // cache service is bound.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean needsRefresh = false;
                        boolean isNowPlayingItem =
                                (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                        if (isNowPlayingItem) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUrl(position), 0);
                            }
                            needsRefresh = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUrl(position), 0);
                                needsRefresh = true;
                            }
                        }

                        if (needsRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Stop is sent only when the chosen row is the service's current track in this
                // list. Any other row is ignored.
                case 17:
                    if (audioService != null) {
                        boolean isNowPlayingItem =
                                (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                        if (isNowPlayingItem) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                // Works like the stop case, but sends the pause action.
                case 16:
                    if (audioService != null) {
                        boolean isNowPlayingItem =
                                (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                        if (isNowPlayingItem) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                // Groups 15 and 14 both play the chosen row through playTrackAt.
                case 15:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 14:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Cancelling a download needs the bound cache service; there is no intent
                // fallback.
                case 13:
                    if (playlist != null && cacheService != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                // Downloads the track without auto-play, either directly or through a DOWNLOAD
                // intent. Live or non-downloadable tracks are skipped.
                case 12:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.trackType.isLive()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.url, false, false);
                                } else {
                                    Intent serviceIntent =
                                            new Intent("com.garnotec.ruqyahsyariyyahfullmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                                    AudioCacheService.class);
                                    serviceIntent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.FROM_URI", audioItem.url);
                                    serviceIntent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.AUTOPLAY", false);
                                    startService(serviceIntent);
                                }
                            }
                        }
                    }
                    break;
                // Same as group 12, but the intent path sets AUTOPLAY to true, matching the third
                // download argument.
                case 11:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.trackType.isLive()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.url, false, true);
                                } else {
                                    Intent serviceIntent =
                                            new Intent("com.garnotec.ruqyahsyariyyahfullmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                                    AudioCacheService.class);
                                    serviceIntent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.FROM_URI", audioItem.url);
                                    serviceIntent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.AUTOPLAY", true);
                                    startService(serviceIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                // Stores the item and shows the progress dialog. onPrepareDialog for
                // DIALOG_PROGRESS starts the fetch, and the result opens DIALOG_TRACK_INFO.
                case 6:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.trackType.isLive();

                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;
                // Shares text describing the chosen track. If that text is empty, a line naming
                // the app is used instead.
                case 4:
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem stateItem = playlist.getItem(position);
                            if (stateItem != null) {
                                String text = buildListeningText(stateItem);

                                if (text.length() == 0) {
                                    String appName =
                                            com.garnotec.ruqyahsyariyyahfullmp3.AppInfo.getAppName(this, defaultListeningIndex);
                                    text =
                                            getString(R.string.listening_to, appName);
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                String message = getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            String message = getString(R.string.error_no_playlist);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // For groups 3, 2 and 1, settings access is checked first. If it is granted the
                // flow goes straight to the storage permission; otherwise it first visits the
                // write-settings screen, and onActivityResult resumes the request.
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(ALARM_REQUEST_CODE, position);
                        } else {
                            requestWriteSettingsPermission(ALARM_REQUEST_CODE, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(NOTIFICATION_REQUEST_CODE, position);
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION_REQUEST_CODE, position);
                        }
                    }
                    break;
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(RINGTONE_REQUEST_CODE, position);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_REQUEST_CODE, position);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * SEQUENTIAL and unknown modes reset the icon and use the inactive colour. SHUFFLE only
     * recolours the icon with the active colour.
     */
    private void updateShuffleIcon(Playlist.PlaybackOrder mode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the order to our playlist and shuffles it for SHUFFLE. The service's list gets the
     * same order, and a separate shuffle only when it doesn't match ours or we have no playlist.
     * The icon is then updated, the mode stored and any non-empty message shown.
     */
    private void setShuffleMode(Playlist.PlaybackOrder mode, String message) {
        if (playlist != null) {
            playlist.playbackOrder = mode;
            if (mode == Playlist.PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicesPlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicesPlaylist != null) {
            servicesPlaylist.playbackOrder = mode;
            if (mode == Playlist.PlaybackOrder.SHUFFLE) {
                boolean needsShuffle = (playlist != null ? !servicesPlaylist.matches(playlist) : true);
                if (needsShuffle) {
                    servicesPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences preferences = getSharedPreferences("com.garnotec.ruqyahsyariyyahfullmp3.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One Toast is reused, so rapid toggles replace the text instead of queuing several toasts.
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
     * OFF and unknown modes show the plain icon in the inactive colour, ONE_TRACK shows the
     * repeat-one icon, and ALL_TRACKS shows the plain icon in the active colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView icon = (ImageView)findViewById(R.id.indicator_repeat);
        if (icon != null) {
            switch (repeatMode) {
                case OFF:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    icon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    icon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The mode goes to the service and our playlist, then to the icon and the shared preferences
     * file. An empty or null message, as sent by the options menu, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences preferences = getSharedPreferences("com.garnotec.ruqyahsyariyyahfullmp3.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * True when the URL is non-null and differs from lastFailedHtml. A null URL counts as
     * unchanged.
     */
    private boolean isHtmlChanged(String dataSetHtml) {
        return (dataSetHtml != null && !dataSetHtml.equals(lastFailedHtml));
    }

    /**
     * Managed dialogs are created once per id here, and onPrepareDialog then fills them each time
     * they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the fetch, forgets the pending item
                        // and removes the dialog, so the next request builds a fresh one. With no
                        // running task the dialog just closes.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // OK and cancel both clear showingTrackInfo, so a closed dialog
                                // isn't reopened after recreation.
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
        }

        if (dialog == null) {
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Fills the dialog text for a track. With real metadata, the title gets the current song
     * appended after a blank line, and the status line reads online or offline by whether online
     * is non-zero, followed by the listener and bitrate lines. For example, title "Radio" and song
     * "Tune" give "Radio", two separators, then "Tune".
     */
    private void setStreamTrackInfo(AudioItem item, StreamMetadata metadata) {
        String line_separator = System.getProperty("line.separator");
        // StreamMetadata.empty() is compared by reference as the "no metadata" value. Other
        // metadata fills the listener and bitrate summary, separated by the platform line
        // separator.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + line_separator + line_separator + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast =
                    (metadata.online != 0 ?
                            getString(R.string.metadata_status_online) :
                            getString(R.string.metadata_status_offline))
                            + line_separator +
                            getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + line_separator +
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners) + line_separator +
                            getString(R.string.metadata_max_listeners, metadata.maxListeners) + line_separator +
                            getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always emptied, so their sections are hidden in the dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Task callbacks call this to present a result. The task references are cleared first so
     * cancel paths see nothing running. Then the progress dialog is swapped for the info dialog on
     * the handler's thread, starting at the top of the scroll view.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);

                    setStreamTrackInfo(item, metadata);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isHtmlChanged(item.url);
                }
            });
        }
    }

    /**
     * For the info dialog, each section's heading, rule and text show only when its text is
     * non-empty, and the title falls back to track_has_no_title. For the progress dialog, this is
     * where the info fetch actually starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                        // The scroll is posted because the text has not been laid out yet. The
                        // saved offset then applies after layout, restoring the reader's place
                        // after recreation.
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
        } else if (id == DIALOG_PROGRESS) {
            // With no pending item, for example when the fetch was cancelled before the dialog was
            // shown again, the missing-info runnable is posted.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.trackType.isLive()) {
                    // A live stream's metadata is fetched only when its URL differs from
                    // lastFailedHtml. Otherwise the dialog opens at once with just the title and
                    // description.
                    if (isHtmlChanged(item.url)) {
                        pendingTrackInfoItem = item;

                        MetadataFetchTask metadataTask = new MetadataFetchTask(new Audio208561_MetadataCallback(this, item));
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.url});
                    } else {
                        // StreamMetadata.empty() makes setStreamTrackInfo show only the item title
                        // and description.
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    TrackInfoListener listener = new Audio208561_AssetInfoCallback(this, item);

                    // Asset tracks are opened from the APK under the playlist folder. For example,
                    // folder "audio" and URL "a.mp3" open "audio/a.mp3", while an empty or null
                    // folder uses the URL as is. Other tracks are read as files.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String path = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException exception) {
                            // A failed open clears the task and pending item and posts the error
                            // runnable, so the progress dialog does not wait forever.
                            exception.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio208561_AssetOpenErrorRunnable(this, item));
                            }
                        }
                    } else {
                        FileInfoTask fileTask = new FileInfoTask(listener);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{item.url});
                    }
                }
            } else if (handler != null) {
                handler.post(new Audio208561_MissingTrackInfoRunnable(this));
            }
        }
    }

    /**
     * A negative index, which the adapter may pass for no row, is ignored.
     */
    @Override
    public void onTrackClick(int index) {
        if (index >= 0) {
            playTrackAt(index);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onTrackMenu(ContextMenu menu, int index) {
        // context menu for various actions
        if (playlist != null && playlist.isValidIndex(index)) {
            // Item ids are the row index and the group ids select the action, matching the cases
            // in onContextItemSelected. Track info is offered only when the item exists, and the
            // ringtone entry only on telephony devices.
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio208561_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return Audio208561.activityType;
    }

    /**
     * Inflates the options menu. When sharing is enabled the share item always shows in the
     * toolbar. The refresh item is kept only when needRefreshAction is set, and a progress request
     * made earlier is applied now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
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
            if (startProgressOnReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Register a receiver that only takes broadcasts sent from within this app
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // RECEIVER_NOT_EXPORTED exists from API 33 (TIRAMISU), so older versions register without
        // flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Starts binding to AudioService unless a bind is done or pending. Each receiver is registered
     * once, guarded by its null field, and onStop unregisters and clears it. The seek bar then
     * reflects whatever the service is doing.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerSourceType = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;

            // The START action is named on the binding intent; binding with BIND_AUTO_CREATE
            // creates the service if it isn't running.
            Intent intent = new Intent("com.garnotec.ruqyahsyariyyahfullmp3.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.STATE_CHANGED");
            filter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerAppReceiver(audioReceiver, filter);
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

        // The playlist manager broadcasts carry this activity's own prefix, so other lists'
        // managers don't reach this receiver.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garnotec.ruqyahsyariyyahfullmp3.Audio208561.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.Audio208561.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.Audio208561.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.Audio208561.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.garnotec.ruqyahsyariyyahfullmp3.Audio208561.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerAppReceiver(playlistReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, and cancels the cache
     * sync. It also unbinds the player and unregisters all three receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio208561_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);

            serviceBound = false;
            serviceStarting = false;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped so they are looked up again after a restart. Clearing
        // trackTitleView also makes the next updateSeekBar reload the title.
        trackTitleView = null;
        seekBar = null;

        // Any refresh spinner or pending request is cleared, because broadcasts that would stop it
        // are no longer received.
        hideRefreshAction();
    }

    /**
     * Marks that the instance is being kept across a configuration change. onPause resets the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores what onCreate reads back. The dialog's scroll offset is captured only while the info
     * dialog is showing, otherwise the previous offset stays unsaved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable(trackInfoKey, pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastFailedHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressOnReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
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
     * Saving here, not in onStop, stores the list row and player state before any recreation.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * For expandable lists coming back from the background, the ad is refreshed and the manager's
     * stored status decides what to do: EXPANDED expands again, SAVED reloads with a one-day
     * maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            com.garnotec.ruqyahsyariyyahfullmp3.AdHelper.refresh();

            PlaylistStatus status = Audio208561_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Cancels any info fetch so its callback doesn't open a dialog on a destroyed activity, and
     * drops the service reference.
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A palette colour of -1 leaves the control bar background as it is. The text colour becomes
     * the icon colour, and -1 there falls back to the theme colour in applyToolbarColors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this,
                "material");
    }

    /**
     * Builds share text from title, artist, album and year, with details in brackets separated by
     * commas, and appends the URL when the item shows it. For example, title "T", artist "A" and
     * year "Y" give "T (A, Y)". With no title the URL alone is used, and the result is always
     * wrapped in the listening_to string.
     */
    private String buildListeningText(AudioItem item) {
        String audioText = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String track = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    audioText = track + " (";
                    if (hasArtist) {
                        audioText += artist;
                        if (hasAlbum) {
                            audioText += ", " + album;
                        }
                        if (hasYear) {
                            audioText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        audioText += album;
                        if (hasYear) {
                            audioText += ", " + year;
                        }
                    } else if (hasYear) {
                        audioText += year;
                    }
                    audioText += ")";
                } else {
                    audioText = track;
                }

                if (item.showsUrl()) {
                    if (audioText.length() > 0) {
                        audioText += " ";
                    }

                    audioText += item.url;
                }
            } else if (item.url != null && item.url.length() > 0) {
                audioText = item.url;
            }
        }

        return getString(R.string.listening_to, audioText);
    }

    /**
     * Handles the options menu. The shuffle options leave handled false, so the superclass also
     * sees them. Repeat options act only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.goto_current_track:
                String noCurrentTrackText = getString(R.string.no_current_track);
                Toast.makeText(this, noCurrentTrackText, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                handled = true;
                break;
            case R.id.share:
                String text = "";

                // Share text comes first from the service's current track, skipping the no_track
                // placeholder, then from the playlist's current item. If neither gives text, a
                // line naming the app is used.
                if (audioService != null && audioService.hasTrack()) {
                    String audioTitle = audioService.getTitle();
                    if (audioTitle != null && audioTitle.length() > 0 && !audioTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, audioTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.showsUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildListeningText(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    String appName =
                            com.garnotec.ruqyahsyariyyahfullmp3.AppInfo.getAppName(this, defaultListeningIndex);
                    text =
                            getString(R.string.listening_to, appName);
                }

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sharingIntent);

                handled = true;
                break;
        }

        return (handled ? handled : super.onOptionsItemSelected(item));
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
     * On return from the write-settings screen, a granted permission resumes the stored request at
     * the storage-permission step. A refusal clears the pending values.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingRingtoneType != -1) {
                    requestRingtonePermission(pendingPermissionRequest, pendingRingtoneType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A granted storage permission sets the sound for the stored track position, with the request
     * code picking the type. For example, code 2 with position 4 calls setAsRingtone(4,
     * TYPE_NOTIFICATION). The pending values are cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingPermissionRequest = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Checks the submenu options that match the stored shuffle and repeat modes each time the menu
     * opens, so the menu shows the current mode even after it changed through the toolbar buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.PlaybackOrder playbackOrder = getShuffleMode();
                MenuItem option = subMenu.findItem(
                        playbackOrder == Playlist.PlaybackOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (option != null) {
                    option.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int optionId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        optionId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        optionId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        optionId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem option = subMenu.findItem(optionId);
                if (option != null) {
                    option.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }
}
