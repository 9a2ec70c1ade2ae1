package com.mellatec.dafan.app.relation;

import android.support.annotation.Nullable;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.mellatec.common.ActivityTabContent;
import com.mellatec.common.fragment.SimpleFragmentPagerAdapter;
import com.mellatec.dafan.R;

/**
 * 师友信息: the class list and the private conversation list, as two tabs over a ViewPager.
 */
public class MainRelationFragment extends Fragment implements ViewPager.OnPageChangeListener, TabHost.OnTabChangeListener {
	/**
	 * These constants double as ViewPager page indices, in the order the tabs are added.
	 */
	public static final int TAB_CLASS = 0;
	public static final int TAB_PRIVATE_MESSAGE = 1;

	private TabHost tabHost;
	private ViewPager viewPager;
	private BaseRelationListFragment[] fragments;

	private int tabIndex = TAB_CLASS;

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.main_relation_layout, null, false);

		tabHost = (TabHost) v.findViewById(android.R.id.tabhost);
		tabHost.setup();
		tabHost.setOnTabChangedListener(this);
		addTab(inflater, "class", "班级圈");
		addTab(inflater, "privateMessage", "私聊");

		viewPager = (ViewPager) v.findViewById(R.id.relation_pager);
		viewPager.setOffscreenPageLimit(2);
		viewPager.setOnPageChangeListener(this);

		fragments = new BaseRelationListFragment[] {
				new ClassListFragment(), new PrivateMessageListFragment() };
		viewPager.setAdapter(new SimpleFragmentPagerAdapter(getFragmentManager(), fragments));
		viewPager.setCurrentItem(tabIndex);
		return v;
	}

	/**
	 * The tab only shows its label; the ViewPager shows the page, and the two listeners keep tab
	 * and page in step.
	 */
	private void addTab(LayoutInflater inflater, String tag, String title) {
		View tab = inflater.inflate(R.layout.sub_tab, null, false);
		((TextView) tab.findViewById(R.id.main_tab_title)).setText(title);
		tab.findViewById(R.id.main_tab_bubble).setVisibility(View.GONE);
		tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(tab)
				.setContent(new ActivityTabContent(getActivity())));
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		tabIndex = position;
		TabWidget widget = tabHost.getTabWidget();
		int origDFocus = widget.getDescendantFocusability();
		widget.setDescendantFocusability(TabWidget.FOCUS_BLOCK_DESCENDANTS);
		tabHost.setCurrentTab(position);
		widget.setDescendantFocusability(origDFocus);
		// The page now shown brings its list up to date, once its view exists.
		if (fragments[position].getView() != null) {
			fragments[position].refreshList();
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onTabChanged(String tabId) {
		if (viewPager != null) {
			// Setting the page already shown fires no onPageSelected, so the two listeners do not
			// call each other endlessly.
			viewPager.setCurrentItem(tabHost.getCurrentTab());
		}
	}

	public void selectTab(int index) {
		// Stored so onCreateView applies it if the pager does not exist yet.
		tabIndex = index;
		if (viewPager != null) {
			viewPager.setCurrentItem(tabIndex);
		}
	}
}
