/*
 * Immutable holder for one attribute of recognised content: all fields are final and set only by
 * the constructor, and score is an int, unlike the double score of Category.
 */
package com.branovex.sdk.viisights;

/**
 * A named value describing a content class, e.g. the kind of an object seen in a scene.
 */
public class Attribute {
  public final String classType;
  public final String name;
  public final String value;
  public final int score;

  public Attribute(String classType, String name, String value, int score) {
    this.classType = classType;
    this.name = name;
    this.value = value;
    this.score = score;
  }
}
