/*
 * Maps the two dashboard items of the options menu to their activities and starts the one chosen.
 */
package com.lordalio.djgoyang2jariremixoffline;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;

final class MenuActionHandler
{
    /**
     * Opens the dashboard entry of an item of dashboard_options_menu.
     *
     * @return false for any other item
     */
    static boolean handleOptionsItem(Activity activity, MenuItem item)
    {
        Class<? extends Activity> entry;
        // Unknown ids return false so the caller can fall back to its own menu handling.
        switch (item.getItemId())
        {
            case R.id.menu_audioplayer_1587136274_7f94acaaf9:
                entry = Audioplayer_1587136274_7f94acaaf9.class;
                break;
            case R.id.menu_audioplayer_1587136346_2838f78d37:
                entry = Audioplayer_1587136346_2838f78d37.class;
                break;
            default:
                return false;
        }
        // The activity is started from the calling activity itself, so no new-task flag is needed.
        activity.startActivity(new Intent(activity, entry));
        return true;
    }
}
