/*
 * Sets the fragment's swipe-refresh indicator to a fixed state; StreamsFragment posts it with
 * runOnUiThread so the change runs on the UI thread.
 */
package com.branovex.playmaker.app.streamlist;

class RefreshingRunnable implements Runnable {
    final StreamsFragment fragment;
    final boolean refreshing;

    RefreshingRunnable(StreamsFragment fragment, boolean refreshing) {
        this.fragment = fragment;
        this.refreshing = refreshing;
    }

    @Override
    public void run() {
        fragment.swipeRefresh.setRefreshing(refreshing);
    }
}
