/*
 * Fills a list row's view holder by looking up seven views by id in the inflated row and casting
 * each to the holder field's declared type. findRequiredView fails fast with the field name if an
 * id is missing from the layout. unbind drops every reference again so the holder no longer points
 * at the row's views.
 */
package com.branovex.playmaker.app.downloads;

import android.view.View;

import butterknife.ButterKnife;

import com.branovex.playmaker.app.R;

public class DownloadsListAdapter$ViewHolder$$ViewBinder<T extends DownloadsListAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(ButterKnife.Finder finder, T target, Object source) {
    // One local is reused for each lookup. The description string only appears in the error raised
    // when a view is missing or has the wrong type.
    View view;
    view = (View) finder.findRequiredView(source, R.id.thumbImage, "field 'thumbImage'");
    target.thumbImage = finder.castView(view, R.id.thumbImage, "field 'thumbImage'");
    view = (View) finder.findRequiredView(source, R.id.title, "field 'title'");
    target.title = finder.castView(view, R.id.title, "field 'title'");
    view = (View) finder.findRequiredView(source, R.id.byline, "field 'byline'");
    target.byline = finder.castView(view, R.id.byline, "field 'byline'");
    view = (View) finder.findRequiredView(source, R.id.manifest, "field 'manifest'");
    target.manifest = finder.castView(view, R.id.manifest, "field 'manifest'");
    view = (View) finder.findRequiredView(source, R.id.features, "field 'features'");
    target.features = finder.castView(view, R.id.features, "field 'features'");
    // The moreBtn id fills the field named more, so the id and the field name differ here.
    view = (View) finder.findRequiredView(source, R.id.moreBtn, "field 'more'");
    target.more = finder.castView(view, R.id.moreBtn, "field 'more'");
    view = (View) finder.findRequiredView(source, R.id.progressBar, "field 'progressBar'");
    target.progressBar = finder.castView(view, R.id.progressBar, "field 'progressBar'");
  }

  @Override
  public void unbind(T target) {
    // Sets each field bound above back to null, all seven of them.
    target.thumbImage = null;
    target.title = null;
    target.byline = null;
    target.manifest = null;
    target.features = null;
    target.more = null;
    target.progressBar = null;
  }
}
