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
    public final void onTrackInfo(TrackInfo imageinfo)
    {
        outer.removeDialog(3);
        Audioplayer_1587136346_2838f78d37.access$4900(outer);
        outer.infoName = item.name;
        if(imageinfo != null)
        {
            outer.infoTitle = imageinfo.title;
            outer.infoAuthor = imageinfo.author;
            outer.infoCopyright = imageinfo.copyright;
        } else
        {
            outer.infoTitle = "";
            outer.infoAuthor = "";
            outer.infoCopyright = "";
        }
        outer.infoComment = "";
        outer.infoDescription = item.description;
        Audioplayer_1587136346_2838f78d37.access$4700(outer);
        outer.infoReady = true;
        Audioplayer_1587136346_2838f78d37.access$5100(outer);
        outer.showDialog(2);
    }
}
