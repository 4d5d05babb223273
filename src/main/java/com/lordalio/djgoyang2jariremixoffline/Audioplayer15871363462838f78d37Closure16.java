/*
 * Listener for a track request that hands each result, with the captured player and item, to the
 * player's static handOnTrackResult, and on error may record the message on the player.
 */
package com.lordalio.djgoyang2jariremixoffline;

final class Audioplayer15871363462838f78d37Closure16
        implements TrackRequest.Listener
{
    final Audioplayer_1587136346_2838f78d37 outer;
    final AudioItem item;

    Audioplayer15871363462838f78d37Closure16(Audioplayer_1587136346_2838f78d37 audioPlayer, AudioItem audioitem)
    {
        outer = audioPlayer;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackResult result)
    {
        Audioplayer_1587136346_2838f78d37.handOnTrackResult(outer, item, result);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only these two codes set errorMessage; any other error code is dropped, leaving the
        // earlier message in place.
        if(code == TrackRequest.ERROR_NO_TAG || code == TrackRequest.ERROR_UNREADABLE)
        {
            outer.errorMessage = message;
        }
    }
}
