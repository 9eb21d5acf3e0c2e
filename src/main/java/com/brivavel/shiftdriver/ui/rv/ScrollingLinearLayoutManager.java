package com.brivavel.shiftdriver.ui.rv;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * LinearLayoutManager whose smoothScrollToPosition takes about the given duration, however far
 * the target is.
 */
public class ScrollingLinearLayoutManager extends LinearLayoutManager {
    private final int duration;

    /**
     * @param duration time in milliseconds a smooth scroll should take
     */
    public ScrollingLinearLayoutManager(Context context, int orientation, boolean reverseLayout, int duration) {
        super(context, orientation, reverseLayout);
        this.duration = duration;
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        // The distance is estimated from the first visible row's size, since rows further away
        // are not laid out yet.
        int distance = 0;
        View first = getChildAt(0);
        if (first != null) {
            int itemSize = getOrientation() == VERTICAL ? first.getHeight() : first.getWidth();
            distance = Math.abs(getPosition(first) - position) * itemSize;
        }
        final float millisPerPx = duration / (float) Math.max(distance, 1);

        LinearSmoothScroller smoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            protected int calculateTimeForScrolling(int dx) {
                return (int) Math.ceil(Math.abs(dx) * millisPerPx);
            }
        };
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }
}
