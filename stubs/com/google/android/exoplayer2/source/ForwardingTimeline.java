// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.Timeline;

/** A timeline that hands every call to another one; subclasses change what they need to. */
public abstract class ForwardingTimeline extends Timeline {

    /**
     * Unlike ExoPlayer's ForwardingTimeline, this stub doesn't forward the next, previous, first
     * and last window index lookups, so those come from Timeline's own defaults.
     */
    protected final Timeline timeline;

    public ForwardingTimeline(Timeline timeline) {
        this.timeline = timeline;
    }

    @Override
    public int getWindowCount() {
        return timeline.getWindowCount();
    }

    @Override
    public Window getWindow(int windowIndex, Window window, boolean setTag, long defaultPositionProjectionUs) {
        return timeline.getWindow(windowIndex, window, setTag, defaultPositionProjectionUs);
    }

    @Override
    public int getPeriodCount() {
        return timeline.getPeriodCount();
    }

    @Override
    public Period getPeriod(int periodIndex, Period period, boolean setIds) {
        return timeline.getPeriod(periodIndex, period, setIds);
    }

    @Override
    public int getIndexOfPeriod(Object uid) {
        return timeline.getIndexOfPeriod(uid);
    }

    @Override
    public Object getUidOfPeriod(int periodIndex) {
        return timeline.getUidOfPeriod(periodIndex);
    }
}
