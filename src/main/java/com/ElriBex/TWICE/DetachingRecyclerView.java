package com.ElriBex.TWICE;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A {@link android.support.v7.widget.RecyclerView} that releases its adapter when detached
 * from the window.
 *
 */
public class DetachingRecyclerView extends RecyclerView {
    /** Default constructor. */
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    /** Default constructor. */
    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Default constructor. */
    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** {@inheritDoc} */
    @Override
    public void onDetachedFromWindow() {
        // After detaching, the adapter is removed and existing views are recycled. A reattached
        // view shows nothing until a new adapter is set.
        super.onDetachedFromWindow();
        // Release the adapter on detach.
        swapAdapter(null, true);
    }
}
