/*
 * Runnable that dismisses dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.lordalio.djgoyang2jariremixoffline;

import android.widget.Toast;

final class Audioplayer15871363462838f78d37Closure19
        implements Runnable
{
    final Audioplayer_1587136346_2838f78d37 outer;

    Audioplayer15871363462838f78d37Closure19(Audioplayer_1587136346_2838f78d37 audioPlayer)
    {
        outer = audioPlayer;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // The player instance serves as the toast's Context.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
