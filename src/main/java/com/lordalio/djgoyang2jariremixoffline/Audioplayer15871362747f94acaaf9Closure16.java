/*
 * Callback for a track request made for one captured audio item, forwarding a result to the player
 * activity and recording the message for some errors.
 */
package com.lordalio.djgoyang2jariremixoffline;

/**
 * Listener for the track request made for an audio item.
 */
final class Audioplayer15871362747f94acaaf9Closure16 implements TrackRequest.Listener
{
    final Audioplayer_1587136274_7f94acaaf9 activity;
    final AudioItem item;

    Audioplayer15871362747f94acaaf9Closure16(final Audioplayer_1587136274_7f94acaaf9 activity, final AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult result)
    {
        // Hands on the captured activity and item with the result, because the handler is static
        // and has no instance of its own.
        Audioplayer_1587136274_7f94acaaf9.handOnTrackResult(activity, item, result);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only these codes keep their message
        if (code == TrackRequest.ERROR_NO_TAG || code == TrackRequest.ERROR_UNREADABLE)
        {
            activity.mAudioErrorMessage = message;
        }
    }
}
