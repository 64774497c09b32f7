/*
 * A Runnable that delivers one metadata list to every metadata listener held by the dispatcher.
 */
package com.branovex.android.player;

import java.util.List;

/**
 * Passes the raw metadata entry list unchanged to every metadata listener when run.
 */
class MetadataNotifier implements Runnable {
	final PlayerListeners dispatcher;
	/**
	 * The same list instance reaches every listener in turn.
	 */
	final List tracks;

	MetadataNotifier(PlayerListeners dispatcher, List tracks) {
		this.dispatcher = dispatcher;
		this.tracks = tracks;
	}

	@Override
	public void run() {
		// The listeners are read when run executes, not at construction.
		for (MetadataListener listener : dispatcher.metadataListeners) {
			listener.onMetadata(tracks);
		}
	}
}
