/*
 * Inflates the debug chart layout and adds it to the player view's root view under the overlay id
 * shared with the chart controllers.
 */
package com.branovex.debug;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.branovex.android.player.PlayerView;
import com.branovex.android.player.PlayerViewPlugin;
import com.branovex.utils.Logger;

class ChartOverlayFactory extends PlayerViewPlugin.BasePlayerViewComponent<RelativeLayout> {

    @Override
    public int getViewId() {
        return 1000;
    }

    @Override
    protected void attachView(PlayerView playerView, RelativeLayout viewToAdd) {
        playerView.getRootView().addView(viewToAdd);
    }

    @Override
    protected RelativeLayout createView(PlayerView playerView) {
        // Inflate the UI
        Context context = playerView.getContext();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With no inflater service, the error is logged and null is returned instead of a view.
        if (inflater == null) {
            Logger.error("DebugPlugin", "Could not get inflater from context: " + context);
            return null;
        }
        // No parent is passed, so the inflated layout stays detached until attachView adds it to
        // the root view.
        return (RelativeLayout) inflater.inflate(R.layout.debug_charts_layout, null);
    }

    @Override
    protected int provideViewId() {
        return DebugPlugin.overlayViewId;
    }
}
