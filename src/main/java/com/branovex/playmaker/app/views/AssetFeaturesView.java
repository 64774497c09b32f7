/*
 * A panel of radio buttons and icons that shows an Asset's playback features: live or on-demand,
 * video codec, protection, subtitles, multiple audio tracks and stream format. Constructors that
 * receive XML attributes read the style flags first, because init chooses the layout from
 * horizontal, inflates it into this view and then binds the widgets. After that, updateFromAsset
 * checks the matching buttons and shows or hides the icons according to hideIcons. Every bound
 * widget is made non-focusable, so the panel only displays state.
 */
package com.branovex.playmaker.app.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.branovex.playmaker.app.R;
import com.branovex.playmaker.app.Styleables;
import com.branovex.playmaker.app.data.Asset;

public class AssetFeaturesView extends LinearLayout {

    /**
     * These flags come from the AssetFeaturesView styleable. They stay false when the view is
     * built with only a Context.
     */
    boolean horizontal;
    boolean legacyLayout;
    boolean hideIcons;
    /**
     * The paired options vod/live, drm/clear, subtitles/noSubtitles and multiAudio/noMultiAudio
     * are always set as complements. The codec and format buttons are set individually, each by
     * its own test.
     */
    @Bind(R.id.vod)
    RadioButton vod;
    @Bind(R.id.live)
    RadioButton live;
    @Bind(R.id.h264)
    RadioButton h264;
    @Bind(R.id.h265)
    RadioButton h265;
    @Bind(R.id.vp9)
    RadioButton vp9;
    @Bind(R.id.v_other)
    RadioButton vOther;
    @Bind(R.id.drm)
    RadioButton drm;
    @Bind(R.id.clear)
    RadioButton clear;
    @Bind(R.id.subtitles)
    RadioButton subtitles;
    @Bind(R.id.nosubs)
    RadioButton noSubtitles;
    @Bind(R.id.multi_audio)
    RadioButton multiAudio;
    @Bind(R.id.nomulti_audio)
    RadioButton noMultiAudio;
    @Bind(R.id.dash)
    RadioButton dash;
    @Bind(R.id.smooth)
    RadioButton smooth;
    @Bind(R.id.hls)
    RadioButton hls;
    @Bind(R.id.mp4)
    RadioButton mp4;

    @Bind(R.id.img_vod)
    ImageView imgVod;
    @Bind(R.id.img_sub)
    ImageView imgSub;
    @Bind(R.id.img_drm)
    ImageView imgDrm;
    @Bind(R.id.img_multilang)
    ImageView imgMultilang;
    @Bind(R.id.img_codec)
    ImageView imgCodec;
    @Bind(R.id.img_type)
    ImageView imgType;


    /**
     * Without attributes the flags keep their false defaults, so the vertical layout is used and
     * the icons are shown.
     */
    public AssetFeaturesView(Context context) {
        super(context);
        init(context);
    }

    public AssetFeaturesView(Context c, AttributeSet attrs) {
        super(c, attrs);

        // This must run before init, because init reads horizontal to choose which layout to
        // inflate.
        readStyleAttributes(c, attrs);
        init(c);

    }

    public AssetFeaturesView(Context c, AttributeSet attrs, int defStyle) {
        super(c, attrs, defStyle);

        readStyleAttributes(c, attrs);
        init(c);
    }

    private void init(Context c) {

        LayoutInflater vi = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int res;

            res = horizontal ? R.layout.view_asset_features_horizontal : R.layout.view_asset_features;

        vi.inflate(res, this);
        // Binding after inflation fills the @Bind fields; they are null until this call.
        ButterKnife.bind(this, this);

        // In the layout editor, a sample asset with subtitles, h264 and dash fills the options so
        // the preview shows checked buttons.
        if (isInEditMode()) {
            Asset asset = new Asset();
            asset.subtitles = true;
            asset.codec = "h264";
            asset.contentType = "dash";
            updateFromAsset(asset);
        }
        // Clears both key and touch focus on every bound widget, so focus passes over the panel.
        disableFocus(vod, live, h264, h265, vp9, vOther, drm, clear, subtitles, noSubtitles, multiAudio, noMultiAudio, dash, smooth, hls, mp4, imgVod, imgSub, imgDrm, imgMultilang, imgCodec, imgType);
    }

    private void readStyleAttributes(Context c, AttributeSet attrs) {
        Resources.Theme theme = c.getTheme();
        // Values are read by index into the styleable: 0 is hideIcons, 1 is horizontal and 2 is
        // legacyLayout. Each defaults to false when the attribute is absent.
        TypedArray a = theme.obtainStyledAttributes(attrs, Styleables.AssetFeaturesView, 0, 0);

        horizontal = a.getBoolean(1, false);
        legacyLayout = a.getBoolean(2, false);
        hideIcons = a.getBoolean(0, false);

    }

    /**
     * Checks or unchecks a single option and then requests a new layout pass.
     */
    private void setOption(RadioButton option, boolean checked) {
        option.setChecked(checked);
        option.requestLayout();
    }

    private void disableFocus(View... views) {
        for (View v: views) {
            v.setFocusable(false);
            v.setFocusableInTouchMode(false);
        }
    }

    /**
     * A null asset leaves the current state as it is. Otherwise all sixteen options are rewritten,
     * so no check left over from a previous asset survives.
     */
    public void updateFromAsset(Asset asset) {
        if (asset != null) {

            setOption(vod, !asset.live);
            setOption(live, asset.live);

            boolean isH264 = asset.isVideoCodec("h264");
            boolean isH265 = asset.isVideoCodec("h265");
            boolean isVp9 = asset.isVideoCodec("vp-9");
            setOption(h264, isH264);
            setOption(h265, isH265);
            setOption(vp9, isVp9);
            // vOther is checked only when none of the three known codec tests match. An asset with
            // any other codec therefore shows vOther checked and the other three cleared.
            setOption(vOther, !(isH264 || isH265 || isVp9));

            setOption(drm, asset.isProtected());
            setOption(clear, !asset.isProtected());
            setOption(subtitles, asset.subtitles);
            setOption(noSubtitles, !asset.subtitles);
            setOption(multiAudio, asset.multiAudio);
            setOption(noMultiAudio, !asset.multiAudio);

            // The formats have no catch-all button, so an asset that matches none of the four
            // leaves all of them unchecked.
            boolean isDash = asset.isType("dash");
            boolean isSmooth = asset.isType("Smooth Streaming");
            boolean isHls = asset.isType("hls");
            boolean isMp4 = asset.isType("mp4");
            setOption(dash, isDash);
            setOption(smooth, isSmooth);
            setOption(hls, isHls);
            setOption(mp4, isMp4);

            // The same hideIcons flag is applied to all six icons.
            imgVod.setVisibility(hideIcons ? GONE : VISIBLE);
            imgSub.setVisibility(hideIcons ? GONE : VISIBLE);
            imgDrm.setVisibility(hideIcons ? GONE : VISIBLE);
            imgMultilang.setVisibility(hideIcons ? GONE : VISIBLE);
            imgCodec.setVisibility(hideIcons ? GONE : VISIBLE);

            imgType.setVisibility(hideIcons ? GONE : VISIBLE);

            requestLayout();
        }

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }
}
