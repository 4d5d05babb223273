/*
 * A playback service built on AudioService that turns action-string intents into playback calls
 * and handles audio focus. onStartCommand is the entry point for every action, including the pause
 * that the noisy-output receiver sends by calling it directly. On API 26+ focus is requested and
 * abandoned through one cached AudioFocusRequest; older versions use the stream-based calls. A
 * shared focusState guards both paths, so focus is requested only when not held and released only
 * when held. The noisy receiver is registered in onCreate and unregistered in onDestroy on the
 * application context.
 */
package com.lordalio.djgoyang2jariremixoffline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    protected AudioFocusRequest audioFocusRequest = null;
    // Pauses playback when the audio output is about to become noisy (e.g. headphones unplugged).
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                // The intent is passed straight to onStartCommand below, not through the system,
                // so only its action selects the branch taken.
                Intent pauseIntent = new Intent("com.lordalio.djgoyang2jariremixoffline.soundboard.action.PAUSE",
                        null,
                        context,
                        AudioService.class);
                pauseIntent.putExtra("com.lordalio.djgoyang2jariremixoffline.extra.IGNORE_PAUSE_IF_STOPPED", true);
                SoundboardService.this.onStartCommand(pauseIntent, 0, 0);
            }

        }
    };

    @Override
    final void playFromStart(Intent intent) {
        // Seeks to zero only when already playing and the backend supports seeking, so a play
        // request during playback starts the sound over before the base class handles the intent.
        if (this.playbackState == AudioService.PlaybackState.Playing
                && this.player != null
                && this.player.supports(PlayerBackend.Feature.SEEK_TO)) {
            this.player.seekTo(0);
        }

        super.playFromStart(intent);
    }

    @Override
    protected final void onMetadataChanged(String metadata, long duration) {
    }

    @Override
    final int getNotificationId() {
        // Kept apart from the foreground id 2 returned below.
        return 1;
    }

    @Override
    final int getForegroundId() {
        return 2;
    }

    @Override
    protected final void onSourceChanged(String source) {
    }

    @Override
    public final String getPlayAction() {
        return "com.lordalio.djgoyang2jariremixoffline.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.lordalio.djgoyang2jariremixoffline.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.lordalio.djgoyang2jariremixoffline.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.lordalio.djgoyang2jariremixoffline.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.lordalio.djgoyang2jariremixoffline.soundboard.action.REWIND";
    }

    @Override
    final AudioFocusRequest buildAudioFocusRequest() {
        // Built lazily, then cached so the abandon call gets the same request object that was used
        // to gain focus. It asks for transient focus with ducking allowed, accepts a delayed
        // grant, and with willPauseWhenDucked the system does not duck this service itself.
        if (this.audioFocusRequest == null) {
            this.audioFocusRequest = (new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)).setAudioAttributes(this.getAudioAttributes()).setAcceptsDelayedFocusGain(true).setWillPauseWhenDucked(true).setOnAudioFocusChangeListener(this.focusListener).build();
        }

        return this.audioFocusRequest;
    }

    @Override
    final void releaseAudioFocus() {
        // AudioFocusRequest exists only from API 26, so older versions take the stream-less
        // abandon path. The state goes to NoFocus only when abandoning reports success; otherwise
        // it stays Focused and a later call tries again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (this.focusState == AudioService.FocusState.Focused && this.focusListener != null && this.focusListener.abandonFocusWith(this.buildAudioFocusRequest())) {
                this.focusState = AudioService.FocusState.NoFocus;
            }
        } else if (this.focusState == AudioService.FocusState.Focused && this.focusListener != null && this.focusListener.abandonFocus()) {
            this.focusState = AudioService.FocusState.NoFocus;
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service instance.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            // The receiver goes on the application context so onDestroy can unregister it from the
            // same context. Any exception is swallowed, so a failed registration does not abort
            // creation.
            this.getApplicationContext().registerReceiver(this.noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception e) {
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; the catch absorbs that.
            this.getApplicationContext().unregisterReceiver(this.noisyReceiver);
        } catch (Exception e) {
        }

    }


    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        this.setPlaybackState(PlaybackState.Playing);
        // For a title T the text becomes "T (" + the playing string + ")".
        this.setNotificationText(this.getCurrentTitle() + " (" + this.getString(R.string.audio_notification_playing) + ")");
        this.updateNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent is ignored, and the service still returns START_NOT_STICKY.
        if (intent != null) {
            String action = intent.getAction();

            // Each comparison puts the constant first, so a null action matches no branch and does
            // nothing.
            if (getPlayAction().equals(action)) {
                this.playFromStart(intent);
            } else if (getPauseAction().equals(action)) {
                this.pause(true);
            } else if (getSkipAction().equals(action)) {
                this.skip();
            } else if (getStopAction().equals(action)) {
                this.stop();
            } else if (getRewindAction().equals(action)) {
                this.rewind();
            } else if ("com.lordalio.djgoyang2jariremixoffline.soundboard.action.URL".equals(action)) {
                this.handleUrl(intent);
            } else if ("com.lordalio.djgoyang2jariremixoffline.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                this.pauseIfPlaying();
            } else if ("com.lordalio.djgoyang2jariremixoffline.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                this.playIfPaused(intent);
            }
        }

        // With START_NOT_STICKY the system does not recreate the service after killing it unless
        // start intents are still pending.
        return START_NOT_STICKY;
    }

    @Override
    protected final void onPlayStarted() {}

    @Override
    protected final void onPlayPaused() {}

    @Override
    protected final void onPlayStopped() {}

    @Override
    protected final void onPlayCompleted() {}


    @Override
    final void requestAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Focus is requested only when not already held, and focusState becomes Focused only
            // if the request reports success.
            if (this.focusState != AudioService.FocusState.Focused && this.focusListener != null && this.focusListener.requestFocusWith(this.buildAudioFocusRequest())) {
                this.focusState = AudioService.FocusState.Focused;
            }
        } else if (this.focusState != AudioService.FocusState.Focused && this.focusListener != null && this.focusListener.requestFocus(AudioManager.STREAM_MUSIC)) {
            this.focusState = AudioService.FocusState.Focused;
        }

    }
}
