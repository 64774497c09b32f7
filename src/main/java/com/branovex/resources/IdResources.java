/*
 * Gathers integer view ID resources as named constants, so layout and view code can find views by
 * name. The values are strictly ascending, which also matches the alphabetical order of the names,
 * so no two constants share a value. Keeping that order when adding an entry makes a duplicate
 * easy to spot.
 */
package com.branovex.resources;

/**
 * Every field is a public static final int compile-time constant, so javac copies the value into
 * each class that reads it. A changed value reaches only the callers that are compiled again.
 */
public final class IdResources {
    public static final int action0 = 0x7f09002c;
    public static final int action_container = 0x7f090034;
    public static final int action_divider = 0x7f090036;
    public static final int action_image = 0x7f090037;
    public static final int action_text = 0x7f09003f;
    public static final int actions = 0x7f090040;
    public static final int always = 0x7f090048;
    public static final int async = 0x7f090049;
    public static final int blocking = 0x7f090053;
    public static final int bottom = 0x7f090054;
    public static final int cancel_action = 0x7f090064;
    public static final int chronometer = 0x7f090071;
    public static final int end = 0x7f0900a8;
    public static final int end_padder = 0x7f0900a9;
    public static final int exo_ad_overlay = 0x7f0900ad;
    public static final int exo_artwork = 0x7f0900ae;
    public static final int exo_buffering = 0x7f0900af;
    public static final int exo_content_frame = 0x7f0900b0;
    public static final int exo_controller = 0x7f0900b1;
    public static final int exo_controller_placeholder = 0x7f0900b2;
    public static final int exo_duration = 0x7f0900b3;
    public static final int exo_error_message = 0x7f0900b4;
    public static final int exo_ffwd = 0x7f0900b5;
    public static final int exo_next = 0x7f0900b6;
    public static final int exo_overlay = 0x7f0900b7;
    public static final int exo_pause = 0x7f0900b8;
    public static final int exo_play = 0x7f0900b9;
    public static final int exo_position = 0x7f0900ba;
    public static final int exo_prev = 0x7f0900bb;
    public static final int exo_progress = 0x7f0900bc;
    public static final int exo_progress_placeholder = 0x7f0900bd;
    public static final int exo_repeat_toggle = 0x7f0900be;
    public static final int exo_rew = 0x7f0900bf;
    public static final int exo_shuffle = 0x7f0900c0;
    public static final int exo_shutter = 0x7f0900c1;
    public static final int exo_subtitles = 0x7f0900c2;
    public static final int exo_track_selection_view = 0x7f0900c3;
    public static final int exo_vr = 0x7f0900c4;
    public static final int fill = 0x7f0900cd;
    public static final int fit = 0x7f0900d2;
    public static final int fixed_height = 0x7f0900d5;
    public static final int fixed_width = 0x7f0900d6;
    public static final int forever = 0x7f0900d7;
    public static final int icon = 0x7f0900e6;
    public static final int icon_group = 0x7f0900e7;
    public static final int info = 0x7f0900f3;
    public static final int italic = 0x7f0900f5;
    public static final int left = 0x7f0900fc;
    public static final int line1 = 0x7f0900fe;
    public static final int line3 = 0x7f0900ff;
    public static final int media_actions = 0x7f09010f;
    public static final int never = 0x7f090145;
    public static final int none = 0x7f090149;
    public static final int normal = 0x7f09014a;
    public static final int notification_background = 0x7f09014d;
    public static final int notification_main_column = 0x7f09014e;
    public static final int notification_main_column_container = 0x7f09014f;
    /**
     * Like the other IDs, this one is just a number to look up; the class holds no view or layout
     * logic.
     */
    public static final int presto_exo_subtitle_view = 0x7f09016e;
    public static final int right = 0x7f09018b;
    public static final int right_icon = 0x7f09018c;
    public static final int right_side = 0x7f09018d;
    public static final int spherical_gl_surface_view = 0x7f0901bc;
    public static final int start = 0x7f0901c5;
    public static final int status_bar_latest_event_content = 0x7f0901c8;
    /**
     * surfaceView and surface_view are separate constants with different values, so using the
     * wrong spelling looks up a different view.
     */
    public static final int surfaceView = 0x7f0901cf;
    public static final int surface_view = 0x7f0901d0;
    public static final int tag_transition_group = 0x7f0901d8;
    public static final int tag_unhandled_key_event_manager = 0x7f0901d9;
    public static final int tag_unhandled_key_listeners = 0x7f0901da;
    public static final int text = 0x7f0901db;
    public static final int text2 = 0x7f0901dc;
    /**
     * textureView and texture_view are likewise separate constants with different values, and
     * mixing them up finds a different view or none.
     */
    public static final int textureView = 0x7f0901ed;
    public static final int texture_view = 0x7f0901ee;
    public static final int time = 0x7f0901f0;
    public static final int title = 0x7f0901f5;
    public static final int top = 0x7f0901fa;
    public static final int video_decoder_gl_surface_view = 0x7f09021f;
    public static final int when_playing = 0x7f090226;
    public static final int zoom = 0x7f09022b;
}
