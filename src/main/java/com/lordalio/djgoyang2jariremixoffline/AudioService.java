/*
 * Plays sounds as a started service that subclasses complete: they supply the action strings, the
 * notification ids, the focus requests and the playback callbacks. They must also define
 * onPrepared, which this class declares through MediaPlayer.OnPreparedListener but does not
 * implement. playFromStart requests focus, makes the PlayerBackend on first use, sets its source
 * and leaves the state at Preparing. pause, playIfPaused, stop and skip then move playback on, and
 * every state change goes through setPlaybackState so each callback fires once per change. The
 * static playlist is set by the playlist managers, shared by all instances, and read here only by
 * skip.
 */
package com.lordalio.djgoyang2jariremixoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;
import java.util.List;

/**
 * Plays one sound at a time, given as the data Uri of the intents it is started with,
 * in the foreground while it plays and with audio focus.
 */
public abstract class AudioService extends Service implements MediaPlayer.OnPreparedListener
{
    /** The title of the sound that a PLAY or URL intent gives as its data. */
    public static final String EXTRA_TITLE = "com.lordalio.djgoyang2jariremixoffline.extra.TITLE";
    private static final String NOTIFICATION_CHANNEL = "audio_player";

    enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * playFromStart and playIfPaused check this right after requestAudioFocus and go no further
     * unless it is Focused, so that call must leave it Focused when focus is granted.
     */
    enum FocusState { NoFocus, Focused }

    /** The playlist handed over by the playlist managers; SKIP goes on through its tracks. */
    private static volatile Playlist playlist;

    protected PlaybackState playbackState = PlaybackState.Stopped;
    protected FocusState focusState = FocusState.NoFocus;
    /**
     * Null until the first playFromStart that gets focus, and null again after stop or onDestroy.
     * pause and playIfPaused use it without a null check, so Playing or Paused may only be set
     * while it exists.
     */
    protected PlayerBackend player;
    protected AudioFocusListener focusListener;
    private AudioManager audioManager;
    private NotificationManager notificationManager;
    private Uri currentUri;
    private String currentTitle = "";
    private String notificationText = "";

    static void onPlaylistLoaded(Playlist loadedPlaylist)
    {
        playlist = loadedPlaylist;
    }

    static void onPlaylistExpanded(Playlist expandedPlaylist)
    {
        playlist = expandedPlaylist;
    }

    protected abstract void onMetadataChanged(String metadata, long duration);

    protected abstract void onSourceChanged(String source);

    protected abstract void onPlayStarted();

    protected abstract void onPlayPaused();

    protected abstract void onPlayStopped();

    protected abstract void onPlayCompleted();

    abstract int getNotificationId();

    abstract int getForegroundId();

    public abstract String getPlayAction();

    public abstract String getPauseAction();

    public abstract String getStopAction();

    public abstract String getSkipAction();

    public abstract String getRewindAction();

    /**
     * The focus calls are left to subclasses; focusListener, made in onCreate, offers both the
     * AudioFocusRequest methods and the older stream-type ones to build them on.
     */
    abstract AudioFocusRequest buildAudioFocusRequest();

    abstract void requestAudioFocus();

    abstract void releaseAudioFocus();

    @Override
    public void onCreate()
    {
        super.onCreate();
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            notificationManager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        focusListener = new AudioFocusListener();
    }

    @Override
    public void onDestroy()
    {
        // Unlike stop(), this path fires no state callback.
        if (player != null)
        {
            player.release();
            player = null;
        }
        releaseAudioFocus();
        super.onDestroy();
    }

    AudioAttributes getAudioAttributes()
    {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    /**
     * Plays the sound the intent gives (or the current one) from its start, once audio focus is granted.
     */
    void playFromStart(Intent intent)
    {
        // Only an intent with data changes the source, and a missing title becomes "". Without
        // data, the current sound plays again from its start.
        if (intent.getData() != null)
        {
            currentUri = intent.getData();
            String title = intent.getStringExtra(EXTRA_TITLE);
            currentTitle = (title != null) ? title : "";
        }
        if (currentUri == null)
            return;
        requestAudioFocus();
        if (focusState != FocusState.Focused)
            return;
        // The backend is made once and reused for later sources. On completion, onPlayCompleted
        // fires before stop(), so a subclass sees completion and then onPlayStopped.
        if (player == null)
        {
            player = new PlayerBackend(this, getAudioAttributes(), this, new MediaPlayer.OnCompletionListener()
            {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer)
                {
                    onPlayCompleted();
                    stop();
                }
            });
        }
        // Preparing is set only after setSource succeeds. Nothing in this class moves Preparing to
        // Playing; that is left to the subclass's onPrepared. An IOException from setSource stops
        // the whole service.
        try
        {
            player.setSource(currentUri);
            setPlaybackState(PlaybackState.Preparing);
            onSourceChanged(currentUri.toString());
        }
        catch (IOException e)
        {
            stop();
        }
    }

    /**
     * Plays the URL that the intent carries as its data as the new source.
     */
    void handleUrl(Intent intent)
    {
        // Unlike playFromStart, an intent without data is ignored here rather than replaying the
        // current sound.
        if (intent.getData() != null)
            playFromStart(intent);
    }

    void pause(boolean releaseFocus)
    {
        if (playbackState == PlaybackState.Playing)
        {
            player.pause();
            setPlaybackState(PlaybackState.Paused);
            stopForeground(true);
        }
        // Focus is given back whenever releaseFocus is true, even if nothing was playing.
        if (releaseFocus)
            releaseAudioFocus();
    }

    void pauseIfPlaying()
    {
        if (playbackState == PlaybackState.Playing)
            pause(true);
    }

    /**
     * Resumes the paused sound, if the intent names no other one.
     */
    void playIfPaused(Intent intent)
    {
        // Resumes only from Paused, and only when the intent has no data or the same Uri. For
        // example, a PLAY naming sound b while a is paused returns here untouched.
        if (playbackState != PlaybackState.Paused || (intent.getData() != null && !intent.getData().equals(currentUri)))
            return;
        requestAudioFocus();
        if (focusState != FocusState.Focused)
            return;
        // Going from Paused to Playing fires onPlayStarted without onMetadataChanged;
        // updateNotification then puts the service back in the foreground.
        player.start();
        setPlaybackState(PlaybackState.Playing);
        updateNotification();
    }

    void stop()
    {
        // Tears down in this order: the player, the state (onPlayStopped if it was not already
        // Stopped), focus, the foreground, the posted notification, and finally the service.
        if (player != null)
        {
            player.release();
            player = null;
        }
        setPlaybackState(PlaybackState.Stopped);
        releaseAudioFocus();
        stopForeground(true);
        notificationManager.cancel(getNotificationId());
        stopSelf();
    }

    void rewind()
    {
        if (player != null && player.supports(PlayerBackend.Feature.SEEK_TO))
            player.seekTo(0);
    }

    /**
     * Goes on to the track after the current one in the playlist handed over by the playlist managers.
     */
    void skip()
    {
        // Reads the volatile field once, so the whole search uses one playlist even if a manager
        // replaces it meanwhile.
        Playlist current = playlist;
        if (current == null || currentUri == null)
            return;
        List<AudioItem> tracks = current.tracks;
        // The loop stops one short of the end, because the last track has no successor. With
        // tracks a, b and c and b playing, i = 1 matches and c plays. With c playing, or a Uri not
        // in the list, nothing happens.
        for (int i = 0; i + 1 < tracks.size(); i++)
        {
            if (currentUri.toString().equals(tracks.get(i).downloadUrl))
            {
                AudioItem next = tracks.get(i + 1);
                playFromStart(new Intent(getPlayAction(), Uri.parse(next.downloadUrl)).putExtra(EXTRA_TITLE, next.name));
                return;
            }
        }
    }

    void setPlaybackState(PlaybackState state)
    {
        // The new state is stored even when unchanged, but callbacks fire only on a real change;
        // Preparing has no callback.
        PlaybackState previous = playbackState;
        playbackState = state;
        if (state == previous)
            return;
        switch (state)
        {
            case Playing:
                if (previous == PlaybackState.Preparing)
                    onMetadataChanged(currentTitle, player.getDuration());
                onPlayStarted();
                break;
            case Paused:
                onPlayPaused();
                break;
            case Stopped:
                onPlayStopped();
                break;
            default:
                break;
        }
    }

    String getCurrentTitle()
    {
        return currentTitle;
    }

    void setNotificationText(String text)
    {
        notificationText = text;
    }

    /**
     * Shows the notification: in the foreground while playing.
     */
    void updateNotification()
    {
        Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notificationText)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOngoing(playbackState == PlaybackState.Playing)
                .build();
        // The service goes foreground under getForegroundId only while playing. Other states post
        // the notification under getNotificationId, the id stop() cancels.
        if (playbackState == PlaybackState.Playing)
            startForeground(getForegroundId(), notification);
        else
            notificationManager.notify(getNotificationId(), notification);
    }

    /**
     * Asks for and gives up audio focus; pauses when focus is lost.
     */
    class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener
    {
        boolean requestFocusWith(AudioFocusRequest request)
        {
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocusWith(AudioFocusRequest request)
        {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean requestFocus(int streamType)
        {
            return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus()
        {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange)
        {
            // Any change but a full gain, ducking and transient losses included, pauses without
            // abandoning focus. Regaining focus marks the state Focused but does not resume.
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN)
            {
                focusState = FocusState.Focused;
                return;
            }
            focusState = FocusState.NoFocus;
            pause(false);
        }
    }
}
