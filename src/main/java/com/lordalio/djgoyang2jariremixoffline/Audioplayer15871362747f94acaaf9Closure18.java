/*
 * Runnable that takes the same steps as the null-info case of the track-info listener for a
 * captured item, ending with dialog 2 shown.
 */
package com.lordalio.djgoyang2jariremixoffline;

/**
 * Shows the track without extra track info.
 */
final class Audioplayer15871362747f94acaaf9Closure18 implements Runnable
{
    final Audioplayer_1587136274_7f94acaaf9 activity;
    final AudioItem item;

    Audioplayer15871362747f94acaaf9Closure18(final Audioplayer_1587136274_7f94acaaf9 activity, final AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audioplayer_1587136274_7f94acaaf9.clearTrackRequest(activity);
        // Here the info dialog is removed before the fields are reset, while the track-info
        // listener removes it after the text is rebuilt.
        Audioplayer_1587136274_7f94acaaf9.removeInfoDialog(activity);
        activity.mTrackingID = item.trackingId;
        activity.mGenre = "";
        activity.mDate = "";
        activity.mBPM = "";
        activity.mLabelName = "";
        activity.mDownloadUrl = item.downloadUrl;
        Audioplayer_1587136274_7f94acaaf9.buildInfoText(activity);
        activity.mFavClicked = true;
        activity.showDialog(2);
    }
}
