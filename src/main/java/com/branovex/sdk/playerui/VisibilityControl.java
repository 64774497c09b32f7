/*
 * Contract to show or hide a component, optionally animated, and query its visibility.
 */
package com.branovex.sdk.playerui;

public interface VisibilityControl {

    void show();

    void showAnimated(boolean durationMs);

    void hide();

    void hideAnimated(boolean durationMs);

    boolean isVisible();

}
