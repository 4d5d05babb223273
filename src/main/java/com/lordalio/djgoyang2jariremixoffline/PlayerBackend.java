/*
 * Owns a single MediaPlayer for its whole life. setSource resets it and prepares the new URI
 * asynchronously. onPrepared then starts playback and passes the event on to the caller's
 * listener. The prepared flag tracks whether the current source is ready, which gates seeking.
 * After release the player cannot be used again.
 */
package com.lordalio.djgoyang2jariremixoffline;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

/**
 * Wraps the MediaPlayer that plays the sounds; starts each source once it is prepared.
 */
final class PlayerBackend implements MediaPlayer.OnPreparedListener
{
    enum Feature { SEEK_TO }

    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private final Context context;
    private final AudioAttributes audioAttributes;
    private final MediaPlayer.OnPreparedListener preparedListener;
    /**
     * True only between onPrepared and the next setSource or release.
     */
    private boolean prepared;

    PlayerBackend(Context context, AudioAttributes audioAttributes,
                  MediaPlayer.OnPreparedListener preparedListener, MediaPlayer.OnCompletionListener completionListener)
    {
        this.context = context;
        this.audioAttributes = audioAttributes;
        this.preparedListener = preparedListener;
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(completionListener);
    }

    /**
     * Replaces the source and prepares it; it starts playing once prepared.
     */
    void setSource(Uri uri) throws IOException
    {
        // Cleared first, so supports(SEEK_TO) answers false while the new source is loading.
        prepared = false;
        // Reset returns the player to its idle state from any state, which setDataSource requires.
        mediaPlayer.reset();
        mediaPlayer.setAudioAttributes(audioAttributes);
        mediaPlayer.setDataSource(context, uri);
        // Returns at once; playback begins in onPrepared once loading completes.
        mediaPlayer.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        prepared = true;
        // Started here, before the listener is told, so the listener sees a playing player.
        mp.start();
        preparedListener.onPrepared(mp);
    }

    /**
     * @return whether the feature can be used now (seeking needs a prepared source)
     */
    boolean supports(Feature feature)
    {
        // SEEK_TO is the only feature, and it is available only once the current source is
        // prepared.
        return (feature == Feature.SEEK_TO) && prepared;
    }

    void seekTo(int msec)
    {
        mediaPlayer.seekTo(msec);
    }

    void start()
    {
        mediaPlayer.start();
    }

    void pause()
    {
        mediaPlayer.pause();
    }

    int getDuration()
    {
        return mediaPlayer.getDuration();
    }

    void release()
    {
        // The flag is cleared so that supports() answers false for a released player.
        prepared = false;
        mediaPlayer.release();
    }
}
