/*
 * Connects the fields of PlayerFullscreenActivity to views in its inflated layout and hooks click
 * handling onto its buttons. bind looks up each view by resource id in a fixed order, casts it to
 * the field's declared type and stores it on the target. For buttons it also installs a click
 * listener built from this binder and the target. unbind undoes only the field assignments, so
 * bind must run after the layout is set and before any bound field is read.
 */
package com.branovex.playmaker.app.player;

import android.view.View;

import butterknife.ButterKnife;

import com.branovex.playmaker.app.R;

/**
 * Typed on the activity or any subclass, so the same binder fills the fields a subclass instance
 * inherits.
 */
public class PlayerFullscreenActivity$$ViewBinder<T extends com.branovex.playmaker.app.player.PlayerFullscreenActivity> implements ButterKnife.ViewBinder<T> {
    /**
     * source is the object the finder searches for views, here the activity passed to
     * ButterKnife.bind. The quoted description strings serve only the error a finder raises when a
     * view is missing or has the wrong type, naming the field and method that needed it.
     */
    @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // findRequiredView does not hand back null. A layout without this id stops binding with an
        // exception, so every id listed here must exist in the layout the activity set as its
        // content view.
        view = finder.findRequiredView(source, R.id.player_View, "field 'playerView'");
        target.playerView = finder.castView(view, R.id.player_View, "field 'playerView'");
        view = finder.findRequiredView(source, R.id.loading_progress, "field 'loadingProgress'");
        target.loadingProgress = finder.castView(view, R.id.loading_progress, "field 'loadingProgress'");
        view = finder.findRequiredView(source, R.id.title_panel, "field 'titlePanel'");
        // titlePanel is declared as a plain View, so the found view is stored without castView.
        // The same holds for controlsContainer and controlsContainerLand.
        target.titlePanel = view;
        view = finder.findRequiredView(source, R.id.player_container, "field 'playerContainer'");
        target.playerContainer = finder.castView(view, R.id.player_container, "field 'playerContainer'");
        view = finder.findRequiredView(source, R.id.top_controls, "field 'topControls'");
        target.topControls = finder.castView(view, R.id.top_controls, "field 'topControls'");
        // The description names both the field and onControlsClicked because this one view serves
        // both. The cast runs before the listener is attached, so a type mismatch fails before any
        // click handler exists on the view.
        view = finder.findRequiredView(source, R.id.play_pause_btn, "field 'playPauseButton' and method 'onControlsClicked'");
        target.playPauseButton = finder.castView(view, R.id.play_pause_btn, "field 'playPauseButton'");
        // Each clickable view gets its own listener object, constructed with this binder and the
        // target activity. The portrait and landscape twins use separate listener types, but the
        // descriptions tie all ten control buttons to onControlsClicked.
        view.setOnClickListener(new PlayPauseClickListener(this, target));
        view = finder.findRequiredView(source, R.id.forward_btn, "field 'forwardButton' and method 'onControlsClicked'");
        target.forwardButton = finder.castView(view, R.id.forward_btn, "field 'forwardButton'");
        view.setOnClickListener(new ForwardClickListener(this, target));
        view = finder.findRequiredView(source, R.id.rewind_btn, "field 'rewindButton' and method 'onControlsClicked'");
        target.rewindButton = finder.castView(view, R.id.rewind_btn, "field 'rewindButton'");
        view.setOnClickListener(new RewindClickListener(this, target));
        view = finder.findRequiredView(source, R.id.controls_container, "field 'controlsContainer'");
        target.controlsContainer = view;
        view = finder.findRequiredView(source, R.id.time_current, "field 'timeCurrent'");
        target.timeCurrent = finder.castView(view, R.id.time_current, "field 'timeCurrent'");
        view = finder.findRequiredView(source, R.id.time_total, "field 'timeTotal'");
        target.timeTotal = finder.castView(view, R.id.time_total, "field 'timeTotal'");
        view = finder.findRequiredView(source, R.id.seek_bar, "field 'seekBar'");
        target.seekBar = finder.castView(view, R.id.seek_bar, "field 'seekBar'");
        // The landscape set repeats the portrait controls under _land ids. Both sets are bound at
        // once, and the activity switches between them by visibility rather than by binding again.
        view = finder.findRequiredView(source, R.id.play_pause_btn_land, "field 'playPauseButtonLand' and method 'onControlsClicked'");
        target.playPauseButtonLand = finder.castView(view, R.id.play_pause_btn_land, "field 'playPauseButtonLand'");
        view.setOnClickListener(new PlayPauseLandClickListener(this, target));
        view = finder.findRequiredView(source, R.id.forward_btn_land, "field 'forwardButtonLand' and method 'onControlsClicked'");
        target.forwardButtonLand = finder.castView(view, R.id.forward_btn_land, "field 'forwardButtonLand'");
        view.setOnClickListener(new ForwardLandClickListener(this, target));
        view = finder.findRequiredView(source, R.id.rewind_btn_land, "field 'rewindButtonLand' and method 'onControlsClicked'");
        target.rewindButtonLand = finder.castView(view, R.id.rewind_btn_land, "field 'rewindButtonLand'");
        view.setOnClickListener(new RewindLandClickListener(this, target));
        view = finder.findRequiredView(source, R.id.controls_container_land, "field 'controlsContainerLand'");
        target.controlsContainerLand = view;
        view = finder.findRequiredView(source, R.id.time_current_land, "field 'timeCurrentLand'");
        target.timeCurrentLand = finder.castView(view, R.id.time_current_land, "field 'timeCurrentLand'");
        view = finder.findRequiredView(source, R.id.time_total_land, "field 'timeTotalLand'");
        target.timeTotalLand = finder.castView(view, R.id.time_total_land, "field 'timeTotalLand'");
        view = finder.findRequiredView(source, R.id.seek_bar_land, "field 'seekBarLand'");
        target.seekBarLand = finder.castView(view, R.id.seek_bar_land, "field 'seekBarLand'");
        // Each of the four option buttons maps to its own activity method, named in its
        // description, instead of to the shared controls handler.
        view = finder.findRequiredView(source, R.id.select_quality, "field 'qualityButton' and method 'onSelectQualityClick'");
        target.qualityButton = finder.castView(view, R.id.select_quality, "field 'qualityButton'");
        view.setOnClickListener(new QualityButtonClickListener(this, target));
        view = finder.findRequiredView(source, R.id.select_subtitles, "field 'subtitlesButton' and method 'onSelectSubtitleClick'");
        target.subtitlesButton = finder.castView(view, R.id.select_subtitles, "field 'subtitlesButton'");
        view.setOnClickListener(new SubtitleClickListener(this, target));
        view = finder.findRequiredView(source, R.id.select_audio, "field 'audioButton' and method 'onSelectAudioClick'");
        target.audioButton = finder.castView(view, R.id.select_audio, "field 'audioButton'");
        view.setOnClickListener(new AudioClickListener(this, target));
        view = finder.findRequiredView(source, R.id.select_scale, "field 'scaleButton' and method 'onSelectScaleClick'");
        target.scaleButton = finder.castView(view, R.id.select_scale, "field 'scaleButton'");
        view.setOnClickListener(new ScaleButtonClickListener(this, target));
        view = finder.findRequiredView(source, R.id.logo_container, "field 'logoContainer'");
        target.logoContainer = finder.castView(view, R.id.logo_container, "field 'logoContainer'");
        view = finder.findRequiredView(source, R.id.logo_text, "field 'logoText'");
        target.logoText = finder.castView(view, R.id.logo_text, "field 'logoText'");
        // fast_forward and fast_rewind, with their landscape twins, also go through
        // onControlsClicked, where they change playback speed rather than position.
        view = finder.findRequiredView(source, R.id.fast_forward, "field 'fastForwardBtn' and method 'onControlsClicked'");
        target.fastForwardBtn = finder.castView(view, R.id.fast_forward, "field 'fastForwardBtn'");
        view.setOnClickListener(new SpeedUpClickListener(this, target));
        view = finder.findRequiredView(source, R.id.fast_forward_land, "field 'fastForwardBtnLand' and method 'onControlsClicked'");
        target.fastForwardBtnLand = finder.castView(view, R.id.fast_forward_land, "field 'fastForwardBtnLand'");
        view.setOnClickListener(new SpeedUpLandClickListener(this, target));
        view = finder.findRequiredView(source, R.id.fast_rewind, "field 'fastRewindBtn' and method 'onControlsClicked'");
        target.fastRewindBtn = finder.castView(view, R.id.fast_rewind, "field 'fastRewindBtn'");
        view.setOnClickListener(new SlowDownClickListener(this, target));
        view = finder.findRequiredView(source, R.id.fast_rewind_land, "field 'fastRewindBtnLand' and method 'onControlsClicked'");
        target.fastRewindBtnLand = finder.castView(view, R.id.fast_rewind_land, "field 'fastRewindBtnLand'");
        view.setOnClickListener(new SlowDownLandClickListener(this, target));
        view = finder.findRequiredView(source, R.id.speed, "field 'speedText'");
        target.speedText = finder.castView(view, R.id.speed, "field 'speedText'");
        view = finder.findRequiredView(source, R.id.metadata_container, "field 'metadataContainer'");
        target.metadataContainer = finder.castView(view, R.id.metadata_container, "field 'metadataContainer'");
        view = finder.findRequiredView(source, R.id.metadata_resolution, "field 'metadataResolution'");
        target.metadataResolution = finder.castView(view, R.id.metadata_resolution, "field 'metadataResolution'");
        view = finder.findRequiredView(source, R.id.meta_quality_text, "field 'metadataQuality'");
        target.metadataQuality = finder.castView(view, R.id.meta_quality_text, "field 'metadataQuality'");
    }

    /**
     * Clears all 33 fields that bind filled, so the target no longer holds those views. The click
     * listeners set in bind stay on the views themselves.
     */
    @Override public void unbind(T target) {
        target.playerView = null;
        target.loadingProgress = null;
        target.titlePanel = null;
        target.playerContainer = null;
        target.topControls = null;
        target.playPauseButton = null;
        target.forwardButton = null;
        target.rewindButton = null;
        target.controlsContainer = null;
        target.timeCurrent = null;
        target.timeTotal = null;
        target.seekBar = null;
        target.playPauseButtonLand = null;
        target.forwardButtonLand = null;
        target.rewindButtonLand = null;
        target.controlsContainerLand = null;
        target.timeCurrentLand = null;
        target.timeTotalLand = null;
        target.seekBarLand = null;
        target.qualityButton = null;
        target.subtitlesButton = null;
        target.audioButton = null;
        target.scaleButton = null;
        target.logoContainer = null;
        target.logoText = null;
        target.fastForwardBtn = null;
        target.fastForwardBtnLand = null;
        target.fastRewindBtn = null;
        target.fastRewindBtnLand = null;
        target.speedText = null;
        target.metadataContainer = null;
        target.metadataResolution = null;
        target.metadataQuality = null;
    }
}
