/*
 * Declares an empty package-private class with no members.
 */
package com.branovex.player.util.stats;

class StatsMarker {
}
