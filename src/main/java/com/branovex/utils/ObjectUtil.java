/*
 * bundlesEqual walks both bundles key by key, recursing into nested bundles and comparing every
 * other value with Objects.deepEquals.
 */
package com.branovex.utils;

import android.os.Bundle;

import java.util.Objects;
import java.util.Set;

/**
 * Equality helpers for types that do not define equals.
 */
public final class ObjectUtil {

    private ObjectUtil() {
    }

    /**
     * Deep comparison of two bundles: the same keys, and per key equal values, with nested bundles
     * compared the same way and arrays by content. Two nulls are equal.
     */
    public static boolean bundlesEqual(Bundle a, Bundle b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        Set<String> keys = a.keySet();
        // Key sets are compared first, so a key present in only one bundle fails before any value
        // is read.
        if (!keys.equals(b.keySet())) {
            return false;
        }
        for (String key : keys) {
            Object va = a.get(key);
            Object vb = b.get(key);
            // Nested bundles recurse here because Objects.deepEquals would compare them with
            // Bundle's inherited identity equals.
            if (va instanceof Bundle && vb instanceof Bundle) {
                if (!bundlesEqual((Bundle) va, (Bundle) vb)) {
                    return false;
                }
            } else if (!Objects.deepEquals(va, vb)) {
                return false;
            }
        }
        return true;
    }
}
