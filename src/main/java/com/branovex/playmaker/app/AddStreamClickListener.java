/*
 * On click, copies the activity's title and URL field text into a new Asset and passes it to the
 * activity's presenter.
 */
package com.branovex.playmaker.app;

import android.view.View;

import com.branovex.playmaker.app.data.Asset;

class AddStreamClickListener implements View.OnClickListener {

    final AddStreamActivity activity;

    AddStreamClickListener(AddStreamActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        Asset asset = new Asset();
        // Both fields are read at click time, so empty input gives empty strings in the Asset.
        asset.name = activity.titleField.getText().toString();
        asset.manifest = activity.urlField.getText().toString();
        activity.presenter.addStream(asset);
    }
}
