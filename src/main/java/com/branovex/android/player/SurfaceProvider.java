/*
 * Supplies two MediaItemConfig values, one from getPrimarySurface and one from
 * getSecondarySurface.
 */
package com.branovex.android.player;

public interface SurfaceProvider {
    MediaItemConfig getPrimarySurface();

    MediaItemConfig getSecondarySurface();
}
