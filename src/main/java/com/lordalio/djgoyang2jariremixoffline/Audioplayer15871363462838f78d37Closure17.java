/*
 * Callback that fills the player's info fields from a received TrackInfo and the captured item,
 * then shows dialog 2. Dialog 3 is removed and the pending track request cleared first;
 * buildInfoText runs once every field is set, and infoReady is set before the dialog opens.
 */
package com.lordalio.djgoyang2jariremixoffline;

final class Audioplayer15871363462838f78d37Closure17
        implements TrackInfoListener
{
    final Audioplayer_1587136346_2838f78d37 outer;
    final AudioItem item;

    Audioplayer15871363462838f78d37Closure17(Audioplayer_1587136346_2838f78d37 audioPlayer, AudioItem audioitem)
    {
        outer = audioPlayer;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        outer.removeDialog(3);
        Audioplayer_1587136346_2838f78d37.clearTrackRequest(outer);
        outer.infoName = item.name;
        if(trackInfo != null)
        {
            outer.infoTitle = trackInfo.title;
            outer.infoAuthor = trackInfo.author;
            outer.infoCopyright = trackInfo.copyright;
        } else
        {
            outer.infoTitle = "";
            outer.infoAuthor = "";
            outer.infoCopyright = "";
        }
        outer.infoComment = "";
        outer.infoDescription = item.description;
        Audioplayer_1587136346_2838f78d37.buildInfoText(outer);
        outer.infoReady = true;
        Audioplayer_1587136346_2838f78d37.removeInfoDialog(outer);
        outer.showDialog(2);
    }
}
