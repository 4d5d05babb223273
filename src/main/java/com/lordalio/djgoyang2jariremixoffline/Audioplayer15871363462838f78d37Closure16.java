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
    public final void onResult(TrackResult xmlReader)
    {
        Audioplayer_1587136346_2838f78d37.access$3200(outer, item, xmlReader);
    }

    @Override
    public final void onError(String s, int i)
    {
        if(i == -3 || i == -1)
        {
            outer.errorMessage = s;
        }
    }
}
