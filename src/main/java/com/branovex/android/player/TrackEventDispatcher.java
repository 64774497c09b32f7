package com.branovex.android.player;

import java.util.List;

/**
 * Passes the raw track list unchanged to every metadata listener when run.
 */
class TrackEventDispatcher implements Runnable {
	final PlayerListeners dispatcher;
	final List tracks;

	TrackEventDispatcher(PlayerListeners dispatcher, List tracks) {
		this.dispatcher = dispatcher;
		this.tracks = tracks;
	}

	@Override
	public void run() {
		for (MetadataListener listener : dispatcher.metadataListeners) {
			listener.onMetadata(tracks);
		}
	}
}
