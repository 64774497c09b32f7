/*
 * Re-exports the AssetFeaturesView styleable array through a public holder class for the custom
 * views.
 */
package com.branovex.playmaker.app;

/**
 * Style attribute arrays read by the app's custom views; they point at the generated R.styleable
 * entries, so the indices follow the declare-styleable order.
 */
public final class Styleables {

    /**
     * hideIcons (0), horizontal (1), legacyLayout (2).
     */
    public static final int[] AssetFeaturesView = R.styleable.AssetFeaturesView;

    /**
     * Private constructor, because the class only holds constants.
     */
    private Styleables() {
    }
}
