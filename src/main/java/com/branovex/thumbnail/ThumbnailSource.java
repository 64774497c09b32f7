package com.branovex.thumbnail;

import android.net.Uri;

import java.io.InputStream;

/**
 * Defines a source for thumbnail data.
 */
interface ThumbnailSource {
  /**
   * @return Whether this source is ready for use.
   */
  boolean isReady();

  /**
   * Opens the supplied file for reading and returns the corresponding stream.
   *
   * @param path The path to the source file.
   * @return The corresponding stream.
   * @throws Exception If an error occurs opening the file.
   */
  InputStream openStream(Uri path) throws Exception;

  /**
   * Reads the supplied file and returns the data as a byte array.
   *
   * @param path The path to the source file.
   * @return The contents of the file.
   * @throws Exception If an error occurs reading the file.
   */
  byte[] readBytes(Uri path) throws Exception;

  /**
   * Releases the source.
   */
  void release();
}
