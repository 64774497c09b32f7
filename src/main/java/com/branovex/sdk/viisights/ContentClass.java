/*
 * Immutable record of one recognised class whose attributes array is stored as passed, not copied,
 * so its elements stay shared with the caller.
 */
package com.branovex.sdk.viisights;

/**
 * A class of content recognised in a scene (e.g. "WEAPON"), with its score and attributes.
 */
public class ContentClass {
  public final String name;
  public final int score;
  /** Null when the data gives none. */
  public final String classType;
  public final Attribute[] attributes;

  public ContentClass(String name, int score, String classType, Attribute[] attributes) {
    this.name = name;
    this.score = score;
    this.classType = classType;
    this.attributes = attributes;
  }
}
