/*
 * Wraps a ViewPager and a row of dots in one FrameLayout. The PosterAdapter supplies poster views
 * and their count, and start() wraps it in a PagerAdapter, builds the dots and posts switchTask on
 * the view's message queue. The page-change listener keeps the dots in step with the pager,
 * whether a page was turned by swipe or by the timer. start() and onDetachedFromWindow remove any
 * pending switchTask first, so repeated calls do not stack timers.
 */
package com.mellatec.common.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mellatec.common.R;
import com.mellatec.common.lib.utils.DisplayUtils;

/**
 * Banner pager with one dot per poster along the bottom. start() takes the adapter's current
 * posters and turns to the next one every few seconds, going back to the first after the last.
 */
public class PosterGallery extends FrameLayout
{
	/**
	 * Delay between automatic turns, and also before the first turn after start().
	 */
	private static final long SWITCH_INTERVAL_MS = 4000;

	private ViewPager pager;
	private LinearLayout indicatorGroup;
	private PosterAdapter adapter;
	private OnPosterClickListener onPosterClickListener;

	private Runnable switchTask = new Runnable()
	{
		@Override
		public void run()
		{
			// The count is read at run time; with zero or one poster no page turns, but the task
			// still reposts itself.
			int count = pager.getAdapter() != null ? pager.getAdapter().getCount() : 0;
			if (count > 1)
			{
				// With 3 posters the pages go 0, 1, 2 and then 0 again, since (2 + 1) % 3 is 0.
				pager.setCurrentItem((pager.getCurrentItem() + 1) % count);
			}
			// Reposts itself whether or not it turned a page, so the timer runs until
			// removeCallbacks stops it.
			postDelayed(this, SWITCH_INTERVAL_MS);
		}
	};

	public PosterGallery(Context context)
	{
		this(context, null);
	}

	public PosterGallery(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		pager = new ViewPager(context);
		addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// The dot bar lies over the bottom of the pager.
		LayoutInflater.from(context).inflate(R.layout.poser_gallery, this, true);
		indicatorGroup = (LinearLayout) findViewById(R.id.page_indicator_group);
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
		{
			@Override
			public void onPageSelected(int position)
			{
				updateIndicators(position);
			}
		});
	}

	public void setOnPosterClickListener(OnPosterClickListener listener)
	{
		this.onPosterClickListener = listener;
	}

	public void setAdapter(PosterAdapter adapter)
	{
		this.adapter = adapter;
	}

	/**
	 * Rebuilds the posters and dots from the adapter, shows the first poster and restarts the
	 * timer. Call it again whenever the adapter's posters change.
	 */
	public void start()
	{
		removeCallbacks(switchTask);
		if (adapter == null)
		{
			return;
		}
		pager.setAdapter(new PagerAdapter()
		{
			@Override
			public int getCount()
			{
				// Reads the PosterAdapter on every call rather than keeping a copy of its count.
				return adapter.getCount();
			}

			@Override
			public Object instantiateItem(ViewGroup container, final int position)
			{
				// position is final, so each page's click reports the poster it was built for.
				View view = adapter.getView(position, container);
				view.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if (onPosterClickListener != null)
						{
							onPosterClickListener.onPosterClick(position);
						}
					}
				});
				// The pager expects instantiateItem to add the view itself; the view also serves
				// as its own key for isViewFromObject.
				container.addView(view);
				return view;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object)
			{
				container.removeView((View) object);
			}

			@Override
			public boolean isViewFromObject(View view, Object object)
			{
				return view == object;
			}
		});

		// Old dots are cleared, so a repeat call leaves one dot per current poster.
		indicatorGroup.removeAllViews();
		int count = adapter.getCount();
		// 3 dp on each side, e.g. 5 px at density 1.5 (4.5 rounded), so neighbouring dots are 10
		// px apart; needs DisplayUtils.init to have run.
		int margin = DisplayUtils.dpToPx(3);
		for (int i = 0; i < count; i++)
		{
			ImageView dot = new ImageView(getContext());
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.setMargins(margin, 0, margin, 0);
			indicatorGroup.addView(dot, lp);
		}
		// Marks the first dot here rather than waiting for onPageSelected.
		updateIndicators(0);
		postDelayed(switchTask, SWITCH_INTERVAL_MS);
	}

	private void updateIndicators(int position)
	{
		// Walks the dots rather than the posters, so a position past the last dot marks none.
		for (int i = 0; i < indicatorGroup.getChildCount(); i++)
		{
			((ImageView) indicatorGroup.getChildAt(i)).setImageResource(
					i == position ? R.drawable.indicator_selected : R.drawable.indicator_unselected);
		}
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		// The timer is not restarted on reattach, so start() must be called again.
		removeCallbacks(switchTask);
	}

	public interface OnPosterClickListener
	{
		void onPosterClick(int position);
	}

	/**
	 * getView must return a view with no parent, since instantiateItem adds it to the pager.
	 */
	public static abstract class PosterAdapter
	{
		public abstract View getView(int position, ViewGroup parent);

		public abstract int getCount();
	}
}
