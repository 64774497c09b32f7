/*
 * Holds a thumbnail's uri, time, size and crop bounds starting at -1, with a pinned flag guarded
 * by the entry's lock.
 */
package com.branovex.thumbnail;

import android.graphics.Point;
import android.net.Uri;

class ThumbnailEntry {
  Uri uri;
  long time;
  Point size;

  int cropLeft = -1;
  int cropTop = -1;
  int cropRight = -1;
  int cropBottom = -1;

  private boolean pinned;

  synchronized void setPinned(boolean pinned) {
    this.pinned = pinned;
  }

  synchronized boolean isPinned() {
    return pinned;
  }
}
