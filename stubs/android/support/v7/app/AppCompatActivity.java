/*
 * Stand-in for the Android support library's AppCompatActivity
 * (Google's repository is not reachable here): a platform Activity whose
 * support action bar hands on to the platform action bar.
 */
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity
{
	public ActionBar getSupportActionBar()
	{
		android.app.ActionBar actionBar = getActionBar();
		// Gives null when there is no platform action bar, unlike AppCompat, which supplies its
		// own.
		return (actionBar != null) ? new ActionBar(actionBar) : null;
	}
}
