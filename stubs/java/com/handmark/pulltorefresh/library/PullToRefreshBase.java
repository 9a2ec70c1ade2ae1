// Stand-in for Android-PullToRefresh (com.handmark.pulltorefresh.library.PullToRefreshBase).
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A container that holds a refreshable view under a header. When the refreshable view is at its
 * top, pulling down shows the header; released past the threshold it stays shown as refreshing and
 * the listener is told, until onRefreshComplete hides it again. Views given in the layout go into
 * the refreshable view.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {
    private static final float PULL_THRESHOLD_DP = 64;

    private final TextView headerView;
    private final T refreshableView;
    private final int touchSlop;
    private final int pullThreshold;

    private OnRefreshListener<T> onRefreshListener;
    private boolean refreshing;
    private boolean pulling;
    private float downY;
    private int pullDistance;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        pullThreshold = (int) (PULL_THRESHOLD_DP * context.getResources().getDisplayMetrics().density);

        headerView = new TextView(context);
        headerView.setGravity(Gravity.CENTER);
        headerView.setVisibility(GONE);
        super.addView(headerView, -1, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        refreshableView = createRefreshableView(context, attrs);
        super.addView(refreshableView, -1, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    public final T getRefreshableView() {
        return refreshableView;
    }

    /**
     * Whether the refreshable view shows its top, so that a pull down means refresh.
     */
    protected abstract boolean isReadyForPull();

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        onRefreshListener = listener;
    }

    public void onRefreshComplete() {
        refreshing = false;
        headerView.setVisibility(GONE);
    }

    /**
     * Casts without a check, so a refreshable view that is not a ViewGroup throws
     * ClassCastException here. The library checks first and throws UnsupportedOperationException
     * instead.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        ((ViewGroup) refreshableView).addView(child, index, params);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downY = event.getY();
            pulling = false;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            startPullOnDrag(event);
        }
        return pulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                pulling = false;
                return !refreshing && isReadyForPull();
            case MotionEvent.ACTION_MOVE:
                startPullOnDrag(event);
                if (pulling) {
                    // The header grows by the full drag distance here, whereas the library's
                    // PullToRefreshBase divides the drag by a friction of 2.
                    pullDistance = (int) Math.max(0, event.getY() - downY);
                    headerView.setVisibility(VISIBLE);
                    headerView.setText(pullDistance >= pullThreshold ? "松开刷新" : "下拉刷新");
                    headerView.setHeight(pullDistance);
                }
                return pulling;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!pulling) {
                    return false;
                }
                pulling = false;
                if (pullDistance >= pullThreshold && event.getAction() == MotionEvent.ACTION_UP) {
                    refreshing = true;
                    headerView.setText("正在刷新…");
                    headerView.setHeight(pullThreshold);
                    if (onRefreshListener != null) {
                        onRefreshListener.onRefresh(this);
                    }
                } else {
                    headerView.setVisibility(GONE);
                }
                pullDistance = 0;
                return true;
            default:
                return pulling;
        }
    }

    private void startPullOnDrag(MotionEvent event) {
        if (!pulling && !refreshing && isReadyForPull() && event.getY() - downY > touchSlop) {
            pulling = true;
        }
    }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }
}
