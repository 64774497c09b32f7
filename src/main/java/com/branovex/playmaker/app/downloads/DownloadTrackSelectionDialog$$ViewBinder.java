/*
 * Connects DownloadTrackSelectionDialog's annotated fields and click methods to its views. bind
 * finds each view by id in source, casts it to the field's type and assigns it, then attaches
 * debounced click listeners to the cancel and ok buttons that call cancelClick and okClick. unbind
 * sets the view fields back to null, but the click listeners stay on the views.
 */
package com.branovex.playmaker.app.downloads;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.branovex.playmaker.app.R;

public class DownloadTrackSelectionDialog$$ViewBinder<T extends DownloadTrackSelectionDialog> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with an error naming the description string when the id is missing
    // from source, so every id used here must exist in the inflated layout.
    view = (View) finder.findRequiredView(source, R.id.audioTracksContainer, "field 'audioTracksContainer'");
    target.audioTracksContainer = (ViewGroup) finder.castView(view, R.id.audioTracksContainer, "field 'audioTracksContainer'");
    view = (View) finder.findRequiredView(source, R.id.audioTracksLabel, "field 'audioTracksLabel'");
    target.audioTracksLabel = (TextView) finder.castView(view, R.id.audioTracksLabel, "field 'audioTracksLabel'");
    view = (View) finder.findRequiredView(source, R.id.subtitleTracksContainer, "field 'subtitleTracksContainer'");
    target.subtitleTracksContainer = (ViewGroup) finder.castView(view, R.id.subtitleTracksContainer, "field 'subtitleTracksContainer'");
    view = (View) finder.findRequiredView(source, R.id.subtitleTracksLabel, "field 'subtitleTracksLabel'");
    target.subtitleTracksLabel = (TextView) finder.castView(view, R.id.subtitleTracksLabel, "field 'subtitleTracksLabel'");
    view = (View) finder.findRequiredView(source, R.id.videoQualityLabel, "field 'videoQualityLabel'");
    target.videoQualityLabel = (TextView) finder.castView(view, R.id.videoQualityLabel, "field 'videoQualityLabel'");
    view = (View) finder.findRequiredView(source, R.id.videoQualitySpinner, "field 'videoQualitySpinner'");
    target.videoQualitySpinner = (Spinner) finder.castView(view, R.id.videoQualitySpinner, "field 'videoQualitySpinner'");
    view = (View) finder.findRequiredView(source, R.id.title, "field 'title'");
    target.title = (TextView) finder.castView(view, R.id.title, "field 'title'");
    view = (View) finder.findRequiredView(source, R.id.byline, "field 'byline'");
    target.byline = (TextView) finder.castView(view, R.id.byline, "field 'byline'");
    view = (View) finder.findRequiredView(source, R.id.description, "field 'description'");
    target.description = (TextView) finder.castView(view, R.id.description, "field 'description'");
    // The view id is thumbImage while the field is thumbsImage; the description names the field.
    view = (View) finder.findRequiredView(source, R.id.thumbImage, "field 'thumbsImage'");
    target.thumbsImage = (ImageView) finder.castView(view, R.id.thumbImage, "field 'thumbsImage'");
    view = (View) finder.findRequiredView(source, R.id.cancelBtn, "method 'cancelClick'");
    // DebouncingOnClickListener drops clicks that follow too closely, so a quick double tap does
    // not run cancelClick twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
        android.view.View p0
      ) {
        target.cancelClick();
      }
    });
    view = (View) finder.findRequiredView(source, R.id.okBtn, "method 'okClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
        android.view.View p0
      ) {
        target.okClick();
      }
    });
  }

  /**
   * Only the fields are cleared; after this the dialog must not touch its bound views.
   */
  @Override
  public void unbind(T target) {
    target.audioTracksContainer = null;
    target.audioTracksLabel = null;
    target.subtitleTracksContainer = null;
    target.subtitleTracksLabel = null;
    target.videoQualityLabel = null;
    target.videoQualitySpinner = null;
    target.title = null;
    target.byline = null;
    target.description = null;
    target.thumbsImage = null;
  }
}
