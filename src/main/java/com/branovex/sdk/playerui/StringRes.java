/*
 * Republishes the library's string resource IDs as public static final int fields, each copied
 * from the matching R.string entry. A field holds only the identifier. The text comes from
 * Resources or Context.getString at run time, which picks the variant for the device's current
 * configuration, such as its locale. Code that shows a label or content description passes one of
 * these IDs there instead of embedding literal text.
 */
package com.branovex.sdk.playerui;

/**
 * Holds the string resource IDs of the library.
 */
public final class StringRes {
    /**
     * Field names mirror resource names one to one, so this one must change together with its
     * R.string entry or the build fails.
     */
    public static final int cl_ui_unkown_time_label = R.string.cl_ui_unkown_time_label;

    /**
     * Control descriptions under the exo_ prefix, followed by download, track selection and track
     * description texts. All are IDs, not strings, so concatenating one directly yields digits
     * rather than words.
     */
    public static final int exo_controls_fastforward_description = R.string.exo_controls_fastforward_description;
    public static final int exo_controls_next_description = R.string.exo_controls_next_description;
    public static final int exo_controls_pause_description = R.string.exo_controls_pause_description;
    public static final int exo_controls_play_description = R.string.exo_controls_play_description;
    public static final int exo_controls_previous_description = R.string.exo_controls_previous_description;
    public static final int exo_controls_repeat_all_description = R.string.exo_controls_repeat_all_description;
    public static final int exo_controls_repeat_off_description = R.string.exo_controls_repeat_off_description;
    public static final int exo_controls_repeat_one_description = R.string.exo_controls_repeat_one_description;
    public static final int exo_controls_rewind_description = R.string.exo_controls_rewind_description;
    public static final int exo_controls_shuffle_off_description = R.string.exo_controls_shuffle_off_description;
    public static final int exo_controls_shuffle_on_description = R.string.exo_controls_shuffle_on_description;
    public static final int exo_controls_stop_description = R.string.exo_controls_stop_description;
    public static final int exo_controls_vr_description = R.string.exo_controls_vr_description;
    public static final int exo_download_completed = R.string.exo_download_completed;
    public static final int exo_download_description = R.string.exo_download_description;
    public static final int exo_download_downloading = R.string.exo_download_downloading;
    public static final int exo_download_failed = R.string.exo_download_failed;
    public static final int exo_download_notification_channel_name = R.string.exo_download_notification_channel_name;
    public static final int exo_download_removing = R.string.exo_download_removing;
    public static final int exo_item_list = R.string.exo_item_list;
    public static final int exo_track_selection_title_audio = R.string.exo_track_selection_title_audio;
    /**
     * Audio, text and video track selection titles are separate entries, so each kind of track
     * list can be titled and translated on its own.
     */
    public static final int exo_track_selection_title_text = R.string.exo_track_selection_title_text;
    public static final int exo_track_selection_title_video = R.string.exo_track_selection_title_video;
    public static final int exo_track_selection_auto = R.string.exo_track_selection_auto;
    public static final int exo_track_selection_none = R.string.exo_track_selection_none;
    /**
     * Track labels such as bitrate and resolution are fetched the same way. If a resource contains
     * format placeholders, getString with format arguments must be used to fill them.
     */
    public static final int exo_track_bitrate = R.string.exo_track_bitrate;
    public static final int exo_track_resolution = R.string.exo_track_resolution;
    public static final int exo_track_mono = R.string.exo_track_mono;
    public static final int exo_track_stereo = R.string.exo_track_stereo;
    public static final int exo_track_surround = R.string.exo_track_surround;
    public static final int exo_track_surround_5_point_1 = R.string.exo_track_surround_5_point_1;
    public static final int exo_track_surround_7_point_1 = R.string.exo_track_surround_7_point_1;
    public static final int exo_track_unknown = R.string.exo_track_unknown;
    public static final int exo_track_role_alternate = R.string.exo_track_role_alternate;
    public static final int exo_track_role_supplementary = R.string.exo_track_role_supplementary;
    public static final int exo_track_role_commentary = R.string.exo_track_role_commentary;
    public static final int exo_track_role_closed_captions = R.string.exo_track_role_closed_captions;
    public static final int exo_controls_hide = R.string.exo_controls_hide;
    public static final int exo_controls_show = R.string.exo_controls_show;
    public static final int exo_controls_fullscreen_description = R.string.exo_controls_fullscreen_description;

    /**
     * The presto_ group covers control descriptions and selection dialog titles. The dialog
     * factories expect a resolved title string, not one of these IDs, because they store the title
     * with Bundle.putString.
     */
    public static final int presto_controls_text_unknown_time = R.string.presto_controls_text_unknown_time;
    public static final int presto_controls_fastforward_description = R.string.presto_controls_fastforward_description;
    public static final int presto_controls_next_description = R.string.presto_controls_next_description;
    public static final int presto_controls_rewind_description = R.string.presto_controls_rewind_description;
    public static final int presto_controls_previous_description = R.string.presto_controls_previous_description;
    public static final int presto_controls_play_pause_description = R.string.presto_controls_play_pause_description;
    public static final int presto_controls_subtitle_selection_dialog_title = R.string.presto_controls_subtitle_selection_dialog_title;
    public static final int presto_controls_language_selection_dialog_title = R.string.presto_controls_language_selection_dialog_title;
    public static final int presto_controls_quality_selection_dialog_title = R.string.presto_controls_quality_selection_dialog_title;
    public static final int presto_controls_scaling_selection_dialog_title = R.string.presto_controls_scaling_selection_dialog_title;
    public static final int presto_controls_select_audio_description = R.string.presto_controls_select_audio_description;
    public static final int presto_controls_select_video_description = R.string.presto_controls_select_video_description;
    public static final int presto_controls_select_subtitle_description = R.string.presto_controls_select_subtitle_description;
    public static final int presto_controls_select_crop_description = R.string.presto_controls_select_crop_description;
    /**
     * Skip and share descriptions follow. As with the rest, each is resolved to text for the
     * current configuration only when it is looked up.
     */
    public static final int presto_controls_skip_forward_description  = R.string.presto_controls_skip_forward_description;
    public static final int presto_controls_skip_backward_description  = R.string.presto_controls_skip_backward_description;
    public static final int presto_controls_share_description = R.string.presto_controls_share_description;
    /**
     * The final field sits outside the prefixed groups but is copied from R.string the same way.
     */
    public static final int status_bar_notification_info_overflow = R.string.status_bar_notification_info_overflow;

}
