/*
 * Receives either a new orientation or a horizontal and vertical drag delta.
 */
package com.branovex.sdk.threesixty;

interface OrientationListener {
    void setOrientation(Quaternion orientation);

    void onDrag(double deltaX, double deltaY);
}
