package com.branovex.android.player;

/**
 * Just a dumb placeholder
 */
class PlaceholderHolder {

    /**
     * Holds no state; constructing it has no effect.
     */
    PlaceholderHolder() {
    }
}
