/*
 * Re-exports the PlayerControllerView styleable array and its attribute indices as public
 * constants, so code reading the controller's attributes can refer to them through this class
 * instead of R.
 */
package com.branovex.sdk.playerui;

/**
 * Holds the styleable attributes of the library.
 */
public final class StyleableRes {
    /**
     * Attributes of {@link PlayerControlsView}; each index field copies the matching R value.
     */
    public static final int[] PlayerControllerView = R.styleable.PlayerControllerView;
    /**
     * Each index is the attribute's position within the array above, and is valid only for a
     * TypedArray obtained with that array.
     */
    public static final int PlayerControllerView_controller_layout_id = R.styleable.PlayerControllerView_controller_layout_id;
    public static final int PlayerControllerView_toggle_visibility = R.styleable.PlayerControllerView_toggle_visibility;
    public static final int PlayerControllerView_auto_hide = R.styleable.PlayerControllerView_auto_hide;
    public static final int PlayerControllerView_auto_hide_delay = R.styleable.PlayerControllerView_auto_hide_delay;
    public static final int PlayerControllerView_animation_duration = R.styleable.PlayerControllerView_animation_duration;
    public static final int PlayerControllerView_animation_enabled = R.styleable.PlayerControllerView_animation_enabled;
    /**
     * Like the indices before it, this one follows the declare-styleable order of the attributes.
     */
    public static final int PlayerControllerView_animation_view_position = R.styleable.PlayerControllerView_animation_view_position;
}
