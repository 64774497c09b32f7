package com.branovex.thumbnail;

import java.util.ArrayList;
import java.util.List;

/**
 * Entries keep insertion order. findAtOrBefore relies on them being added in rising time order.
 */
class ThumbnailIndex {
  private final List<ThumbnailEntry> thumbnails = new ArrayList<>();

  ThumbnailEntry get(int i) {
    synchronized (thumbnails) {
      return thumbnails.get(i);
    }
  }

  void clear() {
    synchronized (thumbnails) {
      thumbnails.clear();
    }
  }

  void add(ThumbnailEntry t) {
    synchronized (thumbnails) {
      thumbnails.add(t);
    }
  }

  /**
   * @return Whether there is a thumbnail at or just before the specified time.
   */
  boolean hasThumbnailAt(long contentTimeUs, boolean requirePinned) {
    return findAtOrBefore(contentTimeUs, requirePinned) != null;
  }

  /**
   * Returns the last entry whose time is at or before contentTimeUs. With times 0, 10 and 20, a
   * request for 15 gives the entry at 10, and 10 or 25 give the entries at 10 and 20. An empty index
   * gives null.
   */
  ThumbnailEntry findAtOrBefore(long contentTimeUs, boolean requirePinned) {
    synchronized (thumbnails) {
      final int size = thumbnails.size();

      if (size == 0) {
        return null;
      }

      // start at the second entry; the result is the entry before the first one after contentTimeUs, or the last one
      for (int i = 1; i <= size; i++) {
        final ThumbnailEntry found = thumbnails.get(Math.min(i, size - 1));
        if (found == null) {
          return null;
        }

        if (i == size || found.time > contentTimeUs) {
          // no need to check for more, return thumbnail at previous index
          final ThumbnailEntry thumbnailEntry = thumbnails.get(i - 1);
          return (thumbnailEntry == null || (requirePinned && !thumbnailEntry.isPinned())) ? null : thumbnailEntry;
        }
      }
    }

    return null;
  }

  /**
   * @return A copy of this index.
   */
  ThumbnailIndex copy() {
    final ThumbnailIndex copy = new ThumbnailIndex();
    // The new list shares the same entry objects, so pinning an entry is seen through both
    // indexes.
    copy.thumbnails.addAll(this.thumbnails);
    return copy;
  }

  int size() {
    synchronized (thumbnails) {
      return thumbnails.size();
    }
  }
}
