/*
 * Lays its children out in wrapping rows: left to right with horizontalSpace between them,
 * starting a new row verticalSpace lower when the next child would reach the right edge. populate
 * fills it from a HeapAdapter, and setSelection marks one child selected. onMeasure grows the
 * height to fit the rows unless the height is fixed. onLayout replaces FrameLayout's child
 * positions with the row layout.
 */
package com.mellatec.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.mellatec.common.R;

public class LinearHeapView extends FrameLayout
{
	public static abstract class HeapAdapter
	{
		public abstract int getCount();

		public abstract View createItem(int index);
	}

	private static final int DEFAULT_HORIZONTAL_SPACE = 20;
	private static final int DEFAULT_VERTICAL_SPACE = 20;
	private int horizontalSpace = DEFAULT_HORIZONTAL_SPACE;
	private int verticalSpace = DEFAULT_VERTICAL_SPACE;

	private HeapAdapter adapter;

	public LinearHeapView(Context context)
	{
		this(context, null);
	}

	public LinearHeapView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public LinearHeapView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LinearHeapView);
		if (a != null)
		{

			int count = a.getIndexCount();
			// Attribute index 0 is the horizontal gap and index 1 the vertical one; the fallback
			// 20 is taken as raw pixels.
			for (int i = count - 1; i >= 0; --i)
			{
				int attr = a.getIndex(i);

				if (attr == 0)
				{
					horizontalSpace = a.getDimensionPixelSize(attr, DEFAULT_HORIZONTAL_SPACE);
				}
				else if (attr == 1)
				{
					verticalSpace = a.getDimensionPixelSize(attr, DEFAULT_VERTICAL_SPACE);
				}
			}

			a.recycle();
		}

	}

	public void setAdapter(HeapAdapter hp)
	{
		this.adapter = hp;
	}

	public void populate()
	{
		removeAllViews();
		final int count = adapter.getCount();
		for (int i = 0; i < count; ++i)
		{
			addView(adapter.createItem(i), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		}
	}

	/**
	 * An index outside the children deselects them all.
	 */
	public void setSelection(int index)
	{
		final int count = getChildCount();
		for (int i = 0; i < count; ++i)
		{
			if (index == i)
			{
				getChildAt(i).setSelected(true);
			}
			else
			{
				getChildAt(i).setSelected(false);
			}
		}
	}

	/**
	 * Takes effect on the next measure and layout; nothing here requests one.
	 */
	public void setHorizontalSpace(int horizontalSpace)
	{
		this.horizontalSpace = horizontalSpace;
	}

	public void setVerticalSpace(int verticalSpace)
	{
		this.verticalSpace = verticalSpace;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// FrameLayout's height covers only the tallest child. Unless the height is fixed, it
		// covers the rows that onLayout makes, wrapped by the same rule.
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY)
		{
			int x = getPaddingLeft();
			int y = getPaddingTop();
			int bottom = y;
			for (int i = 0; i < getChildCount(); ++i)
			{
				final View child = getChildAt(i);
				// Same rule as onLayout. With width 300, no padding, 100-pixel children and a 20
				// gap, children sit at x 0 and 120, and the third (240 + 100 >= 300) starts a new
				// row. The new row drops by the wrapping child's height, not the tallest in the
				// row above.
				if (x + child.getMeasuredWidth() >= getMeasuredWidth())
				{
					x = getPaddingLeft();
					y += child.getMeasuredHeight() + verticalSpace;
				}
				bottom = Math.max(bottom, y + child.getMeasuredHeight());
				x += (child.getMeasuredWidth() + horizontalSpace);
			}
			setMeasuredDimension(getMeasuredWidth(), resolveSize(bottom + getPaddingBottom(), heightMeasureSpec));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);

		final int childCount = getChildCount();
		int x = 0 + getPaddingLeft();
		int y = 0 + getPaddingTop();

		for (int i = 0; i < childCount; ++i)
		{
			final View child = getChildAt(i);
			// A child that reaches the right edge from paddingLeft wraps even when it is first,
			// leaving the row above empty.
			if (x + child.getWidth() >= getWidth())
			{
				x = getPaddingLeft();
				y += child.getHeight() + verticalSpace;
			}

			child.layout(x, y, x + child.getWidth(), y + child.getHeight());
			x += (child.getWidth() + horizontalSpace);
		}
	}
}
