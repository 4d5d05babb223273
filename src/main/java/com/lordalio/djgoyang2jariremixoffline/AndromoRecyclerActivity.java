package com.lordalio.djgoyang2jariremixoffline;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;

public abstract class AndromoRecyclerActivity extends AppCompatActivity
{
	/** Columns of the grid; ColumnGridLayoutManager fits them to a large screen. */
	private static final int GRID_COLUMNS = 2;

	protected RecyclerView recyclerView;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recycler);
		recyclerView = findViewById(R.id.recyclerView);
		// The layout manager is set here, so subclasses only need to set an adapter after
		// super.onCreate returns, when recyclerView is already found.
		recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, GRID_COLUMNS));
	}

	/**
	 * @return the dashboard entries: activity class names relative to the package
	 */
	protected String[] getActivityNames()
	{
		return getResources().getStringArray(R.array.dashboard_activities);
	}
}
