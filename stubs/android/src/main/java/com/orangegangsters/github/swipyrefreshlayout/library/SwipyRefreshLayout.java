// Stand-in for SwipyRefreshLayout (not served at a usable version): a layout around one
// scrolling view. Pulling that view down past its top, or up past its bottom, by more than the
// touch slop calls OnRefreshListener.onRefresh with TOP or BOTTOM and marks the layout
// refreshing until setRefreshing(false).
package com.orangegangsters.github.swipyrefreshlayout.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipyRefreshLayout extends FrameLayout {

    public interface OnRefreshListener {
        void onRefresh(SwipyRefreshLayoutDirection direction);
    }

    private final int touchSlop;
    private OnRefreshListener listener;
    private boolean refreshing;
    private float downY;

    public SwipyRefreshLayout(Context context) {
        this(context, null);
    }

    public SwipyRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    /** The end that a pull of dy pixels goes past, or null while the list can still scroll there. */
    private SwipyRefreshLayoutDirection pulledPast(float dy) {
        View list = getChildCount() > 0 ? getChildAt(0) : null;
        if (list == null || Math.abs(dy) <= touchSlop) return null;
        if (dy > 0 && !list.canScrollVertically(-1)) return SwipyRefreshLayoutDirection.TOP;
        if (dy < 0 && !list.canScrollVertically(1)) return SwipyRefreshLayoutDirection.BOTTOM;
        return null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) downY = event.getY();
        return !refreshing && event.getActionMasked() == MotionEvent.ACTION_MOVE && pulledPast(event.getY() - downY) != null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) downY = event.getY();
        if (event.getActionMasked() == MotionEvent.ACTION_UP && !refreshing) {
            SwipyRefreshLayoutDirection direction = pulledPast(event.getY() - downY);
            if (direction != null) {
                refreshing = true;
                if (listener != null) listener.onRefresh(direction);
            }
        }
        return true;
    }
}
