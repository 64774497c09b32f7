/*
 * An empty package-private class with no fields or methods.
 */
package com.branovex.android.player;

class PlaceholderMarker {
}
