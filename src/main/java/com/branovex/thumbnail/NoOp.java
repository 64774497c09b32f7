/*
 * Declares an empty package-private class with no members of its own.
 */
package com.branovex.thumbnail;

class NoOp {
}
