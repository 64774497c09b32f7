/*
 * Publishes a table of named int identifiers as public static final fields and has no behaviour
 * beyond their values. Every field but one is set inline. presto_default_thumbnail_view is a blank
 * final set in the static initializer. The values rise in declaration order, and that one fits
 * between its neighbours.
 */
package com.branovex.thumbnail;

/**
 * Holds only constants and one static initializer, with no methods.
 */
public final class IdResources {

    /**
     * Fields initialised inline with a literal are compile-time constants, so javac copies their
     * values into each referring class. Changing one here needs those classes recompiled too, or
     * they keep the old number.
     */
    public static final int action0 = 2131296300;
    public static final int action_container = 2131296308;
    public static final int action_divider = 2131296310;
    public static final int action_image = 2131296311;
    public static final int action_text = 2131296319;
    public static final int actions = 2131296320;
    public static final int always = 2131296328;
    public static final int async = 2131296329;
    public static final int blocking = 2131296339;
    public static final int bottom = 2131296340;
    public static final int cancel_action = 2131296356;
    public static final int chronometer = 2131296369;
    public static final int end = 2131296424;
    public static final int end_padder = 2131296425;
    /**
     * The exo_ fields run on consecutive values from 2131296429 to 2131296452, one per field in
     * this order.
     */
    public static final int exo_ad_overlay = 2131296429;
    public static final int exo_artwork = 2131296430;
    public static final int exo_buffering = 2131296431;
    public static final int exo_content_frame = 2131296432;
    public static final int exo_controller = 2131296433;
    public static final int exo_controller_placeholder = 2131296434;
    public static final int exo_duration = 2131296435;
    public static final int exo_error_message = 2131296436;
    public static final int exo_ffwd = 2131296437;
    public static final int exo_next = 2131296438;
    public static final int exo_overlay = 2131296439;
    public static final int exo_pause = 2131296440;
    public static final int exo_play = 2131296441;
    public static final int exo_position = 2131296442;
    public static final int exo_prev = 2131296443;
    public static final int exo_progress = 2131296444;
    public static final int exo_progress_placeholder = 2131296445;
    public static final int exo_repeat_toggle = 2131296446;
    public static final int exo_rew = 2131296447;
    public static final int exo_shuffle = 2131296448;
    public static final int exo_shutter = 2131296449;
    public static final int exo_subtitles = 2131296450;
    public static final int exo_track_selection_view = 2131296451;
    public static final int exo_vr = 2131296452;
    public static final int fill = 2131296461;
    public static final int fit = 2131296466;
    public static final int fixed_height = 2131296469;
    public static final int fixed_width = 2131296470;
    public static final int forever = 2131296471;
    public static final int icon = 2131296486;
    public static final int icon_group = 2131296487;
    public static final int info = 2131296499;
    public static final int italic = 2131296501;
    public static final int left = 2131296508;
    public static final int line1 = 2131296510;
    public static final int line3 = 2131296511;
    public static final int media_actions = 2131296527;
    public static final int never = 2131296581;
    public static final int none = 2131296585;
    public static final int normal = 2131296586;
    public static final int notification_background = 2131296589;
    public static final int notification_main_column = 2131296590;
    public static final int notification_main_column_container = 2131296591;
    /**
     * Declared without an initializer, so this blank final must be assigned exactly once in the
     * static block below. The compiler rejects a class that leaves it unset or sets it twice.
     */
    public static final int presto_default_thumbnail_view;
    public static final int presto_exo_subtitle_view = 2131296622;
    public static final int right = 2131296651;
    public static final int right_icon = 2131296652;
    public static final int right_side = 2131296653;
    public static final int spherical_gl_surface_view = 2131296700;
    public static final int start = 2131296709;
    public static final int status_bar_latest_event_content = 2131296712;
    /**
     * surfaceView and surface_view, like textureView and texture_view, are separate fields with
     * different values, so a caller must use the exact name.
     */
    public static final int surfaceView = 2131296719;
    public static final int surface_view = 2131296720;
    public static final int tag_transition_group = 2131296728;
    public static final int tag_unhandled_key_event_manager = 2131296729;
    public static final int tag_unhandled_key_listeners = 2131296730;
    public static final int text = 2131296731;
    public static final int text2 = 2131296732;
    public static final int textureView = 2131296749;
    public static final int texture_view = 2131296750;
    public static final int time = 2131296752;
    public static final int title = 2131296757;
    public static final int top = 2131296762;
    public static final int video_decoder_gl_surface_view = 2131296799;
    public static final int when_playing = 2131296806;
    public static final int zoom = 2131296811;

    static {
        // Assigned here rather than inline, so the value is not a constant expression. Other
        // classes read it at run time, reading it triggers this class's initialisation, and it
        // cannot be used as a switch case label.
        presto_default_thumbnail_view = 2131296621;
    }
}
