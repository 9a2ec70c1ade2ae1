/*
 * Scrolls a row of texts leftward at a fixed speed, like a ticker. addAnnounce turns each text
 * into a TextView, places it by hand past the right edge of what is visible or after the previous
 * item, and aims the Scroller at the last item's right edge. computeScroll applies the Scroller on
 * each draw and drops items that have scrolled out. Once the Scroller has finished, computeScroll
 * hides the view and calls onScrollFinished. onLayout stays empty because child positions come
 * only from addAnnounce.
 */
package com.mellatec.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;
import android.widget.TextView;

import com.mellatec.common.R;
import com.mellatec.common.lib.utils.DisplayUtils;

/**
 * 公告浮层
 */
public class AnnounceView extends ViewGroup
{
	public interface AnnounceListener
	{
		void onScrollFinished();

		void onAnnounceAdded();
	}

	private static final int ITEM_SPACING = 20;
	private Scroller scroller;
	private int textColor = Color.WHITE;
	private AnnounceListener listener;

	/**
	 * 30dp in pixels, rounded; at density 2.0 the speed is 60 pixels per second.
	 */
	private final int scrollSpeed;

	public AnnounceView(Context context)
	{
		this(context, null);
	}

	public AnnounceView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public AnnounceView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		scroller = new Scroller(context, new LinearInterpolator());

		// 30dp per second
		scrollSpeed = (int) ((30 * getResources().getDisplayMetrics().density) + 0.5f);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AnnounceView, defStyle, 0);
		if (a != null)
		{
			int count = a.getIndexCount();

			for (int i = 0; i < count; ++i)
			{
				int attr = a.getIndex(i);

				switch (attr)
				{
				case 0:
					textColor = a.getColor(attr, Color.WHITE);
					break;
				}
			}

			a.recycle();
		}
	}

	/**
	 * At 60 pixels per second, dx = 600 gives 10000 ms; the sign of dx is dropped.
	 */
	private int durationFor(int dx)
	{
		// 设置为固定速度
		return Math.abs(dx * 1000 / scrollSpeed);
	}

	public void setAnnounceListener(AnnounceListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// 不处理，由addAnnounce完成
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		super.onScrollChanged(l, t, oldl, oldt);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	public void computeScroll()
	{
		if (scroller.computeScrollOffset())
		{
			scrollTo(scroller.getCurrX(), scroller.getCurrY());

			int childCount = getChildCount();
			// 清除已使用的View
			if (childCount > 0)
			{

				for (int i = 0; i < childCount; ++i)
				{
					View child = getChildAt(i);

					// A child whose right edge is left of scrollX is fully out of view. Only one
					// is removed per pass, since removal shifts the indices.
					if (child.getRight() < getScrollX())
					{
						removeViewInLayout(child);
						break;
					}
				}
			}

			invalidate();
		}
		else
		{
			hide();
			if (null != listener)
			{
				listener.onScrollFinished();
			}
		}
	}

	public void setTextColor(int color)
	{
		textColor = color;
	}

	public void addAnnounce(CharSequence text)
	{
		if (!TextUtils.isEmpty(text))
		{
			show();

			// An unspecified width lets the item take its full text width; the height is fixed to
			// the view's.
			TextView item = (TextView) inflate(getContext(), R.layout.announce_item_layout, null);
			item.setText(text);
			item.setTextColor(textColor);

			LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			addViewInLayout(item, -1, lp);

			final int w = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			final int h = MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY);

			item.measure(w, h);

			int width = item.getMeasuredWidth();
			int height = item.getMeasuredHeight();

			int childCount = getChildCount();
			// With width 1000 and scrollX 300, left starts at 1300. The previous item sits at
			// childCount - 2 because the new one is already added. If it ends at 1500, left
			// becomes 1500 before the spacing is added.
			int left = getScrollX() + getWidth();
			int top = (getHeight() - height) / 2;
			if (top < 0)
			{
				top = 0;
			}

			// 取新加项之前的一项
			if (childCount > 1)
			{
				View prev = getChildAt(childCount - 1 - 1);

				// 计算剩余距离
				left = Math.max(left, prev.getRight());
			}

			left += DisplayUtils.dpToPx(ITEM_SPACING);
			item.layout(left, top, left + width, top + height);

			scrollToEnd();

			if (null != listener)
			{
				listener.onAnnounceAdded();
			}
		}
	}

	private void scrollToEnd()
	{
		int childCount = getChildCount();

		if (childCount > 0)
		{
			View lastItem = getChildAt(childCount - 1);
			startScrollTo(lastItem.getRight());

			invalidate();
		}
	}

	private void startScrollTo(int newScrollX)
	{
		// The new animation begins at getFinalX, where the previous one ended, so the content does
		// not jump.
		if (scroller.isFinished())
		{
			int dx = newScrollX - scroller.getFinalX();
			int duration = durationFor(dx);

			// 当前没有动画，启动动画
			scroller.startScroll(scroller.getFinalX(), 0, dx, 0, duration);
		}

		// 往后延长动画
		scroller.setFinalX(newScrollX);
		// Either way the end moves to newScrollX and the whole duration is recomputed from the
		// start position, which keeps the speed fixed. A scroll from 0 to 600 at 60 pixels per
		// second (10000 ms) retargeted to 900 after 4000 ms runs 15000 ms in total.
		int dx = newScrollX - scroller.getStartX();
		// 设置动画剩余时间
		int duration = durationFor(dx);
		scroller.extendDuration(duration - scroller.timePassed());
	}

	public void show()
	{
		setVisibility(View.VISIBLE);
	}

	public void hide()
	{
		setVisibility(View.GONE);
	}

}
