/*
 * Filter whose matches always returns true, so adding it to an AllOfFilter changes nothing.
 */
package com.branovex.playmaker.app;

import com.branovex.playmaker.app.data.Asset;

/**
 * Lets every asset through; used when no search or base restriction is active.
 */
public class AcceptAllFilter implements AssetFilter {

    @Override
    public boolean matches(Asset asset) {
        return true;
    }
}
