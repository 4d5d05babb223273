/*
 * Stand-in for the Android support library's ActionBar
 * (Google's repository is not reachable here): hands on to the platform action bar.
 */
package android.support.v7.app;

public class ActionBar
{
	private final android.app.ActionBar actionBar;

	ActionBar(android.app.ActionBar actionBar)
	{
		this.actionBar = actionBar;
	}

	public void setDisplayShowTitleEnabled(boolean showTitle)
	{
		actionBar.setDisplayShowTitleEnabled(showTitle);
	}
}
