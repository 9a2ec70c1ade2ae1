/*
 * Lays children out in one horizontal row with a fixed gap, lets the user drag the row sideways,
 * and can step it one child at a time on a repeating timer. onMeasure gives each child unbounded
 * width, so the row may be wider than the view. getMaxScrollX reads the last child's right edge,
 * and that bound limits both dragging and auto steps. Auto steps animate through the shared
 * Scroller, which computeScroll advances frame by frame. The dragging flag, set by both touch
 * methods, makes an auto step skip while a finger holds the row.
 */
package com.mellatec.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Row of children, left to right, that is wider than itself when there are many. With auto scroll
 * on, it moves one child further every autoScrollDelay ms and goes back to the start after the
 * end. With scrolling by the user on, the row can also be dragged sideways.
 */
public class ScrollableViewGroup extends ViewGroup
{
	/**
	 * Gap between neighbouring children in dp; the constructor turns it into pixels.
	 */
	private static final int CHILD_SPACING_DP = 10;
	/**
	 * Length of each auto step's animation in ms.
	 */
	private static final int SCROLL_DURATION = 600;

	private Scroller scroller;
	private int childSpacing;
	private int touchSlop;
	/**
	 * Milliseconds between auto steps; the task reads it each time it reposts itself.
	 */
	private int autoScrollDelay = 2000;
	private boolean autoScrollEnabled = false;
	private boolean scrollByUserEnabled = true;
	private float lastX;
	private boolean dragging = false;

	/**
	 * Repeats by posting itself again after every step, so it runs until removeCallbacks stops it;
	 * a step that is skipped still reposts.
	 */
	private Runnable autoScrollTask = new Runnable()
	{
		@Override
		public void run()
		{
			scrollToNextChild();
			postDelayed(this, autoScrollDelay);
		}
	};

	public ScrollableViewGroup(Context context)
	{
		this(context, null);
	}

	public ScrollableViewGroup(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		scroller = new Scroller(context);
		// Rounds dp to the nearest pixel: at density 1.5, 10 dp gives 15 + 0.5 = 15.5, truncated
		// to 15.
		childSpacing = (int) (CHILD_SPACING_DP * getResources().getDisplayMetrics().density + 0.5f);
		// How far a finger must move before onInterceptTouchEvent takes the gesture from a child.
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * Takes effect from the next step.
	 */
	public void setAutoScrollDelay(int delay)
	{
		this.autoScrollDelay = delay;
	}

	public void setEnableAutoScroll(boolean enable)
	{
		autoScrollEnabled = enable;
		// Any pending step is removed first, so enabling twice does not leave two task chains
		// running.
		removeCallbacks(autoScrollTask);
		if (enable)
		{
			postDelayed(autoScrollTask, autoScrollDelay);
		}
	}

	public void setScrollByUserEnable(boolean enable)
	{
		scrollByUserEnabled = enable;
	}

	/**
	 * Also goes back to the start of the row.
	 */
	@Override
	public void removeAllViews()
	{
		super.removeAllViews();
		// Stops a running step first; otherwise computeScroll would keep moving toward the old
		// target after the reset.
		scroller.forceFinished(true);
		scrollTo(0, 0);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int contentWidth = 0;
		int contentHeight = 0;
		int count = getChildCount();
		for (int i = 0; i < count; i++)
		{
			View child = getChildAt(i);
			// An unspecified width lets each child take its natural width, while the parent's
			// height spec passes through.
			measureChild(child, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), heightMeasureSpec);
			// The gap is added only between children: widths 100 and 80 with a 15 px gap give 195.
			contentWidth += child.getMeasuredWidth() + (i > 0 ? childSpacing : 0);
			contentHeight = Math.max(contentHeight, child.getMeasuredHeight());
		}
		contentWidth += getPaddingLeft() + getPaddingRight();
		contentHeight += getPaddingTop() + getPaddingBottom();
		// resolveSize keeps within the parent's spec, so the view can end up narrower than its
		// content, and that difference is what can be scrolled.
		setMeasuredDimension(resolveSize(contentWidth, widthMeasureSpec), resolveSize(contentHeight, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		int left = getPaddingLeft();
		int innerHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		int count = getChildCount();
		for (int i = 0; i < count; i++)
		{
			View child = getChildAt(i);
			// Children are centred vertically.
			int top = getPaddingTop() + (innerHeight - child.getMeasuredHeight()) / 2;
			child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
			left += child.getMeasuredWidth() + childSpacing;
		}
	}

	/**
	 * How far the row can move: 0 when every child fits.
	 */
	private int getMaxScrollX()
	{
		int count = getChildCount();
		if (count == 0)
		{
			return 0;
		}
		// Content width is the last child's right edge plus right padding: content 600 in a view
		// 400 wide gives a maximum of 200.
		int contentRight = getChildAt(count - 1).getRight() + getPaddingRight();
		return Math.max(0, contentRight - getWidth());
	}

	private void scrollToNextChild()
	{
		int maxScrollX = getMaxScrollX();
		// There is nothing to step when everything fits, and no step is taken while the user holds
		// the row.
		if (maxScrollX <= 0 || dragging)
		{
			return;
		}
		int target;
		if (getScrollX() >= maxScrollX)
		{
			target = 0;
		}
		else
		{
			// The next child is the first one whose left edge lies right of the current position.
			target = maxScrollX;
			for (int i = 0; i < getChildCount(); i++)
			{
				// Child offsets drop the left padding so they compare with scroll positions.
				// Clamping to maxScrollX makes the last step stop at the end.
				int left = getChildAt(i).getLeft() - getPaddingLeft();
				if (left > getScrollX())
				{
					target = Math.min(left, maxScrollX);
					break;
				}
			}
		}
		scroller.startScroll(getScrollX(), 0, target - getScrollX(), 0, SCROLL_DURATION);
		// invalidate leads to computeScroll, which drives the animation.
		invalidate();
	}

	@Override
	public void computeScroll()
	{
		if (scroller.computeScrollOffset())
		{
			scrollTo(scroller.getCurrX(), 0);
			postInvalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		if (!scrollByUserEnabled)
		{
			return false;
		}
		switch (ev.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			lastX = ev.getX();
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// Only horizontal movement counts. Passing the slop takes the gesture, so children
			// stop receiving it.
			if (Math.abs(ev.getX() - lastX) > touchSlop)
			{
				lastX = ev.getX();
				dragging = true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		if (!scrollByUserEnabled)
		{
			return super.onTouchEvent(ev);
		}
		switch (ev.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			// A touch stops any auto step in progress. dragging stays true until up or cancel,
			// which pauses auto steps.
			scroller.forceFinished(true);
			lastX = ev.getX();
			dragging = true;
			break;
		case MotionEvent.ACTION_MOVE:
			// A finger moving left raises the scroll X, and the result is clamped to the range 0
			// to the maximum.
			int x = getScrollX() + (int) (lastX - ev.getX());
			scrollTo(Math.max(0, Math.min(x, getMaxScrollX())), 0);
			lastX = ev.getX();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			break;
		}
		return true;
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		// Stops the timer so that no steps are posted after detach.
		removeCallbacks(autoScrollTask);
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		if (autoScrollEnabled)
		{
			// Restarts the timer on reattach, because detaching removed it.
			setEnableAutoScroll(true);
		}
	}
}
