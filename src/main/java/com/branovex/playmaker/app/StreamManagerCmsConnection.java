/*
 * ServiceConnection for CmsStreamManager that publishes the CmsService.Local binder into the
 * manager's cmsService field on connect and clears it on disconnect. Only the connect path calls
 * back into the manager.
 */
package com.branovex.playmaker.app;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.branovex.playmaker.app.data.CmsService;

class StreamManagerCmsConnection implements ServiceConnection {
    final CmsStreamManager owner;

    StreamManagerCmsConnection(CmsStreamManager owner) {
        this.owner = owner;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The cast assumes the bound service returns a CmsService.Local binder. The field is set
        // before onCmsConnected, so listeners see the service.
        owner.cmsService = (CmsService.Local) service;
        // onCmsConnected is the only call into the owner; a disconnect reaches it only through the
        // null field.
        owner.onCmsConnected();
        Log.d(CmsStreamManager.TAG, "CmsService connected");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Clearing the field makes addStream report failure until the service is bound again.
        owner.cmsService = null;
        Log.d(CmsStreamManager.TAG, "CmsService disconnected");
    }
}
