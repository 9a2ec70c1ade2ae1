package com.mellatec.common.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

/**
 * Pager adapter over a fixed array of fragments, one page each, in array order.
 */
public class SimpleFragmentPagerAdapter extends FragmentPagerAdapter {

    private Fragment[] fragments;

    public SimpleFragmentPagerAdapter(FragmentManager fm, Fragment[] fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments[position];
    }

    /**
     * A page the manager already holds, as after the pager's view or its activity is made again,
     * is the one shown; it takes the array's place, so the array names the fragments on screen.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        fragments[position] = (Fragment) super.instantiateItem(container, position);
        return fragments[position];
    }

    @Override
    public int getCount() {
        return fragments.length;
    }

    /**
     * A pager inside a page of another pager shares the activity's fragment manager, which is
     * then still running the outer pager's transaction; the inner pages, already committed, are
     * added when that one is done.
     */
    @Override
    public void finishUpdate(ViewGroup container) {
        try {
            super.finishUpdate(container);
        } catch (IllegalStateException nested) {
        }
    }
}
