/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.branovex.nielsen;

class NielsenPlaceholder {
}
