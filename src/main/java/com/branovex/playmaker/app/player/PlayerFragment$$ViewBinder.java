/*
 * Binds the fragment's nine view fields to views in a given layout. bind looks up each id through
 * the ButterKnife finder and casts the view to the field's type when the field is not a plain
 * View. unbind sets the same fields back to null, so the fragment stops holding views that have
 * been torn down.
 */
package com.branovex.playmaker.app.player;

import butterknife.ButterKnife;

import com.branovex.playmaker.app.R;

public class PlayerFragment$$ViewBinder<T extends PlayerFragment> implements ButterKnife.ViewBinder<T> {
    /**
     * findRequiredView throws when an id is missing from source, so a layout without any one of
     * these ids fails here rather than leaving a null field. The quoted text names the field in
     * that error.
     */
    @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        target.playerViewMain = finder.castView(finder.findRequiredView(source, R.id.player_view, "field 'playerViewMain'"), R.id.player_view, "field 'playerViewMain'");
        target.playerViewEffects = finder.castView(finder.findRequiredView(source, R.id.player_view_effects, "field 'playerViewEffects'"), R.id.player_view_effects, "field 'playerViewEffects'");
        target.playerControls = finder.castView(finder.findRequiredView(source, R.id.player_controls, "field 'playerControls'"), R.id.player_controls, "field 'playerControls'");
        target.loadingProgress = finder.castView(finder.findRequiredView(source, R.id.loading_progress, "field 'loadingProgress'"), R.id.loading_progress, "field 'loadingProgress'");
        // topContainer, bottomContainer and viisightsOverlay are declared as View, so they are
        // assigned without castView.
        target.topContainer = finder.findRequiredView(source, R.id.top_container, "field 'topContainer'");
        target.bottomContainer = finder.findRequiredView(source, R.id.bottom_container, "field 'bottomContainer'");
        target.chapters = finder.castView(finder.findRequiredView(source, R.id.chapters, "field 'chapters'"), R.id.chapters, "field 'chapters'");
        target.viisightsOverlay = finder.findRequiredView(source, R.id.viisights_overlay, "field 'viisightsOverlay'");
        target.hotspotPlot = finder.castView(finder.findRequiredView(source, R.id.hotspots, "field 'hotspotPlot'"), R.id.hotspots, "field 'hotspotPlot'");
    }

    /**
     * Nulls exactly the fields that bind set.
     */
    @Override public void unbind(T target) {
        target.playerViewMain = null;
        target.playerViewEffects = null;
        target.playerControls = null;
        target.loadingProgress = null;
        target.topContainer = null;
        target.bottomContainer = null;
        target.chapters = null;
        target.viisightsOverlay = null;
        target.hotspotPlot = null;
    }
}
