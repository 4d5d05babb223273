/*
 * Runnable that shows dialog 2 with info built only from the captured item's name and description;
 * every other info field is set to an empty string.
 */
package com.lordalio.djgoyang2jariremixoffline;

final class Audioplayer15871363462838f78d37Closure18
        implements Runnable
{
    final Audioplayer_1587136346_2838f78d37 outer;
    final AudioItem item;

    Audioplayer15871363462838f78d37Closure18(Audioplayer_1587136346_2838f78d37 audioPlayer, AudioItem audioitem)
    {
        outer = audioPlayer;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audioplayer_1587136346_2838f78d37.clearTrackRequest(outer);
        // Unlike the TrackInfo callback, removeInfoDialog runs here before the fields are filled
        // rather than after the text is built.
        Audioplayer_1587136346_2838f78d37.removeInfoDialog(outer);
        outer.infoName = item.name;
        outer.infoTitle = "";
        outer.infoAuthor = "";
        outer.infoCopyright = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;
        Audioplayer_1587136346_2838f78d37.buildInfoText(outer);
        outer.infoReady = true;
        outer.showDialog(2);
    }
}
