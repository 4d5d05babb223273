/*
 * A GridLayoutManager that, on large screens, raises the span count until cell width comes closest
 * to the screen width divided by the requested count. When it is attached, it keeps a weak
 * reference to the RecyclerView and recalculates; if the view has no width yet, the work is put
 * off to a one-shot global layout listener. The setSpanCount override keeps the spanCount field in
 * step, so each recalculation starts from the last count applied.
 */
package com.lordalio.djgoyang2jariremixoffline;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{
	protected int spanCount;
	protected WeakReference<RecyclerView> recyclerRef = new WeakReference(null);
	
	
	public ColumnGridLayoutManager (Context context, int spanCount)
	{
		super(context, spanCount);
	}
	
	
	/**
	 * Tries counts from spanCount to spanCount+8 and stops once the difference grows. Example:
	 * screen 1200 and spanCount 2 give an ideal of 600; on a 1800 px view, 2 gives 900 (diff 300),
	 * 3 gives 600 (diff 0), and 4 gives 450 (diff 150, growing), so it returns 3. On other screens
	 * the input comes back unchanged, and the result is never below the input.
	 */
	protected final int calculateSpanCount (int spanCount)
	{
		int scalingSteps = 9;
		int newSpanCount = spanCount;
		RecyclerView recyclerView = recyclerRef.get();
		
		if (recyclerView == null)
			return spanCount;
		if (recyclerView.getWidth() == 0)
		{
			// not laid out yet; recalculate once the layout pass has run
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new
                                        SpanUpdateListener(recyclerView));
			return spanCount;
		}
		Context context = recyclerView.getContext();
		if (ScreenUtils.isLargeScreen(context))
		{
			int actualContentWidth = recyclerView.getWidth();
			int approxIdealContentWidth = ScreenUtils.getScreenWidth(context) / spanCount;
			int nearestMatch = Integer.MAX_VALUE;
			int lastDiff = Integer.MAX_VALUE;
			
			for (int i = 0; i < scalingSteps; i++)
			{
				int spanCountOffset = (spanCount + i);
				int cellWidth = actualContentWidth / spanCountOffset;
				int absDiff = Math.abs(cellWidth - approxIdealContentWidth);
				if (absDiff < nearestMatch)
				{
					newSpanCount = spanCountOffset;
					nearestMatch = absDiff;
				}
				else
				if (absDiff > lastDiff)
					return newSpanCount;
				lastDiff = absDiff;
			}
		}
		return newSpanCount;
	}
	
	@Override
	public void onAttachedToWindow (RecyclerView view)
	{
		super.onAttachedToWindow(view);
		// The reference is weak so the manager does not keep a detached RecyclerView alive; it is
		// cleared again on detach.
		recyclerRef = new WeakReference(view);
		setSpanCount(calculateSpanCount(spanCount));
	}
	
	@Override
	public void onDetachedFromWindow (RecyclerView view, RecyclerView.Recycler recycler)
	{
		super.onDetachedFromWindow(view, recycler);
		recyclerRef = new WeakReference(null);
	}
	
	@Override
	public void setSpanCount (int spanCount)
	{
		super.setSpanCount(spanCount);
		// Stored so the next calculation and SpanUpdateListener start from the count in effect.
		this.spanCount = spanCount;
	}

	
	protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener
	{
		private RecyclerView recyclerView;
		
		
		public SpanUpdateListener (RecyclerView rv)
		{
			recyclerView = rv;
		}
		
		
		@SuppressLint("NewApi")
		@Override
		public final void onGlobalLayout()
		{
			// Removes itself first so it runs only once; the method's name differs before Jelly
			// Bean.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			else
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(calculateSpanCount(spanCount));
		}
	}
}
