/*
 * Republishes the library's view and tag ID resources as public static final int fields, each
 * taken unchanged from the matching R.id entry. Code that looks up views, for example with
 * findViewById, can use these names instead of R directly. A lookup succeeds only when the layout
 * tags a view with the very same resource name, because each distinct name in R.id gets its own
 * distinct integer.
 */
package com.branovex.sdk.playerui;

/**
 * Holds the ID resources of the library.
 */
public final class IdRes {
    /**
     * IDs under the presto_ prefix, from the subtitle view through the seek bar, time labels and
     * selection buttons. Each value is the integer assigned at build time, so never hard-code the
     * number itself.
     */
    public static final int presto_exo_subtitle_view = R.id.presto_exo_subtitle_view;
    /**
     * surface_view and surfaceView, and likewise texture_view and textureView, are separate
     * resource names and therefore separate IDs. A view tagged with one is not found by looking up
     * the other.
     */
    public static final int surface_view = R.id.surface_view;
    public static final int surfaceView = R.id.surfaceView;
    public static final int texture_view = R.id.texture_view;
    public static final int textureView = R.id.textureView;
    public static final int spherical_gl_surface_view = R.id.spherical_gl_surface_view;
    public static final int presto_rewind_button = R.id.presto_rewind_button;
    public static final int presto_fastforward_button = R.id.presto_fastforward_button;
    public static final int presto_next_button = R.id.presto_next_button;
    public static final int presto_previous_button = R.id.presto_previous_button;
    public static final int presto_seek_bar = R.id.presto_seek_bar;
    public static final int presto_play_pause_button = R.id.presto_play_pause_button;
    public static final int presto_total_time = R.id.presto_total_time;
    public static final int presto_current_time = R.id.presto_current_time;
    public static final int presto_playback_speed_text = R.id.presto_playback_speed_text;
    public static final int presto_skip_back_button = R.id.presto_skip_back_button;
    public static final int presto_skip_forward_button = R.id.presto_skip_forward_button;
    public static final int presto_select_subtitle_button = R.id.presto_select_subtitle_button;
    public static final int presto_select_audio_button = R.id.presto_select_audio_button;
    public static final int presto_select_video_button = R.id.presto_select_video_button;
    public static final int presto_select_scale_button = R.id.presto_select_scale_button;

    /**
     * Another group copied without change, carrying names with exo_ and notification-style
     * prefixes. The rule of one field per R.id entry still holds.
     */
    public static final int exo_controller = R.id.exo_controller;
    public static final int exo_controller_placeholder = R.id.exo_controller_placeholder;
    public static final int exo_duration = R.id.exo_duration;
    public static final int exo_position = R.id.exo_position;
    public static final int exo_progress = R.id.exo_progress;
    public static final int exo_progress_placeholder = R.id.exo_progress_placeholder;
    public static final int action0 = R.id.action0;
    public static final int action_container = R.id.action_container;
    public static final int action_divider = R.id.action_divider;
    public static final int action_image = R.id.action_image;
    public static final int action_text = R.id.action_text;
    public static final int actions = R.id.actions;
    public static final int cancel_action = R.id.cancel_action;
    public static final int chronometer = R.id.chronometer;
    public static final int end_padder = R.id.end_padder;
    public static final int icon = R.id.icon;
    public static final int info = R.id.info;
    public static final int line1 = R.id.line1;
    public static final int line3 = R.id.line3;
    public static final int media_actions = R.id.media_actions;
    public static final int notification_background = R.id.notification_background;
    public static final int notification_main_column = R.id.notification_main_column;
    public static final int notification_main_column_container = R.id.notification_main_column_container;
    public static final int right_icon = R.id.right_icon;
    public static final int right_side = R.id.right_side;
    public static final int status_bar_latest_event_content = R.id.status_bar_latest_event_content;
    public static final int text = R.id.text;
    public static final int text2 = R.id.text2;
    public static final int time = R.id.time;
    public static final int title = R.id.title;
    public static final int blocking = R.id.blocking;

    /**
     * Further exo_ IDs and position names such as bottom, top, left and right. These are ordinary
     * R.id integers like every other field here.
     */
    public static final int exo_vr = R.id.exo_vr;
    public static final int exo_ad_overlay = R.id.exo_ad_overlay;
    public static final int exo_artwork = R.id.exo_artwork;
    public static final int exo_buffering = R.id.exo_buffering;
    public static final int exo_content_frame = R.id.exo_content_frame;
    public static final int exo_error_message = R.id.exo_error_message;
    public static final int exo_next = R.id.exo_next;
    public static final int exo_overlay = R.id.exo_overlay;
    public static final int exo_pause = R.id.exo_pause;
    public static final int exo_play = R.id.exo_play;
    public static final int exo_repeat_toggle = R.id.exo_repeat_toggle;
    public static final int exo_shuffle = R.id.exo_shuffle;
    public static final int exo_shutter = R.id.exo_shutter;
    public static final int exo_subtitles = R.id.exo_subtitles;
    public static final int exo_track_selection_view = R.id.exo_track_selection_view;
    public static final int bottom = R.id.bottom;
    /**
     * fit, fill, zoom and the fixed_ names hold R.id integers, not small option numbers such as
     * the 0 to 2 scaling indexes used by ScalingModeDialog, so the two kinds of value must not be
     * mixed.
     */
    public static final int fit = R.id.fit;
    public static final int fill = R.id.fill;
    public static final int fixed_height = R.id.fixed_height;
    public static final int fixed_width = R.id.fixed_width;
    public static final int left = R.id.left;
    public static final int none = R.id.none;
    public static final int right = R.id.right;
    public static final int top = R.id.top;
    public static final int zoom = R.id.zoom;
    public static final int video_decoder_gl_surface_view = R.id.video_decoder_gl_surface_view;
    public static final int exo_prev = R.id.exo_prev;
    public static final int exo_rew = R.id.exo_rew;
    public static final int exo_ffwd = R.id.exo_ffwd;


    /**
     * The last group also holds plain R.id identifiers, even though several names read like option
     * values or tags. Treat each one strictly as a resource ID.
     */
    public static final int async = R.id.async;
    public static final int never = R.id.never;
    public static final int when_playing = R.id.when_playing;
    public static final int always = R.id.always;
    public static final int forever = R.id.forever;
    public static final int normal = R.id.normal;
    public static final int italic = R.id.italic;
    public static final int start = R.id.start;
    public static final int end = R.id.end;
    public static final int icon_group = R.id.icon_group;
    /**
     * The tag_ entries are IDs as well. When one is used as a key for View.setTag(int, Object),
     * Android requires an application resource ID, and an R.id value satisfies that.
     */
    public static final int tag_transition_group = R.id.tag_transition_group;
    public static final int tag_unhandled_key_event_manager = R.id.tag_unhandled_key_event_manager;
    public static final int tag_unhandled_key_listeners = R.id.tag_unhandled_key_listeners;
}
