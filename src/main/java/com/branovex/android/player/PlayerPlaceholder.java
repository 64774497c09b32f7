/*
 * Empty class with no fields or methods.
 */
package com.branovex.android.player;

@SuppressWarnings({"unused"})
class PlayerPlaceholder {
}
