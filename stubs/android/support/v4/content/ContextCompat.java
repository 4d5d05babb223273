/*
 * Stand-in for the Android support library's ContextCompat
 * (Google's repository is not reachable here): only startForegroundService.
 */
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class ContextCompat
{
	public static void startForegroundService(Context context, Intent intent)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			context.startForegroundService(intent);
		else
			context.startService(intent);
	}
}
