/*
 * Immutable holder of one scene category; it carries the same fields as HotspotCategory except the
 * time span, and its score is a double.
 */
package com.branovex.sdk.viisights;

/**
 * A category a scene belongs to, with its score.
 */
public class Category {
  public final String label;
  public final String id;
  public final String categoryType;
  public final String name;
  public final double score;

  public Category(String label, String id, String categoryType, String name, double score) {
    this.label = label;
    this.id = id;
    this.categoryType = categoryType;
    this.name = name;
    this.score = score;
  }
}
