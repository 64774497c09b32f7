/*
 * Runnable that hands one captured Timeline.Period to onPeriodChanged of every listener in the
 * dispatcher's timelineListeners, read when it runs.
 */
package com.branovex.android.player;

import com.google.android.exoplayer2.Timeline;

class PeriodEventDispatcher implements Runnable {
	final PlayerListeners dispatcher;
	final Timeline.Period period;

	PeriodEventDispatcher(PlayerListeners dispatcher, Timeline.Period period) {
		this.dispatcher = dispatcher;
		this.period = period;
	}

	@Override
	public void run() {
        for (TimelineListener listener : dispatcher.timelineListeners) {
            listener.onPeriodChanged(period);
        }
	}
}
