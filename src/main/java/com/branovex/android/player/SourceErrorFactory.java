/*
 * Hooks for source handling: handleSource returns the config to use for a URL, and
 * handleSourceError maps a failed URL and its exception to replacement source data.
 */
package com.branovex.android.player;

import com.google.android.exoplayer2.source.MediaSource;

public interface SourceErrorFactory {

	class SourceErrorData {
		private final String sourceUrl;

		/**
		 * @param sourceUrl the URL to load instead of the failed one
		 */
		public SourceErrorData(String sourceUrl) {
			this.sourceUrl = sourceUrl;
		}

		public String getSourceUrl() {
			return sourceUrl;
		}

		/**
		 * Builds a new SourceData from the stored URL on each call.
		 */
		public MediaSource.SourceErrorListener.SourceData getSourceData() {
			return new MediaSource.SourceErrorListener.SourceData(sourceUrl);
		}
	}

	MediaItemConfig handleSource(String url, MediaItemConfig config);

	SourceErrorData handleSourceError(String url, Exception ex);

}
