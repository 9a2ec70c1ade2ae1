/*
 * Pairs a VerticalScrollView of pages with a LinearLayout of indicator images, both inflated from
 * indicated_vertical_pager. refresh rebuilds both from the PageAdapter, one indicator per page.
 * The pager's page-change callback stores the page and enables only its indicator. setAdapter must
 * be called before refresh.
 */
package com.mellatec.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.mellatec.common.R;
import com.mellatec.common.lib.utils.DisplayUtils;

public class IndicatedVerticalPager extends RelativeLayout
{
	public static abstract class PageAdapter
	{
		public abstract int getCount();

		public abstract View createPage(int index, ViewGroup parent);
	}

	private VerticalScrollView pager;
	private LinearLayout indicatorContainer;
	/**
	 * Kept across refresh calls, so the rebuilt indicators show the last reported page.
	 */
	private int currentPage;

	private PageAdapter adapter;

	public IndicatedVerticalPager(Context context)
	{
		this(context, null);
	}

	public IndicatedVerticalPager(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public IndicatedVerticalPager(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		final LayoutInflater inflater = LayoutInflater.from(context);
		final View layout = inflater.inflate(R.layout.indicated_vertical_pager, this, true);

		pager = (VerticalScrollView) layout.findViewById(R.id.vertical_pager);
		indicatorContainer = (LinearLayout) layout.findViewById(R.id.vertical_indicator);

		pager.setOnPageChangedListener(new VerticalScrollView.OnPageChangedListener()
		{

			@Override
			public void onPageChanged(View pager, int page)
			{
				currentPage = page;
				updateIndicator(page);
			}
		});
	}

	private void updateIndicator(int page)
	{
		int size = indicatorContainer.getChildCount();
		// The enabled state marks the current page. A page outside 0 to size - 1 leaves every
		// indicator disabled, as when refresh shrinks the count below currentPage.
		for (int i = 0; i < size; ++i)
		{
			indicatorContainer.getChildAt(i).setEnabled(i == page);
		}
	}

	public void setAdapter(PageAdapter spa)
	{
		this.adapter = spa;
	}

	public void refresh()
	{
		final int count = adapter.getCount();

		pager.removeAllViews();
		indicatorContainer.removeAllViews();

		for (int i = 0; i < count; ++i)
		{
			// The adapter gets the pager as parent but must return an unattached view, because
			// addView adds it here.
			pager.addView(adapter.createPage(i, pager));

			final ImageView indicator = new ImageView(getContext());
			indicator.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			indicator.setImageResource(R.drawable.indicator);

			final LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// Each indicator gets a 4dp margin on every side.
			final int margin = DisplayUtils.dpToPx(4);
			ilp.setMargins(margin, margin, margin, margin);

			indicatorContainer.addView(indicator, ilp);
		}

		updateIndicator(currentPage);
	}
}
