package com.branovex.android.player.controller;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;

import com.branovex.android.player.PlaybackEventAdapter;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerLifecycle;
import com.branovex.android.player.PlayerView;
import com.branovex.android.player.MediaItemConfig;
import com.branovex.android.player.SurfaceProvider;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.utils.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

/**
 * A playlist that interconnects multiple, distinct PlayerControllers so that
 * upcoming items can be prepared in the background and started without delay.
 * <p>
 * Playback moves on to the next item automatically when the active item
 * has finished. By setting {@link #setRepeat(boolean)} to true, the
 * playlist loops all items.
 * <p>
 * If a {@link PlayerView} is linked, it is updated with every
 * PlayerController that becomes active.
 * <p>
 * Use {@link #setPlaylistAt(int, List)} in combination with
 * {@link #setFlags(int)} to carry settings of one item over to the next.
 */
public class MultiControllerPlaylist extends PlaybackEventAdapter implements PlayerLifecycle.PlayerLifecycleListener, ControllerProvider, SurfaceProvider {

    private ArrayList<MediaItemConfig> configs;
    private final PlayerView playerView;
    private ControllerHolder activeController;
    private ControllerPool controllerPool;
    /**
     * Stays at -1 until a playlist is set, and getActiveConfigs returns an empty set while it is
     * -1.
     */
    private int currentIndex = -1;
    private boolean circular = false;
    /**
     * Milliseconds before the end of the active item at which the next item
     * is preloaded, or -1 to preload it once the active item is fully buffered.
     */
    private int preloadTime = -1;
    /**
     * Indicates how many previous items should be preloaded.
     */
    private int previousCount = 0;
    /**
     * Defines how many items should be preloaded upfront.
     */
    private int nextCount = 1;
    private final PlaylistListener listener;
    private boolean muted = false;

    public interface PlaylistListener {

        /**
         * Notifies that a new item was started.
         * <p>
         * The previous PlayerController is null when the playlist has
         * just been set.
         */
        void onItemTransition(MediaItemConfig item, PlayerController prev, PlayerController next);

        /**
         * Notifies that an internal {@link PlayerController} has been created.
         *
         * @param controller The newly created controller.
         */
        void onControllerCreated(PlayerController controller);

        /**
         * Notifies that the internal {@link PlayerController} that was bound to an
         * item has been stopped.
         *
         * @param controller The {@link PlayerController} that is about to be shut down.
         */
        void onControllerStopped(PlayerController controller);

        /**
         * Notifies that a {@link PlayerController} has been released permanently.
         *
         * @param controller The {@link PlayerController} being released.
         */
        void onControllerReleased(PlayerController controller);

        /**
         * Called with the final config right before it is opened in the
         * given controller.
         *
         * @return A config; the playlist does not use the returned value.
         */
        MediaItemConfig resolveNext(MediaItemConfig currentItem, PlayerController nextController);

        /**
         * Notifies that something went wrong in one of the controllers.
         *
         * @param controller The controller that was the target of the error.
         * @param cause The cause of the error.
         * @param item The config of the controller.
         */
        void onControllerError(PlayerController controller, BranovexPlayerException cause, MediaItemConfig item);

        /**
         * Notifies that playback has reached the end of the playlist.
         *
         * @param circular A boolean that is true if the playlist loops all items indefinitely, false otherwise.
         */
        void onLoopChanged(boolean circular);
    }

    /**
     * Builder enabling one shot initialization of a {@link MultiControllerPlaylist}.
     */
    public static final class PlaylistBuilder {
        /**
         * The listener that will be registered in a new instance.
         */
        private PlaylistListener listener;
        /**
         * Indicates whether the playlist should return to the first
         * entry in the list after the last item.
         */
        private boolean circular = false;
        private boolean muted = false;
        /**
         * Initial value for {@link #setFlags(int)}.
         */
        private int flags = 1;
        private int preloadTime = -1;
        private int previousCount = 0;
        private int nextCount = 1;
        private final Context context;
        private final PlayerView playerView;

        public PlaylistBuilder(Context context) {
            this.context = context;
            this.playerView = null;
        }

        /**
         * Sets the listener that is notified about playlist events.
         *
         * @param listener The listener.
         * @return A reference to {@link PlaylistBuilder} enabling method chaining.
         */
        public PlaylistBuilder setListener(PlaylistListener listener) {
            this.listener = listener;
            return this;
        }
    }

    public MultiControllerPlaylist(Context context, PlaylistListener listener) {
        this(new PlaylistBuilder(context).setListener(listener));
    }

    /**
     * The active holder is also handed to the pool as its external holder. The pool therefore has
     * previousCount + nextCount + 1 holders, and setFlags reaches the active one. With the
     * defaults 0 and 1, that is 1 preallocated holder plus the active one.
     */
    private MultiControllerPlaylist(PlaylistBuilder builder) {
        if (builder.context == null) {
            throw new NullPointerException("MultiControllerPlaylist requires a non-null Context.");
        }
        this.playerView = builder.playerView;
        this.listener = builder.listener;
        this.circular = builder.circular;
        this.preloadTime = builder.preloadTime;
        this.previousCount = builder.previousCount;
        this.nextCount = builder.nextCount;
        this.muted = builder.muted;
        if (playerView != null) {
            // Lets the view's lifecycle call onControllerAttached and onActiveChanged on this
            // playlist.
            playerView.getLifecycleDelegate().setListener(this);
        }
        activeController = createHolder(builder.context, listener, muted);
        this.controllerPool = createPool(previousCount + nextCount, this, builder.context, listener, activeController, muted);
        this.setFlags(builder.flags);
    }

    /**
     * Static convenience method to chain two {@link PlayerController} instances
     * together.
     *
     * @param prev The {@link PlayerController} to chain from; nothing happens if it is null.
     * @param next A {@link PlayerController} instance.
     */
    public static void chain(PlayerController prev, PlayerController next) {
        if (prev != null) {
            prev.transferListeners(next);
        }
    }

    private void notifyTransition(MediaItemConfig config, PlayerController prev, PlayerController next) {
        if (listener != null) {
            listener.onItemTransition(config, prev, next);
        }
    }

    /**
     * Adding this playlist as a listener lets Finished, seek and buffering events drive
     * transitions. detachController undoes both links.
     */
    private void attachView(PlayerController controller) {
        if (controller != null) {
            if (playerView != null) {
                playerView.setPlayerController(controller);
            }
            controller.addListener(this);
        }
    }

    /**
     * Transforms the current item to an absolute index in the {@link #configs} list.
     *
     * @param diff A non-zero integer.
     * @return The raw index or -1 in cases the requested index doesn't fit to the
     *         set of available items.
     */
    private int resolveIndex(int diff) {
        if (configs != null) {
            int index = currentIndex + diff;
            // Example with size 5: current 0 and diff -1 give ((-1 % 5) + 5) % 5 = 4, and current
            // 4 and diff 2 give 1.
            if (circular) {
                // Wrap around in both directions
                return ((index % configs.size()) + configs.size()) % configs.size();
            } else {
                // Without repeat, only the upper bound maps to -1. A result below zero is returned
                // unchanged, so a caller must reject negative values itself.
                if (index >= configs.size()) {
                    return -1;
                }
            }
            return index;
        }
        return -1;
    }

    /**
     * Detaches this playlist and the view from the given {@link PlayerController}.
     *
     * @param controller A {@link PlayerController} instance or null.
     */
    private void detachController(PlayerController controller) {
        if (controller != null) {
            controller.removeListener(this);
            controller.bind(null);
        }
    }

    /**
     * An index of -1 or a missing playlist prepares nothing.
     */
    private void prepareItem(int index) {
        if (index == -1 || configs == null) {
            return;
        }
        // Prepare item
        final MediaItemConfig config = configs.get(index);
        controllerPool.prepare(config, activeController);
    }

    /**
     * Order matters here. The target holder is found or prepared, then the view and listener move
     * over, playback or volume switches, and the listener is notified. Only then are the holders
     * swapped, because notifyTransition reads the previous controller from activeController.
     * Finally preloading runs, which must see the new current controller.
     */
    private MediaItemConfig startItem(int index) {
        if (index < 0 || configs == null) {
            return null;
        }
        Logger.debug("MultiControllerPlaylist", "Starting playback of item " + index);
        final MediaItemConfig config = configs.get(index);
        currentIndex = index;
        final ControllerHolder externalController;
        if (!controllerPool.contains(config)) {
            externalController = controllerPool.prepare(config, activeController);
        } else {
            externalController = controllerPool.findHolder(config);
        }
        // Switches nothing when no holder can be had.
        if (externalController == null) {
            Logger.error("MultiControllerPlaylist", "Couldn't find a PlayerController");
            return null;
        }
        detachController(activeController.getController());
        attachView(externalController.getController());
        // Muted playlists keep both controllers playing and only move the volume. Otherwise the
        // old one is paused and the new one started.
        if (!muted) {
            activeController.getController().pausePlayback();
            externalController.getController().startPlayback();
        } else {
            activeController.getController().setVolume(0f);
            externalController.getController().setVolume(1f);
        }
        // 0x10: carry over the trickplay settings
        if ((externalController.flags & 0x10) == 16) {
            // Copies the live trickplay state at switch time, which may differ from what load
            // copied at preload time.
            externalController.getController().setTrickplayConfig(activeController.getController().getTrickplayConfig());
            externalController.getController().setTrickplayEnabled(activeController.getController().isTrickplayEnabled());
        }
        // At this point activeController still holds the outgoing controller, so it is passed as
        // prev.
        notifyTransition(configs.get(index), activeController.getController(), externalController.getController());
        // Swap active controller for the external one
        activeController.swapWith(externalController);
        // Update the preloaded items
        preloadItems();
        return configs.get(index);
    }

    private int nextIndex() {
        return resolveIndex(1);
    }

    private int previousIndex() {
        return resolveIndex(-1);
    }

    private void notifyEnd() {
        if (listener != null) {
            listener.onLoopChanged(circular);
        }
    }

    /**
     * Determines which items should have a prepared {@link PlayerController}
     * and synchronizes the pool accordingly.
     */
    private void preloadItems() {
        Collection<Integer> indices = new HashSet<Integer>();
        // With at most one item ahead and none behind, only the current item is kept. The next
        // item is prepared here only when it is within preloadTime of the end; otherwise
        // onFullyBuffered or onPositionChanged prepares it. Any other holder gets stopped by syncHolders.
        if (previousCount <= 0 && nextCount <= 1) {
            // Just keep the current index
            indices.add(currentIndex);
            // Try to prepare the next item
            int next = nextIndex();
            if (next != -1) {
                // This converts microseconds to milliseconds. Example: a duration of 600,000,000
                // µs is 600,000 ms. A position of 590,000 ms leaves 10,000 ms, which is under a
                // preloadTime of 15,000, so the next item is added.
                int position = (int) (activeController.getController().getPositionUs() / 1000L);
                if (preloadTime != -1 && activeController.getController() != null
                        && activeController.getController().getContentDurationUs() / 1000L - position < preloadTime) {
                    // If there's no PlayerController yet, we also need
                    // to add it to the list.
                    if (configs != null && !controllerPool.contains(configs.get(next))) {
                        indices.add(next);
                    }
                }
            }
        } else {
            // Just the previous items
            for (int i = 1; i <= previousCount; i++) {
                // The window is previousCount items back and nextCount items ahead. Example:
                // current 3, previousCount 1 and nextCount 2 in 10 items give {2, 3, 4, 5}.
                int index = resolveIndex(-i);
                if (index >= 0) {
                    indices.add(index);
                }
            }
            indices.add(currentIndex);
            for (int i = 1; i <= nextCount; i++) {
                int index = resolveIndex(i);
                if (index >= 0) {
                    indices.add(index);
                }
            }
        }
        // Holders of items outside the set are stopped, and their controllers are released.
        controllerPool.syncHolders(configs, indices, activeController);
    }

    /**
     * Method which creates the internal {@link ControllerHolder} instances.
     * <p>
     * This method can be overridden if a custom subclass of the internal {@link ControllerHolder}
     * is required. It is called from the constructor.
     */
    ControllerHolder createHolder(Context context, PlaylistListener listener, boolean muted) {
        return new ControllerHolder(context, listener, muted);
    }

    ControllerPool createPool(int size, ControllerProvider provider, Context context, PlaylistListener listener, ControllerHolder activeController, boolean mute) {
        return new ControllerPool(size, provider, context, listener, activeController, mute);
    }

    /**
     * Starts playback of the item before the last active item.
     *
     * @return The {@link MediaItemConfig} that started playback or null
     *         if there is no such item.
     */
    @Override
    public MediaItemConfig getPrimarySurface() {
        // Without repeat at index 0 there is no previous item, so null is returned and playback
        // stays.
        return startItem(previousIndex());
    }

    /**
     * Indicates what settings should be carried over to the next item
     * in the playlist.
     *
     * @param flags A bitmask: 1 initial bitrate, 2 manually selected video quality,
     *              4 audio track, 8 subtitle track, 0x10 trickplay settings.
     * @see #setPlaylistAt(int, java.util.List)
     */
    public void setFlags(int flags) {
        // Flags are set on every holder, including the active one, and swapWith moves them with
        // the controller.
        for (ControllerHolder holder : controllerPool.getHolders()) {
            holder.setFlags(flags);
        }
    }

    /**
     * Adopts the given {@link PlayerController} as the active one.
     *
     * @param newController The {@link PlayerController} to take over.
     */
    @Override
    public void onControllerAttached(PlayerController newController) {
        // State 1 marks the controller as created but not opened, so the next load opens it. Any
        // controller the active holder had opened is destroyed first.
        activeController.attach(newController, 1);
        newController.addListener(this);
    }

    @Override
    public void onPlaybackStateChanged(PlayerController.PlaybackState state) {
        // Advances just as getSecondarySurface does. On the last item without repeat, nothing
        // starts, but onLoopChanged still fires.
        if (state == PlayerController.PlaybackState.Finished) {

            getSecondarySurface();
        }
    }

    @Override
    public void onSeekTo(long positionUs) {
    }

    @Override
    public void onFatalError(BranovexPlayerException cause) {

    }

    @Override
    public void onError(BranovexPlayerException cause) {

    }

    @Override
    public void onVideoSizeChanged(int width, int height, float ratio) {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onSeekRangeChanged(long rangeStartMs, long rangeEndMs) {

    }
    /**
     * Sets the playlist from the given items and starts playback at the given index.
     *
     * @param configs A List of either {@link android.os.Bundle} instances or {@link MediaItemConfig}s.
     */
    public void setPlaylistAt(int startIndex, List<? extends Parcelable> configs) {
        setPlaylist(configs, startIndex);
    }

    protected void setPlaylist(List<? extends Parcelable> configs, int startIndex) {
        // A null or empty list keeps the current playlist and controllers unchanged.
        if (configs == null || configs.size() <= 0) {
            // Leave playlist as is
            return;
        }
        if (startIndex >= configs.size() || startIndex < 0) {
            throw new IllegalArgumentException("startIndex is greater than configs list size or smaller than 0");
        }
        // Release existing holders
        controllerPool.releaseAll();
        this.configs = new ArrayList<MediaItemConfig>(configs.size());
        // Convert the input to internal MediaItemConfig instances
        Parcelable first = configs.get(0);
        // The first element decides how the whole list is read. A later element of the other type
        // makes the cast throw ClassCastException.
        if (first instanceof Bundle) {
            for (Object object : configs) {
                MediaItemConfig config = new MediaItemConfig.Builder((Bundle) object).build();
                this.configs.add(config);
            }
        } else if (first instanceof MediaItemConfig) {
            for (Object object : configs) {
                this.configs.add((MediaItemConfig) object);
            }
        } else {
            this.configs = null;
            throw new IllegalArgumentException("Expected a List of either Bundles or PlayerConfigs");
        }
        // The controller is created and the view attached before load, so events from opening
        // reach the playlist. The null source means nothing is carried over from a previous item.
        activeController.prepare();
        currentIndex = startIndex;
        attachView(activeController.getController());
        MediaItemConfig config = this.configs.get(currentIndex);
        activeController.load(config, null);
        notifyTransition(config, null, activeController.getController());
        activeController.getController().startPlayback();
    }

    @Override
    public void onActiveChanged(boolean active) {
        // When inactive, stop every controller except the active one
        if (!active) {
            // When inactive, every other holder is stopped and its controller released.
            // syncHolders prepares them again on the next preload.
            for (ControllerHolder holder : controllerPool.getHolders()) {
                if (!holder.equals(activeController)) {
                    holder.stop();
                }
            }
        }
    }

    /**
     * Starts playback of the next item in the playlist, triggering preparation of
     * items in the background.
     *
     * @return The {@link MediaItemConfig} that started playback or null
     *         if there is no such item.
     */
    @Override
    public MediaItemConfig getSecondarySurface() {
        // Notify the listener if we reached the end
        if (configs != null && currentIndex == configs.size() - 1) {
            // Fires before advancing, with repeat on as well, in which case the listener gets true
            // and playback wraps to item 0.
            Logger.info("MultiControllerPlaylist", "Reached playlist end");
            notifyEnd();
        }
        return startItem(nextIndex());
    }

    /**
     * Change amount of preload time time using this setter. This allows you to tweak the playlist preload time
     * at runtime depending on certain conditions.
     * @param preloadTime The time in milliseconds for which the preloading should start
     */
    public void setPreloadTime(int preloadTime) {
        this.preloadTime = preloadTime;
    }

    /**
     * Setting this to true allows you to repeat the playlist indefinitely (or until {@link #clear()} is called).
     *
     * @param circular Setting for circular playlist aka restart after last item.
     */
    public void setRepeat(boolean circular) {
        this.circular = circular;
    }

    /**
     * Preloads the next item when the new position is within the preload time
     * of the end, and switches to the previous item when rewinding to the start.
     *
     * @param positionMs offset from start of the stream
     */
    @Override
    public void onPositionChanged(long positionMs) {
        PlayerController currentController = activeController.getController();
        if (currentController != null) {
            int nextIndex = nextIndex();
            // The duration is in microseconds and positionMs in milliseconds, so the duration is
            // divided by 1000 before comparing.
            if (preloadTime != -1 && nextIndex != -1
                    && currentController.getContentDurationUs() / 1000L - positionMs < preloadTime) {
                if (configs != null && !controllerPool.contains(configs.get(nextIndex))) {
                    preloadItems();
                }
            }
            // Rewinding to the beginning switches to the previous item
            if (currentController.getPlaybackSpeed() < 0 && positionMs <= 0) {
                // Only reverse playback that reaches position 0 or below switches to the previous
                // item.
                getPrimarySurface();
            }
        }
    }

    @Override
    public Collection<MediaItemConfig> getActiveConfigs() {
        // Holds the same window as preloadItems when previous items or more than one next item are
        // configured. The pool never reclaims a holder whose config is in this set. The HashSet
        // merges items reached twice by wrapping: two items with repeat, one back and one ahead,
        // give the same neighbour.
        Collection<MediaItemConfig> configs = new HashSet<MediaItemConfig>();
        if (this.configs == null || this.currentIndex == -1) {
            return configs;
        }
        for (int diff = -previousCount; diff < 0; diff++) {
            int index = resolveIndex(diff);
            if (index != -1) {
                configs.add(this.configs.get(index));
            }
        }
        configs.add(this.configs.get(currentIndex));
        for (int diff = 1; diff <= nextCount; diff++) {
            int index = resolveIndex(diff);
            if (index != -1) {
                configs.add(this.configs.get(index));
            }
        }
        return configs;
    }
    
    /**
     * Releases all controllers and clears the entire playlist.
     */
    @Override
    public void clear() {
        controllerPool.releaseAll();
        if (configs != null) {
            configs.clear();
            configs = null;
        }
    }

    /**
     * Fetches the {@link PlayerController} instance of the
     * active item, creating it if necessary.
     *
     * @return The PlayerController associated with the active media item.
     */
    public PlayerController getActiveController() {
        // After clear or releaseAll the holder is back in state 0, so this creates a new, unopened
        // controller.
        activeController.prepare();
        return activeController.getController();
    }

    @Override
    public void onFullyBuffered() {
        // Used only when no preloadTime is set. Otherwise preloading waits until the position is
        // within preloadTime of the end.
        if (preloadTime == -1) {
            prepareItem(nextIndex());
        }
    }
}
