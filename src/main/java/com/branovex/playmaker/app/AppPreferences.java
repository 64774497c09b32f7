/*
 * Reads and writes the app's settings in a SharedPreferences store, turning each resource id into
 * its key text through getString. Most getters read on demand and return a fixed fallback when the
 * key is absent. Numeric settings kept as strings pass through getFloat and getInt, which fall
 * back on missing or unparsable text, while getAnalyticsType and getViewType parse directly.
 * getSubtitleStyle combines many of these reads into one SubtitleStyle through a builder. Setters
 * use apply(), which updates the in-memory values at once and writes to disk in the background.
 */
package com.branovex.playmaker.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.preference.PreferenceManager;

import com.branovex.android.PlayerSDK;
import com.branovex.android.subtitles.SubtitleFonts;
import com.branovex.android.subtitles.SubtitleStyle;
import com.branovex.debug.DebugPlugin;
import com.branovex.tracing.Tracer;

public class AppPreferences {

    /**
     * Assigned only by the constructors; every getter and setter reads or edits through this
     * store.
     */
    private SharedPreferences preferences;
    private final Resources resources;

    /**
     * Uses the app's default shared preferences file for the given context.
     */
    public AppPreferences(Context context) {
        this.resources = context.getResources();
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Reads the same resource-named keys from the supplied store instead of the default file.
     */
    public AppPreferences(Context context, SharedPreferences preferences) {
        this.resources = context.getResources();
        this.preferences = preferences;
    }

    /**
     * Reads the value as text and parses it. A missing key gives defaut, and so does text that is
     * not a float, such as "abc"; "0.75" gives 0.75f.
     */
    private float getFloat(int id, float defaut) {
        String value = preferences.getString(getString(id), null);
        if (value == null) return defaut;
        try {
            return Float.parseFloat(value);
        } catch (NumberFormatException nfe) {
            return defaut;
        }
    }

    /**
     * Same pattern as getFloat: "12" gives 12, while "1.5" gives defaut because parseInt rejects a
     * decimal point.
     */
    private int getInt(int id, int defaut) {
        String value = preferences.getString(getString(id), null);
        if (value == null) return defaut;
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException nfe) {
            return defaut;
        }
    }

    /**
     * A missing key reads as "Default" and returns null, which callers treat as "leave the
     * builder's color alone". "0" is matched before parseColor and returns 0, fully transparent
     * black. Any other text goes to Color.parseColor, which accepts forms like "#RRGGBB" or
     * "#AARRGGBB" and throws IllegalArgumentException on text it cannot read.
     */
    private Integer getColor(int id) {
        String color = preferences.getString(getString(id), "Default");
        if (color.equals("Default")) {
            return null;
        } else {
            if (color.equals("0")) {
                return 0;
            } else {
                return Color.parseColor(color);
            }
        }
    }

    /**
     * Turns a string resource id into the preference key text used by every lookup in this class.
     */
    private String getString(int resource) {
        return resources.getString(resource);
    }

    public boolean isShowMonitor() {
        return preferences.getBoolean(getString(R.string.prefs_playback_show_monitor_key), false);
    }

    public boolean isPlaylistEnabled() {
        return preferences.getBoolean(getString(R.string.prefs_playback_playlist_key), false);

    }

    public boolean isPlaylistNextOnError() {
        return preferences.getBoolean(getString(R.string.prefs_playback_playlist_next_on_error_key), false);
    }

    public boolean isPlaylistThreshold() {
        return preferences.getBoolean(getString(R.string.prefs_playback_playlist_threshold_key), false);
    }

    public boolean isPrescanDash() {
        return preferences.getBoolean(getString(R.string.prefs_general_prescan_dash_key), false);
    }

    public boolean isBranovexLogoShown() {
        return preferences.getBoolean(getString(R.string.prefs_ui_show_branovex_logo_key), false);

    }

    public boolean isShowMeta() {
        return preferences.getBoolean(getString(R.string.prefs_general_show_meta_key), false);

    }

    /**
     * Defaults to true, unlike most flags here, which default to false.
     */
    public boolean isMimeInMenu() {
        return preferences.getBoolean(getString(R.string.prefs_general_mime_in_menu_key),
                true);
    }

    public boolean isUseService() {
        return preferences.getBoolean(getString(R.string.prefs_general_use_service_key),
                false);

    }

    public boolean isWidevineL3() {
        return preferences.getBoolean(getString(R.string.prefs_playback_widevine_l3_key), false);
    }

    /**
     * Returns the subtitle style built from the preferences.
     */
    public SubtitleStyle getSubtitleStyle(Context context) {
        // When this flag is set, the style comes from the builder's system defaults and every
        // other subtitle key below is ignored.
        boolean systemDefaults = preferences.getBoolean(getString(R.string.prefs_subtitle_system_key), false);
        if (systemDefaults) {
            return SubtitleStyle.Builder.from(context, true).build();
        } else {
            SubtitleStyle.Builder builder = SubtitleStyle.Builder.from(context, false);

            // displayArea
            boolean canvasArea = preferences.getBoolean(getString(R.string.prefs_subtitle_canvas_area_key), false);
            builder.setDrawOnCanvasArea(canvasArea);

            // font
            int font = getInt(R.string.prefs_subtitle_font_key, 0);
            // The stored integer is an index handed to SubtitleFonts; index 0 is used when nothing
            // is stored.
            builder.setTypeface(SubtitleFonts.getTypeface(font, context));

            // font scale
            float scale = getFloat(R.string.prefs_subtitle_font_scale_key, 1.0f);
            builder.setFontScale(scale);

            // font size
            int size = getInt(R.string.prefs_subtitle_font_size_key, 0);
            // The second argument is true only for a non-zero size. A stored "24" gives (24,
            // true); a missing key gives (0, false).
            builder.setFontSize(size, size != 0);

            // foreground color
            Integer foreColor = getColor(R.string.prefs_subtitle_foreground_color_key);
            if (foreColor != null) {
                // Colors are passed on only when one was chosen. A null from getColor leaves the
                // builder's own foreground color in place.
                builder.setForegroundColor(foreColor, true);
            }

            // text opacity
            if (foreColor != null && Color.alpha(foreColor) > 0) {
                float opacity = getFloat(R.string.prefs_subtitle_text_opacity_key, 1.0f);
                builder.setForegroundOpacity(opacity);
            }

            // edge type
            int edgeTypeSetting = getInt(R.string.prefs_subtitle_edge_type_key, SubtitleStyle.DEFAULT_EDGE_TYPE);
            // The flag is true only when the stored value differs from DEFAULT_EDGE_TYPE, which is also the value
            // used when nothing is stored.
            builder.setEdgeType(edgeTypeSetting, edgeTypeSetting != SubtitleStyle.DEFAULT_EDGE_TYPE);

            // edge color
            Integer edgeColor = getColor(R.string.prefs_subtitle_edge_color_key);
            if (edgeColor != null) {
                builder.setEdgeColor(edgeColor.intValue(), true);
            }

            // edge thickness
            int edgeThickness = getInt(R.string.prefs_subtitle_edge_thickness_key, 0);
            // Follows the same rule as the font size: 0, whether stored or the fallback, goes in
            // with a false flag.
            builder.setEdgeThickness(edgeThickness, edgeThickness != 0);

            // edge blur radius
            int edgeBlurRadius = getInt(R.string.prefs_subtitle_edge_blur_radius_key, 0);
            builder.setEdgeBlurRadius(edgeBlurRadius, edgeBlurRadius != 0);

            // background color
            Integer backgroundColor = getColor(R.string.prefs_subtitle_background_color_key);
            if (backgroundColor != null) {
                builder.setBackgroundColor(backgroundColor.intValue(), true);
            }

            // background opacity
            if (backgroundColor != null && Color.alpha(backgroundColor) > 0) {
                // Same gating as the text opacity: read only when a background color with non-zero
                // alpha was chosen.
                float backgroundOpacity = getFloat(R.string.prefs_subtitle_background_opacity_key, 1.0f);
                builder.setBackgroundOpacity(backgroundOpacity);
            }

            // window color
            Integer windowColor = getColor(R.string.prefs_subtitle_window_color_key);
            if (windowColor != null) {
                builder.setWindowColor(windowColor, true);
            }

            // window opacity
            if (windowColor != null && Color.alpha(windowColor) > 0) {
                // Read only for a chosen window color whose alpha is above zero.
                float windowOpacity = getFloat(R.string.prefs_subtitle_window_opacity_key, 1.0f);
                builder.setWindowOpacity(windowOpacity);
            }

            // region color
            Integer regionColor = getColor(R.string.prefs_subtitle_region_color_key);
            if (regionColor != null) {
                builder.setRegionColor(regionColor, true);
            }

            // region opacity
            if (regionColor != null && Color.alpha(regionColor) > 0) {
                // Read only for a chosen region color whose alpha is above zero.
                float regionOpacity = getFloat(R.string.prefs_subtitle_region_opacity_key, 1.0f);
                builder.setRegionOpacity(regionOpacity);
            }

            // margins: top, bottom, left, right
            builder.setTopMargin(getInt(R.string.prefs_subtitle_top_margin_key, 0));
            builder.setBottomMargin(getInt(R.string.prefs_subtitle_bottom_margin_key, 0));
            builder.setLeftMargin(getInt(R.string.prefs_subtitle_left_margin_key, 0));
            builder.setRightMargin(getInt(R.string.prefs_subtitle_right_margin_key, 0));

            int imageScale = getInt(R.string.prefs_subtitle_image_scale_key, 0);
            // The stored integer goes to the builder unchanged, with 0 when nothing is stored.
            builder.setImageScalingMode(imageScale);

            return builder.build();
        }
    }

    public String getImaTag() {
        return preferences.getString(getString(R.string.prefs_ads_ima_tag_key), null);
    }

    public void setViewFragment(int position) {
        preferences.edit().putInt(getString(R.string.prefs_view_fragment_key), position).apply();
    }

    public void setDrmSelection(String name) {
        preferences.edit().putString(getString(R.string.prefs_playback_drm_selection_key), name).apply();
    }

    public void setDrmTodayMobile(boolean value) {
        preferences.edit().putBoolean(getString(R.string.prefs_drmtoday_mobile_key), value).apply();
    }



    public int getAnalyticsType() {
        // Unlike getInt, this parses without a catch, so stored text that is not an integer throws
        // NumberFormatException to the caller.
        String value = preferences.getString(getString(R.string.prefs_general_analytics_key), "0");
        return Integer.parseInt(value);
    }

    public void setVideoQuality(String quality) {
        preferences.edit().putString(getString(R.string.prefs_playback_video_quality_key), quality).apply();
    }


    public void setLoop(boolean value) {
        preferences.edit().putBoolean(getString(R.string.prefs_playback_loop_key), value).apply();
    }

    public DebugPlugin.ChartPosition getOverlayPosition() {
        // Maps the stored display text to a chart position. Both the default "Fullscreen" and any
        // text that is not listed give Fullscreen.
        String value = preferences.getString(
                getString(R.string.prefs_general_debug_everlay_position_key), "Fullscreen");
        switch (value) {
            case "Left top":
                return DebugPlugin.ChartPosition.LeftTop;
            case "Left bottom":
                return DebugPlugin.ChartPosition.LeftBottom;
            case "Right top":
                return DebugPlugin.ChartPosition.RightTop;
            case "Right bottom":
                return DebugPlugin.ChartPosition.RightBottom;
            case "Fullscreen":
                return DebugPlugin.ChartPosition.Fullscreen;
            default:
                return DebugPlugin.ChartPosition.Fullscreen;
        }
    }

    public void setUsername(String name) {
        // The name goes to Tracer under "username" as well as being saved in the preferences.
        Tracer.setString("username", name);
        preferences.edit().putString(getString(R.string.prefs_app_username_key), name).apply();
    }

    public void setShowMonitor(boolean value) {
        preferences.edit().putBoolean(getString(R.string.prefs_playback_show_monitor_key), value).apply();
    }

    public String getDrmSessionId() {
        return preferences.getString(getString(R.string.prefs_playback_drm_sessionid_key), "default");
    }

    public String getDrmUser() {
        return preferences.getString(getString(R.string.prefs_playback_drm_user_key), "purchase");
    }

    public String getFbs() {
        return preferences.getString(getString(R.string.prefs_playback_fbs_key), "Auto");
    }

    public String getDrmSelection() {
        return preferences.getString(getString(R.string.prefs_playback_drm_selection_key), "Auto");
    }

    public String getVideoCodecFilter() {
        return preferences.getString(getString(R.string.prefs_playback_video_codec_filter_key),
                "None");

    }

    public String getVideoQuality() {
        return preferences.getString(getString(R.string.prefs_playback_video_quality_key), "Auto");

    }

    public String getVideoSizeFilter() {
        return preferences.getString(getString(R.string.prefs_playback_video_size_filter_key),"Auto");
    }

    public String getUsername() {
        return preferences.getString(getString(R.string.prefs_app_username_key), null);
    }

    /**
     * Reads an int written by setViewFragment with putInt, not a string like getViewType.
     */
    public int getViewFragment () {
        return preferences.getInt(getString(R.string.prefs_view_fragment_key), 0);
    }

    public int getViewType () {
        // Parses without a catch, so text that is not an integer throws NumberFormatException.
        String value = preferences.getString(getString(R.string.prefs_general_view_type_key), "0");
        return Integer.parseInt(value);
    }


    public boolean isAnimateSubtitles() {
        return preferences.getBoolean(getString(R.string.prefs_ui_animate_subtitles_key), false);

    }

    public boolean isDisableAudio() {
        return preferences.getBoolean(getString(R.string.prefs_playback_disable_audio_key), false);

    }

    public boolean isBackgroundPlayback() {
        return preferences.getBoolean(getString(R.string.prefs_general_background_playback_key),
                false);
    }

    public boolean isClSubtitles() {
        return preferences.getBoolean(getString(R.string.prefs_general_cl_subtitles_key), true);
    }

    public boolean isDrmTodayMobile() {
        return preferences.getBoolean(getString(R.string.prefs_drmtoday_mobile_key), false);

    }

    public boolean isDebugOverlay() {
        return preferences.getBoolean(getString(R.string.prefs_general_debug_overlay_key), false);

    }

    public boolean isOfflineKeys() {
        return preferences.getBoolean(getString(R.string.prefs_general_offline_keys_key), false);

    }

    public boolean isImaEnabled() {
        return preferences.getBoolean(getString(R.string.prefs_playback_ima_key), false);
    }

    public boolean isOkHttp() {
        return preferences.getBoolean(getString(R.string.prefs_general_okhttp_key), false);

    }

    public boolean isOmaHd() {
        return preferences.getBoolean(getString(R.string.prefs_playback_oma_hd_key), false);

    }

    public boolean isKeyFrameWorkaround() {
        // With no stored value, the default comes from PlayerSDK.defaultSyncFrameWorkaround rather
        // than a fixed literal.
        return preferences.getBoolean(getString(R.string.prefs_playback_key_frame_workaround_key),
                PlayerSDK.defaultSyncFrameWorkaround);

    }
    public boolean isLoop() {
        return preferences.getBoolean(getString(R.string.prefs_playback_loop_key), false);

    }

    public boolean isMergeVideo() {
        // Defaults to true when nothing is stored.
        return preferences.getBoolean(getString(R.string.prefs_playback_merge_video_key), true);
    }
}
