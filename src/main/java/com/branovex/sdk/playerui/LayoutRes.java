/*
 * Republishes the library's layout resource IDs as public static final int fields, each copied
 * from the matching R.layout entry. Each value names a layout file to inflate, for instance with
 * LayoutInflater. It is not a view ID, so it cannot be passed to findViewById.
 */
package com.branovex.sdk.playerui;

/**
 * Holds the layout resource IDs of the library.
 */
public final class LayoutRes {
    /**
     * Controller and player view layouts under the cl_ and exo_ prefixes. Each inflation of one of
     * these builds a new view hierarchy.
     */
    public static final int cl_player_controller_view = R.layout.cl_player_controller_view;
    public static final int cl_player_controls_view_one_row = R.layout.cl_player_controls_view_one_row;
    public static final int exo_player_view = R.layout.exo_player_view;
    public static final int exo_playback_control_view = R.layout.exo_playback_control_view;
    public static final int exo_simple_player_view = R.layout.exo_simple_player_view;
    /**
     * exo_track_selection_dialog is still a layout ID. Any code using it must inflate it rather
     * than look it up among existing views.
     */
    public static final int exo_track_selection_dialog = R.layout.exo_track_selection_dialog;
    public static final int exo_list_divider = R.layout.exo_list_divider;
    public static final int exo_player_control_view = R.layout.exo_player_control_view;

    /**
     * Notification-named layouts. Like the rest, they are plain R.layout integers, and removing a
     * layout file from resources makes its line here fail to compile.
     */
    public static final int notification_action = R.layout.notification_action;
    public static final int notification_action_tombstone = R.layout.notification_action_tombstone;
    public static final int notification_template_custom_big = R.layout.notification_template_custom_big;
    public static final int notification_template_icon_group = R.layout.notification_template_icon_group;
    public static final int notification_template_part_chronometer = R.layout.notification_template_part_chronometer;
    public static final int notification_template_part_time = R.layout.notification_template_part_time;
    public static final int notification_media_action = R.layout.notification_media_action;
    public static final int notification_media_cancel_action = R.layout.notification_media_cancel_action;
    public static final int notification_template_big_media = R.layout.notification_template_big_media;
    public static final int notification_template_big_media_narrow = R.layout.notification_template_big_media_narrow;
    public static final int notification_template_lines_media = R.layout.notification_template_lines_media;
    public static final int notification_template_media = R.layout.notification_template_media;
    public static final int notification_template_big_media_custom = R.layout.notification_template_big_media_custom;
    public static final int notification_template_big_media_narrow_custom = R.layout.notification_template_big_media_narrow_custom;
    public static final int notification_template_media_custom = R.layout.notification_template_media_custom;

}
