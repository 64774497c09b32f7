/*
 * Manages a fixed list of ControllerHolders: `capacity` fresh holders, plus the external holder
 * appended last. A holder counts as taken while its config is non-null. `prepare` finds or frees a
 * holder, creates its controller and loads the config with settings carried over from another
 * holder. `syncHolders` drives this from the playlist's configs and the set of indices to keep,
 * and stops the holders of all other items.
 */
package com.branovex.android.player.controller;

import android.content.Context;

import com.branovex.android.player.MediaItemConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.utils.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

class ControllerPool {

    private final List<ControllerHolder> holders;
    /**
     * Held weakly. `acquireFreeHolder` dereferences it only when every holder has a config, so the
     * provider must still be reachable at that point.
     */
    private final WeakReference<ControllerProvider> controllerProvider;

    ControllerPool(int capacity, ControllerProvider controllerProvider, Context context, MultiControllerPlaylist.PlaylistListener listener, ControllerHolder externalController, boolean muted) {
        if (capacity < 0) {
            throw new IllegalArgumentException("The number of Player controllers can't be negative: " + capacity);
        }
        // One slot beyond `capacity` leaves room for the external holder, e.g. capacity 1 gives an
        // initial size of 2.
        holders = new ArrayList<ControllerHolder>(capacity + 1);
        // Automatically start with a set of preallocated ControllerHolders
        for (int i = 0; i < capacity; i++) {
            holders.add(createHolder(context, listener, muted));
        }
        if (externalController != null) {
            holders.add(externalController);
        }
        this.controllerProvider = new WeakReference<ControllerProvider>(controllerProvider);
    }

    /**
     * Searches in three passes. First it takes a holder with no config. Next it takes the first
     * holder whose config is outside the provider's active set, stopping it to free it. As a last
     * resort it stops holder 0. Returns null only for an empty pool.
     */
    private ControllerHolder acquireFreeHolder() {
        if (holders.size() == 0) {
            Logger.error("ControllerPool", "No holders");
            return null;
        }
        for (ControllerHolder holder: holders) {
            if (holder.config == null) {
                return holder;
            }
        }
        Collection<MediaItemConfig> activeConfigs = controllerProvider.get().getActiveConfigs();
        for (ControllerHolder holder: holders) {
            // Uses the collection's equality check, unlike `findHolder`, which compares
            // references.
            if (!activeConfigs.contains(holder.config)) {
                holder.stop();
                return holder;
            }
        }
        Logger.error("ControllerPool", "No available ControllerHolder, releasing first one for re-use");
        holders.get(0).stop();
        return holders.get(0);
    }

    ControllerHolder createHolder(Context context, MultiControllerPlaylist.PlaylistListener listener, boolean muted) {
        return new ControllerHolder(context, listener, muted);
    }

    ControllerHolder findHolder(MediaItemConfig config) {
        for (ControllerHolder holder : holders) {
            // If the config is non-null, it has already been prepared
            if (holder.config != null && holder.config == config) {
                return holder;
            }
        }
        return null;
    }

    /**
     * Returns null when the config already has a holder. The holder's `prepare` creates a
     * controller only from state 0, and `load` opens only from state 1 or 3. Passing the other
     * holder's controller lets `load` copy the flag-selected settings.
     */
    ControllerHolder prepare(MediaItemConfig config, ControllerHolder controllerForFlags) {
        Logger.debug("ControllerPool", "Preparing controller for: " + config.id);
        ControllerHolder controllerHolder = findHolder(config);
        if (controllerHolder != null) {
            Logger.warn("ControllerPool", "Controller for " + config.id + " already prepared");
            return null;
        }
        ControllerHolder freeHolder = acquireFreeHolder();
        if (freeHolder == null) {
            Logger.error("ControllerPool", "No more available ControllerHolders");
            return null;
        }
        PlayerController controller = null;
        if (controllerForFlags != null) {
            controller = controllerForFlags.getController();
        }
        freeHolder.prepare();
        freeHolder.load(config, controller);
        return freeHolder;
    }

    void releaseAll() {
        for (ControllerHolder holder: holders) {
            holder.destroy();
        }
    }

    /**
     * Example: with 3 configs and indices {1,2}, item 0's holder is stopped if present, and items
     * 1 and 2 are prepared; an already prepared item just gets a null result.
     */
    void syncHolders(List<MediaItemConfig> configs, Collection<Integer> indices, ControllerHolder controllerForFlags) {
        if (configs == null) {
            return;
        }
        for (int i = 0; i < configs.size(); i++) {
            if (indices.contains(i)) {
                prepare(configs.get(i), controllerForFlags);
            } else {
                ControllerHolder holder = findHolder(configs.get(i));
                if (holder != null) {
                    holder.stop();
                }
            }
        }
    }

    Collection<ControllerHolder> getHolders() {
        return Collections.unmodifiableCollection(holders);
    }

    boolean contains(MediaItemConfig config) {
        return findHolder(config) != null;
    }

}
