/*
 * An abstract base for dashboard screens; subclasses decide whether a custom action bar and an ad
 * banner are used. onCreate either hides the action bar title or finds this activity's position
 * among getActivityNames(), then shows the banner if asked and notifies AdManager. The options
 * menu adds a share item that is always shown, and other items are passed to MenuActionHandler.
 * The lifecycle overrides other than onCreate and onDestroy only call super.
 */
package com.lordalio.djgoyang2jariremixoffline;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;

public abstract class DashboardActivity extends AndromoRecyclerActivity
{
	/**
	 * Remains -1 when a custom action bar is used or no entry matches.
	 */
	int navIndex = -1;
	private ImageView backgroundImage;

	protected abstract boolean usesCustomActionBar();
	protected abstract boolean showsAdBanner();


	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (backgroundImage != null)
		{
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (usesCustomActionBar())
		{
			ActionBar actions = getSupportActionBar();
			if (actions != null)
				actions.setDisplayShowTitleEnabled(false);
		}
		else
		if (navIndex == -1)
		{
			// find this activity's position among the dashboard entries
			String[] activityNames = getActivityNames();
			String   activityName  = getClass().getName();
			// Entries are names relative to the package, so an entry "X" matches the class named
			// package.X.
			String   packageName   = getPackageName() + '.';

			for (int i = 0; i < activityNames.length; i++)
				if (activityName.equals(packageName + activityNames[i]))
				{
					navIndex = i;
					break;
				}
		}
		
		if (showsAdBanner())
		{
			// Needs a view with id contentAdLayout in the current content.
			LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
			AdManager.showBanner(this, contentAdLayout);

		}
		
		// Called on each creation, whether or not a banner is shown.
		AdManager.onActivityCreated();
	}

	@Override
	public boolean onCreateOptionsMenu (Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		if (menuInflater != null)
		{
			menuInflater.inflate(R.menu.dashboard_options_menu, menu);
		}
		// Added in code after inflating, so the share item appears alongside the inflated menu and
		// is always shown in the bar.
		MenuItem shareItem = menu.add(Menu.NONE,
			            R.id.share,
			            Menu.NONE,
			            R.string.options_menu_share);
		if (shareItem != null)
		{
			shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			shareItem.setIcon(R.drawable.ic_share_black_24dp);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.share:
				startActivity(ShareIntentFactory.createShareIntent(this));
				return true;
			default:
				// Items not handled by MenuActionHandler fall back to the superclass.
				return MenuActionHandler.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
		}
	}
}
