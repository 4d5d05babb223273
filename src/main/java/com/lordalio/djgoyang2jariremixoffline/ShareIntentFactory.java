/*
 * Builds a plain-text send intent carrying the app name and a share text, wrapped in a chooser.
 */
package com.lordalio.djgoyang2jariremixoffline;

import android.content.Context;
import android.content.Intent;

final class ShareIntentFactory
{
    /**
     * @return a chooser sharing the app's name and its link
     */
    static Intent createShareIntent(Context context)
    {
        String appName = context.getString(R.string.app_name);
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, appName);
        // share_text is formatted with two arguments: the app name and the package name.
        sendIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_text, appName, context.getPackageName()));
        // The chooser makes the user pick a target each time, rather than reusing a default app.
        return Intent.createChooser(sendIntent, context.getString(R.string.options_menu_share));
    }
}
