package com.ElriBex.TWICE;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Implements a dynamic grid layout manager supporting automatic column number
 * adjustment based on two parameters: 1) an initial number of columns, and
 * 2) the width available to the associated view.
 *
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Stores a base or initial number of columns that is considered as a starting
     * point for this layout manager's span calculations.
     */
    protected int columnCount;

    /**
     * Stores a reference to the widget associated with this layout manager.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    /**
     * Default constructor.
     *
     * @param context the {@code Context} owning this object
     * @param columnCount the initial number of columns to display
     */
    public ColumnGridLayoutManager(Context context, int columnCount) {
        super(context, columnCount);
    }

    /**
     * Master calculation function.
     *
     * @param baseColumnCount the base or initial number of columns for the layout manager
     *                        to start with
     * @return an integer containing the number of spans the grid layout manager should use
     */
    protected final int calculateSpanCount(int baseColumnCount) {
        // Held weakly so the manager does not keep a detached view alive. A cleared reference
        // falls back to the base count.
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return baseColumnCount;
        }
        // Width is 0 before the first layout, so a one-shot listener recomputes the count once the
        // view is measured.
        if (recyclerView.getWidth() == 0) {
            // Defer layout resolution until the view has been rendered on screen.
            ViewTreeObserver vto = recyclerView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new SpanUpdateListener(recyclerView));
            // Use the base number while the view is off screen.
            return baseColumnCount;
        }
        final Context context = recyclerView.getContext();
        if (DisplayUtils.canAdjustColumns(context)) {
            final int rvWidth = recyclerView.getWidth();
            // baseColumnCount must be positive. Example: screen 1080, base 3, desired width 360.
            // For a view 1600 wide, 3 columns gives a difference of 173, 4 gives 40, 5 gives 40
            // (not better), and 6 gives 94, which grows, so 4 is returned. Only counts at or above
            // the base are tried.
            final int desiredElementWidth = DisplayUtils.getScreenWidth(context) / baseColumnCount;
            /*
             * Try up to nine column counts starting at the base one and keep the one whose
             * column width is closest to the desired element width; stop as soon as the
             * difference starts growing again.
             */
            int bestColumnCount = baseColumnCount;
            int bestDiff = Integer.MAX_VALUE;
            int previousDiff = Integer.MAX_VALUE;
            for (int offset = 0; offset < 9; offset++) {
                int columns = baseColumnCount + offset;
                int diff = Math.abs((rvWidth / columns) - desiredElementWidth);
                if (diff < bestDiff) {
                    bestDiff = diff;
                    bestColumnCount = columns;
                } else if (diff > previousDiff) {
                    return bestColumnCount;
                }
                previousDiff = diff;
            }
            return bestColumnCount;
        } else {
            return baseColumnCount;
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        // The computed count bypasses this class's setSpanCount, so columnCount stays the base and
        // each calculation starts from it.
        super.setSpanCount(calculateSpanCount(columnCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Dropping the reference makes calculateSpanCount return the base count until the next
        // attach.
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        columnCount = spanCount;
    }

    /**
     * Simple trigger for the dynamic span layout function.
     */
    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanUpdateListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        /** {@inheritDoc} */
        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener exists only from API 16, and older releases use the
            // deprecated name. Removing the listener first keeps it one-shot.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(columnCount));
        }
    }
}
