/*
 * Hosts two tabbed pages, daily phrases and video dialogues, in a ViewPager and keeps a TabHost
 * header in step with it. Swiping a page selects the matching tab and tapping a tab moves the
 * pager. The starting tab comes from the tab_index argument or from selectTab and is applied when
 * the pager is created or, if it already exists, at once. Loading the fragment also initializes
 * the Vitamio media library.
 */
package com.mellatec.dafan.app.garden;

import android.support.annotation.Nullable;

import app.shared.VitamioInitializer;

import android.content.Intent;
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
import com.mellatec.common.fragment.BaseFragment;
import com.mellatec.common.fragment.SimpleFragmentPagerAdapter;
import com.mellatec.dafan.R;

public class MainGardenFragment extends BaseFragment implements ViewPager.OnPageChangeListener, TabHost.OnTabChangeListener {
	public static final int TAB_DAILY_PHRASE = 0;
	public static final int TAB_VIDEO_DIALOGUE = 1;
	private TabHost tabHost;

	private ViewPager viewPager;

	private CourseListFragment courseListFragment;
	private VideoListFragment videoListFragment;

	private int tabIndex;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = getArguments();
		if (b != null) {
			// The arguments are cleared after they are read, so the requested tab is applied only
			// once and not applied again when the fragment is recreated.
			tabIndex = b.getInt("tab_index", TAB_DAILY_PHRASE);

			// On first creation the view does not exist yet, so onCreateView applies tabIndex when
			// it builds the pager.
			if (viewPager != null) {
				viewPager.setCurrentItem(tabIndex);
			}
			setArguments(null);
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.main_garden_layout, null, false);

		tabHost = (TabHost) v.findViewById(android.R.id.tabhost);
		// setup() has to run before addTab when the TabHost is used outside a TabActivity.
		tabHost.setup();
		tabHost.setOnTabChangedListener(this);

		View tab = LayoutInflater.from(getActivity()).inflate(R.layout.garden_tab, null,
				false);
		((TextView) tab.findViewById(R.id.main_tab_title)).setText("日常用语");
		tab.setBackgroundResource(R.drawable.bg_garden_tab_left);
		tabHost.addTab(tabHost
				.newTabSpec("dailyPhrase")
				.setIndicator(tab)
				.setContent(new ActivityTabContent(getActivity())));

		tab = LayoutInflater.from(getActivity()).inflate(R.layout.garden_tab, null,
				false);
		((TextView) tab.findViewById(R.id.main_tab_title)).setText("影视台词");
		tab.setBackgroundResource(R.drawable.bg_garden_tab_right);
		tabHost.addTab(tabHost
				.newTabSpec("videoDialogue")
				.setIndicator(tab)
				.setContent(new ActivityTabContent(getActivity())));

		viewPager = (ViewPager) v.findViewById(R.id.garden_pager);
		// Keeps both pages alive so switching tabs does not recreate the list fragments.
		viewPager.setOffscreenPageLimit(2);
		viewPager.setOnPageChangeListener(this);

		courseListFragment = new CourseListFragment();
		videoListFragment = new VideoListFragment();
		Fragment[] fragments = new Fragment[] {
				courseListFragment, videoListFragment };
		// The page order must match the order the tabs were added, because tab index and page
		// index are used interchangeably.
		viewPager.setAdapter(new SimpleFragmentPagerAdapter(getFragmentManager(), fragments));
		viewPager.setCurrentItem(tabIndex);
		return v;
	}

	@Override
	protected void onLazyLoad() {
		// The callback is empty, so nothing here waits for the initialization to finish.
		VitamioInitializer.initVitamio(getActivity(), new VitamioInitializer.InitCallback() {

			@Override
			public void onInitFinished() {
			}
		});
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		TabWidget widget = tabHost.getTabWidget();
		int origDFocus = widget.getDescendantFocusability();
		// Descendant focus is blocked while the tab is switched so that focus does not move into
		// the tab widget, and the previous setting is restored afterwards.
		widget.setDescendantFocusability(TabWidget.FOCUS_BLOCK_DESCENDANTS);
		tabHost.setCurrentTab(position);
		widget.setDescendantFocusability(origDFocus);
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	public void refreshCourseList() {
		if (courseListFragment != null) {
			courseListFragment.refresh();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onTabChanged(String tabId) {
		int currentTab = tabHost.getCurrentTab();
		if (viewPager != null) {
			// A page change triggers onTabChanged through onPageSelected. Setting the pager to the
			// page it already shows ends the back-and-forth.
			viewPager.setCurrentItem(currentTab);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Stores the index so that a view created later uses it, and moves the pager at once when the
	 * fragment is attached and has a view.
	 */
	public void selectTab(int index) {
		tabIndex = index;
		if (isAdded()) {
			if (viewPager != null) {
				viewPager.setCurrentItem(tabIndex);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}
}
