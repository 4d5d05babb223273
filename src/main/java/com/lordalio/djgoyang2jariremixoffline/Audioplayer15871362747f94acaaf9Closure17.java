/*
 * Handles track info for one captured item by closing dialog 3, clearing the pending track request
 * and copying item and info fields onto the activity. It then rebuilds the info text and shows
 * dialog 2.
 */
package com.lordalio.djgoyang2jariremixoffline;

final class Audioplayer15871362747f94acaaf9Closure17 implements TrackInfoListener
{
    final Audioplayer_1587136274_7f94acaaf9 activity;
    final AudioItem item;

    Audioplayer15871362747f94acaaf9Closure17(final Audioplayer_1587136274_7f94acaaf9 activity, final AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        Audioplayer_1587136274_7f94acaaf9.clearTrackRequest(activity);

        activity.mTrackingID = item.trackingId;

        // A null trackInfo blanks genre, date and BPM rather than leaving the values from an
        // earlier track.
        if (trackInfo != null)
        {
            activity.mGenre = trackInfo.genre;
            activity.mDate = trackInfo.date;
            activity.mBPM = trackInfo.bpm;
        }
        else
        {
            activity.mGenre = "";
            activity.mDate = "";
            activity.mBPM = "";
        }
        // The label name is cleared on both branches.
        activity.mLabelName = "";
        activity.mDownloadUrl = item.downloadUrl;

        Audioplayer_1587136274_7f94acaaf9.buildInfoText(activity);

        activity.mFavClicked = true;
        Audioplayer_1587136274_7f94acaaf9.removeInfoDialog(activity);

        activity.showDialog(2);
    }
}
