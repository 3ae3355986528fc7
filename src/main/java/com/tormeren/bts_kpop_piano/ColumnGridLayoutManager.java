package com.tormeren.bts_kpop_piano;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

// Grid layout manager that chooses the optimal number of columns
public class ColumnGridLayoutManager extends GridLayoutManager {

	/**
	 * Starts empty, so computeSpanCount() returns its argument unchanged until the manager is
	 * attached.
	 */
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
	/**
	 * Mirrors the last value passed to setSpanCount(), and is the base for recomputing after
	 * layout.
	 */
	protected int spanCount;
	/**
	 * The column count given for the base screen width, which sets the base column width.
	 */
	private final int baseSpanCount;
	
	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
		baseSpanCount = spanCount;
	}
	
	/**
	 * Computes the optimal number of columns 
	 * @param spanCount
	 */
	protected final int computeSpanCount(int spanCount) {
		// This value is returned as is when the view is missing, has no width yet, or adaptive
		// columns are disabled.
		int computedSpanCount = spanCount;
		
		RecyclerView recyclerView = recyclerViewRef.get();
		final int recyclerViewWidth;
		if (recyclerView != null) {
			// Width is 0 before the first layout, so the count is recomputed from a one-shot
			// layout listener.
			if ((recyclerViewWidth = recyclerView.getWidth()) == 0) {
				// Width not known yet: recompute once the view has been laid out
				recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
						new SpanUpdateListener(recyclerView));
				
			} else {
				// Compute optimal number of columns 
				Context context = recyclerView.getContext();
				if (ScreenUtils.isAdaptiveColumnsEnabled(context)) {
					// Retrieve base column width
					int baseColumnWidth = ScreenUtils.getBaseWidth(context) / baseSpanCount;
					// Initialise best column count and matching width difference
					int bestSpanCount = spanCount;
					int bestWidthDifference = Integer.MAX_VALUE;
					int previousWidthDifference = Integer.MAX_VALUE;
					// Iterate a reasonable range of column counts to find the one
					// that minimises the difference with the base column width
					final int maxSpanCount = spanCount + 9;
					for (int testSpanCount = spanCount; 
							testSpanCount < maxSpanCount; testSpanCount++) {
						// Compute current column difference
						int testColumnWidth = recyclerViewWidth / testSpanCount;
						// Example: with a view width of 1440 and a base column of 360, 3 spans
						// differ by 120 and 4 by 0. 5 spans differ by 72, which is larger than the
						// previous difference, so the loop stops and picks 4.
						int testWidthDifference = Math.abs(
								testColumnWidth - baseColumnWidth);
						
						// Update best span count if necessary
						if (testWidthDifference < bestWidthDifference) {
							bestWidthDifference = testWidthDifference;
							bestSpanCount = testSpanCount;
							
						} else if (testWidthDifference > previousWidthDifference) {
							// The difference is growing again, so we return
							// the latest best column count
							computedSpanCount = bestSpanCount;
							break;
						}
						
						// Update loop variable
						previousWidthDifference = testWidthDifference;
						
						// If loop has run until its end, use latest calculated best span count
						computedSpanCount = bestSpanCount;
					}
				}
			}
		}

		return computedSpanCount;
	}
	
	@Override
	public void onAttachedToWindow(RecyclerView recyclerView) {
		super.onAttachedToWindow(recyclerView);
		recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
		
		// Recomputed on every attach, starting from the current span count.
		setSpanCount(computeSpanCount(spanCount));
	}
	
	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		
		// Drops the view on detach, so later computations keep the count unchanged.
		recyclerViewRef = new WeakReference<RecyclerView>(null);
	}
	
	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		this.spanCount = spanCount;
	}
	
    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {
		
		private RecyclerView recyclerView;
		
		public SpanUpdateListener(RecyclerView recyclerView) {
			super();
			this.recyclerView = recyclerView;
		}

		@Override
		public final void onGlobalLayout() {
			RecyclerView view = this.recyclerView;
			// The listener removes itself first, so it recomputes only once. Before JELLY_BEAN,
			// only removeGlobalOnLayoutListener() exists.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				
			} else {
				view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			
			// Update recyclerView once its width is available
			((GridLayoutManager) this.recyclerView.getLayoutManager()).setSpanCount(
					computeSpanCount(spanCount));
		}
    }
}
