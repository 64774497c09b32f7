/*
 * Runnable that passes a captured timeline and manifest to onTimelineChanged of each listener in
 * the dispatcher's timelineListeners, read when it runs.
 */
package com.branovex.android.player;

import com.google.android.exoplayer2.Timeline;

class TimelineEventDispatcher implements Runnable {
	final PlayerListeners dispatcher;
	final Timeline timeline;
	final Object manifest;

	TimelineEventDispatcher(PlayerListeners dispatcher, Timeline timeline, Object manifest) {
		this.dispatcher = dispatcher;
		this.timeline = timeline;
		this.manifest = manifest;
	}

	@Override
	public void run() {
		for (TimelineListener listener : dispatcher.timelineListeners) {
			listener.onTimelineChanged(timeline, manifest);
		}
	}
}
