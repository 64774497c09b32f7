package com.branovex.thumbnail;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.branovex.android.datasource.DownloadTarget;

import java.io.File;

/**
 * Represents an object capable of accepting requests for thumbnails by
 * time position (request) and notifying an interested party once the requested
 * thumbnail is available (callback).
 */
public interface ThumbnailProvider {

  /**
   * A callback for thumbnails.
   */
  interface Callback {
    /**
     * Called when a thumbnail for a time position is available.
     * @param contentTimeUs The time position of the thumbnail.
     * @param thumbnail The thumbnail.
     */
    void onThumbnail(long contentTimeUs, Bitmap thumbnail);
  }

  /**
   * Requests a thumbnail for the given time position. Once available, the provided callback will be notified and
   * a reference to the thumbnail passed.
   *
   * @param contentTimeUs The time position of the thumbnail to retrieve.
   * @param callback The callback object that will be used to notify once a thumbnail is available.
   */
  void requestThumbnail(long contentTimeUs, Callback callback);

  /**
   * Prepares sources, returning a set of {@link DownloadTarget}s that fully contain the media required by the provider.
   *
   * @param contentUrl The content url.
   * @param outputDirectory The directory where the sources should be prepared.
   * @param args Optional arguments.
   * @return A set of {@link DownloadTarget}s that fully contain the media required by the provider.
   */
  DownloadTarget[] prepareSources(String contentUrl, File outputDirectory, Bundle args);
}
