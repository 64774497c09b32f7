/*
 * Keeps a DownloadController's cmsService field in step with the bound CMS service: on connect it
 * casts the binder to CmsService.Local and registers the controller's cmsListener, and on
 * disconnect it unregisters that listener before clearing the field.
 */
package com.branovex.playmaker.app.streamlist;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.branovex.playmaker.app.data.CmsService;

class ControllerCmsConnection implements ServiceConnection {
    final DownloadController controller;

    ControllerCmsConnection(DownloadController controller) {
        this.controller = controller;
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder service) {
        controller.cmsService = (CmsService.Local) service;
        controller.cmsService.addListener(controller.cmsListener);
        Log.d(DownloadController.TAG, "CmsService connected");
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        // The listener is reached through the field, so it must be removed before the field is
        // nulled.
        controller.cmsService.removeListener(controller.cmsListener);
        controller.cmsService = null;
        Log.d(DownloadController.TAG, "CmsService disconnected");
    }
}
