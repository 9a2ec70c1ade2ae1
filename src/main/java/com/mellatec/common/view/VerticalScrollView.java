/*
 * Stacks children as full-size pages one below the other and moves between them vertically. A drag
 * moves the scroll position directly, clamped to the page range. On release, the VelocityTracker
 * speed and the nearest page choose a target. snapToPage then starts the Scroller, updates
 * currentPage and tells the listener. computeScroll advances the Scroller each frame. onLayout
 * places the pages again and jumps back to currentPage whenever no snap is running.
 */
package com.mellatec.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Pager whose children are full-size pages stacked top to bottom. A vertical drag moves the pages
 * and, on release, settles on the nearest page, or on the next one in the direction of a fling.
 */
public class VerticalScrollView extends ViewGroup
{
	public interface OnPageChangedListener
	{
		void onPageChanged(View pager, int page);
	}

	/**
	 * Length of a snap animation in ms.
	 */
	private static final int SNAP_DURATION = 400;

	private Scroller scroller;
	/**
	 * Obtained on a gesture's first touch event and recycled on up or cancel, so each gesture
	 * starts with fresh samples.
	 */
	private VelocityTracker velocityTracker;
	private int touchSlop;
	private int minFlingVelocity;
	private float lastY;
	private boolean dragging = false;
	/**
	 * Index of the page last snapped to; only snapToPage changes it.
	 */
	private int currentPage = 0;
	private OnPageChangedListener onPageChangedListener;

	public VerticalScrollView(Context context)
	{
		this(context, null);
	}

	public VerticalScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		scroller = new Scroller(context);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		touchSlop = configuration.getScaledTouchSlop();
		minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
	}

	public void setOnPageChangedListener(OnPageChangedListener listener)
	{
		this.onPageChangedListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// Uses the spec sizes whatever their mode, and every page gets exactly that size.
		setMeasuredDimension(width, height);
		// Every page takes the whole view.
		int count = getChildCount();
		for (int i = 0; i < count; i++)
		{
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		int width = r - l;
		int height = b - t;
		int count = getChildCount();
		for (int i = 0; i < count; i++)
		{
			// Page i spans i*height to (i+1)*height: with height 800, page 2 starts at 1600.
			getChildAt(i).layout(0, i * height, width, (i + 1) * height);
		}
		// Keeps the current page in view, unless the pages are settling.
		if (scroller.isFinished())
		{
			// Clamps to the last page; with no children the count - 1 of -1 becomes 0.
			scrollTo(0, Math.min(currentPage, Math.max(count - 1, 0)) * height);
		}
	}

	private void snapToPage(int page)
	{
		int count = getChildCount();
		// With no children, min(page, -1) is -1 and max(0, -1) gives page 0.
		page = Math.max(0, Math.min(page, count - 1));
		int targetY = page * getHeight();
		// Starts from the current position, so after a partial drag only the remaining distance is
		// animated.
		scroller.startScroll(0, getScrollY(), 0, targetY - getScrollY(), SNAP_DURATION);
		invalidate();
		// The listener hears only real changes, not a snap back to the same page.
		if (page != currentPage)
		{
			currentPage = page;
			if (onPageChangedListener != null)
			{
				onPageChangedListener.onPageChanged(this, page);
			}
		}
	}

	@Override
	public void computeScroll()
	{
		if (scroller.computeScrollOffset())
		{
			scrollTo(0, scroller.getCurrY());
			postInvalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		switch (ev.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getY();
			// A touch that lands while a snap is still moving is taken at once, so the finger
			// catches the moving pages.
			dragging = !scroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(ev.getY() - lastY) > touchSlop)
			{
				lastY = ev.getY();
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
		// With no pages the event is not consumed.
		if (getChildCount() == 0)
		{
			return false;
		}
		if (velocityTracker == null)
		{
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(ev);

		switch (ev.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			scroller.forceFinished(true);
			lastY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// The top of the last page is the furthest scroll: 3 pages of 800 give 1600.
			int maxScrollY = (getChildCount() - 1) * getHeight();
			int y = getScrollY() + (int) (lastY - ev.getY());
			scrollTo(0, Math.max(0, Math.min(y, maxScrollY)));
			lastY = ev.getY();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Velocity in pixels per second.
			velocityTracker.computeCurrentVelocity(1000);
			float velocityY = velocityTracker.getYVelocity();
			// Rounds the scroll position to the nearest page: at height 800, scroll 1300 gives
			// (1300+400)/800 = 2. The max guards against a height of 0.
			int nearest = (getScrollY() + getHeight() / 2) / Math.max(getHeight(), 1);
			// A fling moves one page from currentPage only if the nearest page has not already
			// passed it in that direction; otherwise the nearest page wins, so one gesture never
			// skips two pages.
			if (velocityY > minFlingVelocity && nearest >= currentPage)
			{
				// A downward fling goes back one page.
				snapToPage(currentPage - 1);
			}
			else if (velocityY < -minFlingVelocity && nearest <= currentPage)
			{
				// An upward fling goes forward one page.
				snapToPage(currentPage + 1);
			}
			else
			{
				snapToPage(nearest);
			}
			// Released at the end of every gesture; the next touch obtains a new one.
			velocityTracker.recycle();
			velocityTracker = null;
			dragging = false;
			break;
		}
		return true;
	}
}
