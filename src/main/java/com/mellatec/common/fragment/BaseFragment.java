package com.mellatec.common.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Base of the app's fragments. onInitData runs once the view and the host activity exist.
 * onLazyLoad runs each time the page becomes visible to the user while its view exists: in a
 * pager when the page is selected, and once for a fragment added directly.
 */
public abstract class BaseFragment extends Fragment {

    private boolean viewReady = false;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        viewReady = true;
        onInitData();
        if (getUserVisibleHint()) {
            onLazyLoad();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && viewReady) {
            onLazyLoad();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        viewReady = false;
    }

    protected void onInitData() {
    }

    protected void onLazyLoad() {
    }
}
