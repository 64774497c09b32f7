/*
 * Holds parsed scenes and hotspot categories and answers which scenes cover a given time.
 */
package com.branovex.sdk.viisights;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ViisightsData {
  public final Scene[] scenes;
  public final HotspotCategory[] hotspotCategories;

  public ViisightsData(Scene[] scenes, HotspotCategory[] hotspotCategories) {
    this.scenes = scenes;
    this.hotspotCategories = hotspotCategories;

    // Sorts the caller's array in place by start time, which the binary search in getScenesAt
    // relies on.
    Arrays.sort(scenes);
  }

  public List<Scene> getScenesAt(long timeMs){
    final List<Scene> scenes = new ArrayList<>();
    final Scene tmp = new Scene(timeMs, timeMs + 1, null, null);

    // The probe matches on startMs only; a miss is turned into its insertion point.
    int f = Arrays.binarySearch(this.scenes, tmp);
    if (f < 0) {
      f = -f - 1;
    }

    // scan back to first non-matching scenes;
    while (f > 0) {
      // Steps back past scenes starting at or after timeMs, stopping on the first one that starts
      // earlier.
      if (f < this.scenes.length && this.scenes[f].startMs < timeMs) {
        break;
      }
      f--;
    }

    // Example: starts 0, 10,000, 20,000 and time 10,000 hit index 1, walk back to 0, test scenes 0
    // and 1, then stop at 20,000.
    while (f < this.scenes.length) {
      final Scene s = this.scenes[f];
      if (s.startMs > timeMs) {
        break;
      }
      if (s.containsTime(timeMs)) {
        scenes.add(s);
      }
      f++;
    }

    return scenes;
  }
}
