package com.branovex.android.player;

import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.util.Collection;

/**
 * ViewBinder is responsible for managing your player UI and tying the provided views
 * to the player.
 * <p>
 * Views are created through the attached listener. If no listener is attached yet when the views
 * are requested, the view group is kept and the views are created and bound to the player as soon
 * as a listener is attached.
 */
public abstract class AbstractViewBinder implements PlayerViewFactory.PlayerViewPluginListener {

    /**
     * Weak references, so the binder does not keep the listener or view group alive; a cleared
     * listener is treated as not attached.
     */
    private WeakReference<PlayerViewFactory.ViewContainerCallback> listener;
    private WeakReference<ViewGroup> pendingViewGroup;
    private PlayerController playerContext;

    /**
     * View binder hook. Delegates the view creation to the attached listener.
     * @see PlayerController
     *
     * @param viewGroup the parent element of all created views
     * @return the views that ought to be retained and attached to the player, or null if no
     *         listener is attached yet.
     */
    @Override
    public Collection<Pair<Integer, View>> createViews(ViewGroup viewGroup) {
        if (this.listener == null || this.listener.get() == null) {
            // Only the latest pending view group is kept.
            this.pendingViewGroup = new WeakReference<>(viewGroup);
        } else {
            return this.listener.get().createViews(viewGroup);
        }
        return null;

    }

    /**
     * View binder hook. Cleans the reference to the player and the views.
     */
    @Override
    public void onPlayerDestroyed(PlayerController player) {
        // playerContext is only set again by onRestoreState or onPlaybackConfigured.
        this.pendingViewGroup = null;
        this.playerContext = null;
    }

    /**
     * View binder hook. Keeps the player controller.
     */
    @Override
    public void onRestoreState(PlayerController playerController, Bundle metaData) {
        this.playerContext = playerController;
    }

    /**
     * View binder hook. Forwards the call to the attached listener.
     * @see PlayerController
     * @see PlayerViewFactory
     */
    @Override
    public void onPlayerReady(PlayerController playerController) {
        if (this.listener != null && this.listener.get() != null) {
            this.listener.get().onPlayerReady(playerController);
        }
    }

    /**
     * View binder hook
     * @see PlayerController
     * @see PlayerViewFactory
     */
    @Override
    public void onPlaybackConfigured(PlayerController playerController, MediaItemConfig config) {
        this.playerContext = playerController;
    }

    /**
     * Passing null detaches the listener. A pending view group is replayed immediately, which
     * needs playerContext set by onRestoreState or onPlaybackConfigured beforehand.
     */
    public void attachListener(PlayerViewFactory.ViewContainerCallback listener) {
        if (listener != null) {
            this.listener = new WeakReference<>(listener);

            // Map pending view groups
            if (this.pendingViewGroup != null && this.pendingViewGroup.get() != null) {
                Collection<Pair<Integer, View>> views = listener.createViews(this.pendingViewGroup.get());
                if (views != null) {
                    for (Pair<Integer, View> v : views) {
                        this.playerContext.addView(v.first, v.second);
                    }
                }

                this.pendingViewGroup = null;
            }
        } else {
            this.listener = null;
        }
    }
}
