/*
 * Polling task that redraws the first row of the renditions list, if there is one, and reposts
 * itself every 500 ms while fragment.isPolling is true.
 */
package com.branovex.sdk.debug.view;

class RenditionsRefresher implements Runnable {

    final RenditionsFragment fragment;

    RenditionsRefresher(RenditionsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (fragment.items.size() > 0) {
            fragment.adapter.notifyItemChanged(0);
        }

        if (fragment.isPolling) {
            fragment.handler.postDelayed(this, 500);
        }
    }
}
