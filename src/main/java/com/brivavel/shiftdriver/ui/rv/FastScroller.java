package com.brivavel.shiftdriver.ui.rv;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A vertical track with a handle that follows the scroll position of a RecyclerView. Dragging
 * along the track scrolls the list to the matching item. The handle is hidden while the whole
 * list fits on screen.
 */
public class FastScroller extends LinearLayout {
    private static final int HANDLE_WIDTH_DP = 8;
    private static final int HANDLE_HEIGHT_DP = 48;

    private final View handle;
    private RecyclerView recyclerView;

    public FastScroller(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FastScroller(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        float density = getResources().getDisplayMetrics().density;
        handle = new View(context);
        handle.setBackgroundColor(Color.GRAY);
        handle.setVisibility(INVISIBLE);
        addView(handle, new LayoutParams((int) (HANDLE_WIDTH_DP * density), (int) (HANDLE_HEIGHT_DP * density)));
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                // While dragging, the handle follows the finger instead.
                if (!handle.isSelected()) {
                    updateHandleFromList();
                }
            }
        });
    }

    private void updateHandleFromList() {
        int offset = recyclerView.computeVerticalScrollOffset();
        int extent = recyclerView.computeVerticalScrollExtent();
        int range = recyclerView.computeVerticalScrollRange();
        if (range <= extent) {
            handle.setVisibility(INVISIBLE);
            return;
        }
        handle.setVisibility(VISIBLE);
        setHandlePosition(offset / (float) (range - extent));
    }

    private void setHandlePosition(float proportion) {
        float maxY = getHeight() - handle.getHeight();
        handle.setY(Math.max(0, Math.min(maxY, proportion * maxY)));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (recyclerView == null || recyclerView.getAdapter() == null || getHeight() == 0) {
            return super.onTouchEvent(event);
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                handle.setSelected(true);
                handle.setVisibility(VISIBLE);
                float proportion = Math.max(0, Math.min(1, event.getY() / getHeight()));
                setHandlePosition(proportion);
                int itemCount = recyclerView.getAdapter().getItemCount();
                if (itemCount > 0) {
                    recyclerView.scrollToPosition(Math.round(proportion * (itemCount - 1)));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                handle.setSelected(false);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
