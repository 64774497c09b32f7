/*
 * Exposes the app's PlayerView styleable array and its surface index through a fixed class, so
 * code reading these attributes does not name R directly.
 */
package com.branovex.resources;

import com.branovex.playmaker.app.R;

/**
 * Style attribute arrays read by the SDK's views; they point at the generated R.styleable
 * entries, so the indices follow the declare-styleable order.
 */
public final class Styleable {

    /**
     * The PlayerView attributes: surface (0).
     */
    public static final int[] PlayerView = R.styleable.PlayerView;

    /**
     * Position of surface within the PlayerView array, for TypedArray lookups.
     */
    public static final int PlayerView_surface = R.styleable.PlayerView_surface;

    /**
     * A private constructor keeps the class from being instantiated.
     */
    private Styleable() {
    }
}
