/*
 * Gathers integer color resource IDs as named constants, so code can refer to them by name; the
 * values are resource IDs, not colors.
 */
package com.branovex.resources;

/**
 * The values are listed in ascending order, and since each is a compile-time constant, callers
 * must be recompiled when one changes.
 */
public final class ColorResources {
    public static final int cl_transparent = 0x7f060039;
    public static final int cl_white = 0x7f06003e;
    public static final int exo_edit_mode_background_color = 0x7f06007c;
    public static final int exo_error_message_background_color = 0x7f06007d;
    public static final int notification_action_color_filter = 0x7f0600cc;
    public static final int notification_icon_bg_color = 0x7f0600cd;
    public static final int notification_material_background_media_default_color = 0x7f0600ce;
    public static final int primary_text_default_material_dark = 0x7f0600d8;
    public static final int ripple_material_light = 0x7f0600df;
    public static final int secondary_text_default_material_dark = 0x7f0600e0;
    public static final int secondary_text_default_material_light = 0x7f0600e1;
}
