/*
 * Has one abstract method, so a lambda or method reference can implement it.
 */
package com.branovex.utils;

/**
 * Turns a value of one type into another, e.g. a track into its display name.
 */
public interface Converter<F, T> {

    T convert(F from);
}
