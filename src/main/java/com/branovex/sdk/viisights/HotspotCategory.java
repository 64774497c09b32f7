/*
 * Immutable record combining Category's fields with the start and end of a span. The constructor
 * stores every value as given, without checking the order or range of the times.
 */
package com.branovex.sdk.viisights;

/**
 * A hotspot on the timeline: a labelled span of the video with its category and score. Times are in
 * milliseconds.
 */
public class HotspotCategory {
  public final String label;
  public final long startMs;
  public final long endMs;
  public final String id;
  public final String categoryType;
  public final String name;
  public final double score;

  public HotspotCategory(String label, long startMs, long endMs, String id, String categoryType,
      String name, double score) {
    this.label = label;
    this.startMs = startMs;
    this.endMs = endMs;
    this.id = id;
    this.categoryType = categoryType;
    this.name = name;
    this.score = score;
  }
}
