/*
 * Empty package-private class with no members, state or behavior.
 */
package com.branovex.sdk.subtitles;

class EmptyMarker {
}
