/*
 * A grid layout manager that, when the theme enables adaptive columns, raises the column count to
 * fit the RecyclerView's width. The last count set from outside is kept as the minimum, and the
 * count actually applied is recomputed from it when the view is attached. If the view has no width
 * yet, the work is put off to a one-shot global layout listener.
 */
package com.dorvezo.everglow.adios;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

	protected WeakReference<RecyclerView> recyclerViewRef;
	protected int spanCount;

	/**
	 * Removes itself before recomputing, so it runs only once per registration.
	 */
	protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
		private RecyclerView recyclerView;

		public ColumnLayoutListener(final RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@Override
		public final void onGlobalLayout() {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener
				(this);
			} else {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener
				(this);
			}

			// The super call skips the override, so the stored minimum is not replaced by the
			// computed count.
			ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
		}
	}

	public ColumnGridLayoutManager(final Context context, final int columns) {
		super(context, columns);
		recyclerViewRef = new WeakReference<RecyclerView>(null);
	}

	/**
	 * Tries counts from the minimum up to minimum plus 8 and keeps the one whose column width is
	 * closest to the ideal. It stops once the gap starts to grow. With width 1080, ideal grid 600
	 * and minimum 2, the ideal column is 300. Count 2 gives gap 240, 3 gives 60, 4 gives 30, and 5
	 * gives 84, so the loop stops and the result is 4.
	 */
	protected final int computeSpanCount(final int minSpanCount) {
		final RecyclerView recyclerView = recyclerViewRef.get();
		int spans = minSpanCount;
		if (recyclerView == null) {
			return minSpanCount;
		}

		// With no width yet, the minimum is returned for now, and the listener applies the real
		// count after layout.
		if (recyclerView.getWidth() == 0) {
			// Not laid out yet; recompute once the width is known
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
					new ColumnLayoutListener(recyclerView));
		} else {
			final Context context = recyclerView.getContext();

			if (ThemeAttributes.useAdaptiveColumns(context)) {
				final int recyclerViewWidth = recyclerView.getWidth();
				final int idealColumnWidth = ThemeAttributes
						.getIdealGridWidth(context) / minSpanCount;
				int minDiff = Integer.MAX_VALUE;
				int previousDiff = Integer.MAX_VALUE;

				for (int i = 0; i < 9; i++) {
					final int spanCount = minSpanCount + i;
					final int columnWidth = recyclerViewWidth / spanCount;
					final int diff = Math.abs(columnWidth -
							idealColumnWidth);
					if (diff < minDiff) {
						spans = spanCount;
						minDiff = diff;
					} else if (diff > previousDiff) {
						break;
					}

					previousDiff = diff;
				}
			}
		}
		return spans;
	}

	@Override
	public void onAttachedToWindow(final RecyclerView recyclerView) {
		super.onAttachedToWindow(recyclerView);
		recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
		super.setSpanCount(computeSpanCount(spanCount));
	}

	@Override
	public void onDetachedFromWindow(final RecyclerView recyclerView, final
										RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(recyclerView, recycler);
		// Cleared on detach so later computations fall back to the minimum and no detached view is
		// kept.
		recyclerViewRef = new WeakReference<RecyclerView>(null);
	}

	@Override
	public void setSpanCount(final int spanCount) {
		super.setSpanCount(spanCount);
		// A count set from outside is kept as the minimum that each recompute starts from.
		this.spanCount = spanCount;
	}
}
