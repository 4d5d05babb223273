/*
 * Stand-in for the Android support library's RecyclerView
 * (Google's repository is not reachable here): a plain ViewGroup that holds one
 * view per adapter item and lays them out in rows of its GridLayoutManager's span count.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class RecyclerView extends ViewGroup
{
	private Adapter adapter;
	private LayoutManager layoutManager;
	private final Recycler recycler = new Recycler();

	public RecyclerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setLayoutManager(LayoutManager layout)
	{
		if (layoutManager != null && isAttachedToWindow())
			layoutManager.onDetachedFromWindow(this, recycler);
		layoutManager = layout;
		layoutManager.recyclerView = this;
		if (isAttachedToWindow())
			layoutManager.onAttachedToWindow(this);
		requestLayout();
	}

	public LayoutManager getLayoutManager()
	{
		return layoutManager;
	}

	public void setAdapter(Adapter adapter)
	{
		if (this.adapter != null)
			this.adapter.recyclerView = null;
		this.adapter = adapter;
		// A null adapter throws here, unlike the library, which accepts it.
		adapter.recyclerView = this;
		populate();
	}

	public Adapter getAdapter()
	{
		return adapter;
	}

	@SuppressWarnings("unchecked")
	void populate()
	{
		removeAllViews();
		for (int i = 0; i < adapter.getItemCount(); i++)
		{
			// Each item gets a new holder of view type 0 at once, with no recycling or scrolling,
			// unlike the library class, which binds only visible items and asks getItemViewType.
			ViewHolder holder = adapter.onCreateViewHolder(this, 0);
			adapter.onBindViewHolder(holder, i);
			addView(holder.itemView);
		}
	}

	private int getSpanCount()
	{
		return (layoutManager instanceof GridLayoutManager) ? ((GridLayoutManager) layoutManager).getSpanCount() : 1;
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		if (layoutManager != null)
			layoutManager.onAttachedToWindow(this);
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		if (layoutManager != null)
			layoutManager.onDetachedFromWindow(this, recycler);
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec)
	{
		int width = MeasureSpec.getSize(widthSpec);
		int spanCount = getSpanCount();
		int cellSpec = MeasureSpec.makeMeasureSpec(width / spanCount, MeasureSpec.EXACTLY);
		int height = 0;
		int rowHeight = 0;
		for (int i = 0; i < getChildCount(); i++)
		{
			View child = getChildAt(i);
			child.measure(cellSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
			if ((i % spanCount == spanCount - 1) || (i == getChildCount() - 1))
			{
				height += rowHeight;
				rowHeight = 0;
			}
		}
		setMeasuredDimension(width, resolveSize(height, heightSpec));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		int spanCount = getSpanCount();
		int cellWidth = (right - left) / spanCount;
		int y = 0;
		int rowHeight = 0;
		for (int i = 0; i < getChildCount(); i++)
		{
			View child = getChildAt(i);
			int x = (i % spanCount) * cellWidth;
			child.layout(x, y, x + cellWidth, y + child.getMeasuredHeight());
			rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
			if (i % spanCount == spanCount - 1)
			{
				y += rowHeight;
				rowHeight = 0;
			}
		}
	}

	public abstract static class Adapter<VH extends ViewHolder>
	{
		RecyclerView recyclerView;

		public abstract int getItemCount();

		public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

		public abstract void onBindViewHolder(VH holder, int position);

		public final void notifyDataSetChanged()
		{
			// Rebuilds every child at once here; the library class instead requests a new layout.
			if (recyclerView != null)
				recyclerView.populate();
		}
	}

	public abstract static class ViewHolder
	{
		public final View itemView;

		public ViewHolder(View itemView)
		{
			this.itemView = itemView;
		}
	}

	public abstract static class LayoutManager
	{
		RecyclerView recyclerView;

		public void onAttachedToWindow(RecyclerView view)
		{
		}

		public void onDetachedFromWindow(RecyclerView view, Recycler recycler)
		{
		}
	}

	public final class Recycler
	{
	}
}
