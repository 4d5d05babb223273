/*
 * A broadcast receiver with a no-argument constructor whose onReceive takes no action for any
 * intent.
 */
package com.lordalio.djgoyang2jariremixoffline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {
    public SoundboardIntentReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
