/*
 * A bare FragmentActivity that takes the SDK's PlayerHost role for the debug page fragments. It
 * lays out a PlayerView 180 px tall above a row of four equal-width FrameLayouts, each given a
 * generated id that is kept in pageIds. Tests add one fragment to each container by those ids. Any
 * fragment that registers through addFragmentListener is kept in fragmentListeners, so a test can
 * check which pages registered.
 */
package com.branovex.sdk.debug.view;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import com.branovex.android.player.PlayerView;
import com.branovex.android.player.PlayerViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * A player screen for the debug pages, as an SDK caller's screen hosts them (the demo app's player
 * screens open none of them): the player view on top and four page containers below it.
 */
public class DebugPagesHost extends FragmentActivity implements PlayerHost {

    PlayerView playerView;
    /**
     * Filled in onCreate, so the ids are valid only once the activity has been created.
     */
    final int[] pageIds = new int[4];
    final List<FragmentListener> fragmentListeners = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        playerView = new PlayerView(this);
        root.addView(playerView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 180));
        LinearLayout pages = new LinearLayout(this);
        for (int i = 0; i < pageIds.length; i++) {
            FrameLayout page = new FrameLayout(this);
            // generateViewId gives each container a fresh id, so each fragment transaction targets
            // exactly one container.
            pageIds[i] = View.generateViewId();
            page.setId(pageIds[i]);
            // Width 0 with weight 1 splits the row into four equal columns; the row's own weight
            // of 1 gives it all the height below the player.
            pages.addView(page, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        }
        root.addView(pages, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
    }

    @Override
    public PlayerViewHolder getPlayerController() {
        return playerView;
    }

    @Override
    public void addFragmentListener(FragmentListener l) {
        fragmentListeners.add(l);
    }
}
