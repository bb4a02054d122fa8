package com.quadarex.lagucakmad;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A grid layout manager that widens or narrows the column count to fit the RecyclerView's measured
 * width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    protected WeakReference<RecyclerView> recyclerView;
    /**
     * Keeps the last count requested through setSpanCount, which is the starting point for
     * recomputation.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        recyclerView = new WeakReference<RecyclerView>(null);
    }

    /**
     * Returns requestedSpanCount unchanged when there is no attached view, no width yet, or fitting
     * is disabled.
     */
    protected final int computeSpanCount(int requestedSpanCount) {
        RecyclerView rv = recyclerView.get();
        if (rv == null) {
            return requestedSpanCount;
        }

        // Width not known yet: recompute once the view has been laid out
        if (rv.getWidth() == 0) {
            // Computes again after layout, when the width is known. The listener removes itself
            // after the first call.
            rv.getViewTreeObserver().addOnGlobalLayoutListener(
                    new SpanCountLayoutListener(rv));
            return requestedSpanCount;
        }

        Context context = rv.getContext();
        if (DisplayUtils.shouldFitColumns(context)) {
            int rvw = rv.getWidth();
            // Integer division. For example, a reference width of 1000 with 3 spans gives 333.
            int imageWidth = DisplayUtils.getReferenceWidth(context) / requestedSpanCount;
            int spans = requestedSpanCount, previousDiff = Integer.MAX_VALUE;
            // Pick the span count whose column width is closest to the reference width
            for (int i = 0, k = requestedSpanCount; i < 9; i++, k++) {
                int viewWidth = rvw / k;
                int diff = Math.abs(viewWidth - imageWidth);
                if (diff < previousDiff) {
                    previousDiff = diff;
                    spans = k;
                } else if (diff > previousDiff) {
                    break;
                }
            }
            return spans;
        } else {
            rv.getWidth();
            return requestedSpanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerView = new WeakReference<RecyclerView>(view);
        // Attachment is the first point at which a view is available to measure. The fitted
        // count bypasses setSpanCount here, so spanCount stays the count that was asked.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // The reference is cleared so a detached view is neither kept alive nor measured.
        recyclerView = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView view) {
            recyclerView = view;
        }

        @Override
        public final void onGlobalLayout() {
            //deprecated
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // removeGlobalOnLayoutListener is the only removal method before API 16.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }

    }

}
