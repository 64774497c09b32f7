/*
 * Binds StreamActionsDialog's views: bind looks up each required view in source by id, stores it
 * cast into the matching target field, and gives the three buttons debounced listeners that call
 * delete, fetchLicense and startDownload. unbind nulls the same five fields but leaves the
 * listeners attached to the views. The dialog's constructor reaches this through ButterKnife.bind,
 * so its fields are set before any code that reads them.
 */
package com.branovex.playmaker.app.streamlist;

import android.view.View;

import butterknife.ButterKnife;

import com.branovex.playmaker.app.R;

public class StreamActionsDialog$$ViewBinder<T extends StreamActionsDialog> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails, quoting the description string, when the id is absent, so every one
    // of these ids must exist in the dialog layout.
    view = finder.findRequiredView(source, R.id.drm_container, "field 'drmSelectionContainer'");
    target.drmSelectionContainer = finder.castView(view, R.id.drm_container, "field 'drmSelectionContainer'");
    view = finder.findRequiredView(source, R.id.drm_selection, "field 'drmSelection'");
    target.drmSelection = finder.castView(view, R.id.drm_selection, "field 'drmSelection'");
    view = finder.findRequiredView(source, R.id.buttonDelete, "field 'delete' and method 'delete'");
    target.delete = finder.castView(view, R.id.buttonDelete, "field 'delete'");
    view.setOnClickListener(new com.branovex.playmaker.app.streamlist.DeleteClickListener(this, target));
    view = finder.findRequiredView(source, R.id.buttonFetch, "field 'fetchLicenseBtn' and method 'fetchLicense'");
    target.fetchLicenseBtn = finder.castView(view, R.id.buttonFetch, "field 'fetchLicenseBtn'");
    view.setOnClickListener(new com.branovex.playmaker.app.streamlist.FetchLicenseClickListener(this, target));
    view = finder.findRequiredView(source, R.id.buttonDownload, "field 'downloadBtn' and method 'startDownload'");
    target.downloadBtn = finder.castView(view, R.id.buttonDownload, "field 'downloadBtn'");
    view.setOnClickListener(new com.branovex.playmaker.app.streamlist.DownloadClickListener(this, target));
  }

  @Override
  public void unbind(final T target) {
    target.drmSelectionContainer = null;
    target.drmSelection = null;
    target.delete = null;
    target.fetchLicenseBtn = null;
    target.downloadBtn = null;
  }
}
