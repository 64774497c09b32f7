package com.branovex.android.player;

import com.google.android.exoplayer2.Timeline;

/**
 * Listener to pass timeline updates to other classes inside the SDK
 */
public interface TimelineListener {
	/**
	 * Called when the timeline changes.
	 *
	 * @param timeline A timeline which holds periods and windows.
	 * @param manifest The manifest.
	 */
	void onTimelineChanged(Timeline timeline, Object manifest);

	/**
	 * Called with a period.
	 *
	 * @param period A period
	 */
	void onPeriodChanged(Timeline.Period period);
}
