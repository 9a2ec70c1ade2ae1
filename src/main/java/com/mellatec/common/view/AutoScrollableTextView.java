/*
 * A CheckedTextView whose isFocused reports true while autoScrollable is set, so focus-dependent
 * behavior such as a marquee keeps running without real focus. The flag comes from attribute index
 * 0 of the AutoScrollableTextView styleable or from setAutoScrollable.
 */
package com.mellatec.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.CheckedTextView;

import com.mellatec.common.R;

/**
 * 可设置为总是滚动的TextView
 */
public class AutoScrollableTextView extends CheckedTextView
{
	private boolean autoScrollable = false;

	public AutoScrollableTextView(Context context)
	{
		this(context, null);
	}

	public AutoScrollableTextView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public AutoScrollableTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		readAttributes(context, attrs);
	}

	private void readAttributes(Context context, AttributeSet attrs)
	{
		// Without attributes the flag keeps its false default.
		if (null != attrs)
		{
			TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AutoScrollableTextView);
			autoScrollable = ta.getBoolean(0, autoScrollable);

			ta.recycle();
		}
	}

	@Override
	public boolean isFocused()
	{
		return autoScrollable || super.isFocused();
	}

	public void setAutoScrollable(boolean autoScrollable)
	{
		this.autoScrollable = autoScrollable;
	}
}
