/*
 * Holds one timed scene span in milliseconds with its content classes and categories.
 */
package com.branovex.sdk.viisights;

public class Scene implements Comparable<Scene> {
  public final long startMs;
  public final long endMs;
  public final ContentClass[] contentClasses;
  public final Category[] categories;

  public Scene(long startMs, long endMs, ContentClass[] contentClasses, Category[] categories) {
    this.startMs = startMs;
    this.endMs = endMs;
    this.contentClasses = contentClasses;
    this.categories = categories;
  }

  /**
   * Orders by startMs alone, so scenes with equal starts compare as 0 whatever their ends;
   * ViisightsData sorts and binary-searches on this.
   */
  @Override
  public int compareTo(Scene o) {
    if (startMs < o.startMs)
      return -1;
    else if (startMs == o.startMs)
      return 0;
    else
      return 1;
  }

  /**
   * Both ends are inclusive: a scene from 1,000 to 5,000 contains 5,000.
   */
  public boolean containsTime(long timeMs) {
    return timeMs >= startMs && timeMs <= endMs;
  }
}
