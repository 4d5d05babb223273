/*
 * Stand-in for the ad network's SDK, which is not rebuilt here: it shows no ad.
 */
package com.lordalio.djgoyang2jariremixoffline;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdManager
{
    static void showBanner(Activity activity, LinearLayout adLayout)
    {
    }

    static void onActivityCreated()
    {
    }
}
