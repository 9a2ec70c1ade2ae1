package com.mellatec.common.dragupdatelist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mellatec.common.R;

/**
 * ListView with a pull-down header. Pulling the first row down until the whole header shows and
 * then releasing starts a refresh; the header stays open with a spinner until onRefreshComplete.
 */
public class DragUpdateListView extends ListView {
    private static final int STATE_DONE = 0;
    private static final int STATE_PULL = 1;
    private static final int STATE_RELEASE = 2;
    private static final int STATE_REFRESHING = 3;
    /**
     * The header follows a third of the finger's travel, so it opens fully after three header
     * heights of pull.
     */
    private static final int PULL_RATIO = 3;
    private static final int ARROW_DURATION = 200;

    private View headerView;
    private ImageView arrowView;
    private TextView promptView;
    private ProgressBar progressView;
    private int headerHeight;
    private int state = STATE_DONE;
    /**
     * Finger position where the pull began, or -1 while the first row is not in view.
     */
    private float startY = -1;
    private Animation arrowUpAnimation;
    private Animation arrowDownAnimation;
    private DragUpdateListener.OnStartRefreshListener onStartRefreshListener;

    public DragUpdateListView(Context context) {
        super(context);
        init(context);
    }

    public DragUpdateListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DragUpdateListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        headerView = LayoutInflater.from(context).inflate(R.layout.drag_update_list_header, this, false);
        arrowView = (ImageView) headerView.findViewById(R.id.icon);
        promptView = (TextView) headerView.findViewById(R.id.title);
        progressView = (ProgressBar) headerView.findViewById(R.id.load_progress);

        // The header is measured once here; a negative top padding of its full height hides it.
        headerView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        headerHeight = headerView.getMeasuredHeight();
        setHeaderPadding(-headerHeight);
        // Added here, before any setAdapter call, as older platform versions require.
        addHeaderView(headerView, null, false);

        arrowUpAnimation = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        arrowUpAnimation.setDuration(ARROW_DURATION);
        arrowUpAnimation.setFillAfter(true);
        arrowDownAnimation = new RotateAnimation(180, 0, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        arrowDownAnimation.setDuration(ARROW_DURATION);
        arrowDownAnimation.setFillAfter(true);
    }

    public void setOnStartRefreshListener(DragUpdateListener.OnStartRefreshListener listener) {
        this.onStartRefreshListener = listener;
    }

    /**
     * Opens the header with the spinner, as after a pull, without telling the listener. The caller
     * starts its own load and ends it with onRefreshComplete.
     */
    public void startRefreshing() {
        setHeaderPadding(0);
        updateState(STATE_REFRESHING);
        setSelection(0);
    }

    /**
     * Closes the header. Safe to call when no refresh is running.
     */
    public void onRefreshComplete() {
        setHeaderPadding(-headerHeight);
        updateState(STATE_DONE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
                break;
            case MotionEvent.ACTION_MOVE:
                if (state == STATE_REFRESHING) {
                    break;
                }
                if (startY < 0) {
                    // The first row came into view during this gesture, so the pull starts here.
                    if (getFirstVisiblePosition() == 0) {
                        startY = ev.getY();
                    }
                    break;
                }
                int offset = (int) (ev.getY() - startY) / PULL_RATIO;
                if (offset > 0 && getFirstVisiblePosition() == 0) {
                    setHeaderPadding(offset - headerHeight);
                    updateState(offset >= headerHeight ? STATE_RELEASE : STATE_PULL);
                } else if (state != STATE_DONE) {
                    // Pushed back above the starting point: the header closes again.
                    setHeaderPadding(-headerHeight);
                    updateState(STATE_DONE);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (state == STATE_RELEASE) {
                    startRefreshing();
                    if (onStartRefreshListener != null) {
                        onStartRefreshListener.onStartRefresh();
                    }
                } else if (state == STATE_PULL) {
                    setHeaderPadding(-headerHeight);
                    updateState(STATE_DONE);
                }
                startY = -1;
                break;
        }
        return super.onTouchEvent(ev);
    }

    private void setHeaderPadding(int top) {
        headerView.setPadding(headerView.getPaddingLeft(), top, headerView.getPaddingRight(),
                headerView.getPaddingBottom());
    }

    private void updateState(int newState) {
        if (newState == state) {
            return;
        }
        switch (newState) {
            case STATE_DONE:
            case STATE_PULL:
                progressView.setVisibility(View.GONE);
                arrowView.setVisibility(View.VISIBLE);
                promptView.setText(R.string.pull_down_refresh);
                // Turns the arrow back down only when it was turned up.
                if (state == STATE_RELEASE) {
                    arrowView.startAnimation(arrowDownAnimation);
                } else {
                    arrowView.clearAnimation();
                }
                break;
            case STATE_RELEASE:
                promptView.setText(R.string.release_refresh);
                arrowView.startAnimation(arrowUpAnimation);
                break;
            case STATE_REFRESHING:
                arrowView.clearAnimation();
                arrowView.setVisibility(View.GONE);
                progressView.setVisibility(View.VISIBLE);
                promptView.setText(R.string.refreshing_prompt);
                break;
        }
        state = newState;
    }
}
