/*
 * Republishes the library's color resource IDs as public static final int fields, each copied from
 * the matching R.color entry, so other code can reference them through this class. The values are
 * resource identifiers, not ARGB colors. Turn one into a color or ColorStateList through a Context
 * or Resources before drawing with it.
 */
package com.branovex.sdk.playerui;

/**
 * Holds the color resource IDs of the library.
 */
public final class ColorRes {
    /**
     * Names with cl_ and presto_ prefixes form the first group. Each field copies its R.color ID
     * unchanged, so renaming or removing the resource makes its line here fail to compile.
     */
    public static final int cl_color_states_dark = R.color.cl_color_states_dark;
    public static final int cl_transparent = R.color.cl_transparent;
    public static final int cl_ui_gray = R.color.cl_ui_gray;
    public static final int cl_ui_gray_dark = R.color.cl_ui_gray_dark;
    public static final int cl_ui_white = R.color.cl_ui_white;
    public static final int cl_white = R.color.cl_white;
    public static final int cl_ui_white_transparent = R.color.cl_ui_white_transparent;
    public static final int presto_controls_button_tint = R.color.presto_controls_button_tint;
    public static final int presto_controls_button_state_colors = R.color.presto_controls_button_state_colors;
    public static final int presto_controls_text_color = R.color.presto_controls_text_color;
    public static final int presto_controls_seekbar_secondary_progress_tint = R.color.presto_controls_seekbar_secondary_progress_tint;

    /**
     * A second group of IDs under other prefixes follows the same one-to-one copying from R.color.
     */
    public static final int exo_edit_mode_background_color = R.color.exo_edit_mode_background_color;
    public static final int exo_error_message_background_color = R.color.exo_error_message_background_color;
    public static final int notification_action_color_filter = R.color.notification_action_color_filter;
    public static final int notification_icon_bg_color = R.color.notification_icon_bg_color;
    public static final int notification_material_background_media_default_color = R.color.notification_material_background_media_default_color;
    public static final int primary_text_default_material_dark = R.color.primary_text_default_material_dark;
    public static final int ripple_material_light = R.color.ripple_material_light;
    public static final int secondary_text_default_material_dark = R.color.secondary_text_default_material_dark;
    public static final int secondary_text_default_material_light = R.color.secondary_text_default_material_light;

}
