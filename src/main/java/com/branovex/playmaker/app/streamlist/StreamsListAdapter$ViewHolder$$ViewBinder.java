/*
 * Binds a StreamsListAdapter.ViewHolder's five views from its item layout: bind finds each
 * required view in source by id and stores it cast into the matching holder field, failing when an
 * id is absent, and unbind nulls the same fields. ViewHolder's constructor runs this through
 * ButterKnife.bind, so the fields are set before bind(Asset) reads them.
 */
package com.branovex.playmaker.app.streamlist;

import android.view.View;

import butterknife.ButterKnife;

import com.branovex.playmaker.app.R;

public class StreamsListAdapter$ViewHolder$$ViewBinder<T extends StreamsListAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.thumbImage, "field 'thumbImage'");
    target.thumbImage = finder.castView(view, R.id.thumbImage, "field 'thumbImage'");
    view = finder.findRequiredView(source, R.id.title, "field 'title'");
    target.title = finder.castView(view, R.id.title, "field 'title'");
    view = finder.findRequiredView(source, R.id.byline, "field 'byline'");
    target.byline = finder.castView(view, R.id.byline, "field 'byline'");
    view = finder.findRequiredView(source, R.id.manifest, "field 'manifest'");
    target.manifest = finder.castView(view, R.id.manifest, "field 'manifest'");
    view = finder.findRequiredView(source, R.id.features, "field 'features'");
    target.features = finder.castView(view, R.id.features, "field 'features'");
  }

  /**
   * Clears the holder's view fields only; the views themselves are left untouched.
   */
  @Override
  public void unbind(final T target) {
    target.thumbImage = null;
    target.title = null;
    target.byline = null;
    target.manifest = null;
    target.features = null;
  }
}
