package com.mellatec.common;

/**
 * State of a paged list load: IDLE before the first request, STARTED while a page is loading,
 * SUCCESSFUL when a page arrived and more may follow, COMPLETE when there are no more pages, and
 * FAILED when the last request failed.
 */
public enum DownloadState {
    IDLE, STARTED, SUCCESSFUL, COMPLETE, FAILED
}
