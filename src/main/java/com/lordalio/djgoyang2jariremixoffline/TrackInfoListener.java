package com.lordalio.djgoyang2jariremixoffline;

/**
 * Receives the track info read from a track's tag.
 */
interface TrackInfoListener
{
    void onTrackInfo(TrackInfo trackInfo);
}
