package com.branovex.utils;

/**
 * A bandwidth meter that needs to know when it becomes the active one and when it stops being it.
 */
public interface BandwidthTracker {

    /** Called when the meter becomes the delegate that samples transfers. */
    void attach();

    /** Called when the meter stops being the delegate. */
    void detach();
}
