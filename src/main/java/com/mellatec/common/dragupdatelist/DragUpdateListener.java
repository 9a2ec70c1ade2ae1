package com.mellatec.common.dragupdatelist;

/**
 * Listener types of DragUpdateListView.
 */
public interface DragUpdateListener {

    /**
     * Told when the user releases the list after pulling the header fully into view. The header
     * keeps showing the refreshing prompt until onRefreshComplete is called.
     */
    interface OnStartRefreshListener {
        void onStartRefresh();
    }
}
