/*
 * Plays the current track of a Playlist through a MediaPlayerAdapter. Assets are opened from the
 * app's assets and other tracks by URL; playback is prepared asynchronously. State moves through
 * setState, which mirrors it into the playlist and broadcasts it. Commands arrive as intent
 * actions in onStartCommand or as direct calls from bound clients. Completion advances the
 * playlist, and an error stops playback. Audio focus is requested per track and abandoned on stop.
 * A transient focus loss pauses with a flag so that regaining focus resumes. The service goes
 * foreground once a track is prepared and leaves foreground in stop. Empty protected hooks let
 * subclasses observe progress, errors and state changes.
 */
package com.garnotec.ruqyahsyariyyahfullmp3;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays the tracks of the playlist it is given with a MediaPlayer, one at a time, as a foreground
 * service while playing. It takes commands by intent, tells the screens about its state by
 * broadcast, holds the audio focus while playing and applies the repeat mode when a track ends.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {

    /**
     * Normal path: Stopped, then Preparing in playCurrent, then Playing in onPrepared, then
     * Playing and Paused alternate through pause and resume. stop() returns to Stopped.
     */
    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    /**
     * SEEK_TO is granted by MediaPlayerAdapter only while the current track is not live.
     */
    public enum Capability {
        SEEK_TO
    }

    /**
     * FOCUSED after a granted request or a gain, LOST after a refused request or any loss, IDLE
     * once focus has been abandoned in resetPlaybackState.
     */
    public enum FocusState {
        IDLE, FOCUSED, LOST
    }

    /**
     * getPosition, getDuration, pause, resume and releasePlayer cast player to MediaPlayer, so any
     * Player assigned here must also be a MediaPlayer.
     */
    public interface Player {
        boolean supports(Capability capability);

        void seekTo(int ms);
    }

    /**
     * Returns true only when the focus request is granted.
     */
    public interface FocusManager {
        boolean requestFocus(int focusGain);
    }

    private static final String PREFIX = "com.garnotec.ruqyahsyariyyahfullmp3.";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String CHANNEL_ID = "playback";
    /**
     * startForeground and notify use the same ID, so each update replaces the one notification.
     */
    private static final int NOTIFICATION_ID = 1;

    PlaybackState playbackState = PlaybackState.Stopped;
    Player player;
    FocusState focusState = FocusState.IDLE;
    FocusManager focusManager;

    /**
     * Read only by setPlaylist, and only while auto-play is on.
     */
    public int startIndex;
    private boolean autoPlay;
    private Playlist playlist;
    private AudioItem currentItem;
    private boolean streaming;
    private int playerType;
    /**
     * True only after a transient focus loss. A later focus gain resumes playback only while this
     * is set.
     */
    private boolean pausedByFocusLoss;
    private String notificationText = "";
    /**
     * Set by startForegroundNotification and cleared by stop. While false, updateNotification
     * stores the text but posts nothing.
     */
    private boolean foreground;

    /** The MediaPlayer behind the Player interface; live streams can't seek. */
    private class MediaPlayerAdapter extends MediaPlayer implements Player, MediaPlayer.OnPreparedListener,
            MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

        MediaPlayerAdapter() {
            // The adapter is its own prepared, completion and error listener, so each new player
            // reports back to this service.
            setAudioStreamType(AudioManager.STREAM_MUSIC);
            setOnPreparedListener(this);
            setOnCompletionListener(this);
            setOnErrorListener(this);
        }

        @Override
        public boolean supports(Capability capability) {
            // Ignores the argument and decides from the current item alone. With no current item,
            // nothing is supported.
            return currentItem != null && !currentItem.trackType.isLive();
        }

        /** Starts the prepared track; the service's onPrepared (or a subclass's) then shows it. */
        @Override
        public void onPrepared(MediaPlayer mp) {
            // Starting before the service's onPrepared runs means the player is already running
            // when the state becomes Playing.
            start();
            AudioService.this.onPrepared(mp);
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            // Reports position 0 for the finished track, then advances with COMPLETED. If advance
            // returns false, the playlist has nothing more to play and playback stops.
            onPlaybackProgress(currentItem.url, 0);
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
                playCurrent();
            } else {
                AudioService.this.stop();
            }
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // The URL is taken before stop(), because stop() clears currentItem. Returning true
            // marks the error as handled, so MediaPlayer does not also call onCompletion.
            String url = currentItem != null ? currentItem.url : null;
            AudioService.this.stop();
            onPlaybackError(url);
            sendError(getString(R.string.unable_to_play_track));
            return true;
        }
    }

    private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int change) {
            // Transient losses, including duckable ones, pause with byUser false so a later gain
            // resumes playback. A permanent loss pauses as if by the user, so a later gain does
            // not resume.
            if (change == AudioManager.AUDIOFOCUS_GAIN) {
                focusState = FocusState.FOCUSED;
                if (pausedByFocusLoss && playbackState == PlaybackState.Paused) {
                    resume();
                }
            } else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                focusState = FocusState.LOST;
                pause(false);
            } else if (change == AudioManager.AUDIOFOCUS_LOSS) {
                focusState = FocusState.LOST;
                pause(true);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Created in onCreate because getSystemService needs the service's context.
        focusManager = new FocusManager() {
            @Override
            public boolean requestFocus(int focusGain) {
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                return audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, focusGain)
                        == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
            }
        };
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored, and so is an unknown action; both just return the start mode.
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getNextAction().equals(action)) {
                skip();
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getPrevAction().equals(action)) {
                rewind();
            }
        }
        // START_NOT_STICKY: the system does not recreate the service after killing it.
        return getStartMode();
    }

    @Override
    public void onDestroy() {
        // Frees the MediaPlayer so it does not outlive the service.
        releasePlayer();
        super.onDestroy();
    }

    /** What onStartCommand answers the system (a Service.START_* value). */
    int getStartMode() {
        // Subclasses can override this to pick another start mode.
        return START_NOT_STICKY;
    }

    /** How the notification is left when playback stops (a Service.STOP_FOREGROUND_* value). */
    int getStopMode() {
        return STOP_FOREGROUND_REMOVE;
    }

    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getNextAction() {
        return PREFIX + "audio.action.SKIP";
    }

    public String getPrevAction() {
        return PREFIX + "audio.action.REWIND";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Keeps this very playlist; with auto-play on, it starts at startIndex. */
    public void setPlaylist(Playlist playlist) {
        // The playlist is kept even when nothing plays. Auto-play starts only when startIndex is
        // valid for the new list.
        this.playlist = playlist;
        onQueueChanged();
        if (autoPlay && playlist != null && playlist.isValidIndex(startIndex)) {
            playlist.setCurrentIndex(startIndex);
            playCurrent();
        }
    }

    public void setAutoPlay(boolean play) {
        autoPlay = play;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public boolean hasTrack() {
        return player != null && (isPlaying() || isPaused());
    }

    public String getTitle() {
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public int getPosition() {
        // Returns -1 while Stopped or Preparing, because hasTrack needs Playing or Paused.
        return hasTrack() ? ((MediaPlayer) player).getCurrentPosition() : -1;
    }

    public int getDuration() {
        return hasTrack() ? ((MediaPlayer) player).getDuration() : -1;
    }

    public void seekTo(int ms) {
        // Seeks only with a loaded track that is not live. Screens get the requested position, not
        // one read back from the player.
        if (hasTrack() && player.supports(Capability.SEEK_TO)) {
            player.seekTo(ms);
            sendBroadcast(newBroadcast("POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", ms));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.PlaybackOrder getPlaybackOrder() {
        return playlist != null ? playlist.playbackOrder : Playlist.PlaybackOrder.SEQUENTIAL;
    }

    /**
     * Plays TRACK_INDEX of the playlist (0 when out of range); a paused current track resumes and a
     * playing one goes on.
     */
    void play(Intent intent) {
        // A missing player type keeps the previous value.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (playlist == null || playlist.getSize() == 0) {
            return;
        }
        // A missing index (-1) or an out-of-range one falls back to 0. Example: index 7 in a
        // 5-track list plays track 0.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        // Requesting the loaded track again resumes it if paused and leaves it alone if playing. A
        // track still Preparing is not a loaded track, so it is prepared again from the start.
        if (hasTrack() && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            if (isPaused()) {
                resume();
            }
        } else {
            playlist.setCurrentIndex(index);
            playCurrent();
        }
    }

    private void playCurrent() {
        // The old player is released before the next track starts. Focus is requested for every
        // track, and a refusal only leaves focusState LOST; playback still proceeds.
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        focusState = focusManager.requestFocus(AudioManager.AUDIOFOCUS_GAIN) ? FocusState.FOCUSED : FocusState.LOST;
        MediaPlayerAdapter mediaPlayer = new MediaPlayerAdapter();
        player = mediaPlayer;
        try {
            streaming = !currentItem.isAsset();
            if (streaming) {
                mediaPlayer.setDataSource(currentItem.url);
            } else {
                // Asset path example: folder "audio" with url "a.mp3" opens "audio/a.mp3". A null
                // or empty folder uses the url as it is.
                String path = playlist.folder == null || playlist.folder.length() == 0 ? currentItem.url : playlist.folder + "/" + currentItem.url;
                AssetFileDescriptor fd = getAssets().openFd(path);
                mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // MediaPlayer keeps its own reference to the file after setDataSource returns, so
                // the descriptor can be closed right away.
                fd.close();
            }
            // Preparing and the track-change broadcasts go out before prepareAsync, so screens see
            // them before onPrepared can move the state on to Playing.
            setState(PlaybackState.Preparing);
            sendBroadcast(newBroadcast("TRACK_CHANGED"));
            sendNowPlaying(getTitle());
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            // An IOException from openFd or setDataSource ends here. currentItem stays set while
            // the state becomes Stopped.
            releasePlayer();
            setState(PlaybackState.Stopped);
            onPlaybackError(currentItem.url);
            sendError(getString(R.string.unable_to_play_track));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Runs after MediaPlayerAdapter has started the player. This is where the service first
        // goes foreground for a track.
        setState(PlaybackState.Playing);
        updateNotification(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startForegroundNotification();
    }

    private void resume() {
        pausedByFocusLoss = false;
        // Focus is requested only when it is not already held. The player is started whatever the
        // answer.
        if (focusState != FocusState.FOCUSED) {
            focusState = focusManager.requestFocus(AudioManager.AUDIOFOCUS_GAIN) ? FocusState.FOCUSED : FocusState.LOST;
        }
        ((MediaPlayer) player).start();
        setState(PlaybackState.Playing);
        onPlaybackResumed();
        updateNotification(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startForegroundNotification();
    }

    /** Pauses a playing track; byUser false means the audio focus was lost for a while. */
    void pause(boolean byUser) {
        // Does nothing unless Playing. The position is reported to the progress hook after the
        // player has paused.
        if (isPlaying()) {
            pausedByFocusLoss = !byUser;
            ((MediaPlayer) player).pause();
            setState(PlaybackState.Paused);
            onPlaybackPaused();
            onPlaybackProgress(currentItem.url, getPosition());
            updateNotification(getTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
        }
    }

    /** Makes the sound at the intent's address (an asset path or a web address) the only track. */
    void loadUrl(Intent intent) {
        // A URL without a scheme becomes an asset track with an empty folder, so its path is the
        // URL itself; one with a scheme becomes a FILE track. Example: "talks/a.mp3" is an asset
        // titled "a.mp3". It plays only if auto-play is on and startIndex is valid for this
        // one-track list.
        String url = intent.getDataString();
        if (url != null) {
            Playlist sound = new Playlist();
            sound.folder = "";
            sound.tracks.add(new AudioItem(url, Uri.parse(url).getLastPathSegment(), null,
                    Uri.parse(url).getScheme() == null ? TrackType.ASSET : TrackType.FILE));
            setPlaylist(sound);
        }
    }

    void pauseIfPlaying() {
        if (isPlaying()) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (isPaused()) {
            // play() then resumes the same track or switches to the intent's index.
            play(intent);
        }
    }

    void skip() {
        // MANUAL advance. When advance returns false, the current track keeps playing unchanged.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            playCurrent();
        }
    }

    void rewind() {
        if (playlist != null && playlist.getSize() > 0) {
            // An invalid index after previous() is reset to 0. The track is always restarted, even
            // when the index did not change.
            playlist.previous();
            if (!playlist.isValidIndex(playlist.getCurrentIndex())) {
                playlist.setCurrentIndex(0);
            }
            playCurrent();
        }
    }

    void stop() {
        // Progress is read before releasePlayer, because the position needs a live player.
        if (currentItem != null && hasTrack()) {
            onPlaybackProgress(currentItem.url, getPosition());
        }
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        sendNowPlaying("");
        if (foreground) {
            // From N onward stopForeground takes the flag value; earlier versions take a boolean,
            // where REMOVE maps to true.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                stopForeground(getStopMode());
            } else {
                stopForeground(getStopMode() == STOP_FOREGROUND_REMOVE);
            }
            foreground = false;
        }
        onPlaybackStopped();
        // Focus is given up on every stop, so a later resume or track must request it again.
        resetPlaybackState();
    }

    /** Gives the audio focus back. */
    void resetPlaybackState() {
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(focusListener);
        focusState = FocusState.IDLE;
    }

    private void releasePlayer() {
        if (player != null) {
            ((MediaPlayer) player).release();
            // Clearing the field makes hasTrack false and makes a second call do nothing.
            player = null;
        }
    }

    void setState(PlaybackState state) {
        // The playlist's playerState is kept equal to the service's. The broadcast carries the
        // state name, player type and current item, which is null after stop.
        playbackState = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        sendBroadcast(newBroadcast("STATE_CHANGED").putExtra(PREFIX + "extra.STATE", state.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType).putExtra(PREFIX + "extra.CURRENT_ITEM", currentItem));
    }

    void updateNotification(String text) {
        notificationText = text;
        // The text is always kept, so the next startForeground shows the latest text.
        if (foreground) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, buildNotification());
        }
    }

    void startForegroundNotification() {
        startForeground(NOTIFICATION_ID, buildNotification());
        foreground = true;
    }

    /** The notification opens the screen that owns the playlist. */
    private android.app.Notification buildNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Runs on each build from Android O. Creating a channel that already exists with the
            // same settings changes nothing.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        Intent open = new Intent();
        // Falls back to MainActivity when the playlist names no owner screen.
        if (playlist != null && playlist.ownerClassName != null) {
            open.setClassName(this, playlist.ownerClassName);
        } else {
            open.setClass(this, MainActivity.class);
        }
        return new NotificationCompat.Builder(this, CHANNEL_ID).setSmallIcon(R.drawable.ic_play_black_24dp)
                .setContentTitle(getString(R.string.app_name)).setContentText(notificationText).setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE)).build();
    }

    private Intent newBroadcast(String name) {
        // Every broadcast carries the default category and is limited to this app's package.
        return new Intent(PREFIX + "broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName());
    }

    private void sendNowPlaying(String text) {
        sendBroadcast(newBroadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", text));
    }

    private void sendError(String message) {
        sendBroadcast(newBroadcast("ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    /**
     * Empty hooks for subclasses. id is the track URL, and progress is a position in milliseconds,
     * 0 when a track completes.
     */
    protected void onPlaybackProgress(String id, long progress) {
    }

    protected void onPlaybackError(String id) {
    }

    protected void onQueueChanged() {
    }

    protected void onPlaybackPaused() {
    }

    protected void onPlaybackResumed() {
    }

    protected void onPlaybackStopped() {
    }
}
