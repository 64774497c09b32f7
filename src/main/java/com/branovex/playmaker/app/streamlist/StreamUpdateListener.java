/*
 * CMS listener for DownloadController: on a data update it shows a message, then notifies the view
 * through notifyViewUpdated; other callbacks are left to AbstractCmsServiceListener.
 */
package com.branovex.playmaker.app.streamlist;

import com.branovex.playmaker.app.data.AbstractCmsServiceListener;

class StreamUpdateListener extends AbstractCmsServiceListener {
    final DownloadController controller;

    StreamUpdateListener(DownloadController controller) {
        this.controller = controller;
    }

    @Override
    public void onDataUpdated() {
        controller.showMessage("Stream updated.");
        controller.notifyViewUpdated();
    }
}
