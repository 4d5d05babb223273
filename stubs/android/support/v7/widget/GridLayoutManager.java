/*
 * Stand-in for the Android support library's GridLayoutManager
 * (Google's repository is not reachable here): holds the span count that
 * RecyclerView lays its rows out by.
 */
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends RecyclerView.LayoutManager
{
	private int spanCount;

	public GridLayoutManager(Context context, int spanCount)
	{
		setSpanCount(spanCount);
	}

	public void setSpanCount(int spanCount)
	{
		this.spanCount = spanCount;
		if (recyclerView != null)
			recyclerView.requestLayout();
	}

	public int getSpanCount()
	{
		return spanCount;
	}
}
