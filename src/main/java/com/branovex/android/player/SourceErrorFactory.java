package com.branovex.android.player;

import com.google.android.exoplayer2.source.MediaSource;

public interface SourceErrorFactory {

	class SourceErrorData {
		public MediaSource.SourceErrorListener.SourceData getSourceData() {
			throw null;
		}
	}

	/**
	 * Receives a source URL with its config and returns a MediaItemConfig.
	 */
	MediaItemConfig handleSource(String url, MediaItemConfig config);

	SourceErrorData handleSourceError(String url, Exception ex);

}
