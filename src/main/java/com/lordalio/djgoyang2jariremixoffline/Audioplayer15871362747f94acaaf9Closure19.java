/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched,
 * leaving the activity's track fields as they were.
 */
package com.lordalio.djgoyang2jariremixoffline;

import android.widget.Toast;

final class Audioplayer15871362747f94acaaf9Closure19 implements Runnable
{
    final Audioplayer_1587136274_7f94acaaf9 activity;

    Audioplayer15871362747f94acaaf9Closure19(final Audioplayer_1587136274_7f94acaaf9 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
