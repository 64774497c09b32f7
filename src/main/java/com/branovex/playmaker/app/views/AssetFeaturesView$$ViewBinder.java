/*
 * Connects each feature widget field of an AssetFeaturesView to its view in the inflated
 * hierarchy, and clears those fields again. bind looks up each view by id through the supplied
 * finder, which requires the view to exist, and then casts it to the field's type. unbind sets the
 * same twenty-two fields back to null. AssetFeaturesView.init calls ButterKnife.bind right after
 * inflating its layout, so every id looked up here must be present in whichever layout init
 * inflates.
 */
package com.branovex.playmaker.app.views;

import android.view.View;

import butterknife.ButterKnife;

import com.branovex.playmaker.app.R;

public class AssetFeaturesView$$ViewBinder<T extends AssetFeaturesView> implements ButterKnife.ViewBinder<T> {
  /**
   * Sixteen radio buttons are bound first, then six icons. The description string names the target
   * field, so a missing or wrongly typed view can be reported against that field. The single view
   * variable is reused for every lookup.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.vod, "field 'vod'");
    target.vod = finder.castView(view, R.id.vod, "field 'vod'");
    view = finder.findRequiredView(source, R.id.live, "field 'live'");
    target.live = finder.castView(view, R.id.live, "field 'live'");
    view = finder.findRequiredView(source, R.id.h264, "field 'h264'");
    target.h264 = finder.castView(view, R.id.h264, "field 'h264'");
    view = finder.findRequiredView(source, R.id.h265, "field 'h265'");
    target.h265 = finder.castView(view, R.id.h265, "field 'h265'");
    view = finder.findRequiredView(source, R.id.vp9, "field 'vp9'");
    target.vp9 = finder.castView(view, R.id.vp9, "field 'vp9'");
    view = finder.findRequiredView(source, R.id.v_other, "field 'vOther'");
    target.vOther = finder.castView(view, R.id.v_other, "field 'vOther'");
    view = finder.findRequiredView(source, R.id.drm, "field 'drm'");
    target.drm = finder.castView(view, R.id.drm, "field 'drm'");
    view = finder.findRequiredView(source, R.id.clear, "field 'clear'");
    target.clear = finder.castView(view, R.id.clear, "field 'clear'");
    view = finder.findRequiredView(source, R.id.subtitles, "field 'subtitles'");
    target.subtitles = finder.castView(view, R.id.subtitles, "field 'subtitles'");
    view = finder.findRequiredView(source, R.id.nosubs, "field 'noSubtitles'");
    target.noSubtitles = finder.castView(view, R.id.nosubs, "field 'noSubtitles'");
    view = finder.findRequiredView(source, R.id.multi_audio, "field 'multiAudio'");
    target.multiAudio = finder.castView(view, R.id.multi_audio, "field 'multiAudio'");
    view = finder.findRequiredView(source, R.id.nomulti_audio, "field 'noMultiAudio'");
    target.noMultiAudio = finder.castView(view, R.id.nomulti_audio, "field 'noMultiAudio'");
    view = finder.findRequiredView(source, R.id.dash, "field 'dash'");
    target.dash = finder.castView(view, R.id.dash, "field 'dash'");
    view = finder.findRequiredView(source, R.id.smooth, "field 'smooth'");
    target.smooth = finder.castView(view, R.id.smooth, "field 'smooth'");
    view = finder.findRequiredView(source, R.id.hls, "field 'hls'");
    target.hls = finder.castView(view, R.id.hls, "field 'hls'");
    view = finder.findRequiredView(source, R.id.mp4, "field 'mp4'");
    target.mp4 = finder.castView(view, R.id.mp4, "field 'mp4'");
    // The remaining targets are the ImageView icons. updateFromAsset changes only their
    // visibility.
    view = finder.findRequiredView(source, R.id.img_vod, "field 'imgVod'");
    target.imgVod = finder.castView(view, R.id.img_vod, "field 'imgVod'");
    view = finder.findRequiredView(source, R.id.img_sub, "field 'imgSub'");
    target.imgSub = finder.castView(view, R.id.img_sub, "field 'imgSub'");
    view = finder.findRequiredView(source, R.id.img_drm, "field 'imgDrm'");
    target.imgDrm = finder.castView(view, R.id.img_drm, "field 'imgDrm'");
    view = finder.findRequiredView(source, R.id.img_multilang, "field 'imgMultilang'");
    target.imgMultilang = finder.castView(view, R.id.img_multilang, "field 'imgMultilang'");
    view = finder.findRequiredView(source, R.id.img_codec, "field 'imgCodec'");
    target.imgCodec = finder.castView(view, R.id.img_codec, "field 'imgCodec'");
    view = finder.findRequiredView(source, R.id.img_type, "field 'imgType'");
    target.imgType = finder.castView(view, R.id.img_type, "field 'imgType'");
  }

  /**
   * Drops every reference taken in bind, so the target no longer holds its views. Any later use of
   * those fields, for example in updateFromAsset, would find null until bind runs again.
   */
  @Override public void unbind(T target) {
    target.vod = null;
    target.live = null;
    target.h264 = null;
    target.h265 = null;
    target.vp9 = null;
    target.vOther = null;
    target.drm = null;
    target.clear = null;
    target.subtitles = null;
    target.noSubtitles = null;
    target.multiAudio = null;
    target.noMultiAudio = null;
    target.dash = null;
    target.smooth = null;
    target.hls = null;
    target.mp4 = null;
    target.imgVod = null;
    target.imgSub = null;
    target.imgDrm = null;
    target.imgMultilang = null;
    target.imgCodec = null;
    target.imgType = null;
  }
}
