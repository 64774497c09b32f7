/*
 * Fills the image, text and time fields of a chapter row holder from its row view, and clears them
 * on unbind. Each lookup requires the view to exist in the chapter_item_vertical row layout and
 * casts it to the field's type. The holder's constructor triggers bind.
 */
package com.branovex.playmaker.app.views;

import android.view.View;

import butterknife.ButterKnife;

import com.branovex.playmaker.app.R;

public class ChaptersViewDecorator$ViewHolder$$ViewBinder<T extends ChaptersViewDecorator.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.image, "field 'image'");
    target.image = finder.castView(view, R.id.image, "field 'image'");
    view = finder.findRequiredView(source, R.id.text, "field 'text'");
    target.text = finder.castView(view, R.id.text, "field 'text'");
    view = finder.findRequiredView(source, R.id.time, "field 'time'");
    target.time = finder.castView(view, R.id.time, "field 'time'");
  }

  @Override public void unbind(T target) {
    target.image = null;
    target.text = null;
    target.time = null;
  }
}
